package com.vellenix.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/** Test helper: the in-process stand-in server, and waiting on background work. */
final class StandIn {
    static final StandInServer SERVER = StandInServer.start(0);

    private StandIn() {
    }

    /** Points the app at the stand-in panel and movie metadata service; the device's MAC is the given one. */
    static void use(Context context, String mac) {
        // A panel sync an earlier test started would write its own device into this test's user.db.
        finish("mac-panel-sync");
        context.getSharedPreferences("app_config", Context.MODE_PRIVATE).edit()
                .putString("panel_url", SERVER.panelUrl()).putString("server_url", SERVER.baseUrl())
                .putString("tmdb_api_url", SERVER.baseUrl() + "/tmdb")
                .putString("tmdb_image_url", SERVER.baseUrl() + "/tmdb")
                .putString("br_playlist_url", SERVER.baseUrl() + "/iptv/countries/br.m3u")
                .putString("por_playlist_url", SERVER.baseUrl() + "/iptv/languages/por.m3u").commit();
        UserRepository.setInstance(null);
        if (mac != null) {
            new UserRepository(context).replaceUser(mac, "", "", "", "", "", "");
        }
    }

    /** The state an activated device is in: its account (Xtream user cliente1) and server. */
    static void loggedIn(Context context) {
        use(context, null);
        String host = SERVER.baseUrl();
        new UserRepository(context).replaceUser("AA:BB:CC:DD:EE:01", host, "cliente1", "senha1", "2030-12-31", "Maria Souza", "");
        context.getSharedPreferences("iptv", Context.MODE_PRIVATE).edit()
                .putString("host", host).putString("user", "cliente1").putString("pass", "senha1").commit();
    }

    /** Waits for the app's threads of that name to end. */
    static void finish(String name) {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            try {
                if (t.getName().equals(name)) t.join(15_000);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The requests the stand-in has received since it had received {@code before}, from one snapshot. */
    static List<String> requestsSince(int before) {
        List<String> all = SERVER.requests();
        return all.subList(before, all.size());
    }

    /** Runs the main looper until the condition holds (background threads keep going). */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(25);
        }
        fail("timed out waiting for " + what);
    }
}
