/*
 * Fetches per-device content-access rules from a remote endpoint, keeps them in memory and in
 * SharedPreferences, and answers whether movies, series and live content may be shown. The three
 * checks call currentRules, which calls refresh. refresh reloads the stored JSON into cachedRules
 * when needed and, unless a fetch is running or loaded rules are under a minute old, queues
 * fetchRules on a single-thread executor. fetchRules posts the device id and type, stores the raw
 * payload with a timestamp, replaces cachedRules, and copies the flags into the "iptv" preferences
 * through saveRules. invalidate marks the cache stale, so the next refresh clears it and forces a
 * fetch.
 */
package com.vellenix.android;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import kotlin.collections.SetsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class ContentAccessRules {

    /**
     * Single shared instance; all mutable state lives in the static fields below, so every caller
     * sees the same rules.
     */
    public static final ContentAccessRules INSTANCE = new ContentAccessRules();

    /**
     * Immutable snapshot of one rules answer. loaded is true only when the answer was parsed from
     * a payload whose status was "ok"; the access checks treat an unloaded snapshot as allowing
     * everything.
     */
    public static final class Rules {
        private final boolean allowAllMovies;
        private final boolean allowAllSeries;
        private final boolean allowAllLive;
        private final boolean allowTabMovies;
        private final boolean allowTabSeries;
        private final boolean allowTabKids;
        private final boolean allowTabAnime;
        private final boolean allowTabNovelas;
        private final boolean allowTabSports;
        private final boolean allowTv;
        private final boolean allowMobile;
        private final Set blockedMovieIds;
        private final Set blockedSeriesIds;
        private final Set blockedLiveIds;
        private final Set blockedMovieCategories;
        private final Set blockedSeriesCategories;
        private final Set blockedLiveCategories;
        private final boolean loaded;

        public Rules(boolean allowAllMovies, boolean allowAllSeries, boolean allowAllLive, boolean allowTabMovies,
                     boolean allowTabSeries, boolean allowTabKids, boolean allowTabAnime, boolean allowTabNovelas,
                     boolean allowTabSports, boolean allowTv, boolean allowMobile,
                     Set blockedMovieIds, Set blockedSeriesIds, Set blockedLiveIds, Set blockedMovieCategories,
                     Set blockedSeriesCategories, Set blockedLiveCategories, boolean loaded) {
            this.allowAllMovies = allowAllMovies; this.allowAllSeries = allowAllSeries; this.allowAllLive = allowAllLive;
            this.allowTabMovies = allowTabMovies; this.allowTabSeries = allowTabSeries; this.allowTabKids = allowTabKids;
            this.allowTabAnime = allowTabAnime; this.allowTabNovelas = allowTabNovelas; this.allowTabSports = allowTabSports;
            this.allowTv = allowTv; this.allowMobile = allowMobile;
            this.blockedMovieIds = blockedMovieIds; this.blockedSeriesIds = blockedSeriesIds; this.blockedLiveIds = blockedLiveIds;
            this.blockedMovieCategories = blockedMovieCategories; this.blockedSeriesCategories = blockedSeriesCategories;
            this.blockedLiveCategories = blockedLiveCategories; this.loaded = loaded;
        }

        // Each set bit of mask replaces the matching parameter with its default value.
        public Rules(boolean allowAllMovies, boolean allowAllSeries, boolean allowAllLive, boolean allowTabMovies,
                     boolean allowTabSeries, boolean allowTabKids, boolean allowTabAnime, boolean allowTabNovelas,
                     boolean allowTabSports, boolean allowTv, boolean allowMobile,
                     Set blockedMovieIds, Set blockedSeriesIds, Set blockedLiveIds, Set blockedMovieCategories,
                     Set blockedSeriesCategories, Set blockedLiveCategories, boolean loaded, int mask, DefaultConstructorMarker marker) {
            // Worked example: currentRules and parseRules pass mask 131071, which has the 17 low
            // bits set. That makes all eleven flags true and all six sets empty, replacing the
            // nulls passed in. Bit 131072 is clear, so loaded keeps the false argument. The result
            // is an unloaded, allow-everything snapshot.
            this((mask & 1) != 0 ? true : allowAllMovies, (mask & 2) != 0 ? true : allowAllSeries,
                    (mask & 4) != 0 ? true : allowAllLive, (mask & 8) != 0 ? true : allowTabMovies,
                    (mask & 16) != 0 ? true : allowTabSeries, (mask & 32) != 0 ? true : allowTabKids,
                    (mask & 64) != 0 ? true : allowTabAnime, (mask & 128) != 0 ? true : allowTabNovelas,
                    (mask & 256) != 0 ? true : allowTabSports, (mask & 512) != 0 ? true : allowTv,
                    (mask & 1024) == 0 ? allowMobile : true,
                    (mask & 2048) != 0 ? SetsKt.emptySet() : blockedMovieIds, (mask & 4096) != 0 ? SetsKt.emptySet() : blockedSeriesIds,
                    (mask & 8192) != 0 ? SetsKt.emptySet() : blockedLiveIds, (mask & 16384) != 0 ? SetsKt.emptySet() : blockedMovieCategories,
                    (mask & 32768) != 0 ? SetsKt.emptySet() : blockedSeriesCategories,
                    (mask & 65536) != 0 ? SetsKt.emptySet() : blockedLiveCategories, (mask & 131072) != 0 ? false : loaded);
        }

        public final boolean getAllowAllMovies() { return allowAllMovies; }
        public final boolean getAllowAllSeries() { return allowAllSeries; }
        public final boolean getAllowAllLive() { return allowAllLive; }
        public final boolean getAllowTabMovies() { return allowTabMovies; }
        public final boolean getAllowTabSeries() { return allowTabSeries; }
        public final boolean getAllowTabKids() { return allowTabKids; }
        public final boolean getAllowTabAnime() { return allowTabAnime; }
        public final boolean getAllowTabNovelas() { return allowTabNovelas; }
        public final boolean getAllowTabSports() { return allowTabSports; }
        public final boolean getAllowTv() { return allowTv; }
        public final boolean getAllowMobile() { return allowMobile; }
        public final Set getBlockedMovieCategories() { return blockedMovieCategories; }
        public final Set getBlockedSeriesCategories() { return blockedSeriesCategories; }
        public final Set getBlockedLiveCategories() { return blockedLiveCategories; }
        public final boolean isLoaded() { return loaded; }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof Rules)) {
                return false;
            }
            Rules rules = (Rules) other;
            if (allowAllMovies != rules.allowAllMovies) {
                return false;
            }
            if (allowAllSeries != rules.allowAllSeries) {
                return false;
            }
            if (allowAllLive != rules.allowAllLive) {
                return false;
            }
            if (allowTabMovies != rules.allowTabMovies) {
                return false;
            }
            if (allowTabSeries != rules.allowTabSeries) {
                return false;
            }
            if (allowTabKids != rules.allowTabKids) {
                return false;
            }
            if (allowTabAnime != rules.allowTabAnime) {
                return false;
            }
            if (allowTabNovelas != rules.allowTabNovelas) {
                return false;
            }
            if (allowTabSports != rules.allowTabSports) {
                return false;
            }
            if (allowTv != rules.allowTv) {
                return false;
            }
            if (allowMobile != rules.allowMobile) {
                return false;
            }
            if (!Intrinsics.areEqual(blockedMovieIds, rules.blockedMovieIds)) {
                return false;
            }
            if (!Intrinsics.areEqual(blockedSeriesIds, rules.blockedSeriesIds)) {
                return false;
            }
            if (!Intrinsics.areEqual(blockedLiveIds, rules.blockedLiveIds)) {
                return false;
            }
            if (!Intrinsics.areEqual(blockedMovieCategories, rules.blockedMovieCategories)) {
                return false;
            }
            if (!Intrinsics.areEqual(blockedSeriesCategories, rules.blockedSeriesCategories)) {
                return false;
            }
            if (!Intrinsics.areEqual(blockedLiveCategories, rules.blockedLiveCategories)) {
                return false;
            }
            return loaded == rules.loaded;
        }

        @Override
        public int hashCode() {
            // Folds the same eighteen fields with the usual 31 multiplier, so equal snapshots hash
            // equally. It calls hashCode on each set directly, which relies on the sets being
            // non-null; the mask constructor and toNormalizedSet both supply non-null sets.
            return ((((((((((((((((Boolean.hashCode(allowAllMovies) * 31 + Boolean.hashCode(allowAllSeries)) * 31
                    + Boolean.hashCode(allowAllLive)) * 31 + Boolean.hashCode(allowTabMovies)) * 31
                    + Boolean.hashCode(allowTabSeries)) * 31 + Boolean.hashCode(allowTabKids)) * 31
                    + Boolean.hashCode(allowTabAnime)) * 31 + Boolean.hashCode(allowTabNovelas)) * 31
                    + Boolean.hashCode(allowTabSports)) * 31 + Boolean.hashCode(allowTv)) * 31
                    + Boolean.hashCode(allowMobile)) * 31 + blockedMovieIds.hashCode()) * 31
                    + blockedSeriesIds.hashCode()) * 31 + blockedLiveIds.hashCode()) * 31
                    + blockedMovieCategories.hashCode()) * 31 + blockedSeriesCategories.hashCode()) * 31
                    + blockedLiveCategories.hashCode()) * 31 + Boolean.hashCode(loaded);
        }

        @Override
        public String toString() {
            return "Rules(allowAllMovies=" + allowAllMovies + ", allowAllSeries=" + allowAllSeries + ", allowAllLive="
                    + allowAllLive + ", allowTabMovies=" + allowTabMovies + ", allowTabSeries=" + allowTabSeries
                    + ", allowTabKids=" + allowTabKids + ", allowTabAnime=" + allowTabAnime + ", allowTabNovelas="
                    + allowTabNovelas + ", allowTabSports=" + allowTabSports + ", allowTv=" + allowTv
                    + ", allowMobile=" + allowMobile + ", blockedMovieIds=" + blockedMovieIds + ", blockedSeriesIds="
                    + blockedSeriesIds + ", blockedLiveIds=" + blockedLiveIds + ", blockedMovieCategories="
                    + blockedMovieCategories + ", blockedSeriesCategories=" + blockedSeriesCategories
                    + ", blockedLiveCategories=" + blockedLiveCategories + ", loaded=" + loaded + ")";
        }
    }

    /**
     * Null until the first parse or after invalidate. It is volatile so the executor thread's
     * write is visible to callers on other threads.
     */
    private static volatile Rules cachedRules;
    /**
     * Keeps refresh from queuing a second fetch while one is pending. refresh sets it before
     * submitting, and the finally block in fetchRules clears it.
     */
    private static volatile boolean fetching;
    /**
     * Set by invalidate and consumed by the next refresh call.
     */
    private static volatile boolean rulesStale;
    private static final OkHttpClient client;
    private static final ExecutorService executor;

    static {
        // Each connect, read and write step is capped at six seconds, and failed connections are
        // not retried, so one fetch cannot hold the executor for long.
        client = new OkHttpClient.Builder().connectTimeout(6L, TimeUnit.SECONDS).readTimeout(6L, TimeUnit.SECONDS).writeTimeout(6L, TimeUnit.SECONDS).retryOnConnectionFailure(false).build();
        // One worker thread, so queued fetches run one at a time in submission order.
        executor = Executors.newSingleThreadExecutor();
    }

    private ContentAccessRules() {}

    /**
     * Keeps cachedRules current and starts a background fetch when one is due. It returns before
     * the fetch finishes, so a caller sees the old or stored rules until fetchRules replaces them.
     */
    public final void refresh(Context context) {
        Context appContext = context.getApplicationContext();
        SharedPreferences prefs = appContext.getSharedPreferences("content_access_rules", 0);

        // Setting fetch_at to 0 makes the age below equal the full epoch time, which is far above
        // one minute, so the freshness check fails and a fetch starts. The stored JSON is reparsed
        // just below, so the previous rules stay in effect until the new answer arrives.
        if (rulesStale) {
            rulesStale = false;
            cachedRules = null;
            prefs.edit().putLong("fetch_at", 0L).apply();
        }

        String jsonStr = prefs.getString("json", "");
        if (jsonStr == null) jsonStr = "";

        Rules cached = cachedRules;
        // Reparses only when nothing loaded is in memory. If the stored JSON is blank, cachedRules
        // is left as it is and may stay null.
        if ((cached == null || !cached.isLoaded()) && !StringsKt.isBlank(jsonStr)) {
            cachedRules = parseRules(jsonStr);
        }

        if (fetching) return;

        // fetch_at is written only after a successful response. After a failed fetch, the next
        // refresh therefore tries again at once unless loaded rules are still under a minute old.
        long age = System.currentTimeMillis() - prefs.getLong("fetch_at", 0L);
        Rules current = cachedRules;
        // Loaded rules younger than one minute are not fetched again.
        boolean isFresh = current != null && current.isLoaded() && age < 60000L;
        if (isFresh) return;

        String mac = "";
        // Any exception from DeviceIdentifier leaves mac blank. With a blank mac the method
        // returns without fetching.
        try {
            mac = DeviceIdentifier.getDeviceId(appContext);
        } catch (Exception ignored) {}

        if (StringsKt.isBlank(mac)) return;

        fetching = true;
        String finalMac = mac;
        // Both contexts are passed on: the original one is used for the device-type lookup, and
        // the application context is used for saveRules.
        executor.execute(() -> fetchRules(finalMac, context, prefs, appContext));
    }

    /**
     * Touches no preferences itself. The next refresh does the reset that rulesStale asks for.
     */
    public final void invalidate() {
        cachedRules = null;
        rulesStale = true;
    }

    public final boolean isLiveAllowed(Context context) {
        // Live content needs both allowMobile and allowAllLive; the tab flags play no part here.
        // Unloaded rules allow it.
        Rules s = currentRules(context);
        return !s.isLoaded() || (s.getAllowMobile() && s.getAllowAllLive());
    }

    public final boolean areMoviesAllowed(Context context) {
        Rules s = currentRules(context);
        // Example: loaded rules with allowMobile true, allowAllMovies true and allowTabMovies
        // false give false. Any unloaded snapshot gives true.
        return !s.isLoaded() || (s.getAllowMobile() && s.getAllowTabMovies() && s.getAllowAllMovies());
    }

    public final boolean areSeriesAllowed(Context context) {
        Rules s = currentRules(context);
        return !s.isLoaded() || (s.getAllowMobile() && s.getAllowTabSeries() && s.getAllowAllSeries());
    }

    public final void prefetch(Context context) {
        // Behaves exactly like refresh, so callers can warm the cache before the first check.
        refresh(context);
    }

    /**
     * Mirrors a parsed snapshot into the separate "iptv" preferences. The combined allow_* keys
     * use the same formulas as the checks but without the unloaded shortcut. For example, a
     * payload with a non-"ok" status parses to the all-true default, so all three combined keys
     * are written as true. The sports flag is stored under "allow_tab_esportes".
     */
    private final void saveRules(Context context, Rules s) {
        context.getSharedPreferences("iptv", 0).edit()
            .putStringSet("blocked_movie_cats", s.getBlockedMovieCategories())
            .putStringSet("blocked_series_cats", s.getBlockedSeriesCategories())
            .putStringSet("blocked_live_cats", s.getBlockedLiveCategories())
            .putBoolean("allow_tv", s.getAllowTv())
            .putBoolean("allow_mobile", s.getAllowMobile())
            .putBoolean("allow_tab_movies", s.getAllowTabMovies())
            .putBoolean("allow_tab_series", s.getAllowTabSeries())
            .putBoolean("allow_tab_kids", s.getAllowTabKids())
            .putBoolean("allow_tab_anime", s.getAllowTabAnime())
            .putBoolean("allow_tab_novelas", s.getAllowTabNovelas())
            .putBoolean("allow_tab_esportes", s.getAllowTabSports())
            .putBoolean("allow_movies", s.getAllowMobile() && s.getAllowAllMovies() && s.getAllowTabMovies())
            .putBoolean("allow_series", s.getAllowMobile() && s.getAllowAllSeries() && s.getAllowTabSeries())
            .putBoolean("allow_live", s.getAllowMobile() && s.getAllowAllLive())
            .apply();
    }

    private final Rules currentRules(Context context) {
        // Each access check runs refresh, so any check can queue a fetch. When nothing is cached,
        // the allow-everything default is returned.
        refresh(context.getApplicationContext());
        Rules s = cachedRules;
        return s != null ? s : new Rules(false, false, false, false, false, false, false, false, false, false, false, null, null, null, null, null, null, false, 131071, null);
    }

    /**
     * The status must equal "ok", ignoring case. Any other status, or any JSON exception, yields
     * the unloaded default. Missing flags default to true. The movie and series tab flags default
     * to their allow_all value, so {"status":"OK","allow_all_movies":false} also turns
     * allowTabMovies off.
     */
    private final Rules parseRules(String str) {
        try {
            JSONObject json = new JSONObject(str);
            if (!StringsKt.equals(json.optString("status"), "ok", true)) return new Rules(false, false, false, false, false, false, false, false, false, false, false, null, null, null, null, null, null, false, 131071, null);
            
            boolean allowMovies = json.optBoolean("allow_all_movies", true);
            boolean allowSeries = json.optBoolean("allow_all_series", true);
            boolean allowLive = json.optBoolean("allow_all_live", true);

            return new Rules(
                allowMovies, allowSeries, allowLive,
                json.optBoolean("allow_tab_movies", allowMovies),
                json.optBoolean("allow_tab_series", allowSeries),
                json.optBoolean("allow_tab_kids", true),
                json.optBoolean("allow_tab_anime", true),
                json.optBoolean("allow_tab_novelas", true),
                json.optBoolean("allow_tab_esportes", json.optBoolean("allow_tab_sports", true)),
                json.optBoolean("allow_tv", true),
                json.optBoolean("allow_mobile", true),
                toNormalizedSet(json.optJSONArray("blocked_movie_ids")),
                toNormalizedSet(json.optJSONArray("blocked_series_ids")),
                toNormalizedSet(json.optJSONArray("blocked_live_ids")),
                toNormalizedSet(json.optJSONArray("blocked_movie_categories")),
                toNormalizedSet(json.optJSONArray("blocked_series_categories")),
                toNormalizedSet(json.optJSONArray("blocked_live_categories")),
                true
            );
        } catch (Exception e) {
            return new Rules(false, false, false, false, false, false, false, false, false, false, false, null, null, null, null, null, null, false, 131071, null);
        }
    }

    /**
     * A missing array gives an empty set. Each entry is trimmed and lowercased, blank entries are
     * dropped, and duplicates collapse while first-seen order is kept. For example, [" Action
     * ","action",""] becomes {"action"}. Non-string entries become their string form through
     * optString, so 42 becomes "42".
     */
    private final Set toNormalizedSet(JSONArray array) {
        if (array == null) return SetsKt.emptySet();
        Set result = new LinkedHashSet();
        for (int i = 0; i < array.length(); i++) {
            String value = normalize(array.optString(i, ""));
            if (!StringsKt.isBlank(value)) result.add(value);
        }
        return result;
    }

    private final String normalize(String str) {
        String trimmed = str != null ? StringsKt.trim(str).toString() : null;
        // Locale.US keeps lowercasing the same whatever the device locale, so stored values
        // compare consistently.
        return (trimmed == null ? "" : trimmed).toLowerCase(Locale.US);
    }

    /**
     * Runs on the executor thread. Only a successful HTTP response with a non-blank body changes
     * any state; network and parse failures are swallowed, and the earlier rules stay. A non-"ok"
     * payload is still stored and cached as an unloaded snapshot, so the checks then allow
     * everything.
     */
    private static final void fetchRules(String mac, Context context, SharedPreferences prefs, Context appContext) {
        try {
            try {
                FormBody body = new FormBody.Builder().add("mac", mac).add("device_type", DeviceTypeDetector.getDeviceType(context)).build();
                Request request = new Request.Builder().url(AppConfigKt.RouteUrls.accessRulesUrl()).post(body).header("Cache-Control", "no-cache").build();
                Response response = client.newCall(request).execute();
                try {
                    ResponseBody rb = response.body();
                    String payload = rb != null ? rb.string() : null;
                    if (payload == null) payload = "";
                    if (response.isSuccessful() && !StringsKt.isBlank(payload)) {
                        ContentAccessRules rules = INSTANCE;
                        Rules parsed = rules.parseRules(payload);
                        // The raw payload and timestamp are saved first so a later refresh can
                        // reparse them. Then memory is updated, and finally the flags are mirrored
                        // to the other preferences.
                        prefs.edit().putString("json", payload).putLong("fetch_at", System.currentTimeMillis()).apply();
                        cachedRules = parsed;
                        rules.saveRules(appContext, parsed);
                    }
                } catch (Throwable t) {
                    // Closes the response, attaching any close failure to t, then rethrows; the
                    // outer catch swallows it.
                    CloseableKt.closeFinally(response, t);
                    throw t;
                }
                CloseableKt.closeFinally(response, null);
            } catch (Exception ignored) {
            }
        } finally {
            // Runs on every exit. Without it, a thrown error would leave fetching true, and
            // refresh would never fetch again.
            fetching = false;
        }
    }
}
