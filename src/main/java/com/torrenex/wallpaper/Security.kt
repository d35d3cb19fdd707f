package com.torrenex.wallpaper

import android.util.Base64
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

object Security {
    // The app's licence key from the Play Console. It is not part of this source, so every
    // purchase is refused until the real key is put here.
    const val BASE_64_ENCODED_PUBLIC_KEY = ""

    // True only when signature is a valid SHA1withRSA signature of signedData under the key.
    fun verifyPurchase(base64PublicKey: String, signedData: String, signature: String): Boolean {
        if (base64PublicKey.isEmpty() || signedData.isEmpty() || signature.isEmpty()) {
            return false
        }
        return try {
            val key = KeyFactory.getInstance("RSA")
                .generatePublic(X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)))
            val verifier = Signature.getInstance("SHA1withRSA")
            verifier.initVerify(key)
            verifier.update(signedData.toByteArray())
            verifier.verify(Base64.decode(signature, Base64.DEFAULT))
        } catch (e: Exception) {
            false
        }
    }
}
