/*
 * Robolectric tests of how the app reacts to panel replies from StandIn.SERVER. Each test picks a
 * device MAC with StandIn.use and then starts a sync, an activity or a config refresh. It then
 * waits on an effect it can observe: a started intent, a showing dialog, stored preferences or a
 * request the server recorded. The helpers walk view trees to read dialog text and find buttons,
 * and take started activities from the application's shadow. ContentAccessRules.INSTANCE is a
 * shared singleton, so forgetRules invalidates it after every test.
 */
package com.vellenix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PanelEventsTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The iptv preferences hold login fields that a sync writes and a logout clears; tests read
     * user and host back from here.
     */
    private final SharedPreferences iptv = app.getSharedPreferences("iptv", Context.MODE_PRIVATE);

    /**
     * Runs after each test so access rules fetched by one test, such as the hidden tabs, cannot
     * affect the next.
     */
    @After
    public void forgetRules() {
        ContentAccessRules.INSTANCE.invalidate();
    }

    /**
     * The one-element array lets the lambda store the intent, since a lambda may only capture
     * effectively final locals. getNextStartedActivity removes the intent it returns, so a later
     * call sees a later start.
     */
    private Intent waitForStart(String what) throws InterruptedException {
        Intent[] started = new Intent[1];
        StandIn.waitFor(what, () -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return started[0];
    }

    /**
     * A substring match against every recorded request, so callers can look for an encoded query
     * fragment without the whole request line.
     */
    private static boolean requested(String part) {
        return StandIn.SERVER.requests().stream().anyMatch(r -> r.contains(part));
    }

    /**
     * Adds the view and then each descendant depth-first in pre-order. It returns the same list so
     * calls can be chained; a view that is not a group adds only itself.
     */
    private static List<View> views(View view, List<View> into) {
        into.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                views(((ViewGroup) view).getChildAt(i), into);
            }
        }
        return into;
    }

    /**
     * Button extends TextView, so button labels appear here too. The newline after each text lets
     * a test check for a title directly followed by its message.
     */
    private static String texts(Dialog dialog) {
        StringBuilder out = new StringBuilder();
        for (View v : views(dialog.getWindow().getDecorView(), new ArrayList<>())) {
            if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
                out.append(((TextView) v).getText()).append('\n');
            }
        }
        return out.toString();
    }

    /**
     * Returns the first Button in pre-order, or null. Callers click the result directly, so a
     * dialog with no button fails with a NullPointerException.
     */
    private static Button button(Dialog dialog) {
        for (View v : views(dialog.getWindow().getDecorView(), new ArrayList<>())) {
            if (v instanceof Button) {
                return (Button) v;
            }
        }
        return null;
    }

    /**
     * An older dialog that has been dismissed does not satisfy the condition; only a latest dialog
     * that is showing does.
     */
    private static Dialog waitForDialog(String what) throws InterruptedException {
        StandIn.waitFor(what, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void syncWithAnActiveDeviceUpdatesTheUserData() throws Exception {
        StandIn.use(app, "AA:BB:CC:DD:EE:01");
        PanelApi.instance.syncInBackground(app);
        // The account name is the value waited on; once it matches, the other fields are read
        // without further waiting.
        StandIn.waitFor("the user update", () -> "Maria Souza".equals(new UserRepository(app).getUser().get("nome_cliente")));
        Map<String, String> user = new UserRepository(app).getUser();
        // The dns field is expected to hold the server's own base URL.
        assertEquals(StandIn.SERVER.baseUrl(), user.get("dns"));
        assertEquals("cliente1", user.get("username"));
        assertEquals("senha1", user.get("password"));
        assertEquals("2030-12-31", user.get("vencimento"));
        // The username is also mirrored into the iptv preferences.
        assertEquals("cliente1", iptv.getString("user", ""));
    }

    @Test
    public void syncOfALoggedOutDeviceLandsOnLoginWithTheReasonAndWipesItsData() throws Exception {
        String mac = "AA:BB:CC:DD:EE:21";
        // The device status is set on the server before StandIn.use, so the sync sees this MAC as
        // waiting.
        StandIn.SERVER.setDevice(mac, "status", "waiting");
        StandIn.use(app, mac);
        // A host is saved first so the test can see the logout reset it to empty.
        iptv.edit().putString("host", StandIn.SERVER.baseUrl()).commit();
        PanelApi.instance.syncInBackground(app);
        Intent login = waitForStart("the logout");
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("Sua conta foi removida ou as credenciais foram apagadas no painel.", login.getStringExtra("logout_reason"));
        // The stored user is removed as well as the host.
        assertNull(new UserRepository(app).getUser());
        assertEquals("", iptv.getString("host", ""));
        // The clear request is waited for rather than asserted at once. The MAC's colons appear as
        // %3A in its query.
        StandIn.waitFor("the remote logout", () -> requested("api_action=clear_mac_credentials&mac=AA%3ABB%3ACC%3ADD%3AEE%3A21"));
    }

    @Test
    public void syncOfABlockedDeviceShowsTheBlockScreenWithItsMessage() throws Exception {
        StandIn.use(app, "AA:BB:CC:DD:EE:11");
        PanelApi.instance.syncInBackground(app);
        Intent next = waitForStart("the block screen");
        assertEquals(BlockedActivity.class.getName(), next.getComponent().getClassName());
        // Builds the block screen from the very intent the sync started, so that intent's extras
        // drive what it shows.
        BlockedActivity blocked = Robolectric.buildActivity(BlockedActivity.class, next).setup().get();
        assertEquals("Acesso suspenso", blocked.<TextView>findViewById(R.id.block_title).getText().toString());
        assertEquals("Seu acesso foi suspenso pelo revendedor. Fale com o suporte.",
                blocked.<TextView>findViewById(R.id.block_message).getText().toString());
        ImageView qr = blocked.findViewById(R.id.block_qrcode);
        assertEquals(View.VISIBLE, qr.getVisibility());
        assertNotNull(((BitmapDrawable) qr.getDrawable()).getBitmap());
        // The block screen keeps its QR payload and its logo address, which is the server's base
        // URL plus an image path.
        SharedPreferences screen = app.getSharedPreferences("block_screen", Context.MODE_PRIVATE);
        assertEquals("https://wa.me/5511977770000", screen.getString("qrcode_payload", ""));
        assertEquals(StandIn.SERVER.baseUrl() + "/images/revenda.png", screen.getString("logo_url", ""));
        // Being blocked also drops the stored user.
        assertNull(new UserRepository(app).getUser());
    }

    @Test
    public void panelMessageIsShownOnceAndAcknowledged() throws Exception {
        StandIn.use(app, "AA:BB:CC:DD:EE:12");
        // Setting up the home activity triggers the message check; no sync is called directly.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        Dialog dialog = waitForDialog("the panel message");
        String shown = texts(dialog);
        assertTrue(shown, shown.contains("Aviso do revendedor\n") && shown.contains("Novos filmes no catálogo a partir de hoje.")
                && shown.contains("Esta mensagem fecha sozinha em 10s"));
        assertTrue(views(dialog.getWindow().getDecorView(), new ArrayList<>()).stream().anyMatch(v -> v instanceof ImageView && v.isShown()));
        // Clicking the dialog's first button closes it and sends an acknowledgement carrying the
        // message id and token.
        button(dialog).performClick();
        assertFalse(dialog.isShowing());
        StandIn.waitFor("the acknowledgement", () -> requested("/api/mac_message_ack mac=AA%3ABB%3ACC%3ADD%3AEE%3A12&message_id=7&message_token=msg-7-v1"));

        // The trailing space after the path keeps the acknowledgement path from counting:
        // "/api/mac_message_ack" does not contain "/api/mac_message " with the space.
        long checks = StandIn.SERVER.requests().stream().filter(r -> r.contains("/api/mac_message ")).count();
        // Removing the stored check time makes the resume below check again, which the count
        // comparison then detects.
        app.getSharedPreferences("remote_message_mac", Context.MODE_PRIVATE).edit().remove("last_check_at").commit();
        home.pause().resume();
        StandIn.waitFor("the second check", () -> StandIn.SERVER.requests().stream().filter(r -> r.contains("/api/mac_message ")).count() > checks);
        // Gives the second reply time to arrive and runs any dialog it posts on the main looper
        // before the final check.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // The latest dialog is still the old one and stays hidden, so an acknowledged message is
        // not shown a second time.
        assertTrue(ShadowDialog.getLatestDialog() == dialog && !dialog.isShowing());
    }

    @Test
    public void realtimeBlockedReplyShowsTheBlockScreen() throws Exception {
        StandIn.use(app, "AA:BB:CC:DD:EE:02");
        // Only the home activity is set up; the block comes from its realtime check, which the
        // recorded request below confirms.
        Robolectric.buildActivity(HomeActivity.class).setup();
        Intent next = waitForStart("the block screen");
        assertEquals(BlockedActivity.class.getName(), next.getComponent().getClassName());
        BlockedActivity blocked = Robolectric.buildActivity(BlockedActivity.class, next).setup().get();
        assertEquals("Aplicativo temporariamente indisponível.", blocked.<TextView>findViewById(R.id.block_message).getText().toString());
        assertTrue(requested("/panel/api/realtime_check"));
    }

    @Test
    public void expiredSubscriptionShowsTheDialogThatLogsOut() throws Exception {
        StandIn.use(app, "AA:BB:CC:DD:EE:14");
        // Opening the favourites screen, rather than home, is enough to raise the expiry dialog
        // for this device.
        Robolectric.buildActivity(FavoritesActivity.class).setup();
        Dialog dialog = waitForDialog("the expiry dialog");
        String shown = texts(dialog);
        // Title and message are adjacent visible TextViews, so texts joins them with a single
        // newline.
        assertTrue(shown, shown.contains("Assinatura Vencida\nSua assinatura está vencida."));
        assertEquals("Ir para login", button(dialog).getText().toString());
        button(dialog).performClick();
        Intent login = waitForStart("the login");
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("Conta vencida. Faça login novamente após a renovação.", login.getStringExtra("logout_reason"));
    }

    @Test
    public void forbiddenTabsAreHidden() throws Exception {
        StandIn.use(app, "AA:BB:CC:DD:EE:13");
        Robolectric.buildActivity(HomeActivity.class).setup();
        SharedPreferences realtime = app.getSharedPreferences("continue_sync_state", Context.MODE_PRIVATE);
        // Waits until the rules timestamp from the server is stored and movies are no longer
        // allowed; the first activity serves only to trigger this fetch.
        StandIn.waitFor("the access rules", () -> realtime.getLong("rules_updated_at", 0L) == 1767225600L
                && !ContentAccessRules.INSTANCE.areMoviesAllowed(app));
        // A second home activity is built after the rules are in place, so its tabs are laid out
        // under them.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals(View.GONE, home.findViewById(R.id.nav_movies).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.nav_series).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.nav_live).getVisibility());
    }

    @Test
    public void generalConfigIsFetchedAndApplied() throws Exception {
        StandIn.use(app, null);
        // The app's start asked before the test gave the panel's address; it asks again as the start does.
        StandIn.finish("sports-general-config");
        // Clearing the stored sync time makes the refresh below treat the config as stale.
        app.getSharedPreferences("remote_general_config", Context.MODE_PRIVATE).edit().remove("sports_config_sync_at").commit();
        RemoteConfigSync.refreshConfigIfStale(app, false);
        // The token is polled until it matches the server's value; the sports URL is then expected
        // to be the server's base URL.
        StandIn.waitFor("the general config", () ->
                RemoteConfigSync.getSportsApiToken(app, false, false).equals("esportes-demo-token"));
        assertEquals(StandIn.SERVER.baseUrl(), RemoteConfigSync.getSportsApiUrl(app, false, true));
    }
}
