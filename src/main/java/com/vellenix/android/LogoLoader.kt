package com.vellenix.android

import android.app.Activity
import kotlin.concurrent.thread

/**
 * Finds a loadable poster for a catalogue item whose logo is not a web address: the poster the
 * catalogue keeps for that title, resolved against the user's server. The answer ("" when there
 * is none) comes back on the main thread.
 */
object LogoLoader {
    fun fetchLogo(activity: Activity, title: String, url: String, category: String, logo: String, callback: (String) -> Unit) {
        val context = activity.applicationContext
        thread(name = "logo-loader") {
            val resolved = try {
                val poster = IptvRepository(context).findMoviePoster(title).ifBlank { logo }
                ImageUrls.INSTANCE.resolveImageUrl(context, poster, null).takeIf { ImageUrls.INSTANCE.isHttpUrl(it) }.orEmpty()
            } catch (e: Exception) {
                ""
            }
            activity.runOnUiThread { callback(resolved) }
        }
    }
}
