/*
 * Shows one category's movies or series in a paged grid, chosen by intent extras. onCreate reads
 * the extras, binds views and a scroll listener, and then setupAdapter resets the paging state and
 * requests the first page. fetchPage claims the shared loading flag and runs the repository query
 * on a single background thread. The result is posted back to the main thread, where onItemsLoaded
 * drops any reply whose token no longer matches requestId, advances offset and appends to the
 * adapter that matches contentType. onDestroy bumps requestId and clears pending callbacks so that
 * late replies change nothing.
 */
package com.vellenix.android

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.AbsListView
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.bumptech.glide.Glide
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

class CategoryContentsActivity : Activity() {

    private lateinit var titleView: TextView
    private lateinit var subtitleView: TextView
    private lateinit var logoTop: ImageView
    private lateinit var btnPerfil: ImageView
    private lateinit var btnSearch: ImageView
    private lateinit var gridContent: GridView

    private var movieAdapter: MoviesGridAdapter? = null
    private var seriesAdapter: SeriesGridAdapter? = null

    /**
     * Only the exact value "series" selects the series path; any other value loads movies.
     */
    private var contentType: String = "movie"
    private var category: String = ""
    private var categoryKey: String = ""
    private var screenTitle: String = ""

    /**
     * Start of the next page to request; only onItemsLoaded advances it, on the main thread.
     */
    private var offset = 0
    private var pageSize = 48
    private var hasMore = true
    private var retries = 0
    private var destroyed = false

    /**
     * A single thread, so at most one repository query runs at a time.
     */
    private val loader: ExecutorService = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Held from fetchPage until the reply is handled or dropped, so only one page is in flight.
     */
    private val loading = AtomicBoolean(false)
    /**
     * Token per load session; replies carrying an older token are discarded.
     */
    private val requestId = AtomicInteger(0)

    private fun dpToPx(value: Int): Int {
        return (value * resources.displayMetrics.density).toInt()
    }

    /**
     * The catalog counts as still downloading while the running flag is set or while the
     * cache-ready flag has not been written.
     */
    private fun isCatalogDownloading(): Boolean {
        val prefs = getSharedPreferences("iptv", MODE_PRIVATE)
        return prefs.getBoolean("download_running", false) ||
            !prefs.getBoolean("cache_pronto", false)
    }

    private fun highlightNavItem(navId: Int) {
        ViewStyler.applyTabSelection(this, navId)
    }

    private fun fetchPage(token: Int) {
        if (destroyed || !hasMore) return
        if (!loading.compareAndSet(false, true)) return
        // Captured on the main thread, so the background query and its reply both use the same
        // offset.
        val currentOffset = offset
        loader.execute { fetchItems(currentOffset, token) }
    }

    private fun fetchItems(currentOffset: Int, token: Int) {
        // Runs on the loader thread; the result is handed to the main thread before any view or
        // adapter is touched.
        val repo = IptvRepository(this)
        val items: List<Any> = try {
            if (contentType == "series") {
                repo.listSeries(categoryKey, currentOffset, pageSize)
            } else {
                repo.listMovies(categoryKey, currentOffset, pageSize)
            }
        } catch (_: Exception) {
            // A failed page is no end of the list: it stays unloaded, and the next scroll asks again.
            loading.set(false)
            return
        }
        mainHandler.post { onItemsLoaded(token, currentOffset, items) }
    }

    private fun onItemsLoaded(token: Int, currentOffset: Int, items: List<Any>) {
        // A stale or late reply must still release loading, or no later page could ever start.
        if (destroyed || token != requestId.get()) {
            loading.set(false)
            return
        }
        // The catalog may still be downloading: retry the first page a few times.
        if (currentOffset == 0 && items.isEmpty() && isCatalogDownloading() && retries < 3) {
            retries++
            loading.set(false)
            subtitleView.text = "Carregando catálogo..."
            mainHandler.postDelayed({ retryLoad(token) }, 1400)
            return
        }
        // Example: with offset 0 and pageSize 48, the next request starts at 48; a page of only 30
        // items marks the end of the list.
        offset = currentOffset + pageSize
        if (items.size < pageSize) hasMore = false
        if (contentType == "series") {
            seriesAdapter?.addItems(items as List<SeriesItem>)
        } else {
            movieAdapter?.addItems(items as List<MovieItem>)
        }
        // Counts what the adapter kept after its own filtering, which can be fewer than the items
        // loaded.
        val total = if (contentType == "series") seriesAdapter?.count ?: 0 else movieAdapter?.count ?: 0
        subtitleView.text = when {
            total == 0 && !hasMore -> "Nenhum conteúdo encontrado nesta categoria"
            contentType == "series" -> "Séries disponíveis nesta categoria"
            else -> "Filmes disponíveis nesta categoria"
        }
        loading.set(false)
    }

    private fun retryLoad(token: Int) {
        // Checked again because the activity may have finished, or a new session started, during
        // the delay.
        if (destroyed || token != requestId.get()) return
        fetchPage(token)
    }

    private fun setupAdapter() {
        if (contentType == "series") {
            seriesAdapter = SeriesGridAdapter(this, emptyList())
            gridContent.adapter = seriesAdapter
        } else {
            movieAdapter = MoviesGridAdapter(this, emptyList())
            gridContent.adapter = movieAdapter
        }
        offset = 0
        hasMore = true
        retries = 0
        subtitleView.text = "Carregando..."
        // The new token makes any reply still in flight from an earlier session stale.
        fetchPage(requestId.incrementAndGet())
    }

    private fun setupNavigation() {
        findViewById<View>(StringResIds.navHome)?.setOnClickListener {
            startIfAllowed(this, Intent(this, HomeActivity::class.java))
        }
        findViewById<View>(StringResIds.navMovies)?.setOnClickListener {
            startIfAllowed(this, Intent(this, MoviesActivity::class.java))
        }
        findViewById<View>(StringResIds.navSeries)?.setOnClickListener {
            startIfAllowed(this, Intent(this, SeriesActivity::class.java))
        }
        findViewById<View>(StringResIds.navLive)?.setOnClickListener {
            startIfAllowed(this, Intent(this, LiveActivity::class.java))
        }
        findViewById<View>(StringResIds.navDownloads)?.setOnClickListener {
            startIfAllowed(this, Intent(this, DownloadsActivity::class.java))
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.statusBarColor = Color.parseColor("#121212")
        window.navigationBarColor = Color.parseColor("#121212")
        setContentView(LayoutIds.activityCategoryContents)
        ViewStyler.applyDarkBackgrounds(this, StringResIds.rootLayout)

        contentType = intent.getStringExtra("content_type") ?: "movie"
        category = intent.getStringExtra("category") ?: ""
        // Without an explicit key, one is built from the category id and name.
        categoryKey = intent.getStringExtra("category_key")
            ?: CategoryItem(intent.getStringExtra("category_id") ?: "", category).buildSearchKey()
        screenTitle = intent.getStringExtra("screen_title") ?: category

        // Guests opening series get the dialog and nothing else; the views stay unbound, so
        // onDestroy's Glide call on the unset logoTop throws, and its catch absorbs that.
        if (isGuestMode(this) && contentType.equals("series", ignoreCase = true)) {
            showPremiumDialog(this, true)
            return
        }

        titleView = findViewById(StringResIds.titleView)
        subtitleView = findViewById(StringResIds.subtitleView)
        logoTop = findViewById(StringResIds.logoTop)
        btnPerfil = findViewById(StringResIds.btnPerfil)
        btnSearch = findViewById(StringResIds.btnSearch)
        gridContent = findViewById(StringResIds.gridContent)

        val root = findViewById<View>(StringResIds.rootLayout)
        val bottomNav = findViewById<View>(StringResIds.bottomNav)
        // Example: at density 2 with a 48 px bottom inset, the nav bar becomes 128 + 48 = 176 px
        // tall and is padded by 48 px.
        ViewCompat.setOnApplyWindowInsetsListener(root) { _, insets ->
            val systemInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            root.setPadding(0, systemInsets.top, 0, 0)
            val params = bottomNav.layoutParams
            params.height = dpToPx(64) + systemInsets.bottom
            bottomNav.layoutParams = params
            bottomNav.setPadding(0, 0, 0, systemInsets.bottom)
            insets
        }

        ImageLoader.INSTANCE.loadThumbnail(this, logoTop, AppConfigKt.imageUrl("logo.png"), 72)
        titleView.text = if (screenTitle.isBlank()) "Categoria" else screenTitle
        subtitleView.text = if (contentType == "series") {
            "Todos os episódios e temporadas disponíveis nessa categoria"
        } else {
            "Todos os filmes disponíveis nessa categoria"
        }

        btnPerfil.setOnClickListener {
            startIfAllowed(this, Intent(this, ConfigActivity::class.java))
        }
        // The search button only leaves this screen.
        btnSearch.setOnClickListener { onBackPressed() }

        PosterLoader.configureGrid(this, gridContent)
        // Set before setupAdapter runs, so the first page already uses the device's page size.
        pageSize = DeviceProfile.pageSize(this)
        gridContent.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) = Unit
            override fun onScroll(
                view: AbsListView,
                firstVisibleItem: Int,
                visibleItemCount: Int,
                totalItemCount: Int
            ) {
                if (destroyed || loading.get() || !hasMore) return
                // Loads ahead when within 8 items of the end: with 48 items, 30 first visible and
                // 11 visible, 41 >= 40 triggers a fetch.
                if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount - 8) {
                    // Passes the current token so the reply is accepted.
                    fetchPage(requestId.get())
                }
            }
        })

        setupAdapter()
        setupNavigation()
        highlightNavItem(
            if (contentType == "series") StringResIds.navSeries else StringResIds.navMovies
        )
    }

    override fun onDestroy() {
        destroyed = true
        // Invalidates any reply not yet delivered, even one already past the handler.
        requestId.incrementAndGet()
        mainHandler.removeCallbacksAndMessages(null)
        try {
            // Interrupts a query still running; its reply then fails the token check.
            loader.shutdownNow()
        } catch (_: Exception) {
        }
        try {
            Glide.with(this).clear(logoTop)
        } catch (_: Exception) {
        }
        super.onDestroy()
    }
}
