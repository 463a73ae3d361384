/*
 * No-argument Kotlin function that, when invoked, animates a media route button to the captured
 * scale over 160 ms, sets its elevation and removes a child frame from its parent. Each of the
 * three steps has its own catch, so one failing step does not stop the others. The constructor
 * captures every value, and invoke returns Unit.
 */
package com.vellenix.android;

import android.widget.FrameLayout;

import androidx.mediarouter.app.MediaRouteButton;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class HomeActivityCastAnimator extends Lambda implements Function0 {
    final MediaRouteButton button;
    final float elevation;
    final FrameLayout child;
    final FrameLayout parent;
    final float scaleX;
    final float scaleY;

    HomeActivityCastAnimator(MediaRouteButton button, float scaleX, float scaleY, float elevation, FrameLayout parent, FrameLayout child) {
        super(0);
        this.button = button;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.elevation = elevation;
        this.parent = parent;
        this.child = child;
    }

    @Override
    public Object invoke() {
        animate();
        return Unit.INSTANCE;
    }

    public final void animate() {
        try {
            this.button.animate().scaleX(this.scaleX).scaleY(this.scaleY).setDuration(160L).start();
        } catch (Throwable ignored) {
        }
        try {
            this.button.setElevation(this.elevation);
        } catch (Throwable ignored) {
        }
        try {
            this.parent.removeView(this.child);
        } catch (Throwable ignored) {
        }
    }
}
