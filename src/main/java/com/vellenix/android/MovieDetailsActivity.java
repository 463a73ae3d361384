/*
 * Shows the detail screen for one movie and wires its play, cast, favourite and download actions.
 * onCreate reads the intent extras, fills any blank url, logo, category or title from the
 * repository and then from the cached movies.json, sizes the layout for the screen, and starts two
 * background jobs: a metadata load and a related-movies row. The metadata load shows the disk and
 * memory cache entries at once, always fetches fresh data from the TMDB API, and writes it back to
 * both caches. Worker threads hand results to the main thread through uiHandler, and
 * requestCounter lets stale metadata results be dropped, including after onDestroy. Play, history
 * and favourite actions resolve missing fields the same way: the activity's own fields first, the
 * repository next, movies.json last.
 */
package com.vellenix.android;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.bumptech.glide.Glide;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.concurrent.ThreadsKt;
import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;
import kotlin.random.RandomKt;
import kotlin.ranges.RangesKt;
import kotlin.text.Charsets;
import kotlin.text.Regex;
import kotlin.text.RegexOption;
import kotlin.text.StringsKt;

/**
 * Tela do app.
 */
public final class MovieDetailsActivity extends Activity {

    /**
     * Copied from intent extras in onCreate and may be filled later from the repository or
     * movies.json. Each one holds "" rather than null, so later trim and isBlank calls need no
     * null checks.
     */
    private String title = "";
    private String url = "";
    private String logo = "";
    private String category = "";
    private String appLogo = "";

    /**
     * Zero means no forced id. Any positive value makes fetchTmdbDetails skip the search and fetch
     * this id directly. It is also the first part of the metadata cache key.
     */
    private int tmdbForceId = 0;

    /**
     * Bound with findViewById in onCreate and used without null checks, so the layout must contain
     * these ids.
     */
    private TextView txtTitle;
    private TextView txtDescription;
    private TextView txtAudio;

    private ImageView imgBackdrop;
    private ImageView imgPoster;
    private ImageView imgLogo;

    private RatingBar ratingBar;
    private LinearLayout relatedContainer;

    private ProgressBar loadingMeta;
    private LinearLayout metaBox;
    /**
     * These come from findViewOrNull and may be null, so every use below is guarded.
     */
    private TextView txtRating;
    private TextView txtYear;
    private TextView txtGenres;
    private TextView txtRuntime;
    private TextView adBanner;
    private TextView txtToggle;
    private TextView rowYear;
    private TextView rowGenres;

    private Button btnPlay;
    private ImageButton btnShare;
    private ImageButton btnDownload;
    private ImageButton btnFavHeart;

    private IptvRepository repo;
    private SharedPreferences prefs;

    /**
     * Bound to the main looper. The worker threads in loadRelatedMovies, fetchMetadata and
     * playMovie post their results back through it.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    // Incremented for every metadata load; results of older loads are dropped.
    private final AtomicInteger requestCounter = new AtomicInteger(0);

    /**
     * Maps a normalizeKey form of a backdrop URL to the first spelling of that URL seen. LruCache
     * counts each entry as 1 by default, so it holds up to 90 entries. Every access is
     * synchronized on the cache object.
     */
    private final LruCache backdropUrlCache = new LruCache<>(90);
    /**
     * Maps buildCacheKey strings to the compact JSON built by fetchTmdbDetails. A worker thread
     * writes it and the main thread reads it, so both sides synchronize on the cache. It holds up
     * to 60 entries.
     */
    private final LruCache metaCache = new LruCache<>(60);

    /**
     * The OkHttpClient is created on the first httpGet call and reused for every later request
     * from this activity.
     */
    private final Lazy httpClientLazy = LazyKt.lazy(() -> new OkHttpClient());

    private OkHttpClient httpClient() {
        return (OkHttpClient) httpClientLazy.getValue();
    }

    /**
     * Immutable value built on the related-movies worker thread and handed to renderRelated on the
     * main thread. A rating of 0 means no badge is drawn.
     */
    private static final class RelatedItem {
        private final String nome;
        private final String logo;
        private final String category;
        private final float rating;

        public RelatedItem(String nome, String logo, String category, float rating) {
            this.nome = nome;
            this.logo = logo;
            this.category = category;
            this.rating = rating;
        }

        public final String getNome() {
            return nome;
        }

        public final String getLogo() {
            return logo;
        }

        public final String getCategory() {
            return category;
        }

        public final float getRating() {
            return rating;
        }

        /**
         * Uses the usual 31-multiplier mix. The float goes through floatToIntBits to stay
         * consistent with equals, which compares it with Float.compare.
         */
        @Override
        public int hashCode() {
            return ((nome.hashCode() * 31 + logo.hashCode()) * 31 + category.hashCode()) * 31
                    + Float.floatToIntBits(rating);
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof RelatedItem)) {
                return false;
            }
            RelatedItem item = (RelatedItem) other;
            if (!nome.equals(item.nome)) {
                return false;
            }
            if (!logo.equals(item.logo)) {
                return false;
            }
            if (!category.equals(item.category)) {
                return false;
            }
            return Float.compare(rating, item.rating) == 0;
        }

        @Override
        public String toString() {
            return "RelatedItem(nome=" + nome + ", logo=" + logo + ", category=" + category + ", rating=" + rating + ")";
        }
    }

    /**
     * Each of the three option sets is created on first use with default settings and then reused
     * by every Glide load of that image kind.
     */
    private final Lazy backdropOptionsLazy = LazyKt.lazy(() -> new com.bumptech.glide.request.RequestOptions());

    private com.bumptech.glide.request.RequestOptions backdropOptions() {
        return (com.bumptech.glide.request.RequestOptions) backdropOptionsLazy.getValue();
    }

    private final Lazy posterOptionsLazy = LazyKt.lazy(() -> new com.bumptech.glide.request.RequestOptions());

    private com.bumptech.glide.request.RequestOptions posterOptions() {
        return (com.bumptech.glide.request.RequestOptions) posterOptionsLazy.getValue();
    }

    private final Lazy logoOptionsLazy = LazyKt.lazy(() -> new com.bumptech.glide.request.RequestOptions());

    private com.bumptech.glide.request.RequestOptions logoOptions() {
        return (com.bumptech.glide.request.RequestOptions) logoOptionsLazy.getValue();
    }

    private final LruCache bitmapCache = new LruCache<>(120);

    /**
     * Stays empty until loadBackdrop accepts its first URL. startPlayer passes it as the player's
     * backdrop, or the logo while it is still empty.
     */
    private String currentBackdropUrl = "";
    private static final String TMDB_API_KEY = "YOUR_TMDB_API_KEY";

    /**
     * Setup order matters: the layout and styling come first, then view binding, the guest gate,
     * extras and fallbacks, listeners, and last the two background loads, which read the final
     * title and category.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppConfigKt.initialize(this);

        setContentView(LayoutIds.activityMovieDetails);
        ViewStyler.applyDarkBackgrounds(this, StringResIds.root);
        setupNavClicks();

        ViewStyler.applyTabSelection(this, StringResIds.navMovies);

        setupInsets();

        prefs = getSharedPreferences("iptv_player", MODE_PRIVATE);
        repo = new IptvRepository(this);

        imgLogo = (ImageView) findViewById(StringResIds.imgLogo);

        txtTitle = (TextView) findViewById(StringResIds.txtTitle);
        txtDescription = (TextView) findViewById(StringResIds.txtDescription);
        txtAudio = (TextView) findViewById(StringResIds.txtAudio);

        btnPlay = (Button) findViewById(StringResIds.btnPlay);
        btnShare = (ImageButton) findViewById(StringResIds.btnShare);
        btnFavHeart = (ImageButton) findViewById(StringResIds.btnFavHeart);
        ViewStyler.styleViews(this,
                StringResIds.btnBack,
                StringResIds.btnAction,
                StringResIds.btnShare,
                StringResIds.btnFavHeart,
                StringResIds.btnDownload);
        // applyTheme runs here while adBanner and txtToggle are still null, so only the poster
        // frame border applies. The second call after those views are bound hides the banner and
        // tints the toggle.
        ViewStyler.styleButton(btnPlay, this, 31);
        applyTheme();

        // If the back view is missing, or the lookup throws, the screen has no back handler and
        // the rest of onCreate still runs.
        try {
            View btnBack = findViewById(StringResIds.btnBack);
            if (btnBack != null) btnBack.setOnClickListener(v -> finish());
        } catch (Exception ignored) {
        }

        setupShareButton();

        imgBackdrop = (ImageView) findViewById(StringResIds.imgBackdrop);
        imgPoster = (ImageView) findViewById(StringResIds.imgPoster);

        ratingBar = (RatingBar) findViewById(StringResIds.ratingBar);

        relatedContainer = (LinearLayout) findViewById(StringResIds.relatedContainer);

        // Both calls only change sizes and outlines, so they can run before the intent data is
        // read.
        clipPosterOutline();
        adjustHeroSize();

        // The fallback ProgressBar is never added to a layout and starts GONE. It exists only so
        // loadingMeta is never null.
        ProgressBar bar = (ProgressBar) findViewOrNull(StringResIds.loadingMeta);
        if (bar == null) {
            bar = new ProgressBar(this);
            bar.setVisibility(View.GONE);
        }
        loadingMeta = bar;

        // The fallback LinearLayout is also detached. It only receives the alpha changes made
        // during metadata loads.
        LinearLayout box = (LinearLayout) findViewOrNull(StringResIds.metaBox);
        if (box == null) {
            box = new LinearLayout(this);
            box.setVisibility(View.VISIBLE);
        }
        metaBox = box;

        txtRating = (TextView) findViewOrNull(StringResIds.txtRating);
        txtYear = (TextView) findViewOrNull(StringResIds.txtYear);
        txtGenres = (TextView) findViewOrNull(StringResIds.txtGenres);
        txtRuntime = (TextView) findViewOrNull(StringResIds.txtRuntime);
        adBanner = (TextView) findViewOrNull(StringResIds.adBanner);
        txtToggle = (TextView) findViewOrNull(StringResIds.txtToggle);

        rowYear = (TextView) findViewOrNull(StringResIds.rowYear);
        rowGenres = (TextView) findViewOrNull(StringResIds.rowGenres);

        applyTheme();

        // Clearing the tint lets the filled and outline heart drawables set by updateFavoriteIcon
        // show their own colours.
        btnFavHeart.setImageTintList(null);

        String tTitle = getIntent().getStringExtra("title");
        title = (tTitle != null) ? tTitle : "";

        String tUrl = getIntent().getStringExtra("url");
        url = (tUrl != null) ? tUrl : "";

        String tLogo = getIntent().getStringExtra("logo");
        logo = (tLogo != null) ? tLogo : "";

        String tCat = getIntent().getStringExtra("category");
        category = (tCat != null) ? tCat : "";

        String tAppLogo = getIntent().getStringExtra("app_logo");
        appLogo = (tAppLogo != null) ? tAppLogo : "";

        // A missing extra gives 0, which means the title search path in fetchTmdbDetails is used.
        tmdbForceId = getIntent().getIntExtra("tmdb_force_id", 0);

        // A guest reaches the full screen only when the caller set guest_free or GuestAccess
        // treats the category as free. Otherwise the dialog opens and onCreate stops here, so no
        // listeners are set and no metadata or related movies are loaded.
        if (GuestAccess.isGuestMode(this) && !getIntent().getBooleanExtra("guest_free", false) && !GuestAccess.isFreeContent(category)) {
            GuestAccess.showPremiumDialog(this, true);
            return;
        }

        // A title of only whitespace becomes "", so the later isBlank checks and the displayed
        // text agree.
        if (StringsKt.isBlank(title)) title = "";
        txtTitle.setText(title);
        // The label is "LEG" when the uppercased title contains LEG anywhere. For example, "Filme
        // Legendado" becomes "FILME LEGENDADO" and gets LEG; a title without those letters gets
        // DUB.
        txtAudio.setText(title.toUpperCase(Locale.ROOT).contains("LEG") ? "LEG" : "DUB");

        // These placeholders show until applyMetadata fills them from cached or fetched metadata.
        // A blank category shows the generic label "Filme".
        if (txtRating != null) txtRating.setText("\u2605 0,0");
        if (txtYear != null) txtYear.setText("");
        if (txtGenres != null) {
            String c = StringsKt.trim(category).toString();
            txtGenres.setText(StringsKt.isBlank(c) ? "Filme" : c);
        }

        if (txtRuntime != null) txtRuntime.setText("");

        if (rowYear != null) rowYear.setVisibility(View.GONE);
        if (rowGenres != null) rowGenres.setVisibility(View.GONE);

        ratingBar.setRating(0f);
        txtDescription.setText("");
        txtDescription.setTextColor(Color.parseColor("#EDEDED"));

        // Five lines or fewer expands the description to 20; anything more collapses it back to 5.
        // layoutForScreen sets 2 to 4 lines, so the first tap always expands.
        if (txtToggle != null) {
            txtToggle.setOnClickListener(v -> {
                if (txtDescription.getMaxLines() <= 5) {
                    txtDescription.setMaxLines(20);
                    if (txtToggle != null) {
                        txtToggle.setText("Ver menos");
                    }
                } else {
                    txtDescription.setMaxLines(5);
                    if (txtToggle != null) {
                        txtToggle.setText("Ver mais");
                    }
                }
            });
        }

        // Any leftover image is cleared so no stale picture shows before loadBackdrop sets one.
        try {
            imgBackdrop.setImageDrawable(null);
        } catch (Exception ignored) {
        }

        // The app logo loads only when the caller passed app_logo; otherwise imgLogo keeps
        // whatever the layout gives it.
        if (!appLogo.isEmpty()) {
            Glide.with(this)
                    .load(appLogo)
                    .apply(logoOptions())
                    .into(imgLogo);
        }
        // layoutForScreen reads imgPoster, txtTitle, txtDescription and btnPlay, so it must run
        // after all of them are bound above.
        layoutForScreen();

        // First fallback: values from the intent always win, and the repository match only fills
        // fields that are still blank. For the logo it uses the item's logo, or its url when the
        // logo is blank. Failures are swallowed so the screen still opens.
        if (!StringsKt.isBlank(title)) {
            try {
                MovieItem mi = repo.findMovie(title);
                if (mi != null) {
                    if (StringsKt.isBlank(url)) url = mi.getUrl();
                    if (StringsKt.isBlank(logo))
                        logo = !StringsKt.isBlank(mi.getLogo()) ? mi.getLogo() : mi.getUrl();
                    if (StringsKt.isBlank(category)) category = mi.getCategory();
                    if (StringsKt.isBlank(title)) title = mi.getNome();
                    txtTitle.setText(title);
                }
            } catch (Exception ignored) {
            }
        }
        // Second fallback, tried only while url, logo or category is still blank. findMovieJson
        // fuzzy-matches the title against the cached movies.json. Each field is filled only if
        // blank: the logo prefers "logo" over "poster", and the title prefers "name" over "movie".
        if (StringsKt.isBlank(url) || StringsKt.isBlank(logo) || StringsKt.isBlank(category)) {
            JSONObject local = findMovieJson(title);
            if (local != null) {
                if (StringsKt.isBlank(url)) {
                    String v = local.optString("url", "");
                    url = StringsKt.trim(v != null ? v : "").toString();
                }
                if (StringsKt.isBlank(logo)) {
                    String v = local.optString("logo", local.optString("poster", ""));
                    logo = StringsKt.trim(v != null ? v : "").toString();
                }
                if (StringsKt.isBlank(category)) {
                    String v = local.optString("category", "");
                    category = StringsKt.trim(v != null ? v : "").toString();
                }
                if (StringsKt.isBlank(title)) {
                    String v = local.optString("name", local.optString("movie", ""));
                    title = StringsKt.trim(v != null ? v : "").toString();
                }
                try {
                    txtTitle.setText(title);
                } catch (Exception ignored) {
                }
            }
        }

        // The genres label is refreshed here because either fallback may have filled the category
        // after the placeholder was set.
        if (txtGenres != null) {
            String c = StringsKt.trim(category).toString();
            txtGenres.setText(!StringsKt.isBlank(c) ? c : "Filme");
        }
        // A known logo is decoded at 170x220 dp. Without one, the repository's poster for the
        // title is tried at 195x280 dp and also stored in logo, so play and history use it.
        if (!logo.isEmpty()) {
            ((com.bumptech.glide.RequestBuilder) Glide.with(this)
                    .load(logo)
                    .apply(posterOptions())
                    .override(dp(170), dp(220)))
                    .into(imgPoster);
        } else {
            try {
                String p = repo.findMoviePoster(title);
                if (!StringsKt.isBlank(p)) {
                    logo = p;
                    ((com.bumptech.glide.RequestBuilder) Glide.with(this)
                            .load(logo)
                            .apply(posterOptions())
                            .override(dp(195), dp(280)))
                            .into(imgPoster);
                }
            } catch (Exception ignored) {
            }
        }
        // Sets the initial heart state from the url that the fallbacks above settled on.
        updateFavoriteIcon();

        // History and playback each start their own background thread and do not wait for each
        // other.
        btnPlay.setOnClickListener(v -> {
            saveToHistory();
            playMovie(title, logo);
        });
        btnShare.setOnClickListener(v -> castToTv());

        btnFavHeart.setOnClickListener(v -> {
            // The toggle needs this movie's url. Without one the click does nothing.
            if (StringsKt.isBlank(url)) {
                return;
            }
            // After the toggle, updateFavoriteIcon asks the repository again, so the icon shows
            // the stored state rather than a flipped local flag.
            repo.toggleFavorite(
                    "movie",
                    title,
                    logo,
                    url,
                    category
            );
            updateFavoriteIcon();
        });
        // Selection follows focus. updateFavoriteIcon also sets selected, so whichever of the two
        // ran last decides the state.
        btnFavHeart.setOnFocusChangeListener((v, hasFocus) -> {
            try {
                v.setSelected(hasFocus);
            } catch (Exception ignored) {
            }
        });

        // Bound later than the other buttons. Only this listener uses the field; styleViews above
        // reached the view by its id.
        btnDownload = (ImageButton) findViewById(StringResIds.btnDownload);
        btnDownload.setOnClickListener(v -> {
            if (GuestAccess.isGuestMode(this)) {
                GuestAccess.showPremiumDialog(this, false);
            } else {
                startDownload();
            }
        });

        // Both loads run after the fallbacks so that they read the final title and category. Each
        // starts background work and returns at once.
        loadMetadata();
        loadRelatedMovies();
    }

    /**
     * Converts dp to pixels with the screen density and truncates the result. At density 2.75,
     * dp(14) is 38.5, which becomes 38.
     */
    private int dp(int v) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                v,
                getResources().getDisplayMetrics()
        );
    }

    /**
     * Picks sizes from three height tiers and a width tier. Heights are compared in pixels against
     * dp thresholds, while sw is the width in dp. Example at 1080x2340 px, density 2.75: sw is
     * about 392.7, dp(800) is 2200 and sh is 2340, so none of the flags is set and the poster is
     * 144 dp wide.
     */
    private void layoutForScreen() {
        FrameLayout posterFrame = (FrameLayout) findViewById(StringResIds.posterFrame);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        float sw = dm.widthPixels / dm.density;
        int sh = dm.heightPixels;

        // Because the thresholds rise, verySmall implies small and small implies medium. Medium
        // also turns on for any width of 380 dp or less, whatever the height.
        boolean verySmall = sh < dp(640);
        boolean small = sh < dp(720);
        boolean medium = sh < dp(800) || sw <= 380f;

        LinearLayout left = (LinearLayout) findViewById(StringResIds.infoColumn);
        if (left != null) {

            // The top padding shrinks on shorter screens, from 148 dp down to 88 dp. The side
            // padding drops to 14 dp only on widths of 340 dp or less.
            int padH = (sw <= 340f) ? dp(14) : dp(18);
            int padT = verySmall ? dp(88) : small ? dp(104) : medium ? dp(126) : dp(148);
            int padB = small ? dp(4) : dp(8);
            left.setPadding(padH, padT, padH, padB);
        }

        // The poster width in dp comes from the height tier first, then the width tier. The height
        // keeps a ratio of about 1.49: a width of 134 gives 199.66, truncated to 199 dp.
        int w = verySmall ? 112 : small ? 122 : (sw <= 340f) ? 124 : (sw <= 380f ? 134 : 144);
        int h = (int) (w * 1.49f);
        // posterFrame is used without a null check, so the layout must contain it.
        ViewGroup.LayoutParams lp = posterFrame.getLayoutParams();
        lp.width = dp(w);
        lp.height = dp(h);
        posterFrame.setLayoutParams(lp);
        // The end margin is set only when the frame sits in a LinearLayout, since only those
        // params are changed here.
        try {
            ViewGroup.LayoutParams lp2 = posterFrame.getLayoutParams();
            if (lp2 instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) lp2;
                p.setMarginEnd(dp(medium ? 14 : 20));
                posterFrame.setLayoutParams(p);
            }
        } catch (Exception ignored) {
        }

        // The poster fills its frame and is clipped to a 26 dp rounded outline. Its width and
        // height come from the frame sized above.
        imgPoster.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        float radius = dp(26);
        imgPoster.setOutlineProvider(new PosterOutline(radius));
        imgPoster.setClipToOutline(true);

        // Title sizes run from 18 to 22 sp by tier. The description drops to 13.5 sp on narrow or
        // very small screens.
        float titleSp = verySmall ? 18f : small ? 19f : medium ? 20f : 22f;
        float descSp = (sw <= 340f || verySmall) ? 13.5f : 15f;

        try {
            txtTitle.setMaxLines(1);
            txtTitle.setSingleLine(true);
            txtTitle.setEllipsize(TextUtils.TruncateAt.END);
            txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleSp);
        } catch (Exception ignored) {
        }

        try {
            txtDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP, descSp);
            // The collapsed description shows 2, 3 or 4 lines. All are at or below the toggle's
            // threshold of 5, so the toggle's first tap expands.
            txtDescription.setMaxLines(verySmall ? 2 : small ? 3 : 4);
        } catch (Exception ignored) {
        }

        try {
            btnPlay.setTextSize(TypedValue.COMPLEX_UNIT_SP, (verySmall || sw <= 340f) ? 14f : 16f);
        } catch (Exception ignored) {
        }

        // The gap above the actions row and the Play button height shrink together on shorter
        // screens.
        View spacer = findViewById(StringResIds.actionsRow);
        if (spacer != null) {
            ViewGroup.LayoutParams sp = spacer.getLayoutParams();
            if (sp instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) sp;
                p.topMargin = dp(verySmall ? 12 : small ? 16 : 20);
                spacer.setLayoutParams(p);
            }
        }

        try {
            ViewGroup.LayoutParams bp = btnPlay.getLayoutParams();
            bp.height = dp(verySmall ? 48 : small ? 52 : 56);
            btnPlay.setLayoutParams(bp);
        } catch (Exception ignored) {
        }


        View ratingRow = findViewById(StringResIds.ratingRow);
        if (ratingRow != null) {
            ViewGroup.LayoutParams rp = ratingRow.getLayoutParams();
            if (rp instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) rp;
                p.topMargin = dp(verySmall ? 10 : small ? 14 : 18);
                p.bottomMargin = dp(small ? 6 : 8);
                ratingRow.setLayoutParams(p);
            }
        }


        // A zero height with weight 1 makes detailsPanel take all leftover vertical space in its
        // LinearLayout parent.
        View flexSpacer = findViewById(StringResIds.detailsPanel);
        if (flexSpacer != null) {
            ViewGroup.LayoutParams sp2 = flexSpacer.getLayoutParams();
            if (sp2 instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) sp2;
                p.height = 0;
                p.weight = 1f;
                flexSpacer.setLayoutParams(p);
            }
        }

        // On medium or smaller screens, the wrappers narrow to 48, 54 and 48 dp and each button
        // becomes a 42 dp square.
        if (medium || verySmall) {
            resizeViews(StringResIds.shareWrap, 48, StringResIds.btnShare, 42);
            resizeViews(StringResIds.favWrap, 54, StringResIds.btnFavHeart, 42);
            resizeViews(StringResIds.downloadWrap, 48, StringResIds.btnDownload, 42);
        }
    }

    /**
     * The hero takes 52% of the screen height, clamped to between 330 and 520 dp. At 2340 px and
     * density 2.75: 2340 x 0.52 = 1216 px, which is inside 907 to 1430 px, so 1216 is used.
     */
    private void adjustHeroSize() {
        try {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            int screenH = dm.heightPixels;
            int hHero = RangesKt.coerceAtMost(RangesKt.coerceAtLeast((int) (screenH * 0.52f), dp(330)), dp(520));
            View hero = findViewById(StringResIds.hero);
            ViewGroup.LayoutParams lp = hero != null ? hero.getLayoutParams() : null;
            if (lp != null) {
                lp.height = hHero;
                hero.setLayoutParams(lp);
            }
            // The backdrop frame gets the same height, so the image spans exactly the hero area.
            // loadBackdrop also reads the hero height for its decode size.
            View backdropFrame = findViewById(StringResIds.backdropFrame);
            ViewGroup.LayoutParams lp2 = backdropFrame != null ? backdropFrame.getLayoutParams() : null;
            if (lp2 != null) {
                lp2.height = hHero;
                backdropFrame.setLayoutParams(lp2);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Clips detailsPanel, not the poster, to 24 dp rounded corners. The outline is computed from
     * the view's current size on each call, so it follows later size changes.
     */
    private void clipPosterOutline() {
        try {
            View v = findViewById(StringResIds.detailsPanel);
            if (v == null) return;
            v.setClipToOutline(true);
            v.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    int w = view.getWidth();
                    int h = view.getHeight();
                    outline.setRoundRect(0, 0, w, h, dp(24));
                }
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns null when the id is absent or the lookup throws. Callers cast the Object to the view
     * type they expect.
     */
    private Object findViewOrNull(int id) {
        View view = null;
        try {
            view = findViewById(id);
        } catch (Exception ignored) {
        }
        return view;
    }

    /** Rounded outline for the main poster; an empty view gets no outline. */
    private static final class PosterOutline extends ViewOutlineProvider {
        private final float radius;

        public PosterOutline(float radius) {
            this.radius = radius;
        }

        @Override
        public void getOutline(View view, Outline outline) {
            int w = view.getWidth();
            int h = view.getHeight();
            if (w <= 0 || h <= 0) {
                outline.setRect(0, 0, 0, 0);
                outline.setAlpha(0.0f);
                return;
            }
            // The radius is in pixels; layoutForScreen passes dp(26).
            outline.setRoundRect(0, 0, w, h, this.radius);
        }
    }

    /** Rounded outline for the posters of related movies. */
    private static final class RelatedPosterOutline extends ViewOutlineProvider {
        private final float radius;

        public RelatedPosterOutline(float radius) {
            this.radius = radius;
        }

        @Override
        public void getOutline(View view, Outline outline) {
            // Unlike PosterOutline, there is no size check; a view of zero size just gets an empty
            // rounded rect.
            outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), this.radius);
        }
    }

    // Picks up to 12 related movies: same category first, then similar titles, then random ones.
    private void loadRelatedMovies() {
        // Runs on a new background thread and reads title and category as they are when it starts.
        // It builds the list through three stages, each run only while fewer than 12 are chosen.
        // The result is posted to renderRelated on the main thread.
        ThreadsKt.thread(true, false, null, null, -1, () -> {
            ArrayList list = new ArrayList(12);
            // Example: "Matrix (1999) 4K" becomes "Matrix" after cleanTitle strips "(1999)" and
            // "4k" and trims, then "matrix" after lowercasing.
            String base = cleanTitle(title).toLowerCase(Locale.getDefault());

            Collection longWords = new ArrayList();
            // Only words longer than three characters count here, so "o rei" yields no words and
            // the similarity stage is skipped.
            for (Object word : StringsKt.split(base, new String[]{" "}, false, 0)) {
                if (((String) word).length() > 3) {
                    longWords.add(word);
                }
            }
            Collection baseWords = CollectionsKt.distinct(longWords);

            String seedCat = StringsKt.trim(category).toString();
            if (StringsKt.isBlank(seedCat)) {
                seedCat = "";
            }

            // Stage one loads the whole category and shuffles it with a nanoTime seed, so a
            // different sample may show each time the screen opens.
            if (!StringsKt.isBlank(seedCat)) {
                try {
                    List sameCat = repo.loadMovies(seedCat);
                    List shuffled = CollectionsKt.shuffled(sameCat, RandomKt.Random(System.nanoTime()));
                    sameCategory:
                    for (Object entry : shuffled) {
                        MovieItem candidate = (MovieItem) entry;
                        if (list.size() >= 12) {
                            break;
                        }
                        // The current movie is skipped by a case-insensitive name match.
                        if (StringsKt.equals(candidate.getNome(), title, true)) {
                            continue;
                        }
                        // A candidate whose trimmed url already appears in the list is skipped.
                        // The labelled continue moves on to the next candidate instead of the next
                        // list item.
                        Iterator existingIt = list.iterator();
                        while (existingIt.hasNext()) {
                            MovieItem existing = (MovieItem) existingIt.next();
                            if (StringsKt.trim(existing.getUrl()).toString().equals(StringsKt.trim(candidate.getUrl()).toString())) {
                                continue sameCategory;
                            }
                        }
                        // Candidates whose category or name hits the isAdultContent keyword list
                        // are never added.
                        if (!isAdultContent(candidate.getCategory(), candidate.getNome())) {
                            list.add(candidate);
                        }
                    }
                } catch (Exception ignored) {
                }
            }

            if (list.size() < 12 && !baseWords.isEmpty()) {
                try {
                    // Stage two scores at most 600 search results against the normalized title,
                    // keeping scores of 40 or more. Example: "matrix" against "matrix reloaded"
                    // scores 92 by containment; "matrix reloaded" against "matrix revolutions"
                    // shares 1 of 3 words, scores 33 and is dropped.
                    String normBase = normalizeTitle(base);
                    ArrayList scored = new ArrayList();
                    List smartPool = repo.searchMovies(base);
                    for (Object entry : CollectionsKt.take(smartPool, 600)) {
                        MovieItem candidate = (MovieItem) entry;
                        if (!StringsKt.equals(candidate.getNome(), title, true)) {
                            int score = titleSimilarity(normBase, normalizeTitle(candidate.getNome()));
                            if (score >= 40) {
                                scored.add(TuplesKt.to(Integer.valueOf(score), candidate));
                            }
                        }
                    }

                    // Highest score first.
                    List sorted = CollectionsKt.sortedWith(scored, (first, second) -> Integer.compare(
                            (Integer) ((Pair) second).getFirst(), (Integer) ((Pair) first).getFirst()));
                    // The mapping keeps the sorted order. sortedWith is stable, so equal scores
                    // keep the repository's order.
                    ArrayList ranked = new ArrayList(CollectionsKt.collectionSizeOrDefault(sorted, 10));
                    for (Object pair : sorted) {
                        ranked.add((MovieItem) ((Pair) pair).getSecond());
                    }

                    bySimilarity:
                    for (Object entry : ranked) {
                        MovieItem candidate = (MovieItem) entry;
                        if (list.size() >= 12) {
                            break;
                        }
                        Iterator existingIt = list.iterator();
                        while (existingIt.hasNext()) {
                            MovieItem existing = (MovieItem) existingIt.next();
                            if (StringsKt.trim(existing.getUrl()).toString().equals(StringsKt.trim(candidate.getUrl()).toString())) {
                                continue bySimilarity;
                            }
                        }
                        if (!isAdultContent(candidate.getCategory(), candidate.getNome())) {
                            list.add(candidate);
                        }
                    }
                } catch (Exception ignored) {
                }
            }

            // Stage three fills any remaining slots from a shuffled set of 160 random movies,
            // using the same name, url and keyword checks.
            if (list.size() < 12) {
                try {
                    List randomPool = repo.randomMovies(160);
                    List randomPicked = CollectionsKt.shuffled(randomPool, RandomKt.Random(System.nanoTime()));
                    random:
                    for (Object entry : randomPicked) {
                        MovieItem candidate = (MovieItem) entry;
                        if (list.size() >= 12) {
                            break;
                        }
                        if (StringsKt.equals(candidate.getNome(), title, true)) {
                            continue;
                        }
                        Iterator existingIt = list.iterator();
                        while (existingIt.hasNext()) {
                            MovieItem existing = (MovieItem) existingIt.next();
                            if (StringsKt.trim(existing.getUrl()).toString().equals(StringsKt.trim(candidate.getUrl()).toString())) {
                                continue random;
                            }
                        }
                        if (!isAdultContent(candidate.getCategory(), candidate.getNome())
                                && !isAdultContent(candidate.getCategory(), candidate.getNome())) {
                            list.add(candidate);
                        }
                    }
                } catch (Exception ignored) {
                }
            }

            // A final pass keeps only the first item for each trimmed url, then caps the list at
            // 12.
            HashSet seenUrls = new HashSet();
            ArrayList unique = new ArrayList();
            for (Object entry : list) {
                if (seenUrls.add(StringsKt.trim(((MovieItem) entry).getUrl()).toString())) {
                    unique.add(entry);
                }
            }
            List limited = CollectionsKt.take(unique, 12);

            List related = new ArrayList(CollectionsKt.collectionSizeOrDefault(limited, 10));
            for (Object entry : limited) {
                MovieItem it = (MovieItem) entry;
                // A movie with no TMDB rating gets 0f, which renderRelated treats as "no badge".
                Float ratingOrNull = it.getTmdbRating();
                related.add(new RelatedItem(it.getNome(), it.getLogo(), it.getCategory(),
                        ratingOrNull != null ? ratingOrNull.floatValue() : 0.0F));
            }

            uiHandler.post(() -> renderRelated(related));
            return Unit.INSTANCE;
        });
    }

    /**
     * Rebuilds the whole row. An empty list leaves it cleared. A result that arrives after the
     * screen is gone is dropped, so no cards or image loads are made for it.
     */
    private void renderRelated(List relatedItems) {
        if (isDestroyed()) return;
        relatedContainer.removeAllViews();
        if (relatedItems.isEmpty()) return;

        // Card width tiers are 122, 134 and 146 dp by screen width, with height at 1.5 times the
        // width. For example, 146 dp gives 219 dp. A 14 dp gap follows each card.
        float sw = getResources().getDisplayMetrics().widthPixels / getResources().getDisplayMetrics().density;


        int cardDp = (sw <= 340f) ? 122 : (sw <= 380f ? 134 : 146);
        int cardW = dp(cardDp);
        int cardH = dp((int) (cardDp * 1.5f));
        int gap = dp(14);
        float radius = dp(17);

        for (Iterator it = relatedItems.iterator(); it.hasNext(); ) {
            RelatedItem item = (RelatedItem) it.next();
            // Each card holds posterWrap, which stacks the image, an optional rating badge, a
            // bottom gradient and a text column in drawing order.
            LinearLayout card = new LinearLayout(this);
            card.setOrientation(LinearLayout.VERTICAL);

            LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(
                    cardW, -2
            );
            cardLp.setMarginEnd(gap);
            card.setLayoutParams(cardLp);
            card.setClickable(true);
            FrameLayout posterWrap = new FrameLayout(this);
            LinearLayout.LayoutParams posterLp = new LinearLayout.LayoutParams(-1, cardH);
            posterWrap.setLayoutParams(posterLp);

            // The 2 dp padding lets the background drawable show as a frame around the image.
            // posterWrap clips at 20 dp and the image at 17 dp.
            posterWrap.setBackground(getDrawable(DrawableResIds.relatedPosterBg));

            posterWrap.setClipChildren(true);
            posterWrap.setClipToPadding(true);
            posterWrap.setPadding(dp(2), dp(2), dp(2), dp(2));
            posterWrap.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), dp(20));
                }
            });
            posterWrap.setClipToOutline(true);

            // The image fills posterWrap. Glide decodes the logo at the card's pixel size, uses
            // its automatic disk cache strategy, keeps the memory cache and skips the fade-in.
            ImageView imgRel = new ImageView(this);
            imgRel.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
            imgRel.setScaleType(ImageView.ScaleType.CENTER_CROP);

            imgRel.setOutlineProvider(new RelatedPosterOutline(radius));
            imgRel.setClipToOutline(true);

            ((com.bumptech.glide.RequestBuilder) ((com.bumptech.glide.RequestBuilder) ((com.bumptech.glide.RequestBuilder) ((com.bumptech.glide.RequestBuilder) Glide.with(this)
                    .load(item.getLogo())
                    .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.AUTOMATIC))
                    .skipMemoryCache(false))
                    .dontAnimate())
                    .override(cardW, cardH))
                    .into(imgRel);
            posterWrap.addView(imgRel);

            // Only positive ratings get a badge. Locale.US gives a dot decimal, so 7.25 shows
            // "7.3", while the main rating on this screen uses a comma.
            if (item.getRating() > 0f) {
                LinearLayout badge = new LinearLayout(this);
                badge.setOrientation(LinearLayout.HORIZONTAL);
                badge.setGravity(Gravity.CENTER_VERTICAL);

                badge.setBackground(getDrawable(DrawableResIds.ratingBadgeBg));
                badge.setPadding(dp(8), dp(4), dp(8), dp(4));

                FrameLayout.LayoutParams badgeLp = new FrameLayout.LayoutParams(
                        -2, -2, Gravity.TOP | Gravity.START
                );
                badgeLp.topMargin = dp(8);
                badgeLp.leftMargin = dp(8);
                badge.setLayoutParams(badgeLp);

                TextView star = new TextView(this);
                star.setText("\u2605");
                star.setTextColor(Color.parseColor("#FFD700"));
                star.setTextSize(11f);
                star.setPadding(0, 0, dp(4), 0);

                TextView ratingTxt = new TextView(this);
                String rs = String.format(Locale.US, "%.1f", item.getRating());
                ratingTxt.setText(rs);
                ratingTxt.setTextColor(Color.parseColor("#FFD700"));
                ratingTxt.setTextSize(11f);

                badge.addView(star);
                badge.addView(ratingTxt);
                posterWrap.addView(badge);
            }

            // A 76 dp gradient is pinned to the bottom. The text column added after it is also
            // bottom-aligned, so the name and category are drawn over it.
            View grad = new View(this);
            grad.setBackground(getDrawable(DrawableResIds.relatedGradient));
            FrameLayout.LayoutParams gLp = new FrameLayout.LayoutParams(-1, dp(76), Gravity.BOTTOM);
            grad.setLayoutParams(gLp);
            posterWrap.addView(grad);

            LinearLayout late = new LinearLayout(this);
            late.setOrientation(LinearLayout.VERTICAL);
            late.setGravity(Gravity.BOTTOM);
            late.setPadding(dp(10), 0, dp(10), dp(10));
            FrameLayout.LayoutParams lLp = new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM);
            late.setLayoutParams(lLp);

            TextView txtName = new TextView(this);
            txtName.setText(item.getNome());
            txtName.setTextSize(13f);
            txtName.setTextColor(Color.WHITE);
            txtName.setTypeface(Typeface.DEFAULT_BOLD);
            txtName.setMaxLines(2);
            txtName.setEllipsize(TextUtils.TruncateAt.END);
            txtName.setIncludeFontPadding(false);

            TextView txtCat = new TextView(this);
            String cat = item.getCategory();
            // A blank category shows the generic label "Filme", as on the main screen.
            if (StringsKt.isBlank(cat)) cat = "Filme";
            txtCat.setText(cat);
            txtCat.setTextSize(10.5f);
            txtCat.setTextColor(Color.parseColor("#CCFFFFFF"));
            txtCat.setMaxLines(1);
            txtCat.setEllipsize(TextUtils.TruncateAt.END);
            txtCat.setIncludeFontPadding(false);

            txtCat.setPadding(0, dp(5), 0, 0);

            late.addView(txtName);
            late.addView(txtCat);
            posterWrap.addView(late);

            // Opens another details screen for the related title with an empty url. That new
            // onCreate then resolves the url through the repository and movies.json, and app_logo
            // carries over. The same listener goes on three views, so a tap on any layer opens it.
            View.OnClickListener open = v -> startActivity(new Intent(this, MovieDetailsActivity.class)
                    .putExtra("title", item.getNome())
                    .putExtra("url", "")
                    .putExtra("logo", item.getLogo())
                    .putExtra("category", item.getCategory())
                    .putExtra("app_logo", appLogo));
            posterWrap.setOnClickListener(open);
            txtName.setOnClickListener(open);
            card.setOnClickListener(open);

            card.addView(posterWrap);
            ViewDecorator.INSTANCE.decorate(card);

            relatedContainer.addView(card);
        }
    }

    /**
     * Lowercases both inputs and does a plain substring match against six keywords. For example,
     * the category "Adultos" contains "adult" and returns true.
     */
    private boolean isAdultContent(String category, String title) {
        String lCat = category.toLowerCase(Locale.ROOT);
        String lNome = title.toLowerCase(Locale.ROOT);

        List list = CollectionsKt.listOf(new String[]{"adult", "xxx", "18+", "+18", "porn", "sex"});
        for (Object entry : list) {
            String keyword = (String) entry;
            if (StringsKt.contains(lCat, keyword, false) || StringsKt.contains(lNome, keyword, false)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes each [..] and (..) group and the words 4k, hdr, dublado and legendado in any case,
     * then trims the ends only. Example: "Duna [4K] (Dublado)" becomes "Duna". The non-greedy
     * groups remove each bracket pair on its own.
     */
    private String cleanTitle(String t) {

        String pattern = "\\[.*?\\]|\\(.*?\\)|4k|hdr|dublado|legendado";


        return StringsKt.trim(new Regex(pattern, RegexOption.IGNORE_CASE).replace(t, "")).toString();
    }

    /**
     * Lowercases, splits accented letters with NFD and drops the combining marks. It then turns
     * anything other than a-z, 0-9 and space into a space and collapses runs of spaces. Example:
     * "Ação: Parte 2" becomes "acao parte 2". Lowercasing uses the device's default locale.
     */
    private String normalizeTitle(String t) {
        try {
            String lower = StringsKt.trim(t).toString().toLowerCase(Locale.getDefault());
            String normalized = Normalizer.normalize(lower, Normalizer.Form.NFD);
            String sem = new Regex("[\\p{InCombiningDiacriticalMarks}]").replace(normalized, "");
            sem = new Regex("[^a-z0-9 ]").replace(sem, " ");
            sem = new Regex("\\s+").replace(sem, " ");
            return StringsKt.trim(sem).toString();
        } catch (Exception ignored) {

            // If any step throws, it falls back to the trimmed, lowercased input with accents and
            // punctuation kept.
            return StringsKt.trim(t).toString().toLowerCase(Locale.getDefault());
        }
    }

    /**
     * Scores run from 0 to 100. Equal strings get 100, a blank side gets 0, and either one
     * containing the other gets 92. Otherwise the score is the shared share of words longer than
     * two characters, truncated. Example: "batman begins" and "batman returns" share 1 of 3 words,
     * giving 33.
     */
    private int titleSimilarity(String base, String candidate) {
        if (base.equals(candidate)) return 100;
        if (!StringsKt.isBlank(base) && !StringsKt.isBlank(candidate)) {
            if (!StringsKt.contains(candidate, base, false) && !StringsKt.contains(base, candidate, false)) {
                Collection baseList = new ArrayList();
                for (Object word : StringsKt.split(base, new String[]{" "}, false, 0)) {
                    if (((String) word).length() > 2) {
                        baseList.add(word);
                    }
                }
                Set baseWords = CollectionsKt.toSet(baseList);

                Collection candList = new ArrayList();
                for (Object word : StringsKt.split(candidate, new String[]{" "}, false, 0)) {
                    if (((String) word).length() > 2) {
                        candList.add(word);
                    }
                }
                Set candWords = CollectionsKt.toSet(candList);
                // When either side has no word longer than two characters, such as "up" against
                // "it", the score is 0.
                if (baseWords.isEmpty() | candWords.isEmpty()) return 0;

                int inter = CollectionsKt.intersect(baseWords, candWords).size();

                int union = CollectionsKt.union(baseWords, candWords).size();
                if (union <= 0) return 0;
                return (int) (((double) inter / (double) union) * 100.0);


            } else {
                return 92;
            }
        } else {
            return 0;
        }
    }

    /**
     * Looks up the favourite state under type "movie" and the current url. Each view update has
     * its own try, so one failure does not skip the others.
     */
    private void updateFavoriteIcon() {
        boolean fav = repo.isFavorite("movie", url);
        try {
            btnFavHeart.setImageResource(fav ? DrawableResIds.icHeartFilled : DrawableResIds.icHeartOutline);
        } catch (Exception ignored) {
        }
        try {
            btnFavHeart.setContentDescription(fav ? "Remover dos favoritos" : "Adicionar aos favoritos");
        } catch (Exception ignored) {
        }
        try {
            btnFavHeart.setSelected(fav);
        } catch (Exception ignored) {
        }
    }

    /**
     * The share button is turned into a cast button: white tint, cast description, always visible.
     * The ad wrapper is hidden if the layout has one.
     */
    private void setupShareButton() {
        try {
            btnShare.setVisibility(View.VISIBLE);
            btnShare.setColorFilter(0xFFFFFFFF);
            btnShare.setContentDescription("Transmitir na TV");
        } catch (Throwable ignored) {
        }

        try {
            View adWrap = findViewById(StringResIds.adWrap);
            if (adWrap != null) adWrap.setVisibility(View.GONE);
        } catch (Throwable ignored) {
        }
    }

    /**
     * The stream url is first rewritten onto the chosen DNS. A blank result shows a toast and
     * stops.
     */
    private void castToTv() {
        String streamUrl = buildStreamUrl(url);
        if (StringsKt.isBlank(streamUrl)) {
            Toast.makeText(this, "URL inv\u00e1lida", Toast.LENGTH_SHORT).show();
            return;
        }

        // The flag is true when the url contains ".m3u8" or ".mpd" in any case, so DASH manifests
        // set it as well; a plain ".mp4" url leaves it false.
        boolean isHls = StringsKt.contains(streamUrl, ".m3u8", true) || StringsKt.contains(streamUrl, ".mpd", true);

        CastHelper.instance.castOrConnect(this, title, category, streamUrl, logo, isHls, false);
    }

    /**
     * Trims the url and ignores blanks. Once currentBackdropUrl is set, every later call returns
     * early, so only the first accepted url is ever loaded. That includes the fresh fetch after a
     * cached apply.
     */
    private void loadBackdrop(String url) {
        url = StringsKt.trim(url).toString();
        if (StringsKt.isBlank(url)) return;

        if (currentBackdropUrl.equals(url)) return;
        if (!StringsKt.isBlank(currentBackdropUrl)) return;

        currentBackdropUrl = url;

        try {
            com.bumptech.glide.request.BaseRequestOptions request = Glide.with(this)
                    .load(url)
                    .apply(backdropOptions());
            // The decode size is the screen width by the hero height set in adjustHeroSize. If
            // hero or its params are missing, the height falls back to 430 dp.
            int width = getResources().getDisplayMetrics().widthPixels;
            View hero = findViewById(StringResIds.hero);
            ViewGroup.LayoutParams heroLp;
            int height;
            if (hero != null && (heroLp = hero.getLayoutParams()) != null) {
                height = heroLp.height;
            } else {
                height = dp(430);
            }
            ((com.bumptech.glide.RequestBuilder) request.override(width, height))
                    .into(imgBackdrop);
        } catch (Exception ignored) {
        }
    }

    /**
     * Each call takes a new reqId, which makes any earlier load's pending results stale. A disk
     * hit is shown first and a memory hit is applied over it. Every branch then starts the same
     * background fetch, so fresh data is always requested.
     */
    private void loadMetadata() {
        final int reqId = requestCounter.incrementAndGet();
        final String cacheKey = buildCacheKey();

        // Shows the spinner and dims the box slightly. applyMetadata, or fetchMetadata's failure
        // path, restores it.
        loadingMeta.setVisibility(View.VISIBLE);
        try {
            metaBox.setAlpha(0.92f);
        } catch (Exception ignored) {
        }

        // The cache file is read on the calling thread, the main thread here.
        JSONObject disk = readMetaCache(cacheKey);
        if (disk != null) {
            applyMetadata(reqId, disk, true);
        }

        JSONObject mem;

        synchronized (metaCache) {
            mem = (JSONObject) metaCache.get(cacheKey);
        }

        if (mem != null) {
            applyMetadata(reqId, mem, true);

            ThreadsKt.thread(true, false, null, null, -1, () -> {
                        fetchMetadata(reqId, cacheKey);
                        return Unit.INSTANCE;
                    });
            return;
        }

        // A disk hit with no memory entry is copied into memory, so a later load with the same key
        // takes the memory path.
        if (disk != null) {
            synchronized (metaCache) {
                metaCache.put(cacheKey, disk);
            }


            ThreadsKt.thread(true, false, null, null, -1, () -> {
                        fetchMetadata(reqId, cacheKey);
                        return Unit.INSTANCE;
                    });
            return;
        }

        ThreadsKt.thread(true, false, null, null, -1, () -> {
                    fetchMetadata(reqId, cacheKey);
                    return Unit.INSTANCE;
                });
    }

    /**
     * Runs on a worker thread. It returns at once if a newer load or onDestroy has already bumped
     * the counter. Any fetch error just leaves tmdb null.
     */
    private void fetchMetadata(int reqId, String cacheKey) {
        if (reqId != requestCounter.get()) return;

        JSONObject tmdb = null;
        try {
            tmdb = fetchTmdbDetails();
        } catch (Exception ignored) {
        }

        final JSONObject finalTmdb = tmdb;

        // A successful result goes to the memory and disk caches before the UI post. It is cached
        // even if the UI later drops it as stale.
        if (finalTmdb != null) {
            synchronized (metaCache) {
                metaCache.put(cacheKey, finalTmdb);
            }

            saveMetaCache(cacheKey, finalTmdb);
        }

        // The counter is checked again on the main thread, because it may have changed while the
        // request was running. On failure only the spinner and dimming are reset, so any cached
        // values already shown stay.
        uiHandler.post(() -> {
            if (reqId != requestCounter.get()) {
                return;
            }
            if (finalTmdb != null) {
                applyMetadata(reqId, finalTmdb, false);
            } else {
                loadingMeta.setVisibility(View.GONE);
                try {
                    metaBox.setAlpha(1.0F);
                } catch (Exception ignored) {
                }
            }
        });
    }

    /**
     * Builds a compact JSON with the keys ok, overview, rating, year, runtime, genres and
     * backdrop, which applyMetadata and the cache files read. The base url comes from the
     * tmdb_api_url setting, with the public TMDB host as default, and text is requested in pt-BR.
     */
    private JSONObject fetchTmdbDetails() throws IOException, JSONException {
        String q = cleanTitle(title);
        // A blank cleaned title returns null even when a forced id is set, because this check runs
        // first.
        if (StringsKt.isBlank(q)) return null;

        String detailJson;

        int forcedId = (tmdbForceId > 0) ? tmdbForceId : 0;
        JSONObject detail = null;
        if (forcedId > 0) {
            detailJson = httpGet(AppConfigKt.setting("tmdb_api_url", "https://api.themoviedb.org") + "/3/movie/" + forcedId + "?api_key=" + TMDB_API_KEY + "&language=pt-BR");
            if (!StringsKt.isBlank(detailJson)) detail = new JSONObject(detailJson);
        } else {
            // The search path URL-encodes the cleaned title with UTF-8, so spaces become '+'.
            String enc = URLEncoder.encode(q, "UTF-8");
            String searchUrl = AppConfigKt.setting("tmdb_api_url", "https://api.themoviedb.org") + "/3/search/movie?api_key=" + TMDB_API_KEY + "&language=pt-BR&query=" + enc;
            String searchJson = httpGet(searchUrl);
            if (StringsKt.isBlank(searchJson)) return null;

            JSONObject s = new JSONObject(searchJson);
            JSONArray results = s.optJSONArray("results");
            if (results == null) return null;
            if (results.length() <= 0) return null;

            String nq = normalizeTitle(q);

            JSONObject bestTmdb = null;
            int bestTmdbScore = -1;
            // Keeps the result with the highest similarity to the query, reading "title" or else
            // "name". Ties keep the earlier result because the test is strict. A score of 99 or
            // more, which here only an exact normalized match can reach, ends the loop.
            for (int i = 0; i < results.length(); i++) {
                JSONObject r = results.optJSONObject(i);
                if (r == null) continue;
                String t = r.optString("title", r.optString("name", ""));
                t = StringsKt.trim(t).toString();
                if (StringsKt.isBlank(t)) continue;
                String nc = normalizeTitle(t);
                int sim = titleSimilarity(nq, nc);
                if (sim > bestTmdbScore) {
                    bestTmdb = r;
                    bestTmdbScore = sim;
                    if (sim >= 99) break;
                }
            }

            // A best match without a positive id gives null, and no detail request is made.
            int chosenId = (bestTmdb != null) ? bestTmdb.optInt("id", 0) : 0;
            if (chosenId <= 0) return null;

            detailJson = httpGet(AppConfigKt.setting("tmdb_api_url", "https://api.themoviedb.org") + "/3/movie/" + chosenId + "?api_key=" + TMDB_API_KEY + "&language=pt-BR");
            if (!StringsKt.isBlank(detailJson)) detail = new JSONObject(detailJson);
        }

        if (detail == null) return null;

        String overview = StringsKt.trim(detail.optString("overview", "")).toString();
        double voteAvg = detail.optDouble("vote_average", 0.0);
        String backdropPath = StringsKt.trim(detail.optString("backdrop_path", "")).toString();
        String releaseDate = StringsKt.trim(detail.optString("release_date", "")).toString();
        int runtime = detail.optInt("runtime", 0);

        // Keeps at most the first two non-blank genre names, joined with ", ". For example, Ação,
        // Aventura and Drama give "Ação, Aventura".
        JSONArray genres = detail.optJSONArray("genres");
        List genreNames = new ArrayList();
        if (genres != null) {
            for (int i = 0; i < genres.length(); ++i) {
                JSONObject g = genres.optJSONObject(i);
                String name = (g != null) ? g.optString("name", "") : null;
                name = (name != null) ? StringsKt.trim(name).toString() : "";
                if (!StringsKt.isBlank(name)) genreNames.add(name);
                if (genreNames.size() >= 2) break;
            }
        }

        JSONObject out = new JSONObject();
        out.put("ok", true);
        out.put("overview", overview);
        out.put("rating", voteAvg);
        // The year is the first four characters of release_date; a shorter value gives "".
        out.put("year", releaseDate.length() >= 4 ? releaseDate.substring(0, 4) : "");
        out.put("runtime", runtime);
        out.put("genres", CollectionsKt.joinToString(genreNames, ", ", "", "", -1, "...", null));
        if (!StringsKt.isBlank(backdropPath)) {
            // The full backdrop url is the tmdb_image_url setting plus "/t/p/w1280" plus the
            // returned path. A missing path stores "", which applyMetadata skips.
            out.put("backdrop", AppConfigKt.setting("tmdb_image_url", "https://image.tmdb.org") + "/t/p/w1280" + backdropPath);
        } else {
            out.put("backdrop", "");
        }
        return out;
    }

    /**
     * Example: 135 minutes gives "2h 15min", 45 gives "45min", 120 gives "2h 0min", and zero or a
     * negative value gives "".
     */
    private String formatRuntime(int minutes) {
        if (minutes <= 0) return "";
        int h = minutes / 60;
        int m = minutes % 60;
        if (h > 0) return h + "h " + m + "min";
        return m + "min";
    }

    /**
     * Takes the compact JSON from either cache or fetchTmdbDetails and does nothing for a stale
     * reqId. A blank overview leaves the description as it is.
     */
    private void applyMetadata(int reqId, JSONObject tmdb, boolean cachedOnly) {
        if (reqId != requestCounter.get()) return;

        String overview = tmdb.optString("overview", "");
        double rating = tmdb.optDouble("rating", 0.0);
        String backdrop = tmdb.optString("backdrop", "");
        String year = StringsKt.trim(tmdb.optString("year", "")).toString();
        int runtime = tmdb.optInt("runtime", 0);
        String genres = StringsKt.trim(tmdb.optString("genres", "")).toString();

        loadingMeta.setVisibility(View.GONE);
        try {
            metaBox.setAlpha(1f);
        } catch (Exception ignored) {
        }

        if (!StringsKt.isBlank(overview)) {
            txtDescription.setText(overview);
        } else {
            if (!cachedOnly) {
                if (StringsKt.isBlank(txtDescription.getText().toString())) {
                    txtDescription.setText("");
                }
            }
        }

        // The 0 to 10 vote is halved and clamped to the 5-star bar: 7.6 gives 3.8 stars. The text
        // uses pt-BR formatting, so it reads "★ 7,6"; zero or less shows "★ 0,0".
        float stars = RangesKt.coerceIn((float) (rating / 2.0), 0f, 5f);
        ratingBar.setRating(stars);

        if (rating > 0) {
            if (txtRating != null) {
                Locale ptBR = new Locale("pt", "BR");
                String rs = String.format(ptBR, "%.1f", Double.valueOf(rating));
                txtRating.setText("\u2605 " + rs);
            }
        } else {
            if (txtRating != null) txtRating.setText("\u2605 0,0");
        }

        if (txtYear != null) txtYear.setText(year);

        // With no genres from TMDB, the label falls back to the trimmed category, then to "Filme".
        if (StringsKt.isBlank(genres)) {
            genres = StringsKt.trim(category).toString();
            if (StringsKt.isBlank(genres)) genres = "Filme";
        }
        if (txtGenres != null) txtGenres.setText(genres);

        if (txtRuntime != null) txtRuntime.setText(formatRuntime(runtime));

        // rowYear shows when the year is non-blank; rowGenres shows only when both the year and
        // the genres are non-blank.
        if (rowYear != null) rowYear.setVisibility(!StringsKt.isBlank(year) ? View.VISIBLE : View.GONE);
        if (rowGenres != null)
            rowGenres.setVisibility(!StringsKt.isBlank(year) && !StringsKt.isBlank(genres) ? View.VISIBLE : View.GONE);

        // The lookup key is the trimmed, lowercased url. If an entry already exists, its stored
        // spelling is passed to loadBackdrop; otherwise this url is stored and used.
        if (backdrop.length() > 0) {
            String bKey = normalizeKey(backdrop);
            String bCached;
            synchronized (backdropUrlCache) {
                bCached = (String) backdropUrlCache.get(bKey);
            }

            if (bCached != null) {
                loadBackdrop(bCached);
            } else {
                synchronized (backdropUrlCache) {
                    backdropUrlCache.put(bKey, backdrop);
                }

                loadBackdrop(backdrop);
            }
        }
    }

    /**
     * Reads files/iptv_cache/<filename>. Files under 10 bytes count as absent. The content must be
     * a JSON object with an "items" array, and any read or parse error gives null.
     */
    private JSONArray readMoviesJson(String filename) {
        JSONArray items = null;
        try {
            File f = iptvCacheFile(filename);
            if (f.exists() && f.length() >= 10L) {
                String raw = FilesKt.readText(f, Charsets.UTF_8);
                items = new JSONObject(raw).optJSONArray("items");
            }
        } catch (Exception ignored) {
        }
        return items;
    }

    /**
     * Turns the best movies.json match into a MovieItem with trimmed fields. It returns null
     * unless both name and url are non-blank.
     */
    private MovieItem buildMovieEntry(String titleRaw) {
        JSONObject m = findMovieJson(titleRaw);
        if (m == null) return null;

        String name = m.optString("name", m.optString("movie", ""));
        name = StringsKt.trim(name).toString();
        String logo = m.optString("logo", m.optString("poster", ""));
        logo = StringsKt.trim(logo).toString();
        String url = m.optString("url", "");
        url = StringsKt.trim(url).toString();
        String category = m.optString("category", "");

        category = StringsKt.trim(category).toString();
        if (StringsKt.isBlank(name) || StringsKt.isBlank(url)) return null;

        return new MovieItem(name, logo, url, category, null, 16, null);
    }

    /**
     * Scans every entry that has a non-blank name and url and scores it with titleSimilarity. A
     * score of 99 or more is returned at once; otherwise the highest score wins and ties keep the
     * earlier entry. A blank title or a missing file gives null.
     */
    private JSONObject findMovieJson(String titleRaw) {
        String base = StringsKt.trim(titleRaw).toString();
        if (StringsKt.isBlank(base)) return null;

        JSONArray arr = readMoviesJson("movies.json");
        if (arr == null) return null;

        String nq = normalizeTitle(base);
        JSONObject best = null;
        int bestScore = -1;
        int i = 0;
        for (int n = arr.length(); i < n; i = i + 1) {
            JSONObject m = arr.optJSONObject(i);
            if (m != null) {
                String name = m.optString("name", m.optString("movie", ""));
                name = StringsKt.trim(name).toString();
                String url = m.optString("url", "");
                url = StringsKt.trim(url).toString();
                if (!StringsKt.isBlank(name)) {
                    if (!StringsKt.isBlank(url)) {
                        String nn = normalizeTitle(name);
                        int score = titleSimilarity(nq, nn);
                        if (score > bestScore) {
                            if (score >= 99) {
                                return m;
                            }
                            best = m;
                            bestScore = score;
                        }
                    }
                }
            }
        }
        return best;
    }

    /**
     * Resolution runs through ThreadsKt.thread. The activity's fields win, and the repository and
     * movies.json only fill gaps. Without a url nothing starts.
     */
    private void playMovie(String movieTitle, String movieLogo) {
        ThreadsKt.thread(true, false, null, null, -1, () -> {
            MovieItem found = null;
            try {
                found = repo.findMovie(movieTitle);
            } catch (Exception ignored) {
            }

            try {
                if (found == null) {
                    found = buildMovieEntry(movieTitle);
                }

                // Each value keeps the activity's field if set. The url then falls back to the
                // found item's url; the title to its name and then the argument; the logo to its
                // logo, then the argument, then "". Everything is trimmed.
                String fUrl = url;
                if (StringsKt.isBlank(fUrl)) {
                    fUrl = found != null && found.getUrl() != null ? found.getUrl() : "";
                }
                String playUrl = StringsKt.trim(fUrl).toString();

                String fTitle = title;
                if (StringsKt.isBlank(fTitle)) {
                    fTitle = found != null && found.getNome() != null ? found.getNome() : movieTitle;
                }
                String playTitle = StringsKt.trim(fTitle).toString();

                String fLogo = logo;
                if (StringsKt.isBlank(fLogo)) {
                    if (found != null && found.getLogo() != null) {
                        fLogo = found.getLogo();
                    } else if (movieLogo != null) {
                        fLogo = movieLogo;
                    } else {
                        fLogo = "";
                    }
                }
                String playLogo = StringsKt.trim(fLogo).toString();

                if (StringsKt.isBlank(playUrl)) {
                    return Unit.INSTANCE;
                }
                // startPlayer runs on the main thread because it starts an activity.
                uiHandler.post(() -> startPlayer(playUrl, playTitle, playLogo));
            } catch (Exception ignored) {
            }
            return Unit.INSTANCE;
        });
    }

    /**
     * The url is rewritten onto the chosen DNS. The logo is sent as both logo and cover, and the
     * backdrop is the loaded backdrop url or, failing that, the logo.
     */
    private void startPlayer(String fUrl, String fTitle, String fLogo) {
        try {
            Intent intent = new Intent(this, PlayerActivity.class)
                    .putExtra("url", buildStreamUrl(fUrl))
                    .putExtra("title", fTitle)
                    .putExtra("logo", fLogo)
                    .putExtra("cover", fLogo);
            String bd = currentBackdropUrl;
            startActivity(intent.putExtra("backdrop", !StringsKt.isBlank(bd) ? bd : fLogo));
        } catch (Exception ignored) {
        }
    }

    /**
     * Resolves the url, logo and category like playMovie, but skips a blank title and anything
     * without a url. The logo, or the url when it is blank, is stored as the image.
     */
    private void saveToHistory() {
        ThreadsKt.thread(true, false, null, null, -1, () -> {
            String t;
            try {
                t = StringsKt.trim(title).toString();
                if (StringsKt.isBlank(t)) return Unit.INSTANCE;
            } catch (Exception ignored) {
                return Unit.INSTANCE;
            }

            try {
                MovieItem found = null;
                try {
                    found = repo.findMovie(t);
                } catch (Exception ignored) {
                }

                if (found == null) found = buildMovieEntry(t);

                String pUrl = url;
                if (StringsKt.isBlank(pUrl)) pUrl = (found != null && found.getUrl() != null) ? found.getUrl() : "";
                pUrl = StringsKt.trim(pUrl).toString();

                String pLogo = logo;
                if (StringsKt.isBlank(pLogo)) pLogo = (found != null && found.getLogo() != null) ? found.getLogo() : "";
                pLogo = StringsKt.trim(pLogo).toString();

                String pCat = category;
                if (StringsKt.isBlank(pCat)) pCat = (found != null && found.getCategory() != null) ? found.getCategory() : "";
                pCat = StringsKt.trim(pCat).toString();

                if (StringsKt.isBlank(pUrl)) return Unit.INSTANCE;

                repo.saveContinueWatching("movie", t, !StringsKt.isBlank(pLogo) ? pLogo : pUrl, pUrl, pCat, 0L, true);
            } catch (Exception ignored) {
            }
            return Unit.INSTANCE;
        });
    }

    /**
     * Both cache directories live under the app's files dir and are created when missing, on every
     * call.
     */
    private File tmdbCacheDir() {
        File dir = new File(getFilesDir(), "tmdb_cache");
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    private File iptvCacheDir() {
        File dir = new File(getFilesDir(), "iptv_cache");
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    /**
     * The left view gets only a new width; the right view becomes a square. Sizes are in dp, and
     * any failure leaves both views unchanged from that point.
     */
    private void resizeViews(int leftId, int leftW, int rightId, int rightSize) {
        try {
            View v1 = findViewById(leftId);
            if (v1 != null) {
                ViewGroup.LayoutParams lp = v1.getLayoutParams();
                if (lp != null) {
                    lp.width = dp(leftW);
                }

                v1.setLayoutParams(lp);
            }

            View v2 = findViewById(rightId);
            if (v2 != null) {
                ViewGroup.LayoutParams lp2 = v2.getLayoutParams();
                if (lp2 != null) {
                    lp2.width = dp(rightSize);
                    lp2.height = dp(rightSize);
                }

                v2.setLayoutParams(lp2);
            }

        } catch (Exception ignored) {
        }
    }

    /**
     * Uses Locale.ROOT, so the same url gives the same key whatever the device language is.
     */
    private String normalizeKey(String raw) {
        String s = StringsKt.trim(raw).toString();
        return s.toLowerCase(Locale.ROOT);
    }

    /**
     * Returns the body text, or "" when there is no body. resp goes to CloseableKt.closeFinally in finally
     * together with any error that was thrown.
     */
    private String httpGet(String url) throws IOException {
        // execute() blocks until the response arrives, so this must run off the main thread; here
        // it is called only from fetchMetadata's worker. A non-2xx response does not throw and
        // still returns its body text.
        Request req = new Request.Builder().url(url).get().build();
        Response resp = httpClient().newCall(req).execute();
        Throwable failure = null;
        try {
            ResponseBody body = resp.body();
            if (body == null) {
                return "";
            }
            return body.string();
        } catch (Throwable t) {
            failure = t;
            throw t;
        } finally {
            CloseableKt.closeFinally(resp, failure);
        }
    }

    /**
     * Any character other than a letter, digit, '_', '-' or '.' becomes '_'. For example, the key
     * "0|matrix" is stored as meta_0_matrix.json.
     */
    private File tmdbMetaFile(String safeKey) {
        String safe = new Regex("[^a-zA-Z0-9_\\-\\.]").replace(safeKey, "_");

        return new File(tmdbCacheDir(), "meta_" + safe + ".json");
    }

    /**
     * Uses the same 10-byte minimum as readMoviesJson. A missing, short or unparsable file gives
     * null, and loadMetadata then waits for the network.
     */
    private JSONObject readMetaCache(String cacheKey) {
        JSONObject cached = null;
        try {
            File f = tmdbMetaFile(cacheKey);
            if (f.exists() && f.length() >= 10L) {
                String raw = FilesKt.readText(f, Charsets.UTF_8);
                cached = new JSONObject(raw);
            }
        } catch (Exception ignored) {
        }
        return cached;
    }

    private File iptvCacheFile(String filename) {
        return new File(iptvCacheDir(), filename);
    }

    /**
     * Overwrites any earlier file for the key. Write errors are ignored, so the data then lives
     * only in the memory cache.
     */
    private void saveMetaCache(String clean, JSONObject obj) {
        try {
            File file = tmdbMetaFile(clean);

            FilesKt.writeText(file, obj.toString(), Charsets.UTF_8);
        } catch (Exception ignored) {
        }
    }

    /**
     * The key is the forced id, then "|", then the cleaned title in lowercase. For "Matrix (1999)"
     * with no forced id, that is "0|matrix".
     */
    private String buildCacheKey() {
        String cleaned = cleanTitle(title).toLowerCase(Locale.ROOT);
        return tmdbForceId + "|" + cleaned;
    }

    /**
     * A blank stream url shows a toast and stops. A blank title falls back to "Filme" for the
     * display name and "filme" for the id.
     */
    private void startDownload() {
        String streamUrl = buildStreamUrl(url);
        if (StringsKt.isBlank(streamUrl)) {
            Toast.makeText(this, "URL inv\u00e1lida", Toast.LENGTH_SHORT).show();
            return;
        }

        DownloadHelper helper = DownloadHelper.INSTANCE;

        String name = StringsKt.isBlank(title) ? "Filme" : title;
        String poster = logo;
        String type = "movie";
        String defaultMsg = "Baixando filme...";

        String id = StringsKt.isBlank(title) ? "filme" : title;

        helper.showDownloadDialog(this, new DownloadHelper.DownloadPayload(name, streamUrl, poster, type, defaultMsg, id));
    }

    /**
     * header and bottomNav are looked up once here and captured by the listener. With no root
     * view, no listener is set. The insets are returned as they are.
     */
    private void setupInsets() {
        View root = findViewById(StringResIds.root);
        if (root == null) return;

        View header = findViewById(StringResIds.header);
        View bottomNav = findViewById(StringResIds.bottomNav);

        // The bottom nav becomes 64dp plus bars.bottom tall, with bottom padding of bars.bottom plus 8dp.
        // The header's top and bottom padding are set to zero.
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            androidx.core.graphics.Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            if (header != null) {
                header.setPadding(header.getPaddingLeft(), 0, header.getPaddingRight(), 0);
            }
            if (bottomNav != null) {
                bottomNav.setPadding(bottomNav.getPaddingLeft(), bottomNav.getPaddingTop(),
                        bottomNav.getPaddingRight(), bars.bottom + dp(8));
            }
            ViewGroup.LayoutParams lp = bottomNav != null ? bottomNav.getLayoutParams() : null;
            if (lp != null) {
                lp.height = dp(64) + bars.bottom;
                bottomNav.setLayoutParams(lp);
            }
            return insets;
        });
    }

    /**
     * Each tab goes through GuestAccess.startIfAllowed with an explicit intent. Tabs missing from
     * the layout get no listener.
     */
    private void setupNavClicks() {
        View vHome = findViewById(StringResIds.navHome);
        if (vHome != null) vHome.setOnClickListener(v -> navigateHome(this, v));

        View vMovies = findViewById(StringResIds.navMovies);
        if (vMovies != null) vMovies.setOnClickListener(v -> navigateMovies(this, v));

        View vSeries = findViewById(StringResIds.navSeries);
        if (vSeries != null) vSeries.setOnClickListener(v -> navigateSeries(this, v));

        View vLive = findViewById(StringResIds.navLive);
        if (vLive != null) vLive.setOnClickListener(v -> navigateLive(this, v));

        View vDownloads = findViewById(StringResIds.navDownloads);
        if (vDownloads != null) vDownloads.setOnClickListener(v -> navigateDownloads(this, v));
    }

    /**
     * Bumping the counter makes every pending metadata post and applyMetadata call drop its
     * result. The three Glide targets are cleared, while related cards are covered by the
     * isDestroyed check in renderRelated.
     */
    @Override
    protected void onDestroy() {
        this.requestCounter.incrementAndGet();
        try {
            com.bumptech.glide.RequestManager requests = Glide.with(this);
            requests.clear(imgBackdrop);
            requests = Glide.with(this);
            requests.clear(imgPoster);
            requests = Glide.with(this);
            requests.clear(imgLogo);
        } catch (Exception ignored) {
        }

        super.onDestroy();
    }

    /**
     * The tab selection, Play button style and theme are applied again every time the screen comes
     * back to the front.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            ViewStyler.applyTabSelection(this, StringResIds.navMovies);
        } catch (Exception ignored) {
        }

        try {
            ViewStyler.styleButton(this.btnPlay, this, 31);
            applyTheme();
        } catch (Exception ignored) {
        }

    }

    /**
     * Each helper wraps its target screen in an explicit intent; the View argument is not read.
     */
    private static void navigateHome(MovieDetailsActivity activity, View v) {
        GuestAccess.startIfAllowed(activity, new Intent(activity, HomeActivity.class));
    }

    private static void navigateMovies(MovieDetailsActivity activity, View v) {
        GuestAccess.startIfAllowed(activity, new Intent(activity, MoviesActivity.class));
    }

    private static void navigateSeries(MovieDetailsActivity activity, View v) {
        GuestAccess.startIfAllowed(activity, new Intent(activity, SeriesActivity.class));
    }

    private static void navigateLive(MovieDetailsActivity activity, View v) {
        GuestAccess.startIfAllowed(activity, new Intent(activity, LiveActivity.class));
    }

    private static void navigateDownloads(MovieDetailsActivity activity, View v) {
        GuestAccess.startIfAllowed(activity, new Intent(activity, DownloadsActivity.class));
    }

    // Rewrites the stream URL onto the DNS chosen in the settings, keeping its path.
    private String buildStreamUrl(String baseUrl) {
        try {
            // The saved DNS is trimmed and has its trailing slashes removed. Only the encoded path
            // of the base url is kept, so its query and fragment are dropped: DNS "D/" with a base
            // path of "/movie/1.mp4" gives "D/movie/1.mp4". A blank DNS, a null path or any
            // exception returns baseUrl unchanged.
            String dns = prefs.getString("dns_selected", "");
            dns = StringsKt.trim(dns != null ? dns : "").toString();
            dns = StringsKt.trimEnd(dns, '/');
            if (StringsKt.isBlank(dns)) return baseUrl;

            Uri uri = Uri.parse(baseUrl);
            String path = uri.getEncodedPath();
            if (path == null) return baseUrl;

            return dns + path;
        } catch (Exception ignored) {
            return baseUrl;
        }
    }

    /**
     * All three steps share one try, so if one throws, the steps after it are skipped. The accent
     * colour goes to the toggle text.
     */
    private void applyTheme() {
        try {
            int c = ViewStyler.instance.getAccentColor(this);
            if (adBanner != null) {
                adBanner.setVisibility(View.GONE);
            }
            if (txtToggle != null) {
                txtToggle.setTextColor(c);
            }
            View line = findViewById(StringResIds.posterFrame);
            if (line != null) {
                line.setBackground(getDrawable(DrawableResIds.posterFrameBorder));
            }
        } catch (Exception ignored) {
        }
    }


}
