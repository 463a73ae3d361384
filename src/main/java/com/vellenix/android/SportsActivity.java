/*
 * Sports screen with a horizontal row of highlight cards and a vertical list of events. It first
 * shows whatever SportsCache and GameCache already hold, falling back to three placeholder cards,
 * then refreshes both on a two-thread executor and posts the results back through a main-looper
 * handler. A remote config fetch compares the sports API URL and token before and after. If either
 * changed, both caches are cleared and reloaded with force. Guest users get a premium dialog and
 * no layout. Tapping an event looks up a live channel by its title and opens the player.
 */
package com.vellenix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

public final class SportsActivity extends Activity {
    /**
     * Two threads let the highlights load and the games refresh run in parallel. shutdownNow in
     * onDestroy stops them.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2);

    /**
     * Background tasks post their results through this handler so adapters and text are set on the
     * UI thread.
     */
    private final Handler handler =
            new Handler(Looper.getMainLooper());

    /**
     * The view fields are assigned in onCreate after setContentView; on the guest path they stay
     * null.
     */
    private RecyclerView recyclerView;

    private RecyclerView highlightsRecycler;

    private ImageView btnBack;

    private android.widget.TextView txtSubtitle;

    @Override
    protected void onCreate(
            Bundle savedInstanceState
    ) {

        super.onCreate(savedInstanceState);

        AppConfigKt.initializeAppFirebase(this);

        // Guest users get the premium dialog, and onCreate returns before any layout is set or any
        // load starts.
        if (
                GuestAccess.isGuestMode(
                        this
                )
        ) {

            GuestAccess
                    .showPremiumDialog(
                            this,
                            true
                    );

            return;
        }

        // Clearing the translucent flag lets the black status bar colour below take effect.
        getWindow().clearFlags(
                WindowManager
                        .LayoutParams
                        .FLAG_TRANSLUCENT_STATUS
        );

        getWindow().setStatusBarColor(
                Color.BLACK
        );

        getWindow()
                .setNavigationBarColor(
                        Color.BLACK
                );

        setContentView(
                R.layout.activity_sports
        );

        ViewStyler
                .applyDarkBackgrounds(
                        this,
                        R.id.sports_layout
                );

        recyclerView =
                findViewById(
                        R.id.recycler_sports
                );

        highlightsRecycler =
                findViewById(
                        R.id.recycler_sports_highlights
                );

        btnBack =
                findViewById(
                        R.id.btn_back
                );

        txtSubtitle =
                findViewById(
                        R.id.txt_subtitle
                );

        LinearLayoutManager eventsManager =
                new LinearLayoutManager(
                        this
                );

        // The prefetch and cache sizes here and below are tuning values for the two lists.
        eventsManager.setInitialPrefetchItemCount(
                4
        );

        recyclerView
                .setLayoutManager(
                        eventsManager
                );

        recyclerView
                .setHasFixedSize(
                        true
                );

        recyclerView
                .setItemViewCacheSize(
                        8
                );

        // Animations are turned off because each refresh replaces the adapter wholesale rather
        // than updating items.
        recyclerView
                .setItemAnimator(
                        null
                );

        LinearLayoutManager highlightsManager =
                new LinearLayoutManager(
                        this,
                        RecyclerView.HORIZONTAL,
                        false
                );

        highlightsManager.setInitialPrefetchItemCount(
                3
        );

        highlightsRecycler
                .setLayoutManager(
                        highlightsManager
                );

        highlightsRecycler
                .setHasFixedSize(
                        true
                );

        highlightsRecycler
                .setItemViewCacheSize(
                        4
                );

        highlightsRecycler
                .setItemAnimator(
                        null
                );

        ViewStyler
                .styleViews(
                        this,
                        R.id.btn_back
                );

        btnBack.setOnClickListener(
                v -> {

                    finish();

                    overridePendingTransition(

                            android.R.anim
                                    .fade_in,
                            android.R.anim
                                    .fade_out
                    );
                }
        );

        // Cards saved from an earlier load; when there are none, the three placeholders from
        // defaultSports are shown instead.
        List<SportsSpecialHighlight>
                cachedHighlights =
                SportsCache
                        .getCached(
                                this
                        );

        showHighlightsFor(

                cachedHighlights.isEmpty()
                        ? defaultSports()
                        : cachedHighlights
        );

        List<GameItem> cachedResults =
                GameCache
                        .getGames(
                                this
                        );

        // Cached games are shown immediately with an "atualizando" subtitle, for example "12 jogos
        // • atualizando", until the refresh below replaces them.
        if (
                !cachedResults.isEmpty()
        ) {

            bindEvents(

                    cachedResults,

                    cachedResults.size()
                            + " jogos • atualizando"
            );

        } else {

            txtSubtitle.setText(
                    "Carregando esportes..."
            );
        }

        // A normal, unforced refresh. The config callback can trigger a second, forced one.
        loadSportsData(false);

        // URL and token are captured before the remote fetch so the callback can tell whether the
        // fetch changed them.
        String sportsUrlAtual =
                RemoteConfigSync
                        .getSportsApiUrl(
                                this,
                                false,
                                false
                        );

        String sportsTokenAtual =
                RemoteConfigSync
                        .getSportsApiToken(
                                this,
                                false,
                                false
                        );

        // Recarrega os dados quando a configuracao remota da API esportiva muda
        final class ConfigChangeCallback extends Lambda implements Function1 {

            /**
             * changed=false means nothing to do. Otherwise URL and token are read again and
             * compared null-tolerantly with the captured values. Only a real difference in either
             * one clears both caches and forces a reload, so a change to other config keys leaves
             * the screen as it is.
             */
            public final void onResult(boolean changed) {

                if (
                        !changed
                ) {

                    return;
                }

                String sportsUrlNovo =
                        RemoteConfigSync
                                .getSportsApiUrl(
                                        SportsActivity.this,
                                        false,
                                        false
                                );

                String sportsTokenNovo =
                        RemoteConfigSync
                                .getSportsApiToken(
                                        SportsActivity.this,
                                        false,
                                        false
                                );

                if (

                        !Intrinsics.areEqual(sportsUrlAtual, sportsUrlNovo)

                                || !Intrinsics.areEqual(sportsTokenAtual, sportsTokenNovo)
                ) {

                    GameCache
                            .clearCache(
                                    SportsActivity.this
                            );

                    SportsCache
                            .clearCache(
                                    SportsActivity.this
                            );

                    loadSportsData(
                            true
                    );
                }
            }

            @Override
            public Object invoke(Object arg) {
                // The Boolean is unboxed into onResult, which works on a primitive boolean.
                onResult((Boolean) arg);
                return Unit.INSTANCE;
            }

            ConfigChangeCallback() {
                super(1);
            }
        }

        RemoteConfigSync
                .fetchRemoteConfig(

                        this,
                        false,

                        new ConfigChangeCallback()
                );
    }

    /**
     * Queues two independent tasks, one for highlights and one for games. force is passed to both
     * loaders, and each posts its own result when done.
     */
    private void loadSportsData(
            boolean force
    ) {

        executor.execute(

                () -> {

                    Object result;

                    // Any Throwable is wrapped as a Kotlin Result failure, and a failure then
                    // becomes an empty list, so a load error never reaches the UI as an exception.
                    try {

                        result =
                                SportsCache
                                                .loadSports(
                                                        this,
                                                        force
                                                );

                    } catch (Throwable e) {

                        result =
                                ResultKt.createFailure(e);
                    }

                    List emptyList =
                            CollectionsKt.emptyList();

                    List highlights =

                            (List) (
                                    result instanceof Result.Failure
                                            ? emptyList
                                            : result
                            );

                    // Empty highlights are never posted, so the cached or placeholder cards stay
                    // on screen after a failed or empty load.
                    if (
                            !highlights
                                    .isEmpty()
                    ) {

                        handler.post(

                                () -> showHighlights(
                                        highlights
                                )
                        );
                    }
                }
        );

        executor.execute(

                () -> {

                    Object result;

                    try {

                        result =
                                GameCache
                                                .refreshGames(
                                                        this,
                                                        force
                                                );

                    } catch (Throwable e) {

                        result =
                                ResultKt.createFailure(e);
                    }

                    List emptyList =
                            CollectionsKt.emptyList();

                    List items =

                            (List) (
                                    result instanceof Result.Failure
                                            ? emptyList
                                            : result
                            );

                    // Events are posted even when empty; showEvents decides whether an empty
                    // result should clear the list.
                    handler.post(

                            () -> showEvents(
                                    items
                            )
                    );
                }
        );
    }

    /**
     * The posted result can arrive after the activity has finished or been destroyed; the guard
     * drops it then.
     */
    private void showHighlights(
            List<
                    SportsSpecialHighlight>
                    highlights
    ) {

        if (
                isFinishing()
                        || isDestroyed()
        ) {

            return;
        }

        bindHighlights(
                highlights
        );
    }

    /**
     * Same finishing guard as showHighlights. A non-empty result replaces the list with a "jogos
     * disponíveis" count.
     */
    private void showEvents(
            List<GameItem> items
    ) {

        if (
                isFinishing()
                        || isDestroyed()
        ) {

            return;
        }

        // An empty refresh keeps whatever cached list is on screen. The "none found" text, with the
        // list cleared, appears only when the cache is empty as well.
        if (
                !items.isEmpty()
        ) {

            bindEvents(

                    items,

                    items.size()
                            + " jogos disponíveis"
            );

        } else if (
                GameCache
                        .getGames(
                                this
                        )
                        .isEmpty()
        ) {

            bindEvents(
                    items,
                    "Nenhum jogo encontrado no momento"
            );
        }
    }

    /**
     * Unlike showHighlights, this has no finishing guard; it is called only from onCreate with
     * cached or placeholder cards.
     */
    private void showHighlightsFor(
            List<
                    SportsSpecialHighlight>
                    highlights
    ) {

        bindHighlights(
                highlights
        );
    }

    /**
     * Three placeholder cards (UFC, NBA, Formula 1) shown only when no highlights are cached. The
     * trailing values are passed to the constructor as given.
     */
    private List<
            SportsSpecialHighlight>

    defaultSports() {

        return CollectionsKt
                .listOf(

                        new SportsSpecialHighlight(

                                "ufc",

                                "LUTAS • UFC",

                                "Carregando UFC",

                                "Buscando próximo card de lutas",

                                "Atualização rápida",

                                null,
                                null,
                                null,
                                224,
                                null
                        ),

                        new SportsSpecialHighlight(

                                "basketball",

                                "BASQUETE • NBA",

                                "Carregando NBA",

                                "Buscando próximos jogos",

                                "Atualização rápida",

                                null,
                                null,
                                null,
                                224,
                                null
                        ),

                        new SportsSpecialHighlight(

                                "formula1",

                                "AUTOMOBILISMO • FÓRMULA 1",

                                "Carregando Fórmula 1",

                                "Buscando próximo GP",

                                "Atualização rápida",

                                null,
                                null,
                                null,
                                224,
                                null
                        )
                );
    }

    /**
     * Each call builds a new adapter that replaces the previous one. Taps on a card open
     * showSportInfo.
     */
    private void bindHighlights(
            List<
                    SportsSpecialHighlight>
                    highlights
    ) {

        final class HighlightClickCallback extends Lambda implements Function1 {

            public final void onClick(SportsSpecialHighlight card) {
                showSportInfo(card);
            }

            @Override
            public Object invoke(Object arg) {
                onClick((SportsSpecialHighlight) arg);
                return Unit.INSTANCE;
            }

            HighlightClickCallback() {
                super(1);
            }
        }

        highlightsRecycler
                .setAdapter(

                        new CardAdapter(

                                highlights,

                                new HighlightClickCallback()
                        )
                );
    }

    /**
     * Builds the dialog text from the subtitle, the meta and at most ten detail lines, with blank
     * lines between the parts that are present. Example: subtitle "A", blank meta, 12 details
     * gives "A", a blank line, then bullets for details 1 to 10 only.
     */
    private void showSportInfo(
            SportsSpecialHighlight card
    ) {

        StringBuilder message =
                new StringBuilder();

        if (
                !StringsKt.isBlank(card.getSubtitle())
        ) {

            message.append(
                    card.getSubtitle()
            );
        }

        if (
                !StringsKt.isBlank(card.getMeta())
        ) {

            // The separator is added only if something already precedes it, so the text never
            // starts with blank lines.
            if (
                    message.length() > 0
            ) {

                message.append(
                        "\n\n"
                );
            }

            message.append(
                    card.getMeta()
            );
        }

        if (
                !card.getDetails().isEmpty()
        ) {

            if (
                    message.length() > 0
            ) {

                message.append(
                        "\n\n"
                );
            }

            int index = 0;

            for (
                    String line :
                    card.getDetails()

            ) {

                // index counts appended lines, so the loop stops after the tenth detail.
                if (
                        index >= 10
                ) {

                    break;
                }

                if (index > 0) {

                    message.append(
                            '\n'
                    );
                }

                message.append("• ")
                        .append(line);

                index++;
            }
        }

        String resolved = message.toString();

        // When subtitle, meta and details are all empty, a fixed fallback sentence is shown
        // instead.
        if (StringsKt.isBlank(resolved)) {

            resolved =

                    "Dados disponíveis pela API esportiva.";
        }

        // The title falls back to the eyebrow when the card title is blank.
        new AlertDialog.Builder(
                this
        )

                .setTitle(

                        StringsKt.isBlank(card.getTitle())

                                ? card.getEyebrow()

                                : card.getTitle()
                )

                .setMessage(resolved)

                .setPositiveButton(
                        "OK",
                        null
                )

                .show();
    }

    /**
     * Sets the subtitle first, then installs a new adapter whose taps go to playEvent.
     */
    private void bindEvents(
            List<GameItem> items,
            String subtitle
    ) {

        txtSubtitle.setText(
                subtitle
        );

        final class EventClickCallback extends Lambda implements Function1 {

            public final void onClick(GameItem item) {
                playEvent(item);
            }

            @Override
            public Object invoke(Object arg) {
                onClick((GameItem) arg);
                return Unit.INSTANCE;
            }

            EventClickCallback() {
                super(1);
            }
        }

        recyclerView.setAdapter(

                new ResultAdapter(
                        this,
                        items,
                        new EventClickCallback()
                )
        );
    }

    /**
     * Each tap builds a new repository and looks up a live channel from the event's channel text.
     * With no match, or a match with a blank URL, the tap does nothing.
     */
    private void playEvent(
            GameItem item
    ) {

        IptvRepository repository =

                new IptvRepository(
                        this
                );

        LiveChannel related =

                repository
                        .findChannelForTitle(
                                item
                                        .getChannel()
                        );

        if (
                related != null

                        &&
                        !StringsKt.isBlank(related.getUrl())

        ) {

            Intent intent =

                    new Intent(

                            this,

                            PlayerActivityTv
                                    .class
                    )

                            .putExtra(

                                    "url",

                                    related.getUrl()
                            )

                            .putExtra(

                                    "nome",

                                    related.getName()
                            )

                            .putExtra(

                                    "logo",

                                    related.getLogo()
                            )

                            .putExtra(

                                    "stream_id",

                                    related.getStreamId()
                            );

            // The player intent carries url, nome, logo and stream_id from the matched channel,
            // and GuestAccess decides whether it starts.
            GuestAccess
                    .startIfAllowed(
                            this,
                            intent
                    );

            overridePendingTransition(

                    android.R.anim
                            .fade_in,
                    android.R.anim
                            .fade_out
            );
        }
    }

    @Override
    protected void onDestroy() {

        // Interrupts any running loads. Results already posted are dropped by the
        // isFinishing/isDestroyed guards in showHighlights and showEvents.
        executor.shutdownNow();

        super.onDestroy();
    }
}
