package com.vellenix.android

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.text.Normalizer
import java.util.Locale
import org.json.JSONArray

/**
 * Instances hold only the application context, a database helper and the "iptv" preferences. All
 * caching is in the companion, so creating several repositories neither splits nor duplicates
 * cached results.
 */
class IptvRepository(context: Context) {
    private val appContext = context.applicationContext
    private val dbHelper = CatalogDatabaseHelper(appContext)
    /**
     * Holds the server credentials (host, user, pass), the sync flags read by isSyncing, and
     * last_cache_update, which feeds every cache key through cacheVersion.
     */
    private val prefs = appContext.getSharedPreferences("iptv", Context.MODE_PRIVATE)

    companion object {
        // Set once index creation has been attempted. It is volatile so that the unlocked fast
        // check in ensureIndexes sees a write made by another thread.
        @Volatile private var indexesReady = false
        // Category lists cached per type. Null or empty means the next load call queries the
        // database again, and clear resets all three.
        @Volatile private var movieCategories: List<CategoryItem>? = null
        @Volatile private var seriesCategories: List<CategoryItem>? = null
        @Volatile private var liveCategories: List<CategoryItem>? = null

        // Access-ordered LRU caches shared by all instances
        private val movieCache = object : LinkedHashMap<String, List<MovieItem>>(64, 0.75f, true) {
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, List<MovieItem>>?): Boolean {
                return size > 80
            }
        }
        private val seriesCache = object : LinkedHashMap<String, List<SeriesItem>>(64, 0.75f, true) {
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, List<SeriesItem>>?): Boolean {
                return size > 80
            }
        }
        // Live results are whole category lists rather than pages, so this cache keeps at most 12
        // keys. Inserting a 13th drops the least recently read one.
        private val liveCache = object : LinkedHashMap<String, List<LiveChannel>>(16, 0.75f, true) {
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, List<LiveChannel>>?): Boolean {
                return size > 12
            }
        }

        // Every accessor is synchronized on the companion. An access-ordered LinkedHashMap
        // reorders itself on get, so even a read mutates the map and must not overlap another
        // thread's read or write.
        @Synchronized
        private fun getLiveCached(key: String): List<LiveChannel>? = liveCache[key]

        @Synchronized
        private fun putLiveCached(key: String, value: List<LiveChannel>) {
            liveCache[key] = value
        }

        @Synchronized
        private fun getMovieCached(key: String): List<MovieItem>? = movieCache[key]

        @Synchronized
        private fun putMovieCached(key: String, value: List<MovieItem>) {
            movieCache[key] = value
        }

        @Synchronized
        private fun getSeriesCached(key: String): List<SeriesItem>? = seriesCache[key]

        @Synchronized
        private fun putSeriesCached(key: String, value: List<SeriesItem>) {
            seriesCache[key] = value
        }

        // Drops all cached category lists and result pages under the same lock as the accessors.
        // It is called after a category order is saved, so the next queries see the new order and
        // counts.
        @Synchronized
        fun clear() {
            movieCategories = null
            seriesCategories = null
            liveCategories = null
            movieCache.clear()
            seriesCache.clear()
            liveCache.clear()
        }
    }

    /**
     * Result of category resolution. Names are compared against the name column; ids are compared
     * against category_id and the comma-separated category_ids list. When both sets are empty,
     * nothing matches.
     */
    private data class CategoryMatch(val names: Set<String>, val ids: Set<String>)

    /**
     * A category as listed by the server, used to drive the per-category stream requests in the
     * API fallbacks.
     */
    private data class RemoteCategory(val id: String, val name: String)

    /**
     * Warms the index cache and the live caches. Each step swallows its own exception, so a
     * failure in one does not stop the next.
     */
    fun refreshLive(query: String = "") {
        try {
            ensureIndexes()
        } catch (_: Exception) {
        }

        try {
            loadLiveCategoryNames()
        } catch (_: Exception) {
        }

        /**
         * With no query, the first cached live category's search key is used. liveCategories is
         * filled only by loadLiveCategories outside guest mode, so in guest mode it may be null; q
         * then stays empty and loadLive is skipped.
         */
        var q = query.trim()
        if (q.isBlank()) {
            q = try {
                liveCategories?.firstOrNull()?.buildSearchKey().orEmpty()
            } catch (_: Exception) {
                ""
            }
        }

        if (q.isNotBlank()) {
            try {
                // The result is discarded; the call only fills the live cache for this key.
                loadLive(q)
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Returns null unless all three settings are non-blank after trimming. The host also loses any
     * trailing slashes, so a host saved with a final "/" builds the same API URLs as one without.
     */
    private fun readCredentials(): Triple<String, String, String>? {
        val host = trimSlash(prefs.getString("host", "") ?: "")
        val user = (prefs.getString("user", "") ?: "").trim()
        val pass = (prefs.getString("pass", "") ?: "").trim()
        if (host.isEmpty() || user.isEmpty() || pass.isEmpty()) return null
        return Triple(host, user, pass)
    }

    /**
     * Treats the catalog as still changing in any of three cases: a download is running,
     * cache_pronto has not been set, or download_phase names one of the listed download or index
     * phases.
     */
    private fun isSyncing(): Boolean {
        val phase = prefs.getString("download_phase", "") ?: ""
        val running = prefs.getBoolean("download_running", false)
        val cachePronto = prefs.getBoolean("cache_pronto", false)
        return running || !cachePronto || phase in setOf("download_live", "download_vod", "download_series", "index", "index_live", "index_movies", "index_series")
    }

    /**
     * Non-empty results are always cached. An empty result is cached only when isSyncing is false,
     * so a category that is empty because its rows are still downloading is queried again on the
     * next call.
     */
    private fun shouldCache(result: List<Any>, offset: Int): Boolean {
        if (result.isNotEmpty()) return true
        if (offset == 0 && isSyncing()) return false
        return !isSyncing()
    }

    /**
     * Returns 0 for an index outside the cursor's columns or for a NULL value. If getInt throws,
     * the text is trimmed and parsed instead, and unparsable text also gives 0.
     */
    private fun getIntSafe(cursor: Cursor, index: Int): Int {
        if (index < 0 || index >= cursor.columnCount || cursor.isNull(index)) return 0
        return try {
            cursor.getInt(index)
        } catch (e: Exception) {
            cursor.getString(index)?.trim()?.toIntOrNull() ?: 0
        }
    }

    /**
     * Runs one statement and ignores any failure, such as an index on a table that does not exist
     * yet.
     */
    private fun execQuietly(db: SQLiteDatabase, sql: String) {
        try {
            db.execSQL(sql)
        } catch (e: Exception) {
        }
    }

    /**
     * Double-checked: the volatile flag skips the lock after the first run, and the second check
     * inside the lock stops a thread that was waiting from repeating the work.
     */
    private fun ensureIndexes() {
        if (indexesReady) return
        // Locks the class object, a different monitor from the companion instance that the
        // @Synchronized cache accessors lock.
        synchronized(IptvRepository::class.java) {
            if (indexesReady) return
            try {
                val db = dbHelper.writableDatabase
                // These indexes on category, category_id and NOCASE names serve the category
                // filters and name searches below. IF NOT EXISTS makes repeated runs harmless.
                execQuietly(db, "CREATE INDEX IF NOT EXISTS idx_movies_category_name_fast ON movies(category, name COLLATE NOCASE)")
                execQuietly(db, "CREATE INDEX IF NOT EXISTS idx_movies_category_id_fast ON movies(category_id, name COLLATE NOCASE)")
                execQuietly(db, "CREATE INDEX IF NOT EXISTS idx_movies_stream_id_fast ON movies(stream_id)")
                execQuietly(db, "CREATE INDEX IF NOT EXISTS idx_movie_category_counts_fast ON movie_category_counts(total, posicao, category)")
                execQuietly(db, "CREATE INDEX IF NOT EXISTS idx_movies_name_fast ON movies(name COLLATE NOCASE)")

                execQuietly(db, "CREATE INDEX IF NOT EXISTS idx_series_category_serie_fast ON series(category, serie COLLATE NOCASE)")
                execQuietly(db, "CREATE INDEX IF NOT EXISTS idx_series_category_id_fast ON series(category_id, serie COLLATE NOCASE)")
                execQuietly(db, "CREATE INDEX IF NOT EXISTS idx_series_id_fast ON series(series_id)")
                execQuietly(db, "CREATE INDEX IF NOT EXISTS idx_series_category_counts_fast ON series_category_counts(total, posicao, category)")
                execQuietly(db, "CREATE INDEX IF NOT EXISTS idx_series_serie_fast ON series(serie COLLATE NOCASE)")

                execQuietly(db, "CREATE INDEX IF NOT EXISTS idx_movie_categories_order_fast ON movie_categories_order(posicao, nome)")
                execQuietly(db, "CREATE INDEX IF NOT EXISTS idx_series_categories_order_fast ON series_categories_order(posicao, nome)")

                execQuietly(db, "CREATE INDEX IF NOT EXISTS idx_live_category_name_fast ON live(category, name COLLATE NOCASE)")
                execQuietly(db, "CREATE INDEX IF NOT EXISTS idx_live_category_id_fast ON live(category_id, name COLLATE NOCASE)")
                execQuietly(db, "CREATE INDEX IF NOT EXISTS idx_live_category_counts_fast ON live_category_counts(total, posicao, category)")
                execQuietly(db, "CREATE INDEX IF NOT EXISTS idx_live_name_fast ON live(name COLLATE NOCASE)")
                execQuietly(db, "CREATE INDEX IF NOT EXISTS idx_live_url_fast ON live(url)")
                execQuietly(db, "CREATE INDEX IF NOT EXISTS idx_live_categories_order_fast ON live_categories_order(posicao, nome)")

                execQuietly(db, "CREATE INDEX IF NOT EXISTS idx_favorites_tipo_url_fast ON favorites(tipo, url)")
                execQuietly(db, "CREATE INDEX IF NOT EXISTS idx_continue_watching_tipo_time_fast ON continue_watching(tipo, last_watched DESC)")
            } finally {
                // Set in finally, so the flag becomes true even when opening the database throws,
                // and later calls do not retry.
                indexesReady = true
            }
        }
    }

    /**
     * Builds the category list for one content type. It first reads the precomputed counts table.
     * Only if that gives no rows, or fails, does it aggregate the source table directly, requiring
     * a non-blank name column and, when filterUrlNotNull is set, a non-blank url.
     */
    private fun loadCategoryCounts(table: String, source: String, nameColumn: String, filterUrlNotNull: Boolean): List<CategoryItem> {
        ensureIndexes()
        val db = dbHelper.readableDatabase
        val out = ArrayList<CategoryItem>()

        try {
            // Ordered by posicao and then case-insensitive name, so the list follows the saved
            // category order. Rows with a zero total or a blank category are left out.
            db.rawQuery("""
                SELECT COALESCE(category_id, '') AS category_id,
                       category,
                       total,
                       posicao
                FROM $table
                WHERE total > 0 AND TRIM(COALESCE(category, '')) <> ''
                ORDER BY posicao ASC, category COLLATE NOCASE
                """.trimIndent(), null).use { cursor ->
                while (cursor.moveToNext()) {
                    val name = (cursor.getString(1) ?: "").trim()
                    if (name.isEmpty()) continue
                    out.add(CategoryItem(
                        (cursor.getString(0) ?: "").trim(),
                        name,
                        cursor.getInt(2),
                        cursor.getInt(3)
                    ))
                }
            }
            // Returning here keeps the slower aggregate query off the common path.
            if (out.isNotEmpty()) return dedupeCategories(out)
        } catch (_: Exception) {
        }

        // Extra WHERE fragment for tables whose rows are only playable with a url. It is spliced
        // into the SQL text, not bound.
        val urlFilter = if (filterUrlNotNull) "AND url IS NOT NULL AND TRIM(url)<>''" else ""
        try {
            // Fallback aggregate: one row per (category_id, category) pair, with its item count
            // and lowest posicao. If the first query threw after adding some rows, these rows are
            // appended to them and dedupeCategories removes the overlap.
            db.rawQuery("""
                SELECT COALESCE(category_id, '') AS category_id,
                       category,
                       COUNT(1) AS total,
                       MIN(posicao) AS posicao
                FROM $source
                WHERE category IS NOT NULL
                  AND TRIM(category)<>''
                  AND $nameColumn IS NOT NULL
                  AND TRIM($nameColumn)<>''
                  $urlFilter
                GROUP BY category_id, category
                HAVING total > 0
                ORDER BY posicao ASC, category COLLATE NOCASE
                """.trimIndent(), null).use { cursor ->
                while (cursor.moveToNext()) {
                    val name = (cursor.getString(1) ?: "").trim()
                    if (name.isEmpty()) continue
                    out.add(CategoryItem(
                        (cursor.getString(0) ?: "").trim(),
                        name,
                        cursor.getInt(2),
                        cursor.getInt(3)
                    ))
                }
            }
        } catch (_: Exception) {
        }

        return dedupeCategories(out)
    }

    /**
     * Keeps the first item for each id plus normalized name and preserves order. For example, id
     * "12" with "Ação" and id "12" with "ação!" both give the key "12|acao", so only the first
     * survives.
     */
    private fun dedupeCategories(categories: List<CategoryItem>): List<CategoryItem> {
        val seen = HashSet<String>()
        val out = ArrayList<CategoryItem>()
        for (category in categories) {
            val key = "${category.id}|${normalizeName(category.name)}"
            if (seen.add(key)) out.add(category)
        }
        return out
    }

    /**
     * Turns a CategoryMatch into a WHERE fragment plus its bound arguments, in placeholder order:
     * a NOCASE IN list over trimmed names, then category_id IN the ids, then the four-way
     * category_ids test for each id. For names {"Ação"} and ids {"12"} the arguments are "Ação",
     * "12", "12", "12,%", "%,12,%", "%,12".
     */
    private fun buildCategoryFilter(match: CategoryMatch, nameColumn: String = "category"): Pair<String, Array<String>> {
        val clauses = mutableListOf<String>()
        val args = mutableListOf<String>()

        if (match.names.isNotEmpty()) {
            // The name column is spliced into the SQL; only the values are bound, with one "?" per
            // name.
            clauses.add(match.names.joinToString(prefix = "TRIM(COALESCE($nameColumn, '')) COLLATE NOCASE IN (", postfix = ")") { "?" })
            args.addAll(match.names)
        }

        if (match.ids.isNotEmpty()) {
            clauses.add(match.ids.joinToString(prefix = "category_id IN (", postfix = ")") { "?" })
            args.addAll(match.ids)
            // Adds one buildCategoryIdMatch clause per id, each followed by that id's four
            // argument variants, which keeps clause order and argument order aligned.
            match.ids.forEach {
                clauses.add(buildCategoryIdMatch("category_ids"))
                addNameVariants(args, it)
            }
        }

        // An empty match yields a filter that matches no row, instead of an empty WHERE that would
        // match every row.
        if (clauses.isEmpty()) return "1=0" to emptyArray()
        return clauses.joinToString(" OR ", "(", ")") to args.toTypedArray()
    }

    /**
     * Adds the four LIKE patterns in the same order as buildCategoryIdMatch's placeholders: the
     * exact value, then the first, middle and last element of a comma-separated list.
     */
    private fun addNameVariants(args: MutableList<String>, name: String) {
        args.add(name)
        args.add("$name,%")
        args.add("%,$name,%")
        args.add("%,$name")
    }

    /**
     * Every cache key embeds this string, so when last_cache_update changes, old entries are no
     * longer hit and age out through LRU eviction.
     */
    private fun cacheVersion(): String = "23:${prefs.getLong("last_cache_update", 0L)}"

    /**
     * Lower-cases the text and strips accents after decomposing it. Every character outside a-z,
     * 0-9 and space becomes a space, and runs of spaces collapse to one, so "Ação & Aventura!"
     * becomes "acao aventura". Used for dedupe keys, cache keys and fuzzy category matching.
     */
    private fun normalizeName(text: String): String {
        return try {
            text.trim().lowercase(Locale.getDefault())
                .let { Normalizer.normalize(it, Normalizer.Form.NFD) }
                .replace("\\p{InCombiningDiacriticalMarks}+".toRegex(), "")
                .replace("[^a-z0-9 ]".toRegex(), " ")
                .replace("\\s+".toRegex(), " ")
                .trim()
        } catch (_: Exception) {
            // On any failure it falls back to a trimmed lower-case copy without accent removal.
            text.trim().lowercase(Locale.getDefault())
        }
    }

    /**
     * A tighter key for channel names: accents are stripped, "+" is spelled " plus ", every "fc"
     * is removed and all non-alphanumerics are dropped. "Canal 2+" becomes "canal2plus", so
     * differences in spacing and punctuation no longer matter.
     */
    private fun normalizeKey(text: String): String {
        return Normalizer.normalize(text.lowercase(Locale.US), Normalizer.Form.NFD)
            .replace("\\p{InCombiningDiacriticalMarks}+".toRegex(), "")
            .replace("+", " plus ")
            .replace("fc", "")
            .replace("[^a-z0-9]".toRegex(), "")
            .trim()
    }

    /**
     * Delegates to ImageUrls with no fallback argument. Database and API posters in the paged
     * queries pass through here.
     */
    private fun resolvePoster(raw: String?): String {
        return ImageUrls.INSTANCE.resolveImageUrl(appContext, raw, null)
    }

    /**
     * Splits an "id:<id>|name:<name>" query into (id, name). Text lacking either ":" or "|" is
     * returned whole as the name with an empty id. "id:12|name:Drama" gives ("12", "Drama"), while
     * "name:Drama" alone gives ("", "name:Drama").
     */
    private fun parseCategoryQuery(raw: String): Pair<String, String> {
        val text = raw.trim()
        if (!text.contains(":") || !text.contains("|")) return "" to text
        var id = ""
        var name = text
        // Parts without a recognised prefix are ignored. If no name part appears, name keeps the
        // whole text.
        text.split("|").forEach { part ->
            when {
                part.startsWith("id:", ignoreCase = true) -> id = part.substringAfter(":").trim()
                part.startsWith("name:", ignoreCase = true) -> name = part.substringAfter(":").trim()
            }
        }
        return id to name
    }

    /**
     * Reads a loose list such as ["12","34"] or "12;34". Brackets and quotes are dropped, the text
     * splits on comma, pipe or semicolon, and blank parts and the literal "null" in any case are
     * discarded.
     */
    private fun parseCategoryNames(raw: String): List<String> {
        val normalized = raw
            .replace("[", "")
            .replace("]", "")
            .replace("\"", "")
        return normalized.split(",", "|", ";")
            .map { it.trim() }
            .filter { it.isNotBlank() && it.lowercase(Locale.US) != "null" }
    }

    /**
     * Four bound tests on a comma-separated id column: the whole value, or its first, middle or
     * last element. For id 7, "7,3" and "3,7,9" match but "17,3" does not, because "7,%" is
     * anchored at the start.
     */
    private fun buildCategoryIdMatch(column: String = "category_ids"): String {
        return "($column=? OR $column LIKE ? OR $column LIKE ? OR $column LIKE ?)"
    }

    /**
     * Exact variant used by the find*ByCategoryExact methods. A non-blank id matches category_id
     * or category_ids, and the name is then ignored. Only when the id is blank is the trimmed name
     * compared case-insensitively. If both are blank the result is "1=0".
     */
    private fun buildCategoryIdFilter(categoryId: String, categoryName: String, nameColumn: String = "category"): Pair<String, Array<String>> {
        val id = categoryId.trim()
        val name = categoryName.trim()
        val clauses = mutableListOf<String>()
        val args = mutableListOf<String>()
        if (id.isNotEmpty()) {
            clauses.add("TRIM(COALESCE(category_id, '')) = ?")
            args.add(id)
            clauses.add(buildCategoryIdMatch("category_ids"))
            addNameVariants(args, id)
        } else if (name.isNotEmpty()) {
            clauses.add("TRIM(COALESCE($nameColumn, '')) = ? COLLATE NOCASE")
            args.add(name)
        }
        if (clauses.isEmpty()) return "1=0" to emptyArray()
        return clauses.joinToString(" OR ", "(", ")") to args.toTypedArray()
    }

    /**
     * Cleans a channel hint and adds several spellings of it to target. The LinkedHashSet drops
     * repeats and keeps insertion order, which is the order findChannelForTitle tries them. "Cine
     * + 5 canais" is cut at the "+" to "Cine"; "Rede SP" adds "Rede SP" and "Rede" (first word,
     * and the trailing capitals removed).
     */
    private fun addSearchVariants(target: LinkedHashSet<String>, text: String) {
        val cleaned = text
            .replace("""\+\s*\d+.*$""".toRegex(), "")
            .replace("""\b(canais?|transmissao|transmissão|assistir)\b""".toRegex(RegexOption.IGNORE_CASE), "")
            .trim(' ', ',', '•', '|', '/', '-')
            .trim()
        // Nothing is added when only removed words and punctuation remain.
        if (cleaned.isBlank()) return
        target.add(cleaned)
        target.add(cleaned.replace("+", " ").trim())
        target.add(cleaned.replace("+", "").trim())
        // substringBefore returns the whole string when there is no space, so a single-word hint
        // adds no new entry here.
        target.add(cleaned.substringBefore(" ").trim())
        target.add(cleaned.replace("""\s+\d+$""".toRegex(), "").trim())
        target.add(cleaned.replace("""\s+[A-Z]{1,3}$""".toRegex(), "").trim())
    }

    /**
     * Sends a GET to the player API for action and returns the body as a JSONArray. Missing
     * credentials, a network error, a body that does not start with "[", or bad JSON all give an
     * empty array, so callers see a failure as "no items".
     */
    private fun fetchJsonArray(action: String, params: Map<String, String> = emptyMap()): JSONArray {
        val creds = readCredentials() ?: return JSONArray()
        return try {
            val url = URL(buildApiUrl(creds.first, creds.second, creds.third, action, params))
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = 8000
            // An 8 s connect timeout and an 18 s read timeout bound how long a fallback can block
            // the calling thread.
            connection.readTimeout = 18000
            BufferedReader(InputStreamReader(connection.inputStream, Charsets.UTF_8), 8192).use {
                val raw = it.readText().trim()
                if (raw.startsWith("[")) JSONArray(raw) else JSONArray()
            }
        } catch (_: Exception) {
            JSONArray()
        }
    }

    /**
     * Returns the first value that is non-blank after trimming and is not the text "null" in any
     * case, or an empty string when none qualifies.
     */
    private fun firstNonBlank(vararg values: String?): String {
        return values.map { it?.trim().orEmpty() }.firstOrNull { it.isNotBlank() && it.lowercase(Locale.US) != "null" }.orEmpty()
    }

    /**
     * Second tier behind the SQL category filter. It reads every playable movie in saved order and
     * keeps rows whose name, category_id or category_ids satisfy matchesCategory, which accepts
     * looser names than the SQL IN list.
     */
    private fun loadMoviesFromDb(s: String, offset: Int, limit: Int, match: CategoryMatch): List<MovieItem> {
        val db = dbHelper.readableDatabase
        val out = ArrayList<MovieItem>(limit)
        val seen = HashSet<String>()
        var skipped = 0

        try {
            db.rawQuery("""
                SELECT name,
                       CASE WHEN poster IS NOT NULL AND TRIM(poster)<>'' THEN poster ELSE logo END AS poster_final,
                       url,
                       category,
                       rating,
                       category_id,
                       category_ids
                FROM movies
                WHERE name IS NOT NULL AND TRIM(name)<>'' AND url IS NOT NULL AND TRIM(url)<>''
                ORDER BY posicao ASC, name COLLATE NOCASE
                """.trimIndent(), null).use { cursor ->
                while (cursor.moveToNext()) {
                    val matched = matchesCategory(
                        match,
                        cursor.getString(3),
                        cursor.getString(5),
                        cursor.getString(6)
                    )
                    if (!matched) continue
                    val name = cursor.getString(0) ?: ""
                    val url = cursor.getString(2) ?: ""
                    val category = cursor.getString(3) ?: ""
                    // Dedupes by trimmed url, falling back to normalized name plus category.
                    val key = url.trim().ifEmpty { "${normalizeName(name)}|${normalizeName(category)}" }
                    if (key.isBlank() || !seen.add(key)) continue
                    // Skipping happens after the category test and the dedupe, so offset 30 skips
                    // the first 30 distinct matches, the same way listMovies counts pages.
                    if (skipped < offset) {
                        skipped++
                        continue
                    }
                    // A rating written with a decimal comma, such as "7,5", becomes 7.5; anything
                    // unparsable becomes null.
                    out.add(MovieItem(name, resolvePoster(cursor.getString(1)), url, category, cursor.getString(4).orEmpty().replace(",", ".").toFloatOrNull()))
                    // Reaching limit ends the scan early; use closes the cursor either way.
                    if (out.size >= limit) break
                }
            }
        } catch (_: Exception) {
        }

        return out
    }

    /**
     * Third-tier fallback that pages straight from the server, fetching each matched category in
     * turn until limit items are collected. skipped counts across all the categories, so offset
     * skips the earlier pages' items wherever they came from. seen is shared, so a URL already
     * taken from an earlier category is skipped.
     */
    private fun loadMoviesFromApi(s: String, offset: Int, limit: Int, match: CategoryMatch): List<MovieItem> {
        val creds = readCredentials() ?: return emptyList()
        val categories = matchCategories("movies", s, match)
        if (categories.isEmpty()) return emptyList()

        val out = ArrayList<MovieItem>(limit)
        val seen = HashSet<String>()
        var skipped = 0

        for (category in categories) {
            // Each matched category costs one request, with its id passed in the params map.
            val movies = fetchJsonArray("get_vod_streams", mapOf("category_id" to category.id))
            for (i in 0 until movies.length()) {
                val movie = movies.optJSONObject(i) ?: continue
                // stream_id may arrive as text or as a number. The text form is tried first, and a
                // value of zero or less skips the entry.
                val streamId = movie.optString("stream_id").trim().toIntOrNull() ?: movie.optInt("stream_id", 0)
                if (streamId <= 0) continue
                val name = firstNonBlank(movie.optString("title"), movie.optString("name"))
                if (name.isBlank()) continue
                val extension = movie.optString("container_extension", "mp4").trim().ifBlank { "mp4" }
                // A direct_source wins. Otherwise the URL is built from the stored credentials as
                // {host}/movie/{user}/{pass}/{stream_id}.{extension}, so stream 42 with extension
                // mkv ends in /42.mkv; a blank extension falls back to mp4.
                val url = movie.optString("direct_source").trim().ifBlank {
                    "${creds.first}/movie/${creds.second}/${creds.third}/$streamId.$extension"
                }
                if (url.isBlank() || !seen.add(url)) continue
                if (skipped < offset) {
                    skipped++
                    continue
                }
                // ImageUrls receives the host and this key order, with stream_icon first for
                // movies.
                val poster = ImageUrls.INSTANCE.findFirstImage(appContext, creds.first, movie,
                        listOf("stream_icon", "cover", "cover_big", "movie_image", "poster", "poster_path", "image", "thumbnail", "icon")
                )
                val rating = firstNonBlank(movie.optString("rating"), movie.optString("rating_5based")).replace(",", ".").toFloatOrNull()
                // The category name prefers the stream's own fields and falls back to the name of
                // the category that was requested.
                val categoryName = firstNonBlank(movie.optString("category_name"), movie.optString("category"), category.name)
                out.add(MovieItem(name, resolvePoster(poster), url, categoryName, rating))
                // Returns as soon as limit is reached, so later categories are not fetched.
                if (out.size >= limit) return out
            }
        }

        return out
    }

    /**
     * Series counterpart of loadMoviesFromDb. There is no url requirement, rows are deduped by
     * series_id or by normalized title plus category, and offset and limit apply after matching.
     */
    private fun loadSeriesFromDb(s: String, offset: Int, limit: Int, match: CategoryMatch): List<SeriesItem> {
        val db = dbHelper.readableDatabase
        val out = ArrayList<SeriesItem>(limit)
        val seen = HashSet<String>()
        var skipped = 0

        try {
            db.rawQuery("""
                SELECT serie,
                       CASE WHEN poster IS NOT NULL AND TRIM(poster)<>'' THEN poster ELSE logo END AS poster_final,
                       category,
                       series_id,
                       rating,
                       category_id,
                       category_ids
                FROM series
                WHERE serie IS NOT NULL AND TRIM(serie)<>''
                ORDER BY posicao ASC, serie COLLATE NOCASE
                """.trimIndent(), null).use { cursor ->
                while (cursor.moveToNext()) {
                    val matched = matchesCategory(
                        match,
                        cursor.getString(2),
                        cursor.getString(5),
                        cursor.getString(6)
                    )
                    if (!matched) continue
                    val serie = cursor.getString(0) ?: ""
                    val seriesId = cursor.getString(3) ?: ""
                    val category = cursor.getString(2) ?: ""
                    val key = seriesId.trim().ifEmpty { "${normalizeName(serie)}|${normalizeName(category)}" }
                    if (key.isBlank() || !seen.add(key)) continue
                    if (skipped < offset) {
                        skipped++
                        continue
                    }
                    out.add(SeriesItem(serie, resolvePoster(cursor.getString(1)), category, seriesId, cursor.getString(4).orEmpty().replace(",", ".").toFloatOrNull()))
                    if (out.size >= limit) break
                }
            }
        } catch (_: Exception) {
        }

        return out
    }

    /**
     * Series counterpart of loadMoviesFromApi. At most three matched categories are fetched with
     * get_series, offset and dedupe span all of them, and entries are kept even without a
     * series_id.
     */
    private fun loadSeriesFromApi(s: String, offset: Int, limit: Int, match: CategoryMatch): List<SeriesItem> {
        val creds = readCredentials() ?: return emptyList()
        val categories = matchCategories("series", s, match)
        if (categories.isEmpty()) return emptyList()

        val out = ArrayList<SeriesItem>(limit)
        val seen = HashSet<String>()
        var skipped = 0

        for (category in categories) {
            val series = fetchJsonArray("get_series", mapOf("category_id" to category.id))
            for (i in 0 until series.length()) {
                val item = series.optJSONObject(i) ?: continue
                val seriesId = item.optString("series_id").trim()
                val name = firstNonBlank(item.optString("title"), item.optString("name"))
                if (name.isBlank()) continue
                // Without a series_id the key is the normalized title plus the requested category
                // id, so a show without an id that is listed under two categories is kept once per
                // category.
                val key = if (seriesId.isNotEmpty()) seriesId else "${normalizeName(name)}|${category.id}"
                if (!seen.add(key)) continue
                if (skipped < offset) {
                    skipped++
                    continue
                }
                // Series try cover before stream_icon, the reverse of the movie order.
                val img = ImageUrls.INSTANCE.findFirstImage(appContext, creds.first, item,
                        listOf("cover", "stream_icon", "cover_big", "movie_image", "poster", "poster_path", "image", "thumbnail", "icon")
                )
                val rating = firstNonBlank(item.optString("rating"), item.optString("rating_5based")).replace(",", ".").toFloatOrNull()
                val categoryName = firstNonBlank(item.optString("category_name"), item.optString("category"), category.name)
                out.add(SeriesItem(name, resolvePoster(img), categoryName, seriesId, rating))
                if (out.size >= limit) return out
            }
        }

        return out
    }

    private fun createLiveChannel(name: String, logo: String, url: String, epg: String, category: String, streamId: Int): LiveChannel {
        return LiveChannel(name, logo, url, epg, category, streamId)
    }

    /**
     * Looks up an existing category_id for a name, first in the counts table and then in the order
     * table, case-insensitively and ignoring blank ids. Returns an empty string when neither has
     * one or both queries fail.
     */
    private fun findCategoryId(db: SQLiteDatabase, orderTable: String, countTable: String, name: String): String {
        val cleanName = name.trim()
        if (cleanName.isEmpty()) return ""
        try {
            db.rawQuery("SELECT category_id FROM $countTable WHERE category=? COLLATE NOCASE AND TRIM(COALESCE(category_id,''))<>'' LIMIT 1", arrayOf(cleanName)).use { cursor ->
                if (cursor.moveToFirst()) return cursor.getString(0)?.trim().orEmpty()
            }
        } catch (_: Exception) {
        }
        try {
            db.rawQuery("SELECT category_id FROM $orderTable WHERE nome=? COLLATE NOCASE AND TRIM(COALESCE(category_id,''))<>'' LIMIT 1", arrayOf(cleanName)).use { cursor ->
                if (cursor.moveToFirst()) return cursor.getString(0)?.trim().orEmpty()
            }
        } catch (_: Exception) {
        }
        return ""
    }

    /**
     * Runs inside the caller's transaction. It first copies each category name from the order
     * table onto source rows with a matching category_id, then rebuilds the counts table from the
     * source. Failures in either step are swallowed, so the caller's commit still goes ahead.
     */
    private fun rebuildCategoryCounts(db: SQLiteDatabase, source: String, orderTable: String, countTable: String) {
        try {
            // Only rows with a non-blank category_id that has an order-table entry with a
            // non-blank nome are rewritten; rows without such an entry keep their current name.
            db.execSQL("""
                UPDATE $source
                SET category = (
                    SELECT nome FROM $orderTable
                    WHERE $orderTable.category_id = $source.category_id
                    LIMIT 1
                )
                WHERE TRIM(COALESCE(category_id, '')) <> ''
                  AND EXISTS (
                    SELECT 1 FROM $orderTable
                    WHERE $orderTable.category_id = $source.category_id
                      AND TRIM(COALESCE(nome, '')) <> ''
                  )
                """.trimIndent())
        } catch (_: Exception) {
        }
        try {
            // The table is emptied first so that categories with no remaining rows disappear. The
            // INSERT then groups by trimmed name, counting rows and taking the lowest posicao,
            // with category_id taken from one row of each group.
            db.execSQL("DELETE FROM $countTable")
            db.execSQL("""
                INSERT OR REPLACE INTO $countTable(category, category_id, total, posicao)
                SELECT TRIM(COALESCE(category, '')) AS category,
                       COALESCE(NULLIF(category_id, ''), '') AS category_id,
                       COUNT(1) AS total,
                       MIN(COALESCE(posicao, 0)) AS posicao
                FROM $source
                WHERE TRIM(COALESCE(category, '')) <> ''
                GROUP BY TRIM(COALESCE(category, ''))
                HAVING total > 0
                """.trimIndent())
        } catch (_: Exception) {
        }
    }

    /**
     * Expands a category query into the names and ids it should match, using the counts table for
     * type. A row matches if its id equals any requested part, if its name equals the request
     * ignoring case, or if the normalized names are equal or one contains the other, with the
     * contained side at least 3 characters long. For "id:12|name:Ação", a row "Ação e Aventura"
     * matches by containment and a row with id 12 matches by id.
     */
    private fun resolveCategoryMatch(type: String, name: String): CategoryMatch {
        val query = parseCategoryQuery(name)
        val requestedId = query.first
        val requested = query.second.trim()
        // A blank name gives an empty match, even when an id was given, and buildCategoryFilter
        // turns that into "1=0".
        if (requested.isBlank()) return CategoryMatch(emptySet(), emptySet())

        val normalizedRequested = normalizeName(requested)
        // The candidates for id comparison are the list parts of the name, the whole name and the
        // parsed id.
        val requestedNames = parseCategoryNames(requested).toMutableSet()
        requestedNames.add(requested)
        if (requestedId.isNotBlank()) requestedNames.add(requestedId)
        val matchedNames = LinkedHashSet<String>()
        val matchedIds = LinkedHashSet<String>()
        val db = dbHelper.readableDatabase
        // Any other type leaves the table name empty. The query then fails and the error is
        // swallowed, so only the fallbacks below fill the match.
        val countTable = when (type) {
            "movies" -> "movie_category_counts"
            "series" -> "series_category_counts"
            "live" -> "live_category_counts"
            else -> ""
        }

        try {
            db.rawQuery("""
                SELECT DISTINCT category,
                       COALESCE(category_id, '') AS category_id
                FROM $countTable
                WHERE total > 0 AND TRIM(COALESCE(category, '')) <> ''
                """.trimIndent(), null).use { cursor ->
                while (cursor.moveToNext()) {
                    val name = cursor.getString(0)?.trim().orEmpty()
                    val id = cursor.getString(1)?.trim().orEmpty()
                    val normalizedDb = normalizeName(name)
                    val matchesById = id in requestedNames
                    val matchesByName = name.equals(requested, ignoreCase = true)
                        || normalizedDb == normalizedRequested
                        || (normalizedRequested.length >= 3 && normalizedDb.contains(normalizedRequested))
                        || (normalizedDb.length >= 3 && normalizedRequested.contains(normalizedDb))
                    if (matchesById || matchesByName) {
                        if (name.isNotBlank()) matchedNames.add(name)
                        if (id.isNotBlank()) matchedIds.add(id)
                    }
                }
            }
        } catch (_: Exception) {
        }

        // With no database hit the raw request is still used as a name, so an exact-name query can
        // match rows whose category is missing from the counts table.
        if (matchedNames.isEmpty()) matchedNames.add(requested)
        // Any requested part containing a digit is also treated as an id, so "12" or "id:12"
        // reaches category_id even when no counts row carries it; "Ação" does not.
        matchedIds.addAll(requestedNames.filter { it.any(Char::isDigit) })
        return CategoryMatch(matchedNames, matchedIds.filter { it.isNotBlank() }.toSet())
    }

    /**
     * Kotlin-side match for one row. The row's ids are its category_ids list plus category_id, and
     * any shared id matches at once. Otherwise names match when they are equal ignoring case,
     * equal after normalizeName, or when one normalized form contains the other and the contained
     * side has at least 4 characters, one more than resolveCategoryMatch requires.
     */
    private fun matchesCategory(match: CategoryMatch, name: String?, categoryId: String?, categoryIds: String?): Boolean {
        val item = name?.trim() ?: ""
        val id = categoryId?.trim() ?: ""
        val ids = parseCategoryNames(categoryIds ?: "").toMutableSet()
        if (id.isNotBlank()) ids.add(id)
        if (match.ids.isNotEmpty() && match.ids.any { it.isNotBlank() && it in ids }) return true
        if (match.names.isEmpty()) return false
        val normalizedItem = normalizeName(item)
        // A row whose name normalizes to nothing can only match by id.
        if (normalizedItem.isBlank()) return false
        return match.names.any {
            val raw = it.trim()
            val requestedName = normalizeName(raw)
            if (raw.isBlank() || requestedName.isBlank()) return@any false
            item.equals(raw, ignoreCase = true)
                    || normalizedItem == requestedName
                    || (requestedName.length >= 4 && normalizedItem.contains(requestedName))
                    || (normalizedItem.length >= 4 && requestedName.contains(normalizedItem))
        }
    }

    /**
     * Fetches the server's category list for "movies" or "series"; any other type returns an empty
     * list without a request. Entries missing an id or a name are dropped.
     */
    private fun loadCategories(type: String): List<RemoteCategory> {
        val action = when (type) {
            "movies" -> "get_vod_categories"
            "series" -> "get_series_categories"
            else -> return emptyList()
        }
        val json = fetchJsonArray(action)
        val out = ArrayList<RemoteCategory>()
        for (i in 0 until json.length()) {
            val item = json.optJSONObject(i) ?: continue
            val id = item.optString("category_id").trim()
            val name = item.optString("category_name").trim()
            if (id.isNotEmpty() && name.isNotEmpty()) out.add(RemoteCategory(id, name))
        }
        return out
    }

    /**
     * Creates the watched-episodes table on demand. UNIQUE(serie, season, episode) lets
     * markEpisodeWatched use CONFLICT_REPLACE to refresh watched_at instead of adding a second
     * row. Both isEpisodeWatched and markEpisodeWatched call this first.
     */
    private fun ensureWatchTable() {
        val db = dbHelper.writableDatabase
        db.execSQL("""
CREATE TABLE IF NOT EXISTS episodes_watched (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    serie TEXT NOT NULL,
    season INTEGER NOT NULL,
    episode INTEGER NOT NULL,
    watched_at INTEGER NOT NULL DEFAULT 0,
    UNIQUE(serie, season, episode)
)
""".trimIndent())
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_epswatched_serie ON episodes_watched(serie)")
    }

    /**
     * Chooses which server categories the API fallbacks fetch, in three passes. First come
     * categories whose id is in match.ids, in server order. Next come categories whose name
     * fuzzily matches the query under the 3-character containment rule. Last comes a placeholder
     * for each wanted id the server did not list, named after the query or "Categoria". After
     * dedupe by id only the first three are kept, which caps a fallback at three stream requests.
     */
    private fun matchCategories(type: String, categoryQuery: String, match: CategoryMatch): List<RemoteCategory> {
        val query = parseCategoryQuery(categoryQuery)
        val raw = query.second
        val normalized = normalizeName(raw)
        val wantedIds = LinkedHashSet<String>().apply {
            addAll(match.ids.filter { it.isNotBlank() })
        }
        val found = ArrayList<RemoteCategory>()
        val loaded = loadCategories(type)
        for (category in loaded) {
            if (category.id in wantedIds) {
                found.add(category)
            }
        }
        if (normalized.isNotBlank()) {
            for (category in loaded) {
                val candidate = normalizeName(category.name)
                if (category.name.equals(raw, ignoreCase = true)
                    || candidate == normalized
                    || (normalized.length >= 3 && candidate.contains(normalized))
                    || (candidate.length >= 3 && normalized.contains(candidate))) {
                    if (found.none { it.id == category.id }) found.add(category)
                }
            }
        }
        for (id in wantedIds) {
            if (found.none { it.id == id }) {
                // The placeholder still lets the stream request be sent for that id even though
                // the server's category list lacked it.
                found.add(RemoteCategory(id, if (raw.isBlank()) "Categoria" else raw))
            }
        }
        val dedupe = HashSet<String>()
        val result = ArrayList<RemoteCategory>()
        for (item in found) {
            if (dedupe.add(item.id)) result.add(item)
        }
        return result.take(3)
    }

    /**
     * Substring search on the category column across both tables, movies first and then series,
     * each sorted by title; the pattern is the upper-cased text between % signs. Movies are
     * deduped by normalized title and keep their raw logo. Series are deduped by series_id, or by
     * title plus category, and get a resolved poster with a logo fallback. The mixed results come
     * back as List<Any>.
     */
    fun searchByCategory(category: String): List<Any> {
        val db = dbHelper.readableDatabase
        val out = ArrayList<Any>()
        val pattern = "%" + category.uppercase(Locale.US) + "%"
        val seenMovies = HashSet<String>()
        val seenSeries = HashSet<String>()
        db.rawQuery("SELECT name, logo, url, category FROM movies WHERE UPPER(category) LIKE ? ORDER BY name COLLATE NOCASE", arrayOf(pattern)).use { cursor ->
            while (cursor.moveToNext()) {
                val name = cursor.getString(0) ?: ""
                val url = cursor.getString(2) ?: ""
                if (name.isBlank() || url.isBlank()) continue
                val key = normalizeName(name)
                if (seenMovies.add(key)) out.add(MovieItem(name, cursor.getString(1) ?: "", url, cursor.getString(3) ?: ""))
            }
        }
        db.rawQuery(
            """
                SELECT serie,
                       CASE WHEN poster IS NOT NULL AND TRIM(poster)<>'' THEN poster ELSE logo END AS poster_final,
                       category,
                       series_id,
                       rating
                FROM series
                WHERE UPPER(category) LIKE ?
                  AND serie IS NOT NULL AND TRIM(serie)<>''
                ORDER BY serie COLLATE NOCASE
                """.trimIndent(),
            arrayOf(pattern)
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val serie = cursor.getString(0) ?: ""
                val poster = resolvePoster(cursor.getString(1))
                val seriesCategory = cursor.getString(2) ?: ""
                val seriesId = cursor.getString(3) ?: ""
                val rating = cursor.getString(4).orEmpty().replace(",", ".").toFloatOrNull()
                if (serie.isBlank()) continue
                val key = seriesId.trim().ifEmpty { "${normalizeName(serie)}|${normalizeName(seriesCategory)}" }
                if (seenSeries.add(key)) out.add(SeriesItem(serie, poster, seriesCategory, seriesId, rating))
            }
        }
        return out
    }

    /**
     * Convenience wrapper. listMovies clamps the limit to 180, so at most 180 movies come back
     * despite the 1200 passed here.
     */
    fun loadMovies(categoryName: String): List<MovieItem> = listMovies(categoryName, 0, 1200)

    /**
     * Fetches live category names straight from the server, and is skipped in guest mode. Names
     * are trimmed, blanks are dropped and repeats removed while server order is kept. On any
     * failure the names collected so far are returned, and nothing is written to the database.
     */
    fun fetchLiveCategoriesRemote(): List<String> {
        if (GuestAccess.isGuestMode(appContext)) return emptyList()
        val out = ArrayList<String>()
        try {
            val host = prefs.getString("host", "") ?: ""
            val user = prefs.getString("user", "") ?: ""
            val pass = prefs.getString("pass", "") ?: ""
            if (host.isBlank() || user.isBlank() || pass.isBlank()) return emptyList()
            val url = URL(buildApiUrl(host, user, pass, "get_live_categories"))
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = 7000
            connection.readTimeout = 9000
            val raw = BufferedReader(InputStreamReader(connection.inputStream, Charsets.UTF_8), 8192).use { it.readText() }
            val json = JSONArray(raw)
            for (i in 0 until json.length()) {
                val name = json.getJSONObject(i).optString("category_name").trim()
                if (name.isNotEmpty() && !out.contains(name)) out.add(name)
            }
        } catch (_: Exception) {
        }
        return out
    }

    /**
     * Fetches VOD category names from the server. When any are found, it stores them with their
     * ids as the saved movie category order through saveCategoryOrder, which also clears every
     * cache. Unlike the live version, repeated names are kept in the returned list.
     */
    fun fetchMovieCategoriesRemote(): List<String> {
        if (GuestAccess.isGuestMode(appContext)) return emptyList()
        val out = ArrayList<String>()
        val orderPairs = ArrayList<Pair<String, String>>()
        try {
            val host = prefs.getString("host", "") ?: ""
            val user = prefs.getString("user", "") ?: ""
            val pass = prefs.getString("pass", "") ?: ""
            if (host.isBlank() || user.isBlank() || pass.isBlank()) return emptyList()
            val url = URL(buildApiUrl(host, user, pass, "get_vod_categories"))
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            val raw = BufferedReader(InputStreamReader(connection.inputStream, Charsets.UTF_8), 8192).use { it.readText() }
            val json = JSONArray(raw)
            for (i in 0 until json.length()) {
                val item = json.getJSONObject(i)
                val id = item.optString("category_id").trim()
                val name = item.optString("category_name").trim()
                if (name.isNotEmpty()) {
                    out.add(name)
                    orderPairs.add(id to name)
                }
            }
            // Order rows get positions 0, 1, 2 and so on in server order. The call sits inside the
            // try, so a failure it throws is swallowed along with the rest.
            if (orderPairs.isNotEmpty()) saveCategoryOrder("movie_categories_order", orderPairs)
        } catch (_: Exception) {
        }
        return out
    }

    /**
     * Guest mode delegates to the public playlist. Otherwise the list is served from the companion
     * field once it is non-empty. An empty result is stored but not treated as cached, so each
     * call retries the database until categories exist.
     */
    fun loadMovieCategories(): List<CategoryItem> {
        if (GuestAccess.isGuestMode(appContext)) return PublicM3uRepository.getPtMovieCategories(appContext)
        val cached = movieCategories
        if (!cached.isNullOrEmpty()) return cached
        val loaded = loadCategoryCounts("movie_category_counts", "movies", "name", true)
        movieCategories = loaded
        return loaded
    }

    fun loadMovieCategoryNames(): List<String> = loadMovieCategories().map { it.name }

    /**
     * Builds a newest-movies list. Every VOD stream from the server is sorted by its added value,
     * newest first, and each name is resolved against the local movies table through findMovie, so
     * only titles present locally are returned. It stops once wantedLimit distinct local titles
     * are found.
     */
    fun fetchMoviesRemote(wantedLimit: Int): List<MovieItem> {
        if (GuestAccess.isGuestMode(appContext)) return PublicM3uRepository.ptPageSlice(appContext, wantedLimit)
        val out = ArrayList<MovieItem>()
        try {
            val host = prefs.getString("host", "") ?: ""
            val user = prefs.getString("user", "") ?: ""
            val pass = prefs.getString("pass", "") ?: ""
            if (host.isBlank() || user.isBlank() || pass.isBlank()) return emptyList()
            val url = URL(buildApiUrl(host, user, pass, "get_vod_streams"))
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = 12000
            connection.readTimeout = 20000
            val raw = BufferedReader(InputStreamReader(connection.inputStream, Charsets.UTF_8), 8192).use { it.readText() }
            val array = JSONArray(raw)
            val pairs = ArrayList<Pair<Long, String>>()
            for (i in 0 until array.length()) {
                val obj = array.optJSONObject(i) ?: continue
                val name = obj.optString("name").trim()
                if (name.isEmpty() || name.lowercase(Locale.US).contains("legend")) continue
                val added = obj.optString("added").trim()
                // A missing or non-numeric added value becomes 0 and sorts last.
                val millis = added.toLongOrNull() ?: 0L
                pairs.add(millis to name)
            }
            // Newest first
            val sorted = pairs.sortedWith(compareByDescending<Pair<Long, String>> { it.first })
            val seen = HashSet<String>()
            for ((_, name) in sorted) {
                // findMovie does a substring match, so the local row may be a different title that
                // contains this name. Dedupe uses the local title, so two server names that
                // resolve to the same row yield one item.
                val item = findMovie(name) ?: continue
                val key = normalizeName(item.nome)
                if (seen.add(key)) {
                    out.add(item)
                    if (out.size >= wantedLimit) return out
                }
            }
            return out
        } catch (_: Exception) {
        }
        return out
    }

    /**
     * Series version of fetchMoviesRemote. It sorts newest first by last_modified, falling back to
     * added and then 0, and resolves names through findSeries against the local series table.
     */
    fun fetchSeriesRemote(wantedLimit: Int): List<SeriesItem> {
        if (GuestAccess.isGuestMode(appContext)) return emptyList()
        val out = ArrayList<SeriesItem>()
        try {
            val host = prefs.getString("host", "") ?: ""
            val user = prefs.getString("user", "") ?: ""
            val pass = prefs.getString("pass", "") ?: ""
            if (host.isBlank() || user.isBlank() || pass.isBlank()) return emptyList()
            val url = URL(buildApiUrl(host, user, pass, "get_series"))
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = 12000
            connection.readTimeout = 20000
            val raw = BufferedReader(InputStreamReader(connection.inputStream, Charsets.UTF_8), 8192).use { it.readText() }
            val array = JSONArray(raw)
            val pairs = ArrayList<Pair<Long, String>>()
            for (i in 0 until array.length()) {
                val obj = array.optJSONObject(i) ?: continue
                val name = obj.optString("name").trim()
                if (name.isEmpty()) continue
                val modified = obj.optString("last_modified").trim().toLongOrNull()
                    ?: obj.optString("added").trim().toLongOrNull()
                    ?: 0L
                pairs.add(modified to name)
            }
            // Most recently updated first
            val sorted = pairs.sortedWith(compareByDescending<Pair<Long, String>> { it.first })
            val seen = HashSet<String>()
            for ((_, name) in sorted) {
                val item = findSeries(name) ?: continue
                val key = normalizeName(item.serie)
                if (seen.add(key)) {
                    out.add(item)
                    if (out.size >= wantedLimit) return out
                }
            }
            return out
        } catch (_: Exception) {
        }
        return out
    }

    /**
     * Guest mode has no series. Otherwise listSeries clamps the 1200 down to 180.
     */
    fun loadSeries(categoryName: String): List<SeriesItem> {
        if (GuestAccess.isGuestMode(appContext)) return emptyList()
        return listSeries(categoryName, 0, 1200)
    }

    /**
     * Paged series list for a category query. An empty query gives an empty list. Otherwise
     * indexes are ensured, offset is floored at 0, limit is clamped to 1..180 and the cache is
     * checked. Then three tiers run in turn, each only if the previous one produced nothing: an
     * SQL filter from resolveCategoryMatch, the Kotlin scan in loadSeriesFromDb, and the server
     * through loadSeriesFromApi.
     */
    fun listSeries(categoryName: String, offset: Int, limit: Int): List<SeriesItem> {
        val rawQuery = categoryName.trim()
        if (rawQuery.isEmpty()) return emptyList()
        ensureIndexes()
        val safeOffset = offset.coerceAtLeast(0)
        val safeLimit = limit.coerceIn(1, 180)
        // The key holds the cache version, the lower-cased and the normalized query, the offset
        // and the limit. "Ação" at offset 0 and limit 30, with last_cache_update 5, gives
        // "category|23:5|ação|acao|0|30".
        val key = "category|${cacheVersion()}|${rawQuery.lowercase(Locale.ROOT)}|${normalizeName(rawQuery)}|$safeOffset|$safeLimit"
        getSeriesCached(key)?.let { return it }
        val db = dbHelper.readableDatabase
        val out = ArrayList<SeriesItem>(safeLimit)
        val seen = HashSet<String>()
        var skipped = 0
        // Resolved once and reused by the second and third tiers.
        val match = resolveCategoryMatch("series", rawQuery)
        val filter = buildCategoryFilter(match)
        try {
            db.rawQuery(
                """
                SELECT serie,
                       CASE WHEN poster IS NOT NULL AND TRIM(poster)<>'' THEN poster ELSE logo END AS poster_final,
                       category,
                       series_id,
                       rating
                FROM series
                WHERE ${filter.first} AND serie IS NOT NULL AND TRIM(serie)<>''
                ORDER BY posicao ASC, serie COLLATE NOCASE
                """.trimIndent(),
                filter.second
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    val serie = cursor.getString(0) ?: ""
                    if (serie.isBlank()) continue
                    val seriesId = cursor.getString(3) ?: ""
                    val category = cursor.getString(2) ?: ""
                    val dedupeKey = seriesId.trim().ifEmpty { "${normalizeName(serie)}|${normalizeName(category)}" }
                    if (dedupeKey.isBlank() || !seen.add(dedupeKey)) continue
                    // Offset counts distinct rows after dedupe, so offset 60 with limit 30 returns
                    // distinct rows 61 to 90.
                    if (skipped < safeOffset) {
                        skipped++
                        continue
                    }
                    out.add(SeriesItem(serie, resolvePoster(cursor.getString(1)), category, seriesId, cursor.getString(4).orEmpty().replace(",", ".").toFloatOrNull()))
                    if (out.size >= safeLimit) break
                }
            }
        } catch (_: Exception) {
        }

        // This runs only when the exact-name SQL filter found nothing, so a category can still be
        // reached through the looser Kotlin matching.
        if (out.isEmpty()) {
            out.addAll(loadSeriesFromDb(rawQuery, safeOffset, safeLimit, match))
        }
        if (out.isEmpty()) {
            out.addAll(loadSeriesFromApi(rawQuery, safeOffset, safeLimit, match))
        }
        val result = out.toList()
        // An empty page seen while a sync is running is not cached, so the next request tries
        // again once data arrives.
        if (shouldCache(result, safeOffset)) {
            putSeriesCached(key, result)
        }
        return result
    }

    /**
     * Exact-category series page. The SQL filter comes from buildCategoryIdFilter (id first, name
     * only when there is no id). There is no Kotlin-scan tier, and an empty result goes straight
     * to the server fallback. Cache keys start with category_exact, so they cannot collide with
     * listSeries keys.
     */
    fun findSeriesByCategoryExact(categoryId: String, categoryName: String, offset: Int, limit: Int): List<SeriesItem> {
        val id = categoryId.trim()
        val name = categoryName.trim()
        if (id.isEmpty() && name.isEmpty()) return emptyList()
        ensureIndexes()
        val safeOffset = offset.coerceAtLeast(0)
        val safeLimit = limit.coerceIn(1, 180)
        val key = "category_exact|${cacheVersion()}|id:$id|name:${normalizeName(name)}|$safeOffset|$safeLimit"
        getSeriesCached(key)?.let { return it }
        val db = dbHelper.readableDatabase
        val out = ArrayList<SeriesItem>(safeLimit)
        val seen = HashSet<String>()
        var skipped = 0
        val filter = buildCategoryIdFilter(id, name)
        try {
            db.rawQuery(
                """
                SELECT serie,
                       CASE WHEN poster IS NOT NULL AND TRIM(poster)<>'' THEN poster ELSE logo END AS poster_final,
                       category,
                       series_id,
                       rating
                FROM series
                WHERE ${filter.first} AND serie IS NOT NULL AND TRIM(serie)<>''
                ORDER BY posicao ASC, serie COLLATE NOCASE
                """.trimIndent(),
                filter.second
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    val serie = cursor.getString(0) ?: ""
                    if (serie.isBlank()) continue
                    val seriesId = cursor.getString(3) ?: ""
                    // A NULL category column is reported as the requested name.
                    val category = cursor.getString(2) ?: name
                    val dedupeKey = seriesId.trim().ifEmpty { "${normalizeName(serie)}|${normalizeName(category)}" }
                    if (dedupeKey.isBlank() || !seen.add(dedupeKey)) continue
                    if (skipped < safeOffset) {
                        skipped++
                        continue
                    }
                    out.add(SeriesItem(serie, resolvePoster(cursor.getString(1)), category, seriesId, cursor.getString(4).orEmpty().replace(",", ".").toFloatOrNull()))
                    if (out.size >= safeLimit) break
                }
            }
        } catch (_: Exception) {
        }
        if (out.isEmpty()) {
            // Encodes the request in the id:/name: form that parseCategoryQuery splits again
            // inside matchCategories. The match itself is built directly from the id and the name,
            // not through resolveCategoryMatch.
            val remoteKey = if (id.isNotBlank()) "id:$id|name:$name" else "name:$name"
            val remoteMatch = CategoryMatch(
                setOf(name).filter { it.isNotBlank() }.toSet(),
                setOf(id).filter { it.isNotBlank() }.toSet()
            )
            out.addAll(loadSeriesFromApi(remoteKey, safeOffset, safeLimit, remoteMatch))
        }
        val result = out.toList()
        if (shouldCache(result, safeOffset)) {
            putSeriesCached(key, result)
        }
        return result
    }

    /**
     * Compares serie exactly and case-sensitively. Season and episode are bound as text, which
     * SQLite compares against the INTEGER columns after applying their affinity.
     */
    fun isEpisodeWatched(serie: String, season: Int, episode: Int): Boolean {
        ensureWatchTable()
        val db = dbHelper.readableDatabase
        db.rawQuery(
            "SELECT 1 FROM episodes_watched WHERE serie=? AND season=? AND episode=? LIMIT 1",
            arrayOf(serie, season.toString(), episode.toString())
        ).use { c -> return c.moveToFirst() }
    }

    /**
     * Same caching rule as loadMovieCategories, aggregating over the serie column with no url
     * requirement. Guest mode has no series and returns an empty list.
     */
    fun loadSeriesCategories(): List<CategoryItem> {
        if (GuestAccess.isGuestMode(appContext)) return emptyList()
        val cached = seriesCategories
        if (!cached.isNullOrEmpty()) return cached
        val loaded = loadCategoryCounts("series_category_counts", "series", "serie", false)
        seriesCategories = loaded
        return loaded
    }

    fun loadSeriesCategoryNames(): List<String> = loadSeriesCategories().map { it.name }

    /**
     * Fetches series category names and saves them with their ids as series_categories_order,
     * clearing the caches. The saved order is replaced only after the whole list has been read; on
     * an earlier failure the names read so far are returned.
     */
    fun fetchSeriesCategoriesRemote(): List<String> {
        val out = ArrayList<String>()
        val orderPairs = ArrayList<Pair<String, String>>()
        try {
            val host = prefs.getString("host", "") ?: ""
            val user = prefs.getString("user", "") ?: ""
            val pass = prefs.getString("pass", "") ?: ""
            if (host.isBlank() || user.isBlank() || pass.isBlank()) return emptyList()
            val url = URL(buildApiUrl(host, user, pass, "get_series_categories"))
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            val raw = BufferedReader(InputStreamReader(connection.inputStream, Charsets.UTF_8), 8192).use { it.readText() }
            val json = JSONArray(raw)
            for (i in 0 until json.length()) {
                val item = json.getJSONObject(i)
                val id = item.optString("category_id").trim()
                val name = item.optString("category_name").trim()
                if (name.isNotEmpty()) {
                    out.add(name)
                    orderPairs.add(id to name)
                }
            }
            if (orderPairs.isNotEmpty()) saveCategoryOrder("series_categories_order", orderPairs)
        } catch (_: Exception) {
        }
        return out
    }

    /**
     * Records or refreshes one watched episode with the current time. The table's unique key makes
     * a repeated call update watched_at instead of duplicating the row.
     */
    fun markEpisodeWatched(serie: String, season: Int, episode: Int) {
        ensureWatchTable()
        val db = dbHelper.writableDatabase
        val values = ContentValues().apply {
            put("serie", serie)
            put("season", season)
            put("episode", episode)
            put("watched_at", System.currentTimeMillis())
        }
        db.insertWithOnConflict("episodes_watched", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Series entries are deleted by url or by nome, so key may be either; other types are deleted
     * by url only. The removal is then passed to ContinueSyncChecker, and any exception there is
     * ignored so the local delete stands.
     */
    fun removeContinueWatching(tipo: String, key: String) {
        val db = dbHelper.writableDatabase
        if (tipo.equals("series", ignoreCase = true)) {
            db.execSQL("DELETE FROM continue_watching WHERE tipo=? AND (url=? OR nome=?)", arrayOf(tipo, key, key))
        } else {
            db.execSQL("DELETE FROM continue_watching WHERE tipo=? AND url=?", arrayOf(tipo, key))
        }
        try {
            ContinueSyncChecker.instance.onSyncEvent(appContext, tipo, key)
        } catch (_: Exception) {
        }
    }

    /**
     * Follows the movie rule: guest mode uses the public categories. Otherwise it returns the
     * non-empty cached list, or else counts from live_category_counts, or else from live rows that
     * have a url.
     */
    fun loadLiveCategories(): List<CategoryItem> {
        if (GuestAccess.isGuestMode(appContext)) return PublicM3uRepository.getBrCategories(appContext)
        val cached = liveCategories
        if (!cached.isNullOrEmpty()) return cached
        val loaded = loadCategoryCounts("live_category_counts", "live", "name", true)
        liveCategories = loaded
        return loaded
    }

    fun loadLiveCategoryNames(): List<String> = loadLiveCategories().map { it.name }

    /**
     * Returns the most recently updated hero_cache row as (backdrop, logo), or null when the table
     * is empty or the query fails.
     */
    fun loadHero(): Pair<String?, String?>? {
        return try {
            val db = dbHelper.readableDatabase
            db.rawQuery("SELECT backdrop_path, logo_path FROM hero_cache ORDER BY updated_at DESC LIMIT 1", null).use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(0) to cursor.getString(1) else null
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Two-step lookup: an exact name ignoring case, then the shortest name containing the query,
     * so "Rede" prefers "Rede SP" over "Rede Sul HD". A blank query returns null, and guest mode
     * takes the first public match.
     */
    fun findLiveChannel(name: String): LiveChannel? {
        if (GuestAccess.isGuestMode(appContext)) return PublicM3uRepository.searchBrChannels(appContext, name).firstOrNull()
        val query = name.trim()
        if (query.isEmpty()) return null
        val db = dbHelper.readableDatabase
        db.rawQuery("SELECT name, logo, url, epg, category, stream_id FROM live WHERE name = ? COLLATE NOCASE LIMIT 1", arrayOf(query)).use { cursor ->
            if (cursor.moveToFirst()) return createLiveChannel(cursor.getString(0) ?: "", cursor.getString(1) ?: "", cursor.getString(2) ?: "", cursor.getString(3) ?: "", cursor.getString(4) ?: "", getIntSafe(cursor, 5))
        }
        db.rawQuery("SELECT name, logo, url, epg, category, stream_id FROM live WHERE name LIKE ? COLLATE NOCASE ORDER BY LENGTH(name) ASC LIMIT 1", arrayOf("%$query%")).use { cursor ->
            if (cursor.moveToFirst()) return createLiveChannel(cursor.getString(0) ?: "", cursor.getString(1) ?: "", cursor.getString(2) ?: "", cursor.getString(3) ?: "", cursor.getString(4) ?: "", getIntSafe(cursor, 5))
        }
        return null
    }

    /**
     * Exact url lookup. Blank input returns null, and guest mode asks the public playlist.
     */
    fun findLiveChannelByUrl(url: String): LiveChannel? {
        if (GuestAccess.isGuestMode(appContext)) return PublicM3uRepository.getChannel(appContext, url)
        val value = url.trim()
        if (value.isEmpty()) return null
        val db = dbHelper.readableDatabase
        db.rawQuery("SELECT name, logo, url, epg, category, stream_id FROM live WHERE url = ? LIMIT 1", arrayOf(value)).use { cursor ->
            if (cursor.moveToFirst()) return createLiveChannel(cursor.getString(0) ?: "", cursor.getString(1) ?: "", cursor.getString(2) ?: "", cursor.getString(3) ?: "", cursor.getString(4) ?: "", getIntSafe(cursor, 5))
        }
        return null
    }

    /**
     * Returns the first movie whose name contains the query, in whatever order SQLite returns
     * rows. A blank query becomes "%%" and matches any row. If that first row has a blank name or
     * url the result is null; the next row is not tried.
     */
    fun findMovie(name: String): MovieItem? {
        if (GuestAccess.isGuestMode(appContext)) return PublicM3uRepository.getPtMovie(appContext, name)
        val query = name.trim()
        val db = dbHelper.readableDatabase
        db.rawQuery("SELECT name, logo, url, category FROM movies WHERE name LIKE ? COLLATE NOCASE LIMIT 1", arrayOf("%$query%")).use { cursor ->
            if (cursor.moveToFirst()) {
                val itemName = cursor.getString(0) ?: ""
                val poster = cursor.getString(1) ?: ""
                val url = cursor.getString(2) ?: ""
                val category = cursor.getString(3) ?: ""
                if (itemName.isNotBlank() && url.isNotBlank()) {
                    return MovieItem(itemName, resolvePoster(poster), url, category)
                }
            }
        }
        return null
    }

    /**
     * Exact, case-sensitive name lookup of the raw poster column. Unlike the list methods, the
     * value is not passed through resolvePoster, and no match gives an empty string.
     */
    fun findMoviePoster(name: String): String {
        val db = dbHelper.readableDatabase
        db.rawQuery("SELECT poster FROM movies WHERE name=? LIMIT 1", arrayOf(name)).use { cursor ->
            return if (cursor.moveToFirst()) cursor.getString(0) ?: "" else ""
        }
    }

    /**
     * Like findMovie, but for series: the first substring match with its poster resolved;
     * series_id and rating are not filled. Guest mode returns null.
     */
    fun findSeries(name: String): SeriesItem? {
        if (GuestAccess.isGuestMode(appContext)) return null
        val query = name.trim()
        val db = dbHelper.readableDatabase
        db.rawQuery("SELECT serie, poster, category FROM series WHERE serie LIKE ? COLLATE NOCASE LIMIT 1", arrayOf("%$query%")).use { cursor ->
            if (cursor.moveToFirst()) {
                val serie = cursor.getString(0) ?: ""
                val poster = cursor.getString(1) ?: ""
                val category = cursor.getString(2) ?: ""
                if (serie.isNotBlank()) {
                    return SeriesItem(serie, resolvePoster(poster), category)
                }
            }
        }
        return null
    }

    /**
     * Tries three lookups in order: the exact title, a substring match among rows with an id, then
     * a scan of up to 5000 rows comparing normalized titles where either contains the other.
     * Returns an empty string when all fail or the query normalizes to nothing.
     */
    fun findSeriesId(name: String): String {
        val db = dbHelper.readableDatabase
        val query = name.trim()
        if (query.isEmpty()) return ""
        db.rawQuery("SELECT series_id FROM series WHERE serie=? LIMIT 1", arrayOf(query)).use { cursor ->
            if (cursor.moveToFirst()) {
                val value = cursor.getString(0) ?: ""
                if (value.isNotBlank()) return value
            }
        }
        db.rawQuery("SELECT series_id FROM series WHERE serie LIKE ? COLLATE NOCASE AND series_id IS NOT NULL AND TRIM(series_id)<>'' LIMIT 1", arrayOf("%$query%")).use { cursor ->
            if (cursor.moveToFirst()) {
                val value = cursor.getString(0) ?: ""
                if (value.isNotBlank()) return value
            }
        }
        val normalized = normalizeName(query)
        if (normalized.isBlank()) return ""
        // Containment runs both ways, so a short query such as "dark" can match a longer title and
        // a long query can match a short title inside it. The first hit in table order wins.
        db.rawQuery("SELECT series_id, serie FROM series WHERE series_id IS NOT NULL AND TRIM(series_id)<>'' LIMIT 5000", null).use { cursor ->
            while (cursor.moveToNext()) {
                val sid = cursor.getString(0).orEmpty()
                val serie = cursor.getString(1).orEmpty()
                val normalizedSerie = normalizeName(serie)
                if (normalizedSerie.isNotBlank() &&
                    (normalizedSerie == normalized || normalizedSerie.contains(normalized) || normalized.contains(normalizedSerie))) {
                    return sid
                }
            }
        }
        return ""
    }

    fun findSeriesPoster(serie: String): String {
        val db = dbHelper.readableDatabase
        db.rawQuery("SELECT poster FROM series WHERE serie=? LIMIT 1", arrayOf(serie)).use { cursor ->
            return if (cursor.moveToFirst()) cursor.getString(0) ?: "" else ""
        }
    }

    /**
     * Episodes of one series, found by exact title and ordered by season and then episode. Rows
     * without a url are skipped, and the logo column serves as the poster.
     */
    fun loadEpisodes(serie: String): List<EpisodeItem> {
        val db = dbHelper.readableDatabase
        val out = mutableListOf<EpisodeItem>()
        db.rawQuery(
            """
                SELECT season, episode, url, logo, title
                FROM episodes
                WHERE serie=?
                ORDER BY season ASC, episode ASC
                """.trimIndent(),
            arrayOf(serie)
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val season = cursor.getInt(0)
                val episode = cursor.getInt(1)
                val url = cursor.getString(2).orEmpty()
                val poster = cursor.getString(3).orEmpty()
                if (url.isNotBlank()) out.add(EpisodeItem(season, episode, url, poster, cursor.getString(4).orEmpty()))
            }
        }
        return out
    }

    /**
     * Movie counterpart of listSeries, with the same clamping, cache key format and three tiers,
     * except that every row must have a non-blank name and url. Guest mode pages the public
     * playlist by group instead.
     */
    fun listMovies(categoryName: String, offset: Int, limit: Int): List<MovieItem> {
        if (GuestAccess.isGuestMode(appContext)) return PublicM3uRepository.getPtPagedByGroup(appContext, categoryName, offset, limit)
        val rawQuery = categoryName.trim()
        if (rawQuery.isEmpty()) return emptyList()
        ensureIndexes()
        val safeOffset = offset.coerceAtLeast(0)
        val safeLimit = limit.coerceIn(1, 180)
        // Same key format as listSeries, but stored in the separate movie cache.
        val key = "category|${cacheVersion()}|${rawQuery.lowercase(Locale.ROOT)}|${normalizeName(rawQuery)}|$safeOffset|$safeLimit"
        getMovieCached(key)?.let { return it }
        val db = dbHelper.readableDatabase
        val out = ArrayList<MovieItem>(safeLimit)
        val seen = HashSet<String>()
        var skipped = 0
        val match = resolveCategoryMatch("movies", rawQuery)
        val filter = buildCategoryFilter(match)
        try {
            db.rawQuery(
                """
                SELECT name,
                       CASE WHEN poster IS NOT NULL AND TRIM(poster)<>'' THEN poster ELSE logo END AS poster_final,
                       url,
                       category,
                       rating
                FROM movies
                WHERE ${filter.first} AND name IS NOT NULL AND TRIM(name)<>'' AND url IS NOT NULL AND TRIM(url)<>''
                ORDER BY posicao ASC, name COLLATE NOCASE
                """.trimIndent(),
                filter.second
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    val name = cursor.getString(0) ?: ""
                    val url = cursor.getString(2) ?: ""
                    if (name.isBlank() || url.isBlank()) continue
                    val category = cursor.getString(3) ?: ""
                    val dedupeKey = url.trim().ifEmpty { "${normalizeName(name)}|${normalizeName(category)}" }
                    if (dedupeKey.isBlank() || !seen.add(dedupeKey)) continue
                    if (skipped < safeOffset) {
                        skipped++
                        continue
                    }
                    out.add(MovieItem(name, resolvePoster(cursor.getString(1)), url, category, cursor.getString(4).orEmpty().replace(",", ".").toFloatOrNull()))
                    if (out.size >= safeLimit) break
                }
            }
        } catch (_: Exception) {
        }

        // Second and third tiers reuse match and run only when the SQL filter produced nothing.
        if (out.isEmpty()) {
            out.addAll(loadMoviesFromDb(rawQuery, safeOffset, safeLimit, match))
        }
        if (out.isEmpty()) {
            out.addAll(loadMoviesFromApi(rawQuery, safeOffset, safeLimit, match))
        }
        val result = out.toList()
        if (shouldCache(result, safeOffset)) {
            putMovieCached(key, result)
        }
        return result
    }

    /**
     * Movie counterpart of findSeriesByCategoryExact: the exact id-or-name filter, then the server
     * fallback, with keys prefixed category_exact.
     */
    fun findMoviesByCategoryExact(categoryId: String, categoryName: String, offset: Int, limit: Int): List<MovieItem> {
        if (GuestAccess.isGuestMode(appContext)) return PublicM3uRepository.getPtPagedByGroup(appContext, categoryName, offset, limit)
        val id = categoryId.trim()
        val name = categoryName.trim()
        if (id.isEmpty() && name.isEmpty()) return emptyList()
        ensureIndexes()
        val safeOffset = offset.coerceAtLeast(0)
        val safeLimit = limit.coerceIn(1, 180)
        val key = "category_exact|${cacheVersion()}|id:$id|name:${normalizeName(name)}|$safeOffset|$safeLimit"
        getMovieCached(key)?.let { return it }
        val db = dbHelper.readableDatabase
        val out = ArrayList<MovieItem>(safeLimit)
        val seen = HashSet<String>()
        var skipped = 0
        val filter = buildCategoryIdFilter(id, name)
        try {
            db.rawQuery(
                """
                SELECT name,
                       CASE WHEN poster IS NOT NULL AND TRIM(poster)<>'' THEN poster ELSE logo END AS poster_final,
                       url,
                       category,
                       rating
                FROM movies
                WHERE ${filter.first} AND name IS NOT NULL AND TRIM(name)<>'' AND url IS NOT NULL AND TRIM(url)<>''
                ORDER BY posicao ASC, name COLLATE NOCASE
                """.trimIndent(),
                filter.second
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    val movieName = cursor.getString(0) ?: ""
                    val url = cursor.getString(2) ?: ""
                    if (movieName.isBlank() || url.isBlank()) continue
                    // A NULL category column is reported as the requested name.
                    val category = cursor.getString(3) ?: name
                    val dedupeKey = url.trim().ifEmpty { "${normalizeName(movieName)}|${normalizeName(category)}" }
                    if (dedupeKey.isBlank() || !seen.add(dedupeKey)) continue
                    if (skipped < safeOffset) {
                        skipped++
                        continue
                    }
                    out.add(MovieItem(movieName, resolvePoster(cursor.getString(1)), url, category, cursor.getString(4).orEmpty().replace(",", ".").toFloatOrNull()))
                    if (out.size >= safeLimit) break
                }
            }
        } catch (_: Exception) {
        }
        if (out.isEmpty()) {
            val remoteKey = if (id.isNotBlank()) "id:$id|name:$name" else "name:$name"
            val remoteMatch = CategoryMatch(
                setOf(name).filter { it.isNotBlank() }.toSet(),
                setOf(id).filter { it.isNotBlank() }.toSet()
            )
            out.addAll(loadMoviesFromApi(remoteKey, safeOffset, safeLimit, remoteMatch))
        }
        val result = out.toList()
        if (shouldCache(result, safeOffset)) {
            putMovieCached(key, result)
        }
        return result
    }

    /**
     * Continue-watching movies, most recent first, one per normalized title, so two entries with
     * the same title but different urls appear once. The logo is returned as stored.
     */
    fun loadContinueMovies(): List<MovieItem> {
        val db = dbHelper.readableDatabase
        val out = mutableListOf<MovieItem>()
        val seen = HashSet<String>()
        db.rawQuery(
            """
                SELECT nome, logo, url, category
                FROM continue_watching
                WHERE tipo='movie'
                ORDER BY last_watched DESC
                """.trimIndent(),
            null
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val name = cursor.getString(0).orEmpty()
                val url = cursor.getString(2).orEmpty()
                val category = cursor.getString(3).orEmpty()
                if (name.isBlank() || url.isBlank()) continue
                val key = normalizeName(name)
                if (seen.add(key)) out.add(MovieItem(name, cursor.getString(1) ?: "", url, category))
            }
        }
        return out
    }

    /**
     * Movie favorites, newest first by criado_em, deduped by normalized title. Rows without a name
     * or url are skipped.
     */
    fun loadMovieFavorites(): List<MovieItem> {
        val db = dbHelper.readableDatabase
        val out = mutableListOf<MovieItem>()
        val seen = HashSet<String>()
        db.rawQuery("SELECT nome, logo, url, category FROM favorites WHERE tipo='movie' ORDER BY criado_em DESC", null).use { cursor ->
            while (cursor.moveToNext()) {
                val name = cursor.getString(0).orEmpty()
                val url = cursor.getString(2).orEmpty()
                if (name.isBlank() || url.isBlank()) continue
                val key = normalizeName(name)
                if (seen.add(key)) out.add(MovieItem(name, cursor.getString(1) ?: "", url, cursor.getString(3) ?: ""))
            }
        }
        return out
    }

    /**
     * Reads up to 1200 rows whose name contains the query, sorted by title; dedupe by normalized
     * title can leave fewer. Guest mode searches the public playlist with the same cap.
     */
    fun searchMovies(name: String): List<MovieItem> {
        if (GuestAccess.isGuestMode(appContext)) return PublicM3uRepository.searchPtMovies(appContext, name, 0, 1200)
        val query = name.trim()
        val db = dbHelper.readableDatabase
        val out = mutableListOf<MovieItem>()
        val seen = HashSet<String>()
        db.rawQuery(
            """
                SELECT name, logo, url, category
                FROM movies
                WHERE name LIKE ? COLLATE NOCASE
                ORDER BY name COLLATE NOCASE
                LIMIT 1200
                """.trimIndent(),
            arrayOf("%$query%")
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val itemName = cursor.getString(0).orEmpty()
                val poster = cursor.getString(1).orEmpty()
                val url = cursor.getString(2).orEmpty()
                val category = cursor.getString(3).orEmpty()
                if (itemName.isBlank() || url.isBlank()) continue
                val key = normalizeName(itemName)
                if (seen.add(key)) out.add(MovieItem(itemName, resolvePoster(poster), url, category))
            }
        }
        return out
    }

    /**
     * Paged title search. Offset is floored at 0, limit is clamped to 1..180, and rows are deduped
     * by url before the offset is applied. Database errors are not caught here.
     */
    fun searchMoviesPaged(name: String, offset: Int, limit: Int): List<MovieItem> {
        if (GuestAccess.isGuestMode(appContext)) return PublicM3uRepository.searchPtMovies(appContext, name, offset, limit)
        val query = name.trim()
        if (query.isEmpty()) return emptyList()
        ensureIndexes()

        val safeOffset = offset.coerceAtLeast(0)
        val safeLimit = limit.coerceIn(1, 180)
        // The raw trimmed query goes into the key, so "Dark" and "dark" are cached separately.
        val key = "search|${cacheVersion()}|$query|$safeOffset|$safeLimit"
        getMovieCached(key)?.let { return it }

        val db = dbHelper.readableDatabase
        val out = ArrayList<MovieItem>(safeLimit)
        val seen = HashSet<String>()
        var skipped = 0

        db.rawQuery(
            """
                SELECT name, logo, url, category
                FROM movies
                WHERE name LIKE ? COLLATE NOCASE
                  AND name IS NOT NULL AND TRIM(name)<>''
                  AND url IS NOT NULL AND TRIM(url)<>''
                ORDER BY name COLLATE NOCASE
                """.trimIndent(),
            arrayOf("%$query%")
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val movieName = cursor.getString(0) ?: ""
                val url = cursor.getString(2) ?: ""
                if (movieName.isBlank() || url.isBlank()) continue
                val category = cursor.getString(3) ?: ""
                val movieKey = url.trim().ifEmpty { "${normalizeName(movieName)}|${normalizeName(category)}" }
                if (movieKey.isBlank() || !seen.add(movieKey)) continue
                if (skipped < safeOffset) {
                    skipped++
                    continue
                }
                out.add(MovieItem(movieName, resolvePoster(cursor.getString(1)), url, category))
                if (out.size >= safeLimit) break
            }
        }

        val result = out.toList()
        // Search pages are cached even when empty, unlike category pages.
        putMovieCached(key, result)
        return result
    }

    /**
     * Up to limit random rows. Dedupe by normalized title and skipping rows without a name or url
     * can leave fewer, and any failure returns an empty list.
     */
    fun randomMovies(limit: Int): List<MovieItem> {
        if (GuestAccess.isGuestMode(appContext)) return PublicM3uRepository.ptPage(appContext, limit)
        return try {
            val db = dbHelper.readableDatabase
            val out = ArrayList<MovieItem>(limit)
            val seen = HashSet<String>()
            db.rawQuery(
                """
                SELECT name, logo, url, category
                FROM movies
                ORDER BY RANDOM()
                LIMIT ?
                """.trimIndent(),
                arrayOf(limit.toString())
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    val name = cursor.getString(0).orEmpty()
                    val url = cursor.getString(2).orEmpty()
                    if (name.isBlank() || url.isBlank()) continue
                    val poster = cursor.getString(1).orEmpty()
                    val category = cursor.getString(3).orEmpty()
                    val key = normalizeName(name)
                    if (seen.add(key)) out.add(MovieItem(name, resolvePoster(poster), url, category))
                }
            }
            out
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * Continue-watching series, most recent first, one per normalized title, with the logo as
     * stored.
     */
    fun loadContinueSeries(): List<SeriesItem> {
        val db = dbHelper.readableDatabase
        val out = mutableListOf<SeriesItem>()
        val seen = HashSet<String>()
        db.rawQuery(
            """
                SELECT nome, logo, category
                FROM continue_watching
                WHERE tipo='series'
                ORDER BY last_watched DESC
                """.trimIndent(),
            null
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val serie = cursor.getString(0).orEmpty()
                val category = cursor.getString(2).orEmpty()
                if (serie.isBlank()) continue
                val key = normalizeName(serie)
                if (seen.add(key)) out.add(SeriesItem(serie, cursor.getString(1) ?: "", category))
            }
        }
        return out
    }

    /**
     * Series favorites sorted by name, one per normalized title.
     */
    fun loadSeriesFavorites(): List<SeriesItem> {
        val db = dbHelper.readableDatabase
        val out = mutableListOf<SeriesItem>()
        val seen = HashSet<String>()
        db.rawQuery("SELECT nome, logo, category FROM favorites WHERE tipo='series' ORDER BY nome COLLATE NOCASE", null).use { cursor ->
            while (cursor.moveToNext()) {
                val serie = cursor.getString(0).orEmpty()
                val key = normalizeName(serie)
                if (seen.add(key)) out.add(SeriesItem(serie, cursor.getString(1) ?: "", cursor.getString(2) ?: ""))
            }
        }
        return out
    }

    /**
     * Up to 1200 series whose title contains the query. Posters fall back to logo and are
     * resolved, and dedupe uses series_id or title plus category.
     */
    fun searchSeries(name: String): List<SeriesItem> {
        val query = name.trim()
        val db = dbHelper.readableDatabase
        val out = mutableListOf<SeriesItem>()
        val seen = HashSet<String>()
        db.rawQuery(
            """
                SELECT serie,
                       CASE WHEN poster IS NOT NULL AND TRIM(poster)<>'' THEN poster ELSE logo END AS poster_final,
                       category,
                       series_id,
                       rating
                FROM series
                WHERE serie LIKE ? COLLATE NOCASE
                  AND serie IS NOT NULL AND TRIM(serie)<>''
                ORDER BY serie COLLATE NOCASE
                LIMIT 1200
                """.trimIndent(),
            arrayOf("%$query%")
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val serie = cursor.getString(0).orEmpty()
                val poster = resolvePoster(cursor.getString(1))
                val category = cursor.getString(2).orEmpty()
                val seriesId = cursor.getString(3).orEmpty()
                val rating = cursor.getString(4).orEmpty().replace(",", ".").toFloatOrNull()
                if (serie.isBlank()) continue
                val key = seriesId.trim().ifEmpty { "${normalizeName(serie)}|${normalizeName(category)}" }
                if (seen.add(key)) out.add(SeriesItem(serie, poster, category, seriesId, rating))
            }
        }
        return out
    }

    /**
     * Paged series search with the same clamping, dedupe-before-offset order and unconditional
     * caching as searchMoviesPaged.
     */
    fun searchSeriesPaged(name: String, offset: Int, limit: Int): List<SeriesItem> {
        val query = name.trim()
        if (query.isEmpty()) return emptyList()
        ensureIndexes()

        val safeOffset = offset.coerceAtLeast(0)
        val safeLimit = limit.coerceIn(1, 180)
        val key = "search|${cacheVersion()}|$query|$safeOffset|$safeLimit"
        getSeriesCached(key)?.let { return it }

        val db = dbHelper.readableDatabase
        val out = ArrayList<SeriesItem>(safeLimit)
        val seen = HashSet<String>()
        var skipped = 0

        db.rawQuery(
            """
                SELECT serie,
                       CASE WHEN poster IS NOT NULL AND TRIM(poster)<>'' THEN poster ELSE logo END AS poster_final,
                       category,
                       series_id,
                       rating
                FROM series
                WHERE serie LIKE ? COLLATE NOCASE
                  AND serie IS NOT NULL AND TRIM(serie)<>''
                ORDER BY serie COLLATE NOCASE
                """.trimIndent(),
            arrayOf("%$query%")
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val serie = cursor.getString(0).orEmpty()
                if (serie.isBlank()) continue
                val seriesId = cursor.getString(3).orEmpty()
                val category = cursor.getString(2).orEmpty()
                val seriesKey = seriesId.trim().ifEmpty { "${normalizeName(serie)}|${normalizeName(category)}" }
                if (seriesKey.isBlank() || !seen.add(seriesKey)) continue
                if (skipped < safeOffset) {
                    skipped++
                    continue
                }
                out.add(SeriesItem(serie, resolvePoster(cursor.getString(1)), category, seriesId, cursor.getString(4).orEmpty().replace(",", ".").toFloatOrNull()))
                if (out.size >= safeLimit) break
            }
        }

        val result = out.toList()
        putSeriesCached(key, result)
        return result
    }

    /**
     * Random series like randomMovies, but the poster column is used without the logo fallback.
     * Guest mode returns an empty list.
     */
    fun randomSeries(limit: Int): List<SeriesItem> {
        if (GuestAccess.isGuestMode(appContext)) return emptyList()
        return try {
            val db = dbHelper.readableDatabase
            val out = ArrayList<SeriesItem>(limit)
            val seen = HashSet<String>()
            db.rawQuery(
                """
                SELECT serie, poster, category
                FROM series
                ORDER BY RANDOM()
                LIMIT ?
                """.trimIndent(),
                arrayOf(limit.toString())
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    val serie = cursor.getString(0).orEmpty()
                    if (serie.isBlank()) continue
                    val poster = cursor.getString(1).orEmpty()
                    val category = cursor.getString(2).orEmpty()
                    val key = normalizeName(serie)
                    if (seen.add(key)) out.add(SeriesItem(serie, resolvePoster(poster), category))
                }
            }
            out
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * Replaces a whole order table with the given (id, name) pairs, each stored at its index in
     * the list. The table and its category_id column are created if missing. The DELETE and the
     * INSERTs share one transaction; any failure skips setTransactionSuccessful, so endTransaction
     * rolls back and the previous order remains.
     */
    private fun saveCategoryOrder(table: String, names: List<Pair<String, String>>) {
        if (names.isEmpty()) return
        val db = dbHelper.writableDatabase
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS $table (
                nome TEXT PRIMARY KEY,
                category_id TEXT DEFAULT '',
                posicao INTEGER
            )
        """.trimIndent())
        // Adding a column that already exists throws, and that error is ignored; the statement
        // adds category_id to tables that lack it.
        try { db.execSQL("ALTER TABLE $table ADD COLUMN category_id TEXT DEFAULT ''") } catch (_: Exception) { }
        db.beginTransaction()
        try {
            db.execSQL("DELETE FROM $table")
            // Positions come from the original index, so blank names leave gaps: [("7","Ação"),
            // ("",""), ("3","Drama")] stores Ação at 0 and Drama at 2. A repeated name keeps its
            // last position through INSERT OR REPLACE.
            names.forEachIndexed { index, entry ->
                val id = entry.first.trim()
                val name = entry.second.trim()
                if (name.isNotEmpty()) db.execSQL("INSERT OR REPLACE INTO $table(nome,category_id,posicao) VALUES(?,?,?)", arrayOf(name, id, index))
            }
            db.setTransactionSuccessful()
            // Clears every cached list and page so the new order is used next time.
            clear()
        } catch (_: Exception) {
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Saves a user-chosen movie category order by name, keeping each name's known category_id, and
     * rebuilds movie_category_counts from it, all in one transaction. Unlike saveCategoryOrder,
     * exceptions here propagate after the rollback.
     */
    fun saveMovieCategoryOrder(names: List<String>) {
        val db = dbHelper.writableDatabase
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS movie_categories_order (
                nome TEXT PRIMARY KEY,
                category_id TEXT DEFAULT '',
                posicao INTEGER
            )
        """.trimIndent())
        try { db.execSQL("ALTER TABLE movie_categories_order ADD COLUMN category_id TEXT DEFAULT ''") } catch (_: Exception) { }
        db.beginTransaction()
        try {
            // Ids are looked up before the DELETE below because findCategoryId also reads
            // movie_categories_order, which is empty afterwards.
            val ids = HashMap<String, String>()
            names.forEach { raw ->
                val name = raw.trim()
                if (name.isNotEmpty()) ids[name] = findCategoryId(db, "movie_categories_order", "movie_category_counts", name)
            }
            db.execSQL("DELETE FROM movie_categories_order")
            names.forEachIndexed { index, category ->
                val name = category.trim()
                if (name.isNotEmpty()) db.execSQL("INSERT OR REPLACE INTO movie_categories_order(nome,category_id,posicao) VALUES(?,?,?)", arrayOf(name, ids[name].orEmpty(), index))
            }
            // Rebuilding inside the same transaction commits the renamed categories and the new
            // counts together with the order.
            rebuildCategoryCounts(db, "movies", "movie_categories_order", "movie_category_counts")
            db.setTransactionSuccessful()
            clear()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Series version of saveMovieCategoryOrder, working on series_categories_order and
     * series_category_counts, with the id lookup done before the DELETE for the same reason.
     */
    fun saveSeriesCategoryOrder(names: List<String>) {
        val db = dbHelper.writableDatabase
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS series_categories_order (
                nome TEXT PRIMARY KEY,
                category_id TEXT DEFAULT '',
                posicao INTEGER
            )
        """.trimIndent())
        try { db.execSQL("ALTER TABLE series_categories_order ADD COLUMN category_id TEXT DEFAULT ''") } catch (_: Exception) { }
        db.beginTransaction()
        try {
            val ids = HashMap<String, String>()
            names.forEach { raw ->
                val name = raw.trim()
                if (name.isNotEmpty()) ids[name] = findCategoryId(db, "series_categories_order", "series_category_counts", name)
            }
            db.execSQL("DELETE FROM series_categories_order")
            names.forEachIndexed { index, category ->
                val name = category.trim()
                if (name.isNotEmpty()) {
                    db.execSQL("INSERT OR REPLACE INTO series_categories_order(nome,category_id,posicao) VALUES(?,?,?)", arrayOf(name, ids[name].orEmpty(), index))
                }
            }
            rebuildCategoryCounts(db, "series", "series_categories_order", "series_category_counts")
            db.setTransactionSuccessful()
            clear()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Live version of saveMovieCategoryOrder, working on live_categories_order and
     * live_category_counts.
     */
    fun saveLiveCategoryOrder(names: List<String>) {
        val db = dbHelper.writableDatabase
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS live_categories_order (
                nome TEXT PRIMARY KEY,
                category_id TEXT DEFAULT '',
                posicao INTEGER
            )
        """.trimIndent())
        try { db.execSQL("ALTER TABLE live_categories_order ADD COLUMN category_id TEXT DEFAULT ''") } catch (_: Exception) { }
        db.beginTransaction()
        try {
            val ids = HashMap<String, String>()
            names.forEach { raw ->
                val name = raw.trim()
                if (name.isNotEmpty()) ids[name] = findCategoryId(db, "live_categories_order", "live_category_counts", name)
            }
            db.execSQL("DELETE FROM live_categories_order")
            names.forEachIndexed { index, category ->
                val name = category.trim()
                if (name.isNotEmpty()) db.execSQL("INSERT OR REPLACE INTO live_categories_order(nome,category_id,posicao) VALUES(?,?,?)", arrayOf(name, ids[name].orEmpty(), index))
            }
            rebuildCategoryCounts(db, "live", "live_categories_order", "live_category_counts")
            db.setTransactionSuccessful()
            clear()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Trims whitespace and removes every trailing slash, so a host ending in "//" loses both.
     */
    private fun trimSlash(value: String): String {
        return value.trim().trimEnd('/')
    }

    /**
     * Finds a live channel for a free-text hint. The leading "Aonde assistir:" is removed, and
     * search variants are built from the whole text and from each part split on , • | / ;. Aliases
     * from the table are added, and each candidate is tried with the exact-then-shortest lookup
     * and then a plain substring lookup. If none of these hits, every live row is scanned in name
     * order and compared by normalizeKey containment in either direction.
     */
    fun findChannelForTitle(title: String): LiveChannel? {
        val cleaned = title.replace("Aonde assistir:", "", ignoreCase = true).trim()
        if (cleaned.isBlank()) return null
        val provider = cleaned
        val candidates = LinkedHashSet<String>()
        addSearchVariants(candidates, provider)
        provider.split(",", "•", "|", "/", ";").forEach { addSearchVariants(candidates, it) }
        val aliases = mapOf(
            "PRIME VIDEO" to listOf("PRIME VIDEO", "PRIME", "AMAZON PRIME", "AMAZON PRIME VIDEO"),
            "CAZÉTV" to listOf("CAZÉTV", "CAZE TV", "CAZETV", "CAZÉ TV"),
            "SPORTV" to listOf("SPORTV", "SporTV"),
            "GLOBO" to listOf("GLOBO", "TV GLOBO"),
            "SBT" to listOf("SBT"),
            "NSPORTS" to listOf("NSPORTS", "N SPORTS")
        )
        // Iterates a copy because addSearchVariants adds to candidates, and adding to a
        // LinkedHashSet while iterating it would throw ConcurrentModificationException. Alias keys
        // are upper-case, so a candidate matches only when its upper-cased form equals a key.
        for (candidate in candidates.toList()) {
            val key = candidate.uppercase(Locale.US)
            aliases[key]?.forEach { addSearchVariants(candidates, it) }
        }
        // Candidates are tried in insertion order, whole-text variants first, so the earliest
        // spelling that finds a row wins.
        for (candidate in candidates) {
            findLiveChannel(candidate)?.let { return it }
            findLiveByName(candidate)?.let { return it }
        }
        // Candidates that normalize to nothing are dropped, since an empty key would be contained
        // in every name.
        val normalizedCandidates = candidates.map { normalizeKey(it) }.filter { it.isNotBlank() }
        val db = dbHelper.readableDatabase
        db.rawQuery("SELECT name, logo, url, epg, category, stream_id FROM live ORDER BY name COLLATE NOCASE", null).use { cursor ->
            while (cursor.moveToNext()) {
                val name = cursor.getString(0).orEmpty()
                val url = cursor.getString(2).orEmpty()
                if (name.isBlank() || url.isBlank()) continue
                val normalizedName = normalizeKey(name)
                val match = normalizedCandidates.any { candidate ->
                    normalizedName == candidate || normalizedName.contains(candidate) || candidate.contains(normalizedName)
                }
                if (match) {
                    return createLiveChannel(name, cursor.getString(1).orEmpty(), url, cursor.getString(3).orEmpty(), cursor.getString(4) ?: "", getIntSafe(cursor, 5))
                }
            }
        }
        return null
    }

    /**
     * Flips a favorite keyed by tipo and url. If one exists, all matching rows are deleted and
     * false is returned. Otherwise a row is inserted with the current time as criado_em and true
     * is returned.
     */
    fun toggleFavorite(tipo: String, nome: String, logo: String, url: String, category: String): Boolean {
        val db = dbHelper.writableDatabase
        val exists = db.rawQuery("SELECT id FROM favorites WHERE tipo=? AND url=? LIMIT 1", arrayOf(tipo, url)).use { it.moveToFirst() }
        return if (exists) {
            db.execSQL("DELETE FROM favorites WHERE tipo=? AND url=?", arrayOf(tipo, url))
            false
        } else {
            val values = ContentValues().apply {
                put("tipo", tipo)
                put("nome", nome)
                put("logo", logo)
                put("url", url)
                put("category", category)
                put("criado_em", System.currentTimeMillis())
            }
            db.insert("favorites", null, values)
            true
        }
    }

    /**
     * Membership test on tipo plus exact url, the same key toggleFavorite uses.
     */
    fun isFavorite(tipo: String, url: String): Boolean {
        val db = dbHelper.readableDatabase
        db.rawQuery("SELECT 1 FROM favorites WHERE tipo=? AND url=? LIMIT 1", arrayOf(tipo, url)).use { cursor ->
            return cursor.moveToFirst()
        }
    }

    /**
     * Upserts a progress row with the current time as last_watched; CONFLICT_REPLACE replaces any
     * row that clashes on a unique constraint of continue_watching. When sync is true, the
     * progress is also handed to ContinueSyncChecker, whose failures are ignored.
     */
    fun saveContinueWatching(tipo: String, nome: String, logo: String, url: String, category: String, position: Long, sync: Boolean = true) {
        val db = dbHelper.writableDatabase
        val values = ContentValues().apply {
            put("tipo", tipo)
            put("nome", nome)
            put("logo", logo)
            put("url", url)
            put("category", category)
            put("position", position)
            put("last_watched", System.currentTimeMillis())
        }
        db.insertWithOnConflict("continue_watching", null, values, SQLiteDatabase.CONFLICT_REPLACE)
        if (sync) {
            try {
                ContinueSyncChecker.instance.saveProgress(appContext, tipo, nome, logo, url, category, position)
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Live favorites joined to live by url. The favorite's own logo wins unless it is empty, and
     * the live row's category wins unless it is empty. epg and stream_id come only from the live
     * row, so they are empty and 0 when there is none. Results are sorted by name and deduped by
     * normalized name.
     */
    fun loadLiveFavorites(): List<LiveChannel> {
        val db = dbHelper.readableDatabase
        val out = mutableListOf<LiveChannel>()
        val seen = HashSet<String>()
        db.rawQuery(
            """
            SELECT
                f.nome,
                COALESCE(NULLIF(f.logo, ''), l.logo, '') AS logo,
                f.url,
                COALESCE(l.epg, '') AS epg,
                COALESCE(NULLIF(l.category, ''), f.category, '') AS category,
                COALESCE(l.stream_id, 0) AS stream_id
            FROM favorites f
            LEFT JOIN live l ON l.url = f.url
            WHERE f.tipo='live'
            ORDER BY f.nome COLLATE NOCASE
        """.trimIndent(), null
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val name = cursor.getString(0).orEmpty()
                val url = cursor.getString(2).orEmpty()
                if (name.isBlank() || url.isBlank()) continue
                val key = normalizeName(name)
                if (seen.add(key)) {
                    out.add(
                        createLiveChannel(
                            name,
                            cursor.getString(1).orEmpty(),
                            url,
                            cursor.getString(3).orEmpty(),
                            cursor.getString(4).orEmpty(),
                            getIntSafe(cursor, 5)
                        )
                    )
                }
            }
        }
        return out
    }

    /**
     * For each name, in input order, takes the first live row whose name contains it. Names with
     * no match are skipped, and a channel already added under the same normalized name is not
     * repeated.
     */
    fun loadLiveByNames(names: List<String>): List<LiveChannel> {
        val db = dbHelper.readableDatabase
        val out = mutableListOf<LiveChannel>()
        val seen = HashSet<String>()
        for (name in names) {
            db.rawQuery("SELECT name, logo, url, epg, category, stream_id FROM live WHERE name LIKE ? COLLATE NOCASE LIMIT 1", arrayOf("%$name%")).use { cursor ->
                if (cursor.moveToFirst()) {
                    val itemName = cursor.getString(0).orEmpty()
                    val url = cursor.getString(2).orEmpty()
                    if (itemName.isNotBlank() && url.isNotBlank()) {
                        val key = normalizeName(itemName)
                        if (seen.add(key)) out.add(createLiveChannel(itemName, cursor.getString(1).orEmpty(), url, cursor.getString(3).orEmpty(), cursor.getString(4).orEmpty(), getIntSafe(cursor, 5)))
                    }
                }
            }
        }
        return out
    }

    /**
     * A single substring lookup returning the first row in SQLite's order. A blank name becomes
     * "%%" and matches any channel.
     */
    fun findLiveByName(name: String): LiveChannel? {
        if (GuestAccess.isGuestMode(appContext)) return PublicM3uRepository.searchBrChannels(appContext, name).firstOrNull()
        val query = name.trim()
        val db = dbHelper.readableDatabase
        db.rawQuery("SELECT name, logo, url, epg, category, stream_id FROM live WHERE name LIKE ? COLLATE NOCASE LIMIT 1", arrayOf("%$query%")).use { cursor ->
            if (cursor.moveToFirst()) return createLiveChannel(cursor.getString(0) ?: "", cursor.getString(1) ?: "", cursor.getString(2) ?: "", cursor.getString(3) ?: "", cursor.getString(4) ?: "", getIntSafe(cursor, 5))
        }
        return null
    }

    /**
     * Stores the hero images for a title, replacing a conflicting row. Null paths are saved as
     * empty strings, and failures are ignored.
     */
    fun saveHeroCache(title: String?, backdrop: String?, logo: String?) {
        try {
            val db = dbHelper.writableDatabase
            val values = ContentValues().apply {
                put("title", title)
                put("backdrop_path", backdrop ?: "")
                put("logo_path", logo ?: "")
                put("updated_at", System.currentTimeMillis())
            }
            db.insertWithOnConflict("hero_cache", null, values, SQLiteDatabase.CONFLICT_REPLACE)
        } catch (_: Exception) {
        }
    }

    /**
     * Returns the newest hero_cache row whose title equals or contains the given title, or null
     * when there is none or the query fails.
     */
    fun findHeroCache(title: String): Pair<String?, String?>? {
        return try {
            val db = dbHelper.readableDatabase
            db.rawQuery(
                """
                SELECT backdrop_path, logo_path
                FROM hero_cache
                WHERE title = ? OR title LIKE ? COLLATE NOCASE
                ORDER BY updated_at DESC
                LIMIT 1
                """.trimIndent(),
                arrayOf(title.trim(), "%${title.trim()}%")
            ).use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(0) to cursor.getString(1) else null
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Returns the whole live list for a category, or every channel when the query is blank, in
     * saved order; guest mode uses the public playlist. The result is cached per normalized query,
     * and an empty list is cached only when no sync is running.
     */
    fun loadLive(categoryName: String): List<LiveChannel> {
        if (GuestAccess.isGuestMode(appContext)) return PublicM3uRepository.getBrLiveChannels(appContext, categoryName)
        ensureIndexes()
        val rawQuery = categoryName.trim()
        // There is no offset or limit in the key because live lists are not paged here.
        val key = "live|${cacheVersion()}|${normalizeName(rawQuery)}"
        getLiveCached(key)?.let { return it }

        val db = dbHelper.readableDatabase
        val out = ArrayList<LiveChannel>()
        // With a blank query there is no WHERE clause and no arguments, and rawQuery receives null
        // instead of an empty array.
        val filter = if (rawQuery.isBlank()) {
            "" to emptyArray<String>()
        } else {
            val categoryFilter = buildCategoryFilter(resolveCategoryMatch("live", rawQuery))
            "WHERE ${categoryFilter.first}" to categoryFilter.second
        }
        val sql = """
            SELECT name, logo, url, epg, category, stream_id
            FROM live
            ${filter.first}
            ORDER BY posicao ASC, name COLLATE NOCASE
        """.trimIndent()

        db.rawQuery(sql, filter.second.takeIf { it.isNotEmpty() }).use { cursor ->
            while (cursor.moveToNext()) {
                val name = cursor.getString(0).orEmpty().trim()
                // A channel without a logo points at a bundled drawable through an
                // android.resource URI, so every returned channel has a non-blank logo string.
                val logo = cursor.getString(1).orEmpty().trim().ifBlank {
                    "android.resource://${appContext.packageName}/${DrawableResIds.liveLogoPlaceholder}"
                }
                val url = cursor.getString(2).orEmpty().trim()
                val epg = cursor.getString(3).orEmpty()
                if (name.isBlank() || url.isBlank()) continue
                val category = cursor.getString(4).orEmpty()
                out.add(createLiveChannel(name, logo, url, epg, category, getIntSafe(cursor, 5)))
            }
        }

        val result = out.toList()
        // The same rule as shouldCache, written inline.
        if (result.isNotEmpty() || !isSyncing()) {
            putLiveCached(key, result)
        }
        return result
    }
}

/** The Xtream player API address of [action] on [host]: XtreamUrlParser.buildPlayerApiUrl. */
fun buildApiUrl(host: String, user: String, pass: String, action: String, params: Map<String, String> = emptyMap()): String =
    XtreamUrlParser.buildPlayerApiUrl(host, user, pass, action, params)
