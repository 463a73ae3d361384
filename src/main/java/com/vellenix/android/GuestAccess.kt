package com.vellenix.android

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent

/**
 * The free guest mode: the catalogue then comes from the public playlists, and premium content
 * asks the user to log in. Java calls it as GuestAccess.x(...); Kotlin calls it the same way or
 * through the top-level functions below.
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

    /** Leaves the guest mode; with [openLogin] the login screen replaces the current one. */
    @JvmStatic
    fun clearGuestMode(context: Context, openLogin: Boolean) {
        setGuestMode(context, false)
        if (openLogin) {
            context.startActivity(
                Intent(context, LoginActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            )
            (context as? Activity)?.finish()
        }
    }

    /** Opens a screen; premium screens check the guest mode themselves. */
    @JvmStatic
    fun startIfAllowed(activity: Activity, intent: Intent) {
        activity.startActivity(intent)
    }

    /** The guest catalogue's items: their category starts with "Grátis". */
    @JvmStatic
    fun isFreeContent(category: String?): Boolean {
        val text = category.orEmpty().trim()
        return text.startsWith("Grátis", ignoreCase = true) || text.startsWith("Gratis", ignoreCase = true)
    }

    /** Premium content for a guest: log in, or go back ([finishActivity] closes the screen). */
    @JvmStatic
    @JvmOverloads
    fun showPremiumDialog(activity: Activity, finishActivity: Boolean = false) {
        AlertDialog.Builder(activity)
            .setTitle("Conteúdo premium")
            .setMessage("Este conteúdo é exclusivo para assinantes. Entre com a sua conta para assistir.")
            .setPositiveButton("Entrar") { _, _ -> clearGuestMode(activity, true) }
            .setNegativeButton("Voltar") { _, _ -> if (finishActivity) activity.finish() }
            .setOnCancelListener { if (finishActivity) activity.finish() }
            .show()
    }
}

fun isGuestMode(context: Context): Boolean = GuestAccess.isGuestMode(context)

fun startIfAllowed(activity: Activity, intent: Intent) = GuestAccess.startIfAllowed(activity, intent)

fun showPremiumDialog(activity: Activity, finishActivity: Boolean) = GuestAccess.showPremiumDialog(activity, finishActivity)

fun isGuestFreeItem(movie: MovieItem): Boolean = GuestAccess.isFreeContent(movie.category)
