package com.vellenix.android;

import android.app.Application;
import android.content.SharedPreferences;

/**
 * Start-up work: the automatic catalogue update that the settings screen sets to every 24 or 48
 * hours ("db_auto_update_interval_hours"). Once that much time has passed since the last
 * download, the catalogue is refreshed in the background.
 */
public final class AppStartup {
    public static final AppStartup INSTANCE = new AppStartup();

    private AppStartup() {
    }

    public void init(Application app) {
        SharedPreferences prefs = app.getSharedPreferences("iptv", Application.MODE_PRIVATE);
        long lastUpdate = prefs.getLong("last_cache_update", 0L);
        long interval = prefs.getInt("db_auto_update_interval_hours", 24) * 3_600_000L;
        if (lastUpdate <= 0L || System.currentTimeMillis() - lastUpdate < interval) {
            return;
        }
        String namespace = prefs.getString("active_server_namespace", "default");
        M3UCacheService.Companion.refreshCatalog(app, false,
                new ServerExtrasAction(prefs.getLong("server_generation", 0L), namespace));
    }
}
