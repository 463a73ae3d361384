/*
 * Drives the settings screen under Robolectric. Each test points StandIn at a device MAC, opens
 * ConfigActivity and waits for the profile sync. It then clicks rows found by the start of their
 * visible text and answers the latest AlertDialog. Results are checked in three places: the iptv
 * and player preferences, the on-screen texts joined into one string, and the device fields and
 * request log held by StandIn.SERVER. Accounts made by newAccount exist only for the MAC they are
 * given, so the tests that edit or wipe an account use MACs of their own.
 */
package com.vellenix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConfigActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The two preference files that the settings write; the tests read them directly rather than
     * through the screen.
     */
    private final SharedPreferences iptv = app.getSharedPreferences("iptv", Context.MODE_PRIVATE);
    private final SharedPreferences player = app.getSharedPreferences("player", Context.MODE_PRIVATE);

    /** An active panel account for the MAC, made on the stand-in for this test alone. */
    private static void newAccount(String mac) {
        // Each pair is a field name and its value for setDevice; the expiry date and the phone
        // number come back on the profile screen in the first test.
        String[][] fields = {{"status", "active"}, {"username", "cliente1"}, {"password", "senha1"},
                {"dns", "{self}"}, {"vencimento", "2031-01-15"}, {"nome_cliente", "Ana Lima"}, {"whatsapp", "5511912345678"}};
        for (String[] field : fields) {
            StandIn.SERVER.setDevice(mac, field[0], field[1]);
        }
    }

    private ConfigActivity openSettings(String mac) throws InterruptedException {
        // The MAC is set before the screen is built, so the screen starts against that MAC's
        // account.
        StandIn.use(app, mac);
        ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        // Setup counts as done only once the locally stored user has a non-empty username, which
        // the panel sync fills in.
        StandIn.waitFor("the profile sync", () -> !new UserRepository(app).getUser().get("username").isEmpty());
        return config;
    }

    private static void collect(View view, List<TextView> into) {
        // Only TextViews that are shown are kept, in depth-first order; buttons and edit fields
        // are TextView subclasses, so they count too.
        if (view instanceof TextView && view.isShown()) {
            into.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), into);
            }
        }
    }

    private static List<TextView> texts(View root) {
        List<TextView> found = new ArrayList<>();
        collect(root, found);
        return found;
    }

    /**
     * Returns the first shown view in tree order whose text starts with the prefix, or null. A
     * prefix also matches longer labels, so tree order decides between them.
     */
    private static TextView text(View root, String start) {
        for (TextView view : texts(root)) {
            if (view.getText().toString().startsWith(start)) {
                return view;
            }
        }
        return null;
    }

    private static String shown(Activity activity) {
        StringBuilder all = new StringBuilder();
        for (TextView view : texts(activity.getWindow().getDecorView())) {
            // Every text is followed by "|", so a check such as "Servidor reserva|CONECTAR|"
            // proves that the two views are adjacent in tree order.
            all.append(view.getText()).append('|');
        }
        return all.toString();
    }

    /** The menu item or row whose text starts with the label. */
    private static View item(Activity activity, String label) {
        View view = text(activity.getWindow().getDecorView(), label);
        assertNotNull(label, view);
        // Climbs to the nearest clickable view, which is the label itself when it is clickable,
        // because the click listener may sit on the row around the text.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        return view;
    }

    private static void click(Activity activity, String label) {
        item(activity, label).performClick();
        // Idling the main looper runs whatever the click posted, so the screen shows the result
        // before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void answerDialog(String input) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // A null input clicks the positive button without touching any field, which suits
        // confirmations; otherwise the first EditText found depth first receives the text.
        if (input != null) {
            find(dialog.getWindow().getDecorView()).setText(input);
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search that returns the first EditText it meets, or null when the tree has none.
     */
    private static EditText find(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void profileShowsThePanelAccountAndSavesNamePhotoAndDeletion() throws Exception {
        String mac = "AA:BB:CC:DD:EE:21";
        newAccount(mac);
        ConfigActivity config = openSettings(mac);
        click(config, "Perfil");
        String screen = shown(config);
        // The expiry is shown as day/month/year, so 2031-01-15 becomes 15/01/2031, in the same
        // text as the MAC.
        assertTrue(screen, screen.contains("Vencimento: 15/01/2031\nMAC: " + mac));
        assertTrue(screen, screen.contains("Nome\nAna Lima") && screen.contains("WhatsApp\n5511912345678"));

        click(config, "Nome");
        answerDialog("Ana Souza");
        // The saved name is checked only after the server holds it; then the local user must match
        // it.
        StandIn.waitFor("the saved name", () -> "Ana Souza".equals(StandIn.SERVER.device(mac).get("nome_cliente")));
        assertEquals("Ana Souza", new UserRepository(app).getUser().get("nome_cliente"));
        // The number is changed on the server alone, so only the refresh can bring 5511900001111
        // onto the screen.
        StandIn.SERVER.setDevice(mac, "whatsapp", "5511900001111");
        click(config, "Atualizar perfil");
        StandIn.waitFor("the refreshed profile", () -> shown(config).contains("WhatsApp\n5511900001111"));
        assertEquals("Perfil sincronizado", ShadowToast.getTextOfLatestToast());

        File picked = new File(app.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The picker's result is a content URI whose stream is registered with the resolver, so
        // the app reads the 200×150 PNG written above.
        Uri document = Uri.parse("content://com.android.providers.media.documents/document/image%3A7");
        shadowOf(app.getContentResolver()).registerInputStream(document, new FileInputStream(picked));
        click(config, "Alterar foto");
        Intent pick = shadowOf(config).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        // The app must ask for ACTION_OPEN_DOCUMENT; the test then hands back the URI as the
        // picked document.
        shadowOf(config).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(document));
        StandIn.waitFor("the upload", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Foto sincronizada"));
        assertTrue(ProfileImageCache.INSTANCE.getImageUrl(app, mac).startsWith(StandIn.SERVER.panelUrl() + "/profile_image/"));
        ArrayList<View> found = new ArrayList<>();
        config.getWindow().getDecorView().findViewsWithText(found, "Foto do perfil", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        ImageView photo = (ImageView) found.get(0);
        // The photo counts as shown once the ImageView holds a bitmap more than 24 pixels wide.
        StandIn.waitFor("the photo on screen", () -> photo.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() > 24);

        click(config, "Apagar foto");
        StandIn.waitFor("the deleted photo", () -> ProfileImageCache.INSTANCE.getProfileImage(app, mac) == null);
        // After deletion the profile fetched from the panel has an empty image URL, so the
        // deletion reached the panel and not just the local cache.
        assertEquals("", ProfileImageCache.INSTANCE.fetchProfile(app, mac).getImageUrl());
    }

    @Test
    public void adultPinNeedsFourDigitsAndPlayerTogglesPersist() throws Exception {
        ConfigActivity config = openSettings("AA:BB:CC:DD:EE:01");
        click(config, "Adultos");
        click(config, "Alterar senha adulto");
        // Three digits are refused with a toast and nothing is stored; four digits are then stored
        // as given.
        answerDialog("123");
        assertEquals("Senha inválida", ShadowToast.getTextOfLatestToast());
        assertFalse(player.contains("adult_pin"));
        click(config, "Alterar senha adulto");
        answerDialog("4321");
        assertEquals("4321", player.getString("adult_pin", ""));
        // The label includes the current state, so this click finds the row only while blocking is
        // on, and it turns blocking off.
        click(config, "Bloqueio adulto: Ativado");
        assertFalse(player.getBoolean("adult_block_enabled", true));

        // Back leaves the adult submenu and returns to the list that holds the Tipo do Player row.
        config.onBackPressed();
        click(config, "Tipo do Player");
        click(config, "Reprodução automática: Ativada");
        click(config, "Tela cheia: Ativada");
        click(config, "Qualidade: HD");
        // The FHD choice must set both q_fhd and quality_fhd and clear both HD keys, as the checks
        // below require.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.getBoolean("q_fhd", false) && player.getBoolean("quality_fhd", false));
        assertFalse(player.getBoolean("q_hd", true) || player.getBoolean("quality_hd", true));

        // A second activity reads the saved values back, which shows the toggles were stored and
        // did not just change labels.
        ConfigActivity again = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        click(again, "Tipo do Player");
        String screen = shown(again);
        assertTrue(screen, screen.contains("Reprodução automática: Desativada") && screen.contains("Tela cheia: Desativada")
                && screen.contains("Qualidade: FHD"));
    }

    @Test
    public void serversListsThePanelServersAndSwitchingDownloadsTheChosenOne() throws Exception {
        ConfigActivity config = openSettings("AA:BB:CC:DD:EE:01");
        click(config, "Servidores");
        // The servers load after the menu opens, so the wait is for the reserve row directly
        // followed by its connect button.
        StandIn.waitFor("the panel servers", () -> shown(config).contains("Servidor reserva|CONECTAR|"));
        assertTrue(shown(config).contains("Servidor principal  •  PRINCIPAL|ATIVO|"));

        click(config, "Servidor reserva");
        // Confirming makes the chosen server the active one with its own account and marks the
        // catalogue as not ready.
        answerDialog(null);
        StandIn.waitFor("the switch", () -> shown(config).contains("PRINCIPAL|CONECTAR|Servidor reserva|ATIVO|"));
        assertEquals("2", ServerRepository.INSTANCE.getActiveServer(app).getId());
        assertEquals("cliente2", iptv.getString("user", ""));
        assertFalse(iptv.getBoolean("cache_pronto", true));
        // The switch only queues the download service; the test runs it itself and then looks for
        // a live-streams request made with the second account's username and password.
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals(M3UCacheService.class.getName(), download.getComponent().getClassName());
        Robolectric.buildService(M3UCacheService.class, download).create().startCommand(0, 1);
        StandIn.waitFor("the new catalogue", () -> iptv.getBoolean("cache_pronto", false));
        assertTrue(StandIn.SERVER.requests().stream().anyMatch(r -> r.contains("username=cliente2&password=senha2&action=get_live_streams")));
    }

    @Test
    public void clearCacheEmptiesTheCachesAndUpdateNowDownloadsAgain() throws Exception {
        ConfigActivity config = openSettings("AA:BB:CC:DD:EE:01");
        // Seeds a finished catalogue with update time 1 and one file in each cache location, so
        // the test can see that Limpar cache empties all of them.
        iptv.edit().putString("host", StandIn.SERVER.baseUrl()).putString("user", "cliente1").putString("pass", "senha1")
                .putBoolean("cache_pronto", true).putLong("last_cache_update", 1L).commit();
        app.getSharedPreferences("home_cache", Context.MODE_PRIVATE).edit().putString("rows", "[]").commit();
        File m3u = new File(app.getFilesDir(), "m3u_cache");
        for (File file : new File[] {new File(app.getCacheDir(), "posters/1.webp"), new File(m3u, "live.m3u"),
                new File(app.getFilesDir(), "cache_home.json"), new File(app.getFilesDir(), "srv_1.json")}) {
            file.getParentFile().mkdirs();
            // createNewFile returns false for a file that already exists; a file left from before
            // would hide whether the clear removed it.
            assertTrue(file.createNewFile());
        }
        click(config, "Limpar cache");
        assertEquals(0, app.getCacheDir().list().length);
        assertEquals(0, m3u.list().length);
        assertFalse(new File(app.getFilesDir(), "cache_home.json").exists() || new File(app.getFilesDir(), "srv_1.json").exists());
        assertTrue(app.getSharedPreferences("home_cache", Context.MODE_PRIVATE).getAll().isEmpty());
        // Clearing also marks the catalogue as not ready, drops the update time and sets
        // force_reload_home.
        assertFalse(iptv.getBoolean("cache_pronto", true) || iptv.contains("last_cache_update"));
        assertTrue(iptv.getBoolean("force_reload_home", false));

        click(config, "Voltar às opções");
        click(config, "Atualizar lista");
        click(config, "Atualizar agora");
        // Atualizar agora only starts the background service and says so on screen; the test runs
        // the queued service itself.
        assertTrue(shown(config).contains("Atualização iniciada em segundo plano."));
        Intent download = shadowOf(app).getNextStartedService();
        Robolectric.buildService(M3UCacheService.class, download).create().startCommand(0, 1);
        StandIn.waitFor("the new catalogue", () -> iptv.getBoolean("cache_pronto", false));
        // The fresh download stores a newer update time, which must be above the seeded 1.
        assertTrue(iptv.getLong("last_cache_update", 0L) > 1L);
    }

    @Test
    public void chosenAutoUpdateIntervalStartsTheRefreshAtAppStart() throws Exception {
        ConfigActivity config = openSettings("AA:BB:CC:DD:EE:01");
        click(config, "Atualizar lista");
        click(config, "Automático a cada 48 horas");
        assertEquals(48, iptv.getInt("db_auto_update_interval_hours", 0));
        long hour = 3_600_000L;
        // An update 30 hours old is inside the 48-hour interval, so startup starts no service; at
        // 49 hours it is past the interval, so startup starts M3UCacheService.
        iptv.edit().putLong("last_cache_update", System.currentTimeMillis() - 30 * hour).commit();
        AppStartup.INSTANCE.init(app);
        assertNull(shadowOf(app).getNextStartedService());
        iptv.edit().putLong("last_cache_update", System.currentTimeMillis() - 49 * hour).commit();
        AppStartup.INSTANCE.init(app);
        assertEquals(M3UCacheService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void logoutWipesTheAccountAndOpensLogin() throws Exception {
        String mac = "AA:BB:CC:DD:EE:22";
        newAccount(mac);
        ConfigActivity config = openSettings(mac);
        iptv.edit().putString("user", "cliente1").commit();
        click(config, "Sair da conta");
        answerDialog(null);
        Intent[] next = new Intent[1];
        // The one-element array keeps the intent the wait found, because getNextStartedActivity
        // removes it from the queue.
        StandIn.waitFor("the login screen", () -> (next[0] = shadowOf(config).getNextStartedActivity()) != null);
        assertEquals(LoginActivity.class.getName(), next[0].getComponent().getClassName());
        // Logout clears the local user, the iptv user entry, the server list and the username held
        // on the server, and then finishes the settings screen.
        assertNull(new UserRepository(app).getUser());
        assertFalse(iptv.contains("user"));
        assertTrue(ServerRepository.INSTANCE.getServers(app).isEmpty());
        assertEquals("", StandIn.SERVER.device(mac).get("username"));
        assertTrue(config.isFinishing());
    }

    @Test
    public void themeChoiceIsKeptAndThePanelPaletteColoursTheScreen() throws Exception {
        // No MAC is given here; the splash screen alone is enough to store the panel's palette in
        // app_theme_remote.
        StandIn.use(app, null);
        Robolectric.buildActivity(SplashActivity.class).setup();
        SharedPreferences palette = app.getSharedPreferences("app_theme_remote", Context.MODE_PRIVATE);
        StandIn.waitFor("the panel palette", () -> "#FFC107".equals(palette.getString("focus_color", "")));

        ConfigActivity config = openSettings("AA:BB:CC:DD:EE:01");
        // The palette's focus colour #FFC107 must show as the stroke of the Perfil row's
        // background, read as ARGB 0xFFFFC107.
        assertEquals(0xFFFFC107, shadowOf((GradientDrawable) item(config, "Perfil").getBackground()).getStrokeColor());
        click(config, "Tema");
        click(config, "Premium roxo");
        assertEquals(ThemePrefs.ThemeMode.MANUAL, ThemePrefs.INSTANCE.getMode(app));
        assertEquals("premium", ThemePrefs.INSTANCE.getThemeName(app));
        // The chosen theme shows its label with Selecionado on the line below.
        assertTrue(shown(config).contains("Premium roxo\nSelecionado"));
        click(config, "Tema automático");
        assertEquals(ThemePrefs.ThemeMode.AUTO, ThemePrefs.INSTANCE.getMode(app));
    }

    @Test
    public void aboutShowsVersionAndLabelAndDownloadsOpens() throws Exception {
        ConfigActivity config = openSettings("AA:BB:CC:DD:EE:01");
        click(config, "Sobre");
        // The version name and code appear together, name first, with the app label on the next
        // line.
        assertTrue(shown(config).contains("Versão: 1.0 (1)\nAplicativo: Vellenix"));
        config.onBackPressed();
        click(config, "Downloads");
        assertEquals(DownloadsActivity.class.getName(), shadowOf(config).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void integrityFooterKeepsTheMenuAndATamperedLabelLocksTheScreen() throws Exception {
        ConfigActivity config = openSettings("AA:BB:CC:DD:EE:01");
        // The footer is found by the label IntegrityCheck gives, and four seconds later the menu
        // must still be there.
        TextView footer = text(config.getWindow().getDecorView(), IntegrityCheck.getBrandLabel());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNotNull(text(config.getWindow().getDecorView(), "Perfil"));
        // Appending one space changes the footer text; within two seconds the screen must show the
        // integrity error first, and back then finishes the activity.
        footer.setText(footer.getText() + " ");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(shown(config).startsWith("Integridade do aplicativo inválida|"));
        config.onBackPressed();
        assertTrue(config.isFinishing());
    }
}
