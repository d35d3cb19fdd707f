package com.torrenex.wallpaper

import android.content.Context
import android.os.CountDownTimer
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import kotlinx.android.synthetic.main.item.view.*

class ImageAdapter(
    private val mContext: Context,
    private val mHeros: ArrayList<String>,
    var itemClick: ItemClick
) :
    RecyclerView.Adapter<ImageViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder {
        //Allow to inflate layout from XML to View
        val view: View = LayoutInflater.from(mContext).inflate(R.layout.item, parent, false)
        return ImageViewHolder(view)
    }

    // The drawable is looked up by name at bind time. A name with no matching drawable gives id 0.
    override fun onBindViewHolder(imageViewHolder: ImageViewHolder, position: Int) {
        //Set Image_Hero for ImageView
        val resourceId = mContext.resources.getIdentifier(
            mHeros[position], "drawable",
            mContext.packageName
        )

        imageViewHolder.mImage.setImageResource(resourceId)
        imageViewHolder.itemView.setOnClickListener {
            // Show the overlay during the countdown, then hide it and apply the wallpaper
            val timer = object : CountDownTimer(3000, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    imageViewHolder.itemView.ct.visibility = View.VISIBLE
                }

                override fun onFinish() {
                    imageViewHolder.itemView.ct.visibility = View.GONE
                    // The position is the one captured when this holder was bound. It is not
                    // read again when the timer finishes.
                    itemClick.setWall(position)
                }
            }
            timer.start()
        }
    }

    override fun getItemCount(): Int {
        return mHeros.size
    }

}

class ImageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val mImage: ImageView = itemView.findViewById(R.id.imgImage)
    var ct: ConstraintLayout? = itemView.findViewById(R.id.ct)

}
