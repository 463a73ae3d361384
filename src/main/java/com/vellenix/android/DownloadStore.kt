/*
 * The download list is kept as one JSON array string under "list" in private preferences. Each
 * change reads the whole array, changes it as a Kotlin list and writes it all back. Order in the
 * array is the order callers see.
 */
package com.vellenix.android

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** The downloads started from the app: DownloadManager id, file name, title, poster, source address, type. */
object DownloadStore {
    private const val PREFS = "download_store"

    /**
     * One saved download. The id is the DownloadManager id, used as the key by removeDownload and
     * by screens that query the manager.
     */
    data class Download(
        val id: Long,
        val fileName: String,
        val title: String,
        val poster: String,
        val url: String,
        val mediaType: String
    )

    fun addDownload(context: Context, id: Long, fileName: String, title: String, poster: String, url: String, mediaType: String) {
        /**
         * Any older entry with the same id or the same file name is dropped, so re-downloading a
         * file replaces its record instead of adding a second one.
         */
        val kept = getDownloads(context).filter { it.id != id && it.fileName != fileName }
        /**
         * The new entry goes first, which keeps the newest-first order that getDownloads reports.
         */
        save(context, listOf(Download(id, fileName, title, poster, url, mediaType)) + kept)
    }

    /** Newest first. */
    fun getDownloads(context: Context): List<Download> {
        // Unreadable JSON in preferences gives an empty list instead of an exception.
        val array = try {
            JSONArray(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("list", "[]"))
        } catch (e: Exception) {
            JSONArray()
        }
        return (0 until array.length()).map {
            val item = array.getJSONObject(it)
            // optString turns a missing field into "", so older records without a field still
            // load.
            Download(item.getLong("id"), item.optString("file"), item.optString("title"), item.optString("poster"),
                item.optString("url"), item.optString("type"))
        }
    }

    fun removeDownload(context: Context, id: Long) {
        save(context, getDownloads(context).filter { it.id != id })
    }

    private fun save(context: Context, downloads: List<Download>) {
        val array = JSONArray()
        for (d in downloads) {
            array.put(JSONObject().put("id", d.id).put("file", d.fileName).put("title", d.title).put("poster", d.poster)
                .put("url", d.url).put("type", d.mediaType))
        }
        // apply writes to disk in the background; the in-memory preferences already show the new
        // list to the next read.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("list", array.toString()).apply()
    }
}
