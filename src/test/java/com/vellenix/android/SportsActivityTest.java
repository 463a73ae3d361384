/*
 * Robolectric tests of the sports screen at a fixed large screen size, reading games and fight
 * events from StandIn.SERVER through the sports address held by RemoteConfigSync. Before each test
 * it waits for the start's own config sync, so that sync cannot overwrite the address set next. It
 * then points the sports address at the server and clears GameCache and SportsCache so each test
 * loads afresh. openLoaded waits for both the game list and the highlights; requestsTo counts GET
 * requests for one path, with or without a query.
 */
package com.vellenix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1000dp-h1600dp")
public class SportsActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void pointTheSportsApiAtTheStandIn() throws Exception {
        // The app's start syncs the remote config once; it ends before the panel is set.
        StandIn.waitFor("the start's config sync", () -> app.getSharedPreferences("remote_general_config",
                Context.MODE_PRIVATE).getLong("sports_config_sync_at", 0L) > 0L);
        StandIn.use(app, "AA:BB:CC:DD:EE:01");
        useSportsAddress(StandIn.SERVER.baseUrl());
        // Caches are cleared after the address is set, so no results from an earlier test or
        // address are shown.
        GameCache.clearCache(app);
        SportsCache.clearCache(app);
    }

    private void useSportsAddress(String url) throws Exception {
        // Applies a config holding only sports_api_url, the same path a remote config takes.
        RemoteConfigSync.applyRemoteConfig(app, new JSONObject().put("sports_api_url", url));
    }

    private SportsActivity openLoaded() throws InterruptedException {
        SportsActivity screen = Robolectric.buildActivity(SportsActivity.class).setup().get();
        TextView subtitle = screen.findViewById(R.id.txt_subtitle);
        // The two lists fill separately, so both are waited for: six games, and the last
        // highlight's title.
        StandIn.waitFor("the games", () -> subtitle.getText().toString().equals("6 jogos disponíveis"));
        StandIn.waitFor("the highlights", () -> texts(screen, R.id.recycler_sports_highlights, R.id.cardTitle)
                .contains("GP de Interlagos"));
        return screen;
    }

    /**
     * Reads only attached children, so it relies on the large screen qualifiers to lay out every
     * row.
     */
    private static List<String> texts(SportsActivity screen, int list, int id) {
        RecyclerView recycler = screen.findViewById(list);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            out.add(recycler.getChildAt(i).<TextView>findViewById(id).getText().toString());
        }
        return out;
    }

    /**
     * The first attached row with a matching league title wins; a missing league fails the test.
     */
    private static View row(SportsActivity screen, String league) {
        RecyclerView recycler = screen.findViewById(R.id.recycler_sports);
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View row = recycler.getChildAt(i);
            if (row.<TextView>findViewById(R.id.resultTitle).getText().toString().equals(league)) return row;
        }
        throw new AssertionError("no row for " + league);
    }

    /**
     * "GET /jogos-hoje" neither equals "GET /jogos" nor starts with "GET /jogos?", so the two
     * paths are counted apart.
     */
    private long requestsTo(String path) {
        return StandIn.SERVER.requests().stream()
                .filter(r -> r.equals("GET " + path) || r.startsWith("GET " + path + "?")).count();
    }

    @Test
    public void sportsScreenShowsTheHighlightsAndTodaysGamesByLeagueAndTime() throws Exception {
        SportsActivity screen = openLoaded();
        assertEquals(List.of("UFC Noite de Lutas Rio", "Harbor Hawks  ×  Desert Suns", "GP de Interlagos"),
                texts(screen, R.id.recycler_sports_highlights, R.id.cardTitle));
        assertEquals(List.of("UFC", "NBA", "F1"), texts(screen, R.id.recycler_sports_highlights, R.id.cardKindLabel));
        assertEquals(List.of("Brasileirão Série A", "Brasileirão Série A", "Copa do Brasil", "Libertadores",
                "Premier League", "Amistoso"), texts(screen, R.id.recycler_sports, R.id.resultTitle));
        // Dates use the São Paulo zone to match the day the screen shows.
        String today = LocalDate.now(ZoneId.of("America/Sao_Paulo")).format(DateTimeFormatter.ofPattern("dd/MM"));
        // The times are not in overall order, so rows are grouped by league first and sorted by
        // time within it.
        assertEquals(List.of(today + " • 16:00", today + " • 21:30", today + " • 20:00", today + " • 19:00",
                today + " • 12:30", today + " • 10:00"), texts(screen, R.id.recycler_sports, R.id.resultSubtitle));
        assertEquals("Esporte Clube Cerrado", texts(screen, R.id.recycler_sports, R.id.resultHomeTeam).get(0));
    }

    @Test
    public void tappingAHighlightOpensItsInfoWithItsLines() throws Exception {
        SportsActivity screen = openLoaded();
        RecyclerView cards = screen.findViewById(R.id.recycler_sports_highlights);
        cards.getChildAt(0).performClick();
        ShadowAlertDialog dialog = shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog());
        assertEquals("UFC Noite de Lutas Rio", dialog.getTitle().toString());
        // This event is three days ahead in the same zone.
        String day = LocalDate.now(ZoneId.of("America/Sao_Paulo")).plusDays(3).format(DateTimeFormatter.ofPattern("dd/MM"));
        assertEquals("Ana Ribeiro  ×  Bruna Tavares\n\n" + day + " • 22:00 • Arena Esportes\n\n"
                + "• Ana Ribeiro  ×  Bruna Tavares\n• Caio Monteiro  ×  Davi Furtado\n"
                + "• Edson Prado  ×  Fábio Queiroz\n• Onde assistir: Arena Esportes", dialog.getMessage().toString());
    }

    @Test
    public void tappingAGameOpensTheLivePlayerOnItsChannel() throws Exception {
        // Logs in with the server's account so the downloaded catalogue holds the channel the game
        // maps to.
        app.getSharedPreferences("iptv", Context.MODE_PRIVATE).edit().putString("host", StandIn.SERVER.baseUrl())
                .putString("user", "cliente1").putString("pass", "senha1").commit();
        M3UCacheService.Companion.download(app, 0L, "default");
        SportsActivity screen = openLoaded();

        // The Copa do Brasil row opens the TV player on stream 202, with its URL built from the
        // base URL, the credentials and the id.
        row(screen, "Copa do Brasil").performClick();
        Intent player = shadowOf(screen).getNextStartedActivity();
        assertEquals(PlayerActivityTv.class.getName(), player.getComponent().getClassName());
        assertEquals("Futebol Ao Vivo", player.getStringExtra("nome"));
        assertEquals(202, player.getIntExtra("stream_id", 0));
        assertEquals(StandIn.SERVER.baseUrl() + "/live/cliente1/senha1/202.ts", player.getStringExtra("url"));

        // A game with no known channel shows the placeholder, and clicking it starts nothing.
        View unknown = row(screen, "Amistoso");
        assertEquals("Onde assistir  •  Canal a confirmar",
                unknown.<TextView>findViewById(R.id.resultChannel).getText().toString());
        unknown.performClick();
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void changedSportsAddressInTheRemoteConfigReloadsBothLists() throws Exception {
        // The stand-in under its games path: the remote config's address differs from it.
        useSportsAddress(StandIn.SERVER.baseUrl() + "/jogos");
        // Dropping the sync time lets the screen fetch the general config again. That config
        // returns the server's base URL, which differs from the /jogos address.
        app.getSharedPreferences("remote_general_config", Context.MODE_PRIVATE).edit()
                .remove("sports_config_sync_at").commit();
        long games = requestsTo("/jogos") + requestsTo("/jogos-hoje");
        long fights = requestsTo("/ufc-eventos");
        openLoaded();
        StandIn.waitFor("the general config", () -> app.getSharedPreferences("remote_general_config",
                Context.MODE_PRIVATE).getLong("sports_config_sync_at", 0L) > 0L);
        assertEquals(StandIn.SERVER.baseUrl(), RemoteConfigSync.getSportsApiUrl(app, false, false));
        // The reload is seen as exactly two more fight requests and at least two more game
        // requests than before.
        StandIn.waitFor("the reload", () -> requestsTo("/ufc-eventos") == fights + 2
                && requestsTo("/jogos") + requestsTo("/jogos-hoje") >= games + 2);
    }

    @Test
    public void aSportsAddressWithinOrBesideASectionPathStillReachesTheSections() throws Exception {
        // One address lies inside a section path and one only begins like /jogos; each must still
        // load both lists.
        for (String path : List.of("/formula1/gps/extra", "/jogos2")) {
            useSportsAddress(StandIn.SERVER.baseUrl() + path);
            // Clearing the caches on each pass makes the second address fetch again rather than
            // reuse results.
            GameCache.clearCache(app);
            SportsCache.clearCache(app);
            openLoaded();
        }
    }

    @Test
    public void guestsGetThePremiumDialogAndNoSports() {
        app.getSharedPreferences("guest_access", Context.MODE_PRIVATE).edit().putBoolean("guest_mode", true).commit();
        // Guest mode is set before the screen opens. The premium dialog shows, the games list view
        // is absent, and the /jogos-hoje count stays the same.
        long games = requestsTo("/jogos-hoje");
        SportsActivity screen = Robolectric.buildActivity(SportsActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Conteúdo premium", shadowOf(dialog).getTitle().toString());
        assertNull(screen.findViewById(R.id.recycler_sports));
        assertEquals(games, requestsTo("/jogos-hoje"));
    }
}
