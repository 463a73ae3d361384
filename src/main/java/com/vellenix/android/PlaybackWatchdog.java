package com.vellenix.android;

import android.os.SystemClock;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

/**
 * The series player's stall watchdog, run every second while its generation is current: it notes
 * when the position last moved, adds up the time spent buffering, and after 15 s stuck while it
 * should play it prepares the player again at the same position.
 */
final class PlaybackWatchdog implements Runnable {
    private static final long INTERVAL_MS = 1000L;
    private static final long STALL_MS = 15000L;

    private final int generation;
    private final SeriesPlayerActivity activity;
    private long lastPosition = -1L;

    PlaybackWatchdog(int generation, SeriesPlayerActivity activity) {
        this.generation = generation;
        this.activity = activity;
    }

    @Override
    public void run() {
        ExoPlayer player = SeriesPlayerActivity.getPlayer(activity);
        if (SeriesPlayerActivity.getGeneration(activity) != generation || player == null) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        long position = player.getCurrentPosition();
        if (position != lastPosition) {
            lastPosition = position;
            SeriesPlayerActivity.setLastUpdateMs(activity, now);
        } else if (player.getPlayWhenReady() && player.getPlaybackState() == Player.STATE_BUFFERING) {
            SeriesPlayerActivity.setBufferedMs(activity, SeriesPlayerActivity.getBufferedMs(activity) + INTERVAL_MS);
            if (now - SeriesPlayerActivity.getLastUpdateMs(activity) > STALL_MS) {
                player.seekTo(position);
                player.prepare();
                SeriesPlayerActivity.setLastUpdateMs(activity, now);
            }
        }
        SeriesPlayerActivity.getWatchdogHandler(activity).postDelayed(this, INTERVAL_MS);
    }
}
