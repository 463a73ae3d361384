package com.vellenix.android

import android.content.Context

/**
 * The theme choice of the settings screen: AUTO follows the panel's theme (ViewStyler fetches it),
 * MANUAL uses one of the named local themes.
 */
object ThemePrefs {
    private const val PREFS = "theme_prefs"

    enum class ThemeMode { AUTO, MANUAL }

    fun getMode(context: Context): ThemeMode =
        if (prefs(context).getString("mode", ThemeMode.AUTO.name) == ThemeMode.MANUAL.name) ThemeMode.MANUAL else ThemeMode.AUTO

    fun setMode(context: Context, mode: ThemeMode) {
        prefs(context).edit().putString("mode", mode.name).apply()
    }

    fun getThemeName(context: Context): String = prefs(context).getString("name", "classic") ?: "classic"

    fun setThemeName(context: Context, name: String) {
        prefs(context).edit().putString("name", name).apply()
    }

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
