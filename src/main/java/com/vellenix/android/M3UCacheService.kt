/*
 * Runs a full catalogue download on one background thread per service start. A process-wide
 * running flag guards the run, so a second start is refused unless it asks to restart. download
 * fetches every list from the Xtream player API into CatalogCacheStore under the run's namespace,
 * then rebuilds the live, series, episodes and movies tables from that cache. As it goes, it
 * writes the phase and percent to the iptv preferences. Each progress report and the final write
 * compare the run's generation with the stored one, and a mismatch abandons the run silently.
 * checkLogin and downloadEpisodes reuse the same fetch and episode storage outside a full run.
 */
package com.vellenix.android

import android.app.Service
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.os.IBinder
import java.io.IOException
import kotlin.concurrent.thread
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Downloads the catalogue from the user's Xtream server into CatalogDatabaseHelper's tables and
 * reports its progress through the "iptv" preferences that SplashActivity polls. The raw answers
 * are kept per server in CatalogCacheStore ("download_*" phases) and then indexed ("index_*").
 */
class M3UCacheService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A start without extras runs with generation 0 and the default namespace. The generation
        // must equal the stored server_generation, or the run stops at its first progress report.
        val generation = intent?.getLongExtra("server_generation", 0L) ?: 0L
        val namespace = intent?.getStringExtra("server_namespace").orEmpty().ifBlank { "default" }
        // A refused claim stops only this start id; the run already in progress keeps the service
        // alive.
        if (!claim(intent?.getBooleanExtra("restart", false) ?: false)) {
            stopSelf(startId)
            return START_NOT_STICKY
        }
        thread(name = "m3u-cache") {
            try {
                download(applicationContext, generation, namespace)
            } finally {
                running = false
                stopSelf(startId)
            }
        }
        // If the process is killed, the system does not recreate the service, so the download is
        // not resumed.
        return START_NOT_STICKY
    }

    /** Raised when the server in use changed during the run: the newer run owns the catalogue. */
    private class Superseded : Exception()

    /** The Xtream server refused the user and password. */
    private class Refused : IOException("Usuário ou senha inválidos no servidor IPTV")

    companion object {
        /**
         * Volatile so that claim sees the worker's reset from another thread; claim itself runs
         * under a lock.
         */
        @Volatile private var running = false
        private val client: OkHttpClient by lazy(CatalogDownloadClientFactory)

        /** Starts a download; [staleRestart] replaces a run that stopped reporting progress. */
        fun startDownload(context: Context, staleRestart: Boolean, extras: (Intent) -> Unit): Boolean =
            start(context, staleRestart, extras)

        /** A catalogue refresh; [force] replaces a run still in progress. */
        fun refreshCatalog(context: Context, force: Boolean, extras: (Intent) -> Unit): Boolean =
            start(context, force, extras)

        private fun start(context: Context, restart: Boolean, extras: (Intent) -> Unit): Boolean {
            val intent = Intent(context, M3UCacheService::class.java).putExtra("restart", restart)
            extras(intent)
            return try {
                // startService returns null when the service cannot be found, and it can throw,
                // for example when the platform refuses a background start. Both cases give false.
                context.startService(intent) != null
            } catch (e: Exception) {
                false
            }
        }

        @Synchronized
        private fun claim(restart: Boolean): Boolean {
            // The test and the set happen under one lock, so two starts cannot both see running as
            // false.
            if (running && !restart) return false
            running = true
            return true
        }

        /**
         * The whole download, on the calling thread. It ends with cache_pronto, phase "done",
         * last_cache_update and the catalogue fingerprint, or with download_error.
         */
        fun download(context: Context, generation: Long, namespace: String) {
            val prefs = context.getSharedPreferences("iptv", Context.MODE_PRIVATE)
            val host = prefs.getString("host", "").orEmpty().trim().trimEnd('/')
            val user = prefs.getString("user", "").orEmpty().trim()
            val pass = prefs.getString("pass", "").orEmpty().trim()
            val store = CatalogCacheStore.instance
            fun progress(phase: String, percent: Int) {
                // Every report checks the generation first. If another server was chosen after the
                // run began, Superseded unwinds the whole download.
                if (prefs.getLong("server_generation", 0L) != generation) throw Superseded()
                prefs.edit().putBoolean("download_running", true).putString("download_phase", phase)
                    .putInt("download_percent", percent).putLong("download_progress_at", System.currentTimeMillis()).apply()
            }
            // save fetches one API action and caches the raw body under key. saved parses a cached
            // list back, so indexing reads from the namespace this run wrote.
            fun save(key: String, action: String, params: Map<String, String> = emptyMap()) =
                store.writeCache(context, key, fetch(buildApiUrl(host, user, pass, action, params)), namespace)
            fun saved(key: String) = JSONArray(store.readCache(context, key, namespace))

            // The previous error is cleared first, so the stored outcome belongs to this run.
            prefs.edit().putString("download_error", "").apply()
            try {
                if (host.isBlank() || user.isBlank() || pass.isBlank()) throw IOException("Servidor IPTV não configurado")
                progress("download_live", 5)
                // A null login is a refusal and ends the run with the invalid-credentials message.
                // An unreachable server ends it with the IOException's own message.
                checkLogin(host, user, pass) ?: throw Refused()
                save("live_categories", "get_live_categories")
                save("live_streams", "get_live_streams")
                progress("download_series", 20)
                save("series_categories", "get_series_categories")
                save("series", "get_series")
                val series = saved("series")
                // One get_series_info call per series. Progress moves from 20 to 45 in integer
                // steps: with 200 series, the hundredth gives 20 + 2500 / 200 = 32, and the last
                // gives 45. An empty list skips the loop, so there is no division by zero.
                for (i in 0 until series.length()) {
                    val id = series.getJSONObject(i).optString("series_id")
                    save("series_info_$id", "get_series_info", mapOf("series_id" to id))
                    progress("download_series", 20 + 25 * (i + 1) / series.length())
                }
                progress("download_vod", 50)
                save("vod_categories", "get_vod_categories")
                save("vod_streams", "get_vod_streams")

                // Every download has finished before the first table is touched, so a network
                // failure leaves the previous tables in place.
                val db = CatalogDatabaseHelper(context).openDatabase()
                progress("index_live", 65)
                val live = categoryNames(saved("live_categories"))
                // Live rows carry a built .ts stream URL containing the credentials, the EPG
                // channel id and the numeric stream_id.
                replaceRows(db, "live", saved("live_streams")) { item, values ->
                    val id = item.optString("stream_id")
                    values.put("name", item.optString("name"))
                    values.put("logo", item.optString("stream_icon"))
                    values.put("url", XtreamUrlParser.buildStreamUrl(host, user, pass, "live", id, "ts"))
                    values.put("epg", item.optString("epg_channel_id"))
                    values.put("stream_id", item.optInt("stream_id"))
                    putCategory(values, item, live)
                }
                progress("index_series", 75)
                val seriesCategories = categoryNames(saved("series_categories"))
                replaceRows(db, "series", series) { item, values ->
                    values.put("serie", item.optString("name"))
                    values.put("logo", item.optString("cover"))
                    values.put("poster", item.optString("cover"))
                    // The first backdrop path, or an empty string when the array is absent or
                    // empty.
                    values.put("backdrop", item.optJSONArray("backdrop_path")?.optString(0).orEmpty())
                    values.put("series_id", item.optString("series_id"))
                    // A decimal comma is accepted, e.g. 7,5 becomes 7.5. A value that is not a
                    // number stores null.
                    values.put("rating", item.optString("rating").replace(",", ".").toFloatOrNull())
                    putCategory(values, item, seriesCategories)
                }
                // All episodes are rebuilt from the get_series_info answers this run cached, after
                // the series rows are written.
                db.delete("episodes", null, null)
                for (i in 0 until series.length()) {
                    val item = series.getJSONObject(i)
                    val info = store.readCache(context, "series_info_" + item.optString("series_id"), namespace)
                    storeEpisodes(db, item.optString("name"), info, host, user, pass)
                }
                progress("index_movies", 85)
                val vod = categoryNames(saved("vod_categories"))
                replaceRows(db, "movies", saved("vod_streams")) { item, values ->
                    val direct = item.optString("direct_source").trim()
                    values.put("name", item.optString("name"))
                    values.put("logo", item.optString("stream_icon"))
                    values.put("poster", item.optString("stream_icon"))
                    // A direct_source URL wins. Otherwise an Xtream movie URL is built from the
                    // container extension, using mp4 when none is given.
                    values.put("url", direct.ifBlank {
                        XtreamUrlParser.buildStreamUrl(host, user, pass, "movie", item.optString("stream_id"),
                            item.optString("container_extension").ifBlank { "mp4" })
                    })
                    values.put("rating", item.optString("rating").replace(",", ".").toFloatOrNull())
                    values.put("stream_id", item.optInt("stream_id"))
                    putCategory(values, item, vod)
                }
                progress("index", 92)
                val repository = IptvRepository(context)
                // The category orders follow the server's listing order, which categoryNames
                // keeps.
                repository.saveLiveCategoryOrder(live.values.toList())
                repository.saveSeriesCategoryOrder(seriesCategories.values.toList())
                repository.saveMovieCategoryOrder(vod.values.toList())
                // The last report came before the order writes, so the generation is checked once
                // more. Only a run that is still current marks the cache ready.
                if (prefs.getLong("server_generation", 0L) != generation) throw Superseded()
                prefs.edit().putBoolean("cache_pronto", true).putBoolean("arquivos_prontos", true)
                    .putString("download_phase", "done").putBoolean("download_running", false)
                    .putInt("download_percent", 100).putLong("last_cache_update", System.currentTimeMillis())
                    .putString("catalog_fingerprint", CatalogCache.INSTANCE.buildFingerprint(host, user, pass))
                    .apply()
            } catch (e: Superseded) {
            } catch (e: Exception) {
                // Any other failure marks the cache not ready and stores the exception's message,
                // or a generic one when it has none. A superseded run writes nothing here.
                prefs.edit().putBoolean("download_running", false).putBoolean("cache_pronto", false)
                    .putString("download_error", e.message?.ifBlank { null } ?: "Falha ao baixar a lista").apply()
            }
        }

        /**
         * One series' episodes from get_series_info, stored as the download stores them: for a
         * series whose episodes are not in the catalogue yet. Errors are ignored.
         */
        fun downloadEpisodes(context: Context, serie: String, seriesId: String) {
            val prefs = context.getSharedPreferences("iptv", Context.MODE_PRIVATE)
            val host = prefs.getString("host", "").orEmpty().trim().trimEnd('/')
            val user = prefs.getString("user", "").orEmpty().trim()
            val pass = prefs.getString("pass", "").orEmpty().trim()
            try {
                val info = fetch(buildApiUrl(host, user, pass, "get_series_info", mapOf("series_id" to seriesId)))
                // Failures in the fetch, the parsing or the inserts are swallowed, so the caller
                // learns nothing from this call.
                storeEpisodes(CatalogDatabaseHelper(context).openDatabase(), serie, info, host, user, pass)
            } catch (e: Exception) {
            }
        }

        /** The episodes of a get_series_info answer as rows of episodes, with their stream urls. */
        private fun storeEpisodes(db: SQLiteDatabase, serie: String, info: String, host: String, user: String, pass: String) {
            // An answer that is not a JSON object, such as an empty body, yields no episodes, and
            // so does one without an episodes object.
            val episodes = (if (info.startsWith("{")) JSONObject(info) else JSONObject()).optJSONObject("episodes") ?: return
            for (season in episodes.keys()) {
                val list = episodes.optJSONArray(season) ?: continue
                for (e in 0 until list.length()) {
                    val episode = list.getJSONObject(e)
                    db.insert("episodes", null, ContentValues().apply {
                        put("serie", serie)
                        // The episode's own season number wins. Otherwise the season key is used,
                        // e.g. 2, or 0 when the key is not numeric.
                        put("season", episode.optInt("season", season.toIntOrNull() ?: 0))
                        put("episode", episode.optInt("episode_num"))
                        // The episode id and its container extension build the series stream URL.
                        put("url", XtreamUrlParser.buildStreamUrl(host, user, pass, "series", episode.optString("id"),
                            episode.optString("container_extension")))
                        put("logo", episode.optJSONObject("info")?.optString("movie_image").orEmpty())
                        put("title", episode.optString("title"))
                    })
                }
            }
        }

        /**
         * The Xtream server's user_info for these credentials, or null when it refuses them; an
         * IOException when the server cannot be reached.
         */
        @JvmStatic
        fun checkLogin(host: String, user: String, pass: String): JSONObject? {
            val info = try {
                // An empty action asks the player API for the account. A 401 or 403 becomes null,
                // while other HTTP errors, connection failures and unparseable bodies propagate.
                JSONObject(fetch(buildApiUrl(host, user, pass, ""))).optJSONObject("user_info")
            } catch (e: Refused) {
                null
            }
            // Only auth equal to 1 counts as accepted. A missing user_info or any other auth value
            // gives null.
            return info?.takeIf { it.optInt("auth") == 1 }
        }

        /** The body of a 2xx answer; anything else is the server refusing or failing. */
        private fun fetch(url: String): String {
            // use closes the response on every path, including the throws.
            client.newCall(Request.Builder().url(url).get().build()).execute().use { response ->
                if (response.code == 401 || response.code == 403) throw Refused()
                if (!response.isSuccessful) throw IOException("Servidor IPTV respondeu HTTP ${response.code}")
                // A missing body reads as an empty string.
                return response.body?.string().orEmpty()
            }
        }

        /** category_id -> category_name, in the server's order. */
        private fun categoryNames(categories: JSONArray): LinkedHashMap<String, String> {
            val names = LinkedHashMap<String, String>()
            for (i in 0 until categories.length()) {
                val item = categories.getJSONObject(i)
                // A repeated category_id keeps its first position but takes the later name.
                names[item.optString("category_id")] = item.optString("category_name").trim()
            }
            return names
        }

        private fun putCategory(values: ContentValues, item: JSONObject, names: Map<String, String>) {
            val id = item.optString("category_id")
            // An item whose category is not listed gets an empty name but keeps its id.
            // category_ids falls back to that id when the item has no array.
            values.put("category", names[id] ?: "")
            values.put("category_id", id)
            values.put("category_ids", item.optJSONArray("category_ids")?.join(",") ?: id)
        }

        /** Replaces every row of [table] with one per item, in the server's order (posicao). */
        private fun replaceRows(db: SQLiteDatabase, table: String, items: JSONArray, fill: (JSONObject, ContentValues) -> Unit) {
            db.beginTransaction()
            try {
                // The deletion and the inserts commit together. If fill throws, endTransaction
                // runs without success, so the old rows stay.
                db.delete(table, null, null)
                for (i in 0 until items.length()) {
                    val values = ContentValues()
                    fill(items.getJSONObject(i), values)
                    // posicao is the item's index in the server's list, so the table can be read
                    // back in that order.
                    values.put("posicao", i)
                    db.insert(table, null, values)
                }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        }
    }
}
