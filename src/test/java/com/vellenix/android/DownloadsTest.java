/*
 * Exercises the movie download flow under Robolectric, starting each test from a logged-in
 * catalogue with the third grid entry's details screen open and its download button already
 * pressed, so a dialog is showing. download() confirms that dialog and builds the downloads screen
 * from the intent the details activity started. request() finds the queued DownloadManager request
 * through the id stored in the "downloads" preferences under the file name, and row() inflates the
 * list's first entry. Tests check the queued URL and destination, the refusal of a blank name, and
 * the path from a finished download to playing and deleting it.
 */
package com.vellenix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.media3.ui.PlayerView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the system DownloadManager: tests read queued requests and their count from it and
     * set a request's status by hand, so nothing is fetched.
     */
    private final ShadowDownloadManager manager = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
    private MovieDetailsActivity details;

    /** An activated device with its catalogue, on the details of "Operação Fronteira" as Filmes opens them. */
    @Before
    public void onMovieDetails() throws InterruptedException {
        StandIn.loggedIn(app);
        // The catalogue must be in place before the movies screen is built, because the wait below
        // expects the grid to hold exactly three entries.
        M3UCacheService.Companion.download(app, 0L, "default");
        MoviesActivity movies = Robolectric.buildActivity(MoviesActivity.class).setup().get();
        GridView grid = movies.findViewById(R.id.movieGrid);
        StandIn.waitFor("the grid", () -> grid.getAdapter().getCount() == 3);
        // Position 2 is the third entry; clicking its view makes the movies activity start the
        // details screen, whose intent is read back on the next line.
        grid.getAdapter().getView(2, null, grid).performClick();
        details = Robolectric.buildActivity(MovieDetailsActivity.class, shadowOf(movies).getNextStartedActivity()).setup().get();
        // The dialog this opens stays showing, which is what ShadowDialog.getLatestDialog()
        // returns in each test.
        details.findViewById(StringResIds.btnDownload).performClick();
    }

    /** Confirms the dialog; the downloads screen it opens. */
    private DownloadsActivity download() {
        ShadowDialog.getLatestDialog().findViewById(ResourceIds.downloadStart).performClick();
        // Confirming is expected to start the downloads screen from the details activity, so that
        // screen is built from the started intent rather than from a bare one.
        Intent started = shadowOf(details).getNextStartedActivity();
        return Robolectric.buildActivity(DownloadsActivity.class, started).setup().get();
    }

    /** The request the dialog queued, found by the id it saved under the file name. */
    private DownloadManager.Request request() {
        // -1 is the fallback when no id was saved under that file name.
        return manager.getRequest(app.getSharedPreferences("downloads", Context.MODE_PRIVATE).getLong("Operação Fronteira.mkv", -1));
    }

    private static View row(DownloadsActivity downloads) {
        ListView list = downloads.findViewById(R.id.downloads_list);
        // Inflates a fresh view for position 0 instead of reading an on-screen child, so each call
        // reflects the adapter's current data; the status test relies on this after the request
        // changes.
        return list.getAdapter().getView(0, null, list);
    }

    @Test
    public void theDialogShowsTheMovieAndEnqueuesItsStreamListedInDownloads() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Operação Fronteira", dialog.<TextView>findViewById(ResourceIds.downloadTitle).getText().toString());
        assertEquals("Operação Fronteira.mkv", dialog.<EditText>findViewById(ResourceIds.downloadFileName).getText().toString());

        DownloadsActivity downloads = download();
        // Confirming once must enqueue exactly one request.
        assertEquals(1, manager.getRequestCount());
        DownloadManager.Request request = request();
        // The stream URL joins the server base, the /movie path segments and id 1003, with the
        // same .mkv extension as the file name.
        assertEquals(StandIn.SERVER.baseUrl() + "/movie/cliente1/senha1/1003.mkv", shadowOf(request).getUri().toString());
        // Only the suffix is compared because the prefix is the environment's download directory.
        assertTrue(shadowOf(request).getDestination().toString().endsWith("/Download/Operação Fronteira.mkv"));
        assertEquals(1, downloads.<ListView>findViewById(R.id.downloads_list).getAdapter().getCount());
        assertEquals("Operação Fronteira", row(downloads).<TextView>findViewById(R.id.download_title).getText().toString());
    }

    @Test
    public void anEmptyFileNameIsRefused() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A name of only blanks must count as empty: the toast shows, the dialog stays and nothing
        // is queued.
        dialog.<EditText>findViewById(ResourceIds.downloadFileName).setText("  ");
        dialog.findViewById(ResourceIds.downloadStart).performClick();
        assertEquals("Digite o nome do arquivo", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertEquals(0, manager.getRequestCount());
    }

    @Test
    public void aFinishedDownloadPlaysAndDeletingItRemovesIt() throws Exception {
        DownloadsActivity downloads = download();
        DownloadManager.Request request = request();
        // The shadow manager writes nothing, so the destination file is created by hand with three
        // bytes for the screen and player to find.
        File file = new File(shadowOf(request).getDestination().getPath());
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // Marking the request successful changes nothing on screen until the main looper's clock
        // moves; two seconds lets work the screen posted in that time run, so row() then sees the
        // finished text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("Concluído - toque para assistir", row(downloads).<TextView>findViewById(R.id.download_status).getText().toString());

        ListView list = downloads.findViewById(R.id.downloads_list);
        // Position 0 with id 1 drives the list's item click listener as a tap on the finished row
        // would.
        list.performItemClick(row(downloads), 0, 1);
        Intent player = shadowOf(downloads).getNextStartedActivity();
        PlayerView view = Robolectric.buildActivity(PlayerActivity.class, player).setup().get().findViewById(R.id.playerView);
        // The player receives the local file's URI, not the stream URL.
        assertEquals(Uri.fromFile(file), view.getPlayer().getCurrentMediaItem().localConfiguration.uri);

        // Delete must remove the list row, the file on disk and the DownloadManager request
        // together, as the three checks below show.
        row(downloads).findViewById(R.id.download_delete).performClick();
        assertEquals(0, list.getAdapter().getCount());
        assertFalse(file.exists());
        assertEquals(0, manager.getRequestCount());
    }
}
