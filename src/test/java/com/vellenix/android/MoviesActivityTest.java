/*
 * Exercises the movie grid, the details screen, the player and the favourites heart against the
 * StandIn server, starting each test from an activated account with the catalogue downloaded.
 * openMovies waits for MoviesActivity's grid to fill, and openDetails clicks a grid cell by title
 * and builds MovieDetailsActivity from the started intent. playIntent presses Play on that screen
 * and returns the intent for the player. The tests read the adapters' items directly, reach
 * dialogs through ShadowDialog and advance the main looper clock where the screens post delayed
 * work.
 */
package com.vellenix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MoviesActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /** The state an activated device is in: its account and the downloaded catalogue. */
    @Before
    public void loggedInWithCatalogue() {
        StandIn.loggedIn(app);
        M3UCacheService.Companion.download(app, 0L, "default");
    }

    /**
     * Reads each adapter item as a MovieItem and keeps its name, in grid order.
     */
    private static List<String> titles(GridView grid) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            out.add(((MovieItem) grid.getAdapter().getItem(i)).getNome());
        }
        return out;
    }

    /**
     * The spinner's selected item is the screen's label, showing either the category or the
     * search.
     */
    private static String label(MoviesActivity movies) {
        return String.valueOf(movies.<Spinner>findViewById(R.id.categorySpinner).getSelectedItem());
    }

    private MoviesActivity openMovies() throws InterruptedException {
        MoviesActivity movies = Robolectric.buildActivity(MoviesActivity.class).setup().get();
        GridView grid = movies.findViewById(R.id.movieGrid);
        StandIn.waitFor("the grid", () -> grid.getAdapter().getCount() > 0);
        return movies;
    }

    private void search(MoviesActivity movies, String text) {
        // The search button opens a dialog; ShadowDialog.getLatestDialog returns it so its input
        // can be filled in and confirmed.
        movies.findViewById(R.id.searchButton).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.<EditText>findViewById(R.id.searchInput).setText(text);
        dialog.findViewById(R.id.searchConfirm).performClick();
    }

    /** A tap on a grid cell, as the user does it; the details screen it starts. */
    private MovieDetailsActivity openDetails(String title) throws InterruptedException {
        MoviesActivity movies = openMovies();
        GridView grid = movies.findViewById(R.id.movieGrid);
        // The click goes to the cell view the adapter builds, so the click handler on that view is
        // what runs.
        grid.getAdapter().getView(titles(grid).indexOf(title), null, grid).performClick();
        Intent started = shadowOf(movies).getNextStartedActivity();
        return Robolectric.buildActivity(MovieDetailsActivity.class, started).setup().get();
    }

    /** Play on the details screen of that title; the intent it starts. */
    private Intent playIntent(String title) throws InterruptedException {
        MovieDetailsActivity details = openDetails(title);
        details.findViewById(R.id.btnPlay).performClick();
        Intent[] started = new Intent[1];
        // The player intent is stored on the same check that finds it, since the shadow returns it
        // only once.
        StandIn.waitFor("the player", () -> (started[0] = shadowOf(details).getNextStartedActivity()) != null);
        return started[0];
    }

    private static String text(android.app.Activity activity, int id) {
        return activity.<TextView>findViewById(id).getText().toString();
    }

    @Test
    public void gridShowsTheFirstCategoryAPickedOneAndSearchResults() throws Exception {
        MoviesActivity movies = openMovies();
        GridView grid = movies.findViewById(R.id.movieGrid);
        // Ação is the first category, and its three titles appear in this order.
        assertEquals(List.of("Resgate no Cerrado", "Fuga de São Paulo", "Operação Fronteira"), titles(grid));
        assertEquals("Ação", label(movies));

        // An ACTION_UP touch is what opens the category picker dialog; position 1 of the picker is
        // Comédia.
        movies.findViewById(R.id.categorySpinner).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        ListView picker = ShadowDialog.getLatestDialog().findViewById(R.id.categoryList);
        assertEquals("Comédia", picker.getAdapter().getItem(1));
        picker.performItemClick(null, 1, 0);
        StandIn.waitFor("the picked category", () -> titles(grid).equals(List.of("Casamento em Dobro", "O Sogro do Ano", "Férias em Família")));
        assertEquals("Comédia", label(movies));

        // The search finds sogro in O Sogro do Ano despite the different case, and the label
        // becomes Busca: followed by the text.
        search(movies, "sogro");
        StandIn.waitFor("the search result", () -> titles(grid).equals(List.of("O Sogro do Ano")));
        assertEquals("Busca: sogro", label(movies));

        // A search with no match shows the empty-state text and leaves the grid with no items.
        search(movies, "Matrix");
        TextView empty = movies.findViewById(R.id.emptyStateText);
        StandIn.waitFor("the empty text", () -> empty.getVisibility() == View.VISIBLE);
        assertEquals("Nenhum filme encontrado para esta busca", empty.getText().toString());
        assertEquals(0, grid.getAdapter().getCount());

        // The series button in the navigation starts SeriesActivity.
        movies.findViewById(StringResIds.navSeries).performClick();
        assertEquals(SeriesActivity.class.getName(), shadowOf(movies).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void detailsShowTheTitlesMetadataOrKeepThePlaceholders() throws Exception {
        MovieDetailsActivity details = openDetails("Resgate no Cerrado");
        // The synopsis arrives after the screen opens, so it is waited for; the fields checked
        // below are filled in the same pass.
        StandIn.waitFor("the synopsis", () -> text(details, R.id.txtDescription).startsWith("Quando um avião de pesquisa cai"));
        // The rating is shown with a star prefix and a comma as the decimal mark.
        assertEquals("★ 7,4", text(details, R.id.txtRating));
        assertEquals("2021", text(details, R.id.txtYear));
        assertEquals("1h 52min", text(details, R.id.txtRuntime));
        assertEquals("Ação, Aventura", text(details, R.id.txtGenres));
        // The backdrop is fetched at the w1280 size under the tmdb path of the StandIn server.
        StandIn.waitFor("the backdrop", () -> StandIn.SERVER.requests().contains("GET /tmdb/t/p/w1280/resgate-no-cerrado.jpg"));

        int before = StandIn.SERVER.requests().size();
        MovieDetailsActivity unknown = openDetails("Fuga de São Paulo");
        // A title without stored metadata is looked up with a search whose query is form-encoded:
        // + for the space, %C3%A3 for ã.
        StandIn.waitFor("the search", () -> StandIn.requestsSince(before)
                .stream().anyMatch(r -> r.startsWith("GET /tmdb/3/search/movie?") && r.contains("query=Fuga+de+S%C3%A3o+Paulo")));
        // Once the loading indicator is gone, the fields keep their placeholders and the genres
        // fall back to the movie's category.
        StandIn.waitFor("the end of the lookup", () -> unknown.findViewById(R.id.loadingMeta).getVisibility() == View.GONE);
        assertEquals("", text(unknown, R.id.txtDescription));
        assertEquals("★ 0,0", text(unknown, R.id.txtRating));
        assertEquals("", text(unknown, R.id.txtYear));
        assertEquals("Ação", text(unknown, R.id.txtGenres));
    }

    @Test
    public void playStartsTheStreamResumesWhereItStoppedAndShowsOnHome() throws Exception {
        // The details screen starts PlayerActivity with the stream URL in the url extra: the base,
        // then /movie/, the user, the password and the stream id with its file ending.
        Intent started = playIntent("Operação Fronteira");
        String stream = StandIn.SERVER.baseUrl() + "/movie/cliente1/senha1/1003.mkv";
        assertEquals(PlayerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(stream, started.getStringExtra("url"));

        ActivityController<PlayerActivity> first = Robolectric.buildActivity(PlayerActivity.class, started).setup();
        PlayerView view = first.get().findViewById(R.id.playerView);
        assertEquals(stream, view.getPlayer().getCurrentMediaItem().localConfiguration.uri.toString());
        // The player must actually request the file from the server.
        StandIn.waitFor("the stream", () -> StandIn.SERVER.requests().contains("GET /movie/cliente1/senha1/1003.mkv"));
        // Forward from the start moves the position to 10 000 ms, and 2.1 s of looper time lets
        // the heartbeat report it.
        first.get().findViewById(R.id.btnForward).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        StandIn.waitFor("the heartbeat", () -> StandIn.SERVER.requests().stream().anyMatch(r ->
                r.startsWith("POST /panel/api/heartbeat ") && r.contains("content_type=movie") && r.contains("position_ms=10000")));
        // Taking the controller through pause, stop and destroy saves the position under
        // movie_pos_ plus the stream URL.
        first.pause().stop().destroy();
        assertEquals(10_000L, app.getSharedPreferences("PlayerPrefs", Context.MODE_PRIVATE).getLong("movie_pos_" + stream, 0L));

        // A new player built from the same intent resumes at the saved 10 000 ms.
        PlayerActivity again = Robolectric.buildActivity(PlayerActivity.class, started).setup().get();
        assertEquals(10_000L, again.<PlayerView>findViewById(R.id.playerView).getPlayer().getCurrentPosition());

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        RecyclerView row = home.findViewById(R.id.home_continue_row);
        // HomeActivity lists the movie in its continue-watching row; the holder is built and bound
        // by hand to read its title.
        StandIn.waitFor("continue watching", () -> row.getAdapter().getItemCount() == 1);
        PosterAdapter adapter = (PosterAdapter) row.getAdapter();
        PosterAdapter.PosterViewHolder holder = adapter.onCreateViewHolder(row, 0);
        adapter.bindItem(holder, 0);
        assertEquals("Operação Fronteira", holder.getTitleView().getText().toString());
    }

    @Test
    public void remoteCenterKeyWorksTheFocusedPlayButton() throws Exception {
        Intent started = playIntent("Operação Fronteira");
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, started).setup().get();
        Player exo = player.<PlayerView>findViewById(R.id.playerView).getPlayer();
        exo.pause(); // the stand-in's movie file does not decode, so the player is paused as a user would leave it
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400)); // the bar shows with play/pause focused
        // Robolectric's activity reports only the focus it is told of.
        shadowOf(player).setCurrentFocus(player.getWindow().getDecorView().findFocus());
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        // The centre key acted on the focused play/pause button, so the paused player is set to
        // play again.
        assertTrue(exo.getPlayWhenReady());
    }

    @Test
    public void relatedMoviesArrivingAfterTheDetailsCloseAreDropped() throws Exception {
        // Threads alive before the screen exists, so that only the ones it starts are waited for
        // below.
        Set<Thread> earlier = Thread.getAllStackTraces().keySet();
        Intent intent = new Intent(app, MovieDetailsActivity.class).putExtra("title", "Operação Fronteira");
        // Only create runs before destroy, so the related-movies work started on create finishes
        // after the screen is gone.
        ActivityController<MovieDetailsActivity> details = Robolectric.buildActivity(MovieDetailsActivity.class, intent).create();
        details.destroy();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Threads with the default Thread- name started since the snapshot are joined, each
            // for up to 15 s, so their results are queued before the looper runs.
            if (!earlier.contains(t) && t.getName().startsWith("Thread-")) t.join(15_000);
        }
        shadowOf(Looper.getMainLooper()).idle(); // runs the related pass's result
        // The result arrives after destroy and must add no views to the related container.
        assertEquals(0, details.get().<ViewGroup>findViewById(R.id.relatedContainer).getChildCount());
    }

    @Test
    public void heartAddsThisMovieToFavouritesAndRemovesIt() throws Exception {
        // Another title of the catalogue holds this one's name; the heart must still mean this movie.
        ContentValues row = new ContentValues();
        row.put("name", "Fronteira");
        row.put("url", StandIn.SERVER.baseUrl() + "/movie/cliente1/senha1/1099.mp4");
        row.put("category", "Ação");
        row.put("category_id", "10");
        // The row is written straight into the movies table, so Fronteira sits in the Ação
        // category beside Operação Fronteira.
        new CatalogDatabaseHelper(app).getWritableDatabase().insert("movies", null, row);
        MovieDetailsActivity details = openDetails("Fronteira");
        IptvRepository repository = new IptvRepository(app);
        View heart = details.findViewById(R.id.btnFavHeart);
        // The heart's content description tells its state: Adicionar before the movie is a
        // favourite, Remover after.
        assertEquals("Adicionar aos favoritos", String.valueOf(heart.getContentDescription()));

        heart.performClick();
        List<String> names = new ArrayList<>();
        // The favourites must hold exactly Fronteira, not Operação Fronteira, whose name contains
        // it.
        for (MovieItem item : repository.loadMovieFavorites()) {
            names.add(item.getNome());
        }
        assertEquals(List.of("Fronteira"), names);
        assertEquals("Remover dos favoritos", String.valueOf(heart.getContentDescription()));

        heart.performClick();
        // A second click removes the movie again, leaving no favourites.
        assertTrue(repository.loadMovieFavorites().isEmpty());
        assertEquals("Adicionar aos favoritos", String.valueOf(heart.getContentDescription()));
    }
}
