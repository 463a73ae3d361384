/*
 * Robolectric tests of the series screens. They cover the category grid with its search, the
 * details screen with seasons, episodes, watched marks and favourites, and the player with
 * next-episode, remote keys and saved progress. The @Before step logs the device in. Tests that
 * read the catalogue call download first, while one test leaves it out so details must fetch
 * episodes from StandIn.SERVER. Helpers chain the screens: openDetails waits for season views,
 * openPlayer clicks an episode row, builds the player from the started intent and waits for a
 * media item, and playing reads that item's URI.
 */
package com.vellenix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SeriesActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /** An activated device: its account and server; the catalogue is downloaded by the tests that need it. */
    @Before
    public void loggedIn() {
        StandIn.loggedIn(app);
    }

    /**
     * Called by tests that read series from the catalogue; the fetch-from-server test leaves it
     * out so the catalogue has no episodes for its series.
     */
    private void download() {
        M3UCacheService.Companion.download(app, 0L, "default");
    }

    /**
     * Builds the URL the player is expected to use: base URL, the account's credentials, the
     * episode id and .mp4. For "5001" it ends in "/5001.mp4".
     */
    private static String stream(String episodeId) {
        return StandIn.SERVER.baseUrl() + "/series/cliente1/senha1/" + episodeId + ".mp4";
    }

    /**
     * Renders each adapter row with no view to reuse, so rows reflect the adapter's data even when
     * they are not attached. An id of 0 means the row itself is the TextView, as in the category
     * and episode lists.
     */
    private static List<String> texts(AdapterView<?> list, int id) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, (ViewGroup) list);
            TextView text = id == 0 ? (TextView) row : row.findViewById(id);
            out.add(text.getText().toString());
        }
        return out;
    }

    /**
     * Removes the activity's next started intent and checks its target class. With no start, the
     * intent is null and the check fails with a NullPointerException rather than an assertion
     * message.
     */
    private static Intent next(Activity activity, Class<?> expected) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static SeriesDetailsActivity openDetails(Intent intent) throws InterruptedException {
        return openDetails(Robolectric.buildActivity(SeriesDetailsActivity.class, intent).setup());
    }

    /**
     * The seasons container gains children once the screen knows its episodes. The controller form
     * lets a test keep the controller for later lifecycle calls.
     */
    private static SeriesDetailsActivity openDetails(ActivityController<SeriesDetailsActivity> controller) throws InterruptedException {
        LinearLayout seasons = controller.get().findViewById(R.id.series_seasons);
        StandIn.waitFor("the seasons", () -> seasons.getChildCount() > 0);
        return controller.get();
    }

    /**
     * With a null id only the series name is sent, as the catalogue-based tests do; the
     * fetch-from-server test passes an id.
     */
    private Intent details(String serie, String seriesId) {
        Intent intent = new Intent(app, SeriesDetailsActivity.class).putExtra("serie", serie);
        return seriesId == null ? intent : intent.putExtra("series_id", seriesId);
    }

    /**
     * Episode rows are plain TextViews, hence id 0.
     */
    private static List<String> episodes(SeriesDetailsActivity details) {
        return texts(details.findViewById(R.id.series_episodes), 0);
    }

    private static ActivityController<SeriesPlayerActivity> openPlayer(SeriesDetailsActivity details, int position) throws InterruptedException {
        ListView list = details.findViewById(R.id.series_episodes);
        // With a null view, position is passed as both the position and the row id.
        list.performItemClick(null, position, position);
        ActivityController<SeriesPlayerActivity> player = Robolectric.buildActivity(SeriesPlayerActivity.class,
                next(details, SeriesPlayerActivity.class)).setup();
        PlayerView view = player.get().findViewById(R.id.player_view);
        // The controller is returned only after the player has a current media item.
        StandIn.waitFor("the episode", () -> view.getPlayer().getCurrentMediaItem() != null);
        return player;
    }

    /**
     * Throws a NullPointerException when no item is loaded, so callers open the player through
     * openPlayer first.
     */
    private static String playing(SeriesPlayerActivity player) {
        Player exo = player.<PlayerView>findViewById(R.id.player_view).getPlayer();
        return exo.getCurrentMediaItem().localConfiguration.uri.toString();
    }

    @Test
    public void gridShowsTheChosenCategorysSeriesAndSearchFindsOneByName() throws Exception {
        download();
        SeriesActivity screen = Robolectric.buildActivity(SeriesActivity.class).setup().get();
        GridView grid = screen.findViewById(R.id.grid_series);
        // The first category holds two series.
        StandIn.waitFor("the first category", () -> grid.getCount() == 2);
        assertEquals(List.of("Cidade Partida", "Herança de Sangue"), texts(grid, R.id.posterTitle));

        // A synthetic ACTION_UP at the origin opens the category picker as a dialog.
        screen.findViewById(R.id.spinner_categorias).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        ListView categories = ShadowDialog.getLatestDialog().findViewById(R.id.list_categories);
        assertEquals(List.of("Drama", "Animação", "Netflix"), texts(categories, 0));
        // Row 1 is the second category; picking it replaces the grid's contents.
        categories.performItemClick(null, 1, 1);
        StandIn.waitFor("the other category", () -> texts(grid, R.id.posterTitle).equals(List.of("Turma da Floresta", "Robôs do Futuro")));

        screen.findViewById(R.id.btn_search).performClick();
        Dialog search = ShadowDialog.getLatestDialog();
        // The search is typed in lower case and still finds the capitalised title.
        search.<EditText>findViewById(R.id.edit_search).setText("pescadores");
        search.findViewById(R.id.btn_confirm_search).performClick();
        StandIn.waitFor("the search", () -> texts(grid, R.id.posterTitle).equals(List.of("Vila dos Pescadores")));
        // Clicks a freshly rendered grid cell; the click starts details with the series id and
        // name.
        grid.getAdapter().getView(0, null, grid).performClick();
        Intent opened = next(screen, SeriesDetailsActivity.class);
        assertEquals("305", opened.getStringExtra("series_id"));
        assertEquals("Vila dos Pescadores", opened.getStringExtra("serie"));
    }

    @Test
    public void detailsListTheSeasonsAndEpisodesWithTheWatchedOneMarked() throws Exception {
        download();
        // Marks season 1, episode 2 as watched before details open, so that row carries the check
        // mark.
        new IptvRepository(app).markEpisodeWatched("Cidade Partida", 1, 2);
        SeriesDetailsActivity details = openDetails(details("Cidade Partida", null));
        assertEquals("Drama", details.<TextView>findViewById(R.id.series_category).getText().toString());
        LinearLayout seasons = details.findViewById(R.id.series_seasons);
        assertEquals(List.of("Temporada 1", "Temporada 2"), List.of(
                ((TextView) seasons.getChildAt(0)).getText().toString(), ((TextView) seasons.getChildAt(1)).getText().toString()));
        // Rows read "T<season> E<episode>", two spaces and the title, with a check-mark prefix on
        // watched episodes.
        assertEquals(List.of("T1 E1  Episódio 1", "✓ T1 E2  Episódio 2"), episodes(details));
        // The second season view switches the list to season 2, where nothing is marked.
        seasons.getChildAt(1).performClick();
        assertEquals(List.of("T2 E1  Episódio 1", "T2 E2  Episódio 2"), episodes(details));
    }

    @Test
    public void detailsFetchTheEpisodesFromTheServerWhenTheCatalogueHasNone() throws Exception {
        // No download here, so the screen has to fetch this series' episodes by its id.
        SeriesDetailsActivity details = openDetails(details("Vila dos Pescadores", "305"));
        assertEquals(List.of("T1 E1  Episódio 1", "T1 E2  Episódio 2"), episodes(details));
        // The fetched episodes are stored, and the first one's URL is built from episode id 5017.
        assertEquals(stream("5017"), new IptvRepository(app).loadEpisodes("Vila dos Pescadores").get(0).getUrl());
    }

    @Test
    public void playingAnEpisodeStartsItsStreamAndNextMovesToTheFollowingEpisode() throws Exception {
        download();
        // The request count before opening lets requestsSince look only at requests this test
        // caused.
        int before = StandIn.SERVER.requests().size();
        SeriesPlayerActivity player = openPlayer(openDetails(details("Cidade Partida", null)), 0).get();
        assertEquals(stream("5001"), playing(player));
        // Opening the player posts to the panel's dns endpoint with the device MAC.
        assertTrue(StandIn.requestsSince(before).stream()
                .anyMatch(r -> r.startsWith("POST /panel/api/dns ") && r.contains("mac=AA%3ABB%3ACC%3ADD%3AEE%3A01")));
        TextView bar = player.findViewById(R.id.txt_episodio_barra);
        assertEquals("Temporada: 1 • Episódio: 1 • Episódio 1", bar.getText().toString());

        // Forward moves to episode 2 and marks episode 1 watched.
        player.findViewById(R.id.btn_forward).performClick();
        StandIn.waitFor("the next episode", () -> playing(player).equals(stream("5002")));
        assertEquals("Temporada: 1 • Episódio: 2 • Episódio 2", bar.getText().toString());
        assertTrue(new IptvRepository(app).isEpisodeWatched("Cidade Partida", 1, 1));
        // Advances the main looper's clock 2.1 seconds for timed work such as the heartbeat. The
        // heartbeat must carry the current episode URL with ":" and "/" encoded as %3A and %2F.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        StandIn.waitFor("the heartbeat", () -> StandIn.requestsSince(before)
                .stream().anyMatch(r -> r.startsWith("POST /panel/api/heartbeat ") && r.contains("content_type=series")
                        && r.contains("content_url=" + stream("5002").replace(":", "%3A").replace("/", "%2F"))));
    }

    @Test
    public void remoteCenterKeyRevealsTheBarThenWorksTheFocusedPlayButton() throws Exception {
        download();
        SeriesPlayerActivity player = openPlayer(openDetails(details("Cidade Partida", null)), 0).get();
        Player exo = player.<PlayerView>findViewById(R.id.player_view).getPlayer();
        StandIn.waitFor("the playback", exo::isPlaying);
        // While playing, the first center press only reveals the control bar.
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric's activity reports only the focus it is told of.
        shadowOf(player).setCurrentFocus(player.getWindow().getDecorView().findFocus());
        // With focus now reported, the second press acts on the focused play button and pauses,
        // seen as playWhenReady turning false.
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        assertFalse(exo.getPlayWhenReady());
    }

    @Test
    public void subtitledSeriesAreLeftOutButNotTitlesThatOnlyBeginWithTheMarkers() {
        // The activity serves only as the adapters' Context; no catalogue is downloaded.
        Activity screen = Robolectric.buildActivity(SeriesActivity.class).setup().get();
        List<SeriesItem> items = new ArrayList<>();
        // Three names carry subtitle markers and are expected to be left out. The other two only
        // begin with similar letters and stay.
        for (String name : List.of("Legião do Sertão", "Submarino Azul", "Noite Fria [LEG]", "Noite Fria Legendado", "Mar Aberto (SUB)")) {
            items.add(new SeriesItem(name, "", "Drama"));
        }
        SeriesGridAdapter grid = new SeriesGridAdapter(screen, items);
        assertEquals(List.of("Legião do Sertão", "Submarino Azul"), List.of(grid.getItem(0).getSerie(), grid.getItem(1).getSerie()));
        assertEquals(2, grid.getCount());
        // The RecyclerView adapter applies the same filter as the grid adapter.
        assertEquals(2, new SeriesAdapter(screen, items, false).getItemCount());
    }

    @Test
    public void favouriteToggleAddsAndRemovesTheSeries() throws Exception {
        download();
        IptvRepository repo = new IptvRepository(app);
        SeriesDetailsActivity details = openDetails(details("Turma da Floresta", null));
        TextView favorite = details.findViewById(R.id.series_favorite);
        assertEquals("♡ Favoritar", favorite.getText().toString());
        favorite.performClick();
        // The label change is waited for before the stored favourites are read.
        StandIn.waitFor("the favourite", () -> favorite.getText().toString().equals("♥ Favorito"));
        assertEquals("Turma da Floresta", repo.loadSeriesFavorites().get(0).getSerie());
        favorite.performClick();
        StandIn.waitFor("the removal", () -> favorite.getText().toString().equals("♡ Favoritar"));
        assertEquals(0, repo.loadSeriesFavorites().size());
    }

    @Test
    public void stoppingPartWayShowsTheProgressInTheDetailsAndOnHomesContinueRow() throws Exception {
        download();
        // The controller is kept so details can be paused and resumed after playback.
        ActivityController<SeriesDetailsActivity> details = Robolectric.buildActivity(SeriesDetailsActivity.class,
                details("Cidade Partida", null)).setup();
        openDetails(details);
        ActivityController<SeriesPlayerActivity> player = openPlayer(details.get(), 0);
        Player exo = player.get().<PlayerView>findViewById(R.id.player_view).getPlayer();
        // The duration, 1,500,000 ms, must be known before time is advanced.
        StandIn.waitFor("the episode's length", () -> exo.getDuration() == 1_500_000L);
        // 30 s of a 1,500 s episode is 2%; the pattern below accepts 1% or 2% to leave room for
        // rounding or a late start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // Leaving the player through pause, stop and destroy is the exit that must save progress.
        player.pause().stop().destroy();

        // Pause and resume make details rebuild the episode list with the saved progress.
        details.pause().resume();
        String first = episodes(details.get()).get(0);
        assertTrue(first, first.matches("T1 E1  Episódio 1  [12]%"));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        RecyclerView row = home.findViewById(R.id.home_continue_row);
        // The continue row should hold exactly one card, for this series, with a visible progress
        // track.
        StandIn.waitFor("the continue-watching row", () -> row.getChildCount() == 1);
        assertEquals("Cidade Partida", row.getChildAt(0).<TextView>findViewById(R.id.titleText).getText().toString());
        assertEquals(View.VISIBLE, row.getChildAt(0).findViewById(R.id.progressTrack).getVisibility());
    }
}
