/*
 * Drives the live-TV screens under Robolectric against the StandIn server and checks what a
 * logged-in user sees and which requests go out. Before each test the account is set up and the
 * catalogue downloaded, so every screen opened here reads channels that are already stored.
 * openLive builds LiveActivity and waits for its channel list to fill. openPlayer goes through
 * that list, clicks a channel by name and builds PlayerActivityTv from the intent the click
 * started. Two tests call EpgManager directly against local sockets, and one checks which logo URL
 * a channel row requests.
 */
package com.vellenix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LiveActivityTest {
    /**
     * The Robolectric application context, used both by the setup and by the preference write in
     * the logo test.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /** The state an activated device is in: its account and the downloaded catalogue. */
    @Before
    public void loggedInWithCatalogue() {
        StandIn.loggedIn(app);
        M3UCacheService.Companion.download(app, 0L, "default");
    }

    /**
     * Builds each row's view through the adapter with no view to reuse and reads the TextView with
     * the given id, so rows are read whether or not the ListView has laid them out; an empty
     * adapter gives an empty list.
     */
    private static List<String> texts(ListView list, int id) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.add(list.getAdapter().getView(i, null, list).<TextView>findViewById(id).getText().toString());
        }
        return out;
    }

    private LiveActivity openLive() throws InterruptedException {
        // setup() takes the activity through create, start and resume; the channels arrive later,
        // so the wait below holds until the adapter has at least one row.
        LiveActivity live = Robolectric.buildActivity(LiveActivity.class).setup().get();
        ListView channels = live.findViewById(R.id.live_channels);
        StandIn.waitFor("the channels", () -> channels.getAdapter().getCount() > 0);
        return live;
    }

    private PlayerActivityTv openPlayer(String channel) throws InterruptedException {
        LiveActivity live = openLive();
        ListView channels = live.findViewById(R.id.live_channels);
        // indexOf gives the row position of the channel name as it is shown; the click is expected
        // to start the player and leave that intent for the shadow to hand back.
        channels.performItemClick(null, texts(channels, R.id.channel_name).indexOf(channel), 0);
        Intent started = shadowOf(live).getNextStartedActivity();
        // Building the player from the captured intent carries the channel's extras into
        // PlayerActivityTv the way a real start would.
        return Robolectric.buildActivity(PlayerActivityTv.class, started).setup().get();
    }

    @Test
    public void liveScreenListsACategoryChangesItAndKeepsAFavourite() throws Exception {
        LiveActivity live = openLive();
        ListView channels = live.findViewById(R.id.live_channels);
        // Notícias is the category the screen opens on, and its three channels are listed in this
        // order.
        assertEquals("Notícias", live.<TextView>findViewById(R.id.live_title).getText().toString());
        assertEquals(List.of("Jornal 24 Horas", "Notícias Brasil HD", "Canal Economia"), texts(channels, R.id.channel_name));
        // The programme on now comes in after the list, so it is waited for rather than asserted.
        StandIn.waitFor("the programme on now", () -> texts(channels, R.id.channel_now).get(0).equals("Agora: Jornal da Manhã"));

        ListView categories = live.findViewById(R.id.live_categories);
        // Position 2 of the category list is Esportes, which the title check below confirms.
        categories.performItemClick(null, 2, 0);
        StandIn.waitFor("the other category", () -> texts(channels, R.id.channel_name).contains("Futebol Ao Vivo"));
        assertEquals("Esportes", live.<TextView>findViewById(R.id.live_title).getText().toString());

        // Calls the long-click listener directly with position 1; the wait on the star and the
        // favourites list below show that this row is Futebol Ao Vivo.
        channels.getOnItemLongClickListener().onItemLongClick(channels, null, 1, 1);
        StandIn.waitFor("the favourite", () -> texts(channels, R.id.channel_favorite).get(1).equals("★"));
        // Position 0 of the categories lists only the favourites, so it must hold exactly the
        // channel just starred.
        categories.performItemClick(null, 0, 0);
        StandIn.waitFor("the favourites", () -> texts(channels, R.id.channel_name).equals(List.of("Futebol Ao Vivo")));
    }

    @Test
    public void choosingAChannelPlaysItsStreamWithNameAndProgrammeOnNow() throws Exception {
        // Counting requests first lets requestsSince skip those sent by earlier tests and by the
        // setup.
        int before = StandIn.SERVER.requests().size();
        PlayerActivityTv player = openPlayer("Jornal 24 Horas");
        // The stream URL is the server base, then /live/, the account's user and password, and the
        // stream id with a .ts ending.
        String stream = StandIn.SERVER.baseUrl() + "/live/cliente1/senha1/101.ts";
        PlayerView view = player.findViewById(R.id.playerView);
        assertEquals(stream, view.getPlayer().getCurrentMediaItem().localConfiguration.uri.toString());
        assertEquals("Jornal 24 Horas", player.<TextView>findViewById(R.id.txtNome).getText().toString());
        TextView now = player.findViewById(R.id.txtAgora);
        StandIn.waitFor("the programme on now", () -> now.getText().toString().equals("AGORA: Jornal da Manhã"));
        assertEquals("PROXIMO: Jornal da Tarde", player.<TextView>findViewById(R.id.txtProx).getText().toString());
        // Advances the main looper clock by 1.5 s so work the player posted with a delay, such as
        // the heartbeat, gets to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // The heartbeat must carry the MAC with its colons removed, the content type, and the
        // channel name URL-encoded with %20 for each space.
        StandIn.waitFor("the heartbeat", () -> StandIn.requestsSince(before)
                .stream().anyMatch(r -> r.startsWith("POST /panel/api/heartbeat ") && r.contains("mac=AABBCCDDEE01")
                        && r.contains("content_type=live") && r.contains("content_title=Jornal%2024%20Horas")));
    }

    @Test
    public void guideListsTheProgrammesInTimeOrderOrSaysThereAreNone() throws Exception {
        PlayerActivityTv player = openPlayer("Jornal 24 Horas");
        TextView now = player.findViewById(R.id.txtAgora);
        StandIn.waitFor("the programme on now", () -> now.getText().toString().startsWith("AGORA: Jornal"));
        // A click on the now-playing text opens the guide; EpgGuideDialog.currentDialog is a
        // static that holds the dialog, so the test can reach its views.
        now.performClick();
        RecyclerView rows = EpgGuideDialog.currentDialog.findViewById(R.id.guideRecyclerView);
        EpgGuideAdapter guide = (EpgGuideAdapter) rows.getAdapter();
        StandIn.waitFor("the guide", () -> guide.getItemCount() > 0);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < guide.getItemCount(); i++) {
            // Each row is created and bound by hand for position i, so every item is read, not
            // only those the RecyclerView has laid out.
            EpgGuideAdapter.Row row = guide.createViewHolder(rows, 0);
            guide.bindViewHolder(row, i);
            shown.add(row.getTime().getText() + " " + row.getTitle().getText() + " " + row.getDescription().getText());
        }
        assertEquals(3, shown.size());
        // Times are shown as HH:MM - HH:MM; only the titles and descriptions are fixed, since the
        // times depend on the clock.
        assertTrue(shown.get(0), shown.get(0).matches("\\d\\d:\\d\\d - \\d\\d:\\d\\d Jornal da Manhã Manchetes e entrevistas ao vivo."));
        assertTrue(shown.get(1), shown.get(1).endsWith(" Jornal da Tarde As notícias da tarde."));
        // The third programme has no description, which leaves the trailing space of the joined
        // string.
        assertTrue(shown.get(2), shown.get(2).endsWith(" Debate Nacional "));

        PlayerActivityTv other = openPlayer("Canal Economia");
        TextView otherNow = other.findViewById(R.id.txtAgora);
        // Canal Economia has no programmes, so the now line shows a dash, and the guide shows the
        // status text with the list hidden.
        StandIn.waitFor("the empty guide", () -> otherNow.getText().toString().equals("AGORA: -"));
        otherNow.performClick();
        TextView status = EpgGuideDialog.currentDialog.findViewById(R.id.guideStatusText);
        StandIn.waitFor("the empty guide", () -> status.getText().toString().equals("Sem programacao disponivel para este canal."));
        assertEquals(View.GONE, EpgGuideDialog.currentDialog.findViewById(R.id.guideRecyclerView).getVisibility());
    }

    @Test
    public void aStreamDroppedFromTheFullGuideQueueStillAnswersItsCallers() throws Exception {
        // Clearing the cache before and after keeps entries from other tests from answering these
        // ids, and keeps these ids from reaching later tests.
        EpgManager.INSTANCE.clearCache();
        // A concurrent set, since the callbacks may run on threads other than the test thread.
        Set<Integer> answered = ConcurrentHashMap.newKeySet();
        // A server that takes the requests and never replies keeps the first two fetches running.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // Thirty fetches, ids 9001 to 9030, go to a server that never replies; the test passes
            // only once 9005, the fifth, has had its callback called.
            for (int id = 9001; id <= 9030; id++) {
                // The loop variable is copied to an effectively final local so the lambda can
                // capture it.
                int stream = id;
                EpgManager.INSTANCE.fetchAsync(id, "http://127.0.0.1:" + silent.getLocalPort(), "u", "p",
                        entry -> { answered.add(stream); return kotlin.Unit.INSTANCE; });
            }
            StandIn.waitFor("the dropped stream's answer", () -> answered.contains(9005));
        } finally {
            EpgManager.INSTANCE.clearCache();
        }
    }

    @Test
    public void aPlainProgrammeTitleShapedLikeBase64StaysAsItIs() throws Exception {
        // Epoch seconds; the single listing starts 60 s before now and ends an hour after, so it
        // is the current programme; for example, now 1000 gives 940 to 4600.
        long now = System.currentTimeMillis() / 1000;
        // The title News is plain text whose letters also fit the Base64 alphabet;
        // getCurrentProgram must still return it unchanged.
        byte[] body = ("{\"epg_listings\":[{\"title\":\"News\",\"start_timestamp\":" + (now - 60)
                + ",\"stop_timestamp\":" + (now + 3600) + "}]}").getBytes(StandardCharsets.UTF_8);
        HttpServer guide = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        guide.createContext("/", exchange -> {
            // Sending the exact body length sets a fixed Content-Length before the body is
            // written; close ends the exchange.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        guide.start();
        try {
            // A one-element array lets the callback hand its result out of the lambda.
            EpgManager.EpgEntry[] entry = new EpgManager.EpgEntry[1];
            EpgManager.INSTANCE.fetchAsync(9101, "http://127.0.0.1:" + guide.getAddress().getPort(), "u", "p",
                    fetched -> { entry[0] = fetched; return kotlin.Unit.INSTANCE; });
            StandIn.waitFor("the guide", () -> entry[0] != null);
            assertEquals("News", entry[0].getCurrentProgram());
        } finally {
            // stop(0) shuts the server down without waiting for open exchanges.
            guide.stop(0);
        }
    }

    @Test
    public void aChannelRowLoadsItsOwnLogoEvenWithTheResellersLogoStored() throws Exception {
        Glide.tearDown(); // an earlier test's rows left the logos in Glide's caches
        // Stores a reseller logo URL under panel_branding; commit() writes synchronously, so the
        // value is in place before the live screen opens.
        app.getSharedPreferences("panel_branding", Context.MODE_PRIVATE).edit()
                .putString("logo_url", StandIn.SERVER.baseUrl() + "/images/revenda.png").commit();
        int before = StandIn.SERVER.requests().size();
        // texts() builds every row, which is what makes each row load its logo.
        texts(openLive().findViewById(R.id.live_channels), R.id.channel_name);
        // The channel row must request its own logo path, not the stored reseller logo.
        StandIn.waitFor("the channel's own logo", () -> StandIn.requestsSince(before)
                .stream().anyMatch(r -> r.equals("GET /images/live-101.png")));
    }
}
