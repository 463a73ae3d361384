/*
 * Robolectric tests of app start and the splash screen's routing, run with TheFullApp as the
 * application. startSplash sets up SplashActivity, drains the main looper so its posted work runs,
 * and returns the activity it started. Between calls, tests change the iptv preferences, the guest
 * flag and the catalogue database to steer it to LoginActivity or HomeActivity.
 */
package com.vellenix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences iptv = app.getSharedPreferences("iptv", Context.MODE_PRIVATE);

    private Intent startSplash() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(splash).getNextStartedActivity();
    }

    private void saveCredentials() {
        // Uses commit so the values are on disk before the splash reads them.
        iptv.edit().putString("host", "http://127.0.0.1:1").putString("user", "u").putString("pass", "p").commit();
    }

    @Test
    public void appStartShowsTheLoadingScreenAfterTheAppSteps() throws Exception {
        assertTrue(app instanceof TheFullApp);
        // AppConfigKt reads its settings only once TheFullApp has initialised it.
        app.getSharedPreferences("app_config", Context.MODE_PRIVATE).edit().putString("panel_url", "http://panel.test/").commit();
        // The trailing slash of the stored panel_url is dropped.
        assertEquals("http://panel.test", AppConfigKt.panelBaseUrl());
        SharedPreferences remote = app.getSharedPreferences("remote_general_config", Context.MODE_PRIVATE);
        // Polls up to 100 times at 50 ms, about 5 seconds, for the start's config fetch to record
        // its sync time.
        for (int i = 0; i < 100 && remote.getLong("sports_config_sync_at", 0L) == 0L; i++) {
            Thread.sleep(50);
        }
        assertTrue("the general config fetch ran", remote.getLong("sports_config_sync_at", 0L) > 0L);

        saveCredentials();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertNotNull(splash.<ImageView>findViewById(R.id.loading_background));
        assertNotNull(splash.<ImageView>findViewById(R.id.loading_logo));
        ProgressBar bar = splash.findViewById(R.id.progress_loading);
        // Idling the main looper lets the splash post its first progress and status.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(100, bar.getMax());
        assertTrue(bar.getProgress() >= 1);
        String status = splash.<TextView>findViewById(R.id.tv_loading_status).getText().toString();
        assertTrue(status, status.startsWith("Carregando ") && status.endsWith("baixando tv"));
        // With credentials saved, the splash starts M3UCacheService as a service.
        assertEquals(M3UCacheService.class.getName(),
                shadowOf(splash).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void splashRoutesToLoginHomeOrTheCachedCatalog() {
        Intent next = startSplash();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // Without credentials the splash goes to login with no load_error extra.
        assertFalse(next.hasExtra("load_error"));

        saveCredentials();
        // A stored download_error is passed to login as load_error.
        iptv.edit().putString("download_error", "Falha no servidor").commit();
        next = startSplash();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Falha no servidor", next.getStringExtra("load_error"));

        // Clearing iptv first keeps the download error from carrying into the next case.
        iptv.edit().clear().commit();
        saveCredentials();
        // The cache_pronto flag plus a live row count as a cached catalogue, sending the splash
        // home with reload_db set.
        iptv.edit().putBoolean("cache_pronto", true).commit();
        ContentValues row = new ContentValues();
        row.put("name", "Canal 1");
        new CatalogDatabaseHelper(app).openDatabase().insert("live", null, row);
        next = startSplash();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("reload_db", false));

        iptv.edit().clear().commit();
        // Guest mode with no credentials also goes home and sets force_reload_home in iptv.
        app.getSharedPreferences("guest_access", Context.MODE_PRIVATE).edit().putBoolean("guest_mode", true).commit();
        next = startSplash();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("reload_db", false));
        assertTrue(iptv.getBoolean("force_reload_home", false));
    }
}
