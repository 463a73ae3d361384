/*
 * Shows the live categories in one list and the chosen category's channels in another, loading
 * both from IptvRepository on worker threads and swapping the results into fields on the UI
 * thread. onCreate publishes the stored categories, then publishes them again after the remote
 * list is saved. publishCategories opens a category the first time a non-empty list arrives.
 * showCategory fills rows, which ChannelAdapter draws and the click handlers read by position.
 * favoriteUrls decides the star on each row and is kept in step by toggleFavorite.
 */
package com.vellenix.android

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import kotlin.concurrent.thread

/**
 * The live TV screen: the live categories (favourites first), the channels of the chosen one with
 * the programme on now, favourites by a long press, and the live player on a click. With the
 * "group channels" setting the qualities of one channel (SD, HD, FHD ...) share a row.
 */
class LiveActivity : Activity() {
    /** One quality of a channel: its label and the row entry it plays. */
    class ChannelVariant(val label: String, val item: Entry)

    /** A channel as listed: the name shown and the channel. */
    data class Entry(val baseName: String, val channel: LiveChannel)

    private lateinit var repository: IptvRepository
    private lateinit var channelList: ListView
    private var categories: List<CategoryItem> = emptyList()
    /**
     * One entry per list row, and every row has at least one variant. A row holds several variants
     * only when channels were grouped by quality. The adapter and the click handlers read this
     * list by the same position, so it is only replaced on the UI thread before the adapter is
     * notified.
     */
    private var rows: List<List<ChannelVariant>> = emptyList()
    /**
     * Stream URLs of the favourite live channels. A row shows a star when the URL of its first
     * variant is in this set.
     */
    private var favoriteUrls: Set<String> = emptySet()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_live)
        repository = IptvRepository(this)
        ViewStyler.applyDarkBackgrounds(this, R.id.live_root)
        channelList = findViewById(R.id.live_channels)
        channelList.adapter = ChannelAdapter()
        channelList.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ -> choose(rows[position]) }
        // The long press toggles the favourite of the row's first variant only. Returning true
        // consumes the press, so the click listener does not also start playback.
        channelList.onItemLongClickListener = AdapterView.OnItemLongClickListener { _, _, position, _ ->
            toggleFavorite(rows[position].first().item.channel)
            true
        }
        findViewById<ListView>(R.id.live_categories).onItemClickListener =
            AdapterView.OnItemClickListener { _, _, position, _ -> showCategory(position) }
        findViewById<View>(StringResIds.navHome).setOnClickListener { open(HomeActivity::class.java) }
        findViewById<View>(StringResIds.navMovies).setOnClickListener { open(MoviesActivity::class.java) }
        findViewById<View>(StringResIds.navSeries).setOnClickListener { open(SeriesActivity::class.java) }
        findViewById<View>(StringResIds.navDownloads).setOnClickListener { open(DownloadsActivity::class.java) }
        ViewStyler.applyTabSelection(this, StringResIds.navLive)
        // Stored categories are shown first, so the screen fills without waiting on the network.
        // When the remote list is non-empty, it is saved as the new order, and the stored
        // categories are reloaded and published again.
        thread(name = "live-categories") {
            publishCategories(repository.loadLiveCategories())
            val remote = repository.fetchLiveCategoriesRemote()
            if (remote.isNotEmpty()) {
                repository.saveLiveCategoryOrder(remote)
                publishCategories(repository.loadLiveCategories())
            }
        }
    }

    private fun open(screen: Class<out Activity>) {
        GuestAccess.startIfAllowed(this, Intent(this, screen))
    }

    private fun publishCategories(loaded: List<CategoryItem>) {
        runOnUiThread {
            // first stays true until a non-empty list has been published. For example, if the
            // stored list is empty, the favourites open (position 0). When the remote list later
            // arrives, categories is still empty, so position 1, the first real category, opens.
            val first = categories.isEmpty()
            categories = loaded
            // Favourites take index 0, which shifts each category to its own index plus one; this
            // matches the position - 1 in showCategory.
            val labels = listOf("Favoritos") + loaded.map { it.name }
            findViewById<ListView>(R.id.live_categories).adapter = ArrayAdapter(this, R.layout.item_live_category, labels)
            if (first) showCategory(if (loaded.isEmpty()) 0 else 1)
        }
    }

    /** Position 0 is the favourites, then the categories in order. */
    private fun showCategory(position: Int) {
        val title = if (position == 0) "Favoritos" else categories[position - 1].name
        findViewById<TextView>(R.id.live_title).text = title
        thread(name = "live-channels") {
            // Favourites are loaded even for a normal category, so the stars match the stored
            // favourites.
            val channels = if (position == 0) repository.loadLiveFavorites() else repository.loadLive(categories[position - 1].buildSearchKey())
            val favorites = repository.loadLiveFavorites().map { it.url }.toSet()
            // Grouping by quality is on unless the player preference show_channel_quality was set
            // to false.
            val grouped = group(channels, getSharedPreferences("player", Context.MODE_PRIVATE).getBoolean("show_channel_quality", true))
            runOnUiThread {
                rows = grouped
                favoriteUrls = favorites
                // An empty result, such as having no favourites yet, shows the empty message.
                findViewById<TextView>(R.id.live_empty).text = if (grouped.isEmpty()) "Nenhum canal nesta categoria." else ""
                (channelList.adapter as BaseAdapter).notifyDataSetChanged()
            }
        }
    }

    private fun choose(variants: List<ChannelVariant>) {
        // A row with one variant plays at once. With several, a dialog titled with the shared base
        // name lists the quality labels in the row's sorted order, and the chosen index maps back
        // to its variant.
        if (variants.size == 1) {
            play(variants[0].item.channel)
            return
        }
        AlertDialog.Builder(this)
            .setTitle(variants[0].item.baseName)
            .setItems(variants.map { it.label }.toTypedArray()) { _, which -> play(variants[which].item.channel) }
            .show()
    }

    private fun play(channel: LiveChannel) {
        // The player receives the URL, the name, the logo and the channel's resId as stream_id.
        // GuestAccess decides whether the start may happen.
        GuestAccess.startIfAllowed(this, Intent(this, PlayerActivityTv::class.java)
            .putExtra("url", channel.url)
            .putExtra("nome", channel.name)
            .putExtra("logo", channel.logo)
            .putExtra("stream_id", channel.resId))
    }

    private fun toggleFavorite(channel: LiveChannel) {
        thread(name = "live-favorite") {
            // The repository reports whether the channel was added or removed. The local set is
            // patched to match instead of being reloaded from storage.
            val added = repository.toggleFavorite("live", channel.name, channel.logo, channel.url, channel.group)
            runOnUiThread {
                favoriteUrls = if (added) favoriteUrls + channel.url else favoriteUrls - channel.url
                (channelList.adapter as BaseAdapter).notifyDataSetChanged()
                Toast.makeText(this, if (added) "Adicionado aos favoritos" else "Removido dos favoritos", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private inner class ChannelAdapter : BaseAdapter() {
        override fun getCount(): Int = rows.size

        override fun getItem(position: Int): Any = rows[position]

        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Row views are recycled, so every field is set on each call, including clearing the
            // star and the programme text.
            val view = convertView ?: LayoutInflater.from(this@LiveActivity).inflate(R.layout.item_live_channel, parent, false)
            val variants = rows[position]
            val channel = variants[0].item.channel
            view.findViewById<TextView>(R.id.channel_name).text =
                if (variants.size > 1) variants[0].item.baseName + "  (" + variants.joinToString(" / ") { it.label } + ")" else channel.name
            view.findViewById<TextView>(R.id.channel_favorite).text = if (channel.url in favoriteUrls) "★" else ""
            RemoteImageLoader.load(view.findViewById<ImageView>(R.id.channel_logo), channel.logo)
            val now = view.findViewById<TextView>(R.id.channel_now)
            // The programme on now comes from the EPG cache, looked up by resId. On a miss, the
            // fetch uses the iptv credentials, and a non-null answer redraws the list so the row
            // finds the entry in the cache.
            val entry = EpgManager.getCached(channel.resId)
            now.text = entry?.currentProgram?.let { "Agora: $it" } ?: ""
            if (entry == null) {
                val prefs = getSharedPreferences("iptv", Context.MODE_PRIVATE)
                EpgManager.fetchAsync(channel.resId, prefs.getString("host", "").orEmpty(), prefs.getString("user", "").orEmpty(),
                    prefs.getString("pass", "").orEmpty()) { fetched -> if (fetched != null) notifyDataSetChanged() }
            }
            return view
        }
    }

    companion object {
        /**
         * Matches quality tags as whole words in any case, e.g. FHD, Full HD, H.265 or HEVC. The
         * tags are stripped from names to form the group key and collected to form the label.
         */
        private val QUALITY = Regex("""\b(4K|UHD|FHD|FULL ?HD|HD|SD|H\.?265|HEVC)\b""", RegexOption.IGNORE_CASE)

        /**
         * A lower number means a better quality, and the checks run in this order. So UHD ranks 0
         * even though it contains HD, FULL HD ranks 1, plain HD ranks 2, SD ranks 3, and labels
         * such as H265 or Padrão rank 4.
         */
        private fun rank(label: String): Int = when {
            label.contains("4K", true) || label.contains("UHD", true) -> 0
            label.contains("FHD", true) || label.contains("FULL", true) -> 1
            label.contains("HD", true) -> 2
            label.contains("SD", true) -> 3
            else -> 4
        }

        /** With [byQuality], the qualities of one channel share a row, best quality first. */
        internal fun group(channels: List<LiveChannel>, byQuality: Boolean): List<List<ChannelVariant>> {
            // Without grouping, each channel is its own row, labelled with its full name.
            if (!byQuality) return channels.map { listOf(ChannelVariant(it.name, Entry(it.name, it))) }
            // The comparator is built on rank, which orders the variants inside each row by
            // quality.
            val order = ThenByBaseNameComparator(ThenByLabelComparator(compareBy { rank(it.label) }))
            // The key is the name without its quality tags, trimmed of spaces, dashes, bars and
            // brackets, then lowercased. groupBy keeps rows in the order each key first appears.
            // For example, ESPN HD and ESPN [FHD] both become espn and share a row. A name that is
            // only a tag, such as HD, keeps its full name as the key.
            return channels.groupBy { QUALITY.replace(it.name, "").trim(' ', '-', '|', '[', ']', '(', ')').ifBlank { it.name }.lowercase() }
                .values.map { group ->
                    group.map { channel ->
                        val base = QUALITY.replace(channel.name, "").trim(' ', '-', '|', '[', ']', '(', ')').ifBlank { channel.name }
                        // The label is every tag found, uppercased and joined by spaces, e.g.
                        // Canal FHD H265 gives FHD H265. A name without any tag is labelled
                        // Padrão.
                        val label = QUALITY.findAll(channel.name).joinToString(" ") { it.value.uppercase() }.ifBlank { "Padrão" }
                        ChannelVariant(label, Entry(base, channel))
                    }.sortedWith(order)
                }
        }
    }
}
