/*
 * Checks, off the main thread, whether a remote server reports this device as blocked or has newer
 * access rules, and relays the result to callbacks on the main thread. scheduleRulesCheck
 * throttles calls using a timestamp in the "continue_sync_state" preferences, then queues
 * checkRemoteRules on a single background thread. That method posts the device ID and type, and
 * only a reply with status "ok" updates the timestamp and the stored rules version. setCallbacks
 * should be called before checks run; until then, results are dropped.
 */
package com.vellenix.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

/**
 * Consulta o servidor, no máximo a cada 30 segundos, se o dispositivo foi bloqueado
 * ou se as regras de acesso foram atualizadas.
 */
public final class ContinueSyncChecker {

    public static final ContinueSyncChecker instance = new ContinueSyncChecker();
    /**
     * Short timeouts and no automatic retry keep a failed check quick; the next scheduled call
     * simply tries again.
     */
    private static final OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(6L, TimeUnit.SECONDS)
            .readTimeout(8L, TimeUnit.SECONDS)
            .writeTimeout(8L, TimeUnit.SECONDS)
            .retryOnConnectionFailure(false)
            .build();

    /**
     * One worker thread means queued checks run one at a time, in the order they were scheduled.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Callbacks are posted here so they always run on the main thread, whichever thread did the
     * network work.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Shared static callbacks, read at the moment a result is delivered, so a later setCallbacks
     * call replaces them for all future checks.
     */
    private static Function0 blockedCallback;
    private static Function0 rulesUpdatedCallback;

    private ContinueSyncChecker() {
    }

    /**
     * Set once by the app at start: what a blocked reply and newer rules lead to.
     */
    public final void setCallbacks(Function0 onBlocked, Function0 onRulesUpdated) {
        blockedCallback = onBlocked;
        rulesUpdatedCallback = onRulesUpdated;
    }

    /**
     * Any exception from the identifier lookup becomes an empty string, which makes
     * scheduleRulesCheck skip the check.
     */
    private final String readDeviceId(Context context) {
        String deviceId;
        try {
            deviceId = DeviceIdentifier.getDeviceId(context);
        } catch (Exception ignored) {
            deviceId = "";
        }

        return deviceId;
    }

    // Applies the default arguments selected by the mask bits, then forwards to onSyncDetails
    public static void onSyncDetailsDefault(
            ContinueSyncChecker checker,
            Context context,
            String watchKey,
            String profileId,
            String deviceKey,
            String rowId,
            String rowType,
            long currentTime,
            long duration,
            String name,
            String season,
            String serviceType,
            int episode,
            int posterRequired,
            int mask,
            Object marker
    ) {
        // Bits 0x80 to 0x1000 reset duration, name, season, serviceType, episode and
        // posterRequired to 0 or ""; for example mask 0x180 forwards duration 0 and an empty name,
        // keeping the rest as given.
        checker.onSyncDetails(
                context,
                watchKey,
                profileId,
                deviceKey,
                rowId,
                rowType,
                currentTime,
                (mask & 0x80) != 0 ? 0L : duration,
                (mask & 0x100) != 0 ? "" : name,
                (mask & 0x200) != 0 ? "" : season,
                (mask & 0x400) != 0 ? "" : serviceType,
                (mask & 0x800) != 0 ? 0 : episode,
                (mask & 0x1000) != 0 ? 0 : posterRequired
        );
    }

    public final void onSyncFlag(Context context, boolean enabled) {
    }

    public final void onSyncEvent(Context context, String rawEvent, String source) {
    }

    public final void saveProgress(Context context, String tipo, String nome, String logo, String url,
                                   String category, long position) {
    }

    public final void onSyncDetails(
            Context context,
            String watchKey,
            String profileId,
            String deviceKey,
            String rowId,
            String rowType,
            long currentTime,
            long duration,
            String name,
            String season,
            String serviceType,
            int episode,
            int posterRequired
    ) {
    }

    /**
     * Goes through the same 30-second throttle, so an immediate second call does nothing.
     */
    public final void checkNow(Context context) {
        this.scheduleRulesCheck(context);
    }

    public final void scheduleRulesCheck(Context context) {
        Context appContext = context.getApplicationContext();
        SharedPreferences prefs = appContext.getSharedPreferences("continue_sync_state", 0);
        // The stamp is written only after a successful "ok" reply, so failed checks do not block a
        // retry; calls made before the first reply arrives can each queue a request.
        long stamp = prefs.getLong("last_rt_check", 0L);
        long now = System.currentTimeMillis();
        // For example a stamp of 1000 and a current time of 25000 gives 24000 ms elapsed, which is
        // under 30000, so no request is made.
        if (now - stamp < 30000L) {
            return;
        }

        String deviceId = this.readDeviceId(appContext);
        if (StringsKt.isBlank(deviceId)) {
            return;
        }
        // The application context and preferences are captured so the background task holds no
        // Activity.
        executor.execute(() -> ContinueSyncChecker.checkRemoteRules(deviceId, appContext, prefs));
    }

    private static final void checkRemoteRules(String deviceId, Context ctx, SharedPreferences prefs) {
        try {
            // Sends the device ID as the "mac" form field together with the detected device type.
            Request req = new Request.Builder()
                    .url(AppConfigKt.INSTANCE.getRealtimeCheckUrl())
                    .post(new FormBody.Builder()
                            .add("mac", deviceId)
                            .add("device_type", DeviceTypeDetector.getDeviceType(ctx))
                            .build())
                    .build();
            Response response = httpClient.newCall(req).execute();

            try {
                ResponseBody body = response.body();
                // A missing body is treated as an empty reply, which the next check ignores.
                String raw = body != null ? body.string() : null;
                if (raw == null) {
                    raw = "";
                }

                // HTTP errors, empty bodies and replies whose status is not "ok" (compared
                // ignoring case) change nothing, not even the throttle stamp.
                if (response.isSuccessful() && !StringsKt.isBlank(raw)) {
                    JSONObject json = new JSONObject(raw);
                    if (StringsKt.equals(json.optString("status"), "ok", true)) {
                        prefs.edit().putLong("last_rt_check", System.currentTimeMillis()).apply();
                        boolean blocked = json.optBoolean("blocked", false);
                        long rulesUpdated = json.optLong("rules_updated_at", 0L);
                        long lastRules = prefs.getLong("rules_updated_at", 0L);
                        // A blocked reply takes precedence: the rules version is neither compared
                        // nor saved in that case.
                        if (blocked) {
                            mainHandler.post(() -> notifyBlocked());
                        } else if (rulesUpdated > lastRules) {
                            prefs.edit().putLong("rules_updated_at", rulesUpdated).apply();
                            ContentAccessRules.INSTANCE.invalidate();
                            mainHandler.post(() -> notifyRulesUpdated());
                        }
                    }
                }
            } catch (Throwable failure) {
                // Closes the response while keeping the original error, then rethrows it to the
                // outer handler.
                CloseableKt.closeFinally(response, failure);
                throw failure;
            }

            CloseableKt.closeFinally(response, null);
        } catch (Exception ignored) {
        }
    }

    /**
     * Does nothing when no callback has been set.
     */
    private static final void notifyBlocked() {
        Function0 cb = blockedCallback;
        if (cb != null) {
            cb.invoke();
        }
    }

    private static final void notifyRulesUpdated() {
        Function0 cb = rulesUpdatedCallback;
        if (cb != null) {
            cb.invoke();
        }
    }
}
