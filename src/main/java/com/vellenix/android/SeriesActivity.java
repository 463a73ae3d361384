/*
 * Shows a paged grid of series for one category or search query, fed by background loads whose
 * results are applied on the main thread. loadSeriesAsync gets the categories, first from the
 * local cache and then after a remote order refresh, and applyCategories picks a default one.
 * selectCategory and submitSearch reset the grid and call loadMore, which fetches one page at a
 * time on its own executor and appends the filtered items. requestCounter works as a generation
 * number: each new category, search or onDestroy bumps it, and any posted result whose captured id
 * no longer matches is dropped. Scrolling near the end, or the grid settling, pulls the next page,
 * and onResume reports the device to the subscription service.
 */
package com.vellenix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import kotlin.collections.CollectionsKt;
import kotlin.ranges.RangesKt;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public final class SeriesActivity extends Activity {

    /**
     * Two separate single-thread executors, so a slow category load never holds up page fetches;
     * each runs its own tasks in submission order.
     */
    private final java.util.concurrent.ExecutorService loadExecutor = java.util.concurrent.Executors.newSingleThreadExecutor();
    private final java.util.concurrent.ExecutorService pageExecutor = java.util.concurrent.Executors.newSingleThreadExecutor();
    /**
     * Every background result is posted through this handler, so adapter and view updates happen
     * on the UI thread.
     */
    private final android.os.Handler mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * True while a page fetch is in flight. compareAndSet in loadMore is the only way to start
     * one, and every exit of the posted result sets it back to false.
     */
    private final java.util.concurrent.atomic.AtomicBoolean loadingFlag = new java.util.concurrent.atomic.AtomicBoolean(false);
    /**
     * Generation number for loads. Callbacks capture the value they started with and do nothing if
     * it has changed since.
     */
    private final java.util.concurrent.atomic.AtomicInteger requestCounter = new java.util.concurrent.atomic.AtomicInteger(0);

    private Spinner spinnerCategorias;
    private GridView gridSeries;
    private ImageView homeLogo;
    private ImageView btnSearch;
    private TextView txtEmptyState;
    private ImageView imgPageLoader;

    private SeriesGridAdapter seriesAdapter;
    /**
     * Filtered categories offered by the category dialog; while it is still empty the dialog
     * refuses to open.
     */
    private List<CategoryItem> seriesList = CollectionsKt.emptyList();
    private CategoryItem selectedCategory;
    private String searchQuery = "";
    /**
     * Offset of the next page, not a page index: after each page it becomes currentPage +
     * pageSize, so with 48 per page it goes 0, 48, 96.
     */
    private int page = 0;
    /**
     * Only a starting value; onCreate replaces it with the device profile's page size.
     */
    private int pageSize = 48;
    /**
     * Counts retries of an empty first page while the catalog is still pending; capped at 3 and
     * reset by resetGrid.
     */
    private int emptyRetryCount = 0;
    /**
     * Turns false once a page returns fewer raw items than pageSize, which stops scroll-triggered
     * loads.
     */
    private boolean hasMorePages = true;
    /**
     * Set in onDestroy and checked by posted callbacks before they touch views.
     */
    private boolean destroyed = false;
@Override
protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    AppConfigKt.initialize(this);
    if (GuestAccess.isGuestMode(this)) {
        GuestAccess.showPremiumDialog(this, true);
        return;
    }
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    getWindow().setStatusBarColor(android.graphics.Color.parseColor("#121212"));
    getWindow().setNavigationBarColor(android.graphics.Color.parseColor("#121212"));
    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    setContentView(LayoutIds.activity_series);
    ViewStyler.applyDarkBackgrounds(this, StringResIds.root_layout);
    View header = findViewById(StringResIds.nav_bar);
    // The root gets the status bar height as top padding. The bottom bar grows by the navigation
    // inset and pads its content back up: at density 2 with a 48px inset it is 128 + 48 = 176px
    // tall, and its content keeps 128px.
    ViewCompat.setOnApplyWindowInsetsListener(findViewById(StringResIds.root_layout), (v, insets) -> {
        androidx.core.graphics.Insets sb = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        v.setPadding(0, sb.top, 0, 0);
        android.view.ViewGroup.LayoutParams lp = header.getLayoutParams();
        lp.height = dpToPx(64) + sb.bottom;
        header.setLayoutParams(lp);
        header.setPadding(0, 0, 0, sb.bottom);
        return insets;
    });

    spinnerCategorias = (Spinner) findViewById(StringResIds.spinner_categorias);
    gridSeries = (GridView) findViewById(StringResIds.grid_series);
    ImageView logo = (ImageView) findViewById(StringResIds.home_logo);
    // Falls back to the img_logo id when the layout has no home_logo view.
    homeLogo = logo != null ? logo : (ImageView) findViewById(StringResIds.img_logo);
    btnSearch = (ImageView) findViewById(StringResIds.btn_search);
    txtEmptyState = (TextView) findViewById(StringResIds.txt_empty_state);
    imgPageLoader = (ImageView) findViewById(StringResIds.img_page_loader);

    // Plays the loader as an animated GIF; if Glide throws, the same drawable is set as a plain
    // image.
    try {
        Glide.with(this)
                .asGif()
                .load(DrawableResIds.page_loader)
                .into(imgPageLoader);
    } catch (Exception ignored) {
        imgPageLoader.setImageResource(DrawableResIds.page_loader);
    }

    pageSize = DeviceProfile.instance.pageSize(this);
    PosterLoader.INSTANCE.configureGrid(this, gridSeries);
    gridSeries.setSmoothScrollbarEnabled(false);
    gridSeries.setScrollingCacheEnabled(true);
    // Scales the default scroll friction by 0.88, so flings travel a little further.
    gridSeries.setFriction(ViewConfiguration.getScrollFriction() * 0.88f);
    gridSeries.setOnScrollListener(new android.widget.AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(android.widget.AbsListView view, int scrollState) {
            // Image requests pause during a fling to keep it smooth and resume at rest. The idle
            // case also posts checkEndOfList, because a fling can stop near the end without
            // another onScroll crossing the threshold.
            if (scrollState == android.widget.AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                try { Glide.with(SeriesActivity.this).pauseRequests(); } catch (Throwable ignored) {}
            } else if (scrollState == android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                try { Glide.with(SeriesActivity.this).resumeRequests(); } catch (Throwable ignored) {}
                mainHandler.post(() -> checkEndOfList());
            }
        }

        @Override
        public void onScroll(android.widget.AbsListView view, int firstVisibleItem, int visibleItemCount,
                             int totalItemCount) {
            if (destroyed || loadingFlag.get() || !hasMorePages || totalItemCount <= 0) return;
            // Prefetches when the last visible item is within max(12, twice the visible count) of
            // the end. With 96 items and 15 visible the threshold is 96 - 30 = 66, so first
            // visible 52 gives 67 and triggers a load.
            if (firstVisibleItem + visibleItemCount >= totalItemCount - Math.max(12, visibleItemCount * 2)) {
                // Passes the current generation, so this page counts as part of whatever category
                // or search is active now.
                loadMore(requestCounter.get());
            }
        }
    });

    // The adapter starts empty and is only filled by loadMore.
    seriesAdapter = new SeriesGridAdapter(this, CollectionsKt.emptyList());
    gridSeries.setAdapter(seriesAdapter);

    ImageLoader.INSTANCE.loadThumbnail(this, homeLogo, AppConfigKt.imageUrl("logo.png"), 72);
    btnSearch.setOnClickListener(v -> showSearchDialog());
    bindNavButtons();
    applyTheme(StringResIds.nav_series);
    ViewStyler.applyTabSelection(this, StringResIds.nav_series);
    ViewStyler.styleViews(this, StringResIds.btn_search);
    spinnerCategorias.setFocusable(false);
    spinnerCategorias.setFocusableInTouchMode(false);
    // The spinner is not opened as a dropdown. Every touch is consumed, which blocks the default
    // popup, and the finger lift opens the custom category dialog instead.
    spinnerCategorias.setOnTouchListener((v, event) -> {
        if (event.getAction() == android.view.MotionEvent.ACTION_UP) {
            showCategoryDialog();
        }
        return true;
    });
    // Starts the category load, which picks a category and from there loads the first page.
    loadSeriesAsync();
}


@Override
protected void onDestroy() {
    destroyed = true;
    requestCounter.incrementAndGet();
    mainHandler.removeCallbacksAndMessages(null);
    try { gridSeries.setAdapter(null); } catch (Exception ignored) {}
    try { Glide.with(this).clear(homeLogo); } catch (Exception ignored) {}
    try { loadExecutor.shutdownNow(); } catch (Exception ignored) {}
    try { pageExecutor.shutdownNow(); } catch (Exception ignored) {}
    super.onDestroy();
}


@Override
protected void onPause() {
    // Stops image loading while the screen is in the background; onResume resumes it.
    try { Glide.with(this).pauseRequests(); } catch (Throwable ignored) {}
    super.onPause();
}


@Override
protected void onResume() {
    super.onResume();
    try { Glide.with(this).resumeRequests(); } catch (Throwable ignored) {}
    // Runs on every return to the foreground, not only at creation, so the subscription check is
    // repeated each time.
    registerDevice();
}

    /**
     * Stores the list and, when asked to or when nothing is selected yet, picks a default. Each
     * name is lowercased: the first containing "em alta" wins, then the first containing "lanç" or
     * "lanc", else index 0. For ["Drama", "Lançamentos", "Comédia"] index 1 is chosen. The search
     * is cleared and selectCategory starts the first page.
     */
    private void applyCategories(List<CategoryItem> categorias, boolean atualizarSelecao) {
        seriesList = categorias;
        // A later refresh with atualizarSelecao false only replaces the list and leaves the
        // current selection and grid alone.
        if (!atualizarSelecao && selectedCategory != null) {
            return;
        }
        // An empty list keeps whatever was selected before.
        if (seriesList.isEmpty()) return;

        int idx = -1;
        List<String> nomes = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(seriesList, 10));
        for (CategoryItem item : seriesList) nomes.add(item.getName().toLowerCase(Locale.ROOT));

        for (int i = 0; i < nomes.size(); i++) {
            if (nomes.get(i).contains("em alta")) {
                idx = i;
                break;
            }
        }
        if (idx == -1) {
            for (int i = 0; i < nomes.size(); i++) {
                String nome = nomes.get(i);
                if (nome.contains("lanç") || nome.contains("lanc")) {
                    idx = i;
                    break;
                }
            }
        }
        if (idx == -1) idx = 0;
        selectedCategory = seriesList.get(idx);
        searchQuery = "";
        showSpinnerLabel(selectedCategory != null ? selectedCategory.getName() : "Categorias");
        selectCategory(selectedCategory);
    }

    /**
     * The spinner only ever holds a one-item adapter used as a label; the real choices live in the
     * category dialog.
     */
    private void showSpinnerLabel(String nome) {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, LayoutIds.item_spinner, CollectionsKt.listOf(nome));
        adapter.setDropDownViewResource(LayoutIds.item_spinner_dropdown);
        spinnerCategorias.setAdapter(adapter);
    }

    private void loadSeriesAsync() {
        // Each call starts a new generation, so results from any earlier load still in flight are
        // ignored.
        int requestId = requestCounter.incrementAndGet();
        setEmptyState("Carregando séries...", true);
        loadExecutor.execute(() -> {
            // First the local categories are posted. Then the remote order is fetched, saved, and
            // the categories are reloaded and posted again. Each step swallows its own exception
            // and falls back to an empty list.
            IptvRepository repository = new IptvRepository(SeriesActivity.this);
            List<CategoryItem> cached;
            try {
                cached = filterSeriesCategories(repository.loadSeriesCategories());
            } catch (Exception ignored) {
                cached = CollectionsKt.emptyList();
            }
            List<CategoryItem> firstBatch = cached;
            mainHandler.post(() -> {
                // An empty batch is skipped so the loading message stays up.
                if (destroyed || requestId != requestCounter.get() || firstBatch.isEmpty()) return;
                applyCategories(firstBatch, true);
            });

            List<String> remote;
            try {
                remote = repository.fetchSeriesCategoriesRemote();
            } catch (Exception ignored) {
                remote = CollectionsKt.emptyList();
            }
            List<CategoryItem> refreshed = CollectionsKt.emptyList();
            if (!remote.isEmpty()) {
                // A failed save is ignored; the local categories are still reloaded afterwards.
                try { repository.saveSeriesCategoryOrder(remote); } catch (Exception ignored) {}
                try {
                    refreshed = filterSeriesCategories(repository.loadSeriesCategories());
                } catch (Exception ignored) {
                    refreshed = CollectionsKt.emptyList();
                }
                List<CategoryItem> refreshedFinal = refreshed;
                mainHandler.post(() -> {
                    if (destroyed || requestId != requestCounter.get() || refreshedFinal.isEmpty()) return;
                    // Passes firstBatch.isEmpty() as the selection flag. If a cached batch already
                    // chose a category, the refresh only updates the list and does not restart the
                    // grid.
                    applyCategories(refreshedFinal, firstBatch.isEmpty());
                });
            }
            if (refreshed.isEmpty() && firstBatch.isEmpty()) {
                // Nothing cached or fetched (or left after storing and filtering) yet: keep
                // retrying until the catalog arrives
                mainHandler.post(() -> {
                    if (destroyed || requestId != requestCounter.get()) return;
                    setEmptyState("Carregando catálogo de séries...", true);
                    mainHandler.postDelayed(() -> {
                        // The retry calls loadSeriesAsync again, which bumps the counter, so the
                        // retry becomes the newest generation.
                        if (!destroyed && requestId == requestCounter.get()) loadSeriesAsync();
                    }, 1800);
                });
            }
        });
    }

    /**
     * Fetches one page for the state captured here on the main thread: offset, category id and
     * name, and query. Later changes to those fields therefore do not affect this fetch. Calls
     * made while a fetch is running return without queuing.
     */
    private void loadMore(int requestId) {
        if (!hasMorePages || destroyed) return;
        if (!loadingFlag.compareAndSet(false, true)) return;

        int currentPage = page;
        String categoryId = selectedCategory != null ? selectedCategory.getId() : "";
        String categoryName = selectedCategory != null ? selectedCategory.getName() : "";
        String query = searchQuery;
        pageExecutor.execute(() -> {
            IptvRepository repository = new IptvRepository(SeriesActivity.this);
            List<SeriesItem> raw;
            try {
                // A non-blank query searches across series; otherwise the category is matched by
                // both its id and its name.
                if (!StringsKt.isBlank(query)) {
                    raw = repository.searchSeriesPaged(query, currentPage, pageSize);
                } else {
                    raw = repository.findSeriesByCategoryExact(categoryId, categoryName, currentPage, pageSize);
                }
            } catch (Exception ignored) {
                raw = CollectionsKt.emptyList();
            }
            List<SeriesItem> safe;
            try {
                // If the adult filter throws, the unfiltered page is shown instead.
                safe = AdultContentFilter.INSTANCE.filterOutAdultEntries(raw);
            } catch (Exception ignored) {
                safe = raw;
            }
            // Both lists are kept: paging decisions use the raw size, while the grid shows only
            // the filtered items.
            List<SeriesItem> rawFinal = raw;
            List<SeriesItem> safeFinal = safe;
            mainHandler.post(() -> {
                // A stale result still releases the flag, but it never touches the grid or the
                // paging fields.
                if (destroyed || requestId != requestCounter.get()) {
                    loadingFlag.set(false);
                    return;
                }
                // First page came back empty while the catalog cache is still being built: retry a few times
                if (currentPage == 0 && rawFinal.isEmpty() && isCatalogPending() && emptyRetryCount < 3) {
                    // The retry keeps the same requestId and, since page was not advanced, fetches
                    // offset 0 again. After three empty retries, the empty first page is accepted
                    // as final.
                    emptyRetryCount++;
                    loadingFlag.set(false);
                    setEmptyState("Carregando catálogo de séries...", true);
                    mainHandler.postDelayed(() -> {
                        if (!destroyed && requestId == requestCounter.get()) loadMore(requestId);
                    }, 1400);
                    return;
                }
                int beforeRenderedCount = seriesAdapter != null ? seriesAdapter.getCount() : 0;
                page = currentPage + pageSize;
                // End detection uses the raw count. With pageSize 48 and 30 items returned there
                // are no more pages, even if the filter removed some of the 30.
                if (rawFinal.size() < pageSize) {
                    hasMorePages = false;
                }
                if (seriesAdapter != null) {
                    seriesAdapter.addItems(safeFinal);
                }
                int afterRenderedCount = seriesAdapter != null ? seriesAdapter.getCount() : 0;
                // The message shows only when the grid is still empty and no pages remain; in
                // every other case setEmptyState hides both the text and the spinner.
                setEmptyState(!StringsKt.isBlank(query) ? "Nenhuma série encontrada para esta busca" : "Nenhum conteúdo encontrado nesta categoria",
                        afterRenderedCount == 0 && !hasMorePages);
                loadingFlag.set(false);
                // Whole page was filtered out: fetch the next one right away
                if (hasMorePages && !rawFinal.isEmpty() && afterRenderedCount == beforeRenderedCount) {
                    // Runs synchronously after the flag was cleared, so it starts the next fetch
                    // at once; this repeats until a page adds items or runs short.
                    loadMore(requestId);
                } else if (hasMorePages && currentPage == 0 && afterRenderedCount > 0) {
                    mainHandler.postDelayed(() -> {
                        if (!destroyed && requestId == requestCounter.get()) {
                            loadMore(requestId);
                        }
                    }, 180);
                }
            });
        });
    }

    /**
     * Estimates the last visible position as first visible plus child count (at least 1) and
     * applies the same threshold as onScroll. With 48 items and 14 children the threshold is 48 -
     * 28 = 20, so first visible 6 gives 20 and triggers a load.
     */
    private void checkEndOfList() {
        if (destroyed || loadingFlag.get() || !hasMorePages) return;
        int count = seriesAdapter != null ? seriesAdapter.getCount() : 0;
        if (count <= 0) return;

        int per = RangesKt.coerceAtLeast(gridSeries.getChildCount(), 1);
        int last = gridSeries.getFirstVisiblePosition() + per;
        if (last >= count - Math.max(12, per * 2)) {
            loadMore(requestCounter.get());
        }
    }

    /**
     * Opens the search dialog pre-filled with the current query, with the cursor at the end. The
     * clear button appears only while a search is active.
     */
    private void showSearchDialog() {
        if (destroyed || isFinishing() || isDestroyed()) return;
        View view = getLayoutInflater().inflate(LayoutIds.dialog_search, null);
        EditText edit = (EditText) view.findViewById(StringResIds.edit_search);
        TextView title = (TextView) view.findViewById(StringResIds.txt_dialog_title);
        TextView subtitle = (TextView) view.findViewById(StringResIds.txt_dialog_subtitle);
        Button cancel = (Button) view.findViewById(StringResIds.btn_cancel);
        Button clear = (Button) view.findViewById(StringResIds.btn_clear);
        Button search = (Button) view.findViewById(StringResIds.btn_confirm_search);
        View card = view.findViewById(StringResIds.search_card);
        title.setText("Pesquisar série");
        subtitle.setText("Encontre rapidamente pelo nome da série");
        edit.setText(searchQuery);
        edit.setSelection(edit.getText() != null ? edit.getText().length() : 0);
        clear.setVisibility(StringsKt.isBlank(searchQuery) ? View.GONE : View.VISIBLE);

        AlertDialog dialog = new AlertDialog.Builder(this, StyleResIds.dialog_theme)
                .setView(view)
                .setCancelable(true)
                .create();

        // Dismiss is wrapped because the listeners can fire while the window is already going
        // away.
        Runnable safeDismiss = () -> {
            try { dialog.dismiss(); } catch (Exception ignored) {}
        };
        cancel.setOnClickListener(v -> safeDismiss.run());
        // Clearing leaves search mode and reloads the selected category from the start; with no
        // category selected, only the label resets.
        clear.setOnClickListener(v -> {
            edit.setText("");
            safeDismiss.run();
            searchQuery = "";
            showSpinnerLabel(selectedCategory != null ? selectedCategory.getName() : "Categorias");
            if (selectedCategory != null) {
                selectCategory(selectedCategory);
            }
        });
        // Blank input just closes the dialog and keeps the current results.
        search.setOnClickListener(v -> {
            Editable ed = edit.getText();
            String text = ed != null ? StringsKt.trim(ed.toString()).toString() : "";
            safeDismiss.run();
            if (!StringsKt.isBlank(text)) submitSearch(text);
        });
        // Any editor action submits the text, and returning true consumes it.
        edit.setOnEditorActionListener((v, actionId, event) -> {
            Editable ed = edit.getText();
            String text = ed != null ? StringsKt.trim(ed.toString()).toString() : "";
            safeDismiss.run();
            if (!StringsKt.isBlank(text)) submitSearch(text);
            return true;
        });

        dialog.show();
        if (dialog.getWindow() != null) {
            // The transparent window background lets the layout's own card shape show. The window
            // is then sized to 92% of the screen width and wraps its content in height.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout((int) (getResources().getDisplayMetrics().widthPixels * 0.92f), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // A tap on the dim area around the card dismisses the dialog; the empty card listener
        // swallows taps inside the card so they do not reach it.
        view.setOnClickListener(v -> safeDismiss.run());
        if (card != null) card.setOnClickListener(v -> {});
        edit.requestFocus();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Trims the text. Blank input falls back to reloading the selected category. Otherwise it
     * labels the spinner with the query, resets the grid and starts a new generation at offset 0.
     */
    private void submitSearch(String texto) {
        String query = StringsKt.trim(texto).toString();
        if (StringsKt.isBlank(query)) {
            selectCategory(selectedCategory);
            return;
        }
        searchQuery = query;
        showSpinnerLabel("Busca: " + query);
        resetGrid();
        loadMore(requestCounter.incrementAndGet());
    }

    /**
     * Returns paging to offset 0 and clears the loading flag, so the loadMore that callers issue
     * next can start at once. The adapter is also emptied and reattached if the grid lost it.
     */
    private void resetGrid() {
        hasMorePages = true;
        page = 0;
        emptyRetryCount = 0;
        loadingFlag.set(false);
        setEmptyState("Carregando séries...", true);
        if (seriesAdapter == null) {
            seriesAdapter = new SeriesGridAdapter(this, CollectionsKt.emptyList());
        }
        seriesAdapter.clearItems();
        if (gridSeries.getAdapter() != seriesAdapter) {
            gridSeries.setAdapter(seriesAdapter);
        }
        try {
            gridSeries.setSelection(0);
        } catch (Exception ignored) {}
    }

    /**
     * Ignores null or blank-named categories. Otherwise it leaves search mode and starts a fresh
     * generation with the first page.
     */
    private void selectCategory(CategoryItem categoria) {
        if (categoria == null || StringsKt.isBlank(categoria.getName())) return;
        selectedCategory = categoria;
        searchQuery = "";
        resetGrid();
        loadMore(requestCounter.incrementAndGet());
    }

    /**
     * The spinner shows only when loading is true and the message contains "carregando", and in
     * that case the text is blanked. The text shows only when loading is true and the spinner does
     * not. So "Carregando séries..." with true shows the spinner alone, a "Nenhum..." message with
     * true shows text alone, and false hides both.
     */
    private void setEmptyState(String message, boolean loading) {
        String text = message != null ? message : "";
        boolean showSpinner = loading && text.toLowerCase(Locale.ROOT).contains("carregando");
        if (imgPageLoader != null) {
            imgPageLoader.setVisibility(showSpinner ? View.VISIBLE : View.GONE);
        }
        if (txtEmptyState == null) return;
        txtEmptyState.setText(showSpinner ? "" : text);
        txtEmptyState.setVisibility(loading && !showSpinner ? View.VISIBLE : View.GONE);
    }

    private void bindNavButtons() {
        View navHome = findViewById(StringResIds.nav_home);
        // The series tab gets a no-op listener since this screen is already showing; the other
        // tabs start their screen through the guest check.
        if (navHome != null) navHome.setOnClickListener(v -> startActivitySafely(new Intent(this, HomeActivity.class)));
        View navMovies = findViewById(StringResIds.nav_movies);
        if (navMovies != null) navMovies.setOnClickListener(v -> startActivitySafely(new Intent(this, MoviesActivity.class)));
        View navSeries = findViewById(StringResIds.nav_series);
        if (navSeries != null) navSeries.setOnClickListener(v -> {});
        View navLive = findViewById(StringResIds.nav_live);
        if (navLive != null) navLive.setOnClickListener(v -> startActivitySafely(new Intent(this, LiveActivity.class)));
        View navDownloads = findViewById(StringResIds.nav_downloads);
        if (navDownloads != null) navDownloads.setOnClickListener(v -> startActivitySafely(new Intent(this, DownloadsActivity.class)));
    }

    private void startActivitySafely(Intent intent) {
        if (destroyed || isFinishing() || isDestroyed()) return;
        // Every navigation goes through GuestAccess, which may decline to start the screen.
        GuestAccess.startIfAllowed(this, intent);
    }

    private int dpToPx(int dp) {
        // Truncates dp times density: 64dp at density 2.75 gives 176px.
        return (int) (dp * getResources().getDisplayMetrics().density);
    }

    // Trims names, drops empty, adult, demo and duplicate categories, and moves novelas to the end
    private List<CategoryItem> filterSeriesCategories(List<CategoryItem> categorias) {
        ArrayList<CategoryItem> filtradas = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(categorias, 10));
        for (CategoryItem item : categorias) {
            filtradas.add(CategoryItem.copyWithDefaults$default(
                    item,
                    StringsKt.trim(item.getId()).toString(),
                    StringsKt.trim(item.getName()).toString(),
                    0,
                    0,
                    12,
                    null
            ));
        }

        ArrayList<CategoryItem> comConteudo = new ArrayList<>();
        for (CategoryItem c : filtradas) {
            // Categories whose total is zero or below are dropped along with blank names.
            if (!StringsKt.isBlank(c.getName()) && c.getTotal() > 0) comConteudo.add(c);
        }

        ArrayList<CategoryItem> semAdulto = new ArrayList<>();
        for (CategoryItem c : comConteudo) {
            if (!AdultContentFilter.INSTANCE.isAdultText(c.getName())) semAdulto.add(c);
        }

        ArrayList<CategoryItem> semDemo = new ArrayList<>();
        for (CategoryItem c : semAdulto) {
            // Names are lowercased and dropped on any of the three substrings, wherever they
            // appear in the name.
            String nome = c.getName().toLowerCase(Locale.ROOT);
            if (!StringsKt.contains(nome, "demo", false)
                    && !StringsKt.contains(nome, "demonstra", false)
                    && !StringsKt.contains(nome, "demost", false)) {
                semDemo.add(c);
            }
        }

        HashSet<String> vistos = new HashSet<>();
        ArrayList<CategoryItem> unicas = new ArrayList<>();
        for (CategoryItem item : semDemo) {
            // The key combines id and lowercased name, so a name repeated under a different id is
            // kept and only exact repeats are removed.
            String key = item.getId() + "|" + item.getName().toLowerCase(Locale.ROOT);
            if (vistos.add(key)) unicas.add(item);
        }

        List<CategoryItem> novelas = new ArrayList<>();
        for (CategoryItem c : unicas) {
            if (StringsKt.contains(c.getName().toLowerCase(Locale.ROOT), "novela", false)) novelas.add(c);
        }
        List<CategoryItem> outras = new ArrayList<>();
        for (CategoryItem c : unicas) {
            if (!StringsKt.contains(c.getName().toLowerCase(Locale.ROOT), "novela", false)) outras.add(c);
        }

        // A stable split: non-novela categories keep their order and come first, followed by the
        // novela ones in their own order.
        ArrayList<CategoryItem> ordenadas = new ArrayList<>();
        ordenadas.addAll(outras);
        ordenadas.addAll(novelas);
        return ordenadas;
    }

    // True while a download is running or the catalog cache is not ready yet
    private boolean isCatalogPending() {
        SharedPreferences prefs = getSharedPreferences("iptv", MODE_PRIVATE);
        // Reads the "iptv" preferences; a missing cache_pronto flag counts as not ready, so a
        // fresh install reports pending.
        return prefs.getBoolean("download_running", false) || !prefs.getBoolean("cache_pronto", false);
    }

    /**
     * The spinner stays disabled while the dialog is open and is re-enabled on dismiss. List
     * positions map straight onto seriesList indexes because the names are built in the same
     * order.
     */
    private void showCategoryDialog() {
        if (destroyed || seriesList.isEmpty()) return;
        spinnerCategorias.setEnabled(false);
        View view = getLayoutInflater().inflate(LayoutIds.dialog_categories, null);
        View card = view.findViewById(StringResIds.category_card);
        ListView listView = (ListView) view.findViewById(StringResIds.list_categories);

        List<String> nomes = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(seriesList, 10));
        for (CategoryItem item : seriesList) nomes.add(item.getName());
        ArrayAdapter<String> itemAdapter = new ArrayAdapter<String>(this, LayoutIds.item_category, nomes);
        listView.setAdapter(itemAdapter);

        AlertDialog dialog = new AlertDialog.Builder(this, StyleResIds.dialog_theme)
                .setView(view)
                .setCancelable(true)
                .create();
        dialog.setOnDismissListener(d -> {
            if (!destroyed) spinnerCategorias.setEnabled(true);
        });
        dialog.show();
        view.setOnClickListener(v -> dialog.dismiss());
        if (card != null) card.setOnClickListener(v -> {});
        // Returning false leaves scrolling and item clicks to the list itself.
        listView.setOnTouchListener((v, event) -> false);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(
                    (int) (getResources().getDisplayMetrics().widthPixels * 0.85),
                    (int) (getResources().getDisplayMetrics().heightPixels * 0.75)
            );
        }

        listView.setOnItemClickListener((adapterView, child, p, id) -> {
            CategoryItem item = CollectionsKt.getOrNull(seriesList, p);
            if (item == null) return;
            dialog.dismiss();
            // Picking the category that is already shown, with no search active, only closes the
            // dialog.
            if (item.equals(selectedCategory) && StringsKt.isBlank(searchQuery)) return;
            selectedCategory = item;
            searchQuery = "";
            showSpinnerLabel(item.getName());
            selectCategory(selectedCategory);
        });
    }

    private void applyTheme(int whichMenu) {
        ViewStyler.applyTabSelection(this, whichMenu);
    }

    /**
     * Reads the stored mac and gives up when it is missing or blank. It strips non-hex characters
     * and uppercases, so "aa:bb:cc:11:22:33" becomes "AABBCC112233", then posts it on a new
     * thread. Failures are silently ignored.
     */
    private void registerDevice() {
        String mac;
        try {
            Map<String, String> user = new UserRepository(this).getUser();
            mac = user != null ? user.get("mac") : "";
            if (mac == null) mac = "";
        } catch (Exception ignored) {
            mac = "";
        }
        if (StringsKt.isBlank(mac)) {
            return;
        }

        String macFinal = new Regex("[^A-Fa-f0-9]").replace(mac, "").toUpperCase(Locale.ROOT);
        new Thread(() -> {
            try {
                FormBody body = new FormBody.Builder()
                        .add("mac", macFinal)
                        .build();
                Request request = new Request.Builder()
                        .url(AppConfigKt.subscriptionUrl())
                        .post(body)
                        .build();
                Response response = ApiClient.instance.getClient().newCall(request).execute();
                ResponseBody responseBody = response.body();
                String result = responseBody != null ? responseBody.string() : "";
                // The body is read in full before the response is closed, since it cannot be read
                // after closing.
                response.close();

                JSONObject json = new JSONObject(result);
                // Only a status of "ok" continues; a missing vencimento is passed on as 0, and the
                // check runs on the UI thread while the screen is alive.
                if (!Objects.equals(json.optString("status"), "ok")) return;
                long vencimento = json.optLong("vencimento", 0);
                runOnUiThread(() -> {
                    if (!destroyed) {
                        DialogHelper.instance.checkSubscription(this, vencimento);
                    }
                });
            } catch (Exception ignored) {
            }
        }).start();
    }
}
