/*
 * Loads football game lists from up to three configured endpoints in parallel and parses loosely
 * shaped JSON into GameItem objects. Parsed games are de-duplicated and sorted by league rank,
 * start time and hour text. The result is kept in memory, where it counts as fresh for two
 * minutes, and in SharedPreferences, where it is kept for 24 hours. getGames only reads memory or
 * the stored copy. refreshGames may go to the network: refreshGames → fetchFromNetwork → fetchUrl
 * → parseGames → collectFromObject/collectFromArray → parseGame → de-duplication and sort. The
 * shared state is cachedGames and cachedAt, which are written only under lock.
 */
package com.vellenix.android;

import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import kotlin.collections.IntIterator;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

public final class GameCache {
    public static final GameCache INSTANCE = new GameCache();
    /**
     * Guards every write to cachedGames and cachedAt, including the cachedAt write inside
     * loadFromPrefs, which is called only from blocks that hold this lock.
     */
    private static final Object lock = new Object();
    /**
     * The HTTP client is built on the first getClient call, using GameClientFactory.INSTANCE as
     * the initializer.
     */
    private static final Lazy clientDelegate = LazyKt.lazy(GameClientFactory.INSTANCE);
    /**
     * Time of the last successful network fetch, or the stored saved_at value when games come from
     * preferences. clearCache sets it to 0, which makes the next refreshGames call see the list as
     * stale.
     */
    private static volatile long cachedAt;

    /**
     * Volatile so that the lock-free fast paths in getGames and refreshGames see the latest list.
     * The code here replaces the list as a whole and never changes it in place.
     */
    private static volatile List<GameItem> cachedGames = CollectionsKt.emptyList();

    private GameCache() {
    }

    private final String resolveImage(Context context, String value) {
        // Blank values skip normalizeUrl and give "".
        if (StringsKt.isBlank(value)) {
            return "";
        }
        return SportsUrls.INSTANCE.normalizeUrl(context, value);
    }

    /**
     * Never goes to the network. On a cold start it uses the stored copy, and it returns an empty
     * list if memory and preferences are both empty. The empty check is repeated under the lock so
     * that two callers do not both load from preferences.
     */
    public static final List<GameItem> getGames(Context context) {
        if (!cachedGames.isEmpty()) {
            return cachedGames;
        }
        synchronized (lock) {
            if (cachedGames.isEmpty()) {
                // Loading from preferences also sets cachedAt to the saved time, so refreshGames'
                // two-minute window is measured from when that copy was saved.
                List<GameItem> cachedValue = INSTANCE.loadFromPrefs(context.getApplicationContext());
                if (!cachedValue.isEmpty()) {
                    cachedGames = cachedValue;
                }
                return cachedGames;
            }
            return cachedGames;
        }
    }

    /**
     * Memory is reset under the lock, but the whole preferences file is cleared outside it, and
     * apply writes asynchronously. A null context clears only memory.
     */
    public static final void clearCache(Context context) {
        synchronized (lock) {
            cachedGames = CollectionsKt.emptyList();
            cachedAt = 0L;
        }
        Context applicationContext = context != null ? context.getApplicationContext() : null;
        if (applicationContext != null) {
            SharedPreferences sharedPreferences = applicationContext.getSharedPreferences("sports_games_fast_cache_v2", 0);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    SharedPreferences.Editor cleared = editor.clear();
                    if (cleared != null) {
                        cleared.apply();
                    }
                }
            }
        }
    }

    // Sort rank of a league name; lower ranks come first, unknown leagues get 100.
    private final int computePriority(String league) {
        String lower = league.toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(lower, "toLowerCase(...)");
        // Lowercases, splits accented letters with NFD and removes the combining marks, then turns
        // hyphens into spaces. For example, "Sul-Americana" becomes "sul americana" and
        // "Brasileirão" becomes "brasileirao".
        String withoutMarks = StringsKt.replace(new Regex("\\p{Mn}+").replace(Normalizer.normalize(lower, Normalizer.Form.NFD), ""), '-', ' ', false);
        // Runs of whitespace collapse to one space before trimming, so "copa  do brasil" still
        // matches below.
        String trim = StringsKt.trim(new Regex("\\s+").replace(withoutMarks, " ")).toString();
        // The checks run top down and the first match wins, so order decides ties. For example,
        // "paulista a2" misses "paulista a1", the exact "paulista" and "paulistao", and falls to
        // rank 6 below.
        if (StringsKt.contains(trim, "brasileirao serie a", false) || Intrinsics.areEqual(trim, "brasileirao a") || StringsKt.contains(trim, "serie a brasil", false)) {
            return 0;
        }
        if (StringsKt.contains(trim, "copa do brasil", false)) {
            return 1;
        }
        if (StringsKt.contains(trim, "libertadores", false)) {
            return 2;
        }
        if (StringsKt.contains(trim, "sul americana", false) || StringsKt.contains(trim, "sulamericana", false)) {
            return 3;
        }
        if (StringsKt.contains(trim, "brasileirao serie b", false) || Intrinsics.areEqual(trim, "brasileirao b") || StringsKt.contains(trim, "serie b brasil", false)) {
            return 4;
        }
        if (StringsKt.contains(trim, "paulista a1", false) || Intrinsics.areEqual(trim, "paulista") || StringsKt.contains(trim, "paulistao", false)) {
            return 5;
        }
        if (StringsKt.contains(trim, "paulista", false)) {
            return 6;
        }
        if (StringsKt.contains(trim, "champions", false)) {
            return 7;
        }
        if (StringsKt.contains(trim, "europa league", false) || StringsKt.contains(trim, "liga europa", false)) {
            return 8;
        }
        if (StringsKt.contains(trim, "la liga", false) || StringsKt.contains(trim, "laliga", false)) {
            return 9;
        }
        if (StringsKt.contains(trim, "premier league", false)) {
            return 10;
        }
        if (StringsKt.contains(trim, "ligue 1", false)) {
            return 11;
        }
        // Any league that matches none of the patterns, including an empty name, gets 100 and
        // sorts after all known leagues.
        return (StringsKt.contains(trim, "serie a italiana", false) || StringsKt.contains(trim, "serie a italy", false) || StringsKt.contains(trim, "liga italiana", false)) ? 12 : 100;
    }

    private final OkHttpClient getClient() {
        return (OkHttpClient) clientDelegate.getValue();
    }

    private final String logoUrl(JSONObject item) {
        if (item == null) {
            return "";
        }
        return firstString(item, "logo", "image", "imagem", "icon", "escudo", "badge");
    }

    /**
     * Walks every element of an array. Only nested objects and arrays are followed, and each level
     * adds 1 to depth, so nothing below depth 4 is visited.
     */
    private final void collectFromArray(JSONArray source, List<JSONObject> output, int depth) {
        if (source == null || depth > 4) {
            return;
        }
        int length = source.length();
        for (int index = 0; index < length; index++) {
            Object element = source.opt(index);
            if (element instanceof JSONObject) {
                collectFromObject((JSONObject) element, output, depth + 1);
            } else if (element instanceof JSONArray) {
                collectFromArray((JSONArray) element, output, depth + 1);
            }
        }
    }

    // Collects objects that look like matches; the known container keys are searched first,
    // all other keys only when nothing was found.
    private final void collectFromObject(JSONObject source, List<JSONObject> output, int depth) {
        if (source == null || depth > 4) {
            return;
        }
        // A matching object is still searched for nested matches, so a wrapper and its children
        // can both be added. Copies with the same key are removed later in parseGames.
        if (hasTeams(source)) {
            output.add(source);
        }
        // The usual container keys are walked first, in this fixed order.
        Iterator it = CollectionsKt.listOf(new String[]{"data", "jogos", "games", "items", "events", "matches", "results", "partidas", "ao_vivo"}).iterator();
        while (it.hasNext()) {
            Object child = source.opt((String) it.next());
            if (child instanceof JSONArray) {
                collectFromArray((JSONArray) child, output, depth + 1);
            } else if (child instanceof JSONObject) {
                collectFromObject((JSONObject) child, output, depth + 1);
            }
        }
        // output is shared by the whole traversal. Once anything has been found anywhere,
        // including this object itself at the step above, the scan of all other keys is skipped.
        if (!output.isEmpty()) {
            return;
        }
        Iterator<String> keys = source.keys();
        while (keys.hasNext()) {
            Object child = source.opt(keys.next());
            if (child instanceof JSONArray) {
                collectFromArray((JSONArray) child, output, depth + 1);
            } else if (child instanceof JSONObject) {
                collectFromObject((JSONObject) child, output, depth + 1);
            }
        }
    }

    // Queries all configured endpoints in parallel and returns the first non-empty result.
    private final List<GameItem> fetchFromNetwork(Context context) {
        SportsUrls urls = SportsUrls.INSTANCE;
        String[] candidates = new String[3];
        candidates[0] = urls.getLiveUrl(context);
        candidates[1] = urls.getTodayGamesUrl(context);
        candidates[2] = urls.getGamesUrl();
        // The linked set drops repeated URLs but keeps the order live, today, general. Blank
        // entries are then removed.
        Iterable candidateUrls = SetsKt.linkedSetOf(candidates);
        Collection<String> nonBlankUrls = new ArrayList<>();
        for (Object candidate : candidateUrls) {
            if (!StringsKt.isBlank((String) candidate)) {
                nonBlankUrls.add((String) candidate);
            }
        }
        List urlList = CollectionsKt.distinct(nonBlankUrls);
        if (urlList.isEmpty()) {
            return CollectionsKt.emptyList();
        }
        // One thread per URL, three at most.
        ExecutorService executor = Executors.newFixedThreadPool(Math.min(3, urlList.size()));
        ExecutorCompletionService<List<GameItem>> completionService = new ExecutorCompletionService<>(executor);
        try {
            for (Object url : urlList) {
                String endpoint = (String) url;
                // fetchUrl catches its own errors and returns an empty list, so tasks do not fail
                // on network or parse errors.
                completionService.submit(() -> fetchUrl(context, endpoint));
            }
            int size = urlList.size();
            // Results are taken in completion order, so the fastest endpoint that returns a
            // non-empty list wins, not the first URL. Each poll waits up to 7 s. A timeout gives a
            // null future, which counts as empty, so three silent endpoints can take about 21 s.
            for (int attempt = 0; attempt < size; attempt++) {
                try {
                    Future<List<GameItem>> future = completionService.poll(7L, TimeUnit.SECONDS);
                    Object outcome = future != null ? future.get() : null;
                    if (outcome instanceof Result.Failure) {
                        outcome = null;
                    }
                    List<GameItem> games = (List<GameItem>) outcome;
                    if (games == null) {
                        games = CollectionsKt.emptyList();
                    }
                    if (!games.isEmpty()) {
                        return games;
                    }
                } catch (Throwable th) {
                    // An interrupted wait or a failed task becomes an empty result, and the loop
                    // moves on to the next completed task.
                    Object failure = ResultKt.createFailure(th);
                    List<GameItem> games = (List<GameItem>) (failure instanceof Result.Failure ? null : failure);
                    if (games == null) {
                        games = CollectionsKt.emptyList();
                    }
                    if (!games.isEmpty()) {
                        return games;
                    }
                }
            }
        } finally {
            // Runs on every exit path and interrupts tasks still running. Their results are
            // discarded.
            executor.shutdownNow();
        }
        return CollectionsKt.emptyList();
    }

    /**
     * Makes a blocking call. A non-success status, a missing or blank body, or any exception gives
     * an empty list, so this method never throws. The body is read in full, trimmed and then
     * parsed.
     */
    private static final List<GameItem> fetchUrl(Context context, String url) {
        GameCache gameCache = INSTANCE;
        Object outcome;
        try {
            Response response = gameCache.getClient().newCall(SportsUrls.INSTANCE.buildRequest(context, url)).execute();
            List<GameItem> games;
            try {
                if (!response.isSuccessful()) {
                    games = CollectionsKt.emptyList();
                } else {
                    ResponseBody body = response.body();
                    String text = body != null ? body.string() : null;
                    if (text == null) {
                        text = "";
                    }
                    String trimmed = StringsKt.trim(text).toString();
                    games = StringsKt.isBlank(trimmed) ? CollectionsKt.emptyList() : gameCache.parseGames(trimmed, context);
                }
            } catch (Throwable th) {
                // Closes the response before the exception is rethrown to the outer catch, so the
                // connection is released on both paths.
                CloseableKt.closeFinally(response, th);
                throw th;
            }
            CloseableKt.closeFinally(response, null);
            outcome = games;
        } catch (Throwable th) {
            outcome = ResultKt.createFailure(th);
        }
        List<GameItem> empty = CollectionsKt.emptyList();
        return (List<GameItem>) (outcome instanceof Result.Failure ? empty : outcome);
    }

    /**
     * Fast path without the lock: if not forced and the cached list is non-empty and younger than
     * 120000 ms, it is returned. For example, with cachedAt = 1000000 and now = 1090000 the age is
     * 90000, so the cache is used.
     */
    public static final List<GameItem> refreshGames(Context context, boolean forceRefresh) {
        long currentTimeMillis = System.currentTimeMillis();
        if (!forceRefresh && !cachedGames.isEmpty() && currentTimeMillis - cachedAt < 120000L) {
            return cachedGames;
        }
        synchronized (lock) {
            long lockedTimeMillis = System.currentTimeMillis();
            // The same test is repeated under the lock so that callers who waited behind a fetch
            // reuse its result. The network call runs while the lock is held, so other callers
            // block until it ends.
            if (forceRefresh || cachedGames.isEmpty() || lockedTimeMillis - cachedAt >= 120000L) {
                // Loading the stored copy first means a network fetch that finds nothing still
                // returns the persisted games.
                if (cachedGames.isEmpty()) {
                    List<GameItem> cachedValue = INSTANCE.loadFromPrefs(context.getApplicationContext());
                    if (!cachedValue.isEmpty()) {
                        cachedGames = cachedValue;
                    }
                }
                List<GameItem> fetched = INSTANCE.fetchFromNetwork(context.getApplicationContext());
                // Only a non-empty fetch updates memory, the timestamp and preferences. An empty
                // fetch leaves cachedAt alone, so the next call tries the network again.
                if (!fetched.isEmpty()) {
                    cachedGames = fetched;
                    cachedAt = System.currentTimeMillis();
                    INSTANCE.saveToPrefs(context.getApplicationContext(), fetched);
                    return fetched;
                }
                return cachedGames;
            }
            return cachedGames;
        }
    }

    // Returns the first non-blank value among the given keys, turning arrays and objects into text.
    private final String firstString(JSONObject obj, String... keys) {
        // Keys are tried in order. Numbers and booleans become text, and objects go through
        // teamName. JSON null and other types give "", so the next key is tried.
        for (String key : keys) {
            Object value = obj.opt(key);
            if (value != null) {
                String text = "";
                if (value instanceof String) {
                    text = (String) value;
                } else if (value instanceof Number || value instanceof Boolean) {
                    text = value.toString();
                } else if (value instanceof JSONArray) {
                    JSONArray array = (JSONArray) value;
                    Iterable indices = RangesKt.until(0, array.length());
                    Collection<String> parts = new ArrayList<>();
                    Iterator iterator = indices.iterator();
                    while (iterator.hasNext()) {
                        String part = array.optString(((IntIterator) iterator).nextInt());
                        if (StringsKt.isBlank(part)) {
                            part = null;
                        }
                        if (part != null) {
                            parts.add(part);
                        }
                    }
                    // Non-blank array items are joined with no limit. For example, ["TV1", "",
                    // "TV2"] gives "TV1, TV2".
                    text = CollectionsKt.joinToString(parts, ", ", "", "", -1, "...", null);
                } else if (value instanceof JSONObject) {
                    text = teamName((JSONObject) value);
                }
                String trimmed = StringsKt.trim(text).toString();
                // The text "null" in any case counts as missing, just like blank text.
                if (!StringsKt.isBlank(trimmed) && !StringsKt.equals(trimmed, "null", true)) {
                    return trimmed;
                }
            }
        }
        return "";
    }

    /**
     * Returns the value of the first key that holds a JSON object, or null if none does.
     */
    private final JSONObject firstObject(JSONObject obj, String... keys) {
        JSONObject found = null;
        for (String key : keys) {
            found = obj.optJSONObject(key);
            if (found != null) {
                break;
            }
        }
        return found;
    }

    /**
     * Counts a side as present if a name is found or if a home or away object exists, even one
     * without a name. For example, {"home":{"id":5}} passes. One side is enough.
     */
    private final boolean hasTeams(JSONObject obj) {
        String homeName = firstString(obj, "time_casa", "timeCasa", "home", "home_team", "mandante", "casa");
        String awayName = firstString(obj, "time_fora", "timeFora", "away", "away_team", "visitante", "fora");
        JSONObject homeObject = obj.optJSONObject("home");
        boolean hasHome = (StringsKt.isBlank(homeName) && homeObject == null && obj.optJSONObject("home_team") == null) ? false : true;
        JSONObject awayObject = obj.optJSONObject("away");
        boolean hasAway = (StringsKt.isBlank(awayName) && awayObject == null && obj.optJSONObject("away_team") == null) ? false : true;
        return hasHome || hasAway;
    }

    private final String teamName(JSONObject obj) {
        return obj == null ? "" : firstString(obj, "name", "nome", "title", "team", "time");
    }

    /**
     * Direct name fields take precedence over names inside nested objects. The key lists differ
     * from hasTeams, so a candidate that passed that check can still yield no names here and
     * return null.
     */
    private final GameItem parseGame(JSONObject obj, Context context) {
        JSONObject homeObject = firstObject(obj, "home", "home_team", "mandante", "casa", "team_home");
        JSONObject awayObject = firstObject(obj, "away", "away_team", "visitante", "fora", "team_away");
        JSONObject leagueObject = firstObject(obj, "league", "liga", "competition", "campeonato");
        String homeNameField = firstString(obj, "time_casa", "timeCasa", "home_name", "mandante_nome", "casa_nome");
        String homeTeam = StringsKt.isBlank(homeNameField) ? teamName(homeObject) : homeNameField;
        String awayNameField = firstString(obj, "time_fora", "timeFora", "away_name", "visitante_nome", "fora_nome");
        String awayTeam = StringsKt.isBlank(awayNameField) ? teamName(awayObject) : awayNameField;
        if (StringsKt.isBlank(homeTeam) && StringsKt.isBlank(awayTeam)) {
            return null;
        }
        String homeLogoField = firstString(obj, "logo_casa", "logoCasa", "home_logo", "mandante_logo");
        // A direct logo field wins. Otherwise the nested team object's logo keys are tried, and
        // the result is normalized through resolveImage.
        String homeLogo = resolveImage(context, StringsKt.isBlank(homeLogoField) ? logoUrl(homeObject) : homeLogoField);
        String awayLogoField = firstString(obj, "logo_fora", "logoFora", "away_logo", "visitante_logo");
        String awayLogo = resolveImage(context, StringsKt.isBlank(awayLogoField) ? logoUrl(awayObject) : awayLogoField);
        String league = firstString(obj, "liga", "league", "campeonato", "competition", "tournament");
        if (StringsKt.isBlank(league)) {
            league = teamName(leagueObject);
        }
        String leagueLogoField = firstString(obj, "logo_liga", "league_logo", "campeonato_logo");
        String leagueLogo = resolveImage(context, StringsKt.isBlank(leagueLogoField) ? logoUrl(leagueObject) : leagueLogoField);
        String channel = firstString(obj, "canal", "canais", "channel", "channels", "tv", "onde_assistir", "where_to_watch");
        String channelLogo = resolveImage(context, firstString(obj, "logo_canal", "channel_logo", "tv_logo"));
        String date = firstString(obj, "data", "date", "dia", "match_date");
        String time = firstString(obj, "hora", "time", "horario", "hour", "match_time");
        String status = firstString(obj, "status", "situacao", "state");
        String minute = firstString(obj, "minuto", "minute", "elapsed");
        String score = firstString(obj, "placar", "score", "resultado");
        // The value must parse as a whole long and is kept without conversion. Text such as
        // "12:30" or "1.5" gives null and then 0, which StartTimeComparator sorts last.
        Long parsedStart = StringsKt.toLongOrNull(firstString(obj, "start_at_ms", "startAtMs", "timestamp", "start_at", "date_timestamp"));
        long startAtMs = parsedStart != null ? parsedStart.longValue() : 0L;
        // A blank league becomes "Futebol", which gets rank 100 in computePriority.
        String leagueName = StringsKt.isBlank(league) ? "Futebol" : league;
        return new GameItem(leagueName, date, time, homeTeam, homeLogo, awayTeam, awayLogo, channel, channelLogo, leagueLogo, startAtMs, status, minute, score);
    }

    private final String dedupeKey(GameItem game) {
        // Joins home, away, date and time with "|", each trimmed and lowercased, so " Team A" and
        // "team a" give the same key, such as "team a|team b||16:00".
        return CollectionsKt.joinToString(CollectionsKt.listOf(new String[]{game.getHomeTeam(), game.getAwayTeam(), game.getDate(), game.getTime()}), "|", "", "", -1, "...", LowercaseMapper.INSTANCE);
    }

    private final List<GameItem> parseGames(String body, Context context) {
        ArrayList<JSONObject> candidates = new ArrayList<>();
        String trimmed = StringsKt.trim(body).toString();
        // The first character decides how the body is parsed. Text that starts with neither '['
        // nor '{', or JSON that fails to parse, yields no candidates and so an empty list.
        if (StringsKt.startsWith(trimmed, "[", false)) {
            Object parsedArray;
            try {
                parsedArray = new JSONArray(trimmed);
            } catch (Throwable th) {
                parsedArray = ResultKt.createFailure(th);
            }
            collectFromArray((JSONArray) (parsedArray instanceof Result.Failure ? null : parsedArray), candidates, 0);
        } else if (StringsKt.startsWith(trimmed, "{", false)) {
            Object parsedObject;
            try {
                parsedObject = new JSONObject(trimmed);
            } catch (Throwable th) {
                parsedObject = ResultKt.createFailure(th);
            }
            collectFromObject((JSONObject) (parsedObject instanceof Result.Failure ? null : parsedObject), candidates, 0);
        }
        ArrayList<GameItem> parsed = new ArrayList<>();
        for (JSONObject candidate : candidates) {
            GameItem game = parseGame(candidate, context);
            if (game != null) {
                parsed.add(game);
            }
        }
        HashSet<String> seenKeys = new HashSet<>();
        ArrayList<GameItem> unique = new ArrayList<>();
        for (GameItem game : parsed) {
            // HashSet.add is false for a key already seen, so the first occurrence of each game is
            // kept in traversal order.
            if (seenKeys.add(dedupeKey(game))) {
                unique.add(game);
            }
        }
        // The sort is by league rank first, then start time with unknown times last, then the hour
        // text. Kotlin's sortedWith is stable, so full ties keep their order.
        return CollectionsKt.sortedWith(unique, new HourComparator(new StartTimeComparator(new LeagueComparator())));
    }

    private final List<GameItem> loadFromPrefs(Context context) {
        Object outcome;
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences("sports_games_fast_cache_v2", 0);
            long savedAt = sharedPreferences.getLong("saved_at", 0L);
            List<GameItem> games;
            // A saved_at of 0 or an age above 86400000 ms (24 h) makes the stored copy count as
            // absent. The stored data itself is left in place.
            if (savedAt > 0L && System.currentTimeMillis() - savedAt <= 86400000L) {
                String string = sharedPreferences.getString("games", "");
                String stored = string == null ? "" : string;
                if (StringsKt.isBlank(stored)) {
                    games = CollectionsKt.emptyList();
                } else {
                    JSONArray array = new JSONArray(stored);
                    games = new ArrayList<>();
                    int length = array.length();
                    for (int index = 0; index < length; index++) {
                        JSONObject item = array.optJSONObject(index);
                        if (item != null) {
                            // These keys must match the ones written by saveToPrefs. Missing
                            // fields read as "" or 0.
                            games.add(new GameItem(item.optString("liga"), item.optString("data"), item.optString("hora"), item.optString("timeCasa"), item.optString("logoCasa"), item.optString("timeFora"), item.optString("logoFora"), item.optString("canal"), item.optString("logoCanal"), item.optString("logoLiga"), item.optLong("startAtMs", 0L), item.optString("status"), item.optString("minuto"), item.optString("placar")));
                        }
                    }
                    // cachedAt is set only when a non-blank list was stored, and it takes the save
                    // time rather than the current time.
                    cachedAt = savedAt;
                }
            } else {
                games = CollectionsKt.emptyList();
            }
            outcome = games;
        } catch (Throwable th) {
            outcome = ResultKt.createFailure(th);
        }
        List<GameItem> empty = CollectionsKt.emptyList();
        return (List<GameItem>) (outcome instanceof Result.Failure ? empty : outcome);
    }

    private final void saveToPrefs(Context context, List<GameItem> games) {
        try {
            JSONArray array = new JSONArray();
            for (GameItem gameItem : games) {
                JSONObject item = new JSONObject();
                item.put("liga", gameItem.getLeague());
                item.put("data", gameItem.getDate());
                item.put("hora", gameItem.getTime());
                item.put("timeCasa", gameItem.getHomeTeam());
                item.put("logoCasa", gameItem.getHomeLogo());
                item.put("timeFora", gameItem.getAwayTeam());
                item.put("logoFora", gameItem.getAwayLogo());
                item.put("canal", gameItem.getChannel());
                item.put("logoCanal", gameItem.getChannelLogo());
                item.put("logoLiga", gameItem.getLeagueLogo());
                item.put("startAtMs", gameItem.getStartAtMs());
                item.put("status", gameItem.getStatus());
                item.put("minuto", gameItem.getMinute());
                item.put("placar", gameItem.getScore());
                array.put(item);
            }
            // The write time becomes saved_at, which loadFromPrefs uses for its 24-hour limit.
            // apply writes asynchronously, and any failure while building the JSON is swallowed,
            // leaving the previous stored copy.
            context.getSharedPreferences("sports_games_fast_cache_v2", 0).edit().putLong("saved_at", System.currentTimeMillis()).putString("games", array.toString()).apply();
        } catch (Throwable th) {
        }
    }

    /**
     * Static bridge that lets LeagueComparator use the private ranking.
     */
    public static final int priorityOf(GameCache gameCache, String league) {
        return gameCache.computePriority(league);
    }

}
