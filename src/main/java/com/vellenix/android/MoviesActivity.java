/*
 * Shows a movie catalog as a category picker and a paged poster grid, with a search dialog and a
 * tab bar for moving to other screens. onCreate calls reloadMovies, whose fetchMovies runs on
 * loadExecutor, builds a cleaned category list and posts it to the main thread, where applyMovies
 * picks a default category. Choosing a category or searching resets the grid and calls loadPage,
 * which hands a snapshot of the paging state to fetchPage on pageExecutor; applyPageResult then
 * appends the filtered items on the main thread and may chain more pages. Each request carries a
 * value of requestCounter, and results whose id is no longer current are dropped, while the
 * loading flag allows one page fetch at a time. On each resume outside guest mode, a background
 * thread posts the user's MAC to the subscription URL and passes the returned expiry to
 * DialogHelper.
 */
package com.vellenix.android;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

public final class MoviesActivity extends Activity {
    /**
     * Both executors are single-threaded, so catalog loads run one after another, and so do page
     * fetches, each kind on its own thread; onDestroy shuts both down with shutdownNow.
     */
    private final ExecutorService loadExecutor = Executors.newSingleThreadExecutor();
    private final ExecutorService pageExecutor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set once in onDestroy and read by background work and by every posted callback before it
     * touches views or state.
     */
    private final AtomicBoolean destroyed = new AtomicBoolean(false);
    /**
     * Allows only one page fetch in flight: loadPage sets it with compareAndSet, and
     * applyPageResult or resetGrid clears it.
     */
    private final AtomicBoolean loading = new AtomicBoolean(false);
    /**
     * Generation number of the current catalog, category or search request. Each new request
     * increments it and carries its value along, and posted results whose id differs from the
     * current value are dropped; onDestroy also increments it so that late results are ignored.
     */
    private final AtomicInteger requestCounter = new AtomicInteger(0);

    private Spinner categorySpinner;
    private GridView movieGrid;
    private MoviesGridAdapter movieAdapter;
    private ImageView logoTop;
    private ImageView searchButton;
    private TextView emptyStateText;
    private ImageView pageLoaderImage;

    /**
     * Holds the CategoryItem list from the last catalog publish, which the picker and the default
     * selection read; it starts empty, so the picker does nothing until a publish arrives.
     */
    private List movies = CollectionsKt.emptyList();
    private CategoryItem selectedCategory;
    /**
     * A blank value means category browsing; a non-blank value makes fetchPage search by text
     * instead of reading the selected category.
     */
    private String searchQuery = "";
    /**
     * Offset passed as the page argument of the next fetch; it starts at 0 and grows by pageSize
     * after each applied page, e.g. 0, 48, 96 with the default size.
     */
    private int pageOffset;
    /**
     * Cleared when a fetch returns fewer raw items than pageSize; loadPage and both near-end
     * checks stop once it is false, until resetGrid sets it again.
     */
    private boolean hasMore = true;
    /**
     * This default is replaced in onCreate by DeviceProfile's value before any page is requested.
     */
    private int pageSize = 48;
    /**
     * Counts empty-first-page retries while the cache is still being built; resetGrid zeroes it
     * and applyPageResult stops retrying at 3.
     */
    private int retryCount;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Runs before anything reads the panel URLs, such as the logo URL below and the subscription
        // URL in queryExpiry.
        AppConfigKt.initialize(this);

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().setStatusBarColor(Color.parseColor("#121212"));
        getWindow().setNavigationBarColor(Color.parseColor("#121212"));
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        setContentView(LayoutIds.activityMovies);
        ViewStyler.applyDarkBackgrounds(this, StringResIds.rootLayout);

        View topbar = findViewById(StringResIds.navBar);
        // The root is padded by systemBars.top. The nav bar grows by systemBars.bottom and pads its
        // bottom by the same amount, so its 64dp content area keeps its height.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(StringResIds.rootLayout), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());

            v.setPadding(0, systemBars.top, 0, 0);

            ViewGroup.LayoutParams params = topbar.getLayoutParams();
            // At density 2.75 with bottom = 66, the height is 176 + 66 = 242px.
            params.height = dpToPx(64) + systemBars.bottom;
            topbar.setLayoutParams(params);

            topbar.setPadding(0, 0, 0, systemBars.bottom);
            return insets;
        });

        categorySpinner = findViewById(StringResIds.categorySpinner);
        movieGrid = findViewById(StringResIds.movieGrid);
        logoTop = findViewById(StringResIds.logoTop);
        searchButton = findViewById(StringResIds.searchButton);
        emptyStateText = findViewById(StringResIds.emptyStateText);
        pageLoaderImage = findViewById(StringResIds.pageLoaderImage);

        // The loader is loaded as an animated GIF through Glide; if that throws, the same resource
        // is set as a plain image so a loader still shows.
        try {
            Glide.with(this)
                    .asGif()
                    .load(DrawableResIds.pageLoader)
                    .into(pageLoaderImage);

        } catch (Exception ignored) {
            pageLoaderImage.setImageResource(DrawableResIds.pageLoader);
        }
        // Read before paging starts, because reloadMovies at the end of onCreate leads to
        // loadPage, which uses pageSize both to size requests and to detect the last page.
        pageSize = DeviceProfile.instance.gridPageSize(this);

        PosterLoader.INSTANCE.configureGrid(this, movieGrid);
        movieGrid.setSmoothScrollbarEnabled(false);
        movieGrid.setScrollingCacheEnabled(true);
        // Scales the platform scroll friction by 0.88, so a fling slows down more gradually and
        // travels further than the default.
        movieGrid.setFriction(android.view.ViewConfiguration.getScrollFriction() * 0.88f);
        movieGrid.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // When scrolling stops, image loading resumes and a near-end check is queued, so a
                // fetch that was skipped during the fling can start now.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    try {
                        Glide.with(MoviesActivity.this).resumeRequests();
                    } catch (Throwable ignored) {
                    }
                    // Posted to the main handler, so it runs after this callback returns; if it is
                    // still pending at onDestroy, removeCallbacksAndMessages drops it.
                    mainHandler.post(() -> onScrolledNearEnd(MoviesActivity.this));
                } else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                    // pause image requests while flinging
                    try {
                        Glide.with(MoviesActivity.this).pauseRequests();
                    } catch (Throwable ignored) {
                    }
                }
            }

            @Override
            public void onScroll(
                    AbsListView view,
                    int firstVisibleItem,
                    int visibleItemCount,
                    int totalItemCount
            ) {
                // Cheap flags are checked first, so scroll events during a fetch, after the last
                // page or before any items exist do nothing.
                if (destroyed.get() || loading.get() || !hasMore || totalItemCount <= 0) {
                    return;
                }

                // The prefetch distance is at least 12 items, or twice the visible count. With 10
                // visible and 48 loaded, near is 20, so a fetch starts once the first visible
                // position plus 10 reaches 28.
                int near = Math.max(12, visibleItemCount * 2);
                boolean nearEnd =
                        firstVisibleItem + visibleItemCount >= totalItemCount - near;

                if (nearEnd) {
                    // Uses the current generation, so the page belongs to whichever category or
                    // search is active now.
                    requestPage(MoviesActivity.this, requestCounter.get());
                }
            }
        });

        // The grid starts with an empty adapter; items arrive only through addItems in
        // applyPageResult.
        movieAdapter = new MoviesGridAdapter(this, CollectionsKt.emptyList());
        movieGrid.setAdapter(movieAdapter);

        ImageLoader.INSTANCE.loadThumbnail(this, logoTop, AppConfigKt.imageUrl("logo.png"), 72);

        searchButton.setOnClickListener(view -> showSearchDialog());

        bindNavigationButtons();
        applyNavigationStyle(StringResIds.navMovies);

        ViewStyler.applyTabSelection(this, StringResIds.navMovies);
        ViewStyler.styleViews(this, StringResIds.searchButton);

        categorySpinner.setFocusable(false);
        categorySpinner.setFocusableInTouchMode(false);

        // The spinner never takes focus, and this listener consumes every touch by returning true,
        // so its own dropdown never opens; on ACTION_UP the custom category picker is shown
        // instead.
        categorySpinner.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                showCategoryPicker();
            }

            return true;
        });

        // Starts the first catalog load; everything the grid shows comes through this chain.
        reloadMovies();
    }

    @Override
    protected void onDestroy() {
        // Set first, so any callback that runs during the rest of teardown already sees the
        // activity as destroyed.
        destroyed.set(true);
        // Bumping the generation makes every result still in flight fail its requestId check.
        requestCounter.incrementAndGet();
        // Passing null removes every pending Runnable and message on this handler, including
        // delayed retries and the follow-up page load.
        mainHandler.removeCallbacksAndMessages(null);

        try {
            movieGrid.setAdapter(null);
        } catch (Exception ignored) {
        }

        try {
            Glide.with(this).clear(logoTop);
        } catch (Exception ignored) {
        }

        try {
            // shutdownNow interrupts running work and discards queued tasks; a fetch that still
            // finishes posts a callback that sees the destroyed flag and returns.
            loadExecutor.shutdownNow();
        } catch (Exception ignored) {
        }

        try {
            pageExecutor.shutdownNow();
        } catch (Exception ignored) {
        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        try {
            // Glide is paused here and resumed in onResume, so image requests do not run while the
            // screen is in the background.
            Glide.with(this).pauseRequests();
        } catch (Throwable ignored) {
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            Glide.with(this).resumeRequests();
        } catch (Throwable ignored) {
        }

        // The subscription check runs on every resume unless in guest mode, so it repeats each
        // time the user returns to this screen.
        if (!GuestAccess.isGuestMode(this)) {
            startMacCheck();
        }
    }

    private void showCategoryPicker() {
        if (destroyed.get()) {
            return;
        }

        // There is nothing to pick until a catalog publish has filled movies.
        if (movies.isEmpty()) {
            return;
        }

        // Disabled while the dialog is open to block repeated opens; the dismiss listener enables
        // it again unless the activity is destroyed.
        categorySpinner.setEnabled(false);

        View sheet = getLayoutInflater().inflate(LayoutIds.categoryPickerDialog, null);
        View box = sheet.findViewById(StringResIds.categoryPickerBox);
        ListView lista = sheet.findViewById(StringResIds.categoryList);

        List categorias = new ArrayList();

        // Blank names are skipped, and titulos is built from this same filtered list, so a row
        // position indexes categorias directly.
        for (Object next : movies) {
            CategoryItem item = (CategoryItem) next;
            if (!StringsKt.isBlank(item.getName())) {
                categorias.add(item);
            }
        }

        List titulos = new ArrayList();

        for (Object next : categorias) {
            titulos.add(((CategoryItem) next).getName());
        }

        ArrayAdapter adapter =
                new ArrayAdapter<>(
                        this,
                        LayoutIds.categoryPickerItem,
                        titulos
                );

        lista.setAdapter(adapter);

        AlertDialog dialog =
                new AlertDialog.Builder(this, ThemeIds.dialog)
                        .setView(sheet)
                        .setCancelable(true)
                        .create();

        dialog.setOnDismissListener(d -> {
            if (!destroyed.get()) {
                categorySpinner.setEnabled(true);
            }
        });

        dialog.show();

        // A tap on the dimmed sheet outside the box dismisses the dialog; the box gets an empty
        // click listener, which makes it clickable so taps inside it are consumed there and do not
        // reach the sheet.
        sheet.setOnClickListener(v -> dialog.dismiss());

        if (box != null) {
            box.setOnClickListener(v -> {
            });
        }

        // Returning false leaves touches to the ListView itself, so scrolling and item clicks
        // behave normally.
        lista.setOnTouchListener((v, event) -> false);

        Window janela = dialog.getWindow();

        if (janela != null) {
            // Sized after show, when the dialog window exists, to 85% of screen width and 75% of
            // height; a 1080x2400 px screen gives 918x1800 px.
            janela.setLayout(
                    (int) (getResources().getDisplayMetrics().widthPixels * 0.85),
                    (int) (getResources().getDisplayMetrics().heightPixels * 0.75)
            );

        }

        lista.setOnItemClickListener((view, row, position, id) -> {
            // getOrNull returns null for an out-of-range position instead of throwing.
            CategoryItem item = (CategoryItem) CollectionsKt.getOrNull(categorias, position);
            if (item == null) {
                return;
            }

            dialog.dismiss();

            // Reloads when a different category is picked (compared with equals) or when a search
            // is active, so picking the current category clears a search; picking it again with no
            // search only closes the dialog.
            if (!Intrinsics.areEqual(item, selectedCategory)
                    || !StringsKt.isBlank(searchQuery)) {
                selectedCategory = item;
                searchQuery = "";
                populateCategorySpinner(selectedCategory.getName());
                selectCategory(selectedCategory);
            }
        });
    }

    private void startActivitySafely(Intent intent) {
        if (isFinishing() || isDestroyed() || destroyed.get()) {
            return;
        }

        // Whether the activity actually starts is decided by GuestAccess.startIfAllowed.
        GuestAccess.startIfAllowed(this, intent);
    }

    /**
     * Static bridge from the scroll listener; it calls loadPage on the activity with the given
     * request id.
     */
    private static void requestPage(
            MoviesActivity activity,
            int requestId
    ) {
        activity.loadPage(requestId);
    }

    /**
     * Same near-end rule as onScroll, but computed from the grid itself, using its child count (at
     * least 1) as the visible count and the adapter count as the total.
     */
    private void loadMoreIfNeeded() {
        if (destroyed.get() || loading.get() || !hasMore) {
            return;
        }

        int count = movieAdapter != null ? movieAdapter.getCount() : 0;
        if (count <= 0) {
            return;
        }

        int visible = RangesKt.coerceAtLeast(movieGrid.getChildCount(), 1);
        int near = Math.max(12, visible * 2);
        boolean nearEnd = movieGrid.getFirstVisiblePosition() + visible >= count - near;

        if (nearEnd) {
            loadPage(requestCounter.get());
        }
    }

    private void reloadMovies() {
        // A new generation for this catalog load; results posted for older ids are ignored.
        int requestId = requestCounter.incrementAndGet();

        // The message contains "carregando", so showStatus shows the animated loader rather than
        // text.
        showStatus("Carregando filmes...", true);

        loadExecutor.execute(() ->
                fetchMovies(this, requestId)
        );
    }

    /**
     * Runs in two phases on loadExecutor. The local list is published first so the screen fills
     * fast. The remote list is then saved and reloaded through the same local path, so both
     * publishes are built by buildMovieCategoryList.
     */
    private static void fetchMovies(
            MoviesActivity activity,
            int requestId
    ) {
        IptvRepository repository = new IptvRepository(activity);

        List cached;

        try {
            // Any failure reading or preparing the local list becomes an empty list, so the first
            // publish still happens and is skipped.
            cached = activity.buildMovieCategoryList(repository.loadMovieCategories());
        } catch (Exception ignored) {
            cached = CollectionsKt.emptyList();
        }

        List finalList = cached;

        // Posted even when empty; publishMovies ignores an empty list.
        activity.mainHandler.post(() ->
                publishMovies(activity, requestId, finalList)
        );

        List remote;

        try {
            // A remote failure is treated the same as no remote data.
            remote = repository.fetchMovieCategoriesRemote();
        } catch (Exception ignored) {
            remote = CollectionsKt.emptyList();
        }

        if (!remote.isEmpty()) {
            try {
                // Saving errors are ignored; the reload below reads whatever the repository holds
                // afterwards.
                repository.saveMovieCategoryOrder(remote);
            } catch (Exception ignored) {
            }

            List updated;

            try {
                updated =
                        activity.buildMovieCategoryList(repository.loadMovieCategories());
            } catch (Exception ignored) {
                updated = CollectionsKt.emptyList();
            }

            List finalUpdated = updated;

            // finalList is passed along so publishSyncedMovies can tell whether the first publish
            // had data.
            activity.mainHandler.post(() ->
                    publishSyncedMovies(activity, requestId, finalUpdated, finalList)
            );

            return;
        }

        // A retry is scheduled only when both the local and remote lists are empty.
        if (cached.isEmpty()) {
            activity.mainHandler.post(() ->
                    scheduleCatalogRetry(activity, requestId)
            );
        }
    }

    private static void publishMovies(
            MoviesActivity activity,
            int requestId,
            List finalList
    ) {
        if (activity.destroyed.get()) {
            return;
        }

        // Dropped if another reload, category choice or search has started since this load began.
        if (requestId != activity.requestCounter.get()) {
            return;
        }

        if (!finalList.isEmpty()) {
            // resetSelection is true, so a default category is chosen and its first page is
            // loaded.
            activity.applyMovies(finalList, true);
        }
    }

    private static void publishSyncedMovies(
            MoviesActivity activity,
            int requestId,
            List finalUpdated,
            List finalList
    ) {
        if (activity.destroyed.get()) {
            return;
        }

        // Choosing a category in the first publish increments requestCounter, so in that case this
        // check fails and the synced list is not applied; it gets through only when the first
        // publish selected nothing.
        if (requestId != activity.requestCounter.get()) {
            return;
        }

        // The selection is reset only when the local list was empty; otherwise movies is replaced
        // and the current category stays.
        if (!finalUpdated.isEmpty()) {
            activity.applyMovies(finalUpdated, finalList.isEmpty());
        }
    }

    private static void scheduleCatalogRetry(
            MoviesActivity activity,
            int requestId
    ) {
        if (activity.destroyed.get()) {
            return;
        }

        if (requestId != activity.requestCounter.get()) {
            return;
        }

        activity.showStatus("Carregando catálogo de filmes...", true);

        // After 1800 ms, reloadMovies runs again under a new id; each round that again finds both
        // lists empty schedules another, so this repeats until data arrives, a newer request
        // starts or the activity is destroyed.
        activity.mainHandler.postDelayed(() ->
                retryCatalogLoad(activity, requestId), 1800);
    }

    private static void retryCatalogLoad(
            MoviesActivity activity,
            int requestId
    ) {
        if (activity.destroyed.get()) {
            return;
        }

        if (requestId != activity.requestCounter.get()) {
            return;
        }

        // reloadMovies increments the counter, so this retry becomes the current generation.
        activity.reloadMovies();
    }

    /**
     * Reports the cache as pending while a download runs or before the ready flag is set; both
     * keys are read from the private "iptv" preferences with a default of false.
     */
    private boolean isCachePending() {
        SharedPreferences prefs =
                getSharedPreferences("iptv", MODE_PRIVATE);

        return prefs.getBoolean("download_running", false)
                || !prefs.getBoolean("cache_pronto", false);
    }

    private void applyMovies(
            List remote,
            boolean resetSelection
    ) {
        // movies is replaced even when the new list is empty.
        this.movies = remote;

        // With resetSelection false and a category already chosen, only movies changes; an empty
        // list never triggers a selection.
        if (resetSelection || selectedCategory == null) {
            if (remote.isEmpty()) {
                return;
            }

            selectDefaultCategory(remote);
        }
    }

    /**
     * Picks the first category whose lowercased name contains "em alta", else the first containing
     * "lanç" or "lanc", else the first non-blank one, then selects it and starts its first page.
     */
    private void selectDefaultCategory(List lista) {
        List filtradas = new ArrayList();

        for (Object next : lista) {
            CategoryItem item = (CategoryItem) next;
            if (!StringsKt.isBlank(item.getName())) {
                filtradas.add(item);
            }
        }

        if (filtradas.isEmpty()) {
            return;
        }

        List lower = new ArrayList();

        for (Object next : filtradas) {
            // Locale.ROOT keeps lowercasing the same whatever the device language.
            lower.add(((CategoryItem) next).getName().toLowerCase(Locale.ROOT));
        }

        int pos = 0;
        int found = -1;

        for (Object next : lower) {
            String nome = (String) next;

            if (StringsKt.contains(nome, "em alta", false)) {
                found = pos;
                break;
            }

            pos++;
        }

        if (found == -1) {
            pos = 0;

            for (Object next : lower) {
                String nome = (String) next;

                if (StringsKt.contains(nome, "lan\u00e7", false) || StringsKt.contains(nome, "lanc", false)) {
                    found = pos;
                    break;
                }

                pos++;
            }
        }

        // For names ["Ação", "Lançamentos", "Em Alta"] the first search finds index 2; without "Em
        // Alta" the second search finds index 1, and with neither index 0 is used.
        CategoryItem item =
                (CategoryItem) CollectionsKt.getOrNull(filtradas, found != -1 ? found : 0);

        if (item == null) {
            return;
        }

        selectedCategory = item;
        searchQuery = "";
        populateCategorySpinner(selectedCategory.getName());
        selectCategory(selectedCategory);
    }

    /**
     * The spinner only ever holds one entry, the label to show; the real choice is made in the
     * picker dialog.
     */
    private void populateCategorySpinner(String selectedName) {
        List atual =
                CollectionsKt.listOf(selectedName);

        ArrayAdapter adapter =
                new ArrayAdapter<>(
                        this,
                        LayoutIds.spinnerItem,
                        atual
                );

        adapter.setDropDownViewResource(LayoutIds.spinnerDropdownItem);
        categorySpinner.setAdapter(adapter);
    }

    /**
     * A null or blank-named category is ignored, leaving the grid and the generation unchanged.
     */
    private void selectCategory(CategoryItem item) {
        if (item == null) {
            return;
        }

        if (StringsKt.isBlank(item.getName())) {
            return;
        }

        selectedCategory = item;
        searchQuery = "";
        resetGrid();
        // A new generation, so results for the previous category or search are dropped when they
        // arrive.
        loadPage(requestCounter.incrementAndGet());
    }

    private void submitSearch(String raw) {
        String query = StringsKt.trim(raw).toString();

        if (StringsKt.isBlank(query)) {
            // A blank query returns to the selected category; if none is selected yet,
            // selectCategory does nothing.
            selectCategory(selectedCategory);

            return;
        }

        searchQuery = query;
        // The spinner label shows the query in place of a category name while the search is
        // active.
        populateCategorySpinner("Busca: " + query);
        resetGrid();

        int requestId =
                requestCounter.incrementAndGet();

        loadPage(requestId);
    }

    /**
     * Restores paging state for a new category or search. loading is cleared so the new
     * generation's first loadPage is not blocked by a fetch still running for an old request,
     * whose result is then dropped by its id check.
     */
    private void resetGrid() {
        hasMore = true;
        pageOffset = 0;
        retryCount = 0;
        loading.set(false);

        showStatus("Carregando filmes...", true);

        if (movieAdapter == null) {
            movieAdapter =
                    new MoviesGridAdapter(
                            this,
                            CollectionsKt.emptyList()
                    );
        }

        movieAdapter.clear();

        // Reattached only when the grid is not already showing this adapter.
        if (movieGrid.getAdapter() != movieAdapter) {
            movieGrid.setAdapter(movieAdapter);
        }

        try {
            // Scrolls back to the top for the new list; any error is ignored.
            movieGrid.setSelection(0);
        } catch (Exception ignored) {
        }
    }

    private void loadPage(int requestId) {
        // Nothing is fetched after the last page or once the activity is destroyed.
        if (!hasMore || destroyed.get()) {
            return;
        }

        // compareAndSet lets only one caller start a fetch; others return and rely on the near-end
        // checks or the follow-up calls in applyPageResult to ask again.
        if (!loading.compareAndSet(false, true)) {
            return;
        }

        // Read on the main thread and passed by value, so later changes to pageOffset,
        // selectedCategory or searchQuery cannot alter a request already queued.
        int page = pageOffset;
        CategoryItem item = selectedCategory;

        String categoryId =
                item != null ? item.getId() : null;

        // A null id or name becomes an empty string before reaching the repository.
        if (categoryId == null) {
            categoryId = "";
        }

        String categoryName =
                item != null ? item.getName() : null;

        if (categoryName == null) {
            categoryName = "";
        }

        String query = searchQuery;
        String finalCategoryId = categoryId;
        String finalCategoryName = categoryName;

        pageExecutor.execute(() ->
                fetchPage(
                        this,
                        query,
                        page,
                        finalCategoryId,
                        finalCategoryName,
                        requestId
                )
        );
    }

    private static void fetchPage(
            MoviesActivity activity,
            String query,
            int page,
            String categoryId,
            String categoryName,
            int requestId
    ) {
        IptvRepository repository =
                new IptvRepository(activity);

        List found;

        try {
            // A non-blank query searches by text; otherwise the selected category's id and name
            // pick the items, both paged by offset and pageSize.
            found =
                    !StringsKt.isBlank(query)
                            ? repository.searchMoviesPaged(
                            query,
                            page,
                            activity.pageSize
                    )
                            : repository.findMoviesByCategoryExact(
                            categoryId,
                            categoryName,
                            page,
                            activity.pageSize
                    );
        } catch (Exception ignored) {
            // A failed query behaves like an empty page, which on page 0 can trigger the
            // cache-pending retry or the empty-state message.
            found = CollectionsKt.emptyList();
        }

        List safeFound;

        try {
            // The filtered list is what the grid shows, while the raw list still drives the paging
            // decisions; if the filter throws, the unfiltered list is shown.
            safeFound =
                    AdultContentFilter.INSTANCE.filterOutAdultItems(found);
        } catch (Exception ignored) {
            safeFound = found;
        }

        List finalRaw = found;
        List finalSafe = safeFound;
        activity.mainHandler.post(() ->
                applyPageResult(
                        activity,
                        requestId,
                        page,
                        finalRaw,
                        finalSafe,
                        query
                )
        );
    }

    private static void applyPageResult(
            MoviesActivity activity,
            int requestId,
            int page,
            List finalRaw,
            List finalSafe,
            String query
    ) {
        // loading is cleared on every exit path so paging cannot stay blocked.
        if (activity.destroyed.get()) {
            activity.loading.set(false);
            return;
        }

        if (requestId != activity.requestCounter.get()) {
            activity.loading.set(false);
            return;
        }

        // first page came back empty while the catalog is still being cached: retry a few times
        if (page == 0
                && finalRaw.isEmpty()
                && activity.isCachePending()
                && activity.retryCount < 3) {
            // With 3 retries 1400 ms apart, an empty first page is retried for about 4.2 seconds
            // before the empty state appears; only resetGrid resets retryCount.
            activity.retryCount++;
            activity.loading.set(false);
            activity.showStatus("Carregando catálogo de filmes...", true);

            activity.mainHandler.postDelayed(() ->
                    retryAfterEmpty(activity, requestId), 1400);

            return;
        }

        int beforeCount =
                activity.movieAdapter != null
                        ? activity.movieAdapter.getCount()
                        : 0;

        // Advances the offset by one page: page 0 with size 48 sets 48, page 48 sets 96.
        activity.pageOffset = activity.pageSize + page;

        // The end is detected on the raw count, before adult filtering: 30 of 48 raw items stops
        // paging, while 48 raw items filtered to 40 do not.
        if (finalRaw.size() < activity.pageSize) {
            activity.hasMore = false;
        }

        if (activity.movieAdapter != null) {
            // Only filtered items enter the grid.
            activity.movieAdapter.addItems(finalSafe);
        }

        int afterCount =
                activity.movieAdapter != null
                        ? activity.movieAdapter.getCount()
                        : 0;

        // The empty message appears only when nothing is shown and no pages remain; otherwise show
        // is false, which hides both the loader and the text.
        activity.showStatus(
                !StringsKt.isBlank(query)
                        ? "Nenhum filme encontrado para esta busca"
                        : "Nenhum conteúdo encontrado nesta categoria",
                afterCount == 0 && !activity.hasMore
        );

        activity.loading.set(false);

        // First case: a full raw page that filtering emptied adds nothing visible, so the next
        // page is fetched at once. Second case: after a first page that showed items, one more
        // page is requested 180 ms later without waiting for the user to scroll.
        if (activity.hasMore
                && !finalRaw.isEmpty()
                && afterCount == beforeCount) {
            activity.loadPage(requestId);
        } else if (activity.hasMore
                && page == 0
                && afterCount > 0) {
            activity.mainHandler.postDelayed(() ->
                            continueAfterPage(activity, requestId),
                    180
            );
        }
    }

    /**
     * Target of the empty-page retry; it checks destroyed and the generation again because the
     * delay may span a new request, and pageOffset is still 0 since no page was applied.
     */
    private static void retryAfterEmpty(
            MoviesActivity activity,
            int requestId
    ) {
        if (activity.destroyed.get()) {
            return;
        }

        if (requestId != activity.requestCounter.get()) {
            return;
        }

        activity.loadPage(requestId);
    }

    /**
     * Target of the delayed second-page load, with the same destroyed and generation checks before
     * calling loadPage.
     */
    private static void continueAfterPage(
            MoviesActivity activity,
            int requestId
    ) {
        if (activity.destroyed.get()) {
            return;
        }

        if (requestId != activity.requestCounter.get()) {
            return;
        }

        activity.loadPage(requestId);
    }

    /**
     * Builds the search dialog from its layout, wires its buttons and the keyboard action to
     * submitSearch or to a return to the category, then shows it with the keyboard open.
     */
    private void showSearchDialog() {
        if (isFinishing()
                || isDestroyed() || destroyed.get()) {
            return;
        }

        View sheet =
                getLayoutInflater().inflate(
                        LayoutIds.searchDialog,
                        null
                );

        EditText edit =
                sheet.findViewById(StringResIds.searchInput);

        TextView title =
                sheet.findViewById(StringResIds.searchTitle);

        TextView subtitle =
                sheet.findViewById(StringResIds.searchSubtitle);

        Button cancel =
                sheet.findViewById(StringResIds.searchCancel);

        Button clean =
                sheet.findViewById(StringResIds.searchClear);

        Button search =
                sheet.findViewById(StringResIds.searchConfirm);
        View box =
                sheet.findViewById(StringResIds.searchBox);

        title.setText("Pesquisar filme");

        subtitle.setText("Encontre rapidamente pelo nome do filme");

        // Prefilled with the active query, with the cursor placed at the end of the text.
        edit.setText(searchQuery);

        edit.setSelection(
                edit.getText() != null
                        ? edit.getText().length()
                        : 0
        );

        // The clear button is shown only while a search is active.
        clean.setVisibility(
                StringsKt.isBlank(searchQuery) ? View.GONE : View.VISIBLE
        );

        AlertDialog dialog =
                new AlertDialog.Builder(this, ThemeIds.dialog)
                        .setView(sheet)
                        .setCancelable(true)
                        .create();

        cancel.setOnClickListener(v -> dismissSafely(dialog));

        // Clearing returns to the selected category; the label falls back to "Categorias" when
        // none is selected, and then the grid is left as it is.
        clean.setOnClickListener(v -> {
                    edit.setText("");
                    dismissSafely(dialog);
                    searchQuery = "";
                    populateCategorySpinner(
                            selectedCategory != null
                                    ? selectedCategory.getName()
                                    : "Categorias"
                    );

                    if (selectedCategory != null) {
                        selectCategory(selectedCategory);
                    }
                }
        );

        // Both the search button and the keyboard action trim the text and dismiss; a blank entry
        // only closes the dialog, so submitSearch is reached with a non-blank query only.
        search.setOnClickListener(v -> {
            String value = edit.getText() != null
                            ? edit.getText().toString()
                            : "";

            String cleaned = value != null
                            ? StringsKt.trim(value).toString()
                            : "";

            dismissSafely(dialog);

            if (!StringsKt.isBlank(cleaned)) {
                submitSearch(cleaned);
            }
        });

        edit.setOnEditorActionListener((v, actionId, event) -> {
                    String value = edit.getText() != null
                                    ? edit.getText().toString()
                                    : "";

                    String cleaned = value != null
                                    ? StringsKt.trim(value).toString()
                                    : "";

                    dismissSafely(dialog);

                    if (!StringsKt.isBlank(cleaned)) {
                        submitSearch(cleaned);
                    }

                    // Returns true for every editor action, consuming it.
                    return true;
                }
        );

        dialog.show();

        Window janela = dialog.getWindow();

        if (janela != null) {
            // A transparent window background leaves only the sheet's own layout visible.
            janela.setBackgroundDrawable(
                    new ColorDrawable(Color.TRANSPARENT)
            );
        }

        Window w2 = dialog.getWindow();

        if (w2 != null) {
            // Set after show: 92% of screen width, with height fitted to the content.
            w2.setLayout(
                    (int) (getResources()
                            .getDisplayMetrics().widthPixels * 0.92f),
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );

        }

        // A tap outside the box dismisses, the same pattern as in the category picker.
        sheet.setOnClickListener(v -> dismissSafely(dialog));

        if (box != null) {
            box.setOnClickListener(v -> {
            });
        }

        edit.requestFocus();
        Window w = dialog.getWindow();

        if (w != null) {
            // SOFT_INPUT_STATE_ALWAYS_VISIBLE asks for the keyboard to open with the focused
            // input.
            w.setSoftInputMode(
                    WindowManager.LayoutParams
                            .SOFT_INPUT_STATE_ALWAYS_VISIBLE
            );
        }
    }

    /**
     * There are three outcomes: a loading message with show set shows only the loader, any other
     * message with show set shows only the text, and show false hides both; a null message is
     * treated as empty.
     */
    private void showStatus(String message, boolean show) {
        if (message == null) {
            message = "";
        }

        // loading messages show the animated loader instead of text
        boolean loader =
                show && message.toLowerCase(Locale.ROOT)
                        .contains(

                                "carregando"
                        );

        if (pageLoaderImage != null) {
            pageLoaderImage.setVisibility(
                    loader ? View.VISIBLE : View.GONE
            );

        }

        if (emptyStateText == null) {
            return;
        }

        emptyStateText.setText(
                loader ? "" : message
        );

        emptyStateText.setVisibility(
                show && !loader ?
                        View.VISIBLE :
                        View.GONE
        );
    }

    /**
     * Tabs missing from the layout are skipped; the movies tab gets a listener that does nothing,
     * since this is already the movies screen.
     */
    private void bindNavigationButtons() {
        View home =
                findViewById(StringResIds.navHome);

        if (home != null) {
            home.setOnClickListener(v ->
                    startActivitySafely(
                            new Intent(this, HomeActivity.class)
                    )
            );
        }

        View movies = findViewById(StringResIds.navMovies);

        if (movies != null) {
            movies.setOnClickListener(v -> {
                        /* já está aqui */
                    }
            );

        }

        View series = findViewById(StringResIds.navSeries);

        if (series != null) {
            series.setOnClickListener(v ->
                    startActivitySafely(
                            new Intent(this, SeriesActivity.class)
                    )
            );
        }

        View live = findViewById(StringResIds.navLive);

        if (live != null) {
            live.setOnClickListener(v ->
                    startActivitySafely(
                            new Intent(this, LiveActivity.class)
                    )
            );
        }

        View downloads = findViewById(StringResIds.navDownloads);

        if (downloads != null) {
            downloads.setOnClickListener(v ->
                    startActivitySafely(
                            new Intent(this, DownloadsActivity.class)
                    )
            );
        }
    }

    private void applyNavigationStyle(int selectedId) {
        ViewStyler.applyTabSelection(this, selectedId);
    }

    /**
     * The cast truncates: 64 dp at density 2.75 gives 176 px.
     */
    private int dpToPx(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Prepares a raw category list for display: it trims, filters out unusable, adult and demo
     * entries, then removes duplicates while keeping the first occurrence and the original order.
     */
    private List buildMovieCategoryList(List categories) {
        List prepared = new ArrayList();

        for (Object next : categories) {
            CategoryItem item = (CategoryItem) next;
            // Each item is copied with its id and name trimmed, so the blank checks and the dedupe
            // key below see trimmed text.
            prepared.add(
                    CategoryItem.copyWithDefaults$default(
                            item,
                            StringsKt.trim(item.getId()).toString(),
                            StringsKt.trim(item.getName()).toString(),
                            0,
                            0,
                            12,
                            (Object) null
                    )
            );
        }

        List base = new ArrayList();

        for (Object next : prepared) {
            CategoryItem item = (CategoryItem) next;
            if (!StringsKt.isBlank(item.getName())) {
                // Categories with a blank name or a total of zero or less are dropped.
                if (item.getTotal() > 0) {
                    base.add(item);
                }
            }
        }

        List safe = new ArrayList();

        for (Object next : base) {
            CategoryItem item = (CategoryItem) next;
            if (!AdultContentFilter.INSTANCE.isAdultText(item.getName())) {
                safe.add(item);
            }
        }

        List clean = new ArrayList();

        for (Object next : safe) {
            CategoryItem item = (CategoryItem) next;
            String nome = item.getName().toLowerCase(Locale.ROOT);

            // Names containing any of these substrings, after lowercasing, are dropped.
            if (!nome.contains("demo")
                    && !nome.contains("demonstra")
                    && !nome.contains("demost")) {
                clean.add(item);
            }
        }

        HashSet seen = new HashSet<>();
        List result = new ArrayList();

        for (Object next : clean) {
            CategoryItem item = (CategoryItem) next;
            // The key is id plus lowercased name, so "10|Ação" and "10|AÇÃO" both become "10|ação"
            // and only the first is kept.
            if (seen.add(item.getId() + "|" + item.getName().toLowerCase(Locale.ROOT))) {
                result.add(item);
            }
        }

        return result;
    }

    /**
     * Errors from dismiss are ignored, so a dialog whose window has already gone cannot crash a
     * click handler.
     */
    private static void dismissSafely(AlertDialog dialog) {
        try {
            dialog.dismiss();
        } catch (Exception ignored) {
        }
    }

    /**
     * Reads the MAC from the stored user record; a missing user, a missing key or a read error
     * leaves it blank and the check is skipped.
     */
    private void startMacCheck() {
        String mac = "";

        try {
            Map user = new UserRepository(this).getUser();
            mac =
                    user != null && user.get(
                            "mac"
                    ) != null ?
                            (String) user.get(
                                    "mac"
                            ) :
                            "";
        } catch (Exception ignored) {
        }

        if (StringsKt.isBlank(mac)) {
            return;
        }

        // Keeps only hex digits and uppercases them, so "aa:bb:cc:dd:ee:ff" becomes
        // "AABBCCDDEEFF".
        mac =
                new Regex(
                        "[^A-Fa-f0-9]"
                ).replace(mac, "").toUpperCase(
                        Locale.ROOT
                );

        String finalMac = mac;

        // Runs on a plain new thread rather than the executors, so shutdownNow in onDestroy does
        // not stop it; the UI step checks destroyed instead.
        new Thread(() ->
                queryExpiry(finalMac, this)
        ).start();
    }

    private static void queryExpiry(
            String finalMac,
            MoviesActivity activity
    ) {
        try {
            FormBody body =
                    new FormBody.Builder()
                            .add(
                                    "mac",
                                    finalMac
                            )
                            .build();

            Request request =
                    new Request.Builder()
                            .url(
                                    AppConfigKt.subscriptionUrl()
                            )
                            .post(body)
                            .build();

            // A blocking execute, which is why this method runs off the main thread.
            Response response =
                    ApiClient.instance.getClient()
                            .newCall(request)
                            .execute();

            ResponseBody resp =
                    response.body();

            String raw =
                    resp != null ?
                            resp.string() :
                            "";

            // The body is read in full into raw before the response is closed.
            response.close();

            JSONObject json = new JSONObject(raw);

            // Only a status of "ok" goes on; any other status, a non-JSON body or a network error
            // ends silently in the catch.
            if (!Intrinsics.areEqual(json.optString("status"), "ok")) {
                return;
            }

            // A missing expiry gives 0, which is still passed to checkSubscription.
            long expiry =
                    json.optLong(
                            "vencimento",
                            0
                    );

            activity.runOnUiThread(() -> {
                        if (!activity.destroyed.get()) {
                            DialogHelper.instance.checkSubscription(
                                    activity,
                                    expiry
                            );
                        }
                    }
            );

        } catch (Exception ignored) {
        }
    }

    /**
     * Static target of the idle-scroll post, delegating to loadMoreIfNeeded.
     */
    private static void onScrolledNearEnd(MoviesActivity activity) {
        activity.loadMoreIfNeeded();
    }

}
