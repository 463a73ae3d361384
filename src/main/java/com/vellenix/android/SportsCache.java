/*
 * Builds three sports highlight cards (UFC, basketball and Formula 1) from remote JSON feeds and
 * keeps them in a static in-memory list that is also persisted in SharedPreferences. loadSports is
 * the main path. It returns the memory list while it is fresh. Otherwise, under the lock, it first
 * fills memory from disk, then runs the three card builders in parallel and stores any non-empty
 * result in memory and on disk. Each builder calls requestJson, which tries candidate URLs in
 * order, and then reads fields through firstArray, firstString and firstTeamName, which accept
 * several Portuguese or English key names. cachedItems and lastFetchTime are shared static state:
 * they are written under lock and read without it, and readCache also sets lastFetchTime to the
 * disk copy's save time.
 */
package com.vellenix.android;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.ranges.RangesKt;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All state is static; the single private instance exists only so the static entry points can
 * reach the private builder and cache methods.
 */
public final class SportsCache {
    // In-memory results are refreshed after five minutes
    private static final long CACHE_TTL_MS = 5L * 60L * 1000L;

    /**
     * clearCache, readCache and writeCache all use this preferences file, so clearing it removes
     * both the payload and its save time.
     */
    private static final String PREFS_NAME = "sports_special_fast_cache_v2";

    private static final String KEY_PAYLOAD = "payload";

    private static final String KEY_SAVED_AT = "saved_at";

    /**
     * Guards every disk read, network refresh and reset, so only one thread refreshes at a time
     * and a concurrent clearCache waits for it.
     */
    private static final Object lock = new Object();

    /**
     * An empty list means nothing is loaded; the field is only ever replaced by a new list, never
     * modified in place, so lock-free readers see either the old list or the new one.
     */
    private static volatile List<SportsSpecialHighlight> cachedItems = CollectionsKt.emptyList();

    /**
     * Zero makes any entry stale, because now - 0 is far above the TTL; a successful fetch sets it
     * to the fetch time, and readCache sets it to the disk copy's save time.
     */
    private static volatile long lastFetchTime = 0L;

    /**
     * The HTTP client is built by ClientFactory on the first getClient call and reused after that.
     */
    private static final Lazy client = LazyKt.lazy(ClientFactory.INSTANCE);

    public static final SportsCache instance = new SportsCache();

    private SportsCache() {
    }

    /**
     * Never touches the network: it returns memory if filled, otherwise the disk copy, or an empty
     * list when the disk copy is missing, older than a day or unreadable. The empty check is
     * repeated under the lock so two callers do not both read disk.
     */
    public static final List<SportsSpecialHighlight> getCached(Context context) {
        if (!cachedItems.isEmpty()) return cachedItems;
        List<SportsSpecialHighlight> persisted;
        synchronized (lock) {
            persisted = cachedItems;
            if (persisted.isEmpty()) {
                List<SportsSpecialHighlight> loaded = instance.readCache(context.getApplicationContext());
                if (!loaded.isEmpty()) {
                    SportsCache.cachedItems = loaded;
                    persisted = loaded;
                }
            }
        }
        return persisted;
    }

    /**
     * Memory is reset under the lock and the preferences are cleared afterwards; with a null
     * context only memory is reset. Because lastFetchTime becomes zero, the next loadSports call
     * always fetches.
     */
    public static final void clearCache(Context context) {
        synchronized (lock) {
            lastFetchTime = 0L;
            cachedItems = CollectionsKt.emptyList();
            Unit unit = Unit.INSTANCE;
        }
        if (context != null) {
            Context context2 = context.getApplicationContext();
            if (context2 != null) {
                SharedPreferences sharedPreferences = context2.getSharedPreferences(PREFS_NAME, 0);
                if (sharedPreferences != null) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    if (editor != null) {
                        SharedPreferences.Editor clear = editor.clear();
                        if (clear != null) {
                            clear.apply();
                        }
                    }
                }
            }
        }
    }

    /**
     * Blocks the calling thread on network I/O. Each of the three waits lasts up to 7 seconds and
     * they run one after another, so a refresh can take around 21 seconds when every source hangs.
     */
    public static final List<SportsSpecialHighlight> loadSports(Context context, boolean forceRefresh) {
        Context appContext = context.getApplicationContext();
        long now = System.currentTimeMillis();
        // Lock-free fast path, for example an entry fetched 299,000 ms ago is still within the
        // 300,000 ms TTL and is returned as is.
        if (!forceRefresh && !cachedItems.isEmpty() && now - lastFetchTime < CACHE_TTL_MS) return cachedItems;
        synchronized (lock) {
            // Loading the disk copy first means a failed fetch can still return something, and
            // because readCache updates lastFetchTime, a recent disk copy can pass the TTL check
            // below without a fetch.
            if (cachedItems.isEmpty()) {
                cachedItems = instance.readCache(appContext);
            }
            // Time is read again after acquiring the lock, because another thread may have
            // finished a refresh while this one waited, and the re-check then skips a duplicate
            // fetch.
            now = System.currentTimeMillis();
            if (forceRefresh || cachedItems.isEmpty() || now - lastFetchTime >= CACHE_TTL_MS) {
                // A fresh pool is created for each refresh, with one thread per source.
                ExecutorService executor = Executors.newFixedThreadPool(3);
                List<SportsSpecialHighlight> fetched;
                try {
                    Future<SportsSpecialHighlight> ufcFuture = executor.submit(() -> fetchUfc(appContext));
                    Future<SportsSpecialHighlight> basketballFuture = executor.submit(() -> fetchBasketball(appContext));
                    Future<SportsSpecialHighlight> formula1Future = executor.submit(() -> fetchFormula1Placeholder(appContext));
                    SportsSpecialHighlight[] results = new SportsSpecialHighlight[3];
                    // A source that fails or times out is simply left out
                    try {
                        results[0] = ufcFuture.get(7L, TimeUnit.SECONDS);
                    } catch (Throwable e) {
                        results[0] = null;
                    }
                    try {
                        results[1] = basketballFuture.get(7L, TimeUnit.SECONDS);
                    } catch (Throwable e) {
                        results[1] = null;
                    }
                    try {
                        results[2] = formula1Future.get(7L, TimeUnit.SECONDS);
                    } catch (Throwable e) {
                        results[2] = null;
                    }
                    // Keeps the order UFC, basketball, Formula 1, with any null result removed.
                    fetched = CollectionsKt.listOfNotNull(results);
                } finally {
                    // Interrupts builders still running after their wait timed out, so late
                    // results are discarded.
                    executor.shutdownNow();
                }
                // If every source failed, the previous list and lastFetchTime stay as they were,
                // so the next call tries again.
                if (!fetched.isEmpty()) {
                    cachedItems = fetched;
                    lastFetchTime = System.currentTimeMillis();
                    instance.writeCache(appContext, fetched);
                }
                return cachedItems;
            }
        }
        return cachedItems;
    }

    /**
     * These three wrappers give the executor lambdas static targets that delegate to the instance
     * builders.
     */
    private static final SportsSpecialHighlight fetchUfc(Context context) {
        return instance.buildUfcCard(context);
    }

    private static final SportsSpecialHighlight fetchBasketball(Context context) {
        return instance.buildBasketballCard(context);
    }

    private static final SportsSpecialHighlight fetchFormula1Placeholder(Context context) {
        return instance.buildFormula1Card(context);
    }

    private final OkHttpClient getClient() {
        return (OkHttpClient) client.getValue();
    }

    // Tries each non-blank URL in turn and returns the first JSON payload that could be read
    private final JSONObject requestJson(Context context, List<String> requestUrls) {
        // Blank URLs are filtered out first; a failure on one URL is swallowed and the next URL is
        // tried.
        for (String rawUrl : CollectionsKt.toList(CollectionsKt.filter(requestUrls, value -> !StringsKt.isBlank(value)))) {
            JSONObject candidate;
            try {
                Response response = getClient().newCall(SportsUrls.INSTANCE.buildRequest(context, rawUrl)).execute();
                JSONObject jsonObject;
                try {
                    // A non-2xx status gives null, which moves the loop on to the next URL.
                    if (response.isSuccessful()) {
                        ResponseBody responseBody = response.body();
                        String body = responseBody != null ? responseBody.string() : null;
                        String bodyText = StringsKt.trim((CharSequence) (body != null ? body : "")).toString();
                        // An object body is parsed directly, while a top-level array is wrapped
                        // under "items", which is one of the keys the UFC and basketball builders
                        // pass to firstArray and a key the Formula 1 builder checks directly.
                        if (StringsKt.startsWith(bodyText, "{", false)) {
                            jsonObject = new JSONObject(bodyText);
                        } else if (StringsKt.startsWith(bodyText, "[", false)) {
                            jsonObject = new JSONObject().put("items", new JSONArray(bodyText));
                        } else {
                            jsonObject = null;
                        }
                    } else {
                        jsonObject = null;
                    }
                } catch (Throwable th) {
                    // closeFinally closes the response on both the error path and the success path
                    // below.
                    CloseableKt.closeFinally(response, th);
                    throw th;
                }
                CloseableKt.closeFinally(response, null);
                candidate = jsonObject;
            } catch (Throwable e) {
                candidate = null;
            }
            if (candidate != null) return candidate;
        }
        return null;
    }

    /**
     * Returns null when there is no payload, no events array or no object inside it, and
     * loadSports then leaves this card out.
     */
    private final SportsSpecialHighlight buildUfcCard(Context context) {
        String[] requestUrls = new String[]{SportsUrls.INSTANCE.getUfcEventsUrl(context), SportsUrls.INSTANCE.getUfcUrl(context)};
        JSONObject payload = requestJson(context, CollectionsKt
                .listOf(requestUrls));
        if (payload == null) return null;
        JSONArray events = firstArray(payload, new String[]{"eventos", "events", "items"});
        if (events == null) return null;
        // Takes the first element that is a JSON object, skipping null or non-object entries.
        JSONObject event = CollectionsKt.firstOrNull(CollectionsKt.mapNotNull(RangesKt.until(0, events.length()), (Integer idx) -> events.optJSONObject(idx)));
        if (event == null) return null;
        String eventName = firstString(event, new String[]{"evento", "nome", "name", "title"});
        String title = StringsKt.isBlank(eventName) ? "UFC" : eventName;
        String eventDate = formatDate(firstString(event, new String[]{"data", "date"}));
        String eventTime = firstString(event, new String[]{"hora", "horario", "time"});
        String eventLocation = firstString(event, new String[]{"local", "location", "arena"});
        String eventChannel = firstString(event, new String[]{"canal", "channel", "onde_assistir"});
        JSONArray fights = firstArray(event, new String[]{"lutas", "fights", "card"});
        String leftImageUrl = "";
        String rightImageUrl = "";
        List<String> details = new ArrayList<>();
        String headline = "Card de lutas disponível";
        if (fights != null) {
            // Only the first eight fights are read, so with twelve fights indices 0 to 7 are used.
            int end = Integer.min(fights.length(), 8);
            for (int i = 0; i < end; i++) {
                JSONObject fight = fights.optJSONObject(i);
                if (fight == null) continue;
                // Each side is looked up under three key names in order, and opt returns null for
                // missing keys, which toFighter turns into empty strings.
                Pair<String, String> fighterRed = toFighter(fight.opt("vermelho") != null ? fight.opt("vermelho") : (fight.opt("red") != null ? fight.opt("red") : fight.opt("fighter1")));
                Pair<String, String> fighterBlue = toFighter(fight.opt("azul") != null ? fight.opt("azul") : (fight.opt("blue") != null ? fight.opt("blue") : fight.opt("fighter2")));
                String fightLabel = firstString(fight, new String[]{"luta", "fight", "nome", "title", "rotulo"});
                // When both names are blank, the fight's own label fields are used. Otherwise one
                // missing side is shown as TBD, so red "Silva" with an empty blue side gives
                // "Silva  ×  TBD".
                if (StringsKt.isBlank(fighterRed.getFirst()) && StringsKt.isBlank(fighterBlue.getFirst()))
                    fightLabel = StringsKt.isBlank(fightLabel) ? "" : fightLabel;
                else
                    fightLabel = (StringsKt.isBlank(fighterRed.getFirst()) ? "TBD" : fighterRed.getFirst()) + "  ×  " + (StringsKt.isBlank(fighterBlue.getFirst()) ? "TBD" : fighterBlue.getFirst());

                if (!StringsKt.isBlank(fightLabel)) details.add(fightLabel);
                // Only index 0 sets the headline and images, so if the first entry is not an
                // object, the default headline and empty image URLs remain.
                if (i == 0) {
                    headline = StringsKt.isBlank(fightLabel) ? headline : fightLabel;
                    leftImageUrl = fighterRed.getSecond();
                    rightImageUrl = fighterBlue.getSecond();
                }
            }
        }
        // With no fight lines, the date, time and location are joined instead, for example "12/08
        // • 20:00 • Arena". A blank join is removed by the final filter.
        if (details.isEmpty()) {
            String[] fallbackRequestUrls = new String[]{eventDate, eventTime, eventLocation};
            String secondary = CollectionsKt.joinToString(CollectionsKt.filter(CollectionsKt
                    .listOf(fallbackRequestUrls), value -> !StringsKt.isBlank(value)), " • ", "", "", -1, "...", null);
            details.add(secondary);
        }
        if (!StringsKt.isBlank(eventChannel))
            details.add("Onde assistir: " + eventChannel);
        // The channel takes the place of the location in the subtitle when it is present.
        String subtitle = CollectionsKt.joinToString(CollectionsKt.filter(CollectionsKt.listOf(eventDate, eventTime, StringsKt.isBlank(eventChannel) ? eventLocation : eventChannel), value -> !StringsKt.isBlank(value)), " • ", "", "", -1, "...", null);
        if (StringsKt.isBlank(subtitle)) subtitle = "Próximo evento do UFC";
        String str = title;
        return new SportsSpecialHighlight("ufc", "LUTAS • UFC", str, headline, subtitle, SportsUrls.INSTANCE.normalizeUrl(context, leftImageUrl), SportsUrls.INSTANCE.normalizeUrl(context, rightImageUrl), CollectionsKt.filter(details, value -> !StringsKt.isBlank(value)));
    }

    /**
     * Returns null when there is no payload, the games array is missing or empty, or no entry is
     * an object.
     */
    private final SportsSpecialHighlight buildBasketballCard(Context context) {
        String[] requestUrlsCandidates = new String[]{SportsUrls.INSTANCE.getBasqueteUrl(context), SportsUrls.INSTANCE.getNbaUrl(context), SportsUrls.INSTANCE.getBasketballUrl(context)};
        JSONObject payload = requestJson(context, CollectionsKt
                .listOf(requestUrlsCandidates));
        if (payload == null) return null;
        JSONArray games = firstArray(payload, new String[]{"jogos", "games", "events", "items"});
        if (games==null) return null;
        if ((games.length() == 0)) return null;
        JSONObject game = null;
        List<String> details = new ArrayList<>();
        // At most eight games add detail lines; the first object entry becomes the featured game.
        int end = Integer.min(games.length(), 8);
        for (int i = 0; i < end; i++) {
            JSONObject item = games.optJSONObject(i);
            if (item == null) continue;
            JSONObject nextItem = item;
            if (game == null) game = nextItem;
            String h = firstTeamName(nextItem, new String[]{"time_casa", "home", "home_team", "homeTeam"});
            String visitor = firstTeamName(nextItem, new String[]{"time_fora", "away", "away_team", "awayTeam"});
            String gameDate = formatDate(firstString(nextItem, new String[]{"data", "date"}));
            String gameTime = firstString(nextItem, new String[]{"hora", "horario", "time"});
            String timeText = CollectionsKt.joinToString(CollectionsKt.filter(CollectionsKt.listOf(gameDate, gameTime), value -> !StringsKt.isBlank(value)), " ", "", "", -1, "...", null);
            // A matchup with both team names missing is dropped
            String detail = CollectionsKt.joinToString(CollectionsKt.filter(CollectionsKt.listOf(timeText, h + " × " + visitor), value -> !StringsKt.isBlank(value) && !value.equals(" × ")), " • ", "", "", -1, "...", null);
            if (!StringsKt.isBlank(detail)) details.add(detail);
        }
        if (game == null) return null;
        // The "Time 1" and "Time 2" fallbacks apply only to the featured title; detail lines use
        // the raw names.
        String home = firstTeamName(game, new String[]{"time_casa", "home", "home_team", "homeTeam"});
        if (StringsKt.isBlank(home)) home = "Time 1";
        String away = firstTeamName(game, new String[]{"time_fora", "away", "away_team", "awayTeam"});
        if (StringsKt.isBlank(away)) away = "Time 2";
        String gameDate = formatDate(firstString(game, new String[]{"data", "date"}));
        String timeText = firstString(game, new String[]{"hora", "horario", "time"});
        // The league name is taken from the payload first, then from the featured game, and
        // defaults to "NBA".
        String competition = firstString(payload, new String[]{"liga", "league"});
        if (StringsKt.isBlank(competition))
            competition = StringsKt.isBlank(firstString(game, new String[]{"liga", "league"})) ? "NBA" : firstString(game, new String[]{"liga", "league"});
        String lefrImageUrl = firstString(game, new String[]{"logo_casa", "home_logo", "logo_home"});
        String rightImageUrl = firstString(game, new String[]{"logo_fora", "away_logo", "logo_away"});
        // Total uses the payload's "total" field, falling back to the full array length rather
        // than the eight-game cap. A total of 5 gives "5 jogos na agenda", and 1 or less gives
        // "Agenda de basquete".
        int total = payload.optInt("total", games.length());
        String competitionText = "BASQUETE • " + competition.toUpperCase(Locale.ROOT);
        String title = home + "  ×  " + away;
        String subtitle = CollectionsKt.joinToString(CollectionsKt.filter(CollectionsKt.listOf(gameDate, timeText), value -> !StringsKt.isBlank(value)), " • ", "", "", -1, "...", null);
        if (StringsKt.isBlank(subtitle)) subtitle = "Próximo jogo";
        String str = subtitle;
        return new SportsSpecialHighlight("basketball", competitionText, title, str, total > 1 ? (total + " jogos na agenda") : "Agenda de basquete", SportsUrls.INSTANCE.normalizeUrl(context, lefrImageUrl), SportsUrls.INSTANCE.normalizeUrl(context, rightImageUrl), details);
    }

    /**
     * The six URLs are tried in the order listed, and the first one that returns readable JSON is
     * used.
     */
    private final SportsSpecialHighlight buildFormula1Card(Context context) {
        String[] requestUrlsCandidates = new String[]{SportsUrls.INSTANCE.getFormula1NextUrl(context), SportsUrls.INSTANCE.getFormula1NextGpUrl(context), SportsUrls.INSTANCE.getF1NextUrl(context), SportsUrls.INSTANCE.getFormula1Url(context), SportsUrls.INSTANCE.getFormula1CalendarUrl(context), SportsUrls.INSTANCE.getFormula1GpsUrl(context)};
        JSONObject payload = requestJson(context, CollectionsKt
                .listOf(requestUrlsCandidates));
        if (payload == null) return null;
        // The grand prix object is searched in this order: proximo_gp, gp, proximo,
        // data.proximo_gp, the first element of gps, the first element of items, and finally the
        // payload itself if it carries a name.
        JSONObject grandPrix = payload.optJSONObject("proximo_gp");
        if (grandPrix == null) grandPrix = payload.optJSONObject("gp");
        if (grandPrix == null) grandPrix = payload.optJSONObject("proximo");
        if (grandPrix == null) {
            JSONObject data = payload.optJSONObject("data");

            grandPrix = data != null ? data.optJSONObject("proximo_gp") : null;
        }

        if (grandPrix == null) {
            JSONArray gps = payload.optJSONArray("gps");
            grandPrix = gps != null ? gps.optJSONObject(0) : null;
        }

        if (grandPrix == null) {
            JSONArray items = payload.optJSONArray("items");

            grandPrix = items != null ? items.optJSONObject(0) : null;
        }

        if (grandPrix == null) {
            // The payload itself may describe the grand prix
            JSONObject namedPayload = StringsKt.isBlank(firstString(payload, new String[]{"nome", "name", "gp", "title"})) ? null : payload;

            grandPrix = namedPayload;
        }

        JSONObject grap = grandPrix;
        if (grap == null) return null;
        String grandPrixName = firstString(grap, new String[]{"nome", "name", "gp", "title"});
        String grandPrixNameFinal = StringsKt.isBlank(grandPrixName) ? "Próximo GP" : grandPrixName;
        JSONArray sessions = firstArray(grap, new String[]{"sessoes", "sessions", "eventos", "events"});
        JSONObject nextSession = null;
        List<String> details = new ArrayList<>();

        if (sessions != null) {
            int length = sessions.length();
            // Every session is scanned to find the upcoming one, but detail lines stop being added
            // once there are eight.
            for (int i = 0; i < length; i++) {
                JSONObject session = sessions.optJSONObject(i);
                if (session == null) continue;

                // Status is compared in lower case, so "Finished" matches. A session without a
                // status gives an empty string and is treated as upcoming.
                String status = firstString(session, new String[]{"status"}).toLowerCase(Locale.ROOT);
                boolean isFinished = SetsKt.setOf(new String[]{"encerrado", "finished", "finalizado", "cancelado", "canceled"}).contains(status);
                // The first session that is neither finished nor cancelled is the upcoming one
                if (nextSession == null && !isFinished) nextSession = session;
                if (details.size() < 8) {
                    // Underscores become spaces, so "treino_livre_1" is shown as "treino livre 1".
                    String sessionName = StringsKt.replace(firstString(session, new String[]{"nome", "name", "tipo", "type"}), '_', ' ', false);
                    String sessionDate = formatDate(firstString(session, new String[]{"data", "date", "data_corrida", "data_brasilia"}));
                    String sessionTime = firstString(session, new String[]{"hora_brasilia", "hora", "time", "hora_corrida"});
                    String datetimeText2 = CollectionsKt.joinToString(CollectionsKt.filter(CollectionsKt.listOf(sessionDate, sessionTime), value -> !StringsKt.isBlank(value)), " ", "", "", -1, "...", null);
                    String timeText = CollectionsKt.joinToString(CollectionsKt.filter(CollectionsKt.listOf(sessionName, datetimeText2), value -> !StringsKt.isBlank(value)), " • ", "", "", -1, "...", null);
                    if (StringsKt.isBlank(timeText) == false) details.add(timeText);
                }
            }
        }


        // When every session is finished or cancelled, the first session is featured instead.
        if (nextSession == null && sessions != null && sessions.length() > 0) nextSession = sessions.optJSONObject(0);
        String nextSessionName = ((nextSession != null) ? (StringsKt.replace(firstString(nextSession, new String[]{"nome", "name", "tipo", "type"}), '_', ' ', false)) : null);
        if (nextSessionName==null)  nextSessionName = "";
        String nextSessionName2 = StringsKt.isBlank(nextSessionName) ? "Grande Prêmio" : nextSessionName;
        String nextSessionDateText2 = nextSession != null ? formatDate(firstString(nextSession, new String[]{"data", "date", "data_brasilia"})) : null;


        if (nextSessionDateText2==null)  nextSessionDateText2 = "";
        // The date and the time each fall back to the grand prix's own fields when the featured
        // session lacks them.
        String nextSessionDateText3 = StringsKt.isBlank(nextSessionDateText2) ? formatDate(firstString(grap, new String[]{"data_corrida", "data", "date"})) : nextSessionDateText2;
        String nextSessionTimeText2 = nextSession != null ? firstString(nextSession, new String[]{"hora_brasilia", "hora", "time"}) : null;
        if (nextSessionTimeText2==null) nextSessionTimeText2 = "";
        String nextSessionTimeText3 = StringsKt.isBlank(nextSessionTimeText2) ? firstString(grap, new String[]{"hora_brasilia", "hora_corrida", "hora", "time"}) : nextSessionTimeText2;
        // With no session lines, a single line is built from the session name, date and time; it
        // always has at least the name, which falls back to "Grande Prêmio".
        if (details.isEmpty()) {
            String[] fallbackRequestUrls = new String[]{nextSessionName2, nextSessionDateText3, nextSessionTimeText3};
            String j2 = CollectionsKt.joinToString(CollectionsKt.filter(CollectionsKt.listOf(fallbackRequestUrls), value -> !StringsKt.isBlank(value)), " • ", "", "", -1, "...", null);
            details.add(j2);
        }
        String detailLine = CollectionsKt.joinToString(CollectionsKt.filter(CollectionsKt.listOf(nextSessionDateText3, nextSessionTimeText3), value -> !StringsKt.isBlank(value)), " • ", "", "", -1, "...", null);
        if (StringsKt.isBlank(detailLine)) detailLine = "Calendário da temporada";
        String str = detailLine;
        String str2 = grandPrixNameFinal;
        // The Formula 1 card passes null for both image URLs, so normalizeUrl is never called for
        // it.
        return new SportsSpecialHighlight("formula1", "AUTOMOBILISMO • FÓRMULA 1", str2, nextSessionName2, str, null, null, CollectionsKt.filter(details, value -> !StringsKt.isBlank(value)), 96, null);
    }

    // Returns the fighter's name and image URL
    private final Pair<String, String> toFighter(Object entry) {
        if (entry instanceof JSONObject) {
            String fighterName = firstString((JSONObject) entry, new String[]{"nome", "name", "lutador", "fighter"});
            String imageUrl = firstString((JSONObject) entry, new String[]{"imagem_evento", "imagem_perfil", "image", "image_url", "foto"});
            return TuplesKt.to(fighterName, imageUrl);
        }
        return entry instanceof String ? TuplesKt.to(StringsKt.trim((CharSequence) entry).toString(), "") : TuplesKt.to("", "");
    }

    /**
     * Returns the first key whose value is non-blank and not the text "null" in any letter case.
     * Numbers and booleans are turned into text, so {"hora": 20} gives "20". A nested object gives
     * its nome, name or title, and arrays give nothing and are skipped.
     */
    private final String firstString(JSONObject payload, String... keys) {
        for (String key : keys) {
            Object raw = payload.opt(key);
            if (raw == null) continue;
            String value = raw instanceof String ? (String) raw
                    : raw instanceof Number ? raw.toString()
                    : raw instanceof Boolean ? raw.toString()
                    : raw instanceof JSONObject ? ((JSONObject) raw).optString("nome", ((JSONObject) raw).optString("name", (((JSONObject) raw).optString("title", "")))) : "";
            String cleaned = StringsKt.trim((CharSequence) value).toString();
            if (!StringsKt.isBlank(cleaned) && !StringsKt.equals(cleaned, "null", true)) return cleaned;
        }
        return "";
    }

    /**
     * Works like firstString but reads nested objects through nome, name, team or title, and turns
     * any other value, arrays included, into text with toString.
     */
    private final String firstTeamName(JSONObject payload, String... keys) {
        for (String key : keys) {
            Object raw = payload.opt(key);
            if (raw == null) continue;
            String value = raw instanceof JSONObject ? firstString((JSONObject) raw, new String[]{"nome", "name", "team", "title"}) : StringsKt.trim((CharSequence) raw.toString()).toString();
            if (!StringsKt.isBlank(value) && !StringsKt.equals(value, "null", true)) return value;
        }
        return "";
    }

    // Looks for the array at the top level first, then inside the usual wrapper objects
    private final JSONArray firstArray(JSONObject payload, String... keys) {
        for (String key : keys) {
            JSONArray array = payload.optJSONArray(key);
            if (array != null) return array;
        }
        for (String key : CollectionsKt.listOf(new String[]{"data", "result", "payload"})) {
            JSONObject nested = payload.optJSONObject(key);
            if (nested == null) continue;
            for (String key2 : keys) {
                JSONArray array = nested.optJSONArray(key2);
                if (array != null) return array;
            }
        }
        return null;
    }

    // Shortens ISO or day-first dates to "dd/MM"
    private final String formatDate(String raw) {
        String value = StringsKt.trim((CharSequence) raw).toString();
        if (StringsKt.isBlank(value)) return "";
        String trimmed = value;
        MatchResult isoMatch = new Regex("^(\\d{4})-(\\d{2})-(\\d{2})").find(trimmed, 0);
        if (isoMatch != null) {
            return (String) isoMatch.getGroupValues().get(3) + "/" + ((String) isoMatch.getGroupValues().get(2));
        }
        MatchResult dmyMatch = new Regex("^(\\d{2})[./-](\\d{2})[./-](\\d{2,4})").find(trimmed, 0);
        return dmyMatch != null ? ((String) dmyMatch.getGroupValues().get(1)) + "/" + ((String) dmyMatch.getGroupValues().get(2)) : trimmed;
    }

	/**
	 * Returns an empty list when there is no save time, the copy is more than a day old (for
	 * example 86,400,001 ms), the payload is blank, or parsing throws. Missing fields are read as
	 * empty strings and blank detail lines are dropped.
	 */
	private final List<SportsSpecialHighlight> readCache(Context context) {
		List<SportsSpecialHighlight> result;
		try {
			SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
			List<SportsSpecialHighlight> out = new ArrayList<>();
			long savedAt = prefs.getLong(KEY_SAVED_AT, 0L);
			// Persisted highlights are used for up to one day
			if (savedAt <= 0L || (System.currentTimeMillis() - savedAt <= 86400000L) != true) {
				out = CollectionsKt.emptyList();
			} else {
				String payload = prefs.getString(KEY_PAYLOAD, "");
				if (payload == null) {
					payload = "";
				}
				if (StringsKt.isBlank(payload)) {
					out = CollectionsKt.emptyList();
				} else {
					JSONArray arr = new JSONArray(payload);
					int length = arr.length();
					for (int i = 0; i < length; i++) {
						JSONObject json = arr.optJSONObject(i);
						if (json != null) {
							JSONArray jsonArray = json.optJSONArray("details");
							List<String> details = new ArrayList<>();
							if (jsonArray != null) {
								int length2 = jsonArray.length();
								for (int j = 0; j < length2; j++) {
									String detail = jsonArray.optString(j);
									if (StringsKt.isBlank(detail)) {
										detail = null;
									}
									if (detail != null) {
										details.add(detail);
									}
								}
							}
							out.add(new SportsSpecialHighlight(
									json.optString("kind"),
									json.optString("eyebrow"),
									json.optString("title"),
									json.optString("subtitle"),
									json.optString("meta"),
									json.optString("leftImageUrl"),
									json.optString("rightImageUrl"),
									details
							));
						}
					}
					// Reusing the save time makes a copy saved two minutes ago count as fresh for
					// three more minutes in loadSports, while an older copy is still returned but
					// triggers a refresh.
					lastFetchTime = savedAt;
				}
			}
			result = out;
		} catch (Throwable e) {
			result = CollectionsKt.emptyList();
		}
		return result;
	}

	/**
	 * Writes the same field names that readCache reads, together with the current time as the save
	 * time; apply writes in the background and errors are swallowed.
	 */
	private final void writeCache(Context context, List<SportsSpecialHighlight> items) {
		try {
			JSONArray arr = new JSONArray();
			for (SportsSpecialHighlight item : items) {
				JSONObject json = new JSONObject();
				json.put("kind", item.getKind());
				json.put("eyebrow", item.getEyebrow());
				json.put("title", item.getTitle());
				json.put("subtitle", item.getSubtitle());
				json.put("meta", item.getMeta());
				json.put("leftImageUrl", item.getLeftImageUrl());
				json.put("rightImageUrl", item.getRightImageUrl());
				json.put("details", new JSONArray(item.getDetails()));
				arr.put(json);
			}
			context.getSharedPreferences(PREFS_NAME, 0)
					.edit()
					.putLong(KEY_SAVED_AT, System.currentTimeMillis())
					.putString(KEY_PAYLOAD, arr.toString())
					.apply();
		} catch (Throwable e) {
			// Failing to persist only loses the on-disk copy
		}
	}

    /**
     * Builds the shared client once, allowing 12 concurrent requests and 6 per host. Each call is
     * capped at 6 seconds, so a builder that must try several slow URLs can exceed the 7-second
     * wait in loadSports and be dropped.
     */
    static final class ClientFactory extends Lambda implements Function0 {
        public static final ClientFactory INSTANCE = new ClientFactory();

        ClientFactory() {
            super(0);
        }

        @Override
        public final OkHttpClient invoke() {
            Dispatcher dispatcher = new Dispatcher();
            dispatcher.setMaxRequests(12);
            dispatcher.setMaxRequestsPerHost(6);
            return new OkHttpClient.Builder().dispatcher(dispatcher).connectTimeout(3L, java.util.concurrent.TimeUnit.SECONDS).readTimeout(5L, java.util.concurrent.TimeUnit.SECONDS).writeTimeout(5L, java.util.concurrent.TimeUnit.SECONDS).callTimeout(6L, java.util.concurrent.TimeUnit.SECONDS).retryOnConnectionFailure(true).build();
        }
    }
}
