/*
 * Downloads two public M3U playlists, one of live channels and one of Portuguese-language items,
 * caches each raw body in shared preferences for six hours, and parses it into PublicEntry lists
 * held in memory. Every public method goes through getBrChannels or getPtChannels, which reuse the
 * in-memory list when it is non-empty and otherwise fetch and parse. The result is then filtered,
 * paged or grouped, and mapped to LiveChannel, MovieItem or CategoryItem. Searches compare text
 * through normalizeKey, so case and accents are ignored, while group filters compare cleanName
 * results with case-insensitive equality. When the network fails, the code falls back to the last
 * cached body, or to empty lists.
 */
package com.vellenix.android

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.text.Normalizer
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.Locale

internal object PublicM3uRepository {
    data class PublicEntry(
        val name: String,
        val logo: String,
        val url: String,
        val group: String,
        val country: String
    )

    private const val PREFS = "public_m3u_cache"
    /**
     * 6 × 60 × 60 × 1000 = 21,600,000 ms, which is six hours; a stored body older than this is
     * downloaded again.
     */
    private const val TTL_MS = 6L * 60L * 60L * 1000L

    /**
     * Null until first load. An empty list counts as not loaded, so each call fetches again while
     * the playlist yields nothing.
     */
    @Volatile private var brChannels: List<PublicEntry>? = null
    @Volatile private var ptChannels: List<PublicEntry>? = null

    fun searchBrChannels(context: Context, query: String): List<LiveChannel> {
        val needle = normalizeKey(query)
        // A blank query returns every live channel through getBrLiveChannels, which also fills
        // blank logos; matched search results below keep a blank logo as it is.
        if (needle.isBlank()) return getBrLiveChannels(context, "")

        return getBrChannels(context)
            .filter { entry ->
                normalizeKey(entry.name).contains(needle) || normalizeKey(entry.group).contains(needle)
            }
            .map {
                LiveChannel(
                    name = it.name,
                    logo = it.logo,
                    url = it.url,
                    epgChannelId = "",
                    group = it.group.ifBlank { "Canais Brasil" },
                    resId = 0
                )
            }
    }

    /**
     * Paging is applied after filtering: a negative offset acts as 0 and a limit below 1 acts as
     * 1, so offset 20 and limit 10 return matches 21 to 30.
     */
    fun searchPtMovies(context: Context, query: String, offset: Int, limit: Int): List<MovieItem> {
        val clean = normalizeKey(query)
        if (clean.isBlank()) return getPtPagedByGroup(context, "", offset, limit)

        return getPtChannels(context)
            .asSequence()
            .filter { item ->
                normalizeKey(item.name).contains(clean) ||
                    normalizeKey(item.group).contains(clean)
            }
            .drop(offset.coerceAtLeast(0))
            .take(limit.coerceAtLeast(1))
            .map { it.toMovieItem(context) }
            .toList()
    }

    /**
     * Only the live list is searched, by exact match on the trimmed URL. Entries are deduplicated
     * by name and URL, so one URL may appear under several names, and the first in playlist order
     * wins.
     */
    fun getChannel(context: Context, url: String): LiveChannel? {
        val clean = url.trim()
        if (clean.isBlank()) return null

        return getBrChannels(context)
            .firstOrNull { it.url == clean }
            ?.let {
                LiveChannel(
                    name = it.name,
                    logo = it.logo,
                    url = it.url,
                    epgChannelId = "",
                    group = it.group.ifBlank { "Canais Brasil" },
                    resId = 0
                )
            }
    }

    fun getPtMovie(context: Context, normalizedTitle: String): MovieItem? {
        val needle = normalizeKey(normalizedTitle)
        if (needle.isBlank()) return null

        // Checks entries in list order and stops at the first hit. Matching works both ways:
        // "globo" matches "Globo News", and "globo news hd" also matches an entry named "Globo
        // News"; a name that normalizes to blank is in every needle, so it never matches that way.
        return getPtChannels(context)
            .firstOrNull { item ->
                normalizeKey(item.name) == needle ||
                    normalizeKey(item.name).contains(needle) ||
                    (normalizeKey(item.name).isNotBlank() && needle.contains(normalizeKey(item.name)))
            }
            ?.toMovieItem(context)
    }

    /**
     * Both sides go through cleanName, so "Grátis • Notícias" and "notícias" select the same
     * group; a blank group returns everything.
     */
    fun getBrLiveChannels(context: Context, group: String): List<LiveChannel> {
        val cleanGroup = cleanName(group)
        return getBrChannels(context)
            .filter { cleanGroup.isBlank() || cleanName(it.group).equals(cleanGroup, ignoreCase = true) }
            .map {
                LiveChannel(
                    name = it.name,
                    logo = it.logo.ifBlank { "android.resource://${context.packageName}/${R.drawable.bg}" },
                    url = it.url,
                    epgChannelId = "",
                    group = it.group.ifBlank { "Canais Brasil" },
                    resId = 0
                )
            }
    }

    fun getBrCategories(context: Context): List<CategoryItem> =
        buildCategories(getBrChannels(context), "br-live")

    /**
     * Uses the same paging rules as searchPtMovies, with exact cleaned-group equality in place of
     * substring search.
     */
    fun getPtPagedByGroup(context: Context, group: String, offset: Int, limit: Int): List<MovieItem> {
        val cleanGroup = cleanName(group)
        return getPtChannels(context)
            .asSequence()
            .filter { cleanGroup.isBlank() || cleanName(it.group).equals(cleanGroup, ignoreCase = true) }
            .drop(offset.coerceAtLeast(0))
            .take(limit.coerceAtLeast(1))
            .map { it.toMovieItem(context) }
            .toList()
    }

    fun getPtMovieCategories(context: Context): List<CategoryItem> =
        buildCategories(getPtChannels(context), "br-movies")

    /**
     * Returns a random subset on each call; shuffled copies the list, so the cached order is
     * untouched.
     */
    fun ptPage(context: Context, limit: Int): List<MovieItem> =
        getPtChannels(context)
            .shuffled()
            .take(limit.coerceAtLeast(1))
            .map { it.toMovieItem(context) }

    /**
     * Deterministic counterpart of ptPage: the first entries in playlist order.
     */
    fun ptPageSlice(context: Context, limit: Int): List<MovieItem> =
        getPtChannels(context)
            .take(limit.coerceAtLeast(1))
            .map { it.toMovieItem(context) }

    private fun getBrChannels(context: Context): List<PublicEntry> {
        brChannels?.takeIf { it.isNotEmpty() }?.let { return it }
        // The key "br" names the stored fields br_body and br_at; the URL comes from settings,
        // with a default.
        val parsed = parsePlaylist(fetchPlaylist(context, "br", AppConfigKt.setting("br_playlist_url", "https://iptv-org.github.io/iptv/countries/br.m3u")), isLive = true)
        brChannels = parsed
        return parsed
    }

    private fun getPtChannels(context: Context): List<PublicEntry> {
        ptChannels?.takeIf { it.isNotEmpty() }?.let { return it }
        val parsed = parsePlaylist(fetchPlaylist(context, "por", AppConfigKt.setting("por_playlist_url", "https://iptv-org.github.io/iptv/languages/por.m3u")), isLive = false)
        ptChannels = parsed
        return parsed
    }

    private fun fetchPlaylist(context: Context, key: String, url: String): String {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        val cached = prefs.getString("${key}_body", "").orEmpty()
        val cachedAt = prefs.getLong("${key}_at", 0L)
        // The stored body is used only when it is non-blank and younger than TTL_MS.
        if (cached.isNotBlank() && now - cachedAt < TTL_MS) return cached
        // Any exception, such as a timeout or a bad URL, returns the stored body, even if stale,
        // or "" if none exists; parsePlaylist turns "" into an empty list.
        return try {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = 8000
            connection.readTimeout = 15000
            connection.setRequestProperty("User-Agent", "MegaFlix/1.0 Android")
            // A response is accepted and stored only if it starts with #EXTM3U. Otherwise the old
            // stored body is returned and left in place.
            connection.inputStream.bufferedReader().use { it.readText() }.let { body ->
                if (body.startsWith("#EXTM3U")) {
                    prefs.edit()
                        .putString("${key}_body", body)
                        .putLong("${key}_at", now)
                        .apply()
                    body
                } else {
                    cached
                }
            }
        } catch (_: Exception) {
            cached
        }
    }

    /**
     * Works as a two-line state machine: an #EXTINF line fills the pending fields, and the next
     * line starting with http consumes them. Other lines, such as blanks or other directives, are
     * skipped and leave the pending fields as they are.
     */
    private fun parsePlaylist(body: String, isLive: Boolean): List<PublicEntry> {
        if (body.isBlank()) return emptyList()
        val out = ArrayList<PublicEntry>()
        var pendingName = ""
        var pendingLogo = ""
        var pendingGroup = ""
        var pendingCountry = ""
        val seen = HashSet<String>()

        body.lineSequence().forEach { rawLine ->
            val line = rawLine.trim()
            if (line.startsWith("#EXTINF", ignoreCase = true)) {
                val attrs = parseAttributes(line)
                // For `#EXTINF:-1 tvg-id="x" group-title="News",Canal 1` the name is "Canal 1"; if
                // the text after the last comma is blank, tvg-name is used, then tvg-id.
                pendingName = line.substringAfterLast(',', "").trim().ifBlank {
                    attrs["tvg-name"].orEmpty().trim()
                }.ifBlank { attrs["tvg-id"].orEmpty().trim() }
                pendingLogo = firstNonBlank(attrs["tvg-logo"], attrs["logo"])
                pendingGroup = firstNonBlank(attrs["group-title"], attrs["group"])
                pendingCountry = firstNonBlank(attrs["tvg-country"], attrs["country"])
                return@forEach
            }

            if (line.startsWith("http", ignoreCase = true)) {
                val name = pendingName.trim()
                val url = line.trim()
                // A URL with no pending name is dropped, and the state is cleared.
                if (name.isBlank() || url.isBlank()) {
                    pendingName = ""
                    pendingLogo = ""
                    pendingGroup = ""
                    pendingCountry = ""
                    return@forEach
                }
                val group = pendingGroup.ifBlank { if (isLive) "Canais Brasil" else "Português" }
                val logo = pendingLogo
                val country = pendingCountry
                // The key joins the normalized name with the exact URL, so "Globo HD" and "globo
                // hd" on the same URL keep only the first.
                val key = "${normalizeKey(name)}|${url}"
                if (seen.add(key)) {
                    out.add(PublicEntry(name = name, logo = logo, url = url, group = group, country = country))
                }
                // The state is cleared so that a later URL line with no #EXTINF of its own does
                // not inherit this name.
                pendingName = ""
                pendingLogo = ""
                pendingGroup = ""
                pendingCountry = ""
            }
        }
        return out
    }

    private fun parseAttributes(line: String): Map<String, String> {
        val attrs = HashMap<String, String>()
        // Matches key="value" pairs. Keys are lowercased, so TVG-LOGO is found as tvg-logo, and a
        // repeated key keeps its last value.
        Regex("""([A-Za-z0-9_-]+)=\"([^\"]*)\"""").findAll(line).forEach { match ->
            attrs[match.groupValues[1].lowercase(Locale.US)] = match.groupValues[2]
        }
        return attrs
    }

    /**
     * The LinkedHashMap keeps first-seen order. Groups News, Sports, News give [prefix-0 News 2,
     * prefix-1 Sports 1], with the index as both id suffix and position.
     */
    private fun buildCategories(entries: List<PublicEntry>, prefix: String): List<CategoryItem> {
        val labels = LinkedHashMap<String, Int>()
        entries.forEach { entry ->
            val group = entry.group.trim().ifBlank { "Geral" }
            labels[group] = (labels[group] ?: 0) + 1
        }
        if (labels.isEmpty()) return emptyList()

        return labels.entries.mapIndexed { index, (group, count) ->
            CategoryItem("$prefix-$index", group, count, index)
        }
    }

    /**
     * The description "Grátis • group" is stripped by cleanName, so passing it back to
     * getPtPagedByGroup selects the same group.
     */
    private fun PublicEntry.toMovieItem(context: Context): MovieItem {
        val group = group.ifBlank { "Português" }
        val logo = logo.ifBlank { "android.resource://${context.packageName}/${R.drawable.placeholder_poster}" }
        return MovieItem(name, logo, url, "Grátis • $group", null)
    }

    private fun cleanName(raw: String): String =
        raw.trim()
            .let {
                // "id:5|name:News" gives "News". The last part starting with name: is chosen; if
                // there is none, the whole string is kept.
                if (it.contains(":") && it.contains("|")) {
                    it.split("|").lastOrNull { part -> part.startsWith("name:", ignoreCase = true) }
                        ?.substringAfter(":")
                        ?.trim()
                        ?: it
                } else if (it.startsWith("name:", ignoreCase = true)) {
                    // The prefix removals below try "Grátis •" before "Grátis", so "Grátis •
                    // Português" becomes "Português" with the bullet gone.
                    it.substringAfter(":").trim()
                } else it
            }
            .removePrefix("Grátis •")
            .removePrefix("Gratis •")
            .removePrefix("Grátis")
            .removePrefix("Gratis")
            .trim()

    /**
     * "  Canção TV-HD " lowercases to "canção tv-hd", NFD strips the cedilla and tilde, and runs
     * outside a-z0-9 become single spaces, giving "cancao tv hd". A name made only of other
     * characters gives "".
     */
    private fun normalizeKey(value: String): String {
        val base = value.trim().lowercase(Locale("pt", "BR"))
        if (base.isBlank()) return ""
        return try {
            val normalized = Normalizer.normalize(base, Normalizer.Form.NFD)
                .replace("\\p{InCombiningDiacriticalMarks}+".toRegex(), "")
            normalized.replace("[^a-z0-9]+".toRegex(), " ").trim()
        } catch (_: Exception) {
            // If normalization throws, the lowercased, trimmed input is used unchanged.
            base
        }
    }

    /**
     * Nulls and blanks are skipped; the first non-blank value is returned trimmed, or "" if there
     * is none.
     */
    private fun firstNonBlank(vararg values: String?): String {
        for (value in values) {
            val clean = value?.trim().orEmpty()
            if (clean.isNotBlank()) return clean
        }
        return ""
    }
}
