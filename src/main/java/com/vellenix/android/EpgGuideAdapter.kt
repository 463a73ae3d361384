/*
 * The adapter holds one list that submit replaces. It then redraws every row. Times are printed in
 * the device's default locale. Whether a programme is on now is checked against the clock each
 * time a row is bound.
 */
package com.vellenix.android

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The programme guide's rows: start and end time, title, description; the programme on now in bold. */
class EpgGuideAdapter : RecyclerView.Adapter<EpgGuideAdapter.Row>() {
    /**
     * Replaced as a whole by submit, never changed item by item.
     */
    private var items: List<EpgGuideItem> = emptyList()

    class Row(view: View) : RecyclerView.ViewHolder(view) {
        val time: TextView = view.findViewById(R.id.epg_item_time)
        val title: TextView = view.findViewById(R.id.epg_item_title)
        val description: TextView = view.findViewById(R.id.epg_item_description)
    }

    fun submit(items: List<EpgGuideItem>) {
        this.items = items
        // notifyDataSetChanged rebinds all rows, which also refreshes which programme is bold.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Row =
        Row(LayoutInflater.from(parent.context).inflate(R.layout.item_epg_guide, parent, false))

    override fun onBindViewHolder(holder: Row, position: Int) {
        val item = items[position]
        // A new formatter is made per bind, so no shared SimpleDateFormat is used across rows.
        val format = SimpleDateFormat("HH:mm", Locale.getDefault())
        // Timestamps are epoch milliseconds, shown as local "HH:mm", e.g. "20:00 - 21:30".
        holder.time.text = format.format(Date(item.startTimestamp)) + " - " + format.format(Date(item.stopTimestamp))
        holder.title.text = item.title
        holder.description.text = item.description
        // A blank description hides its view so the row collapses.
        holder.description.visibility = if (item.description.isBlank()) View.GONE else View.VISIBLE
        val now = System.currentTimeMillis()
        // The range includes the start but not the stop. For 20:00–21:00, the row is bold at 20:00
        // and at 20:59:59, and normal at 21:00.
        holder.title.setTypeface(null, if (now in item.startTimestamp until item.stopTimestamp) Typeface.BOLD else Typeface.NORMAL)
    }

    override fun getItemCount(): Int = items.size
}
