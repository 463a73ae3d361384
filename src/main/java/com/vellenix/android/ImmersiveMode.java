/*
 * Switches an activity window between immersive fullscreen for player screens and ordinary visible
 * system bars for all other screens. applyForActivity chooses a path by the activity's simple
 * class name; enterFullscreen always takes the immersive path. Both paths return early on a null
 * window, swallow any Throwable, and on API 30+ also drive the WindowInsetsController alongside
 * the older flag calls.
 */
package com.vellenix.android;

import android.app.Activity;
import android.os.Build;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import java.util.Set;

import kotlin.collections.SetsKt;

public final class ImmersiveMode {

    public static final ImmersiveMode INSTANCE = new ImmersiveMode();
    private static final Set playerActivities;

    static {
        // Matching is on the simple class name only, so a subclass with a different simple name
        // gets the restore path.
        playerActivities = SetsKt.setOf(new String[]{"PlayerActivity", "PlayerActivityTv", "SeriesPlayerActivity"});
    }

    private ImmersiveMode() {}

    public final void applyForActivity(Activity activity) {
        String simpleName = activity.getClass().getSimpleName();
        if (playerActivities.contains(simpleName)) {
            applyImmersiveWindow(activity.getWindow());
        } else {
            restoreSystemBars(activity.getWindow());
        }
    }

    public final void enterFullscreen(Activity activity) {
        applyImmersiveWindow(activity.getWindow());
    }

    /**
     * Undoes the immersive settings: it clears the fullscreen flag and visibility bits, paints
     * both bars opaque, and shows them again on API 30+. It also drops any visibility-change
     * listener on the decor view.
     */
    private final void restoreSystemBars(Window window) {
        if (window == null) return;
        try {
            window.clearFlags(1024);
            window.getDecorView().setSystemUiVisibility(0);
            window.setStatusBarColor(-16777216);
            window.setNavigationBarColor(-16777216);
            if (Build.VERSION.SDK_INT >= 30) {
                window.setDecorFitsSystemWindows(true);
                WindowInsetsController insetsController = window.getInsetsController();
                if (insetsController != null) {
                    insetsController.show(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                }
            }
            window.getDecorView().setOnSystemUiVisibilityChangeListener(null);
        } catch (Throwable ignored) {}
    }

    public final void applyImmersiveWindow(Window window) {
        if (window == null) return;
        try {
            window.addFlags(128);
            window.setFlags(1024, 1024);
            window.getDecorView().setSystemUiVisibility(5894);
            window.setStatusBarColor(0);
            window.setNavigationBarColor(0);
            // The cutout mode is set through a helper only on API 28 and later, and the attributes
            // are written back so the change takes effect.
            if (Build.VERSION.SDK_INT >= 28) {
                WindowManager.LayoutParams params = window.getAttributes();
                DisplayCutoutHelper.setDisplayCutoutMode(params, 1);
                window.setAttributes(params);
            }
            if (Build.VERSION.SDK_INT >= 30) {
                window.setDecorFitsSystemWindows(false);
                WindowInsetsController insetsController = window.getInsetsController();
                if (insetsController != null) {
                    insetsController.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                    // Hidden bars come back briefly on a swipe and then hide again, so the player
                    // keeps the full screen.
                    insetsController.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                }
            }
        } catch (Throwable ignored) {}
    }
}
