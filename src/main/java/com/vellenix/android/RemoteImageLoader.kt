package com.vellenix.android

import android.widget.ImageView
import com.bumptech.glide.Glide

/** Loads an image from the web into a view (the panel message's picture). */
object RemoteImageLoader {
    fun load(view: ImageView, url: String) {
        Glide.with(view).load(url).into(view)
    }
}
