/*
 * Builds the home screen from catalogue data. onCreate wires the navigation buttons, the cast
 * button, the continue-watching and provider rows, then calls loadRows. loadRows reads live
 * channels and up to six movie and six series categories on a "home-rows" thread and hands them to
 * showRows on the UI thread. onResume refreshes the continue list on a "home-continue" thread.
 * Each section is an Object[] of type string, CategoryItem and item list, read by index in both
 * hero and showRows.
 */
package com.vellenix.android;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.mediarouter.app.MediaRouteButton;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.gms.cast.framework.CastButtonFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/**
 * The main screen after the splash: hero banner, continue watching, live channels, streaming
 * providers, and a row per movie and series category, each with its "see all" screen; the
 * navigation bar leads to the other sections.
 */
public final class HomeActivity extends Activity {
    /**
     * Passed as the count to listMovies and listSeries, with offset 0, for each category row.
     */
    private static final int ROW_SIZE = 20;
    /**
     * take keeps the first six movie and six series categories, so there are at most twelve
     * sections.
     */
    private static final int CATEGORY_ROWS = 6;

    /**
     * Created in onCreate before any loader thread starts. The worker threads read it too.
     */
    private IptvRepository repository;
    /**
     * The same list instance is given to the PosterAdapter and the remover, so onResume refills it
     * in place with clear and addAll and never replaces it.
     */
    private final ArrayList<MovieItem> continueItems = new ArrayList<>();
    private PosterAdapter continueAdapter;

    /**
     * Every screen this class opens goes through here, and GuestAccess.startIfAllowed simply
     * starts it.
     */
    static void openActivityIntent(HomeActivity activity, Intent intent) {
        GuestAccess.startIfAllowed(activity, intent);
    }

    /**
     * Gives code outside this class the activity's repository.
     */
    static IptvRepository repositoryOf(HomeActivity activity) {
        return activity.repository;
    }

    /** The category screen of a row: [category] is the row's key, [label] its title. */
    static void openCategoryScreen(HomeActivity activity, String type, String category, String label) {
        // The label is sent as both "category" and "screen_title", and the raw key goes in
        // "category_key".
        openActivityIntent(activity, new Intent(activity, CategoryContentsActivity.class)
                .putExtra("content_type", type)
                .putExtra("category", label)
                .putExtra("category_key", category)
                .putExtra("screen_title", label));
    }

    /** The title of a row: the name part of an "id:..|name:.." key, or the key itself. */
    static String sectionLabel(HomeActivity activity, String category) {
        // For example "id:12|name: Ação " finds "name:" at 6, takes the text from index 11 and
        // trims it to "Ação". A key without "name:" is just trimmed.
        int name = category.indexOf("name:");
        return (name >= 0 ? category.substring(name + 5) : category).trim();
    }

    /**
     * A fresh opener is made for each selection, so it holds no state between channels.
     */
    static void onChannelSelected(HomeActivity activity, LiveChannel item) {
        new HomeActivityPlayerOpener(activity).openPlayer(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        // The repository must exist before the adapters and loadRows below use it.
        repository = new IptvRepository(this);
        ViewStyler.applyDarkBackgrounds(this, R.id.home_root);
        ImageLoader.INSTANCE.loadThumbnail(this, findViewById(R.id.home_logo), AppConfigKt.Branding.getLogoUrl(), 72);
        findViewById(R.id.home_movies).setOnClickListener(v -> new HomeActivityMoviesOpener(this).invoke());
        findViewById(R.id.home_series).setOnClickListener(v -> new HomeActivitySeriesOpener(this).invoke());
        findViewById(R.id.home_favorites).setOnClickListener(v -> openActivityIntent(this, new Intent(this, FavoritesActivity.class)));
        findViewById(R.id.home_sports).setOnClickListener(v -> openActivityIntent(this, new Intent(this, SportsActivity.class)));
        findViewById(R.id.home_profile).setOnClickListener(v -> openActivityIntent(this, new Intent(this, ConfigActivity.class)));
        findViewById(StringResIds.navMovies).setOnClickListener(v -> openActivityIntent(this, new Intent(this, MoviesActivity.class)));
        findViewById(StringResIds.navSeries).setOnClickListener(v -> openActivityIntent(this, new Intent(this, SeriesActivity.class)));
        findViewById(StringResIds.navLive).setOnClickListener(v -> openActivityIntent(this, new Intent(this, LiveActivity.class)));
        findViewById(StringResIds.navDownloads).setOnClickListener(v -> openActivityIntent(this, new Intent(this, DownloadsActivity.class)));
        ViewStyler.applyTabSelection(this, StringResIds.navHome);
        MediaRouteButton cast = findViewById(R.id.home_cast);
        CastButtonFactory.setUpMediaRouteButton(this, cast);
        // post delays the animator until the cast button has been attached and laid out.
        cast.post(new HomeActivityCastAnimator(cast, 1f, 1f, 4f, findViewById(R.id.home_cast_frame), findViewById(R.id.home_cast_overlay))::invoke);

        // The remover deletes from continueItems, the same list the adapter shows.
        HomeActivityItemRemover remover = new HomeActivityItemRemover(this, continueItems);
        continueAdapter = new PosterAdapter(this, continueItems, new HomeActivityItemClick(this),
                (Function2) (item, position) -> {
                    remover.invoke(item, position);
                    continueAdapter.notifyDataSetChanged();
                    showRow(R.id.home_continue_title, R.id.home_continue_row, !continueItems.isEmpty());
                    return Unit.INSTANCE;
                });
        // horizontal gives the row a horizontal layout manager if it has none yet.
        horizontal(R.id.home_continue_row).setAdapter(continueAdapter);
        horizontal(R.id.home_providers_row).setAdapter(new ProviderAdapter(this, providers(), new ProviderOpener()));
        loadRows();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        loadRows();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Panel sync, remote messages and the rules check run only for logged-in users. The
        // access-rules prefetch runs in every case.
        if (!GuestAccess.isGuestMode(this)) {
            PanelApi.instance.syncInBackground(this);
            RemoteMessageManager.INSTANCE.checkForMessages(this);
            ContinueSyncChecker.instance.scheduleRulesCheck(this);
        }
        ContentAccessRules.INSTANCE.prefetch(this);
        // The list is loaded on a worker thread but changed only inside runOnUiThread, so the
        // adapter never sees it half-filled.
        new Thread(() -> {
            List<MovieItem> items = continueWatching();
            runOnUiThread(() -> {
                continueItems.clear();
                continueItems.addAll(items);
                continueAdapter.notifyDataSetChanged();
                showRow(R.id.home_continue_title, R.id.home_continue_row, !continueItems.isEmpty());
            });
        }, "home-continue").start();
    }

    /** Movies and series being watched; a series has no url, which is how the row tells them apart. */
    private List<MovieItem> continueWatching() {
        // The movie list is copied first, so adding series does not touch the list the repository
        // returned.
        List<MovieItem> items = new ArrayList<>(repository.loadContinueMovies());
        for (SeriesItem series : repository.loadContinueSeries()) {
            // A series becomes a MovieItem with its name, poster and category, an empty url and a
            // null last field.
            items.add(new MovieItem(series.getSerie(), series.getPoster(), "", series.getCategory(), null));
        }
        return items;
    }

    /** Reads every row from the catalogue on a worker thread, then shows them. */
    private void loadRows() {
        SharedPreferences prefs = getSharedPreferences("iptv", MODE_PRIVATE);
        // A reload is forced by the intent extra or by the saved flag. The flag is cleared at
        // once, so only this load is forced.
        boolean force = getIntent().getBooleanExtra("reload_db", false) || prefs.getBoolean("force_reload_home", false);
        prefs.edit().putBoolean("force_reload_home", false).apply();
        HomeImagePreloader.instance.refresh(this, force);
        new Thread(() -> {
            List<LiveChannel> favorites = repository.loadLiveFavorites();
            List<CategoryItem> liveCategories = repository.loadLiveCategories();
            // The live row shows only the first live category's channels, and it is empty when
            // there are no live categories.
            List<LiveChannel> live = liveCategories.isEmpty() ? new ArrayList<>()
                    : repository.loadLive(liveCategories.get(0).buildSearchKey());
            List<Object[]> sections = new ArrayList<>();
            for (CategoryItem category : take(repository.loadMovieCategories(), CATEGORY_ROWS)) {
                // Movie sections are added before series sections, and hero relies on that order.
                sections.add(new Object[]{"movie", category, repository.listMovies(category.buildSearchKey(), 0, ROW_SIZE)});
            }
            for (CategoryItem category : take(repository.loadSeriesCategories(), CATEGORY_ROWS)) {
                sections.add(new Object[]{"series", category, repository.listSeries(category.buildSearchKey(), 0, ROW_SIZE)});
            }
            // hero may read and write the hero cache, so it runs here on the worker thread rather
            // than in showRows.
            String[] hero = hero(sections);
            runOnUiThread(() -> showRows(favorites, live, sections, hero));
        }, "home-rows").start();
    }

    /**
     * The banner: the first movie of the first row, its images kept in the hero cache; before the
     * catalogue has rows, the last banner shown.
     */
    private String[] hero(List<Object[]> sections) {
        // Sections are scanned in order, so the banner comes from the first non-empty movie row.
        for (Object[] section : sections) {
            List<?> items = (List<?>) section[2];
            if ("movie".equals(section[0]) && !items.isEmpty()) {
                MovieItem movie = (MovieItem) items.get(0);
                Pair<String, String> cached = repository.findHeroCache(movie.getNome());
                // With no cache entry, the movie's logo is saved for both cached images and shown.
                // Otherwise the first cached image is shown under the movie's name.
                if (cached == null) {
                    repository.saveHeroCache(movie.getNome(), movie.getLogo(), movie.getLogo());
                    return new String[]{movie.getNome(), movie.getLogo()};
                }
                return new String[]{movie.getNome(), cached.getFirst()};
            }
        }
        // With no movie rows, the last banner is shown with an empty title. A null result makes
        // showRows leave the banner as it is.
        Pair<String, String> last = repository.loadHero();
        return last == null ? null : new String[]{"", last.getFirst()};
    }

    private void showRows(List<LiveChannel> favorites, List<LiveChannel> live, List<Object[]> sections, String[] hero) {
        // The worker thread may finish after the screen has started closing, and then nothing is
        // bound.
        if (isFinishing()) {
            return;
        }
        if (hero != null) {
            ((TextView) findViewById(R.id.home_hero_title)).setText(hero[0]);
            Glide.with(this).load(hero[1]).centerCrop().into((ImageView) findViewById(R.id.home_hero_image));
        }
        horizontal(R.id.home_favorites_row).setAdapter(new RowAdapter(favorites, new HomeActivityPlayerOpener(this)));
        showRow(R.id.home_favorites_title, R.id.home_favorites_row, !favorites.isEmpty());
        horizontal(R.id.home_live_row).setAdapter(new RowAdapter(live, new HomeActivityLiveChannelOpener(this)));
        showRow(R.id.home_live_title, R.id.home_live_row, !live.isEmpty());
        LinearLayout container = findViewById(R.id.home_sections);
        // loadRows runs again from onNewIntent, so old headers and rows are removed first, or they
        // would appear twice.
        container.removeAllViews();
        for (Object[] section : sections) {
            List<?> items = (List<?>) section[2];
            // A category with no items gets neither a header nor a row.
            if (items.isEmpty()) {
                continue;
            }
            CategoryItem category = (CategoryItem) section[1];
            View header = LayoutInflater.from(this).inflate(R.layout.home_section_header, container, false);
            ((TextView) header.findViewById(R.id.section_title)).setText(category.getName());
            // The key is read once here, so the "see all" click opens this section's category.
            String key = category.buildSearchKey();
            header.findViewById(R.id.section_see_all).setOnClickListener(v ->
                    ("movie".equals(section[0]) ? new HomeActivityMovieCategoryOpener(this, key)
                            : new HomeActivitySeriesCategoryOpener(this, key)).invoke());
            container.addView(header);
            // Category rows are built in code, one RecyclerView per section, each with its own
            // horizontal layout manager.
            RecyclerView row = new RecyclerView(this);
            row.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
            // Movie rows bind through RowAdapter and open details. Series rows use SeriesAdapter.
            row.setAdapter("movie".equals(section[0]) ? new RowAdapter(items, new DetailsOpener())
                    : new SeriesAdapter(this, items, false));
            container.addView(row);
        }
    }

    private RecyclerView horizontal(int id) {
        RecyclerView row = findViewById(id);
        // The layout manager is set only once, because showRows calls this again for the same rows
        // on each reload.
        if (row.getLayoutManager() == null) {
            row.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        }
        return row;
    }

    private void showRow(int titleId, int rowId, boolean visible) {
        findViewById(titleId).setVisibility(visible ? View.VISIBLE : View.GONE);
        findViewById(rowId).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * This returns a view of the list, not a copy. For a list of 4 and a count of 6 it keeps all
     * 4, and an empty list gives an empty view.
     */
    private static <T> List<T> take(List<T> list, int count) {
        return list.subList(0, Math.min(count, list.size()));
    }

    /** The streaming providers, each searched under its names; anime and doramas are series genres. */
    private static List<StreamingEntry> providers() {
        // Every provider tile uses the same default icon.
        int icon = R.drawable.default_provider_logo;
        // Each entry gives a title, the icon, a search query, its aliases and two flags. Doramas
        // sets the first flag and Animes the second, and ProviderOpener checks these flags.
        return Arrays.asList(
                new StreamingEntry("Netflix", icon, "netflix", new ArrayList<>(Arrays.asList("netflix")), false, false),
                new StreamingEntry("Prime Video", icon, "prime video", new ArrayList<>(Arrays.asList("prime video", "amazon")), false, false),
                new StreamingEntry("Disney+", icon, "disney", new ArrayList<>(Arrays.asList("disney+", "disney")), false, false),
                new StreamingEntry("Max", icon, "hbo max", new ArrayList<>(Arrays.asList("max", "hbo")), false, false),
                new StreamingEntry("Globoplay", icon, "globoplay", new ArrayList<>(Arrays.asList("globoplay", "globo")), false, false),
                new StreamingEntry("Apple TV+", icon, "apple tv", new ArrayList<>(Arrays.asList("apple tv+", "apple tv")), false, false),
                new StreamingEntry("Paramount+", icon, "paramount", new ArrayList<>(Arrays.asList("paramount+", "paramount")), false, false),
                new StreamingEntry("Doramas", icon, "doramas", new ArrayList<>(Arrays.asList("dorama", "doramas")), true, false),
                new StreamingEntry("Animes", icon, "animes", new ArrayList<>(Arrays.asList("anime", "animes")), false, true));
    }

    /** A provider tile: its movies and series, or for anime and doramas their series category. */
    private final class ProviderOpener implements Function1<StreamingEntry, Unit> {
        @Override
        public Unit invoke(StreamingEntry entry) {
            // For example Animes opens openCategoryScreen with "series", key "animes" and label
            // "Animes", skipping the streaming browser.
            if (entry.isAnimeMode() || entry.isDoramaMode()) {
                openCategoryScreen(HomeActivity.this, "series", entry.getProviderQuery(), entry.getProvider());
            } else {
                // Other providers open the streaming browser with the query, title, icon and alias
                // list taken from their entry.
                openActivityIntent(HomeActivity.this, new Intent(HomeActivity.this, StreamingBrowseActivity.class)
                        .putExtra("provider", entry.getProviderQuery())
                        .putExtra("provider_title", entry.getProvider())
                        .putExtra("provider_logo_res", entry.getIconRes())
                        .putStringArrayListExtra("provider_aliases", entry.getAliases()));
            }
            return Unit.INSTANCE;
        }
    }

    /** A movie of a category row: its details screen. */
    private final class DetailsOpener implements Function1<MovieItem, Unit> {
        @Override
        public Unit invoke(MovieItem movie) {
            // The details screen gets the movie's title, url, logo and category as extras.
            openActivityIntent(HomeActivity.this, new Intent(HomeActivity.this, MovieDetailsActivity.class)
                    .putExtra("title", movie.getNome())
                    .putExtra("url", movie.getUrl())
                    .putExtra("logo", movie.getLogo())
                    .putExtra("category", movie.getCategory()));
            return Unit.INSTANCE;
        }
    }

    /** A row of movies or live channels: picture and name; a click hands the item on. */
    private final class RowAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * The items must be LiveChannel or MovieItem, and the same adapter serves both the
         * favourites and live rows and the movie category rows.
         */
        private final List<?> items;
        private final Function1 onClick;

        RowAdapter(List<?> items, Function1 onClick) {
            this.items = items;
            this.onClick = onClick;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_row_item, parent, false);
            ViewDecorator.decorate(view);
            // The holder keeps no view references, so each bind looks its views up again.
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Object item = items.get(position);
            // Any item that is not a LiveChannel is cast to MovieItem.
            boolean live = item instanceof LiveChannel;
            String title = live ? ((LiveChannel) item).getName() : ((MovieItem) item).getNome();
            String image = live ? ((LiveChannel) item).getLogo() : ((MovieItem) item).getLogo();
            ((TextView) holder.itemView.findViewById(R.id.row_title)).setText(title);
            ImageView picture = holder.itemView.findViewById(R.id.row_image);
            // The placeholder is shown while loading and also when the image fails to load.
            Glide.with(HomeActivity.this).load(image).placeholder(R.drawable.placeholder_poster)
                    .error(R.drawable.placeholder_poster).into(picture);
            // The listener is set again on each bind, so a recycled view passes on its current
            // item.
            holder.itemView.setOnClickListener(v -> onClick.invoke(item));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
