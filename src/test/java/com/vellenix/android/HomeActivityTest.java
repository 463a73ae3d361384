/*
 * Drives the home screen and the screens it opens, from an activated account with its catalogue
 * loaded. loginAndDownload() taps activate on login, builds the splash, runs the cache service
 * from the service intent the splash started, and moves the main looper on until the splash starts
 * its next screen; openHome() builds Home from that intent and waits for the category rows. Each
 * action is checked through the intent the screen starts, popped by next(), and child screens are
 * built from those intents. Tests cover the rows and live row, continue watching and its removal,
 * see-all paging, provider browsing with its filter, favourites and the tab buttons.
 */
package com.vellenix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /** Activates the device by its MAC and runs the splash's catalogue download; returns the intent to Home. */
    private Intent loginAndDownload() throws InterruptedException {
        StandIn.use(app, "AA:BB:CC:DD:EE:01");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, new Intent()).setup().get();
        login.findViewById(R.id.login_activate).performClick();
        // Any activity login starts marks the activation as done; the intent itself is not used.
        StandIn.waitFor("activation", () -> shadowOf(login).getNextStartedActivity() != null);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash only asks for the service; Robolectric does not run started services on its
        // own, so the test creates it and calls startCommand with flags 0 and start id 1.
        Robolectric.buildService(M3UCacheService.class, shadowOf(splash).getNextStartedService()).create().startCommand(0, 1);
        // One-element array so the lambda can hand back the intent it found, since captured locals
        // must be effectively final.
        Intent[] started = new Intent[1];
        StandIn.waitFor("the splash to leave", () -> {
            // Each poll moves the main looper's clock 350 ms, so delayed work the splash posted
            // gets to run while the wait loops.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
            // getNextStartedActivity pops the intent, so it is kept in started[0] the moment it
            // appears rather than read again.
            return (started[0] = shadowOf(splash).getNextStartedActivity()) != null;
        });
        return started[0];
    }

    private static HomeActivity openHome(Intent intent) throws InterruptedException {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        ViewGroup sections = home.findViewById(R.id.home_sections);
        StandIn.waitFor("the category rows", () -> sections.getChildCount() > 0);
        return home;
    }

    private static Intent next(Activity activity, Class<?> expected) {
        // Pops the next started intent; if the action started nothing, it is null and the test
        // fails on getComponent.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static List<String> texts(ViewGroup group, int id) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            // Matches the child itself or a view inside it; children without the id are skipped.
            TextView text = group.getChildAt(i).findViewById(id);
            if (text != null) out.add(text.getText().toString());
        }
        return out;
    }

    /** The "Ver todos" of the index-th category row titled title. */
    private static View seeAll(HomeActivity home, String title, int index) {
        ViewGroup sections = home.findViewById(R.id.home_sections);
        for (int i = 0; i < sections.getChildCount(); i++) {
            View header = sections.getChildAt(i);
            TextView text = header.findViewById(R.id.section_title);
            // index-- == 0 counts down only over rows with a matching title, so index 1 picks the
            // second such row; titles repeat, as the first test's row list shows.
            if (text != null && text.getText().toString().equals(title) && index-- == 0) {
                return header.findViewById(R.id.section_see_all);
            }
        }
        // Reached when fewer than index + 1 rows carry that title.
        throw new AssertionError("no row " + title);
    }

    @Test
    public void homeOpensAfterLoginWithItsRowsFilledFromTheCatalogue() throws Exception {
        Intent intent = loginAndDownload();
        assertEquals(HomeActivity.class.getName(), intent.getComponent().getClassName());
        HomeActivity home = openHome(intent);
        // Glide hands out the app's own request manager class here.
        assertTrue(Glide.with(home) instanceof ImageRequestManager);
        // The splash asked for a forced image refresh; Home took it and cleared the flag.
        assertFalse(app.getSharedPreferences("iptv", Context.MODE_PRIVATE).getBoolean("force_reload_home", true));

        // Nothing saved to continue watching yet, so the row is hidden.
        assertEquals(View.GONE, home.findViewById(R.id.home_continue_row).getVisibility());
        assertEquals("Resgate no Cerrado", home.<TextView>findViewById(R.id.home_hero_title).getText().toString());
        // The same provider name heads two rows, so the list holds a repeated title.
        assertEquals(List.of("Ação", "Comédia", "Netflix", "Drama", "Animação", "Netflix"),
                texts(home.findViewById(R.id.home_sections), R.id.section_title));
        assertEquals("Netflix", texts(home.findViewById(R.id.home_providers_row), R.id.categoryTitle).get(0));
        RecyclerView live = home.findViewById(R.id.home_live_row);
        assertEquals(List.of("Jornal 24 Horas", "Notícias Brasil HD", "Canal Economia"), texts(live, R.id.row_title));

        live.getChildAt(0).performClick();
        Intent player = next(home, PlayerActivityTv.class);
        assertEquals("Jornal 24 Horas", player.getStringExtra("nome"));
        // The live tile passes its name and the numeric stream id 101 to the TV player.
        assertEquals(101, player.getIntExtra("stream_id", 0));
    }

    @Test
    public void continueWatchingItemOpensAndRemovingItTakesItOffTheRowAndTheDb() throws Exception {
        Intent intent = loginAndDownload();
        IptvRepository repo = new IptvRepository(app);
        String url = StandIn.SERVER.baseUrl() + "/movie/cliente1/senha1/1001.mp4";
        // Two entries: a movie saved with 5000L and its stream URL, and a series saved with 0L and
        // no URL.
        repo.saveContinueWatching("movie", "Resgate no Cerrado", "", url, "Ação", 5000L, false);
        repo.saveContinueWatching("series", "Cidade Partida", "", "", "Drama", 0L, false);
        // The first episode's done flag is written under series_done_ plus its URL before Home
        // opens, so Home can read it while filling the row.
        app.getSharedPreferences("series_cache", Context.MODE_PRIVATE).edit()
                .putBoolean("series_done_" + repo.loadEpisodes("Cidade Partida").get(0).getUrl(), true).commit();
        HomeActivity home = openHome(intent);
        RecyclerView row = home.findViewById(R.id.home_continue_row);
        StandIn.waitFor("the continue-watching row", () -> row.getChildCount() == 2);
        assertEquals(View.VISIBLE, row.getChildAt(1).findViewById(R.id.progressTrack).getVisibility());

        // The movie entry opens the player with its saved URL directly, while the series entry
        // opens its details screen.
        row.getChildAt(0).performClick();
        assertEquals(url, next(home, PlayerActivity.class).getStringExtra("url"));
        row.getChildAt(1).performClick();
        assertEquals("Cidade Partida", next(home, SeriesDetailsActivity.class).getStringExtra("serie"));

        row.getChildAt(0).findViewById(R.id.actionButton).performClick();
        // Removal completes after the click returns, hence the wait for the child count to drop.
        StandIn.waitFor("the removal", () -> row.getChildCount() == 1);
        assertEquals(List.of("Cidade Partida"), texts(row, R.id.titleText));
        // Querying the table directly shows the stored record was deleted, not only the view;
        // try-with-resources closes the cursor.
        try (Cursor left = new CatalogDatabaseHelper(app).openDatabase().rawQuery("SELECT nome FROM continue_watching", null)) {
            assertEquals(1, left.getCount());
        }
        row.getChildAt(0).findViewById(R.id.actionButton).performClick();
        // Removing the last entry hides the row entirely and empties the stored series list.
        StandIn.waitFor("the empty row", () -> row.getVisibility() == View.GONE);
        assertEquals(0, repo.loadContinueSeries().size());
    }

    @Test
    public void seeAllOpensTheCategoryScreenPageByPage() throws Exception {
        HomeActivity home = openHome(loginAndDownload());
        seeAll(home, "Netflix", 0).performClick();
        Intent intent = next(home, CategoryContentsActivity.class);
        CategoryContentsActivity screen = Robolectric.buildActivity(CategoryContentsActivity.class, intent).setup().get();
        assertEquals("Netflix", screen.<TextView>findViewById(R.id.titleView).getText().toString());
        GridView grid = screen.findViewById(R.id.gridContent);
        // The page size comes from the device profile, so the first page holds min(page, 25)
        // items; with a page of 20 the grid first shows 20, then 25 after the next page, and with
        // 25 or more both waits pass at once.
        int page = DeviceProfile.INSTANCE.pageSize(screen);
        StandIn.waitFor("the first page", () -> grid.getCount() == Math.min(page, 25));
        grid.setSelection(grid.getCount() - 1);
        StandIn.waitFor("the next page", () -> {
            // Selecting the last item and laying the grid out again on each poll lets the screen
            // see the end was reached and load the next page.
            grid.layout(0, 0, grid.getWidth(), grid.getHeight());
            return grid.getCount() == 25;
        });
        grid.getAdapter().getView(0, null, grid).performClick();
        // Item 0 of the provider row's grid opens movie details with its title.
        assertEquals("Noite no Pantanal", next(screen, MovieDetailsActivity.class).getStringExtra("title"));

        seeAll(home, "Drama", 0).performClick();
        CategoryContentsActivity series = Robolectric.buildActivity(CategoryContentsActivity.class,
                next(home, CategoryContentsActivity.class)).setup().get();
        GridView seriesGrid = series.findViewById(R.id.gridContent);
        // The first Drama row's grid holds two series; item 1 opens series details with its id
        // passed as a string.
        StandIn.waitFor("the series", () -> seriesGrid.getCount() == 2);
        seriesGrid.getAdapter().getView(1, null, seriesGrid).performClick();
        assertEquals("302", next(series, SeriesDetailsActivity.class).getStringExtra("series_id"));
    }

    @Test
    public void providerTileOpensItsMoviesAndSeriesAndTheFilterNarrowsThem() throws Exception {
        HomeActivity home = openHome(loginAndDownload());
        RecyclerView providers = home.findViewById(R.id.home_providers_row);
        providers.getChildAt(0).performClick();
        StreamingBrowseActivity browse = Robolectric.buildActivity(StreamingBrowseActivity.class,
                next(home, StreamingBrowseActivity.class)).setup().get();
        GridView grid = browse.findViewById(R.id.grid);
        // 26 titles: the provider's movies and series together.
        StandIn.waitFor("the provider's titles", () -> grid.getCount() == 26);

        browse.<EditText>findViewById(R.id.search).setText("bonde");
        // Typing filters at once, so the count is checked with no wait.
        assertEquals(1, grid.getCount());
        grid.getAdapter().getView(0, null, grid).performClick();
        assertEquals("O Último Bonde", next(browse, MovieDetailsActivity.class).getStringExtra("title"));
        // The filter matches series too, and a series opens series details instead of movie
        // details.
        browse.<EditText>findViewById(R.id.search).setText("Pescadores");
        assertEquals(1, grid.getCount());
        grid.getAdapter().getView(0, null, grid).performClick();
        assertEquals("305", next(browse, SeriesDetailsActivity.class).getStringExtra("series_id"));
    }

    @Test
    public void aFilterTypedWhileTheProviderLoadsAppliesToItsTitles() throws Exception {
        HomeActivity home = openHome(loginAndDownload());
        RecyclerView providers = home.findViewById(R.id.home_providers_row);
        providers.getChildAt(0).performClick();
        ActivityController<StreamingBrowseActivity> browse = Robolectric.buildActivity(StreamingBrowseActivity.class,
                next(home, StreamingBrowseActivity.class)).create();
        browse.get().<EditText>findViewById(R.id.search).setText("bonde");
        browse.start().resume().visible();
        TextView subtitle = browse.get().findViewById(R.id.subtitle);
        // A subtitle ending in the found-count suffix marks the load as finished.
        StandIn.waitFor("the provider's titles", () -> subtitle.getText().toString().endsWith("encontrados"));
        assertEquals(1, browse.get().<GridView>findViewById(R.id.grid).getCount());
    }

    @Test
    public void favouritesListTheSavedMoviesAndSeriesAndOpenEach() throws Exception {
        HomeActivity home = openHome(loginAndDownload());
        IptvRepository repo = new IptvRepository(app);
        String url = StandIn.SERVER.baseUrl() + "/movie/cliente1/senha1/1002.mp4";
        // Both favourites are saved after Home is open; the favourites screen built later must
        // still list them.
        repo.toggleFavorite("movie", "Fuga de São Paulo", "", url, "Ação");
        repo.toggleFavorite("series", "Herança de Sangue", "", "", "Drama");
        home.findViewById(R.id.home_favorites).performClick();
        FavoritesActivity favorites = Robolectric.buildActivity(FavoritesActivity.class,
                next(home, FavoritesActivity.class)).setup().get();
        GridView grid = favorites.findViewById(R.id.gridFavorites);
        StandIn.waitFor("the favourites", () -> grid.getCount() == 2);
        // The movie is listed first, then the series.
        assertEquals(List.of("Fuga de São Paulo", "Herança de Sangue"), texts(grid, R.id.titleText));

        grid.getChildAt(0).performClick();
        // A favourite movie opens its details with the URL, unlike the continue-watching entry,
        // which opens the player.
        assertEquals(url, next(favorites, MovieDetailsActivity.class).getStringExtra("url"));
        grid.getChildAt(1).performClick();
        assertEquals("Herança de Sangue", next(favorites, SeriesDetailsActivity.class).getStringExtra("serie"));
    }

    @Test
    public void eachTabOpensItsScreen() throws Exception {
        HomeActivity home = openHome(loginAndDownload());
        int[] tabs = {R.id.nav_movies, R.id.nav_series, R.id.nav_live, R.id.nav_downloads,
                R.id.home_favorites, R.id.home_sports, R.id.home_profile};
        Class<?>[] screens = {MoviesActivity.class, SeriesActivity.class, LiveActivity.class, DownloadsActivity.class,
                FavoritesActivity.class, SportsActivity.class, ConfigActivity.class};
        // tabs and screens are parallel arrays: tabs[i] must start screens[i], and next() pops
        // each click's intent, so a click that starts nothing or another screen fails at that
        // index.
        for (int i = 0; i < tabs.length; i++) {
            home.findViewById(tabs[i]).performClick();
            next(home, screens[i]);
        }
    }
}
