package com.vellenix.android

import android.app.ActivityManager
import android.content.Context

/** The device tier: smaller pages, fewer prefetched posters and smaller images on low-end devices. */
object DeviceProfile {
    @JvmField
    val instance = this

    fun isLowEndDevice(context: Context): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return false
        return manager.isLowRamDevice || manager.memoryClass <= 128
    }

    /** Items per page of a catalogue grid. */
    fun pageSize(context: Context): Int = if (isLowEndDevice(context)) 24 else 48

    fun gridPageSize(context: Context): Int = pageSize(context)

    /** Posters fetched ahead of a grid page. */
    fun prefetchLimit(context: Context): Int = if (isLowEndDevice(context)) 6 else 12

    /** The largest poster size worth decoding, width to height in pixels. */
    fun getMaxImageSize(context: Context): Pair<Int, Int> = if (isLowEndDevice(context)) 240 to 360 else 480 to 720
}
