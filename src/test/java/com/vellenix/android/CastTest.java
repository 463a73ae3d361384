/*
 * Tests casting a movie from its details screen to a TV under Robolectric. Each test starts with
 * an activated device and a downloaded catalogue. It reaches the details screen from Home through
 * the movie grid, following the started-activity intents by hand, and then clicks the btnShare
 * view. connectTv stores a TV name under cast_device in app_config, and playingOnTv reads the
 * media of the current cast session to show what reached the TV.
 */
package com.vellenix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CastTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /** An activated device with the downloaded catalogue, as MoviesActivityTest has it. */
    @Before
    public void loggedInWithCatalogue() {
        StandIn.loggedIn(app);
        // The catalogue download starts before any screen is built, so the movie grid has the
        // titles that the tests tap.
        M3UCacheService.Companion.download(app, 0L, "default");
    }

    private void connectTv(String name) {
        // commit stores the name at once, which the second test needs: it connects while the
        // connect screen is already open.
        app.getSharedPreferences("app_config", Context.MODE_PRIVATE).edit().putString("cast_device", name).commit();
    }

    /** Home, Filmes, a tap on the title: its details screen. */
    private MovieDetailsActivity openDetails(String title) throws InterruptedException {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.home_movies).performClick();
        MoviesActivity movies = Robolectric.buildActivity(MoviesActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        GridView grid = movies.findViewById(R.id.movieGrid);
        // A one-element array lets the lambda record the position it found. -1 means not found
        // yet, and a later match for the same title overwrites an earlier one.
        int[] at = {-1};
        // The grid fills only after the screen is set up, so its adapter is checked repeatedly
        // until the title appears.
        StandIn.waitFor(title, () -> {
            for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                if (((MovieItem) grid.getAdapter().getItem(i)).getNome().equals(title)) at[0] = i;
            }
            return at[0] >= 0;
        });
        // getView builds a row for that position; clicking the row starts the details activity,
        // whose intent is then read back from the grid screen.
        grid.getAdapter().getView(at[0], null, grid).performClick();
        return Robolectric.buildActivity(MovieDetailsActivity.class, shadowOf(movies).getNextStartedActivity()).setup().get();
    }

    private MediaInfo playingOnTv() {
        CastSession session = CastContext.getSharedInstance(app).getSessionManager().getCurrentCastSession();
        // Null covers two cases, no session and a session with nothing loaded, and the tests treat
        // both as nothing sent to the TV.
        return session == null || session.getRemoteMediaClient().getCurrentItem() == null ? null
                : session.getRemoteMediaClient().getCurrentItem().getMedia();
    }

    @Test
    public void castSendsTheMovieToTheConnectedTvAndOpensTheControls() throws Exception {
        connectTv("TV da Sala");
        MovieDetailsActivity details = openDetails("Operação Fronteira");
        details.findViewById(StringResIds.btnShare).performClick();

        MediaInfo media = playingOnTv();
        // The content id is the server base URL, then /movie/, the account user and password, and
        // the stream id with its extension; the .mkv ending matches the matroska type checked
        // next.
        assertEquals(StandIn.SERVER.baseUrl() + "/movie/cliente1/senha1/1003.mkv", media.getContentId());
        assertEquals("video/x-matroska", media.getContentType());
        assertEquals(MediaInfo.STREAM_TYPE_BUFFERED, media.getStreamType());
        assertEquals("Operação Fronteira", media.getMetadata().getString(MediaMetadata.KEY_TITLE));
        // With a TV connected, casting goes out at once and the expanded controls open, and their
        // menu must show the route button.
        Intent controls = shadowOf(details).getNextStartedActivity();
        assertEquals(ExpandedControlsActivity.class.getName(), controls.getComponent().getClassName());
        ExpandedControlsActivity screen = Robolectric.buildActivity(ExpandedControlsActivity.class, controls).setup().get();
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.media_route_menu_item).isVisible());
    }

    @Test
    public void withoutATvTheConnectScreenOpensAndCastsOnceConnected() throws Exception {
        MovieDetailsActivity details = openDetails("Resgate no Cerrado");
        details.findViewById(StringResIds.btnShare).performClick();
        assertEquals("Escolha uma TV para conectar", ShadowToast.getTextOfLatestToast());
        // Without a TV the app shows a toast and opens the connect screen instead, passing the
        // stream URL and the title as extras for the cast that follows.
        Intent connect = shadowOf(details).getNextStartedActivity();
        assertEquals(CastConnectActivity.class.getName(), connect.getComponent().getClassName());
        String stream = StandIn.SERVER.baseUrl() + "/movie/cliente1/senha1/1001.mp4";
        assertEquals(stream, connect.getStringExtra("cast_url"));
        assertEquals("Resgate no Cerrado", connect.getStringExtra("cast_title"));

        CastConnectActivity screen = Robolectric.buildActivity(CastConnectActivity.class, connect).setup().get();
        assertTrue(screen.findViewById(R.id.cast_connect_button).isShown());
        // Two seconds without a TV must leave nothing playing. Once the name is stored, one more
        // second of looper time must be enough for the screen to cast the URL it carried and to
        // finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(playingOnTv());
        connectTv("TV da Sala");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(stream, playingOnTv().getContentId());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aBlankUrlIsRefused() throws Exception {
        connectTv("TV da Sala");
        // A title the catalogue does not have, opened without an address.
        Intent intent = new Intent(app, MovieDetailsActivity.class).putExtra("title", "Filme Removido");
        MovieDetailsActivity details = Robolectric.buildActivity(MovieDetailsActivity.class, intent).setup().get();
        details.findViewById(StringResIds.btnShare).performClick();
        // The empty address is refused with a toast before anything is cast and before any screen
        // is opened.
        assertEquals("URL inválida", ShadowToast.getTextOfLatestToast());
        assertNull(playingOnTv());
        assertNull(shadowOf(details).getNextStartedActivity());
    }
}
