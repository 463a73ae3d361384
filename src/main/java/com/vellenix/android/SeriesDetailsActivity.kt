/*
 * onCreate wires the views and clicks. A background thread then fills in any missing poster,
 * category and series id from the repository, loads the episodes, and hands them to the UI thread,
 * which draws the header and the first season. The name, poster, category and seriesId fields are
 * written on that thread and read later by the favourite toggle and play. season and
 * seasonEpisodes record what the list shows, so a tapped row maps to its episode and onResume can
 * redraw the same season.
 */
package com.vellenix.android

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.bumptech.glide.Glide
import kotlin.concurrent.thread

/**
 * A series: poster, name, category, favourite, its seasons and the episodes of the chosen season
 * (watched ones marked, partly watched ones with their progress); an episode plays in the series
 * player with the rest of its season. Episodes the catalogue lacks are fetched from the server by
 * series_id. Series are premium, so a guest is asked to log in.
 */
class SeriesDetailsActivity : Activity() {
    /**
     * For a guest, onCreate returns before this is assigned. onResume stays clear of it because
     * season remains -1.
     */
    private lateinit var repository: IptvRepository
    private var name = ""
    private var poster = ""
    private var category = ""
    private var seriesId = ""
    /**
     * -1 means no season has been shown yet.
     */
    private var season = -1
    private var episodes: List<EpisodeItem> = emptyList()
    /**
     * This list backs the ListView rows, so a tapped row's position indexes it directly.
     */
    private var seasonEpisodes: List<EpisodeItem> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (GuestAccess.isGuestMode(this)) {
            GuestAccess.showPremiumDialog(this, true)
            // The return comes before setContentView, so a guest gets no layout, no repository and
            // no loading thread.
            return
        }
        setContentView(R.layout.activity_series_details)
        ViewStyler.applyDarkBackgrounds(this, R.id.series_details_root)
        repository = IptvRepository(this)
        // The title comes from "serie" and falls back to "name". With neither extra it is an empty
        // string.
        name = (intent.getStringExtra("serie") ?: intent.getStringExtra("name")).orEmpty()
        poster = (intent.getStringExtra("poster") ?: intent.getStringExtra("logo")).orEmpty()
        category = intent.getStringExtra("category").orEmpty()
        seriesId = intent.getStringExtra("series_id").orEmpty()
        findViewById<TextView>(R.id.series_name).text = name
        findViewById<ListView>(R.id.series_episodes).onItemClickListener =
            AdapterView.OnItemClickListener { _, _, position, _ -> play(position) }
        findViewById<View>(R.id.series_favorite).setOnClickListener {
            // The toggle runs off the main thread, and the button label is refreshed on the UI
            // thread once it finishes.
            thread { repository.toggleFavorite("series", name, poster, name, category); runOnUiThread { showFavorite() } }
        }
        findViewById<View>(StringResIds.navHome).setOnClickListener { open(HomeActivity::class.java) }
        findViewById<View>(StringResIds.navMovies).setOnClickListener { open(MoviesActivity::class.java) }
        findViewById<View>(StringResIds.navSeries).setOnClickListener { open(SeriesActivity::class.java) }
        findViewById<View>(StringResIds.navLive).setOnClickListener { open(LiveActivity::class.java) }
        findViewById<View>(StringResIds.navDownloads).setOnClickListener { open(DownloadsActivity::class.java) }
        ViewStyler.applyTabSelection(this, StringResIds.navSeries)
        thread(name = "series-details") {
            if (poster.isBlank()) poster = repository.findSeriesPoster(name)
            if (category.isBlank()) category = repository.findSeries(name)?.category.orEmpty()
            if (seriesId.isBlank()) seriesId = repository.findSeriesId(name)
            var loaded = repository.loadEpisodes(name)
            // The server download happens only when nothing is stored locally and a series id is
            // known, and the episodes are reloaded once afterwards. If they are still empty,
            // showSeasons shows the empty message and no season buttons.
            if (loaded.isEmpty() && seriesId.isNotBlank()) {
                M3UCacheService.downloadEpisodes(this, name, seriesId)
                loaded = repository.loadEpisodes(name)
            }
            runOnUiThread {
                episodes = loaded
                findViewById<TextView>(R.id.series_category).text = category
                Glide.with(this).load(poster).placeholder(R.drawable.placeholder_poster).into(findViewById<ImageView>(R.id.series_poster))
                showFavorite()
                showSeasons()
            }
        }
    }

    /** Back from the player: the marks and progress of the season shown may have changed. */
    override fun onResume() {
        super.onResume()
        // On the first resume season is still -1 and this is skipped, because the loading thread
        // draws the first season itself.
        if (season >= 0) showSeason(season)
    }

    private fun open(screen: Class<out Activity>) {
        GuestAccess.startIfAllowed(this, Intent(this, screen))
    }

    private fun showFavorite() {
        findViewById<Button>(R.id.series_favorite).text =
            if (repository.isFavorite("series", name)) "♥ Favorito" else "♡ Favoritar"
    }

    private fun showSeasons() {
        // distinct keeps the order of first appearance, so episodes in seasons 2, 1, 2 give the
        // buttons "Temporada 2" and then "Temporada 1".
        val seasons = episodes.map { it.season }.distinct()
        val row = findViewById<LinearLayout>(R.id.series_seasons)
        // Old buttons are removed so a redraw does not duplicate them.
        row.removeAllViews()
        for (season in seasons) {
            row.addView(Button(this).apply {
                text = "Temporada $season"
                setOnClickListener { showSeason(season) }
            })
        }
        findViewById<TextView>(R.id.series_empty).text = if (episodes.isEmpty()) "Nenhum episódio encontrado." else ""
        // The season that appears first is opened automatically. With no episodes, nothing is
        // shown.
        seasons.firstOrNull()?.let { showSeason(it) }
    }

    private fun showSeason(season: Int) {
        this.season = season
        seasonEpisodes = episodes.filter { it.season == season }
        val progress = getSharedPreferences("series_cache", MODE_PRIVATE)
        val labels = seasonEpisodes.map {
            val watched = if (repository.isEpisodeWatched(name, it.season, it.episode)) "✓ " else ""
            // Position, duration and the done flag are stored per episode URL in the series_cache
            // preferences.
            val pos = progress.getLong("series_pos_" + it.url, 0L)
            val dur = progress.getLong("series_dur_" + it.url, 0L)
            // A percentage shows only with a known position and duration and no done flag. Integer
            // division truncates: 1,800,000 of 3,600,000 ms gives "  50%", and 2 of 3 gives "
            // 66%".
            val percent = if (pos > 0 && dur > 0 && !progress.getBoolean("series_done_" + it.url, false)) "  ${pos * 100 / dur}%" else ""
            "${watched}T${it.season} E${it.episode}  ${it.title}$percent"
        }
        // The adapter is replaced each time, so the watched marks and percentages are read afresh.
        findViewById<ListView>(R.id.series_episodes).adapter = ArrayAdapter(this, R.layout.item_live_category, labels)
    }

    /** Plays the episode with the rest of its season as the playlist, and keeps the series in continue watching. */
    private fun play(position: Int) {
        val episode = seasonEpisodes[position]
        // The series is recorded with position 0.
        repository.saveContinueWatching("series", name, poster, episode.url, category, 0L)
        // The index matches the playlist because both the playlist and the titles are built from
        // seasonEpisodes in the same order.
        startActivity(Intent(this, SeriesPlayerActivity::class.java)
            .putStringArrayListExtra("playlist", ArrayList(seasonEpisodes.map { it.url }))
            .putStringArrayListExtra("titles", ArrayList(seasonEpisodes.map { it.title }))
            .putExtra("index", position)
            .putExtra("serie_name", name)
            .putExtra("serie_lookup_name", name)
            .putExtra("serie_cover", poster)
            .putExtra("backdrop", poster)
            .putExtra("season", episode.season)
            .putExtra("episode", episode.episode)
            .putExtra("episode_title", episode.title))
    }
}
