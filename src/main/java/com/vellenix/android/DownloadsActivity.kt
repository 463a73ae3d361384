/*
 * While the screen is resumed, a runnable re-reads the stored download list every 2 seconds. It
 * joins each entry with its DownloadManager row and redraws the list. Tapping a row plays it. The
 * delete button clears the manager entry, the file, the DownloadStore record and a "downloads"
 * preference keyed by file name. Guest users get the premium dialog, and the screen never sets up
 * its views.
 */
package com.vellenix.android

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.bumptech.glide.Glide
import java.io.File

/**
 * The downloads started from the app, with their state in DownloadManager (refreshed every 2 s):
 * a finished one plays in the player, and each can be deleted (the DownloadManager entry, the
 * file and the record).
 */
class DownloadsActivity : Activity() {
    /** A download with its DownloadManager state: status, percent and the local file address. */
    private class Row(val download: DownloadStore.Download, val status: Int, val percent: Int, val localUri: String)

    /**
     * Main-looper handler, so reload and the adapter update run on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The runnable posts itself again after each run, which keeps polling until onPause removes
     * it.
     */
    private val refresh = object : Runnable {
        override fun run() {
            reload()
            handler.postDelayed(this, 2000)
        }
    }
    /**
     * Snapshot rebuilt by each reload; the adapter and the click listener index into it by
     * position.
     */
    private var rows: List<Row> = emptyList()
    private lateinit var adapter: BaseAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // In guest mode the method returns before adapter is set, which is why onResume checks
        // isInitialized before polling.
        if (GuestAccess.isGuestMode(this)) {
            GuestAccess.showPremiumDialog(this, true)
            return
        }
        setContentView(R.layout.activity_downloads)
        ViewStyler.applyDarkBackgrounds(this, R.id.downloads_root)
        adapter = DownloadAdapter()
        val list = findViewById<ListView>(R.id.downloads_list)
        list.adapter = adapter
        // The tapped row is looked up in the current snapshot; play ignores rows that are not
        // finished.
        list.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ -> play(rows[position]) }
        findViewById<View>(StringResIds.navHome).setOnClickListener { open(HomeActivity::class.java) }
        findViewById<View>(StringResIds.navMovies).setOnClickListener { open(MoviesActivity::class.java) }
        findViewById<View>(StringResIds.navSeries).setOnClickListener { open(SeriesActivity::class.java) }
        findViewById<View>(StringResIds.navLive).setOnClickListener { open(LiveActivity::class.java) }
        ViewStyler.applyTabSelection(this, StringResIds.navDownloads)
    }

    override fun onResume() {
        super.onResume()
        // The first run happens right away, then every 2 s until onPause.
        if (::adapter.isInitialized) handler.post(refresh)
    }

    override fun onPause() {
        super.onPause()
        // Stops polling while the screen is not visible.
        handler.removeCallbacks(refresh)
    }

    private fun open(screen: Class<out Activity>) {
        // Navigation goes through GuestAccess, which decides whether the target screen may open.
        GuestAccess.startIfAllowed(this, Intent(this, screen))
    }

    /**
     * Looked up on each call rather than cached.
     */
    private fun manager() = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

    /**
     * Runs one DownloadManager query per stored download, so cost grows with the length of the
     * list.
     */
    private fun reload() {
        rows = DownloadStore.getDownloads(this).map { download ->
            manager().query(DownloadManager.Query().setFilterById(download.id))?.use { cursor ->
                if (!cursor.moveToFirst()) return@use null
                // COLUMN_TOTAL_SIZE_BYTES can be -1 while the size is unknown; the total > 0 check
                // below turns that into 0%.
                val total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                // Percent uses Long maths before converting: 25,000,000 of 100,000,000 bytes gives
                // 2,500,000,000 / 100,000,000 = 25.
                val done = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                // A null cursor or an empty result falls through to Row(download, 0, 0, "").
                // Status 0 matches no DownloadManager state, so the row shows "Não encontrado".
                Row(download, cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)),
                    if (total > 0) (done * 100 / total).toInt() else 0,
                    cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI)).orEmpty())
            } ?: Row(download, 0, 0, "")
        }
        // The empty-state text is shown only when the store holds no downloads at all.
        findViewById<TextView>(R.id.downloads_empty).visibility = if (rows.isEmpty()) View.VISIBLE else View.GONE
        adapter.notifyDataSetChanged()
    }

    private fun play(row: Row) {
        // Only finished downloads with a known local address start the player.
        if (row.status != DownloadManager.STATUS_SUCCESSFUL || row.localUri.isBlank()) return
        startActivity(Intent(this, PlayerActivity::class.java)
            .putExtra("title", row.download.title)
            // The player opens a url that is not http as a file path.
            .putExtra("url", Uri.parse(row.localUri).path)
            .putExtra("logo", row.download.poster))
    }

    private fun delete(row: Row) {
        // The DownloadManager entry goes first; the file itself is then deleted by the path taken
        // from the local URI.
        manager().remove(row.download.id)
        Uri.parse(row.localUri).path?.let { File(it).delete() }
        DownloadStore.removeDownload(this, row.download.id)
        // The "downloads" preference entry keyed by file name is removed together with the record.
        getSharedPreferences("downloads", Context.MODE_PRIVATE).edit().remove(row.download.fileName).apply()
        // Reloading right away drops the row without waiting for the next 2-second poll.
        reload()
    }

    /**
     * Inner class, so it reads the activity's current rows on every call.
     */
    private inner class DownloadAdapter : BaseAdapter() {
        override fun getCount(): Int = rows.size

        override fun getItem(position: Int): Any = rows[position]

        /**
         * The DownloadManager id doubles as the stable list item id.
         */
        override fun getItemId(position: Int): Long = rows[position].download.id

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // A recycled view is reused, and every field plus the delete listener is set again so
            // nothing from the earlier row remains.
            val view = convertView ?: LayoutInflater.from(this@DownloadsActivity).inflate(R.layout.item_download, parent, false)
            val row = rows[position]
            view.findViewById<TextView>(R.id.download_title).text = row.download.title.ifBlank { row.download.fileName }
            // Maps each DownloadManager status to a user-facing label; any other status, including
            // 0 for "not found", shows "Não encontrado".
            view.findViewById<TextView>(R.id.download_status).text = when (row.status) {
                DownloadManager.STATUS_SUCCESSFUL -> "Concluído - toque para assistir"
                DownloadManager.STATUS_RUNNING -> "Baixando ${row.percent}%"
                DownloadManager.STATUS_PENDING -> "Na fila"
                DownloadManager.STATUS_PAUSED -> "Pausado"
                DownloadManager.STATUS_FAILED -> "Falhou"
                else -> "Não encontrado"
            }
            // The placeholder shows while the poster loads, and also when the address is blank or
            // fails.
            Glide.with(this@DownloadsActivity).load(row.download.poster).placeholder(R.drawable.placeholder_poster)
                .into(view.findViewById<ImageView>(R.id.download_poster))
            // The listener captures this bind's row, so it deletes the download shown at bind
            // time.
            view.findViewById<View>(R.id.download_delete).setOnClickListener { delete(row) }
            return view
        }
    }
}
