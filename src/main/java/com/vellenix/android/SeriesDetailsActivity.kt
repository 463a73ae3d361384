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
 * (watched ones marked); an episode plays in the series player with the rest of its season.
 * Series are premium, so a guest is asked to log in.
 */
class SeriesDetailsActivity : Activity() {
    private lateinit var repository: IptvRepository
    private var name = ""
    private var poster = ""
    private var category = ""
    private var episodes: List<EpisodeItem> = emptyList()
    private var seasonEpisodes: List<EpisodeItem> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (GuestAccess.isGuestMode(this)) {
            GuestAccess.showPremiumDialog(this, true)
            return
        }
        setContentView(R.layout.activity_series_details)
        ViewStyler.applyDarkBackgrounds(this, R.id.series_details_root)
        repository = IptvRepository(this)
        name = (intent.getStringExtra("serie") ?: intent.getStringExtra("name")).orEmpty()
        poster = (intent.getStringExtra("poster") ?: intent.getStringExtra("logo")).orEmpty()
        category = intent.getStringExtra("category").orEmpty()
        findViewById<TextView>(R.id.series_name).text = name
        findViewById<ListView>(R.id.series_episodes).onItemClickListener =
            AdapterView.OnItemClickListener { _, _, position, _ -> play(position) }
        findViewById<View>(R.id.series_favorite).setOnClickListener {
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
            val loaded = repository.loadEpisodes(name)
            runOnUiThread {
                episodes = loaded
                findViewById<TextView>(R.id.series_category).text = category
                Glide.with(this).load(poster).placeholder(R.drawable.placeholder_poster).into(findViewById<ImageView>(R.id.series_poster))
                showFavorite()
                showSeasons()
            }
        }
    }

    private fun open(screen: Class<out Activity>) {
        GuestAccess.startIfAllowed(this, Intent(this, screen))
    }

    private fun showFavorite() {
        findViewById<Button>(R.id.series_favorite).text =
            if (repository.isFavorite("series", name)) "♥ Favorito" else "♡ Favoritar"
    }

    private fun showSeasons() {
        val seasons = episodes.map { it.season }.distinct()
        val row = findViewById<LinearLayout>(R.id.series_seasons)
        row.removeAllViews()
        for (season in seasons) {
            row.addView(Button(this).apply {
                text = "Temporada $season"
                setOnClickListener { showSeason(season) }
            })
        }
        findViewById<TextView>(R.id.series_empty).text = if (episodes.isEmpty()) "Nenhum episódio encontrado." else ""
        seasons.firstOrNull()?.let { showSeason(it) }
    }

    private fun showSeason(season: Int) {
        seasonEpisodes = episodes.filter { it.season == season }
        val labels = seasonEpisodes.map {
            val watched = if (repository.isEpisodeWatched(name, it.season, it.episode)) "✓ " else ""
            "${watched}T${it.season} E${it.episode}  ${it.title}"
        }
        findViewById<ListView>(R.id.series_episodes).adapter = ArrayAdapter(this, R.layout.item_live_category, labels)
    }

    /** Plays the episode with the rest of its season as the playlist, and keeps the series in continue watching. */
    private fun play(position: Int) {
        val episode = seasonEpisodes[position]
        repository.saveContinueWatching("series", name, poster, episode.url, category, 0L)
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
