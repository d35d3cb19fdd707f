/*
 * Signs a JSON purchase with a freshly generated RSA key and checks that Security.verifyPurchase
 * accepts only that exact data under that key's Base64 X.509 encoding; the Robolectric runner
 * supplies android.util.Base64.
 */
package com.torrenex.wallpaper

import android.util.Base64
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.security.KeyPairGenerator
import java.security.Signature

@RunWith(RobolectricTestRunner::class)
class SecurityTest {
    @Test
    fun onlyTheSignedDataPassesUnderItsKey() {
        val keys = KeyPairGenerator.getInstance("RSA").generateKeyPair()
        val data = """{"productId":"free","purchaseState":1}"""
        val signer = Signature.getInstance("SHA1withRSA")
        signer.initSign(keys.private)
        signer.update(data.toByteArray())
        val signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP)
        val key = Base64.encodeToString(keys.public.encoded, Base64.NO_WRAP)

        assertTrue(Security.verifyPurchase(key, data, signature))
        // One changed word is enough to break the signature.
        assertFalse(Security.verifyPurchase(key, data.replace("free", "buy"), signature))
        assertFalse(Security.verifyPurchase("", data, signature))
        // Text that is no X.509 key fails while decoding or parsing, and the caught exception
        // turns into false.
        assertFalse(Security.verifyPurchase("not a key", data, signature))
    }
}
