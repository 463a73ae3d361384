/*
 * Landscape live-channel player screen. onCreate reads the url, name, logo and stream_id extras,
 * then either reuses an ExoPlayer taken from PlaybackHandoff or builds a new one. It starts
 * playback, a 10-second heartbeat loop and an EPG lookup. Plain .m3u playlist URLs are resolved on
 * a worker thread to their first stream entry before playing, and player errors get up to two
 * delayed retries. The flags lifecyclePlaybackAllowed and playerReady gate queued playback work.
 * Back returns a reused player to PlaybackHandoff with a result intent, while onDestroy or the
 * static stop call release a player still owned here.
 */
package com.vellenix.android;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import com.bumptech.glide.Glide;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.concurrent.ThreadsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.ranges.RangesKt;
import kotlin.sequences.SequencesKt;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

public final class PlayerActivityTv extends Activity {
    /**
     * Latest created instance, read by Companion.stopPlaybackForEmulator from any thread; volatile
     * so that thread sees the newest assignment. onDestroy clears it only when it still points at
     * the destroyed instance, so a newer activity's entry survives an older one's teardown.
     */
    private static volatile WeakReference<PlayerActivityTv> activeInstance;
    public static final Companion Companion = new Companion();

    private ExoPlayer player;
    private Player.Listener playbackListener;
    private PlayerView playerView;

    private TextView txtNome;
    private TextView txtAgora;
    private TextView txtProx;

    private ImageView btnVoltar;
    private ImageView btnTamanho;
    private boolean returnedToLivePreview;
    private boolean usingLiveHandoff;
    private boolean videoExpanded;
    private ImageView imgLoading;
    private boolean playerReady;
    private ImageView imgLogo;

    private LinearLayout epgTop;
    private LinearLayout epgBottom;
    private View epgProgressContainer;
    private View epgProgressFill;
    private View playerTopScrim;
    private View playerBottomScrim;
    /**
     * Built on first use and shared by playlist resolution and heartbeats; getHttp() is
     * package-visible so HeartbeatRequest can reach it from its worker thread.
     */
    private final Lazy httpDelegate = LazyKt.lazy(HttpClientInitializer.INSTANCE);
    final OkHttpClient getHttp() { return (OkHttpClient) httpDelegate.getValue(); }

    /**
     * Runs overlay auto-hide and player retries on the main thread; tratarErroPlayer clears all of
     * its callbacks at once, which also cancels a pending auto-hide.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable hideRunnable = () -> esconderOverlay();
    private Runnable playerRetryRunnable;
    private boolean overlayVisible = true;
    /**
     * Cleared by onPause, onStop, the handback and the external-release path, set again in
     * onResume; queued playback starts check it so nothing restarts while paused or after the
     * player left.
     */
    private volatile boolean lifecyclePlaybackAllowed = true;
    private boolean hasEnteredForeground = false;
    /**
     * Counts retries since the last STATE_READY; the error path allows two before showing the
     * unavailable message.
     */
    private int playerErrorRetryCount = 0;

    private final Handler heartbeatHandler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself 10 s after each send, so the loop runs until removed; onPause, onStop and
     * both release paths remove it, and onResume restarts it after 1.5 s.
     */
    private final Runnable heartbeatRunnable = new Runnable() {
        @Override public void run() {
            enviarHeartbeat();
            heartbeatHandler.postDelayed(this, 10000);
        }
    };

    /**
     * Package-visible so HeartbeatRequest reads the current stream, name and logo at send time.
     */
    String streamUrlAtual = "";
    String nomeCanalAtual = "";
    String logoCanalAtual = "";
    private int streamAtualId = 0;

    private String xtreamDns  = "";
    private String xtreamUser = "";
    private String xtreamPass = "";

    /**
     * URL actually given to the player, which may be a resolved playlist entry; stored in the
     * handoff as its active URL, with streamUrlAtual used when blank.
     */
    private String activePlayerUrl = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before any early finish() so the static stop call can always find the newest
        // instance.
        activeInstance = new WeakReference<>(this);

        AppConfigKt.initialize(this);

setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

// The fullscreen preference defaults to true here, but onWindowFocusChanged re-enters immersive
// mode on every focus gain regardless.
boolean autoFull = getSharedPreferences("player", MODE_PRIVATE).getBoolean("fullscreen", true);
        if (autoFull) ImmersiveMode.INSTANCE.enterFullscreen(this);

setContentView(LayoutIds.playerTv);

// Without a non-blank url extra there is nothing to play, so the activity closes before views or a
// player exist; onDestroy then sees playerReady false and skips release.
String urlIntent = getIntent().getStringExtra("url");
        if (urlIntent == null || StringsKt.isBlank(urlIntent)) {
            finish();
            return;
        }

        String logoIntent = getIntent().getStringExtra("logo");
        String nomeIntent = getIntent().getStringExtra("nome");

if (nomeIntent == null) nomeIntent = "";
        if (logoIntent == null) logoIntent = "";

        boolean reuseLive = getIntent().getBooleanExtra("reuse_live_player", false);
        // take() receives the intent URL and may return null; only then is a new player built
        // below. usingLiveHandoff decides later whether the player is handed back or released.
        PlaybackHandoff.Handoff liveHandoff = reuseLive ? PlaybackHandoff.INSTANCE.take(urlIntent) : null;
        usingLiveHandoff = liveHandoff != null;

streamAtualId = getIntent().getIntExtra("stream_id", 0);
        carregarCredenciaisXtream();

// With no positive stream_id, the channel is looked up by URL, then by name; any repository
// exception leaves 0, which disables the EPG and the guide.
if (streamAtualId <= 0) {
            try {
                LiveChannel ch = new IptvRepository(this).findLiveChannelByUrl(urlIntent);
                if (ch != null) streamAtualId = ch.getStreamId();
                else {
                    LiveChannel byName = new IptvRepository(this).findLiveChannel(nomeIntent);
                    streamAtualId = byName != null ? byName.getStreamId() : 0;
                }
            } catch (Exception ignored) {
                streamAtualId = 0;
            }
        }

playerView = findViewById(StringResIds.playerView);
        imgLoading = findViewById(StringResIds.imgLoading);
        try {
            // Animated spinner through Glide; if Glide throws, the same drawable is set
            // statically.
            Glide.with(this).asGif().load(DrawableResIds.loadingAnimation).into(imgLoading);
        } catch (Exception ignored) {
            imgLoading.setImageResource(DrawableResIds.loadingAnimation);
        }

btnVoltar = findViewById(StringResIds.btnVoltar);
        txtNome = findViewById(StringResIds.txtNome);
        txtAgora = findViewById(StringResIds.txtAgora);
        txtProx = findViewById(StringResIds.txtProx);
        imgLogo = findViewById(StringResIds.imgLogo);

        epgTop = findViewById(StringResIds.epgTop);
        epgBottom = findViewById(StringResIds.epgBottom);

        epgProgressContainer = findViewById(StringResIds.epgProgressContainer);
        epgProgressFill = findViewById(StringResIds.epgProgressFill);
        playerTopScrim = findViewById(StringResIds.playerTopScrim);
        playerBottomScrim = findViewById(StringResIds.playerBottomScrim);

        btnTamanho = findViewById(StringResIds.btnTamanho);

        ViewStyler.styleIconView(btnVoltar, this, 999);
        ViewStyler.styleIconView(btnTamanho, this, 999);
        ViewStyler.applyOverlay(epgBottom, this, 18, 2);

txtNome.setText(nomeIntent);

// Only the intent's logo is drawn; a handoff logo chosen later changes logoCanalAtual but not this
// image.
if (!logoIntent.isEmpty()) {
            Glide.with(this)
                    .load(logoIntent)
                    .override(110, 110)
                    .dontAnimate()
                    .into(imgLogo);
        }

ViewStyler.styleActivityViews(this, findViewById(android.R.id.content), null);

imgLoading.setVisibility(android.view.View.VISIBLE);
        // Empties the progress bar until EPG data arrives.
        atualizarBarraEpg(0f);

btnVoltar.setOnClickListener(v -> finishWithResult());

txtAgora.setOnClickListener(v -> abrirGuiaEpg());
        txtProx.setOnClickListener(v -> abrirGuiaEpg());

// Zoom or fit choice persists under live_video_expanded; it is applied silently at start, and the
// toast appears only when the button toggles it.
videoExpanded = getSharedPreferences("player", MODE_PRIVATE)
                .getBoolean("live_video_expanded", false);
        aplicarTamanhoVideo(false);
        btnTamanho.setOnClickListener(v -> {
            videoExpanded = !videoExpanded;
            getSharedPreferences("player", MODE_PRIVATE)
                    .edit()
                    .putBoolean("live_video_expanded", videoExpanded)
                    .apply();
            aplicarTamanhoVideo(true);
            mostrarOverlay();
        });

        // Used only when a new player is built: browser-like user agent, cross-protocol redirects,
        // 15 s connect and 20 s read timeouts, keep-alive and an HLS-first Accept header.
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
                .setUserAgent("Mozilla/5.0 (Linux; Android) StreamPlayer ExoPlayer")
                .setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(15000)
                .setReadTimeoutMs(20000)
                .setDefaultRequestProperties(MapsKt.mapOf(TuplesKt.to("Connection", "keep-alive"), TuplesKt.to("Accept", "application/x-mpegURL, application/vnd.apple.mpegurl, video/*, */*")));

        DefaultDataSource.Factory dataFactory = new DefaultDataSource.Factory(this, http);
        DefaultMediaSourceFactory mediaFactory = new DefaultMediaSourceFactory(dataFactory);

// Small buffers for fast live starts: 3 s minimum, 7 s maximum, playback starts after 1 s
// buffered, and after 2 s following a rebuffer.
DefaultLoadControl controle = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(3000, 7000, 1000, 2000)
                .build();

// A reused player keeps its active URL (the intent URL if blank), and its positive stream id
// overrides the intent's. playerReady becomes true on both branches.
if (liveHandoff != null) {
            player = liveHandoff.getPlayer();
            activePlayerUrl = StringsKt.isBlank(liveHandoff.getActiveUrl()) ? urlIntent : liveHandoff.getActiveUrl();
            Integer liveStreamId = liveHandoff.getStreamId();
            if (liveStreamId > 0) streamAtualId = liveStreamId;
            playerReady = true;
        } else {
            player = new ExoPlayer.Builder(this)
                    .setLoadControl(controle)
                    .setMediaSourceFactory(mediaFactory)
                    .build();
            playerReady = true;
        }

playerView.setPlayer(player);
        playerView.setUseController(false);
// Text tracks are disabled so no subtitles are selected over the live picture.
player.setTrackSelectionParameters(
                player.getTrackSelectionParameters().buildUpon()
                        .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                        .build()
        );
// Kept in a field so the handback and onDestroy can remove it; otherwise a player passed on to the
// preview would keep calling into this activity.
playbackListener = new Player.Listener() {

            @Override
            public void onPlaybackStateChanged(int state) {
                // Reaching READY resets the retry counter, so a channel that recovers gets two
                // fresh retries on its next failure.
                if (state == Player.STATE_READY) {
                    playerErrorRetryCount = 0;
                    imgLoading.setVisibility(android.view.View.GONE);
                    mostrarOverlay();
                }

                if (state == Player.STATE_BUFFERING) {
                    imgLoading.setVisibility(android.view.View.VISIBLE);
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                tratarErroPlayer();
            }
        };

player.addListener(playbackListener);
        // The handoff's stream URL wins when non-blank; otherwise the intent URL is used.
        String finalUrl = liveHandoff != null ? liveHandoff.getStreamUrl() : urlIntent;
        if (finalUrl == null || StringsKt.isBlank(finalUrl)) finalUrl = urlIntent;
streamUrlAtual = finalUrl;

nomeCanalAtual = liveHandoff != null && liveHandoff.getChannelName() != null && !StringsKt.isBlank(liveHandoff.getChannelName())
                ? liveHandoff.getChannelName()
                : nomeIntent;
        logoCanalAtual = liveHandoff != null && liveHandoff.getChannelLogo() != null && !StringsKt.isBlank(liveHandoff.getChannelLogo())
                ? liveHandoff.getChannelLogo()
                : logoIntent;

// Only a new player needs media loaded; a reused player keeps its current item, so only the
// spinner and the autoplay preference are applied.
if (liveHandoff == null) prepararStreamCompat(urlIntent);
        else {
            imgLoading.setVisibility(player.getPlaybackState() == androidx.media3.common.Player.STATE_READY ? android.view.View.GONE : android.view.View.VISIBLE);
            player.setPlayWhenReady(getSharedPreferences("player", MODE_PRIVATE).getBoolean("autoplay", true));
        }

// First heartbeat 1.5 s after creation; the first onResume removes and reposts it, so only one
// loop runs.
heartbeatHandler.postDelayed(heartbeatRunnable, 1500);

carregarEPG(streamAtualId);

// Each touch-down toggles the overlay; returning true consumes the event.
playerView.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (overlayVisible) esconderOverlay();
                else mostrarOverlay();
            }
            return true;
        });
    }

    /**
     * ZOOM fills the view and crops, FIT shows the whole frame; the 0.78 alpha marks the
     * non-expanded state, and the toast is shown only when mostrarAviso is true.
     */
    private void aplicarTamanhoVideo(boolean mostrarAviso) {
        if (playerView == null || btnTamanho == null) return;
        playerView.setResizeMode(videoExpanded ? AspectRatioFrameLayout.RESIZE_MODE_ZOOM : AspectRatioFrameLayout.RESIZE_MODE_FIT);
        btnTamanho.setAlpha(videoExpanded ? 1.0f : 0.78f);
        btnTamanho.setContentDescription(videoExpanded ? "Diminuir e ajustar v\u00eddeo" : "Ampliar v\u00eddeo");
        if (mostrarAviso) {
            Toast.makeText(this, videoExpanded ? "Tela ampliada" : "Tela ajustada", Toast.LENGTH_SHORT).show();
        }
    }

    
    /**
     * Sends nothing unless a MAC is stored: every non-hex character is stripped and the rest
     * upper-cased, so "aa:bb-cc" becomes "AABBCC". The playing flag is sampled here on the main
     * thread, where the player is used, and only the network call moves to a new thread.
     */
    private void enviarHeartbeat() {
        {
            String mac = "";
            try {
                Map user = new UserRepository(this).getUser();
                String rawMac = user != null ? (String) user.get("mac") : null;
                if (rawMac == null) rawMac = "";
                mac = new Regex("[^A-Fa-f0-9]").replace(rawMac, "").toUpperCase(Locale.ROOT);
            } catch (Exception ignored) {}
            if (StringsKt.isBlank(mac)) return;

            String isPlaying;
            try {
                isPlaying = player.isPlaying() ? "1" : "0";
            } catch (Exception ignored) {
                isPlaying = "0";
            }

            // the request runs on a background thread
            ThreadsKt.thread(true, false, null, null, -1, new HeartbeatRequest(mac, this, isPlaying));
        }
    }

    /**
     * Reads dns, username and password from the stored user and trims each; a missing user or key
     * yields "", which carregarEPG and abrirGuiaEpg treat as no credentials.
     */
    private void carregarCredenciaisXtream() {
        Map user = null;
        try {
            user = new UserRepository(this).getUser();
        } catch (Exception ignored) {}
        String dns = user != null ? (String) user.get("dns") : null;
        xtreamDns = StringsKt.trim(dns == null ? "" : dns).toString();
        String username = user != null ? (String) user.get("username") : null;
        xtreamUser = StringsKt.trim(username == null ? "" : username).toString();
        String password = user != null ? (String) user.get("password") : null;
        xtreamPass = StringsKt.trim(password == null ? "" : password).toString();
    }

    /**
     * Without a positive id and all three credentials, placeholders are shown and nothing is
     * fetched. Otherwise a cached entry is displayed at once, and the async result then overwrites
     * it.
     */
    private void carregarEPG(int streamId) {
        if (streamId <= 0 || StringsKt.isBlank(xtreamDns) || StringsKt.isBlank(xtreamUser) || StringsKt.isBlank(xtreamPass)) {
            txtAgora.setText("AGORA: -");
            txtProx.setText("PROXIMO: -");
            atualizarBarraEpg(0f);
            return;
        }

        txtAgora.setText("AGORA: carregando...");
        txtProx.setText("PROXIMO: -");
        atualizarBarraEpg(0f);

        EpgManager.EpgEntry cached = EpgManager.INSTANCE.getCached(streamId);
        if (cached != null) {
            String currentProgram = cached.getCurrentProgram();
            txtAgora.setText("AGORA: " + (currentProgram == null ? "-" : currentProgram));
            String nextProgram = cached.getNextProgram();
            txtProx.setText("PROXIMO: " + (nextProgram == null ? "-" : nextProgram));
            atualizarBarraEpg(EpgManager.INSTANCE.getProgress(cached));
        }

        EpgManager.INSTANCE.fetchAsync(streamId, xtreamDns, xtreamUser, xtreamPass, new Function1<EpgManager.EpgEntry, Unit>() {
          public final Unit invoke(final EpgManager.EpgEntry entry) {
                // Results arriving after the activity started closing are dropped.
                if (isFinishing() || isDestroyed()) return Unit.INSTANCE;
                // ignore results for a channel that is no longer shown
                if (streamAtualId != streamId) return Unit.INSTANCE;
                String currentProgram = entry == null ? null : entry.getCurrentProgram();
                txtAgora.setText("AGORA: " + (currentProgram == null ? "-" : currentProgram));
                String nextProgram = entry == null ? null : entry.getNextProgram();
                txtProx.setText("PROXIMO: " + (nextProgram == null ? "-" : nextProgram));
                atualizarBarraEpg(EpgManager.INSTANCE.getProgress(entry));
                return Unit.INSTANCE;
            }
        });
    }

    private void abrirGuiaEpg() {
        if (streamAtualId <= 0 || StringsKt.isBlank(xtreamDns) || StringsKt.isBlank(xtreamUser) || StringsKt.isBlank(xtreamPass)) return;
        EpgGuideDialog.INSTANCE.show(this, nomeCanalAtual, streamAtualId, xtreamDns, xtreamUser, xtreamPass);
    }

    private void atualizarBarraEpg(float progress) {
        // Progress is clamped to 0..1, and the width is applied via post so it is computed after
        // the container has been laid out.
        final float p = RangesKt.coerceIn(progress, 0f, 1f);
        epgProgressContainer.post(() -> {
            int total = epgProgressContainer.getWidth();
            ViewGroup.LayoutParams lp = epgProgressFill.getLayoutParams();
            // Any positive progress gets at least 1 px: width 300 and p 0.002 give (int) 0.6 = 0,
            // raised to 1; p 0 stays 0, and an unmeasured container gives 0.
            lp.width = total > 0 ? RangesKt.coerceAtLeast((int) (total * p), p > 0f ? 1 : 0) : 0;
            epgProgressFill.setLayoutParams(lp);
        });
    }

    /**
     * Order matters: handing the player back first sets playerReady false, so onDestroy will not
     * release a player the preview now owns.
     */
    private void finishWithResult() {
        returnPlayerToLivePreview();
        setResult(Activity.RESULT_OK, buildResultIntent());
        finish();
    }

    @Override
    public void onBackPressed() {
        finishWithResult();
    }

    /**
     * The name comes from txtNome, which holds the intent name even when the handoff supplied
     * nomeCanalAtual.
     */
    private Intent buildResultIntent() {
        Intent out = new Intent();
        out.putExtra("url", streamUrlAtual);
        out.putExtra("nome", txtNome.getText().toString());
        out.putExtra("logo", logoCanalAtual);
        out.putExtra("stream_id", streamAtualId);
        return out;
    }

    /**
     * Runs once, and only for a player taken from a handoff. It stops heartbeats and retries,
     * detaches the listener and view, then stores the player with the current URLs, name, logo and
     * id. If any step throws, returnedToLivePreview is reset so a later call can retry, and
     * playerReady stays true so onDestroy releases the player.
     */
    private void returnPlayerToLivePreview() {
if (!usingLiveHandoff || returnedToLivePreview || !playerReady) return;

        returnedToLivePreview = true;
        lifecyclePlaybackAllowed = false;
        heartbeatHandler.removeCallbacksAndMessages(null);

if (playerRetryRunnable != null) handler.removeCallbacks(playerRetryRunnable);
        playerRetryRunnable = null;

try {
            if (playbackListener != null) player.removeListener(playbackListener);
            playbackListener = null;

playerView.setPlayer(null);

PlaybackHandoff.INSTANCE.store(new PlaybackHandoff.Handoff(
                    player,
                    streamUrlAtual,
                    StringsKt.isBlank(activePlayerUrl) ? streamUrlAtual : activePlayerUrl,
                    nomeCanalAtual,
                    logoCanalAtual,
                    streamAtualId
            ));
            playerReady = false;
        } catch (Throwable ignored) {
            returnedToLivePreview = false;
        }
    }

    /**
     * Trims the URL, shows the spinner and plays it directly unless it is a plain .m3u playlist.
     * Playlists are resolved on a worker thread and played only if the activity is still usable
     * and streamUrlAtual still matches the URL that was resolved.
     */
    private void prepararStreamCompat(String urlOriginal) {
streamUrlAtual = StringsKt.trim(urlOriginal).toString();
        imgLoading.setVisibility(android.view.View.VISIBLE);

if (isPlainM3uUrl(streamUrlAtual)) {
            final String finalUrlOriginal = streamUrlAtual;
            ThreadsKt.thread(true, false, null, null, -1, new Function0<Unit>() {
              public final Unit invoke() {
                    final String resolved = resolverM3uCompat(finalUrlOriginal);
                    runOnUiThread(() -> {
                        if (isFinishing() || isDestroyed() || !playerReady || !lifecyclePlaybackAllowed) return;
                        // another stream may have been selected meanwhile
                        if (!finalUrlOriginal.equals(streamUrlAtual)) return;
                        streamUrlAtual = resolved;
                        iniciarPlaybackDireto(resolved);
                    });
                    return Unit.INSTANCE;
                }
            });
        } else {
            streamUrlAtual = StringsKt.trim(urlOriginal).toString();
            iniciarPlaybackDireto(streamUrlAtual);
        }
    }

    /**
     * Common start point. It is skipped while paused or stopped, when finishing, or once the
     * player was handed back or released. It replaces the queue with one new media item, prepares
     * it and applies the autoplay preference (default true). Any exception just hides the spinner.
     */
    private void iniciarPlaybackDireto(String urlFinal) {
if (!lifecyclePlaybackAllowed || isFinishing() || isDestroyed() || !playerReady) return;

        try {
            activePlayerUrl = urlFinal;
            player.stop();
            player.clearMediaItems();
            player.setMediaItem(criarMediaItemCompat(urlFinal));
            player.prepare();
            player.setPlayWhenReady(getSharedPreferences("player", MODE_PRIVATE).getBoolean("autoplay", true));
        } catch (Exception e) {
            imgLoading.setVisibility(android.view.View.GONE);
        }
    }

    /**
     * Plain playlist means ".m3u" present but not ".m3u8", ignoring case and anything after '#':
     * "list.m3u?x" is true, "a.m3u8" is false.
     */
    private boolean isPlainM3uUrl(String url) {
        String clean = StringsKt.trim(StringsKt.substringBefore(url, '#', url)).toString();
        return StringsKt.contains(clean, ".m3u", true) && !StringsKt.contains(clean, ".m3u8", true);
    }

    /**
     * HLS if the path before '?' and '#' ends with .m3u8, or if m3u8 appears anywhere in the full
     * URL, query included.
     */
    private boolean isHlsUrl(String url) {
        String withoutFragment = StringsKt.substringBefore(url, '#', url);
        String clean = StringsKt.trim(StringsKt.substringBefore(withoutFragment, '?', withoutFragment)).toString();
        return StringsKt.endsWith(clean, ".m3u8", true) || StringsKt.contains(url, "m3u8", true);
    }

    /**
     * HLS gets its MIME type set explicitly, so the factory does not have to infer it from the
     * path; other URLs use plain fromUri.
     */
    private MediaItem criarMediaItemCompat(String url) {
        if (isHlsUrl(url)) {
            return new MediaItem.Builder()
                    .setUri(url)
                    .setMimeType(MimeTypes.APPLICATION_M3U8)
                    .build();
        }
        return MediaItem.fromUri(url);
    }

    /**
     * Blocking, called from the worker thread in prepararStreamCompat. It returns the first
     * trimmed non-blank, non-# line that starts with http, ends with .m3u8 or .ts, or contains
     * '/'. Entries containing :// are returned as is; others are resolved against the playlist
     * URL, so "live/1.ts" against ".../pl/list.m3u" gives ".../pl/live/1.ts". Any exception,
     * non-2xx status, blank body or no matching line returns the input URL.
     */
    private String resolverM3uCompat(String m3uUrl) {
        if (!isPlainM3uUrl(m3uUrl)) return m3uUrl;

try {
            Request req = new Request.Builder()
                    .url(m3uUrl)
                    .header("User-Agent", "Mozilla/5.0 (Linux; Android) StreamPlayer")
                    .header("Accept", "application/x-mpegURL, application/vnd.apple.mpegurl, text/plain, */*")
                    .build();

// try-with-resources closes the response on every return path.
try (Response resp = getHttp().newCall(req).execute()) {
                ResponseBody body = resp.body();
                String txt = body != null ? body.string() : null;
                if (txt == null) txt = "";
if (!resp.isSuccessful() || StringsKt.isBlank(txt)) return m3uUrl;

                // first non-comment line of the playlist that looks like a stream address
                String resolved = null;
                Iterator iterator = SequencesKt.map(StringsKt.lineSequence(txt), new Function1<String, String>() {
                  public final String invoke(String raw) {
                        return StringsKt.trim(raw).toString();
                    }
                }).iterator();
                while (iterator.hasNext()) {
                    String value = (String) iterator.next();
                    if (StringsKt.isBlank(value) || StringsKt.startsWith(value, "#", false)) continue;
                    if (StringsKt.startsWith(value, "http", true)
                            || StringsKt.endsWith(value, ".m3u8", true)
                            || StringsKt.endsWith(value, ".ts", true)
                            || StringsKt.contains(value, "/", false)) {
                        resolved = value;
                        break;
                    }
                }
                if (resolved == null) resolved = "";

                if (StringsKt.contains(resolved, "://", false)) return resolved;
                if (!StringsKt.isBlank(resolved)) {
                    URI base = new URI(m3uUrl);
                    return base.resolve(resolved).toString();
                }
                return m3uUrl;
            }
        } catch (Exception e) {
            return m3uUrl;
        }
    }

    /**
     * Hides the spinner, clears every pending handler task (auto-hide and any earlier retry
     * included), then posts an overlay show. Counts 0 and 1 schedule a retry 1.4 s later; at count
     * 2 the unavailable text is shown and no further retry runs.
     */
    private void tratarErroPlayer() {
if (isFinishing() || isDestroyed() || !playerReady || !lifecyclePlaybackAllowed) return;

        imgLoading.setVisibility(android.view.View.GONE);
        handler.removeCallbacksAndMessages(null);

handler.post(() -> mostrarOverlay());

if (isFinishing() || isDestroyed() || !playerReady) return;

if (playerErrorRetryCount >= 2) {
            txtAgora.setText("AGORA: canal indisponivel no momento");
            txtProx.setText("Tente outro canal ou tente novamente depois");
            atualizarBarraEpg(0f);
            return;
        }

playerErrorRetryCount++;

if (playerRetryRunnable != null) handler.removeCallbacks(playerRetryRunnable);
        // The lifecycle check is repeated when the retry runs because the activity may have paused
        // or handed the player back during the delay.
        playerRetryRunnable = () -> {
            if (isFinishing() || isDestroyed() || !playerReady || !lifecyclePlaybackAllowed) return;
            try {
                imgLoading.setVisibility(android.view.View.VISIBLE);
                player.stop();
                player.clearMediaItems();

// Replays streamUrlAtual, which after .m3u resolution already holds the resolved address, so the
// playlist is not fetched again.
iniciarPlaybackDireto(streamUrlAtual);
            } catch (Exception e) {
                imgLoading.setVisibility(android.view.View.GONE);
            }
        };
        handler.postDelayed(playerRetryRunnable, 1400);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplied on every focus gain, whatever the fullscreen preference read in onCreate.
        if (hasFocus) ImmersiveMode.INSTANCE.enterFullscreen(this);
    }

    /**
     * Shows the EPG bars and scrims and restarts the 7 s auto-hide timer, so each call extends the
     * time they stay visible.
     */
    private void mostrarOverlay() {
        overlayVisible = true;
        epgTop.setVisibility(android.view.View.VISIBLE);
        epgBottom.setVisibility(android.view.View.VISIBLE);
        playerTopScrim.setVisibility(android.view.View.VISIBLE);
        playerBottomScrim.setVisibility(android.view.View.VISIBLE);
        handler.removeCallbacks(hideRunnable);
        handler.postDelayed(hideRunnable, 7000);
    }

    /**
     * Removing hideRunnable keeps a pending auto-hide from firing again after a manual hide.
     */
    private void esconderOverlay() {
        overlayVisible = false;
        epgTop.setVisibility(android.view.View.GONE);
        epgBottom.setVisibility(android.view.View.GONE);
        playerTopScrim.setVisibility(android.view.View.GONE);
        playerBottomScrim.setVisibility(android.view.View.GONE);
        handler.removeCallbacks(hideRunnable);
    }

    /**
     * The first onResume after onCreate only restarts the heartbeat. On later resumes, if the
     * player still belongs here, the stream is reloaded when onStop cleared its items; otherwise
     * only the autoplay preference is reapplied.
     */
    @Override
    protected void onResume() {
        super.onResume();
boolean resumed = hasEnteredForeground;
        hasEnteredForeground = true;
        lifecyclePlaybackAllowed = true;
        heartbeatHandler.removeCallbacks(heartbeatRunnable);
        heartbeatHandler.postDelayed(heartbeatRunnable, 1500);

if (resumed && playerReady && !StringsKt.isBlank(streamUrlAtual)) {
            try {
if (player.getMediaItemCount() == 0) prepararStreamCompat(streamUrlAtual);
                else player.setPlayWhenReady(getSharedPreferences("player", MODE_PRIVATE).getBoolean("autoplay", true));
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Pausing keeps the media item loaded, so a later resume only re-applies autoplay; retries and
     * heartbeats are cancelled and queued playback starts are blocked.
     */
    @Override
    protected void onPause() {
        lifecyclePlaybackAllowed = false;
if (playerRetryRunnable != null) handler.removeCallbacks(playerRetryRunnable);
        heartbeatHandler.removeCallbacks(heartbeatRunnable);

try {
            if (playerReady) {
                player.setPlayWhenReady(false);
                player.pause();
            }
        } catch (Throwable ignored) {}

        super.onPause();
    }

    /**
     * Stopping clears the media items, which makes the next onResume reload streamUrlAtual from
     * scratch.
     */
    @Override
    protected void onStop() {
        lifecyclePlaybackAllowed = false;
if (playerRetryRunnable != null) handler.removeCallbacks(playerRetryRunnable);
        heartbeatHandler.removeCallbacks(heartbeatRunnable);

try {
            if (playerReady) {
                player.setPlayWhenReady(false);
                player.stop();
                player.clearMediaItems();
            }
        } catch (Throwable ignored) {}

        super.onStop();
    }

    /**
     * A player still owned here is detached from PlaybackHandoff, unhooked and released. After a
     * successful handback playerReady is false, so that player is left alone.
     */
    @Override
    protected void onDestroy() {
        if (activeInstance != null && activeInstance.get() == this) activeInstance = null;
        handler.removeCallbacksAndMessages(null);
        heartbeatHandler.removeCallbacksAndMessages(null);

        try {
if (playerReady) {
                PlaybackHandoff.INSTANCE.detach(player);
if (playbackListener != null) player.removeListener(playbackListener);
                playbackListener = null;
player.release();
                playerReady = false;
            }
        } catch (Exception ignored) {}

        super.onDestroy();
    }

    /**
     * Static forwarder to Companion.stopPlaybackForEmulator.
     */
    public static void stopPlaybackForEmulator() {
        Companion.stopPlaybackForEmulator();
    }

    /**
     * Cancels all heartbeat and handler tasks, then detaches, stops and releases an owned player
     * and finishes the activity. A failure during release still sets playerReady false, so later
     * callbacks and onDestroy skip the player.
     */
    private void releaseForExternalPlayer() {
        lifecyclePlaybackAllowed = false;
        heartbeatHandler.removeCallbacksAndMessages(null);
        handler.removeCallbacksAndMessages(null);
        if (playerRetryRunnable != null) handler.removeCallbacks(playerRetryRunnable);
        playerRetryRunnable = null;

        try {
if (playerReady) {
                PlaybackHandoff.INSTANCE.detach(player);
player.setPlayWhenReady(false);
player.stop();
player.clearMediaItems();
player.release();
                playerReady = false;
            }
        } catch (Throwable ignored) {
            playerReady = false;
        }

        if (!isFinishing()) finish();
    }

    public static final class Companion {
        private Companion() {}

        /**
         * Does nothing if no instance was registered or it has been collected; otherwise the
         * release runs on that activity's UI thread, so this can be called from any thread.
         */
        public final void stopPlaybackForEmulator() {
            WeakReference<PlayerActivityTv> ref = PlayerActivityTv.activeInstance;
            PlayerActivityTv active = ref != null ? ref.get() : null;
            if (active == null) return;

            active.runOnUiThread(new Runnable() {
              public final void run() {
                    active.releaseForExternalPlayer();
                }
            });
        }
    }
}
