@file:JvmName("GuestAccess")

package com.vellenix.android

import android.content.Context

private const val GUEST_PREFS = "guest_access"
private const val KEY_GUEST_MODE = "guest_mode"

/** Whether the free guest mode is on: the catalogue then comes from the public playlists. */
fun isGuestMode(context: Context): Boolean =
    context.getSharedPreferences(GUEST_PREFS, Context.MODE_PRIVATE).getBoolean(KEY_GUEST_MODE, false)
