/*
 * Runs the remote palette update as a no-argument Kotlin function that refresh hands to a worker
 * thread: invoke calls fetchAndApply, which fetches the palette through ViewStyler, stops on null,
 * stores it, then posts the view update to the main looper.
 */
package com.vellenix.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class ApplyPaletteTask extends Lambda implements Function0 {
    final Activity activity;

    ApplyPaletteTask(Activity activity) {
        super(0);
        this.activity = activity;
    }

    @Override
    public Object invoke() {
        fetchAndApply();
        return Unit.INSTANCE;
    }

    // Fetches the remote palette, stores it and applies it on the main thread.
    public final void fetchAndApply() {
        ViewStyler.Palette remotePalette = ViewStyler.fetchPalette(ViewStyler.instance);
        if (remotePalette == null) {
            return;
        }
        Activity activity = this.activity;
        ViewStyler.storePalette(ViewStyler.instance, activity, remotePalette);
        // Android views may only be changed on the main thread, so the apply step is posted there
        // while the fetch and store stay on the worker.
        new Handler(Looper.getMainLooper()).post(() -> {
            applyOnMain(activity, remotePalette);
        });
    }
    
    private static final void applyOnMain(Activity act, ViewStyler.Palette palette) {
        ViewStyler.applyPaletteToActivity(ViewStyler.instance, act, palette);
    }
}
