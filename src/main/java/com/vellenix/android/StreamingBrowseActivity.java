/*
 * Shows a searchable grid of movies and series for one streaming provider. onCreate reads the
 * provider's name, title, logo and aliases from the intent, builds the views and adapter, and then
 * calls loadContent. loadContent searches the repository once per distinct alias on a single
 * background thread, then posts the merged, deduplicated results to the main thread. allItems
 * keeps the full result set, while visibleItems, which the adapter reads directly, holds at most
 * 240 entries filtered by the search text. A tap goes through openItem to the movie or series
 * details screen via GuestAccess.startIfAllowed.
 */
package com.vellenix.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

public final class StreamingBrowseActivity extends Activity {

    /**
     * Caps the candidates taken from each searchMovies and searchSeries call per alias;
     * searchByCategory results are not capped.
     */
    private static final int MAX_RESULTS_PER_TYPE = 80;
    /**
     * Upper bound on grid entries, applied both after a load and after every filter pass.
     */
    private static final int MAX_ITEMS_VISIBLE = 240;

    private IptvRepository repo;
    private GridView grid;
    private TextView subtitle;
    private EditText search;

    private String providerName = "";
    private String providerTitle = "";
    private int providerLogoRes = 0;
    private ArrayList<String> providerAliases = new ArrayList<String>();

    /**
     * Shared by reference with the adapter; it is changed only on the main thread, and each change
     * is followed by notifyDataSetChanged.
     */
    private final ArrayList<Object> visibleItems = new ArrayList<Object>();
    /**
     * Full deduplicated result of the last load, replaced wholesale when a load finishes, and the
     * source that filterItems narrows.
     */
    private final ArrayList<Object> allItems = new ArrayList<Object>();
    private StreamingAdapter adapter;
    /**
     * Set in onDestroy so that a load result posted afterwards does not touch the views.
     */
    private boolean destroyed;

    /**
     * A single thread, so loads run one after another; it is shut down in onDestroy.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * A movie with a blank url is opened as a series with an empty series id. A series missing its
     * id or logo gets them by name lookups on this thread, and a failed lookup becomes "". A null
     * item matches neither branch and does nothing, and any other throwable ends in a toast.
     */
    private void openItem(Object item) { try { if (item instanceof MovieItem) { if (StringsKt.isBlank(((MovieItem) item).getUrl())) { openSeries(((MovieItem) item).getNome(), ((MovieItem) item).getLogo(), ((MovieItem) item).getCategory(), ""); } else { Intent i = new Intent(this, MovieDetailsActivity.class); i.putExtra("title", ((MovieItem) item).getNome()); i.putExtra("url", ((MovieItem) item).getUrl()); i.putExtra("logo", ((MovieItem) item).getLogo()); i.putExtra("category", ((MovieItem) item).getCategory()); i.putExtra("from_streaming", true); com.vellenix.android.GuestAccess.startIfAllowed(this, i); } } else if (item instanceof SeriesItem) { String seriesId = ((SeriesItem) item).getSeriesId(); if (StringsKt.isBlank(seriesId)) { try { seriesId = repo.findSeriesId(((SeriesItem) item).getName()); } catch (Exception ignored) { seriesId = ""; } } String logo = ((SeriesItem) item).getLogo(); if (StringsKt.isBlank(logo)) { try { logo = repo.findSeriesPoster(((SeriesItem) item).getName()); } catch (Exception ignored) { logo = ""; } } openSeries(((SeriesItem) item).getName(), logo, ((SeriesItem) item).getCategory(), seriesId); } } catch (Throwable t) { Toast.makeText(this, "Não foi possível abrir este conteúdo", Toast.LENGTH_SHORT).show(); } }

    /**
     * Passes the title under both "serie" and "name" and the poster under both "poster" and
     * "logo", so either key can be read by the receiver.
     */
    private void openSeries(String title, String poster, String category, String seriesId) { Intent i = new Intent(this, SeriesDetailsActivity.class); i.putExtra("serie", title); i.putExtra("name", title); i.putExtra("poster", poster); i.putExtra("logo", poster); i.putExtra("category", category); i.putExtra("series_id", seriesId); i.putExtra("from_streaming", true); com.vellenix.android.GuestAccess.startIfAllowed(this, i); }

    // Adds the item unless one of the same type with the same url (or title, when the url is blank) was already added.
    private void addUnique(ArrayList<Object> target, HashSet<String> keys, Object item) { String key; if (item instanceof MovieItem) { key = "m:" + (StringsKt.isBlank(((MovieItem) item).getUrl()) ? ((MovieItem) item).getNome() : ((MovieItem) item).getUrl()); } else if (item instanceof SeriesItem) { key = "s:" + (StringsKt.isBlank(((SeriesItem) item).getSeriesId()) ? ((SeriesItem) item).getName() : ((SeriesItem) item).getSeriesId()); } else { return; } key = key.toLowerCase(Locale.US); if (keys.add(key)) target.add(item); }

    /**
     * Shows a loading message at once, then does all repository work off the main thread.
     */
    private void loadContent() {
        subtitle.setText("Carregando conteúdos de " + (StringsKt.isBlank(providerTitle) ? providerName : providerTitle) + "...");
        executor.execute(() -> {
            ArrayList<Object> results = new ArrayList<Object>();
            HashSet<String> keys = new HashSet<String>();
            try {
                ArrayList<String> aliases = new ArrayList<String>();
                // Blank aliases are dropped before any query is made.
                for (String value : providerAliases) if (!StringsKt.isBlank(value)) aliases.add(value);
                HashSet<String> aliasSeen = new HashSet<String>();
                ArrayList<String> uniqueAliases = new ArrayList<String>();
                // Aliases are deduplicated by normalized form, and the first spelling wins; "Alpha
                // TV" and "alpha-tv" both normalize to "alpha tv", so only "Alpha TV" is queried.
                for (String a : aliases) { String n = normalizeText(a); if (aliasSeen.add(n)) uniqueAliases.add(a); }

                // Each of the three searches has its own try, so one failing search does not skip
                // the others for the same alias.
                for (String query : uniqueAliases) {
                    try {
                        List<?> byCategory = repo.searchByCategory(query);
                        for (Object item : byCategory) addUnique(results, keys, item);
                    } catch (Exception ignored) { }
                    // count rises for every candidate offered, including duplicates that addUnique
                    // rejects, so the cap limits candidates examined rather than items added.
                    try { List<MovieItem> movies = repo.searchMovies(query); int count = 0; for (MovieItem m : movies) { if (count >= MAX_RESULTS_PER_TYPE) break; addUnique(results, keys, m); count++; } } catch (Exception ignored) { }
                    try { List<SeriesItem> series = repo.searchSeries(query); int count = 0; for (SeriesItem s : series) { if (count >= MAX_RESULTS_PER_TYPE) break; addUnique(results, keys, s); count++; } } catch (Exception ignored) { }
                }
            } catch (Exception ignored) { }

            // Results are handed to the main thread because the views and both lists are only
            // touched there.
            main.post(() -> {
                // Covers a post that slips in after onDestroy has cleared the handler's queue.
                if (destroyed) return;
                allItems.clear();
                allItems.addAll(results);
                // A query typed while loading still applies to what arrived.
                if (!StringsKt.isBlank(normalizeText(search.getText().toString()))) { filterItems(search.getText().toString()); return; }
                visibleItems.clear();
                int visible = 0;
                // Takes the first 240 results in insertion order: category hits first, then
                // movies, then series, alias by alias.
                for (Object item : results) { if (visible >= MAX_ITEMS_VISIBLE) break; visibleItems.add(item); visible++; }
                adapter.notifyDataSetChanged();
                subtitle.setText(visibleItems.isEmpty() ? "Nenhum conteúdo encontrado neste streaming" : visibleItems.size() + " conteúdos encontrados");
            });
        });
    }

    /**
     * Every tab starts its screen through GuestAccess and then finishes this activity, whatever
     * startIfAllowed decided. Tabs missing from the layout are skipped.
     */
    private void bindNavigation() { View home = findViewById(R.id.nav_home); if (home != null) home.setOnClickListener(v -> { com.vellenix.android.GuestAccess.startIfAllowed(this, new Intent(this, HomeActivity.class)); finish(); }); View movies = findViewById(R.id.nav_movies); if (movies != null) movies.setOnClickListener(v -> { com.vellenix.android.GuestAccess.startIfAllowed(this, new Intent(this, MoviesActivity.class)); finish(); }); View series = findViewById(R.id.nav_series); if (series != null) series.setOnClickListener(v -> { com.vellenix.android.GuestAccess.startIfAllowed(this, new Intent(this, SeriesActivity.class)); finish(); }); View live = findViewById(R.id.nav_live); if (live != null) live.setOnClickListener(v -> { com.vellenix.android.GuestAccess.startIfAllowed(this, new Intent(this, LiveActivity.class)); finish(); }); View downloads = findViewById(R.id.nav_downloads); if (downloads != null) downloads.setOnClickListener(v -> { com.vellenix.android.GuestAccess.startIfAllowed(this, new Intent(this, DownloadsActivity.class)); finish(); }); }

    /**
     * Runs on every keystroke and after a load. A blank query shows allItems truncated to the cap.
     * Otherwise each title is kept when its normalized form contains the normalized query; for
     * example, "acao" matches "Ação 2", which normalizes to "acao 2".
     */
    private void filterItems(String query) {
        String q = normalizeText(query);
        visibleItems.clear();
        // When the query is blank, source is allItems itself and is only read; otherwise it is a
        // fresh list filled below.
        ArrayList<Object> source = StringsKt.isBlank(q) ? allItems : new ArrayList<Object>();
        if (!StringsKt.isBlank(q)) {
            for (Object item : allItems) {
                // Items of other types get "", which never contains the non-blank q, so they are
                // filtered out.
                String text = item instanceof MovieItem ? ((MovieItem) item).getNome() : item instanceof SeriesItem ? ((SeriesItem) item).getName() : "";
                if (StringsKt.contains(normalizeText(text), q, false)) source.add(item);
            }
        }
        int visible = 0;
        for (Object item : source) { if (visible >= MAX_ITEMS_VISIBLE) break; visibleItems.add(item); visible++; }
        adapter.notifyDataSetChanged();
        subtitle.setText(visibleItems.isEmpty() ? "Nenhum conteúdo encontrado" : visibleItems.size() + " conteúdos encontrados");
    }

    // Lower-cases, strips diacritics and collapses non-alphanumerics to single spaces.
    private String normalizeText(String value) {
        // Locale.US keeps lower-casing free of locale-specific rules such as the Turkish dotless
        // i.
        String s = value.toLowerCase(Locale.US);
        // NFD splits accented letters into a base letter plus combining marks, which the next line
        // removes.
        s = Normalizer.normalize(s, Normalizer.Form.NFD);
        s = new Regex("\\p{Mn}+").replace(s, "");
        // Any run of other characters, including non-Latin letters, becomes one space and the ends
        // are trimmed; "Ação: Parte II!" becomes "acao parte ii", and a title made only of
        // non-Latin letters becomes "".
        return StringsKt.trim(new Regex("[^a-z0-9]+").replace(s, " ")).toString();
    }
    /**
     * In guest mode the premium dialog is shown and nothing else is set up, so no later code runs
     * for this instance.
     */
    @Override protected void onCreate(Bundle b) { super.onCreate(b); if (com.vellenix.android.GuestAccess.isGuestMode(this)) { com.vellenix.android.GuestAccess.showPremiumDialog(this, true); return; }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS); getWindow().setStatusBarColor(0xFF000000); getWindow().setNavigationBarColor(0xFF000000);
        setContentView(R.layout.activity_streaming_browse); ViewStyler.applyDarkBackgrounds(this, R.id.root);
        // Null extras become "", and the title falls back to the name. Without an alias extra, the
        // list defaults to title and name. Otherwise the name and title are each appended unless a
        // case-insensitive match is already present.
        repo = new IptvRepository(this); providerName = StringsKt.trim(getIntent().getStringExtra("provider") == null ? "" : getIntent().getStringExtra("provider")).toString(); providerTitle = StringsKt.trim(getIntent().getStringExtra("provider_title") == null ? "" : getIntent().getStringExtra("provider_title")).toString(); if (StringsKt.isBlank(providerTitle)) providerTitle = providerName; providerLogoRes = getIntent().getIntExtra("provider_logo_res", 0); providerAliases = getIntent().getStringArrayListExtra("provider_aliases"); if (providerAliases == null) providerAliases = new ArrayList<String>(CollectionsKt.arrayListOf(new String[]{ providerTitle, providerName })); boolean hasProvider = false; for (String item : providerAliases) if (StringsKt.equals(item, providerName, true)) { hasProvider = true; break; } if (!hasProvider) providerAliases.add(providerName); boolean hasTitle = false; for (String item : providerAliases) if (StringsKt.equals(item, providerTitle, true)) { hasTitle = true; break; } if (!hasTitle) providerAliases.add(providerTitle);
        // A provider logo resource of 0 means none was supplied, so the default logo is shown.
        grid = findViewById(R.id.grid); subtitle = findViewById(R.id.subtitle); search = findViewById(R.id.search); TextView title = findViewById(R.id.title); ImageView logo = findViewById(R.id.logo); ImageView back = findViewById(R.id.back); title.setText(StringsKt.isBlank(providerTitle) ? "Streamings" : providerTitle); logo.setImageResource(providerLogoRes == 0 ? R.drawable.default_provider_logo : providerLogoRes); back.setOnClickListener(v -> finish());
        // A failure in configuration setup is ignored so the screen still opens.
        try { AppConfigKt.initialize(this); } catch (Throwable ignored) { }
        // The column count is 3 below 390dp of width, 4 below 720dp, and 5 otherwise; a
        // 1080-pixel-wide screen at density 3 is 360dp and gets 3. Taps reach openItem through
        // both the grid listener and each cell's own listener, and loading starts only after the
        // adapter and watcher are in place.
        bindNavigation(); ViewStyler.applyTabSelection(this, R.id.nav_home); adapter = new StreamingAdapter(this, visibleItems, item -> { openItem(item); return Unit.INSTANCE; }); grid.setAdapter(adapter); grid.setNumColumns(getResources().getDisplayMetrics().widthPixels < ViewStyler.instance.dpToPx(this, 390) ? 3 : (getResources().getDisplayMetrics().widthPixels < ViewStyler.instance.dpToPx(this, 720) ? 4 : 5)); grid.setOnItemClickListener((p, v, pos, id) -> openItem(CollectionsKt.getOrNull(visibleItems, pos))); search.addTextChangedListener(new TextWatcher() { @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { } @Override public void onTextChanged(CharSequence s, int start, int before, int count) { filterItems(s == null ? "" : s.toString()); } @Override public void afterTextChanged(Editable s) { } }); loadContent(); }
    /**
     * Sets the flag first, then interrupts the worker and drops pending posts, so no result is
     * applied to a destroyed screen.
     */
    @Override protected void onDestroy() { destroyed = true; try { executor.shutdownNow(); } catch (Exception ignored) { } main.removeCallbacksAndMessages(null); super.onDestroy(); }

    /**
     * Reads the activity's visibleItems list directly, so changes show up only after
     * notifyDataSetChanged.
     */
    private static final class StreamingAdapter extends BaseAdapter {
        private final Activity activity; private final List<Object> items; private final Function1<Object, Unit> callback;
        public StreamingAdapter(Activity activity, List<Object> items, Function1<Object, Unit> callback) { this.activity = activity; this.items = items; this.callback = callback; }
        @Override public int getCount() { return items.size(); }
        @Override public Object getItem(int position) { return items.get(position); }
        /**
         * The position doubles as the id because items carry no stable identifier here.
         */
        @Override public long getItemId(int position) { return position; }
        /**
         * Reuses convertView when given and decorates it on every bind. A series without a logo
         * triggers a poster lookup with a new repository on the main thread each time its cell is
         * bound. Empty positions clear the cell, and the click listener is reset so a recycled
         * view never opens an old item.
         */
        @Override public View getView(int position, View convertView, ViewGroup parent) { if (convertView == null) convertView = LayoutInflater.from(activity).inflate(R.layout.adapter_movie_horizontal, parent, false); ViewDecorator.INSTANCE.decorate(convertView); ImageView poster = convertView.findViewById(R.id.poster); TextView title = convertView.findViewById(R.id.item_title); TextView subtitle = convertView.findViewById(R.id.item_subtitle); Object item = CollectionsKt.getOrNull(items, position); if (item instanceof MovieItem) { PosterLoader.INSTANCE.setTitleText(title, ((MovieItem) item).getNome()); subtitle.setText("Filme"); PosterLoader.INSTANCE.loadPoster(activity, poster, ((MovieItem) item).getLogo(), PosterLoader.INSTANCE.buildCacheKey("movie", ((MovieItem) item).getUrl(), ((MovieItem) item).getNome(), ((MovieItem) item).getCategory())); } else if (item instanceof SeriesItem) { PosterLoader.INSTANCE.setTitleText(title, ((SeriesItem) item).getName()); subtitle.setText("Série"); String logo = ((SeriesItem) item).getLogo(); if (StringsKt.isBlank(logo)) { try { logo = new IptvRepository(activity).findSeriesPoster(((SeriesItem) item).getName()); } catch (Exception ignored) { logo = ""; } } PosterLoader.INSTANCE.loadPoster(activity, poster, logo, PosterLoader.INSTANCE.buildCacheKey("series", ((SeriesItem) item).getSeriesId(), ((SeriesItem) item).getName(), ((SeriesItem) item).getCategory())); } else { title.setText(""); subtitle.setText(""); poster.setImageDrawable(null); } if (item != null) convertView.setOnClickListener(v -> callback.invoke(item)); else convertView.setOnClickListener(null); return convertView; }
    }
}
