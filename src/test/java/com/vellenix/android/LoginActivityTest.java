/*
 * Walks the login screen through activation by MAC, a pairing code, a pasted server address, wrong
 * credentials and guest entry, each with its own MAC, against the StandIn server. openLogin points
 * StandIn at a MAC before the activity is created, and the shadow's started intents show which
 * screen comes next. runSplashDownload plays the following step: it builds SplashActivity, runs
 * the M3UCacheService the splash asks for and returns where the splash sends the user. Results are
 * checked in the iptv preferences, the repositories and, through count, the catalogue database
 * tables.
 */
package com.vellenix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The iptv preferences, where a login stores user, pass and host; several tests read them
     * after the login.
     */
    private final SharedPreferences iptv = app.getSharedPreferences("iptv", Context.MODE_PRIVATE);

    private LoginActivity openLogin(String mac, Intent intent) {
        // StandIn.use must come before setup, since the activity shows the MAC it finds when it is
        // created.
        StandIn.use(app, mac);
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    private static String statusOf(LoginActivity login) {
        return login.<TextView>findViewById(R.id.login_status).getText().toString();
    }

    private static Intent waitForStart(LoginActivity login, String what) throws InterruptedException {
        Intent[] started = new Intent[1];
        // getNextStartedActivity hands each intent back only once, so the value is stored on the
        // same check that finds it.
        StandIn.waitFor(what, () -> (started[0] = shadowOf(login).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Runs the catalogue download that the splash asked for, as the service would. */
    private Intent runSplashDownload() throws InterruptedException {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash starts the download as a service rather than an activity; the assert checks
        // that it is M3UCacheService before running it.
        Intent service = shadowOf(splash).getNextStartedService();
        assertEquals(M3UCacheService.class.getName(), service.getComponent().getClassName());
        // Calls create, then startCommand with flags 0 and start id 1, as the system would deliver
        // one start.
        Robolectric.buildService(M3UCacheService.class, service).create().startCommand(0, 1);
        Intent[] started = new Intent[1];
        StandIn.waitFor("the splash to leave", () -> {
            // Each check moves the main looper clock on by 350 ms so the splash's delayed move to
            // the next screen can run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
            return (started[0] = shadowOf(splash).getNextStartedActivity()) != null;
        });
        return started[0];
    }

    private long count(String sql) {
        // Runs a query that yields one number; moveToFirst puts the cursor on its only row, column
        // 0 is read, and try-with-resources closes the cursor.
        try (Cursor cursor = new CatalogDatabaseHelper(app).openDatabase().rawQuery(sql, null)) {
            cursor.moveToFirst();
            return cursor.getLong(0);
        }
    }

    @Test
    public void activationByMacSavesTheAccountAndTheSplashDownloadsTheCatalogue() throws Exception {
        LoginActivity login = openLogin("AA:BB:CC:DD:EE:01", new Intent());
        assertEquals("MAC: AA:BB:CC:DD:EE:01", login.<TextView>findViewById(R.id.login_mac).getText().toString());
        login.findViewById(R.id.login_activate).performClick();
        // Activation ends by starting SplashActivity; only then are the account, host, servers and
        // session checked.
        Intent next = waitForStart(login, "activation");
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Maria Souza", new UserRepository(app).getUser().get("nome_cliente"));
        assertEquals("cliente1", iptv.getString("user", ""));
        assertEquals(StandIn.SERVER.baseUrl(), iptv.getString("host", ""));
        // The activation response gave two servers, and ServerRepository keeps both.
        assertEquals(2, ServerRepository.INSTANCE.getServers(app).size());
        assertTrue(SessionStore.INSTANCE.getSession(app).getSessionToken().startsWith("tok-"));

        next = runSplashDownload();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        // Counts of the catalogue the StandIn server serves for this account, table by table;
        // Esportes has three live channels.
        assertEquals(6, count("SELECT COUNT(*) FROM live"));
        assertEquals(31, count("SELECT COUNT(*) FROM movies"));
        assertEquals(5, count("SELECT COUNT(*) FROM series"));
        assertEquals(18, count("SELECT COUNT(*) FROM episodes"));
        assertEquals(3, count("SELECT COUNT(*) FROM movie_category_counts"));
        assertEquals(3, count("SELECT total FROM live_category_counts WHERE category='Esportes'"));
        // The cache must be valid for the same host, user and password that activation saved.
        assertTrue(CatalogCache.INSTANCE.isCacheValid(app, iptv.getString("host", ""), "cliente1", "senha1", true));
    }

    @Test
    public void unknownOrBlockedMacStaysOnLoginAndSaysWhy() throws Exception {
        // The MAC ending 99 is refused as unregistered and the one ending 02 as blocked; the
        // blocked one starts no other screen and saves no host.
        LoginActivity login = openLogin("AA:BB:CC:DD:EE:99", new Intent());
        login.findViewById(R.id.login_activate).performClick();
        StandIn.waitFor("the refusal", () -> statusOf(login).contains("não cadastrado"));

        LoginActivity blocked = openLogin("AA:BB:CC:DD:EE:02", new Intent());
        blocked.findViewById(R.id.login_activate).performClick();
        StandIn.waitFor("the refusal", () -> statusOf(blocked).equals("Dispositivo bloqueado pelo revendedor"));
        assertEquals(null, shadowOf(blocked).getNextStartedActivity());
        assertEquals("", iptv.getString("host", ""));
    }

    @Test
    public void claimedPairingCodeCompletesTheLogin() throws Exception {
        String mac = "AA:BB:CC:DD:EE:03";
        // The controller is built before StandIn.use and set up after it, so the activity is still
        // created with this MAC.
        ActivityController<LoginActivity> controller =
                Robolectric.buildActivity(LoginActivity.class, new Intent());
        StandIn.use(app, mac);
        LoginActivity login = controller.setup().get();
        TextView code = login.findViewById(R.id.login_pairing_code);
        // The pairing code is six digits and comes with a QR image that must hold a bitmap.
        StandIn.waitFor("the pairing code", () -> code.getText().toString().matches("Código de ativação: \\d{6}"));
        assertNotNull(((BitmapDrawable) login.<ImageView>findViewById(R.id.login_pairing_qr).getDrawable()).getBitmap());

        // Fills in this MAC's record on the server and marks it active; the loop below moves the
        // clock on 3 s per check so the screen's timed work can see the change.
        StandIn.SERVER.setDevice(mac, "username", "cliente2");
        StandIn.SERVER.setDevice(mac, "password", "senha2");
        StandIn.SERVER.setDevice(mac, "dns", "{self}");
        StandIn.SERVER.setDevice(mac, "status", "active");
        Intent[] started = new Intent[1];
        StandIn.waitFor("the claimed code", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            return (started[0] = shadowOf(login).getNextStartedActivity()) != null;
        });
        assertEquals(SplashActivity.class.getName(), started[0].getComponent().getClassName());
        assertEquals("cliente2", iptv.getString("user", ""));
        // StandIn.SERVER is a static shared by every test, so the record is set back to waiting.
        StandIn.SERVER.setDevice(mac, "status", "waiting");
    }

    @Test
    public void wrongXtreamPasswordReturnsToLoginWithTheError() throws Exception {
        LoginActivity login = openLogin("AA:BB:CC:DD:EE:04", new Intent());
        login.findViewById(R.id.login_activate).performClick();
        // Activation itself succeeds for this MAC; the wrong Xtream password only shows when the
        // splash downloads.
        waitForStart(login, "activation");
        Intent next = runSplashDownload();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The intent back to login carries the error, which the new login screen shows; nothing
        // was written to the movies table.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        assertEquals("Usuário ou senha inválidos no servidor IPTV", statusOf(again));
        assertEquals(0, count("SELECT COUNT(*) FROM movies"));
    }

    @Test
    public void pastedServerAddressLogsInAndDownloads() throws Exception {
        LoginActivity login = openLogin("AA:BB:CC:DD:EE:07", new Intent());
        // A full get.php link in the server field is split into the host and the username and
        // password from its query.
        login.<EditText>findViewById(R.id.login_server).setText(
                StandIn.SERVER.baseUrl() + "/get.php?username=cliente1&password=senha1&type=m3u_plus");
        login.findViewById(R.id.login_enter).performClick();
        waitForStart(login, "the server login");
        assertEquals(StandIn.SERVER.baseUrl(), iptv.getString("host", ""));
        assertEquals("senha1", iptv.getString("pass", ""));
        // The splash download for those credentials then reaches HomeActivity and fills in the six
        // live channels.
        assertEquals(HomeActivity.class.getName(), runSplashDownload().getComponent().getClassName());
        assertEquals(6, count("SELECT COUNT(*) FROM live"));

        // The same screen with a wrong password must show the refusal instead of starting
        // anything.
        login.<EditText>findViewById(R.id.login_server).setText(StandIn.SERVER.baseUrl());
        login.<EditText>findViewById(R.id.login_user).setText("cliente1");
        login.<EditText>findViewById(R.id.login_pass).setText("errada");
        login.findViewById(R.id.login_enter).performClick();
        StandIn.waitFor("the refusal", () -> statusOf(login).startsWith("Não foi possível entrar"));
    }

    @Test
    public void guestEntrySetsGuestModeAndOpensHome() {
        // The logout_reason extra is shown as the status when the screen opens.
        LoginActivity login = openLogin("AA:BB:CC:DD:EE:08", new Intent().putExtra("logout_reason", "Sessão encerrada"));
        assertEquals("Sessão encerrada", statusOf(login));
        login.findViewById(R.id.login_guest).performClick();
        // Guest mode is set by the click itself, with no wait.
        assertTrue(GuestAccess.isGuestMode(app));
        Intent splash = shadowOf(login).getNextStartedActivity();
        SplashActivity screen = Robolectric.buildActivity(SplashActivity.class, splash).setup().get();
        // Running the queued main-looper work lets the splash move on, and for a guest it goes to
        // HomeActivity.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
