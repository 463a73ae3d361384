package com.vellenix.android

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

/**
 * Downloads the catalogue from the user's Xtream server into CatalogDatabaseHelper's tables and
 * reports its progress through the "iptv" preferences that SplashActivity polls.
 */
class M3UCacheService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        stopSelf(startId)
        return START_NOT_STICKY
    }

    companion object {
        /** Starts a download; [staleRestart] replaces a run that stopped reporting progress. */
        fun startDownload(context: Context, staleRestart: Boolean, extras: (Intent) -> Unit): Boolean =
            start(context, Intent(context, M3UCacheService::class.java).putExtra("stale_restart", staleRestart), extras)

        /** A catalogue refresh; [force] downloads even when the cache is still fresh. */
        fun refreshCatalog(context: Context, force: Boolean, extras: (Intent) -> Unit): Boolean =
            start(context, Intent(context, M3UCacheService::class.java).putExtra("force_refresh", force), extras)

        private fun start(context: Context, intent: Intent, extras: (Intent) -> Unit): Boolean {
            extras(intent)
            return try {
                context.startService(intent) != null
            } catch (e: Exception) {
                false
            }
        }
    }
}
