/*
 * Covers the free mode reached from the login screen. chooseGuest() points the app at the panel,
 * taps the guest button, builds the splash it starts, idles the main looper and returns the intent
 * the splash opens next. texts() and labels() collect titles from child views and adapter items so
 * whole rows compare as lists, openLive() builds the live screen and waits for channels, and
 * pressOnPremiumDialog() builds a screen expected to show a premium dialog and presses one of its
 * buttons. Tests check what the public playlists fill, which items play, which screens are
 * blocked, a title lookup, and the two ways of leaving the mode.
 */
package com.vellenix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.media3.ui.PlayerView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class GuestModeTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /** The login screen's free mode, then the splash; returns the intent it opens. */
    private Intent chooseGuest() {
        // The last test calls this a second time after leaving the mode, to enter it again.
        StandIn.use(app, "AA:BB:CC:DD:EE:08");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, new Intent()).setup().get();
        login.findViewById(R.id.login_guest).performClick();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        // Idling the main looper runs what the splash posted, so it has started its next screen by
        // the time the intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(splash).getNextStartedActivity();
    }

    private static List<String> texts(ViewGroup group, int id) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            // View.findViewById also matches the child itself; children without that id give null
            // and are skipped, so mixed rows yield only the wanted titles.
            TextView text = group.getChildAt(i).findViewById(id);
            if (text != null) out.add(text.getText().toString());
        }
        return out;
    }

    private static List<String> labels(ListView list) {
        List<String> out = new ArrayList<>();
        // String.valueOf prints each adapter item, so the items must print as their labels for the
        // comparison to work.
        for (int i = 0; i < list.getAdapter().getCount(); i++) out.add(String.valueOf(list.getAdapter().getItem(i)));
        return out;
    }

    private static LiveActivity openLive() throws InterruptedException {
        LiveActivity live = Robolectric.buildActivity(LiveActivity.class).setup().get();
        ListView channels = live.findViewById(R.id.live_channels);
        StandIn.waitFor("the channels", () -> channels.getAdapter().getCount() > 0);
        return live;
    }

    /** Opens a premium screen as a guest and presses one of its premium dialog's buttons. */
    private static Activity pressOnPremiumDialog(Class<? extends Activity> screen, int button) {
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // getButton takes a DialogInterface.BUTTON_* constant; clicking runs the dialog's
        // listener, and idling lets any posted finish or start happen before the caller checks.
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void guestHomeMoviesAndLiveShowThePublicPlaylistsByGroup() throws Exception {
        Intent intent = chooseGuest();
        assertEquals(HomeActivity.class.getName(), intent.getComponent().getClassName());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        ViewGroup sections = home.findViewById(R.id.home_sections);
        StandIn.waitFor("the category rows", () -> sections.getChildCount() > 0);
        // Only children that hold a section title count as headers; child 1 is expected to hold
        // the items under the first header.
        assertEquals(List.of("Entertainment", "Music", "News"), texts(sections, R.id.section_title));
        assertEquals(List.of("Canal Serra", "TV Ribeira"), texts((ViewGroup) sections.getChildAt(1), R.id.row_title));
        assertEquals(List.of("Cidade Aberta TV", "Rede Litoral Notícias"), texts(home.findViewById(R.id.home_live_row), R.id.row_title));

        MoviesActivity movies = Robolectric.buildActivity(MoviesActivity.class).setup().get();
        GridView grid = movies.findViewById(StringResIds.movieGrid);
        // The adapter can still be null before the list loads, hence the null check before
        // counting.
        StandIn.waitFor("the movies", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
        assertEquals("Entertainment", movies.<Spinner>findViewById(StringResIds.categorySpinner).getSelectedItem());
        // A guest item's category carries the free label and a bullet in front of its group name.
        assertEquals("Grátis • Entertainment", ((MovieItem) grid.getAdapter().getItem(1)).getCategory());

        LiveActivity live = openLive();
        // Favoritos comes ahead of the playlist groups, while the title shows the first group
        // after it.
        assertEquals(List.of("Favoritos", "News", "Sports", "Kids"), labels(live.findViewById(R.id.live_categories)));
        assertEquals("News", live.<TextView>findViewById(R.id.live_title).getText().toString());
    }

    @Test
    public void freeItemOpensItsPlayerAndSeriesShowThePremiumDialog() throws Exception {
        chooseGuest();
        LiveActivity live = openLive();
        // A null view with position 0 and id 0 is enough to run the item click listener for the
        // first channel.
        live.<ListView>findViewById(R.id.live_channels).performItemClick(null, 0, 0);
        PlayerActivityTv player = Robolectric.buildActivity(PlayerActivityTv.class, shadowOf(live).getNextStartedActivity()).setup().get();
        assertEquals(StandIn.SERVER.baseUrl() + "/public/cidade-aberta-tv.ts",
                player.<PlayerView>findViewById(R.id.playerView).getPlayer().getCurrentMediaItem().localConfiguration.uri.toString());

        MoviesActivity movies = Robolectric.buildActivity(MoviesActivity.class).setup().get();
        GridView grid = movies.findViewById(StringResIds.movieGrid);
        StandIn.waitFor("the movies", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
        grid.getAdapter().getView(0, null, grid).performClick();
        Intent details = shadowOf(movies).getNextStartedActivity();
        assertEquals(MovieDetailsActivity.class.getName(), details.getComponent().getClassName());
        // guest_free marks the details screen as opened for a free item.
        assertTrue(details.getBooleanExtra("guest_free", false));

        // The negative button closes the premium screen but keeps the mode on, as the next check
        // shows.
        assertTrue(pressOnPremiumDialog(SeriesActivity.class, DialogInterface.BUTTON_NEGATIVE).isFinishing());
        assertTrue(GuestAccess.isGuestMode(app));
    }

    @Test
    public void aTitleLookupFindsItsOwnEntryNotOneWhoseNameHasNoLatinLetters() {
        chooseGuest();
        // The playlist lists "Радио Ретро" before this title.
        assertEquals(StandIn.SERVER.baseUrl() + "/public/som-atlantico.ts", new IptvRepository(app).findMovie("Som Atlântico").getUrl());
    }

    @Test
    public void leavingGuestModeFromThePremiumDialogOrSettingsOpensLogin() throws Exception {
        chooseGuest();
        // The positive button leaves the mode: the flag is cleared, the screen finishes and login
        // opens.
        Activity favorites = pressOnPremiumDialog(FavoritesActivity.class, DialogInterface.BUTTON_POSITIVE);
        assertFalse(GuestAccess.isGuestMode(app));
        assertTrue(favorites.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(favorites).getNextStartedActivity().getComponent().getClassName());

        chooseGuest();
        // Settings needs no button press: building it in this mode is enough to leave the mode and
        // open login.
        ConfigActivity settings = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        assertFalse(GuestAccess.isGuestMode(app));
        assertTrue(settings.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }
}
