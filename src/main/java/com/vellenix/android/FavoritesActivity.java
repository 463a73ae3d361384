/*
 * Shows the user's favourite movies and series in one grid and rebuilds the list on every resume.
 * onCreate sets window colours, insets, header buttons, tab navigation and the adapter, which
 * shares the items field with this class. loadFavorites reads both favourite lists on the
 * executor, builds a fresh list off the main thread, then swaps it into items on the main looper
 * and notifies the adapter. A tap opens movie details for movies and series details for anything
 * else, and each navigation goes through startScreen. onResume also starts a subscription check
 * that hands the expiry value to the UI when the server answers ok.
 */
package com.vellenix.android;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

public final class FavoritesActivity extends Activity {

    /**
     * Two worker threads run favourite refreshes and each onResume queues one, so two refreshes
     * can overlap; whichever handler post runs last decides the grid.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    /**
     * Main-looper handler that brings refreshed lists back to the UI thread, where items and the
     * adapter are touched.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private IptvRepository repo;
    private GridView gridFavorites;
    private FavoritesAdapter adapter;
    private ImageView logoTop;
    private ImageView btnPerfil;
    private ImageView btnSearch;

    /**
     * Backing list shared with the adapter; this class changes it only inside a handler post on
     * the main thread, replacing its whole contents.
     */
    private final ArrayList<FavoriteItem> items = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppConfigKt.initialize(this);
        // Guest users get the premium dialog and setup stops here, so no views, repository or
        // adapter are created for them.
        if (GuestAccess.isGuestMode(this)) {
            GuestAccess.showPremiumDialog(FavoritesActivity.this, true);
            return;
        }

        // Clearing the translucent status flag lets the explicit dark status bar colour set next
        // take effect.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().setStatusBarColor(Color.parseColor("#121212"));
        getWindow().setNavigationBarColor(Color.parseColor("#121212"));
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        setContentView(LayoutIds.activityFavorites);
        ViewStyler.applyDarkBackgrounds(this, StringResIds.root);
        View root = findViewById(StringResIds.root);
        // Pads the root by the system bar insets, top and bottom only, so content sits between the
        // status and navigation bars; the insets are returned as given.
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets systemInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(0, systemInsets.top, 0, systemInsets.bottom);
            return insets;
        });

        repo = new IptvRepository(this);

        gridFavorites = findViewById(StringResIds.gridFavorites);

        logoTop = findViewById(StringResIds.logoTop);
        btnPerfil = findViewById(StringResIds.btnPerfil);
        btnSearch = findViewById(StringResIds.btnSearch);
        PosterLoader.INSTANCE.configureGrid(this, gridFavorites);

        ImageLoader.INSTANCE.loadThumbnail(this, logoTop, AppConfigKt.imageUrl("logo.png"), 72);

        btnPerfil.setOnClickListener(v -> startScreen(new Intent(FavoritesActivity.this, ConfigActivity.class)));
        // The search button is reused as a back arrow that acts like the system back key.
        btnSearch.setImageResource(DrawableResIds.icBack);
        btnSearch.setOnClickListener(v -> onBackPressed());

        bindNavigation();
        applyStyle(StringResIds.navFavorites);

        ViewStyler.applyTabSelection(this, StringResIds.navFavorites);
        ViewStyler.styleViews(this, StringResIds.btnSearch, StringResIds.btnPerfil);

        // Handed to the adapter as a Kotlin function: only type "movie" opens movie details with
        // title, logo and url; any other type, including "series", opens series details with name
        // and poster, since series items carry no url.
        final Function1 onItemClick = o -> {
            FavoriteItem item = (FavoriteItem) o;
            if ("movie".equals(item.getType())) {
                Intent intent = new Intent(FavoritesActivity.this, MovieDetailsActivity.class);
                intent.putExtra("title", item.getName());
                intent.putExtra("logo", item.getLogo());
                intent.putExtra("url", item.getUrl());
                startScreen(intent);
            } else {
                Intent intent = new Intent(FavoritesActivity.this, SeriesDetailsActivity.class);
                intent.putExtra("serie", item.getName());
                intent.putExtra("poster", item.getLogo());
                startScreen(intent);
            }
            return Unit.INSTANCE;
        };

        adapter = new FavoritesAdapter(this, items, onItemClick);

        gridFavorites.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both run on every resume, so favourites changed on other screens show up and the
        // subscription is checked again each time the screen returns.
        loadMacAddress();
        loadFavorites();
    }

    @Override
    protected void onDestroy() {
        // The pool's threads end with the screen; a refresh already running still finishes.
        executor.shutdown();
        super.onDestroy();
    }

    // Sends the stored MAC to the auth endpoint and shows the expiry state when the answer is "ok".
    private void loadMacAddress() {
        // A failure reading the stored user or a missing "mac" entry leaves the MAC empty, and a
        // blank MAC ends the check before any network call.
        String mac = "";
        try {
            Map usuario = new UserRepository(this).getUser();
            if (usuario != null) {
                mac = (String) usuario.get("mac");
                if (mac == null) {
                    mac = "";
                }
            }
        } catch (Exception ignored) {
            mac = "";
        }

        if (StringsKt.isBlank(mac)) {
            return;
        }

        // Keeps only hex digits and upper-cases them, so "aa:bb-cc" becomes "AABBCC".
        String macFormatado = new Regex("[^A-Fa-f0-9]").replace(mac, "").toUpperCase(Locale.ROOT);

        // The blocking request runs on its own thread rather than the executor, so the executor
        // shutdown in onDestroy does not affect it.
        new Thread(() -> {
            try {
                FormBody formBody = new FormBody.Builder()
                        .add("mac", macFormatado)
                        .build();

                Request request = new Request.Builder()
                        .url(AppConfigKt.subscriptionUrl())
                        .post(formBody)
                        .build();

                Response response = ApiClient.instance.getClient().newCall(request).execute();
                String body;
                ResponseBody responseBody = response.body();
                if (responseBody != null) {
                    body = responseBody.string();
                } else {
                    body = null;
                }
                // A missing body becomes an empty string, which the JSONObject constructor
                // rejects, so the check ends in the catch.
                if (body == null) {
                    body = "";
                }
                response.close();

                JSONObject json = new JSONObject(body);
                // Only status "ok" continues; optString gives an empty string when the key is
                // absent, so a missing status also stops here.
                if (!Intrinsics.areEqual(json.optString("status"), "ok")) {
                    return;
                }

                // A missing expiry is passed as 0, and the dialog helper is called on the UI
                // thread with this activity and that value.
                long vencimento = json.optLong("vencimento", 0L);
                runOnUiThread(() -> DialogHelper.instance.checkSubscription(this, vencimento));
            } catch (Exception ignored) {
            }
        }).start();
    }

    /**
     * Screen changes from this activity are handed to GuestAccess.startIfAllowed instead of
     * calling startActivity directly.
     */
    private void startScreen(Intent intent) {
        GuestAccess.startIfAllowed(this, intent);
    }

    /**
     * Maps both favourite lists to FavoriteItem, movies first then series, turning null name, logo
     * and url into empty strings; series get an empty url and type "series". Any exception drops
     * the whole refresh and leaves the current grid as it was.
     */
    private void loadFavorites() {
        executor.execute(() -> {
            try {
                List<MovieItem> favoritesMovies = repo.loadMovieFavorites();
                List<SeriesItem> favoritesSeries = repo.loadSeriesFavorites();

                ArrayList<FavoriteItem> newList = new ArrayList<>();
                for (MovieItem movie : favoritesMovies) {
                    String movieName = movie.getNome();
                    String movieLogo = movie.getLogo();
                    String movieUrl = movie.getUrl();
                    newList.add(new FavoriteItem(
                            movieName != null ? movieName : "",
                            movieLogo != null ? movieLogo : "",
                            movieUrl != null ? movieUrl : "",
                            "movie"
                    ));
                }
                for (SeriesItem series : favoritesSeries) {
                    String seriesName = series.getName();
                    String seriesLogo = series.getLogo();
                    newList.add(new FavoriteItem(
                            seriesName != null ? seriesName : "",
                            seriesLogo != null ? seriesLogo : "",
                            "",
                            "series"
                    ));
                }

                // Clearing and refilling in one main-thread post means the adapter never reads a
                // half-built list.
                handler.post(() -> {
                    items.clear();
                    items.addAll(newList);
                    adapter.notifyDataSetChanged();
                });
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Each tab is wired only if the layout has it; the favourites tab gets an empty listener
     * because it is the current screen.
     */
    private void bindNavigation() {
        View homeTab = findViewById(StringResIds.navHome);
        if (homeTab != null) {
            homeTab.setOnClickListener(v -> startScreen(new Intent(FavoritesActivity.this, HomeActivity.class)));
        }
        View moviesTab = findViewById(StringResIds.navMovies);
        if (moviesTab != null) {
            moviesTab.setOnClickListener(v -> startScreen(new Intent(FavoritesActivity.this, MoviesActivity.class)));
        }
        View seriesTab = findViewById(StringResIds.navSeries);
        if (seriesTab != null) {
            seriesTab.setOnClickListener(v -> startScreen(new Intent(FavoritesActivity.this, SeriesActivity.class)));
        }
        View tvChannels = findViewById(StringResIds.navLive);
        if (tvChannels != null) {
            tvChannels.setOnClickListener(v -> startScreen(new Intent(FavoritesActivity.this, LiveActivity.class)));
        }
        View favoritesTab = findViewById(StringResIds.navFavorites);
        if (favoritesTab != null) {
            favoritesTab.setOnClickListener(v -> {
            });
        }
    }

    private void applyStyle(int activeTabId) {
        ViewStyler.applyTabSelection(this, activeTabId);
    }
}
