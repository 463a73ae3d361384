/*
 * Runnable that refreshes an auto-closing message dialog's countdown text and progress bar about
 * every 100 ms on the handler it is given. When time runs out, it passes the saved prefs, token,
 * activity, mac, message id and dialog to RemoteMessageManager.acknowledge, which stores the
 * token, queues the acknowledgement and dismisses the dialog.
 */
package com.vellenix.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.widget.ProgressBar;
import android.widget.TextView;

import kotlin.ranges.RangesKt;

public final class CountdownTick implements Runnable {
    final long startTime;
    final long durationMillis;
    final TextView messageView;
    final TextView countdownView;
    final ProgressBar progressBar;
    final android.os.Handler handler;
    final SharedPreferences preferences;
    final String messageToken;
    final Activity activity;
    final String mac;
    final String messageId;
    final Dialog dialog;

    CountdownTick(long startTime, long durationMillis, TextView messageView, TextView countdownView, ProgressBar progressBar, android.os.Handler handler, SharedPreferences preferences, String messageToken, Activity activity, String mac, String messageId, Dialog dialog) {
        this.startTime = startTime;
        this.durationMillis = durationMillis;
        this.messageView = messageView;
        this.countdownView = countdownView;
        this.progressBar = progressBar;
        this.handler = handler;
        this.preferences = preferences;
        this.messageToken = messageToken;
        this.activity = activity;
        this.mac = mac;
        this.messageId = messageId;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        // Elapsed time is clamped at zero so a clock set backwards cannot push the remaining time
        // above the full duration.
        long elapsed = RangesKt.coerceAtLeast(System.currentTimeMillis() - this.startTime, 0L);
        long remainingMillis = RangesKt.coerceAtLeast(this.durationMillis - elapsed, 0L);
        // Rounds up so the label never reads 0s while time is left: with 5000 ms total and 3800 ms
        // remaining, 3.8 becomes 4s.
        int remainingSeconds = RangesKt.coerceAtLeast((int) Math.ceil(remainingMillis / 1000.0d), 0);
        this.messageView.setText("Esta mensagem fecha sozinha em " + remainingSeconds + "s");
        this.countdownView.setText(remainingSeconds + "s");
        // Progress is in milliseconds, matching the bar maximum of seconds times 1000 that
        // RemoteMessageManager sets.
        this.progressBar.setProgress(RangesKt.coerceAtLeast((int) remainingMillis, 0));
        if (remainingMillis <= 0) {
            RemoteMessageManager.acknowledge(this.preferences, this.messageToken, this.activity, this.mac, this.messageId, this.dialog);
        } else {
            // Reposts itself; the loop stops once remaining time reaches zero or the dialog's
            // dismiss listener clears the handler's callbacks.
            this.handler.postDelayed(this, 100L);
        }
    }
}
