/*
 * Keeps a cached on/off flag for the retro games area in the "retro_panel_access" preferences and
 * refreshes it from a remote config route. refresh skips the sync if the last one is under two
 * minutes old, unless forced, and syncInFlight lets only one sync run at a time. fetchRemoteConfig
 * runs on a single background thread, writes the flag, message and last_sync, and then posts the
 * result to the main thread. isEnabled and getBlockedMessage read the cache, falling back to
 * enabled and a built-in message before any sync.
 */
package com.vellenix.android;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

public final class RetroPanelAccess {
    public static final RetroPanelAccess INSTANCE = new RetroPanelAccess();
    /**
     * Set by refresh with compareAndSet; fetchRemoteConfig clears it after its request, whether
     * that request succeeds or fails.
     */
    private static final AtomicBoolean syncInFlight = new AtomicBoolean(false);
    /**
     * A single thread runs queued syncs one after another.
     */
    private static final ExecutorService syncExecutor = Executors.newSingleThreadExecutor();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * PanelClientFactory builds the OkHttpClient on first use.
     */
    private static final Lazy clientLazy = LazyKt.lazy(PanelClientFactory.INSTANCE);

    private RetroPanelAccess() {
    }

    private final OkHttpClient getClient() {
        return (OkHttpClient) clientLazy.getValue();
    }

    /**
     * Default-argument bridge: mask bit 2 sets force to false and mask bit 4 drops the callback.
     * For example, mask 6 calls refresh(context, false, null). obj is ignored.
     */
    public static void refreshWithDefaults(RetroPanelAccess access, Context context, boolean force, Function1 callback, int mask, Object obj) {
        if ((mask & 2) != 0) {
            force = false;
        }
        if ((mask & 4) != 0) {
            callback = null;
        }
        access.refresh(context, force, callback);
    }

    // Fetches the panel's access flag; on any failure the cached value is reported.
    private static final void fetchRemoteConfig(Context context, Function1 callback, SharedPreferences prefs) {
        Ref.BooleanRef enabledRef = new Ref.BooleanRef();
        RetroPanelAccess access = INSTANCE;
        // Starting from the cached value means any failure below reports what was already stored.
        enabledRef.element = access.isEnabled(context);
        try {
            AppConfigKt.initialize(context);
            String type = DeviceTypeDetector.getDeviceType(context);
            Request req = new Request.Builder()
                    .url(AppConfigKt.buildRouteUrl("emuladores_config", MapsKt.mapOf(TuplesKt.to("device_type", type))))
                    .header("Accept", "application/json")
                    .header("Cache-Control", "no-cache, no-store")
                    .build();
            Response res = access.getClient().newCall(req).execute();
            try {
                ResponseBody body = res.body();
                String payload = body != null ? body.string() : null;
                if (payload == null) {
                    payload = "";
                }
                // A non-2xx reply or an empty body leaves both the cache and last_sync untouched,
                // so the next non-forced refresh tries again.
                if (res.isSuccessful() && !StringsKt.isBlank(payload)) {
                    JSONObject json = new JSONObject(payload);
                    // The flag is true only when "blocked" is absent or false and "enabled" is
                    // absent or 1. For example, {"enabled":0} and {"blocked":true} both disable
                    // access.
                    enabledRef.element = !json.optBoolean("blocked", false) && json.optInt("enabled", 1) == 1;
                    prefs.edit()
                            .putBoolean("enabled", enabledRef.element)
                            .putString("message", json.optString("message", ""))
                            .putLong("last_sync", System.currentTimeMillis())
                            .apply();
                }
            } catch (Throwable t) {
                // Close the response with the failure attached before passing it on.
                CloseableKt.closeFinally(res, t);
                throw t;
            }
            CloseableKt.closeFinally(res, null);
        } catch (Throwable ignored) {
            // Network and parse failures keep the cached flag.
        }
        syncInFlight.set(false);
        if (callback != null) {
            // The result is posted to the main looper, as in the early exits in refresh.
            mainHandler.post(() -> deliverResult(callback, enabledRef));
        }
    }

    private static final void deliverResult(Function1 callback, Ref.BooleanRef enabledRef) {
        callback.invoke(enabledRef.element);
    }

    private static final void notifyCachedAccess(Function1 callback, Context context) {
        callback.invoke(INSTANCE.isEnabled(context));
    }

    private static final void notifyInFlightAccess(Function1 callback, Context context) {
        callback.invoke(INSTANCE.isEnabled(context));
    }

    public final boolean isEnabled(Context context) {
        // Returns true until a successful sync stores a value.
        return context.getApplicationContext().getSharedPreferences("retro_panel_access", 0).getBoolean("enabled", true);
    }

    public final String getBlockedMessage(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("retro_panel_access", 0);
        String message = prefs.getString("message", "\u00C1rea Jogos Retro bloqueada pelo painel.");
        // A missing or blank stored message falls back to the built-in text.
        return (message == null || StringsKt.isBlank(message)) ? "\u00C1rea Jogos Retro bloqueada pelo painel." : message;
    }

    // Skips the request when the last sync is under two minutes old or one is already running.
    public final void refresh(Context context, boolean force, Function1 callback) {
        Context app = context.getApplicationContext();
        SharedPreferences prefs = app.getSharedPreferences("retro_panel_access", 0);
        long now = System.currentTimeMillis();
        if (!force) {
            long age = now - prefs.getLong("last_sync", 0L);
            // A negative age, for example after the clock moves back, counts as stale and triggers
            // a sync.
            if (0 <= age && age < 120000) {
                if (callback != null) {
                    mainHandler.post(() -> notifyCachedAccess(callback, app));
                    return;
                }
                return;
            }
        }
        // Only the caller that changes the flag from false to true starts a sync. Other callers
        // receive the cached flag, which the running sync may still change.
        if (!syncInFlight.compareAndSet(false, true)) {
            if (callback != null) {
                mainHandler.post(() -> notifyInFlightAccess(callback, app));
                return;
            }
            return;
        }
        // The application context is passed on, so the background task does not hold the caller's
        // context.
        syncExecutor.execute(() -> fetchRemoteConfig(app, callback, prefs));
    }
}
