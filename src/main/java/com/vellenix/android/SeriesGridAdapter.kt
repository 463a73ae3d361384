/*
 * addItems filters each incoming page and appends only series not seen before, and it notifies the
 * grid only when something was added. seenKeys persists across pages until clearItems empties it
 * together with items. getView reuses recycled rows, and a click resolves a missing series id
 * before opening the details screen.
 */
package com.vellenix.android

import android.app.Activity
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import java.util.Locale

/**
 * Grid adapter for series, the twin of MoviesGridAdapter: adult and subtitled titles are left out
 * (as SeriesAdapter does), each series is shown once across pages, and a cell opens its details.
 */
class SeriesGridAdapter(private val activity: Activity, series: List<SeriesItem>?) : BaseAdapter() {
    private val items = ArrayList<SeriesItem>()
    private val seenKeys = HashSet<String>()

    init {
        addItems(series ?: emptyList())
    }

    fun addItems(list: List<SeriesItem>) {
        var added = false
        @Suppress("UNCHECKED_CAST")
        for (item in AdultContentFilter.INSTANCE.filterOutAdultEntries(list) as List<SeriesItem>) {
            val name = item.serie.lowercase(Locale.ROOT)
            // Titles matching the short subtitle pattern, or containing "legendado" or "subtitled"
            // in lower case, are dropped.
            if (SeriesAdapter.SHORT_SUBTITLE_MARKER.matcher(name).find() || listOf("legendado", "subtitled").any { name.contains(it) }) continue
            // The key is the series id, or for a blank id the lower-case title, "|" and the
            // category, such as "dark|drama". HashSet.add returns false for a repeated key, so the
            // duplicate is skipped.
            if (seenKeys.add(item.seriesId.ifBlank { name + "|" + item.category.lowercase(Locale.ROOT) })) {
                items.add(item)
                added = true
            }
        }
        if (added) notifyDataSetChanged()
    }

    fun clearItems() {
        items.clear()
        seenKeys.clear()
        notifyDataSetChanged()
    }

    override fun getCount(): Int = items.size

    override fun getItem(position: Int): SeriesItem? = items.getOrNull(position)

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(activity).inflate(LayoutIds.itemMovieGrid, parent, false)
            .also { ViewDecorator.decorate(it) }
        val item = items[position]
        PosterLoader.setTitleText(view.findViewById(StringResIds.posterTitle), item.serie)
        view.findViewById<TextView>(StringResIds.posterRating).text =
            item.rating?.takeIf { it > 0f }?.let { String.format("⭐ %.1f", it) } ?: ""
        PosterLoader.loadPoster(activity, view.findViewById(StringResIds.posterImage), item.poster,
            PosterLoader.buildCacheKey("series", item.seriesId, item.serie, item.category))
        view.setOnClickListener { openDetails(item) }
        return view
    }

    private fun openDetails(item: SeriesItem) {
        // A click arriving while the activity is closing starts nothing.
        if (activity.isFinishing || activity.isDestroyed) return
        // With a blank id the repository is searched by title. If that also gives a blank id, the
        // extra is omitted, and the details screen looks it up again.
        val seriesId = item.seriesId.ifBlank { IptvRepository(activity).findSeriesId(item.serie) }
        val intent = Intent(activity, SeriesDetailsActivity::class.java)
        if (seriesId.isNotBlank()) intent.putExtra("series_id", seriesId)
        intent.putExtra("serie", item.serie).putExtra("poster", item.poster).putExtra("category", item.category)
        startIfAllowed(activity, intent)
    }
}
