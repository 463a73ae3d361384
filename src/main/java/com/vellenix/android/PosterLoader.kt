/*
 * Loads poster images into ImageViews through Glide. A file already held by PosterCache is
 * preferred; otherwise the resolved HTTP URL is fetched with browser-style headers and also
 * prefetched into PosterCache under a key for later calls. loadPoster picks the model and uses the
 * view's tag to skip repeating an identical load, while buildRequestOptions sets size, crop,
 * rounding and caching. The remaining functions clean titles, build cache keys, lay out poster
 * grids, read dimensions and prefetch batches.
 */
package com.vellenix.android

import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import java.io.File
import java.util.Locale
import kotlin.math.max

/**
 * Holds no fields; the only per-view state is the string stored in each ImageView's tag.
 */
object PosterLoader {

    @JvmOverloads
    fun loadPoster(context: Context, view: ImageView, rawUrl: String, key: String, placeholder: Int = PlaceholderRes.posterDefault, targetWidth: Int? = null, targetHeight: Int? = null) {
        val activity = context as? Activity
        // No load is started for an activity that is finishing or destroyed.
        if (activity != null && (activity.isFinishing || activity.isDestroyed)) return

        // When key is blank the resolved URL becomes the cache key, and if both are blank every
        // such poster shares "poster_fallback".
        val resolved = ImageUrls.INSTANCE.resolveImageUrl(context, rawUrl, null)
        // The key is used ahead of the URL, so two posters with the same key share one
        // cached file.
        val cacheKey = key.trim().ifBlank { resolved.ifBlank { "poster_fallback" } }
        // A failed cache lookup is treated as no cached file.
        val cached = try {
            PosterCache.instance.getCachedFile(context.applicationContext, cacheKey)
        } catch (_: Exception) { null }

        // The order decides the source: a usable cached File first, then an HTTP URL with headers,
        // and otherwise the placeholder resource id itself.
        val model: Any = when {
            hasValidCache(cached) -> cached as File
            isLoadableImageUrl(resolved) -> GlideUrl(
                resolved,
                LazyHeaders.Builder()
                    .addHeader("User-Agent", "Mozilla/5.0 (Linux; Android 9; EXAMPLEBOX) AppleWebKit/537.36 Chrome/120 Mobile Safari/537.36")
                    .addHeader("Accept", "image/avif,image/webp,image/apng,image/*,*/*;q=0.8")
                    .build()
            )
            else -> placeholder
        }

        // Skip the request when the view already shows this model.
        val modelKey = "poster:model:$cacheKey|$model"
        // Once a prefetch fills the cache the model becomes the File, the key changes, and the
        // next call reloads the view from disk.
        if (view.tag == modelKey) return
        view.tag = modelKey
        view.scaleType = ImageView.ScaleType.CENTER_CROP

        try {
            // Exceptions are ignored, and the tag set above stays in place.
            Glide.with(view)
                .load(model)
                .placeholder(placeholder)
                .error(placeholder)
                .fallback(placeholder)
                .apply(buildRequestOptions(context, view, targetWidth, targetHeight))
                .into(view)
        } catch (_: Exception) {}

        // Runs only on a cache miss with an HTTP URL, so a poster seen for the first time is both
        // shown and prefetched.
        if (!hasValidCache(cached) && isLoadableImageUrl(resolved)) {
            try {
                PosterCache.instance.prefetch(context.applicationContext, resolved, cacheKey)
            } catch (_: Exception) {}
        }
    }

    fun setTitleText(view: TextView?, title: String?) {
        if (view == null) return
        view.text = cleanTitle(title)
        view.isSelected = false
    }

    /**
     * Example: buildCacheKey("poster", " Title ", null) gives "poster|title|", lowercased with the
     * default locale.
     */
    fun buildCacheKey(prefix: String, vararg parts: String?): String = prefix + "|" + parts
        .joinToString(separator = "|") { it.orEmpty().trim().lowercase(Locale.getDefault()) }

    fun cleanTitle(title: String?): String {
        // Every four-digit number in parentheses is removed and whitespace is collapsed: "Filme
        // (2020)  HD" becomes "Filme HD".
        val cleaned = title.orEmpty().replace("""\(\d{4}\)""".toRegex(), "").replace("""\s+""".toRegex(), " ").trim()
        return cleaned.ifBlank { "Sem título" }
    }

    fun configureGrid(context: Context, grid: GridView) {
        val resources = context.resources
        val metrics = resources.displayMetrics
        val widthDp = metrics.widthPixels / metrics.density
        // 520dp is the cutoff between 3 and 4 columns.
        val columns = if (widthDp >= 520f) 4 else 3
        val horizontalSpacing = resources.getDimensionPixelSize(DimenResIds.gridSpacing)
        val sidePadding = resources.getDimensionPixelSize(DimenResIds.gridSidePadding)
        val topPadding = resources.getDimensionPixelSize(DimenResIds.gridTopPadding)
        val bottomPadding = resources.getDimensionPixelSize(DimenResIds.gridBottomPadding)
        // Example with 1080 px, 24 px side padding and 16 px spacing over 3 columns: 1080 - 48 -
        // 32 = 1000, so each column is 333 px.
        val availableWidth = metrics.widthPixels - (sidePadding * 2) - ((columns - 1) * horizontalSpacing)
        val minColumnWidth = (96f * metrics.density).toInt()
        // Columns never go below 96dp, even when that overflows the width.
        val columnWidth = max(minColumnWidth, availableWidth / columns)
        grid.numColumns = columns
        grid.stretchMode = GridView.STRETCH_COLUMN_WIDTH
        grid.columnWidth = columnWidth
        grid.horizontalSpacing = horizontalSpacing
        grid.verticalSpacing = horizontalSpacing
        grid.setPadding(sidePadding, topPadding, sidePadding, bottomPadding)
        grid.clipToPadding = false
        grid.isVerticalScrollBarEnabled = false
        grid.cacheColorHint = Color.TRANSPARENT
        grid.setDrawSelectorOnTop(true)
        grid.overScrollMode = View.OVER_SCROLL_NEVER
    }

    private fun isLoadableImageUrl(url: String): Boolean = ImageUrls.INSTANCE.isHttpUrl(url)

    fun getMarginLarge(context: Context) = context.resources.getDimensionPixelSize(DimenResIds.marginLarge)
    fun getMarginSmall(context: Context) = context.resources.getDimensionPixelSize(DimenResIds.marginSmall)
    fun getSpacingMedium(context: Context) = context.resources.getDimensionPixelSize(DimenResIds.spacingMedium)
    fun getPosterWidth(context: Context) = context.resources.getDimensionPixelSize(DimenResIds.posterWidth)
    fun getPosterHeight(context: Context) = context.resources.getDimensionPixelSize(DimenResIds.posterHeight)

    @JvmOverloads
    fun prefetchPosters(context: Context, pairs: List<Pair<String, String>>, limit: Int = 12) {
        pairs.asSequence()
            .map { ImageUrls.INSTANCE.resolveImageUrl(context, it.first, null) to it.second }
            .filter { isLoadableImageUrl(it.first) && it.second.isNotBlank() }
            .take(limit)
            .forEach { (url, key) ->
                try {
                    PosterCache.instance.prefetch(context.applicationContext, url, key)
                } catch (_: Exception) {}
            }
    }

    // Only cached files larger than 1400 bytes count as usable.
    private fun hasValidCache(cached: File?): Boolean = try {
        cached != null && cached.exists() && cached.length() > 1400L
    } catch (_: Exception) { false }

    fun buildRequestOptions(context: Context, view: ImageView?, targetWidth: Int?, targetHeight: Int?): RequestOptions {
        // Each size is taken from the explicit target, then the view's measured size (zero before
        // layout), then the dimension resource.
        val width = targetWidth?.takeIf { it > 0 } ?: view?.width?.takeIf { it > 0 } ?: getPosterWidth(context)
        val height = targetHeight?.takeIf { it > 0 } ?: view?.height?.takeIf { it > 0 } ?: getPosterHeight(context)
        // coerceIn throws on an empty range, so getMaxImageSize must return at least 80 wide and
        // 120 high.
        val optimized = DeviceProfile.getMaxImageSize(context)
        val maxW = optimized.component1()
        val maxH = optimized.component2()
        return RequestOptions()
            .override(width.coerceIn(80, maxW), height.coerceIn(120, maxH))
            .transform(CenterCrop(), RoundedCorners(getSpacingMedium(context)))
            .format(DecodeFormat.PREFER_RGB_565)
            .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
            .skipMemoryCache(false)
            .dontAnimate()
    }
}
