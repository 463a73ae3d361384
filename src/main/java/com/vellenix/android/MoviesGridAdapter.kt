/*
 * Feeds a grid with movie posters, adding pages through addItems, which removes adult items and
 * drops duplicates by key. getView binds recycled rows through a ViewHolder and loads a poster
 * from a cached or resolved logo URL. When that URL is not HTTP, it starts an asynchronous logo
 * lookup whose callback caches the answer and reloads the image only if the row still shows the
 * same key. Clicking a row opens the details screen for whatever movie the row currently holds.
 */
package com.vellenix.android

import android.app.Activity
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import java.util.ArrayList
import java.util.Collections
import java.util.HashMap
import java.util.HashSet
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.random.Random

class MoviesGridAdapter(
    private val activity: Activity,
    movies: List<MovieItem>?
) : BaseAdapter() {

    private val items = ArrayList<MovieItem>()
    /**
     * Dedupe keys from buildCacheKey, kept across pages so a movie repeated on a later page is
     * skipped.
     */
    private val seenKeys = HashSet<String>()
    /**
     * Memo of formatted ratings per title, so a placeholder stays the same across rebinds.
     */
    private val ratings = HashMap<String, String>()
    /**
     * Written from lookup callbacks, so it must tolerate access from more than one thread.
     */
    private val logoCache = ConcurrentHashMap<String, String>()
    /**
     * Keys with a lookup in flight, so rebinding a row does not start a second one.
     */
    private val pendingKeys = Collections.synchronizedSet(HashSet<String>())

    /**
     * item and cacheKey change on every bind, so the click listener set once per view follows the
     * row's current movie.
     */
    private data class ViewHolder(
        val image: ImageView,
        val title: TextView,
        val rating: TextView,
        var item: MovieItem? = null,
        var cacheKey: String = ""
    )

    init {
        addItems(movies ?: emptyList())
    }

    fun addItems(list: List<MovieItem>) {
        if (list.isEmpty()) return
        val previousSize = items.size
        val filtered = ArrayList<MovieItem>(list.size)
        // Only movies new to this adapter go to filtered, which is then prefetched; a blank key is
        // never added.
        for (movie in AdultContentFilter.INSTANCE.filterOutAdultItems(list) as List<MovieItem>) {
            val key = buildCacheKey(movie)
            if (!key.isBlank() && seenKeys.add(key)) {
                items.add(movie)
                filtered.add(movie)
            }
        }
        // An all-duplicate page causes no refresh.
        if (items.size > previousSize) {
            preloadLogos(filtered)
            notifyDataSetChanged()
        }
    }

    override fun getCount(): Int = items.size

    override fun getItem(position: Int): MovieItem? = items.getOrNull(position)

    override fun getItemId(position: Int): Long {
        val item = items.getOrNull(position) ?: return position.toLong()
        // Stable ids come from the dedupe key's hash; a position out of range falls back to the
        // position.
        return buildCacheKey(item).hashCode().toLong()
    }

    override fun hasStableIds(): Boolean = true

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view: View
        val holder: ViewHolder
        if (convertView != null && convertView.tag is ViewHolder) {
            view = convertView
            holder = convertView.tag as ViewHolder
        } else {
            view = LayoutInflater.from(activity).inflate(LayoutIds.itemMovieGrid, parent, false)
            ViewDecorator.decorate(view)
            holder = ViewHolder(
                view.findViewById(StringResIds.posterImage),
                view.findViewById(StringResIds.posterTitle),
                view.findViewById(StringResIds.posterRating)
            )
            view.tag = holder
            view.setOnClickListener { openDetails(holder) }
        }

        val movie = items.getOrNull(position)
        holder.item = movie
        if (movie == null) {
            holder.cacheKey = ""
            holder.title.text = ""
            holder.rating.text = ""
            holder.image.setImageResource(DrawableResIds.posterPlaceholder)
            // Clearing the tag makes any pending lookup for the row's previous movie skip it.
            holder.image.setTag(StringResIds.posterImage, null)
            return view
        }

        PosterLoader.setTitleText(holder.title, movie.nome)
        holder.rating.text = formatRating(movie.nome, movie.tmdbRating)
        val cacheKey = buildMovieKey(movie)
        holder.cacheKey = cacheKey
        holder.image.setTag(StringResIds.posterImage, cacheKey)

        val cachedLogo = logoCache[cacheKey]
        // A missing or blank cached value falls back to resolving the movie's own logo field.
        val initialUrl = when {
            cachedLogo == null -> ImageUrls.INSTANCE.resolveImageUrl(activity, movie.logo, null)
            cachedLogo.isBlank() -> ImageUrls.INSTANCE.resolveImageUrl(activity, movie.logo, null)
            else -> cachedLogo
        }
        PosterLoader.loadPoster(activity, holder.image, initialUrl, cacheKey)

        val shouldResolve = !ImageUrls.INSTANCE.isHttpUrl(initialUrl)
        // add returns false when a lookup for this key is already pending, which prevents a
        // duplicate.
        if (shouldResolve && pendingKeys.add(cacheKey)) {
            LogoLoader.fetchLogo(activity, movie.nome, movie.url, movie.category, movie.logo) { resolved ->
                pendingKeys.remove(cacheKey)
                try {
                    if (!resolved.isBlank()) {
                        logoCache[cacheKey] = resolved
                    }
                    if (!activity.isFinishing &&
                        !activity.isDestroyed &&
                        holder.image.getTag(StringResIds.posterImage) == cacheKey &&
                        !resolved.isBlank()
                    ) {
                        PosterLoader.loadPoster(activity, holder.image, resolved, cacheKey)
                    }
                } catch (_: Exception) {
                }
            }
        }

        return view
    }

    fun clear() {
        items.clear()
        seenKeys.clear()
        logoCache.clear()
        pendingKeys.clear()
        notifyDataSetChanged()
    }

    private fun buildCacheKey(movie: MovieItem): String {
        // Example: with a blank URL, the name "Up " in category "Kids" gives the key "up|kids".
        var key = movie.url.trim()
        if (key.isBlank()) {
            key = movie.nome.trim().lowercase(Locale.ROOT) + "|" + movie.category.trim().lowercase(Locale.ROOT)
        }
        return key
    }

    private fun buildMovieKey(movie: MovieItem): String {
        // Separate from the dedupe key; this one indexes images and logoCache.
        return PosterLoader.buildCacheKey("movie", movie.url, movie.nome, movie.category)
    }

    private fun preloadLogos(movies: List<MovieItem>) {
        val limit = DeviceProfile.prefetchLimit(activity)
        PosterLoader.prefetchPosters(
            activity,
            movies.take(limit).map { movie -> movie.logo to buildMovieKey(movie) },
            limit
        )
    }

    private fun formatRating(nome: String, directRating: Float?): String {
        if (directRating != null && directRating > 0f) {
            // Formatted with the default locale, so the decimal separator may be a comma.
            return String.format("⭐ %.1f", directRating)
        }
        if (ratings.containsKey(nome)) {
            return ratings[nome] ?: ""
        }
        // No rating available: derive a stable placeholder from the title's hash.
        val rating = Random(nome.hashCode()).nextDouble(6.0, 9.5)
        val formatted = String.format("⭐ %.1f", rating)
        ratings[nome] = formatted
        return formatted
    }

    private fun openDetails(holder: ViewHolder) {
        try {
            val movie = holder.item ?: return
            if (activity.isFinishing || activity.isDestroyed) return
            val key = if (holder.cacheKey.isBlank()) buildMovieKey(movie) else holder.cacheKey
            val intent = Intent(activity, MovieDetailsActivity::class.java)
            intent.putExtra("title", movie.nome)
            intent.putExtra("url", movie.url)
            // Prefers the logo URL that was resolved earlier, when there is one.
            intent.putExtra("logo", logoCache[key] ?: ImageUrls.INSTANCE.resolveImageUrl(activity, movie.logo, null))
            intent.putExtra("category", movie.category)
            intent.putExtra("guest_free", isGuestFreeItem(movie))
            startIfAllowed(activity, intent)
        } catch (_: Exception) {
        }
    }
}
