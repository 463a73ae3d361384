/*
 * Keeps a sports API URL and two API tokens in the "remote_general_config" shared preferences and
 * refreshes them from a remote JSON config, at most about once per five minutes unless forced.
 * fetchRemoteConfig checks the stored sync time and claims the static syncing flag under a lock on
 * INSTANCE. It then works on a background thread, tries the candidate endpoints in order, and
 * passes the first JSON object it gets to applyRemoteConfig, which writes only values that
 * changed. The getters read the stored values back and may first call refreshConfigIfStale. That
 * refresh is asynchronous, so a getter returns what was stored before the new fetch finishes.
 */
package com.vellenix.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.concurrent.ThreadsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class RemoteConfigSync {

    /**
     * Set only inside the lock on INSTANCE in fetchRemoteConfig and cleared by the worker through
     * setSyncing; volatile so a clear made on the worker thread is seen by later callers.
     */
    private static volatile boolean syncing = false;
    public static final RemoteConfigSync INSTANCE = new RemoteConfigSync();

    private RemoteConfigSync() {}

    /**
     * Releases the in-progress flag; clearing it while a worker still runs would let a second
     * fetch start alongside it.
     */
    public static void setSyncing(boolean value) {
        syncing = value;
    }

    /**
     * The listener gets FALSE on the caller's thread when the call is skipped as fresh or already
     * running; otherwise it gets applyRemoteConfig's result on the worker thread, or false if no
     * endpoint gave a usable body.
     */
    public static void fetchRemoteConfig(final Context context, boolean force, final Function1 listener) {
        final Context appContext = context.getApplicationContext();
        final SharedPreferences prefs = appContext.getSharedPreferences("remote_general_config", Context.MODE_PRIVATE);

        long lastSyncAt = prefs.getLong("sports_config_sync_at", 0L);
        long now = System.currentTimeMillis();
        // A stored time ahead of the clock gives a negative elapsed, which fails the 0 <= check
        // below, so the fetch goes ahead; for example, a stored 10:00 with the clock at 09:58
        // gives -120000.
        long elapsed = now - lastSyncAt;
        // Skip when the last sync is less than five minutes old
        if (!force && 0L <= elapsed && elapsed < 300000L) {
            if (listener != null) listener.invoke(Boolean.FALSE);
            return;
        }

        // The check and the set share one lock, so of two concurrent callers only one starts a
        // worker and the other gets FALSE at once.
        synchronized (INSTANCE) {
            if (syncing) {
                if (listener != null) listener.invoke(Boolean.FALSE);
                return;
            }
            syncing = true;
        }

        // Arguments: start at once, not a daemon, default class loader, the thread name, and
        // default priority (-1).
        ThreadsKt.thread(true, false, null, "sports-general-config", -1, new Function0() {
            @Override public Object invoke() {
                boolean changed = false;
                try {
                    TimeUnit unit = TimeUnit.SECONDS;
                    // Short limits bound each endpoint attempt; callTimeout caps the whole call,
                    // including reading the body, at five seconds.
                    OkHttpClient client = ApiClient.INSTANCE.newClientBuilder()
                        .connectTimeout(3L, unit)
                        .readTimeout(4L, unit)
                        .callTimeout(5L, unit)
                        .build();

                    // distinct drops the second URL when both keys resolve to the same endpoint,
                    // so it is not requested twice.
                    List<String> candidateUrls = CollectionsKt.distinct(CollectionsKt.listOf(new String[]{
                        AppConfigKt.endpointUrl("general_config"),
                        AppConfigKt.endpointUrl("get_config")
                    }));
                    for (String url : candidateUrls) {
                        JSONObject payload = null;
                        try {
                            // A network error, timeout or JSON parse failure anywhere in this
                            // block reaches the outer catch, which leaves payload null so the loop
                            // moves on to the next URL.
                            Response resp = client.newCall(new Request.Builder().url(url).get().header("Accept", "application/json").build()).execute();
                            try {
                                if (resp.isSuccessful()) {
                                    ResponseBody responseBody = resp.body();
                                    String body = responseBody != null ? responseBody.string() : null;
                                    if (body == null) body = "";
                                    body = StringsKt.trim(body).toString();
                                    // Only a body starting with "{" is parsed; a JSON array or an
                                    // HTML error page leaves payload null.
                                    if (StringsKt.startsWith(body, "{", false)) {
                                        payload = new JSONObject(body);
                                    }
                                }
                            } catch (Throwable t) {
                                // Closes the response with the pending exception attached, then
                                // rethrows it to the outer catch.
                                CloseableKt.closeFinally(resp, t);
                                throw t;
                            }
                            CloseableKt.closeFinally(resp, null);
                        } catch (Throwable ignored) {
                            payload = null;
                        }
                        // The first parsed payload wins; after it is applied, no further URL is
                        // tried, even when nothing changed.
                        if (payload == null) continue;
                        changed = applyRemoteConfig(appContext, payload);
                        break;
                    }
                } finally {
                    // Written even when every endpoint failed, so a failed unforced sync also
                    // waits five minutes before the next try.
                    prefs.edit().putLong("sports_config_sync_at", System.currentTimeMillis()).apply();
                    setSyncing(false);
                    if (listener != null) listener.invoke(changed);
                }
                return Unit.INSTANCE;
            }
        });
    }

    /**
     * Mask bit 2 makes force false and bit 4 makes the listener null; marker is not read.
     */
    public static void fetchRemoteConfig$default(Context context, boolean force, Function1 listener, int mask, Object marker) {
        fetchRemoteConfig(context, (mask & 2) != 0 ? false : force, (mask & 4) != 0 ? null : listener);
    }

    /**
     * Returns true only when at least one stored value will change, and false without touching
     * preferences for a null json. The sync time is written and all puts go out together through
     * one asynchronous apply.
     */
    public static boolean applyRemoteConfig(Context context, JSONObject json) {
        if (json == null) return false;
        boolean changed = false;
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("remote_general_config", Context.MODE_PRIVATE);
        // Stored values are trimmed before comparison, so a stored " abc " counts as equal to a
        // remote "abc".
        String oldUrl = prefs.getString("sports_api_url", "");
        oldUrl = StringsKt.trim(oldUrl == null ? "" : oldUrl).toString();
        String oldToken = prefs.getString("sports_api_token", "");
        oldToken = StringsKt.trim(oldToken == null ? "" : oldToken).toString();
        String oldRomToken = prefs.getString("rom_api_token", "");
        oldRomToken = StringsKt.trim(oldRomToken == null ? "" : oldRomToken).toString();

        SharedPreferences.Editor editor = prefs.edit();

        // The keys may sit at the top level or inside one of these wrapper objects
        ArrayList<JSONObject> nodes = new ArrayList<JSONObject>();
        nodes.add(json);
        for (String key : CollectionsKt.listOf(new String[]{"data", "config", "settings", "general_config", "configuracoes", "app"})) {
            JSONObject child = json.optJSONObject(key);
            if (child != null) nodes.add(child);
        }

        // Nodes are scanned top level first, then wrappers in list order, and each node's aliases
        // in order; the first non-blank value wins.
        String remoteUrl = firstNonBlank(nodes, "sports_api_url", "api_esportes_url", "sports_url", "fut_api_url");
        // Records whether any sports token alias is present at all, even with an empty value. This
        // lets the server clear the stored token: with {"data":{"sports_token":""}} and "abc"
        // stored, hasSportsToken is true, remoteToken is "", and "" is written. The URL has no
        // such flag and is never cleared here.
        boolean hasSportsToken = false;
        Iterator<JSONObject> sportsTokenNodes = nodes.iterator();
        while (sportsTokenNodes.hasNext()) {
            JSONObject cursor = sportsTokenNodes.next();
            Iterator<String> hasPrimarySportsToken = CollectionsKt.listOf(new String[]{"sports_api_token", "api_esportes_token", "sports_token", "fut_api_token"}).iterator();
            while (hasPrimarySportsToken.hasNext()) {
                if (cursor.has(hasPrimarySportsToken.next())) {
                    hasSportsToken = true;
                    break;
                }
            }
            if (hasSportsToken) break;
        }
        String remoteToken = firstNonBlank(nodes, "sports_api_token", "api_esportes_token", "sports_token", "fut_api_token");
        boolean hasRomToken = false;
        Iterator<JSONObject> romTokenNodes = nodes.iterator();
        while (romTokenNodes.hasNext()) {
            JSONObject cursor = romTokenNodes.next();
            if (cursor.has("rom_api_token")) {
                hasRomToken = true;
                break;
            }
        }
        String remoteRomToken = firstNonBlank(nodes, "rom_api_token");

        // The URL is replaced only when non-blank, a valid http(s) URL with a host, and different
        // from the stored one.
        if (!StringsKt.isBlank(remoteUrl) && INSTANCE.isValidHttpUrl(remoteUrl) && !Intrinsics.areEqual(remoteUrl, oldUrl)) {
            editor.putString("sports_api_url", remoteUrl);
            changed = true;
        }

        if (hasSportsToken && !Intrinsics.areEqual(remoteToken, oldToken)) {
            editor.putString("sports_api_token", remoteToken);
            changed = true;
        }

        if (hasRomToken && !Intrinsics.areEqual(remoteRomToken, oldRomToken)) {
            editor.putString("rom_api_token", remoteRomToken);
            changed = true;
        }

        editor.putLong("sports_config_sync_at", System.currentTimeMillis()).apply();
        return changed;
    }

    /**
     * Scans containers in order and keys in order within each. A missing key reads as "", and the
     * text "null" in any letter case counts as blank; returns "" when nothing qualifies.
     */
    private static String firstNonBlank(ArrayList<JSONObject> containers, String... keys) {
        for (JSONObject item : containers) {
            for (String key : keys) {
                String value = StringsKt.trim(item.optString(key, "")).toString();
                if (!StringsKt.isBlank(value) && !StringsKt.equals(value, "null", true)) return value;
            }
        }
        return "";
    }

    /**
     * A stored URL that is non-blank but fails validation is removed first, so the getters fall
     * back to the default even if no fetch runs.
     */
    public static void refreshConfigIfStale(Context context, boolean force) {
        Context appContext = context.getApplicationContext();
        SharedPreferences prefs = appContext.getSharedPreferences("remote_general_config", Context.MODE_PRIVATE);
        String currentUrl = prefs.getString("sports_api_url", "");
        currentUrl = StringsKt.trim(currentUrl == null ? "" : currentUrl).toString();
        if (!StringsKt.isBlank(currentUrl) && !INSTANCE.isValidHttpUrl(currentUrl)) {
            prefs.edit().remove("sports_api_url").apply();
        }
        long elapsed = System.currentTimeMillis() - prefs.getLong("sports_config_sync_at", 0L);
        if (!force && 0L <= elapsed && elapsed < 300000L) return;
        // Mask 4 makes the listener null; force passes through unchanged.
        fetchRemoteConfig$default(appContext, force, null, 4, null);
    }

    private boolean isValidHttpUrl(String url) {
        try {
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            return (StringsKt.equals(scheme, "https", true) || StringsKt.equals(uri.getScheme(), "http", true)) && uri.getHost() != null && !StringsKt.isBlank(uri.getHost());
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Either flag triggers a refresh, but only ensureFresh is passed on as force, so force=true
     * alone gives a staleness-gated refresh. Falls back to ServerConfig.getBaseUrl() when the
     * stored URL is blank or invalid.
     */
    public static String getSportsApiUrl(Context context, boolean force, boolean ensureFresh) {
        if (force || ensureFresh) refreshConfigIfStale(context, ensureFresh);
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("remote_general_config", Context.MODE_PRIVATE);
        String url = prefs.getString("sports_api_url", "");
        String safeUrl = StringsKt.trim(url == null ? "" : url).toString();
        if (!INSTANCE.isValidHttpUrl(safeUrl)) safeUrl = null;
        String finalUrl = safeUrl == null ? "" : safeUrl;
        return StringsKt.isBlank(finalUrl) ? ServerConfig.getBaseUrl() : finalUrl;
    }

    /**
     * Same refresh rule as the URL getter; returns the trimmed token, or "" with no fallback.
     */
    public static String getSportsApiToken(Context context, boolean force, boolean ensureFresh) {
        if (force || ensureFresh) refreshConfigIfStale(context, ensureFresh);
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("remote_general_config", Context.MODE_PRIVATE);
        String token = prefs.getString("sports_api_token", "");
        return StringsKt.trim(token == null ? "" : token).toString();
    }

    /**
     * Unlike the other mask handlers, bit 2 defaults force to true and bit 4 defaults ensureFresh
     * to false, so the default call runs a staleness-gated refresh.
     */
    public static String getRomApiToken$default(Context context, boolean force, boolean ensureFresh, int mask, Object marker) {
        return getRomApiToken(context, (mask & 2) != 0 ? true : force, (mask & 4) != 0 ? false : ensureFresh);
    }

    public static String getRomApiToken(Context context, boolean force, boolean ensureFresh) {
        if (force || ensureFresh) refreshConfigIfStale(context, ensureFresh);
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("remote_general_config", Context.MODE_PRIVATE);
        String token = prefs.getString("rom_api_token", "");
        return StringsKt.trim(token == null ? "" : token).toString();
    }
}
