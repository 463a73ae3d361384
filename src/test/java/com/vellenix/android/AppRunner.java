/*
 * Drives the app screen by screen inside a single Robolectric test. It first seeds the app_config
 * preferences and, when a MAC is given, a user. It then loops over launch intents: it builds each
 * activity and pumps the main looper until that activity starts another, then dumps the screen's
 * texts and a bitmap before going on. Services the app starts during the wait are created and
 * started in place, because Robolectric records started services without running them.
 */
package com.vellenix.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric, run by the README's start command (not a test): launches the
 * launcher activity, follows each activity the app starts (and runs the services it starts),
 * prints each screen's visible texts and saves a PNG of it under target/screens. The system
 * properties "panel.url", "server.url", "tmdb.url", "br.playlist.url" and "por.playlist.url" point the app at
 * the stand-in server; "device.mac" gives the device its MAC address.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRunner {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // commit writes at once, unlike apply, so the values are stored before the first activity
        // reads them; an unset property is stored as an empty string, and tmdb.url fills both the
        // API key and the image key.
        app.getSharedPreferences("app_config", Application.MODE_PRIVATE).edit()
                .putString("panel_url", System.getProperty("panel.url", ""))
                .putString("server_url", System.getProperty("server.url", ""))
                .putString("tmdb_api_url", System.getProperty("tmdb.url", ""))
                .putString("tmdb_image_url", System.getProperty("tmdb.url", ""))
                .putString("br_playlist_url", System.getProperty("br.playlist.url", ""))
                .putString("por_playlist_url", System.getProperty("por.playlist.url", "")).commit();
        String mac = System.getProperty("device.mac", "");
        // With no MAC no user is written; otherwise replaceUser gets the MAC followed by six empty
        // strings.
        if (!mac.isEmpty()) {
            new UserRepository(app).replaceUser(mac, "", "", "", "", "", "");
        }
        File screens = new File("target/screens");
        screens.mkdirs();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // At most ten screens are visited, and the loop also stops once a screen starts no
        // activity during its wait, because next then stays null.
        for (int screen = 1; intent != null && screen <= 10; screen++) {
            Class<? extends Activity> type =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            Intent next = null;
            // Each screen gets up to 300 ticks, each of 350 ms of looper time plus 30 ms of real
            // sleep: 105 s of simulated time and about 9 s of wall time, which gives background
            // threads time to post their results. The first activity that gets started ends the
            // wait.
            for (int tick = 0; tick < 300 && next == null; tick++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
                Thread.sleep(30);
                next = shadowOf(activity).getNextStartedActivity();
                // One started service is taken per tick and run at once with startCommand(0, 1),
                // which means no flags and start id 1.
                Intent service = shadowOf(app).getNextStartedService();
                if (service != null) {
                    Robolectric.buildService(Class.forName(service.getComponent().getClassName())
                            .asSubclass(Service.class), service).create().startCommand(0, 1);
                }
            }
            System.out.println("== screen " + screen + ": " + type.getSimpleName());
            View root = activity.getWindow().getDecorView();
            printTexts(root);
            // Math.max keeps the bitmap at least 1×1, because createBitmap rejects a zero width or
            // height, which a view that has not been laid out would report.
            Bitmap picture = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                    Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(picture));
            File png = new File(screens, screen + "-" + type.getSimpleName() + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("   (" + png.getPath() + ")");
            // The intent this screen started becomes the next screen to build; null ends the loop.
            intent = next;
        }
    }

    private static void printTexts(View view) {
        // A view that is not shown is skipped together with its whole subtree; isShown also checks
        // the ancestors.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty text falls back to the hint, so an empty input field still prints its
            // prompt; line breaks become " / " so that each view prints on one line.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                System.out.println("   " + shown.toString().replace("\n", " / "));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
