/*
 * Keeps short EPG data for each stream id in two caches, a now/next summary and a guide list. Each
 * result is served for ten minutes after it was fetched, and new data comes through EpgTransport
 * with at most two requests running and a bounded waiting queue. fetchAsync and fetchGuideAsync
 * register callbacks per stream id. Only one task per id is queued or running at a time, so a
 * single fetch answers both kinds of callback. When the transport replies, finishFetch parses the
 * JSON into sorted guide items, stores both caches, starts queued work, and then delivers the
 * callbacks outside the lock. All maps, the queue and the counter are guarded by lock.
 */
package com.vellenix.android

import android.os.Handler
import android.os.Looper
import android.util.Base64
import java.util.ArrayDeque
import kotlin.math.max
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

object EpgManager {
    /**
     * Times are in milliseconds; a stream whose fetch yielded no usable programme is cached with
     * both titles null and both timestamps 0.
     */
    data class EpgEntry(
        val currentProgram: String?,
        val nextProgram: String?,
        val startTimestamp: Long,
        val stopTimestamp: Long,
        val fetchedAt: Long
    )

    private data class GuideCacheEntry(
        val items: List<EpgGuideItem>,
        val fetchedAt: Long
    )

    /**
     * Holds the credentials so that a queued task can start later without the caller.
     */
    private data class FetchTask(
        val streamId: Int,
        val dns: String,
        val user: String,
        val pass: String
    )

    /**
     * 600,000 ms; the checks use a strict greater-than, so an entry exactly ten minutes old is
     * still served.
     */
    private const val TTL_MS = 10 * 60 * 1000L
    /**
     * Each cache is capped separately; pruning evicts the entry with the oldest fetchedAt.
     */
    private const val MAX_CACHE_ITEMS = 220
    private const val MAX_CONCURRENT = 2
    private const val MAX_QUEUE = 24

    private val mainHandler = Handler(Looper.getMainLooper())
    private val lock = Any()

    private val entryCache = HashMap<Int, EpgEntry>()
    private val guideCache = HashMap<Int, GuideCacheEntry>()
    private val pendingEntryCallbacks = HashMap<Int, MutableList<(EpgEntry?) -> Unit>>()
    private val pendingGuideCallbacks = HashMap<Int, MutableList<(List<EpgGuideItem>) -> Unit>>()
    private val queue = ArrayDeque<FetchTask>()
    /**
     * queuedStreamIds mirrors the queue, and inFlightStreamIds holds ids whose fetch has started
     * but not finished; together they keep one task per stream id.
     */
    private val queuedStreamIds = HashSet<Int>()
    private val inFlightStreamIds = HashSet<Int>()

    /**
     * Number of started fetches not yet finished; drainQueueLocked never lets it exceed
     * MAX_CONCURRENT.
     */
    private var activeCount = 0

    /**
     * Expired entries are removed lazily when read; a non-positive id returns null without taking
     * the lock.
     */
    fun getCached(streamId: Int): EpgEntry? {
        if (streamId <= 0) return null
        synchronized(lock) {
            val cached = entryCache[streamId] ?: return null
            val now = System.currentTimeMillis()
            if (now - cached.fetchedAt > TTL_MS) {
                entryCache.remove(streamId)
                return null
            }
            return cached
        }
    }

    /**
     * Fraction of the current programme elapsed, for example start 1000, stop 5000, now 2000 gives
     * 0.25; before start it clamps to 0 and after stop to 1, and the placeholder entry gives 0.
     */
    fun getProgress(entry: EpgEntry?): Float {
        if (entry == null) return 0f
        val start = entry.startTimestamp
        val end = entry.stopTimestamp
        if (start <= 0L || end <= start) return 0f
        val p = (System.currentTimeMillis() - start).toFloat() / (end - start).toFloat()
        return p.coerceIn(0f, 1f)
    }

    fun fetchAsync(streamId: Int, dns: String, user: String, pass: String, onResult: (EpgEntry?) -> Unit) {
        // Invalid input is answered at once with null instead of being queued.
        if (streamId <= 0 || dns.isBlank() || user.isBlank() || pass.isBlank()) {
            postEntry(onResult, null)
            return
        }

        val cached = getCached(streamId)
        if (cached != null) {
            postEntry(onResult, cached)
            return
        }

        synchronized(lock) {
            // If a task for this id is already queued or running, enqueueLocked adds nothing and
            // this callback is answered by that fetch.
            val callbacks = pendingEntryCallbacks.getOrPut(streamId) { mutableListOf() }
            callbacks.add(onResult)
            enqueueLocked(FetchTask(streamId, dns, user, pass))
        }
    }

    fun fetchGuideAsync(
        streamId: Int,
        dns: String,
        user: String,
        pass: String,
        onResult: (List<EpgGuideItem>) -> Unit
    ) {
        if (streamId <= 0 || dns.isBlank() || user.isBlank() || pass.isBlank()) {
            postGuide(onResult, emptyList())
            return
        }

        val cached = getCachedGuide(streamId)
        if (cached != null) {
            postGuide(onResult, cached)
            return
        }

        synchronized(lock) {
            val callbacks = pendingGuideCallbacks.getOrPut(streamId) { mutableListOf() }
            callbacks.add(onResult)
            enqueueLocked(FetchTask(streamId, dns, user, pass))
        }
    }

    /**
     * Pending callbacks are dropped without being invoked; a fetch already started still reaches
     * finishFetch, where max(0, …) keeps activeCount from going negative.
     */
    fun clearCache() {
        synchronized(lock) {
            entryCache.clear()
            guideCache.clear()
            pendingEntryCallbacks.clear()
            pendingGuideCallbacks.clear()
            queue.clear()
            queuedStreamIds.clear()
            inFlightStreamIds.clear()
            activeCount = 0
        }
    }

    private fun getCachedGuide(streamId: Int): List<EpgGuideItem>? {
        if (streamId <= 0) return null
        synchronized(lock) {
            val cached = guideCache[streamId] ?: return null
            val now = System.currentTimeMillis()
            if (now - cached.fetchedAt > TTL_MS) {
                guideCache.remove(streamId)
                return null
            }
            return cached.items
        }
    }

    /**
     * Caller must hold lock; a stream id already queued or running is ignored.
     */
    private fun enqueueLocked(task: FetchTask) {
        if (queuedStreamIds.contains(task.streamId) || inFlightStreamIds.contains(task.streamId)) return

        // When the queue is full the oldest waiting task is dropped to make room, favouring the
        // newest requests. Its callers get no result, posted so none runs under the lock.
        if (queue.size >= MAX_QUEUE) {
            val dropped = queue.removeFirst()
            queuedStreamIds.remove(dropped.streamId)
            pendingEntryCallbacks.remove(dropped.streamId)?.forEach { mainHandler.post { it(null) } }
            pendingGuideCallbacks.remove(dropped.streamId)?.forEach { mainHandler.post { it(emptyList()) } }
        }

        queue.addLast(task)
        queuedStreamIds.add(task.streamId)
        // Starts the task at once if a slot is free.
        drainQueueLocked()
    }

    /**
     * Takes tasks in FIFO order and moves each id from queued to in flight before starting it. JVM
     * monitors are reentrant, so a transport that calls back synchronously can enter finishFetch
     * here.
     */
    private fun drainQueueLocked() {
        while (activeCount < MAX_CONCURRENT && queue.isNotEmpty()) {
            val task = queue.removeFirst()
            queuedStreamIds.remove(task.streamId)
            inFlightStreamIds.add(task.streamId)
            activeCount++
            startFetch(task)
        }
    }

    private fun startFetch(task: FetchTask) {
        try {
            // Any throw from the transport call lands in the outer catch and still reaches
            // finishFetch, which frees the slot.
            EpgTransport.INSTANCE.fetchShortEpg(task.dns, task.user, task.pass, task.streamId) { body: Any? ->
                val guide = try {
                    // A body that is not a String makes the cast throw, and that is treated like a
                    // parse failure: an empty guide.
                    parseGuideItems(body as String?)
                } catch (_: Throwable) {
                    emptyList()
                }
                finishFetch(task.streamId, guide)
            }
        } catch (_: Throwable) {
            finishFetch(task.streamId, emptyList())
        }
    }

    /**
     * Failures and empty replies are cached as an empty guide plus a placeholder entry, so the
     * stream is not fetched again until the TTL runs out.
     */
    private fun finishFetch(streamId: Int, guide: List<EpgGuideItem>) {
        var readyEntry: EpgEntry? = null
        var readyGuide: List<EpgGuideItem> = emptyList()
        var entryCallbacks: List<(EpgEntry?) -> Unit> = emptyList()
        var guideCallbacks: List<(List<EpgGuideItem>) -> Unit> = emptyList()

        synchronized(lock) {
            val now = System.currentTimeMillis()
            // Caps the cached guide at 120 items whatever list was passed in.
            val safeGuide = guide.take(120)
            guideCache[streamId] = GuideCacheEntry(safeGuide, now)

            val parsedEntry = buildEntry(safeGuide, now)
            entryCache[streamId] = parsedEntry ?: EpgEntry(
                currentProgram = null,
                nextProgram = null,
                startTimestamp = 0L,
                stopTimestamp = 0L,
                fetchedAt = now
            )
            pruneCacheLocked()

            // Values are read back after pruning and callback lists are copied, so delivery after
            // the lock works on stable data.
            readyEntry = entryCache[streamId]
            readyGuide = guideCache[streamId]?.items ?: emptyList()
            entryCallbacks = pendingEntryCallbacks.remove(streamId)?.toList() ?: emptyList()
            guideCallbacks = pendingGuideCallbacks.remove(streamId)?.toList() ?: emptyList()

            inFlightStreamIds.remove(streamId)
            activeCount = max(0, activeCount - 1)
            // Frees this fetch's slot and lets the next queued task start.
            drainQueueLocked()
        }

        // Delivered outside the lock so that callbacks can call back into this object.
        entryCallbacks.forEach { postEntry(it, readyEntry) }
        guideCallbacks.forEach { postGuide(it, readyGuide) }
    }

    /**
     * Runs the callback inline when already on the main thread, otherwise posts it there;
     * postGuide does the same.
     */
    private fun postEntry(callback: (EpgEntry?) -> Unit, value: EpgEntry?) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            callback(value)
        } else {
            mainHandler.post { callback(value) }
        }
    }

    private fun postGuide(callback: (List<EpgGuideItem>) -> Unit, value: List<EpgGuideItem>) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            callback(value)
        } else {
            mainHandler.post { callback(value) }
        }
    }

    /**
     * Each removal scans the whole map; after one insert usually only a single entry is over the
     * limit.
     */
    private fun pruneCacheLocked() {
        while (entryCache.size > MAX_CACHE_ITEMS) {
            val keyToRemove = entryCache.entries.minByOrNull { it.value.fetchedAt }?.key ?: break
            entryCache.remove(keyToRemove)
        }
        while (guideCache.size > MAX_CACHE_ITEMS) {
            val keyToRemove = guideCache.entries.minByOrNull { it.value.fetchedAt }?.key ?: break
            guideCache.remove(keyToRemove)
        }
    }

    /**
     * Picks the item whose [start, stop) range holds the current time, else the first item
     * starting later, else index 0; for items 10–11 and 11–12 at 10:30, current is the first and
     * next the second. It relies on the items being sorted by start.
     */
    private fun buildEntry(items: List<EpgGuideItem>, now: Long): EpgEntry? {
        if (items.isEmpty()) return null
        // The clock is read again here, while now only stamps fetchedAt.
        val nowReference = System.currentTimeMillis()
        var currentIndex = items.indexOfFirst { item ->
            item.startTimestamp > 0L &&
                item.stopTimestamp > item.startTimestamp &&
                nowReference in item.startTimestamp until item.stopTimestamp
        }
        if (currentIndex < 0) {
            currentIndex = items.indexOfFirst { it.startTimestamp > nowReference }.takeIf { it >= 0 } ?: 0
        }
        val current = items.getOrNull(currentIndex) ?: return null
        val next = items.getOrNull(currentIndex + 1)
        return EpgEntry(
            currentProgram = current.title.takeIf { it.isNotBlank() },
            nextProgram = next?.title?.takeIf { it.isNotBlank() },
            startTimestamp = current.startTimestamp,
            stopTimestamp = current.stopTimestamp,
            fetchedAt = now
        )
    }

    /**
     * Accepts an object with an epg_listings, epg or data array, or a bare array; anything else
     * gives an empty list, and malformed JSON throws to startFetch's catch.
     */
    private fun parseGuideItems(raw: String?): List<EpgGuideItem> {
        val clean = raw?.trim().orEmpty()
        if (clean.isBlank()) return emptyList()
        val arr = when {
            clean.startsWith("{") -> {
                val root = JSONObject(clean)
                root.optJSONArray("epg_listings")
                    ?: root.optJSONArray("epg")
                    ?: root.optJSONArray("data")
            }
            clean.startsWith("[") -> JSONArray(clean)
            else -> null
        } ?: return emptyList()

        val out = ArrayList<EpgGuideItem>(min(arr.length(), 120))
        for (i in 0 until arr.length()) {
            val item = arr.optJSONObject(i) ?: continue
            // The title comes from the first non-blank of three keys and may be Base64 text.
            val title = decodeMaybeBase64(
                firstNonBlank(
                    item.optString("title", ""),
                    item.optString("name", ""),
                    item.optString("programme", "")
                )
            ).orEmpty().trim()
            // Items without a title are skipped.
            if (title.isBlank()) continue

            val description = decodeMaybeBase64(
                firstNonBlank(
                    item.optString("description", ""),
                    item.optString("desc", ""),
                    item.optString("plot", "")
                )
            ).orEmpty().trim()

            // Start and stop come from the first readable key; seconds are converted to
            // milliseconds.
            val start = normalizeTimestamp(
                readLong(item, "start_timestamp", "start", "start_time")
            )
            val stop = normalizeTimestamp(
                readLong(item, "stop_timestamp", "stop", "end", "end_timestamp", "stop_time")
            )
            // Items without a positive start or with stop not after start are dropped.
            if (start <= 0L || stop <= start) continue

            out.add(
                EpgGuideItem(
                    title = title.take(180),
                    description = description.take(600),
                    startTimestamp = start,
                    stopTimestamp = stop
                )
            )
        }

        // Sorted before the cap, so the 120 earliest items are kept, in the order buildEntry
        // needs.
        return out
            .sortedBy { it.startTimestamp }
            .take(120)
    }

    // Values below 10^11 are taken as seconds and converted to milliseconds.
    private fun normalizeTimestamp(value: Long): Long {
        if (value <= 0L) return 0L
        // For example, 1_700_000_000 becomes 1_700_000_000_000, while a value that is already 13
        // digits passes through.
        return if (value < 100_000_000_000L) value * 1000L else value
    }

    /**
     * The first key holding a number or an integer string wins; numbers are truncated by toLong, a
     * string such as "12.5" fails and the next key is tried, and 0 means none was found.
     */
    private fun readLong(json: JSONObject, vararg keys: String): Long {
        for (key in keys) {
            if (!json.has(key) || json.isNull(key)) continue
            val value = json.opt(key)
            when (value) {
                is Number -> return value.toLong()
                is String -> {
                    val parsed = value.trim().toLongOrNull()
                    if (parsed != null) return parsed
                }
            }
        }
        return 0L
    }

    private fun decodeMaybeBase64(value: String?): String? {
        val raw = value?.trim().orEmpty()
        if (raw.isBlank()) return null
        // Decoding is tried only when the length is a multiple of 4 and every character is in the
        // Base64 alphabet.
        if (raw.length % 4 != 0) return raw
        if (!Regex("^[A-Za-z0-9+/=]+$").matches(raw)) return raw

        return try {
            val decoded = String(Base64.decode(raw, Base64.DEFAULT), Charsets.UTF_8).trim()
            val hasControl = decoded.any { ch -> Character.isISOControl(ch) && ch != '\n' && ch != '\r' && ch != '\t' }
            // The decoded text is kept only if it is non-blank, valid UTF-8 and has no control
            // characters other than newline, carriage return or tab; otherwise the input comes
            // back unchanged, so a plain title such as "News" stays as it is.
            if (decoded.isBlank() || hasControl || '\uFFFD' in decoded) raw else decoded
        } catch (_: Throwable) {
            raw
        }
    }

    private fun firstNonBlank(vararg values: String?): String {
        // optString with a default of "" turns missing keys into blanks; when all values are blank
        // the result is "", which decodeMaybeBase64 turns into null.
        return values.firstOrNull { !it.isNullOrBlank() } ?: ""
    }
}
