/*
 * Runs GamePlayerActivity under Robolectric: setup points the app at the panel through StandIn.use
 * and places a one-byte file named as a core in the files directory's cores folder, and open()
 * writes a small ROM file and builds the screen with its path and a system code. frame() reads the
 * emulator view's private bitmap by reflection so tests can compare whole pictures. Tests cover
 * frames changing with a held button, the area disabled on a TV, and the BIOS warning. The
 * controller field keeps the built activity so the @After step can end it.
 */
package com.vellenix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.KeyEvent;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GamePlayerActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Set by open(); all three tests call open, so closeTheScreen always has a controller to end.
     */
    private ActivityController<GamePlayerActivity> controller;

    @Before
    public void pointThePanelAtTheStandInAndInstallACore() throws Exception {
        StandIn.use(app, "AA:BB:CC:DD:EE:01");
        // A Game Boy Advance core where CoreCatalog finds the downloaded ones.
        File cores = new File(app.getFilesDir(), "cores");
        cores.mkdirs();
        Files.write(new File(cores, "mgba_libretro_android.so").toPath(), new byte[] {1});
    }

    @After
    public void closeTheScreen() {
        // Pausing, stopping and destroying finishes the activity's lifecycle before the next test
        // builds another.
        controller.pause().stop().destroy();
    }

    private GamePlayerActivity open(String system) throws Exception {
        // Each call overwrites the same file in the files directory with a short text payload.
        File rom = new File(app.getFilesDir(), "jogo.bin");
        Files.write(rom.toPath(), "Jogo de teste: Corrida no Deserto".getBytes(StandardCharsets.UTF_8));
        Intent intent = new Intent(app, GamePlayerActivity.class)
                .putExtra("rom_path", rom.getPath()).putExtra("system", system);
        controller = Robolectric.buildActivity(GamePlayerActivity.class, intent).setup();
        return controller.get();
    }

    /** The picture the emulator view shows now. */
    private static int[] frame(NativeRetroSurfaceView surface) {
        try {
            // The bitmap field is private, so reflection reads it; if the field were renamed, the
            // AssertionError below fails the test instead of throwing a checked exception.
            Field field = NativeRetroSurfaceView.class.getDeclaredField("bitmap");
            field.setAccessible(true);
            Bitmap bitmap = (Bitmap) field.get(surface);
            // One int per pixel, width × height of them, read with a stride equal to the width so
            // rows lie back to back.
            int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            return pixels;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void aRomShowsFramesFromTheCoreAndAPressedButtonChangesThem() throws Exception {
        GamePlayerActivity screen = open("gba");
        NativeRetroSurfaceView surface = screen.getNativeSurface();
        StandIn.waitFor("the first frame", surface::hasRenderedFrame);
        assertEquals("100%", screen.getPercentView().getText().toString());
        int[] still = frame(surface);
        // Only the alpha byte is checked: the first pixel must be fully opaque, whatever its
        // colour.
        assertEquals(0xFF000000, still[0] & 0xFF000000);

        // Both waits compare against the still frame captured before the press: holding right must
        // change the picture, and releasing it must bring back exactly the same pixels.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        StandIn.waitFor("a frame with the button pressed", () -> !Arrays.equals(still, frame(surface)));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        StandIn.waitFor("the frame with the button released", () -> Arrays.equals(still, frame(surface)));
    }

    @Test
    public void theAreaDisabledByThePanelShowsItsMessageAndRunsNothing() throws Exception {
        // On a TV: the stand-in panel's data disables the retro area there.
        shadowOf(app.getPackageManager()).setSystemFeature("android.software.leanback", true);
        GamePlayerActivity screen = open("gba");
        StandIn.waitFor("the panel's message", () -> screen.getStatusView().getText().toString()
                .equals("Jogos Retro desativados pelo painel para TV."));
        // A short pause after the message gives any core that did start time to draw, so the false
        // below means nothing ran rather than not yet.
        Thread.sleep(200);
        assertFalse(screen.getNativeSurface().hasRenderedFrame());
        // Disabling must also stop the screen from creating its retro_system folder.
        assertFalse(new File(app.getFilesDir(), "retro_system").exists());
    }

    @Test
    public void aSystemWithoutItsBiosGetsTheWarning() throws Exception {
        // For ps1 no BIOS sits in the external Download/BIOS folder, so the toast is expected and
        // its text names that folder as built from getExternalFilesDir.
        open("ps1");
        StandIn.waitFor("the BIOS warning", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("PS1 está usando BIOS HLE. Para melhor compatibilidade, você pode colocar uma BIOS própria "
                + "compatível em " + new File(app.getExternalFilesDir("Download"), "BIOS") + ".",
                ShadowToast.getTextOfLatestToast());
    }
}
