package com.torrenex.wallpaper

// Called by ImageAdapter when an item's countdown ends, with that item's position.
interface ItemClick {
    fun setWall(position: Int)
}
