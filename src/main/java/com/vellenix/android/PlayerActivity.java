/*
 * Plays one movie, from a URL or a local file path, full screen with Media3 ExoPlayer, covering it
 * with a loading overlay and a custom button bar that hides itself. onCreate reads the intent
 * extras, binds the views and calls setupPlayer. setupPlayer builds the player, resumes from a
 * position saved per URL in SharedPreferences, and starts two main-thread loops: one refreshes the
 * seek bar and saves progress every 900 ms, the other posts a heartbeat form through OkHttp every
 * 10 s. Player state callbacks show and fade the overlay, while clicks and key events drive the
 * controls. Hiding the controls waits on userSeeking and the controlsHoldUntil deadline, and
 * onStop and onDestroy save progress before pausing or releasing the player.
 */
package com.vellenix.android;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

import android.app.Activity;
import android.content.SharedPreferences;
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
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.ui.PlayerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.concurrent.ThreadsKt;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class PlayerActivity extends Activity {
    /**
     * Read by applySubtitleSetting, which disables text tracks whenever this is false; it starts
     * false and no code in this class sets it.
     */
    private boolean subtitlesEnabled = false;
    private boolean isFullScreen;
    private String contentUrl = "";
    private String contentTitle = "";
    private String contentLogo = "";
    /** Imagem de fundo do loading. Fallback vazio => usa contentLogo. */
    private String backdropUrl = "";
    private SharedPreferences prefs;
    private IptvRepository iptvRepo;
    /**
     * Shared by every heartbeat call in sendReport; the 5 s connect and 6 s read timeouts bound
     * how long each background call can block.
     */
    private final OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(6, TimeUnit.SECONDS)
            .build();
    private ExoPlayer exoPlayer;
    private DefaultTrackSelector trackSelector;
    private ImageView imgLoading;
    private ImageView imgLoadingBackdrop;
    private View loadingBackdropScrim;
    private View loadingContentPanel;
    /**
     * Lets hideLoading run its fade only once; showLoading resets it to false.
     */
    private boolean loadingHidden;
    private TextView txtTitle;
    private ImageView imgCover;
    private ImageButton btnPlayPause, btnBack, btnForward, btnFavorite, btnSubtitle, btnTopBack;
    private LinearLayout controlBar;
    private android.widget.SeekBar seekBar;
    private TextView txtCurrentTime, txtTotalTime;
    private PlayerView playerView;

    /**
     * All three handlers run on the main looper, so their runnables can touch views directly, and
     * separate handlers let onDestroy clear each loop without touching the others.
     */
    private final Handler progressHandler = new Handler(Looper.getMainLooper());
    private final Handler reportHandler   = new Handler(Looper.getMainLooper()); // telemetria painel
    private final Handler uiHandler       = new Handler(Looper.getMainLooper());
    /**
     * The pending auto-hide task, kept so that a new schedule can remove the previous one first.
     */
    private Runnable hideRunnable;

    // --- Auto-hide e foco do seekbar ---
    private boolean userSeeking = false;
    /**
     * SystemClock.elapsedRealtime deadline; until it passes, the auto-hide task defers instead of
     * hiding, and holdControls only ever moves it later.
     */
    private long controlsHoldUntil = 0L;

    /**
     * Rounded corners of 28 px; disallowHardwareConfig keeps the decoded bitmap in a software
     * config.
     */
    private final RequestOptions LOGO_OPTS = new RequestOptions()
            .transform(new RoundedCorners(28))
            .dontAnimate()
            .disallowHardwareConfig();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_player);

        // The "player" file holds settings (fullscreen, quality, autoplay), while "PlayerPrefs"
        // holds per-URL position and duration; fullscreen defaults to true when unset.
        if (getSharedPreferences("player", MODE_PRIVATE).getBoolean("fullscreen", true)) {
            applyImmersive();
        }

        prefs = getSharedPreferences("PlayerPrefs", MODE_PRIVATE);
        iptvRepo = new IptvRepository(getApplicationContext());

        // Null extras are replaced so later isEmpty, isBlank and string concatenation never see
        // null; a missing backdrop falls back to the logo, and an empty one is caught later by
        // showLoading's isBlank check.
        contentUrl      = getIntent().getStringExtra("url");      if (contentUrl == null) contentUrl = "";
        contentTitle    = getIntent().getStringExtra("title");    if (contentTitle == null) contentTitle = "Sem título";
        contentLogo     = getIntent().getStringExtra("logo");     if (contentLogo == null) contentLogo = "";
        backdropUrl     = getIntent().getStringExtra("backdrop"); if (backdropUrl == null) backdropUrl = contentLogo;
        isFullScreen    = getIntent().getBooleanExtra("isFullScreen", false);

        // Nothing can play without a URL, so the activity finishes before any view or player setup
        // runs.
        if (contentUrl.isEmpty()) { finish(); return; }

        // ===== views =====
        playerView        = findViewById(R.id.playerView);
        imgLoading        = findViewById(R.id.imgLoading);
        imgLoadingBackdrop = findViewById(R.id.imgLoadingBackdrop);
        loadingBackdropScrim = findViewById(R.id.loadingBackdropScrim);
        loadingContentPanel = findViewById(R.id.loadingContentPanel);
        ((android.widget.TextView) findViewById(R.id.loadingTitle)).setText(contentTitle);

        // GIF com fallback para imagem estática
        try {
            // If Glide throws while starting the GIF load, the same drawable is set as a static
            // image instead.
            Glide.with(this).asGif()
                    .load(R.drawable.loading_spinner)
                    .into(imgLoading);
        } catch (Exception ignored) {
            imgLoading.setImageResource(R.drawable.loading_spinner);
        }
        // The overlay is shown before setupPlayer, so it is already up when the first buffering
        // callback arrives.
        showLoading();
        // Tapping the video toggles the controls; showing them also restarts the 5 s auto-hide
        // timer.
        playerView.setOnClickListener(v -> {
            if (controlBar.getVisibility() == View.VISIBLE) setControlsVisible(false);
            else showControls(true);
        });

        btnPlayPause = findViewById(R.id.btnPlayPause);
        btnBack      = findViewById(R.id.btnBack);
        btnForward   = findViewById(R.id.btnForward);
        btnFavorite  = findViewById(R.id.btnFavorite);
        btnSubtitle  = findViewById(R.id.btnSubtitle);
        btnTopBack   = findViewById(R.id.btnTopBack);

        txtTitle     = findViewById(R.id.txtTitle);
        imgCover     = findViewById(R.id.imgCover);
        controlBar   = findViewById(R.id.controlBar);

        seekBar       = findViewById(R.id.seekBar);
        txtCurrentTime = findViewById(R.id.txtCurrentTime);
        txtTotalTime   = findViewById(R.id.txtTotalTime);

        // ===== barra de controle =====
        ViewStyler.applyOverlay(controlBar, this, 18, 2);

        // ----- HEADER -----
        ViewStyler.styleIconView(btnTopBack, this, 999);
        btnTopBack.setOnClickListener(v -> finish());

        // ----- Conteúdo -----
        txtTitle.setText(contentTitle);
        try { android.widget.TextView __pp = (android.widget.TextView) findViewById(R.id.playerPosterTitle); if (__pp != null) __pp.setText(contentTitle); } catch (Throwable ignored) {}
        if (!contentLogo.isEmpty()) {
            Glide.with(this).load(contentLogo).apply(LOGO_OPTS).into(imgCover);
        }

        // ----- botões do control bar -----
        ImageButton[] bars = {btnPlayPause, btnBack, btnForward, btnFavorite};
        // Only the four bar buttons get the focus background; btnTopBack is styled separately
        // above.
        for (ImageButton b : CollectionsKt.listOf(bars)) {
            ViewStyler.instance.bindFocusBackground(b, this);
        }

        // legendas ocultas
        btnSubtitle.setVisibility(View.GONE);
        imgCover.setVisibility(View.GONE);

        // ----- FOCO: botões focáveis pelo D-pad, sem foco no toque -----
        btnPlayPause.setFocusable(true); btnBack.setFocusable(true);
        btnForward.setFocusable(true);   btnFavorite.setFocusable(true);
        btnSubtitle.setFocusable(true);
        btnPlayPause.setFocusableInTouchMode(false); btnBack.setFocusableInTouchMode(false);
        btnForward.setFocusableInTouchMode(false);   btnFavorite.setFocusableInTouchMode(false);
        btnSubtitle.setFocusableInTouchMode(false);

        btnPlayPause.setOnClickListener(v -> { togglePlayPause(); showControls(true); });
        btnBack.setOnClickListener(v -> { seekBackward(); showControls(true); });
        btnForward.setOnClickListener(v -> { seekForward(); showControls(true); });
        // refreshFavoriteIcon both toggles the stored favorite and sets the star, so the icon
        // shows the real state only after the first press.
        btnFavorite.setOnClickListener(v -> { refreshFavoriteIcon(); showControls(true); });
        btnSubtitle.setOnClickListener(v -> { });

        // The seek bar is left out of D-pad focus; only touch and the progress loop move it.
        seekBar.setFocusable(false);
        seekBar.setFocusableInTouchMode(false);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar sb, int p, boolean fromUser) {
                // The progress loop's setProgress also fires this listener, so without the
                // fromUser check every refresh would seek; an unknown duration (zero or negative)
                // is skipped too.
                if (!fromUser || exoPlayer == null || exoPlayer.getDuration() <= 0) return;
                // Progress is a percentage; for example a 7,200,000 ms duration and p = 25 seeks
                // to 1,800,000 ms, and multiplying before dividing keeps the full precision in
                // long arithmetic.
                long pos = (exoPlayer.getDuration() * p) / 100;
                exoPlayer.seekTo(pos);
                holdControls(1200);
            }
            // During a drag, userSeeking and a 60 s hold both block hiding; on release,
            // showControls(false) restarts the hide timer without moving focus.
            @Override public void onStartTrackingTouch(SeekBar sb) { userSeeking = true; holdControls(60_000); showControlsAndFocus(true); }
            @Override public void onStopTrackingTouch(SeekBar sb) { userSeeking = false; holdControls(1000); showControls(false); }
        });

        // Runs after every view is bound, because its listener and loops write to those views.
        setupPlayer();

        // ===== autohide inicial =====
        setControlsVisible(false);
        // Controls start hidden and appear 350 ms later with play/pause focused and the 5 s hide
        // scheduled.
        uiHandler.postDelayed(() -> {
            showControls(true);               // mostra, foca play e agenda auto-hide
            btnPlayPause.requestFocus();
        }, 350);

        // mantém botão subtitle invisível
        btnSubtitle.setVisibility(View.GONE);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs each time the window regains focus, whatever the fullscreen preference that
        // onCreate checks.
        if (hasFocus) applyImmersive();
    }

    private void applyImmersive() {
        ImmersiveMode.INSTANCE.enterFullscreen(this);
    }

    @Override
    public void onBackPressed() {
        // With the bar hidden, the first back press only reveals it; a second press while it is
        // still visible exits.
        if (controlBar.getVisibility() == View.VISIBLE) finish();
        else showControls(true);
    }

    // =====================================================================
    // Player
    // =====================================================================

    private void setupPlayer() {
        // Buffers 2.5 s minimum and 8 s maximum, starts playback after 0.5 s and resumes after 1.2
        // s following a rebuffer; time thresholds win over byte limits.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(2500, 8000, 500, 1200)
                .setPrioritizeTimeOverSizeThresholds(true)
                .build();

        trackSelector = new DefaultTrackSelector(this);

        // Portuguese is the preferred text language, but the text track type starts disabled, so
        // no subtitle is selected until applySubtitleSetting enables text.
        DefaultTrackSelector.Parameters.Builder params =
                trackSelector.buildUponParameters()
                        .setPreferredTextLanguage("pt")
                        .setSelectUndeterminedTextLanguage(false)
                        .setIgnoredTextSelectionFlags(0)
                        .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true);

        android.content.SharedPreferences tp = getSharedPreferences("player", MODE_PRIVATE);
        // SD is checked first, so if both SD and FHD flags are set the 854x480 cap wins; each
        // quality accepts two key names, and with neither set the cap is 1280x720.
        if (tp.getBoolean("q_sd", false) || tp.getBoolean("quality_sd", false)) {
            params.setMaxVideoSize(854, 480);
        } else if (tp.getBoolean("q_fhd", false) || tp.getBoolean("quality_fhd", false)) {
            params.setMaxVideoSize(1920, 1080);
        } else {
            params.setMaxVideoSize(1280, 720);
        }
        trackSelector.setParameters(params);

        // These headers, including an open-ended Range, are added to every HTTP request, and
        // redirects between http and https are followed.
        DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory()
                .setUserAgent("Mozilla/5.0")
                .setAllowCrossProtocolRedirects(true)
                .setDefaultRequestProperties(MapsKt.mapOf(
                        TuplesKt.to("User-Agent", "Mozilla/5.0"),
                        TuplesKt.to("Accept", "*/*"),
                        TuplesKt.to("Connection", "keep-alive"),
                        TuplesKt.to("Range", "bytes=0-")
                ));
        // DefaultDataSource routes file URIs to local reads and http(s) URIs to httpFactory,
        // matching the two kinds of Uri that loadMedia builds.
        DefaultDataSource.Factory dsFactory = new DefaultDataSource.Factory(this, httpFactory);
        DefaultMediaSourceFactory mediaFactory = new DefaultMediaSourceFactory(dsFactory);

        exoPlayer = new ExoPlayer.Builder(this)
                .setTrackSelector(trackSelector)
                .setLoadControl(loadControl)
                .setMediaSourceFactory(mediaFactory)
                .build();

        playerView.setPlayer(exoPlayer);
        // a barra de controle nativa fica desligada; os controles são os botões da tela
        playerView.setUseController(false);
        playerView.setKeepScreenOn(true);

        applySubtitleSetting();

        // The resume key is "movie_pos_" plus the full URL, so any screen playing the same URL
        // shares the position; the default 0 makes loadMedia skip the seek.
        long savedPos = prefs.getLong("movie_pos_" + contentUrl, 0L);
        loadMedia(contentUrl, savedPos);
        startProgressLoop();
        // The first heartbeat goes out 2 s after setup, and later ones every 10 s.
        reportHandler.postDelayed(() -> startReportLoop(), 2000);

        if (exoPlayer != null) {
            exoPlayer.addListener(new Player.Listener() {
                @Override
                public void onRenderedFirstFrame() { hideLoading(); }

                @Override public void onPlaybackStateChanged(int state) {
                    if (state == Player.STATE_READY) {
                        // After a rebuffer, showLoadingPanel has brought the panel back; once
                        // READY with the overlay already hidden, onPlaybackEnded fades that panel
                        // out again. Before the first frame loadingHidden is false, so nothing
                        // fades here.
                        if (loadingHidden) onPlaybackEnded();
                        applySubtitleSetting();
                    } else if (state == Player.STATE_BUFFERING) {
                        // Buffering brings back only the spinner and content panel, not the
                        // backdrop or scrim.
                        showLoadingPanel();
                    } else if (state == Player.STATE_ENDED) {
                        onPlaybackEnded();
                    }
                }

                @Override public void onPlayerError(PlaybackException e) {
                    // On an error only the spinner is hidden; the rest of the overlay stays as it
                    // is.
                    imgLoading.setVisibility(View.GONE);
                }
            });
        }

        // One-time check 1.2 s after setup: if the player is READY but no frame has hidden the
        // overlay yet, it is hidden now; otherwise the overlay waits for onRenderedFirstFrame.
        playerView.postDelayed(() -> {
            if (!loadingHidden && exoPlayer != null && exoPlayer.getPlaybackState() == Player.STATE_READY) {
                hideLoading();
            }
        }, 1200L);

    }

    private void showLoading() {
        loadingHidden = false;
        View[] screens = {imgLoadingBackdrop, loadingBackdropScrim, loadingContentPanel};
        // Running fades are cancelled first so a pending hideLoading end action cannot set a view
        // to GONE after it has just been shown again.
        for (View screen : CollectionsKt.listOf(screens)) screen.animate().cancel();
        imgLoadingBackdrop.setAlpha(1f);
        loadingBackdropScrim.setAlpha(1f);
        loadingContentPanel.setAlpha(1f);
        imgLoadingBackdrop.setVisibility(View.VISIBLE);
        loadingBackdropScrim.setVisibility(View.VISIBLE);
        loadingContentPanel.setVisibility(View.VISIBLE);
        imgLoading.setVisibility(View.VISIBLE);

        // A blank backdrop falls back to the logo; if both are blank the backdrop is cleared to
        // plain black and no image is loaded.
        String url = StringsKt.isBlank(backdropUrl) ? contentLogo : backdropUrl;
        if (StringsKt.isBlank(url)) {
            imgLoadingBackdrop.setImageDrawable(null);
            imgLoadingBackdrop.setBackgroundColor(0xFF000000);
            return;
        }
        // centerInside fits the whole image in the view without cropping.
        Glide.with(this)
                .load(url)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .centerInside()
                .dontAnimate()
                .into(imgLoadingBackdrop);
    }

    private String formatTime(long ms) {
        // Minutes are not folded into hours: 5,025,000 ms gives 5025 s and prints "83:45".
        long totalSeconds = ms / 1000;
        return String.format("%02d:%02d", totalSeconds / 60, totalSeconds % 60);
    }

    /**
     * Leaves loadingHidden untouched, so hideLoading will not run again; the next READY state
     * removes this panel through onPlaybackEnded.
     */
    private void showLoadingPanel() {
        imgLoading.setVisibility(View.VISIBLE);
        loadingContentPanel.animate().cancel();
        loadingContentPanel.setAlpha(1f);
        loadingContentPanel.setVisibility(View.VISIBLE);
    }

    /**
     * Each of the three views fades to transparent over 320 ms and then becomes GONE.
     */
    private void hideLoading() {
        if (loadingHidden) return;
        loadingHidden = true;
        imgLoading.setVisibility(View.GONE);
        View[] screens = {imgLoadingBackdrop, loadingBackdropScrim, loadingContentPanel};
        for (View screen : CollectionsKt.listOf(screens)) {
            screen.animate().cancel();
            screen.animate().alpha(0f).setDuration(320)
                    .withEndAction(() -> screen.setVisibility(View.GONE))
                    .start();
        }
    }

    // =====================================================================
    // Legendas
    // =====================================================================

    private void applySubtitleSetting() {
        try {
            if (exoPlayer == null) return;
            // Builds on the player's current parameters, so the size caps and language set in
            // setupPlayer are kept; any exception is swallowed.
            exoPlayer.setTrackSelectionParameters(
                    exoPlayer.getTrackSelectionParameters().buildUpon()
                            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !subtitlesEnabled)
                            .build());
        } catch (Exception ignored) { }
    }

    private void onPlaybackEnded() {
        // Hides the spinner and fades only the content panel over 180 ms; the backdrop and scrim
        // are left as they are. Also called on READY after a rebuffer.
        imgLoading.setVisibility(View.GONE);
        loadingContentPanel.animate().cancel();
        loadingContentPanel.animate().alpha(0f).setDuration(180)
                .withEndAction(() -> loadingContentPanel.setVisibility(View.GONE))
                .start();
    }

    /** Mostra/esconde a barra inferior e o botão de voltar do topo. */
    private void setControlsVisible(boolean visible) {
        // INVISIBLE keeps the views' layout space, so nothing else shifts when the controls
        // toggle.
        controlBar.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        btnTopBack.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /** Só permite esconder quando o usuário não está arrastando e o prazo de espera já passou. */
    private boolean canHideControls() {
        // elapsedRealtime is monotonic, so wall-clock changes cannot end or stretch a hold.
        long now = SystemClock.elapsedRealtime();
        return !userSeeking && now >= controlsHoldUntil;
    }

    /** Navegação D-pad: com a barra escondida, revela os controles antes de agir. */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events are intercepted. While the bar is hidden, each handled key reveals
        // it and returns true so the key does not also move focus or click; while it is visible,
        // arrow keys fall through to normal focus navigation.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int keyCode = event.getKeyCode();
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (controlBar.getVisibility() != View.VISIBLE) {
                        showControls(true);
                        // The focus request is posted so it runs after the visibility change has
                        // been applied.
                        uiHandler.post(() -> btnPlayPause.requestFocus());
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (controlBar.getVisibility() != View.VISIBLE) {
                        showControls(true);
                        // With the bar hidden, left and right both reveal the controls and seek 10
                        // s in one press.
                        seekBackward();
                        uiHandler.post(() -> btnPlayPause.requestFocus());
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (controlBar.getVisibility() != View.VISIBLE) {
                        showControls(true);
                        seekForward();
                        uiHandler.post(() -> btnPlayPause.requestFocus());
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    // Barra escondida -> só revela e foca o play/pause. Já visível -> executa a ação.
                    if (controlBar.getVisibility() != View.VISIBLE) {
                        showControls(true);
                        uiHandler.post(() -> btnPlayPause.requestFocus());
                        return true;
                    }
                    // The bar is visible but focus sits elsewhere, for example on the player view
                    // after an auto-hide, so Enter pulls focus back to play/pause instead of
                    // reaching that view.
                    if (!isControlFocused()) {
                        btnPlayPause.requestFocus();
                        holdControls(1200);
                        return true;
                    }
                    break;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /** Indica se o foco está em um dos controles. */
    private boolean isControlFocused() {
        // getCurrentFocus returns null when nothing in the window has focus.
        View f = getCurrentFocus();
        if (f == null) return false;
        return f == btnPlayPause || f == btnBack || f == btnForward || f == btnFavorite
                || f == seekBar || f == btnTopBack;
    }

    // =====================================================================
    // Auto-hide dos controles.
    //   btnTopBack visível junto com a barra inferior; auto-hide em 5s.
    // =====================================================================

    private void showControls(boolean show) {
        // Always restarts the 5 s hide timer; the flag only decides whether play/pause takes
        // focus.
        showControlsAndFocus(show);
        scheduleHideControls();
    }

    private void showControlsAndFocus(boolean focus) {
        setControlsVisible(true);
        if (focus) {
            // Focus and a 1.2 s hold are posted together, so the hide cannot land just as focus
            // arrives.
            uiHandler.post(() -> {
                btnPlayPause.requestFocus();
                holdControls(1200);
            });
        }
    }

    private void scheduleHideControls() {
        // Only one hide chain is kept; the previous task is removed before a new one replaces the
        // field.
        if (hideRunnable != null) uiHandler.removeCallbacks(hideRunnable);
// While canHideControls is false, the task reposts the runnable held in the field every 400 ms
// instead of hiding.
hideRunnable = () -> {
            if (!canHideControls()) {
                // Ainda ativo (arrastando ou holdControls) — remarca em vez de esconder.
                uiHandler.postDelayed(hideRunnable, 400);
                return;
            }
            setControlsVisible(false);
            controlBar.clearFocus();
            // Focus moves to the player view so no invisible button keeps it.
            playerView.requestFocus();
        };
        uiHandler.postDelayed(hideRunnable, 5000);
    }

    private void holdControls(long ms) {
        long until = SystemClock.elapsedRealtime() + ms;
        // The deadline only moves later: holdControls(1200) at t = 0 sets 1200, the same call at t
        // = 500 moves it to 1700, and holdControls(100) at t = 600 leaves it at 1700.
        if (until > controlsHoldUntil) controlsHoldUntil = until;
    }

    private void loadMedia(String url, long startPos) {
        if (exoPlayer == null) return;
        // The "http" prefix check ignores case and also matches https; any other string is treated
        // as a local file path.
        Uri uri = StringsKt.startsWith(url, "http", true) ? Uri.parse(url) : Uri.fromFile(new File(url));
        // The previous item is stopped and cleared, the new one set with its position reset, and
        // the saved position applied before prepare so loading starts there.
        exoPlayer.stop();
        exoPlayer.clearMediaItems();
        exoPlayer.setMediaItem(new MediaItem.Builder().setUri(uri).build(), true);
        if (startPos > 0) exoPlayer.seekTo(startPos);
        exoPlayer.prepare();
        SharedPreferences sp = getSharedPreferences("player", MODE_PRIVATE);
        // The autoplay setting defaults to true; when false the media is prepared but stays
        // paused.
        exoPlayer.setPlayWhenReady(sp.getBoolean("autoplay", true));
    }

    private void startReportLoop() {
        // Self-reposting runnable: sends one report, then schedules itself 10 s later until
        // onDestroy clears reportHandler.
        reportHandler.post(new Runnable() {
            @Override public void run() {
                sendReport();
                reportHandler.postDelayed(this, 10_000);
            }
        });
    }

    private void startProgressLoop() {
        // Ticks every 900 ms until onDestroy, so the saved position trails the real one by at most
        // about one tick; while the duration is unknown only the current time updates and nothing
        // is saved.
        progressHandler.post(new Runnable() {
            @Override public void run() {
                if (exoPlayer != null) {
                    if (exoPlayer.getDuration() > 0) {
                        // Percentage of the way through: 1,800,000 ms of 7,200,000 ms sets
                        // progress 25; the long result is cast to int after dividing.
                        seekBar.setProgress((int) (exoPlayer.getCurrentPosition() * 100 / exoPlayer.getDuration()));
                        txtCurrentTime.setText(formatTime(exoPlayer.getCurrentPosition()));
                        txtTotalTime.setText(formatTime(exoPlayer.getDuration()));
                        savePosition(exoPlayer.getCurrentPosition());
                        prefs.edit().putLong("movie_dur_" + contentUrl, exoPlayer.getDuration()).apply();
                    } else {
                        txtCurrentTime.setText(formatTime(exoPlayer.getCurrentPosition()));
                    }
                }
                progressHandler.postDelayed(this, 900);
            }
        });
    }

    private void savePosition(long posMs) {
        prefs.edit().putLong("movie_pos_" + contentUrl, posMs).apply();
    }

    private void seekBackward() {
        try {
            if (exoPlayer == null) return;
            // Clamped at zero: a position of 4,000 ms gives -6,000 and seeks to 0.
            long newPos = RangesKt.coerceAtLeast(exoPlayer.getCurrentPosition() - 10_000L, 0L);
            exoPlayer.seekTo(newPos);
            saveProgress();
            holdControls(1200);
        } catch (Exception ignored) { }
    }

    private void seekForward() {
        try {
            if (exoPlayer == null) return;
            long duration = exoPlayer.getDuration();
            long newPos = exoPlayer.getCurrentPosition() + 10_000L;
            if (duration > 0) {
                // Clamped to 800 ms before the end: 55,000 ms into a 60,000 ms item gives 65,000
                // and seeks to 59,200; with an unknown duration no clamp is applied.
                newPos = RangesKt.coerceAtMost(newPos, duration - 800L);
            }
            exoPlayer.seekTo(newPos);
            saveProgress();
            holdControls(1200);
        } catch (Exception ignored) { }
    }

    private void saveProgress() {
        if (exoPlayer == null) return;
        // Writes the same per-URL key that the progress loop uses, then passes position and
        // duration to ContinueSyncChecker, with a negative unknown duration clamped to 0; its
        // exceptions are swallowed.
        prefs.edit().putLong("movie_pos_" + contentUrl, exoPlayer.getCurrentPosition()).apply();
        try {
            ContinueSyncChecker.instance.onSyncDetails(this,
                    "movie", contentTitle, contentLogo, contentUrl, "",
                    exoPlayer.getCurrentPosition(),
                    RangesKt.coerceAtLeast(exoPlayer.getDuration(), 0L), null, null, null, 0, 0);
        } catch (Exception ignored) { }
    }

    private void refreshFavoriteIcon() {
        // toggleFavorite's return value is used as the new state for the star icon.
        boolean isFav = iptvRepo.toggleFavorite("movie", contentTitle, contentLogo, contentUrl, "");
        btnFavorite.setImageResource(isFav ? android.R.drawable.btn_star_big_on : android.R.drawable.btn_star_big_off);
    }

    private void togglePlayPause() {
        if (exoPlayer != null) {
            // isPlaying is false while buffering with playWhenReady set, so a press in that state
            // calls play() and shows the pause icon.
            if (exoPlayer.isPlaying()) {
                exoPlayer.pause();
                btnPlayPause.setImageResource(android.R.drawable.ic_media_play);
                saveProgress();
            } else {
                exoPlayer.play();
                btnPlayPause.setImageResource(android.R.drawable.ic_media_pause);
            }
        }
    }

    private void sendReport() {
        // Returns without sending when there is no stored user or no "mac" entry.
        Map<String, String> sessionData = new UserRepository(this).getUser();
        if (sessionData == null) return;
        String mac = sessionData.get("mac");
        if (mac == null) return;

        // The body is built on the main thread because ExoPlayer must be read from the thread it
        // was created on; duration_ms can be negative while the duration is unknown.
        FormBody body = new FormBody.Builder()
                .add("mac", mac)
                .add("content_type", "movie")
                .add("content_title", contentTitle)
                .add("content_logo", contentLogo)
                .add("content_url", contentUrl)
                .add("position_ms", exoPlayer != null ? String.valueOf(exoPlayer.getCurrentPosition()) : "0")
                .add("duration_ms", exoPlayer != null ? String.valueOf(exoPlayer.getDuration()) : "0")
                .add("is_playing", exoPlayer != null && exoPlayer.isPlaying() ? "1" : "0")
                .add("app_screen", "PlayerActivity")
                .add("app_version", "1.0")
                .add("device_type", DeviceTypeDetector.getDeviceType(this))
                .build();

        // Kotlin thread(start = true, isDaemon = false, default class loader and name, priority -1
        // for default) starts at once and runs only the network call; its response is closed by
        // try-with-resources and any failure is ignored.
        ThreadsKt.thread(true, false, null, null, -1, () -> {
            try {
                Request request = new Request.Builder().url(AppConfigKt.heartbeatUrl()).post(body).build();
                try (Response ignored = httpClient.newCall(request).execute()) {}
            } catch (Exception ignored) { }
            return Unit.INSTANCE;
        });
    }

    @Override
    protected void onStop() {
        // Progress is saved and playback paused; the handler loops keep running until onDestroy.
        saveProgress();
        if (exoPlayer != null) exoPlayer.pause();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Both loops are cleared before release so no tick reaches a released player, and the
        // field is nulled so the null checks elsewhere stop any later use.
        reportHandler.removeCallbacksAndMessages(null);
        progressHandler.removeCallbacksAndMessages(null);
        if (hideRunnable != null) uiHandler.removeCallbacks(hideRunnable);
        // Saves while the player still exists, because saveProgress reads its position and
        // duration.
        saveProgress();
        if (exoPlayer != null) exoPlayer.release();
        exoPlayer = null;
        super.onDestroy();
    }
}
