/*
 * Shows a dialog where the user confirms a file name and network choice for a media URL, then
 * hands the download to the system DownloadManager. showDownloadDialog checks the URL and
 * permissions, then fills the dialog with a suggested name from buildFileName, the public
 * Downloads folder with its free space, and a poster preview. The start button passes the typed
 * name through uniqueFileName and then startDownload. startDownload enqueues the request, stores
 * the returned id under the file name in the "downloads" preferences and passes it to
 * DownloadStore.addDownload. The dialog closes and DownloadsActivity opens only when startDownload
 * returns true.
 */
package com.vellenix.android

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.view.LayoutInflater
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.bumptech.glide.Glide
import java.io.File
import java.text.DecimalFormat

/**
 * Holds no state of its own, so each call builds and owns its own dialog and views.
 */
object DownloadHelper {

    /**
     * The url is trimmed in showDownloadDialog and copied back in before startDownload; a blank
     * defaultFileName falls back to title for the suggested name.
     */
    data class DownloadPayload(
        val title: String,
        val url: String,
        val poster: String,
        val mediaType: String,
        val description: String,
        val defaultFileName: String
    )

    fun showDownloadDialog(activity: Activity, payload: DownloadPayload) {
        val safeUrl = payload.url.trim()
        if (safeUrl.isBlank()) { Toast.makeText(activity, "URL inválida", Toast.LENGTH_SHORT).show(); return }
        /**
         * On API 23 to 28 without the permission, the request is sent and the method returns
         * without a dialog, so the user must tap download again after granting.
         */
        if (!checkStoragePermission(activity)) return
        /**
         * The notification permission result is not awaited; the dialog opens whether or not it is
         * granted.
         */
        requestNotificationPermission(activity)

        val view = LayoutInflater.from(activity).inflate(LayoutIds.downloadDialog, null, false)
        val preview = view.findViewById<ImageView>(ResourceIds.downloadPoster)
        val title = view.findViewById<TextView>(ResourceIds.downloadTitle)
        val source = view.findViewById<TextView>(ResourceIds.downloadSource)
        val input = view.findViewById<EditText>(ResourceIds.downloadFileName)
        val folder = view.findViewById<TextView>(ResourceIds.downloadFolder)
        val space = view.findViewById<TextView>(ResourceIds.downloadFreeSpace)
        val replace = view.findViewById<CheckBox>(ResourceIds.downloadReplace)
        val wifiOnly = view.findViewById<CheckBox>(ResourceIds.downloadWifiOnly)
        val cancel = view.findViewById<TextView>(ResourceIds.downloadCancel)
        val download = view.findViewById<TextView>(ResourceIds.downloadStart)

        title.text = payload.title.ifBlank { "Sem título" }
        source.text = describeUrl(safeUrl)

        /**
         * This is the same folder that setDestinationInExternalPublicDir writes to, so
         * uniqueFileName's existence checks look at the real destination.
         */
        val directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        folder.text = "Pasta: ${directory.absolutePath}"
        space.text = "Espaço livre: ${formatSize(directory.freeSpace)}"
        /**
         * Example: title "Filme (2020)!" with a URL ending in "a.mkv" is sanitized to "Filme
         * _2020" and shown as "Filme _2020.mkv".
         */
        input.setText(buildFileName(payload.defaultFileName.ifBlank { payload.title }, safeUrl))

        /**
         * Any Glide failure, and a blank poster, both leave the placeholder in the preview.
         */
        try {
            if (payload.poster.isNotBlank()) {
                Glide.with(activity).load(payload.poster)
                    .override(dpToPx(activity, 96), dpToPx(activity, 138))
                    .dontAnimate().placeholder(PlaceholderRes.downloadPlaceholder).error(PlaceholderRes.downloadPlaceholder).into(preview)
            } else preview.setImageResource(PlaceholderRes.downloadPlaceholder)
        } catch (_: Exception) { preview.setImageResource(PlaceholderRes.downloadPlaceholder) }

        val dialog = AlertDialog.Builder(activity, StyleResIds.dialogTheme).setView(view).create()
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
        cancel.setOnClickListener { dialog.dismiss() }
        download.setOnClickListener {
            // A blank name shows a toast and keeps the dialog open for another try.
            val requested = input.text?.toString()?.trim().orEmpty()
            if (requested.isBlank()) { Toast.makeText(activity, "Digite o nome do arquivo", Toast.LENGTH_SHORT).show(); return@setOnClickListener }
            // With replace checked the normalized name is returned even if that file exists.
            val fileName = uniqueFileName(directory, requested, replace.isChecked)
            val ok = startDownload(activity, payload.copy(url = safeUrl), fileName, wifiOnly.isChecked)
            // When startDownload fails it has already shown its own error toast, and the dialog
            // stays open.
            if (ok) {
                dialog.dismiss()
                Toast.makeText(activity, "Download iniciado", Toast.LENGTH_SHORT).show()
                try { activity.startActivity(Intent(activity, DownloadsActivity::class.java)) } catch (_: Exception) {}
            }
        }
        dialog.show()
        /**
         * Width is 92% of the screen and -2 is WRAP_CONTENT for the height; this runs after show()
         * and any failure is ignored.
         */
        try {
            dialog.window?.setLayout((activity.resources.displayMetrics.widthPixels * 0.92f).toInt(), -2)
            dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        } catch (_: Exception) {}
    }

    /**
     * Returns true only when the whole block runs without an exception; DownloadManager.Request
     * throws for URIs that are not HTTP or HTTPS, which ends in the error toast and false.
     */
    private fun startDownload(activity: Activity, payload: DownloadPayload, fileName: String, wifiOnly: Boolean): Boolean {
        return try {
            val request = DownloadManager.Request(Uri.parse(payload.url))
                .setTitle(payload.title.ifBlank { fileName })
                .setDescription(payload.description)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
                .setAllowedOverMetered(!wifiOnly)
                .setAllowedOverRoaming(!wifiOnly)
                .addRequestHeader("User-Agent", "Mozilla/5.0")
                .addRequestHeader("Accept", "*/*")
                .addRequestHeader("Connection", "keep-alive")
            // Wi-Fi only is enforced by the network type as well as by the metered and roaming
            // flags; otherwise both Wi-Fi and mobile are allowed.
            if (wifiOnly) request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI)
            else request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE)
            // An extension outside the mapped set leaves the MIME type unset.
            mimeTypeOf(fileName)?.let { request.setMimeType(it) }
            val manager = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            val id = manager.enqueue(request)
            // Keyed by file name, so a replaced file overwrites the id stored earlier under that
            // name.
            activity.getSharedPreferences("downloads", Context.MODE_PRIVATE).edit().putLong(fileName, id).apply()
            DownloadStore.addDownload(activity, id, fileName, payload.title, payload.poster, payload.url, payload.mediaType)
            true
        } catch (e: Exception) {
            Toast.makeText(activity, "Erro ao iniciar download: ${e.message ?: "verifique o link"}", Toast.LENGTH_LONG).show()
            false
        }
    }

    /**
     * Only API 23 to 28 are checked at runtime; older and newer versions return true at once.
     */
    private fun checkStoragePermission(activity: Activity): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return true
        if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) return true
        activity.requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 8721)
        Toast.makeText(activity, "Permita o armazenamento e toque em baixar novamente", Toast.LENGTH_LONG).show()
        return false
    }

    /**
     * POST_NOTIFICATIONS is only requested at runtime from API 33; exceptions are ignored.
     */
    private fun requestNotificationPermission(activity: Activity) {
        if (Build.VERSION.SDK_INT >= 33) try {
            if (activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) activity.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 8722)
        } catch (_: Exception) {}
    }

    // Unless replacing is allowed, appends _2, _3, ... until no file with that name exists.
    private fun uniqueFileName(folder: File, requested: String, replace: Boolean): String {
        // A name with no extension gets ".mp4" first. Example: "Meu.Video.MKV" keeps its last dot
        // and becomes "Meu.Video.mkv".
        val normalized = makeFileName(if (requested.substringAfterLast('.', "").isBlank()) "$requested.mp4" else requested)
        if (replace || !File(folder, normalized).exists()) return normalized
        // The normalized name always contains a dot from makeFileName, so neither default argument
        // is used here.
        val base = normalized.substringBeforeLast('.', normalized)
        val ext = normalized.substringAfterLast('.', "mp4")
        // Example: if "clip.mp4" and "clip_2.mp4" both exist, the loop stops at 3 and returns
        // "clip_3.mp4".
        var index = 2
        while (File(folder, "${base}_$index.$ext").exists()) index++
        return "${base}_$index.$ext"
    }

    /**
     * Splits at the last dot. A blank base becomes "video", and the extension is lowercased with
     * non-alphanumerics removed, falling back to "mp4". Example: "???.M-P4" becomes "video.mp4".
     */
    private fun makeFileName(name: String): String {
        val base = sanitizeName(name.substringBeforeLast('.', name)).ifBlank { "video" }
        val ext = name.substringAfterLast('.', "mp4").lowercase().replace("[^a-z0-9]".toRegex(), "").ifBlank { "mp4" }
        return "$base.$ext"
    }

    /**
     * Keeps letters, digits, the À to ÿ range, dot, underscore, space and hyphen. Every other
     * character becomes "_", runs of "_" collapse to one, edge underscores, spaces and dots are
     * trimmed, and the result is cut to 90 characters.
     */
    private fun sanitizeName(name: String): String = name.trim().replace("[^A-Za-z0-9À-ÿ._ -]".toRegex(), "_").replace("_+".toRegex(), "_").trim('_', ' ', '.').take(90)
    /**
     * Avoids a doubled extension: a name already ending in ".mkv" for a .mkv URL is kept as is.
     */
    private fun buildFileName(name: String, url: String): String { val ext = extensionOf(url).ifBlank { "mp4" }; val base = sanitizeName(name).ifBlank { "video" }; return if (base.lowercase().endsWith(".$ext")) base else "$base.$ext" }
    /**
     * Reads only the URI path, so a query is ignored. Any extension outside the listed six, or a
     * parse error, yields "mp4", so the blank fallback in buildFileName never fires.
     */
    private fun extensionOf(url: String): String { return try { val path = Uri.parse(url).path.orEmpty(); val ext = path.substringAfterLast('.', "").lowercase(); if (ext in setOf("mp4","mkv","avi","mov","m3u8","ts")) ext else "mp4" } catch (_: Exception) { "mp4" } }
    /**
     * Maps by the part after the last dot, lowercased; a name with no dot or an unknown extension
     * gives null.
     */
    private fun mimeTypeOf(fileName: String): String? = when (fileName.substringAfterLast('.', "").lowercase()) { "mp4" -> "video/mp4"; "mkv" -> "video/x-matroska"; "avi" -> "video/x-msvideo"; "mov" -> "video/quicktime"; "m3u8" -> "application/vnd.apple.mpegurl"; "ts" -> "video/mp2t"; else -> null }
    /**
     * A path "/a/b/f.mp4" on host h is shown as "h/.../f.mp4"; with no host the whole URL is
     * shown.
     */
    private fun describeUrl(url: String): String { return try { val uri = Uri.parse(url); val host = uri.host.orEmpty(); val name = uri.pathSegments.lastOrNull().orEmpty(); if (host.isBlank()) url else "$host/.../$name" } catch (_: Exception) { url } }
    /**
     * Uses 1024-based units with at most one decimal, for example 1610612736 bytes gives "1.5 GB".
     * Zero or negative gives "--", and the decimal separator follows the default locale.
     */
    private fun formatSize(bytes: Long): String { if (bytes <= 0) return "--"; val df = DecimalFormat("#.#"); val gb = 1073741824.0; val mb = 1048576.0; val kb = 1024.0; return when { bytes >= gb -> "${df.format(bytes / gb)} GB"; bytes >= mb -> "${df.format(bytes / mb)} MB"; bytes >= kb -> "${df.format(bytes / kb)} KB"; else -> "$bytes B" } }
    /**
     * Truncates toward zero, so fractional pixels are dropped.
     */
    private fun dpToPx(context: Context, dp: Int): Int = (dp * context.resources.displayMetrics.density).toInt()
}
