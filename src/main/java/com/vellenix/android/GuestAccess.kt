package com.vellenix.android

import android.content.Context

/**
 * The free guest mode: the catalogue then comes from the public playlists. Java calls it as
 * GuestAccess.x(...), and Kotlin calls it the same way.
 */
object GuestAccess {
    private const val PREFS = "guest_access"
    private const val KEY_GUEST_MODE = "guest_mode"

    /** Whether the free guest mode is on. */
    @JvmStatic
    fun isGuestMode(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_GUEST_MODE, false)

    /** The login screen turns the guest mode on; logging in turns it off. */
    @JvmStatic
    fun setGuestMode(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_GUEST_MODE, enabled).apply()
    }
}
