/*
 * Plays a series episode by episode on a TV-style screen. The intent supplies a playlist of stream
 * URLs with parallel titles, and episodeIndex selects the entry. Each load runs a blocking panel
 * lookup on a worker thread that may rewrite the stream host. startEpisode then feeds ExoPlayer on
 * the main thread, resuming from the position stored in SharedPreferences under the resolved URL.
 * Three main-looper loops share state: a 900 ms progress poller updates the bar and saves
 * progress, a 10 s loop posts playback reports, and a delayed runnable hides the controls once
 * idle. onDestroy stops the loops, saves once more and releases the player.
 */
package com.vellenix.android;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.ui.PlayerView;

import com.bumptech.glide.Glide;

import java.net.URLEncoder;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.concurrent.ThreadsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.text.Regex;
import kotlin.text.RegexOption;
import kotlin.text.StringsKt;

public final class SeriesPlayerActivity extends Activity {

    private ExoPlayer player;
    private PlayerView playerView;
    private ImageView imgLoading;
    private TextView txtTitle;
    /**
     * Parallel to titles by index; titles may be shorter, so lookups into it use getOrNull and
     * fall back.
     */
    private ArrayList<String> playlist;
    private ArrayList<String> titles;
    /**
     * Position in playlist of the episode loading or playing; loadEpisode calls playlist.get with
     * it, so it must stay within the playlist's bounds.
     */
    private int episodeIndex;

    private SharedPreferences prefs;

    /**
     * Runs the 900 ms progress loop; these handlers all use the main looper, so the work posted to
     * them can touch views.
     */
    private final Handler progressHandler =
            new Handler(Looper.getMainLooper());

    private final Handler saveHandler =
            new Handler(Looper.getMainLooper());

    private final Handler controlsHandler =
            new Handler(Looper.getMainLooper());

    private String serieName = "";
    private String serieLookupName = "";
    private String coverUrl = "";
    private String backdropUrl = "";

    /**
     * Season and episode numbers from the intent; -1 or 0 means unknown, which skips watched
     * marking and shows "?" in the bar.
     */
    private int season = -1;
    private int episode = -1;
    private String episodeTitle = "";

    private ImageView imgLoadingBackdrop;
    private View loadingBackdropScrim;
    private View loadingContentPanel;
    /**
     * True once hideLoading has faded the full overlay for the current load; resetLoadingScreen
     * clears it so the next episode fades again.
     */
    private boolean loadingShown = false;

    private ImageButton btnPlayPause;
    private ImageButton btnRewind15;
    private ImageButton btnForward15;
    private ImageButton btnBack;
    private ImageButton btnForward;
    private ImageButton btnFavorite;
    private ImageButton btnSubtitle;
    private ImageButton btnTopBack;

    private LinearLayout barraPlayer;
    private SeekBar seekBar;
    private TextView txtCurrentTime;
    private TextView txtTotalTime;

    private ImageView imgCoverBarra;
    private TextView txtSerieNomeBarra;
    private TextView txtEpisodioBarra;

    private IptvRepository iptvRepo;

    private boolean controlsVisible = false;
    private boolean subtitlesEnabled = false;

    private DefaultTrackSelector trackSelector;

    private Runnable hideRunnable;

    /**
     * Elapsed-realtime deadline; until it passes, the auto-hide keeps re-checking instead of
     * hiding the bar. extendControlsTimeout only ever pushes it later.
     */
    private long controlsVisibleUntilMs = 0;
    /**
     * Set while the seek bar is being dragged; it blocks auto-hide regardless of the deadline.
     */
    private boolean seeking = false;

    private final com.bumptech.glide.request.RequestOptions IMAGE_OPTIONS = new com.bumptech.glide.request.RequestOptions()
            .transform(new RoundedCorners(24))
            .dontAnimate()
            .disallowHardwareConfig();

    /**
     * Throttle state for saveProgress: the time and position of the last write. A position of -1
     * means nothing has been saved yet for this episode, so the next tick writes.
     */
    private long lastSaveMs = 0;
    private long lastSavedPosMs = -1;
    private long lastUpdateMs = 0;

    /**
     * Read and written by helpers in the package through the static accessors at the end of the
     * class.
     */
    private long startTimeMs = 0L;
    private long bufferedMs = 0L;
    /**
     * Incremented by initPlayer and onDestroy. The value current at post time goes to
     * PlaybackWatchdog, so after a change the current value differs from the one it holds.
     */
    private int generation = 0;

    private final Handler watchdogHandler =
            new Handler(Looper.getMainLooper());

    /**
     * Shared by the poster lookup, the stream host lookup and PlaybackReportTask; each use is a
     * blocking call made off the main thread.
     */
    private final OkHttpClient HTTP = new OkHttpClient.Builder()
            .connectTimeout(7L, TimeUnit.SECONDS)
            .readTimeout(10L, TimeUnit.SECONDS)
            .build();

    /**
     * Series-level keys recording where the viewer stopped; all use the same seriesKey suffix, so
     * a series keeps one set of entries.
     */
    private String seasonKey() {
        return "series_last_season_" + seriesKey();
    }

    private String seasonNumKey() {
        return "series_last_seasonnum_" + seriesKey();
    }

    private String episodeNumKey() {
        return "series_last_episodenum_" + seriesKey();
    }

    private String indexKey() {
        return "series_last_index_" + seriesKey();
    }

    private String urlKey() {
        return "series_last_url_" + seriesKey();
    }

    /**
     * Builds the suffix from the trimmed name with accents stripped and lowercased, then takes its
     * hashCode in decimal. For example, " Café " and "cafe" both reduce to "cafe" and so share
     * keys.
     */
    private String seriesKey() {
        String base = StringsKt.trim(serieName).toString();
        base = Normalizer.normalize(base, Normalizer.Form.NFD)
                .replaceAll("\\p{InCombiningDiacriticalMarks}+", "")
                .toLowerCase(Locale.ROOT);
        return String.valueOf(base.hashCode());
    }

    /**
     * Marks the episode as watched in the repository, and is skipped when the season or episode is
     * unknown. The lookup name is marked first. The display name is marked too when it is
     * non-blank and differs, so either spelling finds the mark. Failures are ignored.
     */
    private void saveWatchedProgress() {
        if (season <= 0 || episode <= 0) return;

        try {
            String lookup = serieLookupName;
            if (StringsKt.isBlank(lookup)) lookup = serieName;

            iptvRepo.markEpisodeWatched(lookup, season, episode);
            if (!StringsKt.isBlank(serieName) && !Intrinsics.areEqual(serieName, lookup)) {
                iptvRepo.markEpisodeWatched(serieName, season, episode);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Records the episode under key as finished: the done flag is set, and the resume position is
     * cleared to 0 so a later start begins at the top. The duration is kept, taken live from the
     * player if present, else from the stored value, and never negative. It then updates the
     * watched mark and the series' last-watched entries.
     */
    private void markSeriesDone(String key) {
        long dur = 0;

        try {
            if (player != null) {
                dur = player.getDuration();
            } else {
                dur = prefs.getLong("series_dur_" + key, 0L);
            }
        } catch (Exception ignored) {
        }

        prefs.edit()
                .putBoolean("series_done_" + key, true)
                .putLong("series_pos_" + key, 0L)
                .putLong("series_dur_" + key, Math.max(dur, 0L))
                .apply();

        saveWatchedProgress();
        saveLastWatched(key);
    }

    /**
     * Immediate save used after seeks, a pause and lifecycle events, without the throttle of
     * saveProgress. Positions at or past 97% count as finished: with a 1,000,000 ms duration,
     * 970,000 ms or later stores done and position 0. Earlier positions store the position and
     * clear the done flag, so seeking back re-opens a finished episode.
     */
    private void savePosition() {

        // Keyed by currentUrl, the resolved stream set in startEpisode, not the raw playlist
        // entry.
        String key = currentUrl;

        if (player == null) return;

        long pos = player.getCurrentPosition();

        long dur = player != null ? player.getDuration() : 0;

        boolean quaseFim =
                dur > 0 &&
                        pos >= dur * 97 / 100;

        // The sync call receives 0 for a finished episode, matching the stored position.
        long syncPos = quaseFim ? 0 : pos;

        if (quaseFim) {
            prefs.edit()
                    .putBoolean("series_done_" + key, true)
                    .putLong("series_pos_" + key, 0L)
                    .putLong("series_dur_" + key, dur)
                    .apply();

            saveWatchedProgress();
        } else {
            prefs.edit()
                    .putLong("series_pos_" + key, pos)
                    .putLong("series_dur_" + key, dur)
                    .putBoolean("series_done_" + key, false)
                    .apply();
        }

        saveLastWatched(key);

        try {

            ContinueSyncChecker.onSyncDetailsDefault(
                    ContinueSyncChecker.instance,
                    this,
                    "series",
                    serieName,
                    coverUrl,
                    key,
                    "",
                    syncPos,
                    Math.max(dur, 0L),
                    null,
                    null,
                    getEpisodeTitle(),
                    0,
                    0,
                    6912,
                    null
            );

        } catch (Exception ignored) {
        }
    }

    /**
     * Saves which episode of the series was last opened. The season key keeps its previous value
     * when the current season is unknown. The season-number and episode-number keys take the
     * current values as they are, -1 included.
     */
    private void saveLastWatched(String url) {

        prefs.edit()
                .putString(urlKey(), url)
                .putInt(
                        seasonKey(),
                        season > 0
                                ? season
                                : prefs.getInt(
                                seasonKey(),
                                -1
                        )
                )
                .putInt(
                        seasonNumKey(),
                        season
                )
                .putInt(
                        episodeNumKey(),
                        episode
                )
                .putInt(
                        indexKey(),
                        episodeIndex
                )
                .apply();
    }

    /**
     * Throttled save, called from the progress poller on each 900 ms tick when the duration is
     * known. It does nothing once the episode is marked done. A tick at 97% or more marks the
     * episode done instead: dur 2,400,000 and pos 2,328,000 give pct 97.
     */
    private void saveProgress(long pos, long dur) {

        String key = currentUrl;

        long now =
                SystemClock.elapsedRealtime();

        if (prefs.getBoolean(
                "series_done_" + key,
                false
        )) return;

        if (dur > 0) {

            prefs.edit()
                    .putLong(
                            "series_dur_" + key,
                            dur
                    )
                    .apply();
        }

        if (dur > 0) {

            int pct =
                    (int) (pos * 100L / dur);

            if (pct >= 97) {

                markSeriesDone(key);

                return;
            }
        }

        // Skips the write when the position moved less than 1200 ms and less than 2000 ms have
        // passed since the last one. During playback, a tick 900 ms after a save is skipped and
        // the next, 1800 ms in, writes. While paused, every third tick writes, once 2000 ms have
        // passed.
        if (lastSavedPosMs >= 0) {

            long delta = Math.abs(pos - lastSavedPosMs);

            if (delta < 1200 &&
                    (now - lastSaveMs) < 2000) {
                return;
            }
        }

        lastSavedPosMs = pos;
        lastSaveMs = now;

        prefs.edit()
                .putLong(
                        "series_pos_" + key,
                        pos
                )
                .putBoolean(
                        "series_done_" + key,
                        false
                )
                .apply();

        saveLastWatched(key);

        try {

            long finalPos =
                    dur > 0 &&
                            pos >= dur * 97 / 100
                            ? 0
                            : pos;

            ContinueSyncChecker.onSyncDetailsDefault(
                    ContinueSyncChecker.instance,
                    this,
                    "series",
                    serieName,
                    coverUrl,
                    key,
                    "",
                    finalPos,
                    dur,
                    null,
                    null,
                    null,
                    0,
                    0,
                    7936,
                    null
            );

        } catch (Exception ignored) {
        }
    }

    /**
     * Builds a form describing the current playback and posts it on a new thread through
     * PlaybackReportTask. It returns without sending when there is no stored user, no mac, or no
     * playlist entry at episodeIndex. content_url is the playlist entry, not the resolved
     * currentUrl; with no player, position and duration are sent as "0".
     */
    private void sendPlaybackReport() {

        Map<String, String> u =
                new UserRepository(this).getUser();

        if (u == null) return;

        String mac = u.get("mac");

        if (mac == null) return;

        String stream =
                CollectionsKt.getOrNull(playlist, episodeIndex);

        if (stream == null) return;

        FormBody body = new FormBody.Builder()
                .add("mac", mac)
                .add("content_type", "series")
                .add("content_title", serieName)
                .add("content_logo", coverUrl)
                .add("content_url", stream)
                .add("position_ms", player != null ? String.valueOf(player.getCurrentPosition()) : "0")
                .add("duration_ms", player != null ? String.valueOf(player.getDuration()) : "0")
                .add("is_playing", player != null && player.isPlaying() ? "1" : "0")
                .add("app_screen", "SeriesPlayerActivity")
                .add("app_version", "1.0")
                .add("device_type", DeviceTypeDetector.getDeviceType(this))
                .build();

        // Starts a non-daemon thread at once with the default name and priority, keeping the
        // network call off the main thread.
        ThreadsKt.thread(true, false, null, null, -1, new PlaybackReportTask(body, this));
    }

    /**
     * True when focus is on one of the bar controls. dispatchKeyEvent uses it to decide whether
     * ENTER acts on the focused control or only moves focus to play/pause.
     */
    private boolean isControlFocused() {
        View v = getCurrentFocus();
        if (v == null) return false;
        return v == btnPlayPause || v == btnRewind15 || v == btnForward15 || v == btnBack || v == btnForward || v == btnFavorite || v == seekBar || v == btnTopBack;
    }

    /**
     * Auto-hide is allowed only when no seek-bar drag is in progress and the visibility deadline
     * has passed.
     */
    private boolean canAutoHideControls() {
        long now = SystemClock.elapsedRealtime();
        if (seeking) {
            return false;
        }
        return now >= controlsVisibleUntilMs;
    }

    /**
     * Moves the deadline to now plus ms, but never earlier than the current one. After a 60000 ms
     * extension, for example, a later 1000 ms call leaves the 60 s deadline in place.
     */
    private void extendControlsTimeout(long ms) {
        long newUntil = SystemClock.elapsedRealtime() + ms;
        if (newUntil > controlsVisibleUntilMs) {
            controlsVisibleUntilMs = newUntil;
        }
    }

    /**
     * Stream URL of the episode currently loaded, set by startEpisode; the per-episode preference
     * keys, favorites and sync calls all use it.
     */
    private String currentUrl = "";

    /**
     * Strips season/episode markers and separators from a title for the bar. For "Show - S01E02 -
     * Pilot", the first pattern removes "S01E02" and the separator step turns each dash into a
     * space. The last step collapses the spaces and trims, giving "Show Pilot".
     */
    private String cleanEpisodeTitle(String t) {
        String x = t;

        x = new Regex("\\bS\\d{1,2}E\\d{1,2}\\b", RegexOption.IGNORE_CASE).replace(x, "");
        x = new Regex("\\bS\\d{1,2}\\s*E\\d{1,2}\\b", RegexOption.IGNORE_CASE).replace(x, "");
        x = new Regex("\\bTEMPORADA\\s*\\d+\\s*EPIS[ÓO]DIO\\s*\\d+\\b", RegexOption.IGNORE_CASE).replace(x, "");
        x = new Regex("\\bSEASON\\s*\\d+\\s*EPISODE\\s*\\d+\\b", RegexOption.IGNORE_CASE).replace(x, "");
        x = new Regex("[-–—|:]").replace(x, " ");
        x = StringsKt.trim(new Regex("\\s+").replace(x, " ")).toString();

        return x;
    }

    /**
     * Fills the title views. An unknown season or episode shows "?". The title comes from
     * episodeTitle, else from titles at episodeIndex, and is then cleaned. Season 2, episode 5,
     * title "Pilot" gives "Temporada: 2 • Episódio: 5 • Pilot"; an empty cleaned title drops the
     * last part.
     */
    private void updateTitleViews() {

        String temp =
                season > 0
                        ? String.valueOf(season)
                        : "?";

        String ep =
                episode > 0
                        ? String.valueOf(episode)
                        : "?";

        String rawTitle =
                !StringsKt.isBlank(episodeTitle)
                        ? episodeTitle
                        : CollectionsKt.getOrNull(titles, episodeIndex) != null
                                ? CollectionsKt.getOrNull(titles, episodeIndex)
                                : "";

        String cleanTitle =
                cleanEpisodeTitle(rawTitle);

        txtTitle.setText(serieName);

        // The header label may be absent from the layout, so the lookup is null-checked and any
        // error ignored.
        try {

            TextView headerEpisode =
                    findViewById(R.id.txt_episode_label);

            if (headerEpisode != null) {

                headerEpisode.setText(
                        StringsKt.isBlank(episodeTitle)
                                ? "EPISÓDIO"
                                : episodeTitle
                );
            }

        } catch (Throwable ignored) {
        }

        txtEpisodioBarra.setText(
                cleanTitle.length() > 0
                        ? "Temporada: " + temp
                        + " • Episódio: " + ep
                        + " • " + cleanTitle
                        : "Temporada: " + temp
                        + " • Episódio: " + ep
        );
    }

    /**
     * Formats as minutes:seconds, with minutes not wrapped into hours: 3,725,000 ms gives s=3725,
     * m=62, rs=5, shown as "62:05".
     */
    private String formatTime(long ms) {

        long s = ms / 1000;

        long m = s / 60;

        long rs = s % 60;

        return String.format(
                "%02d:%02d",
                m,
                rs
        );
    }

    /**
     * Toggles the favorite state of the current stream in the repository and shows the state it
     * returns. The saved name is serieName, else the episode title, else the URL.
     */
    private void updateFavoriteButton() {

        String url = currentUrl;

        String nome =
                !StringsKt.isBlank(serieName)
                        ? serieName
                        : CollectionsKt.getOrNull(titles, episodeIndex) != null
                        ? CollectionsKt.getOrNull(titles, episodeIndex)
                        : url;

        boolean nowFav =
                iptvRepo.toggleFavorite(
                        "series",
                        nome,
                        coverUrl,
                        url,
                        "Séries"
                );

        btnFavorite.setImageResource(
                nowFav
                        ? android.R.drawable.btn_star_big_on
                        : android.R.drawable.btn_star_big_off
        );
    }

    /**
     * Only reads the favorite state for currentUrl; startEpisode calls it so the star matches the
     * new stream.
     */
    private void refreshFavoriteIcon() {

        String url = currentUrl;

        boolean fav =
                iptvRepo.isFavorite(
                        "series",
                        url
                );

        btnFavorite.setImageResource(
                fav
                        ? android.R.drawable.btn_star_big_on
                        : android.R.drawable.btn_star_big_off
        );
    }

    /**
     * Keeps controlsVisible in step with the bar, since key handling and back handling branch on
     * it.
     */
    private void setBarVisible(boolean visible) {
        barraPlayer.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        btnTopBack.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        controlsVisible = visible;
    }

    // Shows the bar without scheduling the auto-hide.
    private void revealControls(boolean focusPlay) {

        setBarVisible(true);

        if (focusPlay) {

            // Focus is requested on a later main-loop pass, after the bar becomes visible; the
            // short extension keeps the bar up through the focus change.
            controlsHandler.post(() -> {

                btnPlayPause.requestFocus();

                extendControlsTimeout(1200);
            });
        }
    }

    /**
     * Shows the bar and restarts the 5 s auto-hide timer.
     */
    private void showControls(boolean focusPlay) {

        revealControls(focusPlay);

        scheduleHideControls();
    }

    /**
     * Handles only key-down events; every other action goes straight to the default dispatch.
     * While the bar is hidden, the first ENTER, D-pad or media key reveals it and is consumed, and
     * LEFT/RIGHT also switch to the previous or next episode. Returning true keeps the key from
     * reaching the focused view.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent ev) {

        if (ev.getAction() != KeyEvent.ACTION_DOWN) {
            return super.dispatchKeyEvent(ev);
        }

        int key = ev.getKeyCode();

        switch (key) {

            case KeyEvent.KEYCODE_MEDIA_REWIND:
                showControls(true);
                seekBackward();
                extendControlsTimeout(1200);
                return true;

            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                showControls(true);
                seekForward();
                extendControlsTimeout(1200);
                return true;

            // With the bar visible, ENTER off the controls only moves focus to play/pause; on a
            // control it falls through, so the focused button gets the click.
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:

                if (!controlsVisible) {

                    showControls(true);
                    return true;
                }

                if (!isControlFocused()) {

                    btnPlayPause.requestFocus();
                    extendControlsTimeout(1200);
                    return true;
                }

                break;

            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:

                if (!controlsVisible) {

                    showControls(true);
                    return true;
                }

                break;

            case KeyEvent.KEYCODE_DPAD_LEFT:

                if (!controlsVisible) {

                    showControls(true);
                    playPreviousEpisode();
                    return true;
                }

                break;

            case KeyEvent.KEYCODE_DPAD_RIGHT:

                if (!controlsVisible) {

                    showControls(true);
                    playNextEpisode();
                    return true;
                }

                break;

            // BACK always reaches the default dispatch. onBackPressed then reveals hidden
            // controls, or leaves when they are shown, so the first press shows the bar and the
            // second exits.
            case KeyEvent.KEYCODE_BACK:

                if (!controlsVisible) {
                    return super.dispatchKeyEvent(ev);
                }

                break;
        }

        return super.dispatchKeyEvent(ev);
    }

    /**
     * Replaces any pending hide with a new one 5 s out, so repeated calls restart the delay
     * instead of stacking runnables.
     */
    private void scheduleHideControls() {
        if (this.hideRunnable != null) {
            this.controlsHandler.removeCallbacks(this.hideRunnable);
        }
        this.hideRunnable = () -> hideControlsIfIdle(this);
        this.controlsHandler.postDelayed(this.hideRunnable, 5000L);
    }

    /**
     * While auto-hide is blocked, it re-posts the same runnable every 400 ms. Once allowed, it
     * hides the bar and returns focus to the player view.
     */
    private static void hideControlsIfIdle(SeriesPlayerActivity activity) {
        if (!activity.canAutoHideControls()) {
            activity.controlsHandler.postDelayed(activity.hideRunnable, 400L);
            return;
        }
        activity.setBarVisible(false);
        activity.barraPlayer.clearFocus();
        activity.playerView.requestFocus();
    }

    /**
     * Jumps 15 s ahead, capped 800 ms before the end when the duration is known, then saves at
     * once. Pos 1,790,000 and dur 1,800,000 give 1,805,000, capped to 1,799,200. With an unknown
     * duration only the lower bound of 0 applies.
     */
    private void seekForward() {

        try {

            if (player == null) return;

            long dur = player.getDuration();

            long cur =
                    player.getCurrentPosition()
                            + 15000;

            if (dur > 0) {

                cur = RangesKt.coerceAtMost(cur, dur - 800);
            }

            cur = RangesKt.coerceAtLeast(cur, 0);

            player.seekTo(cur);

            savePosition();

            extendControlsTimeout(1200);

        } catch (Exception ignored) {
        }
    }

    /**
     * Jumps 15 s back, floored at 0, so pos 9,000 seeks to 0; then saves at once.
     */
    private void seekBackward() {

        try {

            if (player == null) return;

            long cur =
                    player.getCurrentPosition()
                            - 15000;

            cur = RangesKt.coerceAtLeast(cur, 0);

            player.seekTo(cur);

            savePosition();

            extendControlsTimeout(1200);

        } catch (Exception ignored) {
        }
    }

    /**
     * Advances to the next playlist entry, doing nothing on the last one. The current episode is
     * marked done under its currentUrl before the index changes. The episode number follows the
     * index only when it is known. Resetting the throttle makes the first tick of the new episode
     * save at once.
     */
    private void playNextEpisode() {

        if (playlist.isEmpty()) return;

        if ((episodeIndex + 1) >= playlist.size()) {
            return;
        }

        markSeriesDone(currentUrl);

        episodeIndex++;

        if (episode > 0) {
            episode++;
        }

        // The bar shows the title of the episode now playing.
        episodeTitle = titles.size() > episodeIndex ? titles.get(episodeIndex) : "";

        lastSavedPosMs = -1;
        lastSaveMs = 0;

        loadEpisode();
    }

    /**
     * At the first entry it restarts the current episode from 0 and saves that. Otherwise it
     * zeroes the current episode's stored position, leaving its done flag untouched, before moving
     * back one entry.
     */
    private void playPreviousEpisode() {

        if (playlist.isEmpty()) return;

        int targetIndex = episodeIndex - 1;
        if (targetIndex < 0) {
            try {
                if (player != null) player.seekTo(0);
                savePosition();
            } catch (Exception ignored) {}
            return;
        }

        String key = currentUrl;
        prefs.edit()
                .putLong("series_pos_" + key, 0L)
                .apply();

        episodeIndex = targetIndex;

        if (episode > 0) {
            episode--;
        }

        episodeTitle = titles.size() > episodeIndex ? titles.get(episodeIndex) : "";

        lastSavedPosMs = -1;
        lastSaveMs = 0;

        loadEpisode();
    }

    /**
     * Blocking TV search for the series name; any failure returns null, so it must run off the
     * main thread. The first result's poster path is used, else its backdrop path, joined to a
     * w500 image base. No result, or empty paths, also give null.
     */
    private String fetchPosterUrl(String nome) {
        try {
            String q = URLEncoder.encode(StringsKt.trim(nome).toString(), "UTF-8");
            String url = "https://api.themoviedb.org/3/search/tv?api_key=YOUR_TMDB_API_KEY&query=" + q + "&language=pt-BR";

            Request request = new Request.Builder().url(url).get().build();
            Response resp = HTTP.newCall(request).execute();
            String body = resp.body() != null ? resp.body().string() : "";
            resp.close();

            if (StringsKt.isBlank(body)) return null;

            org.json.JSONArray results = new org.json.JSONObject(body).optJSONArray("results");
            if (results == null || results.length() <= 0) return null;

            org.json.JSONObject item = results.optJSONObject(0);
            if (item == null) return null;

            String poster = item.optString("poster_path", "");
            String backdrop = item.optString("backdrop_path", "");

            String path = poster.length() > 0 ? poster : (backdrop.length() > 0 ? backdrop : "");
            if (path.length() == 0) return null;

            return "https://image.tmdb.org/t/p/w500" + path;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Restores the full loading overlay for a new load. It cancels fades that may still be
     * running, resets alpha and visibility, and clears loadingShown so hideLoading can fade the
     * overlay again. The image is the backdrop, else the cover, else a black background.
     */
    private void resetLoadingScreen() {
        loadingShown = false;

        View[] overlays = {imgLoadingBackdrop, loadingBackdropScrim, loadingContentPanel};

        for (View v : CollectionsKt.listOf(overlays)) {
            v.animate().cancel();
        }

        imgLoadingBackdrop.setAlpha(1f);
        loadingBackdropScrim.setAlpha(1f);
        loadingContentPanel.setAlpha(1f);

        imgLoadingBackdrop.setVisibility(View.VISIBLE);
        loadingBackdropScrim.setVisibility(View.VISIBLE);
        loadingContentPanel.setVisibility(View.VISIBLE);
        imgLoading.setVisibility(View.VISIBLE);

        String img = !StringsKt.isBlank(backdropUrl) ? backdropUrl : coverUrl;

        if (!StringsKt.isBlank(img)) {
            Glide.with(this)
                    .load(img)
                    .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.AUTOMATIC)
                    .centerInside()
                    .dontAnimate()
                    .into(imgLoadingBackdrop);
        } else {
            imgLoadingBackdrop.setImageDrawable(null);
            imgLoadingBackdrop.setBackgroundColor(0xFF000000);
        }
    }

    /**
     * Used on rebuffering: it brings back only the spinner and content panel, not the backdrop
     * layers, so a mid-episode stall shows the panel over the video.
     */
    private void showLoading() {

        imgLoading.setVisibility(View.VISIBLE);
        loadingContentPanel.animate().cancel();

        loadingContentPanel.setAlpha(1f);
        loadingContentPanel.setVisibility(View.VISIBLE);
    }

    /**
     * Runs at most once per load because of loadingShown; both the first rendered frame and the
     * 1.2 s READY checks call it. Each layer fades to 0 over 320 ms and is set GONE when its fade
     * ends, so it stops covering the video.
     */
    private void hideLoading() {

        if (loadingShown) return;
        loadingShown = true;

        imgLoading.setVisibility(View.GONE);

        View[] layers = {
                imgLoadingBackdrop,
                loadingBackdropScrim,
                loadingContentPanel };

        for (View v : CollectionsKt.listOf(layers)) {

            v.animate().cancel();

            v.animate()
                    .alpha(0f)
                    .setDuration(320)
                    .withEndAction(() -> v.setVisibility(View.GONE))
                    .start();
        }
    }

    /**
     * Fades only the content panel, over 180 ms; the READY and ENDED listeners use it to undo
     * showLoading.
     */
    private void fadeOutLoading() {

        imgLoading.setVisibility(View.GONE);

        loadingContentPanel.animate().cancel();

        loadingContentPanel.animate()
                .alpha(0f)
                .setDuration(180)
                .withEndAction(() -> {
                    loadingContentPanel.setVisibility(View.GONE);
                })
                .start();
    }

    /**
     * Title sent with sync: episodeTitle, else the non-blank entry of titles at episodeIndex, else
     * empty.
     */
    private String getEpisodeTitle() {

        try {

            if (!StringsKt.isBlank(episodeTitle))
                return episodeTitle;

            String t =
                    CollectionsKt.getOrNull(titles, episodeIndex);

            if (t != null &&
                    !StringsKt.isBlank(t))
                return t;

            return "";

        } catch (Exception ignored) {
        }

        return "";
    }


    /**
     * Asks the panel for a replacement host and moves the stream path onto it. The POST carries
     * the mac and device type, and only a JSON reply with ok true and a non-blank dns is used. The
     * result is dns without trailing slashes plus the origin's encoded path, so query and fragment
     * are dropped: dns "D/" with origin path /s/1.mp4 and query x=1 gives "D/s/1.mp4". Any failure
     * returns origin unchanged.
     */
    private String resolveStreamUrl(String origin) {

        try {

            Map<String, String> u =
                    new UserRepository(this).getUser();

            if (u == null) return origin;

            String mac =
                    u.get("mac");

            if (mac == null) return origin;

            FormBody body =
                    new FormBody.Builder()
                            .add("mac", mac)
                            .add("device_type", DeviceTypeDetector.getDeviceType(this))
                            .build();

            Request req =
                    new Request.Builder()
                            .url(AppConfigKt.dnsUrl())
                            .post(body)
                            .build();

            Response resp =
                    HTTP.newCall(req).execute();

            String txt =
                    resp.body() != null
                            ? resp.body().string()
                            : null;

            if (txt == null)
                return origin;

            resp.close();

            JSONObject json =
                    new JSONObject(txt);

            if (!json.optBoolean("ok", false))
                return origin;

            String dns =
                    StringsKt.trim(json.optString(
                                    "dns",
                                    ""
                            )).toString();

            dns =
                    StringsKt.trimEnd(dns, '/');

            if (StringsKt.isBlank(dns))
                return origin;

            Uri o =
                    Uri.parse(origin);

            String path =
                    o.getEncodedPath();

            if (path == null)
                return origin;

            return dns + path;

        } catch (Exception ignored) {
        }

        return origin;
    }

    /**
     * Starts loading the entry at episodeIndex. It resets the overlay and shows the episode title,
     * or the series name, on the loading screen, then resolves the stream off the main thread.
     */
    private void loadEpisode() {

        if (imgLoadingBackdrop != null) resetLoadingScreen();
        if (imgLoading != null)
            imgLoading.setVisibility(View.VISIBLE);

        try {
            // The loading title uses the playlist title, falling back to the series name when that
            // title is blank or missing.
            TextView headerEpisode = findViewById(R.id.txt_loading_title);
            String ep = CollectionsKt.getOrNull(titles, episodeIndex);
            if (ep == null) ep = "";
            headerEpisode.setText(StringsKt.isBlank(ep) ? serieName : ep);
        }
        catch (Throwable ignored) {
        }

        // playlist.get throws if episodeIndex is outside the list. The "index" extra must point
        // into the playlist. The panel lookup runs on a worker thread; the episode starts back on
        // the main thread unless another one was chosen meanwhile.
        int index = episodeIndex;
        String origin = playlist.get(index);
        ThreadsKt.thread(true, false, null, null, -1, () -> {
            String resolved = resolveStreamUrl(origin);
            controlsHandler.post(() -> {
                if (index == episodeIndex) startEpisode(resolved);
            });
            return Unit.INSTANCE;
        });
    }

    /**
     * Runs on the main thread with the resolved URL. currentUrl is set first because the title,
     * save and favorite code below all key on it. The resume point is 0 for a finished episode,
     * else the stored position.
     */
    private void startEpisode(String stream) {

        currentUrl = stream;

        updateTitleViews();

        boolean done =
                prefs.getBoolean(
                        "series_done_" + stream,
                        false
                );

        long start =
                done
                        ? 0
                        : prefs.getLong(
                        "series_pos_" + stream,
                        0
                );

        MapsKt.mapOf(TuplesKt.to("User-Agent", "Mozilla/5.0"), TuplesKt.to("Accept", "*/*"));

        MediaItem.Builder mediaBuilder = new MediaItem.Builder().setUri(Uri.parse(stream));

        String lower = stream.toLowerCase(Locale.ROOT);
        // Any URL containing .mp4 is forced to video/mp4; other URLs get a MIME type only when
        // guessMimeType recognizes one.
        if (StringsKt.contains(lower, ".mp4", false)) {
            mediaBuilder.setMimeType("video/mp4");
        } else {
            String mime = guessMimeType(stream);
            if (mime != null && mime.length() > 0) {
                mediaBuilder.setMimeType(mime);
            }
        }

        MediaItem item = mediaBuilder.build();

        // setMediaItem with resetPosition true starts at 0, so the saved position is applied by
        // the seek that follows, before prepare.
        if (player != null) player.setMediaItem(item, true);

        if (start > 0 && player != null) {
            player.seekTo(start);
        }

        if (player != null) {
            player.prepare();
        }

        if (player != null) {
            player.setPlayWhenReady(true);
        }

        // Records this episode as last watched, syncs the star and shows the bar with the
        // auto-hide timer running.
        saveLastWatched(stream);
        refreshFavoriteIcon();
        showControls(true);

        // Fallback for when the player reaches READY without onRenderedFirstFrame having hidden
        // the overlay; it is checked once, 1.2 s later.
        playerView.postDelayed(() -> {
            if (!loadingShown && player != null && player.getPlaybackState() == Player.STATE_READY) {
                hideLoading();
            }
        }, 1200);
    }

    /**
     * Matches extensions as substrings anywhere in the lowercased URL, host and query included,
     * and the first test that hits wins. "/show.mkv?f=.ts" returns video/x-matroska because .mkv
     * is tested before .ts. null leaves the media item's type unset.
     */
    private String guessMimeType(String url) {
        String u = url.toLowerCase(Locale.ROOT);

        if (StringsKt.contains(u, ".m3u8", false)) {
            return "application/x-mpegURL";
        }

        if (StringsKt.contains(u, ".mpd", false)) {
            return "application/dash+xml";
        }

        if (StringsKt.contains(u, ".ism", false) ||
                StringsKt.contains(u, ".isml", false)) {
            return "application/vnd.ms-sstr+xml";
        }

        if (StringsKt.contains(u, ".mp4", false) || StringsKt.contains(u, ".m4v", false)) {
            return "video/mp4";
        }

        if (StringsKt.contains(u, ".mkv", false)) {
            return "video/x-matroska";
        }

        if (StringsKt.contains(u, ".webm", false)) {
            return "video/webm";
        }

        if (StringsKt.contains(u, ".ts", false)) {
            return "video/mp2t";
        }

        if (StringsKt.contains(u, ".avi", false)) {
            return "video/avi";
        }

        if (StringsKt.contains(u, ".mov", false)) {
            return "video/quicktime";
        }

        if (StringsKt.contains(u, ".flv", false)) {
            return "video/x-flv";
        }

        if (StringsKt.contains(u, ".3gp", false)) {
            return "video/3gpp";
        }

        if (StringsKt.contains(u, ".3g2", false)) {
            return "video/3gpp2";
        }

        if (StringsKt.contains(u, ".wmv", false)) {
            return "video/x-ms-wmv";
        }

        return null;
    }

    /**
     * Enables or disables every text track according to subtitlesEnabled. It is called at start
     * and on each READY, so a newly loaded item keeps the setting.
     */
    private void applySubtitleTrack() {
        try {
            if (player == null) return;

            player.setTrackSelectionParameters(
                    player.getTrackSelectionParameters()
                            .buildUpon()
                            .setTrackTypeDisabled(
                                    C.TRACK_TYPE_TEXT,
                                    !subtitlesEnabled
                            )
                            .build()
            );
        } catch (Exception ignored) {
        }
    }

    /**
     * Builds the player and starts the first load. It must run after the views are found, since
     * the listener and startEpisode use them.
     */
    private void initPlayer() {

        // The arguments are a 700 ms minimum buffer, a 4500 ms maximum, 250 ms needed to start
        // playing and 600 ms to resume after a rebuffer. These small values favor a quick start
        // over a deep buffer.
        DefaultLoadControl lc =
                new DefaultLoadControl.Builder()
                        .setBufferDurationsMs(
                                700,
                                4500,
                                250,
                                600
                        )
                        .setPrioritizeTimeOverSizeThresholds(true)
                        .build();

        trackSelector =
                new DefaultTrackSelector(this);

        // Portuguese subtitles are preferred, but text tracks start disabled until
        // applySubtitleTrack runs.
        trackSelector.setParameters(
                trackSelector.buildUponParameters()
                        .setPreferredTextLanguage("pt")
                        .setSelectUndeterminedTextLanguage(false)
                        .setIgnoredTextSelectionFlags(0)
                        .setTrackTypeDisabled(
                                C.TRACK_TYPE_TEXT,
                                true
                        )
        );

        String userAgent =
                "Mozilla/5.0 (Linux; Android 11; Android TV) "
                        + "AppleWebKit/537.36 (KHTML, like Gecko) "
                        + "Chrome/120.0.0.0 Safari/537.36";

        // Every media request carries these headers, and redirects between http and https are
        // followed.
        DefaultHttpDataSource.Factory hds =
                new DefaultHttpDataSource.Factory()
                        .setUserAgent(userAgent)
                        .setAllowCrossProtocolRedirects(true)
                        .setConnectTimeoutMs(15000)
                        .setReadTimeoutMs(20000)
                        .setDefaultRequestProperties(
                                MapsKt.mapOf(TuplesKt.to("User-Agent", userAgent), TuplesKt.to("Accept", "*/*"), TuplesKt.to("Accept-Language", "pt-BR,pt;q=0.9,en-US;q=0.8,en;q=0.7"), TuplesKt.to("Connection", "keep-alive"), TuplesKt.to("Origin", "https://google.com"), TuplesKt.to("Referer", "https://google.com/"), TuplesKt.to("Range", "bytes=0-"), TuplesKt.to("Sec-Fetch-Dest", "video"), TuplesKt.to("Sec-Fetch-Mode", "no-cors"), TuplesKt.to("Sec-Fetch-Site", "cross-site"), TuplesKt.to("Accept-Encoding", "identity"))
                        );

        DefaultDataSource.Factory dsf =
                new DefaultDataSource.Factory(
                        this,
                        hds
                );

        DefaultMediaSourceFactory msf =
                new DefaultMediaSourceFactory(dsf);

        player =
                new ExoPlayer.Builder(this)
                        .setLoadControl(lc)
                        .setTrackSelector(trackSelector)
                        .setMediaSourceFactory(msf)
                        .build();

        playerView.setPlayer(player);
        playerView.setUseController(false);
        playerView.setKeepScreenOn(true);

        applySubtitleTrack();
        // loadEpisode only starts a worker thread and startEpisode is posted back later, so the
        // listener added below is registered before any media item is set.
        loadEpisode();

        startProgressPoller();

        // The watchdog state is reset and generation bumped before a new PlaybackWatchdog is
        // posted with that value.
        startTimeMs =
                SystemClock.elapsedRealtime();

        lastUpdateMs =
                SystemClock.elapsedRealtime();

        bufferedMs = 0;

        generation += 1;

        watchdogHandler.post(new PlaybackWatchdog(generation, this));

        if (player != null) {

            player.addListener(new Player.Listener() {
                @Override
                public void onPlaybackStateChanged(int state) {

                    // BUFFERING brings back the spinner panel. READY fades the panel if the full
                    // overlay is already gone, reapplies the subtitle setting and syncs the
                    // play/pause icon. ENDED marks the episode done and moves to the next one.
                    if (state ==
                            Player.STATE_BUFFERING) {

                        showLoading();

                    } else if (state ==
                            Player.STATE_READY) {

                        if (loadingShown)
                            fadeOutLoading();

                        applySubtitleTrack();

                        // A paused player that buffered (after a seek) stays paused.
                        btnPlayPause.setImageResource(
                                player != null && player.getPlayWhenReady()
                                        ? android.R.drawable.ic_media_pause
                                        : android.R.drawable.ic_media_play
                        );

                    } else if (state ==
                            Player.STATE_ENDED) {

                        fadeOutLoading();

                        String key =
                                currentUrl;

                        markSeriesDone(key);

                        // On the last entry playNextEpisode returns without action, so playback
                        // stops there with the episode marked done.
                        playNextEpisode();
                    }
                }

                @Override
                public void onRenderedFirstFrame() {

                    hideLoading();
                }
            });
        }

        playerView.postDelayed(() -> {

            if (!loadingShown &&
                    player != null &&
                    player.getPlaybackState() == Player.STATE_READY) {

                hideLoading();
            }
        }, 1200);

        // The report loop starts 2 s after init and then repeats on its own.
        saveHandler.postDelayed(
                () -> {

                    startSavePoller();

                },
                2000
        );
    }

    // Reports the playback state to the panel every 10 seconds.
    private void startSavePoller() {

        saveHandler.post(new Runnable() {

            @Override
            public void run() {

                sendPlaybackReport();

                // Re-posting itself keeps the loop alive until onDestroy clears saveHandler.
                saveHandler.postDelayed(this, 10000);
            }
        });
    }

    /**
     * Every 900 ms it updates the seek bar and times, and calls saveProgress only when the
     * duration is known. Pos 600,000 and dur 2,400,000 give progress 25. Before the duration is
     * known, the total shows "--:--".
     */
    private void startProgressPoller() {
        progressHandler.post(new Runnable() {
            @Override
            public void run() {
                ExoPlayer p = player;
                if (p != null) {
                    long dur = p.getDuration();
                    long pos = p.getCurrentPosition();

                    if (dur > 0) {
                        int prog = (int) ((pos * 100L) / dur);
                        seekBar.setProgress(RangesKt.coerceIn(prog, 0, 100));
                        txtCurrentTime.setText(formatTime(pos));
                        txtTotalTime.setText(formatTime(dur));
                        saveProgress(pos, dur);
                    } else {
                        txtCurrentTime.setText(formatTime(pos));
                        txtTotalTime.setText("--:--");
                    }
                }
                // Re-posts even without a player, so the loop runs until onDestroy removes it.
                progressHandler.postDelayed(this, 900);
            }
        });
    }

    /**
     * Reads the intent, finds and wires the views, then starts the player. An empty playlist
     * finishes the activity before any view is looked up, so the code after that check runs only
     * with at least one entry.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_series_player);
        hideSystemUi();

        prefs = getSharedPreferences("series_cache", MODE_PRIVATE);
        iptvRepo = new IptvRepository(getApplicationContext());

        ArrayList<String> p = getIntent().getStringArrayListExtra("playlist");
        playlist = p != null ? p : new ArrayList<>();

        ArrayList<String> t = getIntent().getStringArrayListExtra("titles");
        titles = t != null ? t : new ArrayList<>();

        episodeIndex = getIntent().getIntExtra("index", 0);

        String sn = getIntent().getStringExtra("serie_name");
        serieName = sn != null ? sn : "";

        String lookup = getIntent().getStringExtra("serie_lookup_name");
        // The lookup name falls back to the display name, as the backdrop falls back to the cover
        // below.
        serieLookupName = lookup != null ? lookup : serieName;

        String cv = getIntent().getStringExtra("serie_cover");
        coverUrl = cv != null ? cv : "";

        String bd = getIntent().getStringExtra("backdrop");

        backdropUrl = bd != null ? bd : coverUrl;

        season = getIntent().getIntExtra("season", -1);
        episode = getIntent().getIntExtra("episode", -1);

        String et = getIntent().getStringExtra("episode_title");
        episodeTitle = et != null ? et : "";

        if (playlist.isEmpty()) {

            finish();
            return;
        }

        playerView =
                findViewById(R.id.player_view);

        imgLoading =
                findViewById(R.id.img_loading);

        imgLoadingBackdrop =
                findViewById(R.id.img_loading_backdrop);

        loadingBackdropScrim =
                findViewById(R.id.loading_backdrop_scrim);

        loadingContentPanel =
                findViewById(R.id.loading_content_panel);

        TextView tv =
                findViewById(R.id.txt_loading_title);

        tv.setText(serieName);

        try {

            // Animated loading dots come through Glide; if that throws, the static drawable is set
            // instead.
            Glide.with(this)
                    .asGif()
                    .load(
                            R.drawable.loading_dots
                    )
                    .into(imgLoading);

        } catch (Exception ignored) {

            imgLoading.setImageResource(
                    R.drawable.loading_dots
            );
        }

        resetLoadingScreen();

        // Tapping the video toggles the bar; showing it also restarts the auto-hide timer.
        playerView.setOnClickListener(v -> {

            if (controlsVisible) {

                setBarVisible(false);

            } else {

                showControls(true);
            }
        });

        btnPlayPause =
                findViewById(R.id.btn_play_pause);

        btnRewind15 =
                findViewById(R.id.btn_rewind_15);

        btnForward15 =
                findViewById(R.id.btn_forward_15);

        btnBack =
                findViewById(R.id.btn_back);

        btnForward =
                findViewById(R.id.btn_forward);

        btnFavorite =
                findViewById(R.id.btn_favorite);

        btnSubtitle =
                findViewById(R.id.btn_subtitle);

        txtTitle =
                findViewById(R.id.txt_title);

        btnTopBack =
                findViewById(R.id.btn_top_back);

        barraPlayer =
                findViewById(R.id.barra_player);

        ViewStyler.applyOverlay(barraPlayer, this, 18, 2);

        ViewStyler.styleIconView(btnTopBack, this, 999);

        btnTopBack.setOnClickListener(v -> finish());

        seekBar =
                findViewById(R.id.seek_bar);

        txtCurrentTime =
                findViewById(R.id.txt_current_time);

        txtTotalTime =
                findViewById(R.id.txt_total_time);

        imgCoverBarra =
                findViewById(R.id.img_cover_barra);

        txtSerieNomeBarra =
                findViewById(R.id.txt_serie_nome_barra);

        txtEpisodioBarra =
                findViewById(R.id.txt_episodio_barra);

        txtSerieNomeBarra.setText(serieName);

        try {

            TextView headerEpisode =
                    findViewById(R.id.txt_episode_label);

            if (headerEpisode != null) {

                headerEpisode.setText(
                        StringsKt.isBlank(episodeTitle)
                                ? "EPISÓDIO"
                                : episodeTitle
                );
            }

        } catch (Throwable ignored) {
        }

        styleFocusButton(btnPlayPause);

        styleFocusButton(btnRewind15);

        styleFocusButton(btnForward15);

        styleFocusButton(btnBack);

        styleFocusButton(btnForward);

        styleFocusButton(btnFavorite);

        // The subtitle button and cover thumbnail are hidden, though loadCoverImage still fills
        // the thumbnail's view.
        btnSubtitle.setVisibility(View.GONE);

        imgCoverBarra.setVisibility(View.GONE);

        ViewStyler.styleIconView(btnTopBack, this, 999);

        btnPlayPause.setOnClickListener(v -> {

            togglePlayPause();

            showControls(true);
        });

        // The seek buttons reveal the bar without moving focus, so focus stays on the pressed
        // button and repeated presses act on it again.
        btnRewind15.setOnClickListener(v -> {

            seekBackward();

            showControls(false);
        });

        btnForward15.setOnClickListener(v -> {

            seekForward();

            showControls(false);
        });

        // The episode buttons give focus back to play/pause after switching.
        btnBack.setOnClickListener(v -> {

            playPreviousEpisode();

            showControls(true);
        });

        btnForward.setOnClickListener(v -> {

            playNextEpisode();

            showControls(true);
        });

        btnFavorite.setOnClickListener(v -> {

            updateFavoriteButton();

            showControls(true);
        });

        btnSubtitle.setOnClickListener(v -> {
        });

        seekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(
                            SeekBar s,
                            int p,
                            boolean fromUser
                    ) {

                        // Reacts only to user changes; the poller's updates pass fromUser false
                        // and are ignored. The 0-100 progress maps linearly onto the duration, so
                        // p 25 with dur 2,400,000 seeks to 600,000.
                        if (!fromUser || player == null) return;

                        long dur = player.getDuration();

                        if (dur > 0) {

                            long target =
                                    (dur * p) / 100;

                            player.seekTo(target);

                            savePosition();

                            extendControlsTimeout(1200);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(
                            SeekBar s
                    ) {

                        // During a drag the bar stays visible: seeking blocks auto-hide, the
                        // deadline moves 60 s out, and revealControls starts no hide timer.
                        seeking = true;

                        extendControlsTimeout(60000);

                        revealControls(true);
                    }

                    @Override
                    public void onStopTrackingTouch(
                            SeekBar s
                    ) {

                        // After the drag the hide timer restarts. Because the deadline only moves
                        // later, the bar hides once the 60 s deadline set at the start of the drag
                        // has passed.
                        seeking = false;

                        extendControlsTimeout(1000);

                        showControls(false);
                    }
                }
        );

        // initPlayer needs all the views above. The bar is then hidden; startEpisode shows it once
        // the first stream is resolved.
        initPlayer();

        setBarVisible(false);

        refreshFavoriteIcon();

        btnSubtitle.setVisibility(View.GONE);

        loadCoverImage();
    }

    /**
     * Loads the intent's cover into the bar thumbnail. With no cover, it looks a poster up by
     * series name on a worker thread, and a failed lookup shows a placeholder icon.
     */
    private void loadCoverImage() {

        if (!coverUrl.isEmpty()) {

            Glide.with(this)
                    .load(coverUrl)
                    .apply(IMAGE_OPTIONS)
                    .into(imgCoverBarra);

        } else {

            ThreadsKt.thread(true, false, null, null, -1, () -> {

                        String poster =
                                fetchPosterUrl(
                                        serieName
                                );

                        // The lookup runs off the main thread. The result is posted to the
                        // main-looper handler because it touches coverUrl and the view, and is
                        // dropped once the player is gone.
                        controlsHandler.post(() -> {

                            if (isDestroyed()) return;

                            coverUrl =
                                    poster != null
                                            ? poster
                                            : "";

                            if (!coverUrl.isEmpty()) {

                                Glide.with(this)
                                        .load(coverUrl)
                                        .apply(IMAGE_OPTIONS)
                                        .into(imgCoverBarra);

                            } else {

                                imgCoverBarra.setImageResource(
                                        android.R.drawable.ic_menu_report_image
                                );
                            }
                        });

                        return Unit.INSTANCE;
                    });
        }
    }

    /**
     * Makes a bar button focusable for the D-pad but not in touch mode, swapping between the
     * unfocused and focused backgrounds. The later setColor and setStroke calls on transparente
     * replace the first ones, giving a dark translucent fill with a 1 px border. Gaining focus
     * shows the bar and restarts the hide timer.
     */
    private void styleFocusButton(View v) {

        v.setFocusable(true);
        v.setFocusableInTouchMode(false);

        GradientDrawable transparente =
                new GradientDrawable();

        transparente.setColor(0x00000000);
        transparente.setCornerRadius(18f);
        transparente.setStroke(0, 0x00000000);

        GradientDrawable focado =
                new GradientDrawable();

        focado.setColor(0x33FFFFFF);
        focado.setCornerRadius(18f);
        focado.setStroke(2, 0xFFFFFFFF);

        transparente.setColor(0x22121212);
        transparente.setStroke(1, 0x40FFFFFF);

        v.setBackground(transparente);

        v.setOnFocusChangeListener((view, hasFocus) -> {

            view.setBackground(
                    hasFocus
                            ? focado
                            : transparente
            );

            if (hasFocus)
                showControls(false);
        });
    }

    /**
     * Pausing saves the position at once; the icon shows the action the next press will take.
     */
    private void togglePlayPause() {

        if (player == null) return;

        if (player.isPlaying()) {

            player.pause();

            btnPlayPause.setImageResource(
                    android.R.drawable.ic_media_play
            );

            savePosition();

        } else {

            player.play();

            btnPlayPause.setImageResource(
                    android.R.drawable.ic_media_pause
            );
        }
    }

    private void hideSystemUi() {
        ImmersiveMode.INSTANCE.enterFullscreen(this);
    }

    /**
     * Fullscreen is re-entered each time the window regains focus, for example after a dialog or
     * system overlay.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            hideSystemUi();
        }
    }

    /**
     * BACK with the bar hidden only reveals it; with the bar shown, it performs the default back
     * action.
     */
    @Override
    public void onBackPressed() {
        if (controlsVisible) {
            super.onBackPressed();
        } else {
            showControls(true);
        }
    }

    /**
     * Saves before the activity leaves the foreground, so the stored resume point matches where
     * playback stopped.
     */
    @Override
    protected void onPause() {
        savePosition();
        super.onPause();
    }


    /**
     * Teardown order matters. The loops are stopped first, so no tick runs against a released
     * player. The position is saved while the player still exists, generation changes before the
     * watchdog callbacks are removed, and player is set to null, so later main-thread posts see no
     * player.
     */
    @Override
    protected void onDestroy() {

        progressHandler.removeCallbacksAndMessages(null);
        saveHandler.removeCallbacksAndMessages(null);

        if (hideRunnable != null)
            controlsHandler.removeCallbacks(
                    hideRunnable
            );

        savePosition();

        generation += 1;

        watchdogHandler.removeCallbacksAndMessages(null);

        try {
            if (player != null) {
                player.release();
            }
        } catch (Exception ignored) {
        }
        player = null;
        super.onDestroy();
    }

    /**
     * These static accessors give helpers in the package access to private state;
     * PlaybackReportTask uses getHttpClient.
     */
    public static final OkHttpClient getHttpClient(SeriesPlayerActivity activity) {
        return activity.HTTP;
    }

    public static final ExoPlayer getPlayer(SeriesPlayerActivity activity) {
        return activity.player;
    }

    public static final Handler getWatchdogHandler(SeriesPlayerActivity activity) {
        return activity.watchdogHandler;
    }

    public static final int getGeneration(SeriesPlayerActivity activity) {
        return activity.generation;
    }

    public static final long getStartTimeMs(SeriesPlayerActivity activity) {
        return activity.startTimeMs;
    }

    public static final void setStartTimeMs(SeriesPlayerActivity activity, long value) {
        activity.startTimeMs = value;
    }

    public static final long getLastUpdateMs(SeriesPlayerActivity activity) {
        return activity.lastUpdateMs;
    }

    public static final void setLastUpdateMs(SeriesPlayerActivity activity, long value) {
        activity.lastUpdateMs = value;
    }

    public static final long getBufferedMs(SeriesPlayerActivity activity) {
        return activity.bufferedMs;
    }

    public static final void setBufferedMs(SeriesPlayerActivity activity, long value) {
        activity.bufferedMs = value;
    }
}
