/*
 * Launch screen that decides where the app goes next. Guest mode goes straight home. Any blank
 * stored host, user or password goes to login. An already valid catalog cache goes home. Otherwise
 * it starts or restarts a background catalog download and polls the "iptv" shared preferences
 * every 350 ms on the main thread. The screen learns download progress only by reading the keys
 * download_running, download_phase, download_percent, download_error and cache_pronto. Polling
 * ends by going home once the cache is saved and the phase is "done", or by going to login with
 * the error text; onDestroy removes any pending poll.
 */
package com.vellenix.android;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.random.Random;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

public final class SplashActivity extends Activity {

    /**
     * Bound to the main looper, so every poll tick runs on the UI thread and can update the status
     * text and progress bar directly.
     */
    private final Handler handler =
            new Handler(Looper.getMainLooper());

    /**
     * Assigned only when runLoadingLoop reaches the polling stage. It stays null on the guest,
     * login and already-ready paths, which is why onDestroy checks it.
     */
    private Runnable pollTask;

    /**
     * Highest percent shown so far. Each tick raises the stored percent to at least this value, so
     * the bar never moves backwards.
     */
    private int progress = 0;

    /**
     * Ticks since the status message last changed. It is reset to 0 whenever a new message is
     * picked, and it also drives the every-fifth-tick download check.
     */
    private int pollCount = 0;

    /**
     * Pool of status lines; one is drawn at random when the message rotates.
     */
    private final List<String> messages =
            CollectionsKt.listOf("Só um instante… preparando...", "Conectando com nossos servidores…", "Carregando seu catálogo premium…", "Otimizando a experiência na sua TV…", "Aplicando os últimos ajustes…", "Quase lá… finalizando...");

    /**
     * Empty until the first tick, which forces a message to be picked immediately.
     */
    private String currentMessage = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Keeps the display awake while a long download may be running behind this screen.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        );

        getWindow()
                .getDecorView()
                .setBackgroundColor(0xFF000000);

        // Firebase is initialised before any view work or preference checks run.
        AppConfigKt.initializeAppFirebase(this);

        setupViews();
    }

    @Override
    public void onBackPressed() {
        // Splash nao pode ser interrompida.
    }

    private void setupViews() {

        // Skips inflating the layout and starting the loop if the activity is already going away.
        if (isFinishing() || isDestroyed()) {
            return;
        }

        setContentView(R.layout.activity_loading);

        ImageView background =
                findViewById(R.id.loading_background);

        ImageView logo =
                findViewById(R.id.loading_logo);

        TextView status =
                findViewById(R.id.tv_loading_status);

        ProgressBar bar =
                findViewById(R.id.progress_loading);

        View content =
                findViewById(android.R.id.content);

        // The whole content starts transparent and is faded in below over 150 ms, so views appear
        // only once they are styled.
        content.setAlpha(0f);

        bar.setMax(100);

        background.setBackgroundColor(0xFF000000);

        ImageLoader loader =
                ImageLoader.INSTANCE;

        // mascara 4: o terceiro parametro usa o valor padrao
        ImageLoader.loadResourceImage(
                loader,
                this,
                background,
                0,
                4,
                null
        );

        // The logo is loaded from the configured branding URL; 164 is passed to the loader as
        // given.
        loader.loadThumbnail(
                this,
                logo,
                AppConfigKt.Branding.getLogoUrl(),
                164
        );

        ViewStyler.styleActivityViews(
                this,
                content,
                bar
        );

        status.setGravity(Gravity.CENTER);
        status.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);

        content.animate()
                .alpha(1f)
                .setDuration(150)
                .start();

        // Runs only after the status and bar views exist, because both the immediate exits and the
        // poll ticks write to them.
        runLoadingLoop(status, bar);
    }

    private void runLoadingLoop(
            TextView status,
            ProgressBar bar
    ) {

        SharedPreferences prefs =
                getSharedPreferences(
                        "iptv",
                        MODE_PRIVATE
                );

        // Guest mode bypasses the credential and cache checks entirely: the bar is filled, the
        // home reload flag is set and the screen leaves at once.
        if (GuestAccess.isGuestMode(this)) {

            status.setText("Abrindo modo grátis...");

            bar.setProgress(100);

            saveForceReloadFlag();

            navigateHome();

            return;
        }

        String hostRaw =
                prefs.getString(
                        "host",
                        ""
                );

        // Null values are treated as empty, and trimming makes a whitespace-only value count as
        // blank in the check below.
        String host =
                StringsKt.trim(hostRaw == null ? "" : hostRaw).toString();

        String userRaw =
                prefs.getString(
                        "user",
                        ""
                );

        String user =
                StringsKt.trim(userRaw == null ? "" : userRaw).toString();

        String passRaw =
                prefs.getString(
                        "pass",
                        ""
                );

        String pass =
                StringsKt.trim(passRaw == null ? "" : passRaw).toString();

        // If any one credential is blank, the app goes to login. The empty error string means
        // navigateLogin adds no load_error extra.
        if (
                StringsKt.isBlank(host)
                        || StringsKt.isBlank(user)
                        || StringsKt.isBlank(pass)
        ) {

            navigateLogin("");

            return;
        }

        // Flag left by an earlier run; on its own it is not enough to skip loading, because the
        // cached data must also exist.
        boolean cacheInicial =
                prefs.getBoolean(
                        "cache_pronto",
                        false
                );

        boolean validByMetadata =
                CatalogCache.INSTANCE
                        .isCacheValid(
                                this,
                                host,
                                user,
                                pass,
                                true
                        );

        // The cache counts as ready when the saved flag is backed by cached data, or when the
        // metadata check passes even though the flag is unset.
        boolean alreadyReady =
                (
                        cacheInicial
                                && CatalogCache.INSTANCE
                                .hasCachedData(this)
                )
                        || validByMetadata;

        if (alreadyReady) {

            // Rewrites every download key to a finished state (not running, phase "done", 100
            // percent, no error), so later readers of these preferences see a consistent completed
            // download.
            prefs.edit()
                    .putBoolean(
                            "cache_pronto",
                            true
                    )
                    .putBoolean(
                            "arquivos_prontos",
                            true
                    )
                    .putBoolean(
                            "download_running",
                            false
                    )
                    .putString(
                            "download_phase",
                            "done"
                    )
                    .putInt(
                            "download_percent",
                            100
                    )
                    .putString(
                            "download_error",
                            ""
                    )
                    .apply();

            saveForceReloadFlag();

            navigateHome();

            return;
        }

        // The flag was set but the cache failed both checks. Clearing it here stops the poll loop
        // from accepting the stale flag as a finished download and resets the phase label to
        // "waiting_splash".
        if (cacheInicial) {

            prefs.edit()
                    .putBoolean(
                            "cache_pronto",
                            false
                    )
                    .putBoolean(
                            "arquivos_prontos",
                            false
                    )
                    .putString(
                            "download_phase",
                            "waiting_splash"
                    )
                    .putInt(
                            "download_percent",
                            0
                    )
                    .apply();
        }

        // This may launch the download service before the first tick. The ticks then call it again
        // to restart a download that stopped or stalled.
        startDownloadIfNeeded();

        pollTask = new Runnable() {

            @Override
            public void run() {

                // pollCount counts ticks within one message cycle, not total ticks.
                pollCount++;

                // The message rotates on the first tick and then every 8 ticks. At 350 ms per
                // tick, that is roughly every 2.8 seconds.
                if (
                        currentMessage.length() == 0
                                || pollCount >= 8
                ) {

                    currentMessage =
                            (String) CollectionsKt.random(messages, Random.Default);

                    pollCount = 0;
                }

                boolean downloadRunning =
                        prefs.getBoolean(
                                "download_running",
                                false
                        );

                String phase =
                        prefs.getString(
                                "download_phase",
                                ""
                        );

                // A null phase is normalised to empty, which falls through to the "processando"
                // label.
                if (phase == null) {
                    phase = "";
                }

                String errorRaw =
                        prefs.getString(
                                "download_error",
                                ""
                        );

                String error =
                        errorRaw == null ? "" : errorRaw;

                // The stored percent is clamped to 0..100; for example, 120 becomes 100 and -5
                // becomes 0.
                int percent =
                        RangesKt.coerceIn(prefs.getInt(
                                        "download_percent",
                                        0
                                ), 0, 100);

                boolean cacheSalvo =
                        prefs.getBoolean(
                                "cache_pronto",
                                false
                        );

                // Example: if the bar already shows 55 and the service reports 40, the bar stays
                // at 55.
                if (percent < progress) {
                    percent = progress;
                }

                progress = percent;

                bar.setProgress(progress);

                String phaseLabel;

                // Each known phase maps to a Portuguese label. An empty or unknown phase shows
                // "processando".
                switch (phase) {

                    case "waiting_splash":

                        phaseLabel =
                                "iniciando carregamento";

                        break;

                    case "download_live":

                        phaseLabel =
                                "baixando tv";

                        break;

                    case "download_series":

                        phaseLabel =
                                "baixando séries";

                        break;

                    case "download_vod":

                        phaseLabel =
                                "baixando filmes";

                        break;

                    case "index_live":

                        phaseLabel =
                                "indexando tv";

                        break;

                    case "index_series":

                        phaseLabel =
                                "indexando séries";

                        break;

                    case "index_movies":

                        phaseLabel =
                                "indexando filmes";

                        break;

                    case "index":

                        phaseLabel =
                                "preparando banco";

                        break;

                    case "done":

                        phaseLabel =
                                "finalizando";

                        break;

                    default:

                        phaseLabel =
                                "processando";

                        break;
                }

                // A non-blank error replaces the progress text. The same condition then ends
                // polling below.
                if (!StringsKt.isBlank(error)) {

                    status.setText(
                            "Erro!\n" + error
                    );

                } else {

                    // bar.getProgress() here equals the progress value set just above.
                    status.setText(
                            "Carregando "
                                    + bar.getProgress()
                                    + "%\n"
                                    + currentMessage
                                    + "\n"
                                    + phaseLabel
                    );
                }

                if (
                        !StringsKt.isBlank(error)
                ) {

                    // Removes any pending post of this runnable. Because this tick returns without
                    // re-posting, the loop stops.
                    handler.removeCallbacks(this);

                    // The error text travels to the login screen as the load_error extra.
                    openLoginScreen(error);

                    return;
                }

                // This runs only while the cache is not saved, either when the service says it is
                // not running or on every fifth count. pollCount is 0..7 here because it resets at
                // 8, so both 0 and 5 match. On the first tick the message is picked and pollCount
                // is 0, so the check runs at once.
                if (
                        !cacheSalvo
                                && (
                                !downloadRunning
                                        || pollCount % 5 == 0
                        )
                ) {

                    runDownloadCheck();
                }

                // Leaving requires three things together: the saved flag, phase "done", and cached
                // data actually present. A "done" phase without data keeps polling.
                if (
                        cacheSalvo
                                && Intrinsics.areEqual(phase, "done")
                                && CatalogCache.INSTANCE
                                .hasCachedData(
                                        SplashActivity.this
                                )
                ) {

                    bar.setProgress(100);

                    handler.removeCallbacks(this);

                    setForceReloadHome();

                    goHome();

                    return;
                }

                // Each tick schedules the next one, so at most one tick is pending at any time.
                handler.postDelayed(
                        this,
                        350
                );
            }
        };

        // The first tick is queued to run as soon as the main looper is free, rather than after a
        // delay.
        handler.post(pollTask);
    }

    /**
     * Asks the download service to start when nothing is running, or when the running download
     * looks stalled, and only while no cache is saved. It is called once before polling begins and
     * again from poll ticks.
     */
    private void startDownloadIfNeeded() {

        SharedPreferences prefs =
                getSharedPreferences(
                        "iptv",
                        MODE_PRIVATE
                );

        boolean running =
                prefs.getBoolean(
                        "download_running",
                        false
                );

        boolean cacheSalvo =
                prefs.getBoolean(
                        "cache_pronto",
                        false
                );

        long progressAt =
                prefs.getLong(
                        "download_progress_at",
                        0L
                );

        // download sem progresso ha mais de 90s e tratado como travado
        boolean stale =
                running
                        && !cacheSalvo
                        && (
                        progressAt == 0L
                                || System.currentTimeMillis()
                                - progressAt
                                > 90_000L
                );

        // Example: running true, cache not saved, last progress 100 s ago, so stale is true and
        // the download is restarted. At 60 s it is left alone. A running flag with no progress
        // timestamp at all also counts as stale.
        if (
                (!running || stale)
                        && !cacheSalvo
                ) {

            // The stored generation defaults to 0 when none has been saved.
            long generation =
                    prefs.getLong(
                            "server_generation",
                            0L
                    );

            String namespace =
                    prefs.getString(
                            "active_server_namespace",
                            "default"
                    );

            // A null namespace becomes empty, and the blank check next turns empty into "default",
            // so a blank namespace is never passed on.
            if (namespace == null) {
                namespace = "";
            }

            if (StringsKt.isBlank(namespace)) {
                namespace = "default";
            }

            // The stale flag is passed through to the service. ServerExtrasAction carries the
            // generation and namespace, which it writes as Intent extras when invoked.
            boolean iniciou =
                    M3UCacheService.Companion.startDownload(
                            this,
                            stale,
                            new ServerExtrasAction(
                                    generation,
                                    namespace
                            )
                    );

            if (iniciou) {

                // After a successful start, the keys are marked running at 1 percent in phase
                // download_live with a fresh timestamp. The next stale check then measures from
                // now, and the bar leaves zero.
                prefs.edit()
                        .putBoolean(
                                "download_running",
                                true
                        )
                        .putBoolean(
                                "cache_pronto",
                                false
                        )
                        .putInt(
                                "download_percent",
                                1
                        )
                        .putString(
                                "download_phase",
                                "download_live"
                        )
                        .putLong(
                                "download_progress_at",
                                System.currentTimeMillis()
                        )
                        .apply();

            } else if (
                    !prefs.getBoolean(
                            "download_running",
                            false
                    )
            ) {

                // This runs only when the start call failed and nothing else has marked a download
                // as running. The recorded error is picked up by the next tick, which sends the
                // user to login.
                prefs.edit()
                        .putBoolean(
                                "cache_pronto",
                                false
                        )
                        .putString(
                                "download_error",
                                "Erro ao iniciar carregamento"
                        )
                        .apply();
            }
        }
    }

    /**
     * Posts to the UI thread, then opens home with NEW_TASK and CLEAR_TOP and the reload_db extra,
     * and finishes the splash so it leaves the back stack.
     */
    private void navigateHome() {

        runOnUiThread(() -> {

            Intent intent =
                    new Intent(
                            this,
                            HomeActivity.class
                    ).addFlags(

                            Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    );

            intent.putExtra(
                    "reload_db",
                    true
            );

            startActivity(intent);

            finish();
        });
    }

    private void openLoginScreen(String error) {

        navigateLogin(error);
    }

    /**
     * Opens login the same way as home. load_error is attached only for a non-blank message, so
     * the credential path passes "" to send none.
     */
    private void navigateLogin(String error) {

        runOnUiThread(() -> {

            Intent intent =
                    new Intent(
                            this,
                            LoginActivity.class
                    ).addFlags(

                            Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    );

            if (!StringsKt.isBlank(error)) {

                intent.putExtra(
                        "load_error",
                        error
                );
            }

            startActivity(intent);

            finish();
        });
    }

    /**
     * Sets force_reload_home in the "iptv" preferences; every path that goes home sets it before
     * navigating.
     */
    private void saveForceReloadFlag() {

        getSharedPreferences(
                "iptv",
                MODE_PRIVATE
        )
                .edit()
                .putBoolean(
                        "force_reload_home",
                        true
                )
                .apply();
    }

    private void runDownloadCheck() {

        startDownloadIfNeeded();
    }

    private void goHome() {

        navigateHome();
    }

    private void setForceReloadHome() {

        saveForceReloadFlag();
    }

    /**
     * Removing the pending tick stops the loop, since each tick only continues by re-posting
     * itself. pollTask is null when polling never started.
     */
    @Override
    protected void onDestroy() {

        super.onDestroy();

        if (pollTask != null) {
            handler.removeCallbacks(pollTask);
        }
    }
}
