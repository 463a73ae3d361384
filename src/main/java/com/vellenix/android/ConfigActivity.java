/*
 * Builds a settings screen in code for touch and remote control: a header, a menu column and a
 * detail column share one content area, and only one of the two columns is visible at a time. Each
 * menu entry either opens a section, whose builder clears detailColumn and refills it with
 * headers, info boxes and rows, or runs an action directly. Panel lookups, server sync and
 * switching, and profile photo upload and deletion run on worker threads. Their results come back
 * through runOnUiThread and redraw a section only if the activity is still alive and that section
 * is still open. The fields inDetail, currentSection, focusedItem and serversLoading coordinate
 * these redraws and D-pad focus, and settings live in the "player" and "iptv" SharedPreferences
 * files.
 */
package com.vellenix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.concurrent.ThreadsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.math.MathKt;
import kotlin.text.StringsKt;

public final class ConfigActivity extends Activity {

    /**
     * View references created once in buildRootLayout. Section builders only replace the children
     * of detailColumn, so these references stay valid for the whole life of the activity.
     */
    private FrameLayout root, contentHost;
    private ScrollView menuScroll, detailScroll;
    private LinearLayout menuColumn, detailColumn;
    private TextView headerTitleView, headerSubtitleView, brandFooterView;
    private ImageButton headerBackButton;

    /**
     * prefs ("player") holds the playback, adult-lock and quality options. iptvPrefs ("iptv")
     * holds the catalog update and server keys, and clearAndLogout wipes it completely.
     */
    private SharedPreferences prefs;
    private SharedPreferences iptvPrefs;

    /**
     * firstMenuItem is the fallback focus target before any entry has been focused. focusedItem is
     * the last menu entry that gained focus or was opened, and it gets focus back when the detail
     * column closes.
     */
    private View firstMenuItem, focusedItem;
    /**
     * Background callbacks read inDetail and currentSection to tell whether the section they
     * belong to is still on screen. currentSection is "" while the menu shows and holds the
     * section title otherwise.
     */
    private boolean inDetail;
    private String currentSection = "";
    /**
     * Set once the footer label fails validation. After that the periodic check stops and Back
     * closes every activity in the task.
     */
    private boolean brandCheckDone;
    /**
     * Incremented for each server sync. A sync result is applied only if the id it captured still
     * equals this value, so an older response that arrives late is ignored.
     */
    private volatile int requestId;
    /**
     * Keeps server sync and switch operations from overlapping. It is set before the worker starts
     * and cleared on the UI thread when the result arrives; while it is set, server rows are built
     * disabled and row taps are ignored.
     */
    private volatile boolean serversLoading;
    /**
     * Resolved on first use and then cached. If the styler throws, the fixed blue rgb(47,123,255)
     * is used instead.
     */
    private final Lazy<Integer> accentColor = LazyKt.lazy(new Function0<Integer>() {
        @Override
        public Integer invoke() {
            try {
                return ViewStyler.instance.getFocusColor(ConfigActivity.this);
            } catch (Throwable th) {
                return Color.rgb(47, 123, 255);
            }
        }
    });
    /**
     * Subtitle of the "Servidores" menu entry, kept so worker results can refresh its summary
     * without rebuilding the menu. buildMenu resets it before adding entries.
     */
    private TextView serverSubtitleView;
    /**
     * Non-null only while the profile section is shown. showMenu, and showDetail for any other
     * title, set it to null so a late photo result does not draw into a view that is no longer
     * displayed.
     */
    private ImageView profilePhotoView;
    /**
     * Request code passed to the image picker; onActivityResult acts only on results with this
     * code.
     */
    private static final int IMAGE_PICK_REQUEST = 1001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Feature 1 is FEATURE_NO_TITLE. It must be requested before setContentView, which
        // buildRootLayout calls later.
        requestWindowFeature(1);
        // 8192 is FLAG_SECURE, which blocks screenshots and display on non-secure screens.
        getWindow().addFlags(8192);
        // setHideOverlayWindows exists only from API 31. The try keeps a failing call from
        // stopping onCreate.
        if (Build.VERSION.SDK_INT >= 31) {
            try {
                getWindow().setHideOverlayWindows(true);
            } catch (Throwable th) {
            }
        }
        // Lets content draw behind the system bars. The inset listener on shell in buildRootLayout
        // adds the bar sizes back as padding. The status bar is made transparent (0) and the
        // navigation bar opaque black (-16777216).
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        getWindow().setStatusBarColor(0);
        getWindow().setNavigationBarColor(-16777216);
        AppConfigKt.initialize(this);

        // In guest mode the method returns before any view is built, so root, menuColumn and the
        // other view fields stay null. onResume, onPause and onDestroy check root or menuColumn
        // for null before using them.
        if (GuestAccess.isGuestMode(this)) {
            GuestAccess.clearGuestMode(this, true);
            return;
        }

        this.prefs = getSharedPreferences("player", 0);
        this.iptvPrefs = getSharedPreferences("iptv", 0);
        // Writes the 24-hour default only when the key is missing, so an earlier choice of 48
        // survives restarts.
        if (!this.iptvPrefs.contains("db_auto_update_interval_hours")) {
            this.iptvPrefs.edit().putInt("db_auto_update_interval_hours", 24).apply();
        }
        buildRootLayout();
        if (root != null) {
            // Drops touches that arrive while another window covers this one.
            root.setFilterTouchesWhenObscured(true);
        }
        // A silent sync refreshes the stored account and the server subtitle, with no toast and no
        // section redraw.
        syncProfile(true);
    }

    private void buildRootLayout() {
        root = new FrameLayout(this);
        // Children of root stack in order: a faint background image, a dim layer at about 85%
        // black (alpha 0xd9), then shell on top.
        root.setBackgroundColor(Color.rgb(5, 8, 14));
        root.setFocusable(true);
        root.setFocusableInTouchMode(false);

        ImageView background = new ImageView(this);
        background.setScaleType(ImageView.ScaleType.CENTER_CROP);
        background.setAlpha(0.26f);
        background.setImageResource(R.drawable.background);
        root.addView(background, new FrameLayout.LayoutParams(-1, -1));

        View dim = new View(this);
        dim.setBackgroundColor(0xd9000000);
        root.addView(dim, new FrameLayout.LayoutParams(-1, -1));

        // Screens narrower than 720dp get smaller paddings, sizes and text. addMenuItem,
        // addMenuRow and addSectionHeader repeat this test rather than reading a stored value.
        boolean compact = getResources().getConfiguration().screenWidthDp < 720;
        int sidePad = compact ? 14 : 34;
        int topPad = compact ? 12 : 22;
        int bottomPad = compact ? 14 : 24;

        LinearLayout shell = new LinearLayout(this);
        shell.setOrientation(1);
        shell.setPadding(toDp(sidePad), toDp(topPad), toDp(sidePad), toDp(bottomPad));
        shell.setClipChildren(false);
        shell.setClipToPadding(false);
        root.addView(shell, new FrameLayout.LayoutParams(-1, -1));
        // Replaces the padding with the base padding plus the system bar and keyboard insets on
        // each side. At density 2, the top becomes toDp(12)=24px plus a 48px status bar, so 72px.
        // The insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(shell, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.ime());
            v.setPadding(toDp(sidePad) + bars.left, toDp(topPad) + bars.top, toDp(sidePad) + bars.right, toDp(bottomPad) + bars.bottom);
            return insets;
        });
        // Asks for an inset pass at once, so the padding is correct on first layout.
        ViewCompat.requestApplyInsets(shell);

        shell.addView(buildHeader(compact), new LinearLayout.LayoutParams(-1, toDp(compact ? 52 : 58)));

        contentHost = new FrameLayout(this);
        contentHost.setClipChildren(false);
        contentHost.setClipToPadding(false);
        // Content width is the screen width minus both side paddings, capped at 760dp (compact) or
        // 1080dp, then raised to at least 280dp. At density 3 on a 1080px compact screen:
        // 1080-84=996, below the 2280 cap and above the 840 floor, so 996px.
        int maxWidth = Math.min(getResources().getDisplayMetrics().widthPixels - toDp(sidePad * 2), toDp(compact ? 760 : 1080));
        maxWidth = Math.max(maxWidth, toDp(280));
        // Height 0 with weight 1 makes the content host fill the space left between the header and
        // the footer.
        LinearLayout.LayoutParams hostParams = new LinearLayout.LayoutParams(maxWidth, 0, 1f);
        hostParams.gravity = Gravity.CENTER_HORIZONTAL;
        hostParams.topMargin = toDp(compact ? 10 : 14);
        shell.addView(contentHost, hostParams);

        brandFooterView = new TextView(this);
        // The label comes from IntegrityCheck, and brandCheckTask keeps validating this same text.
        brandFooterView.setText(IntegrityCheck.getBrandLabel());
        brandFooterView.setTextColor(0x73ffffff);
        brandFooterView.setTextSize(compact ? 10f : 11f);
        brandFooterView.setGravity(Gravity.CENTER);
        brandFooterView.setIncludeFontPadding(false);
        brandFooterView.setClickable(false);
        brandFooterView.setLongClickable(false);
        brandFooterView.setFocusable(false);
        brandFooterView.setFilterTouchesWhenObscured(true);
        // 2 is IMPORTANT_FOR_ACCESSIBILITY_NO. Together with the disabled click and focus flags,
        // this keeps the footer out of both input and accessibility.
        brandFooterView.setImportantForAccessibility(2);
        brandFooterView.setPadding(0, toDp(compact ? 7 : 9), 0, 0);
        LinearLayout.LayoutParams footerParams = new LinearLayout.LayoutParams(maxWidth, toDp(compact ? 24 : 28));
        footerParams.gravity = Gravity.CENTER_HORIZONTAL;
        shell.addView(brandFooterView, footerParams);

        // menuScroll and detailScroll fill the same FrameLayout slot. showMenu and showDetail
        // switch their visibility, and detailScroll starts GONE.
        menuScroll = new ScrollView(this);
        menuScroll.setFillViewport(true);
        menuScroll.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        menuScroll.setVerticalScrollBarEnabled(false);
        menuScroll.setClipChildren(true);
        menuScroll.setClipToPadding(true);
        menuScroll.setPadding(toDp(8), toDp(8), toDp(8), toDp(8));
        menuScroll.setBackground(getPanelBackground());
        menuColumn = new LinearLayout(this);
        menuColumn.setOrientation(1);
        menuColumn.setPadding(toDp(4), toDp(4), toDp(4), toDp(4));
        menuColumn.setClipChildren(true);
        menuColumn.setClipToPadding(true);
        menuScroll.addView(menuColumn, new FrameLayout.LayoutParams(-1, -2));
        contentHost.addView(menuScroll, new FrameLayout.LayoutParams(-1, -1));

        detailScroll = new ScrollView(this);
        detailScroll.setFillViewport(true);
        detailScroll.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        detailScroll.setVerticalScrollBarEnabled(false);
        detailScroll.setClipChildren(true);
        detailScroll.setClipToPadding(true);
        // detailScroll can take focus so focusDetailScroll has a target when a section has no
        // focusable rows.
        detailScroll.setFocusable(true);
        detailScroll.setFocusableInTouchMode(false);
        detailScroll.setPadding(toDp(10), toDp(10), toDp(10), toDp(10));
        detailScroll.setBackground(getPanelBackground());
        detailScroll.setVisibility(View.GONE);
        detailColumn = new LinearLayout(this);
        detailColumn.setOrientation(1);
        detailColumn.setPadding(toDp(14), toDp(12), toDp(14), toDp(12));
        detailColumn.setClipChildren(true);
        detailColumn.setClipToPadding(true);
        detailScroll.addView(detailColumn, new FrameLayout.LayoutParams(-1, -2));
        contentHost.addView(detailScroll, new FrameLayout.LayoutParams(-1, -1));

        setContentView(root);
        // buildMenu must run after menuColumn exists and before focusedItem is seeded, because it
        // is the call that sets firstMenuItem.
        buildMenu();
        // Seeds the focus target so the first showMenu(true) focuses the top entry.
        focusedItem = firstMenuItem;
        showMenu(true);
    }

    private LinearLayout buildHeader(boolean compact) {
        LinearLayout header = new LinearLayout(this);
        header.setOrientation(0);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setClipChildren(false);
        header.setClipToPadding(false);

        headerBackButton = new ImageButton(this);
        headerBackButton.setImageResource(R.drawable.ic_arrow_back);
        headerBackButton.setColorFilter(Color.WHITE);
        // The header button uses the 22dp-corner variant of the item background.
        headerBackButton.setBackground(buildItemBackground(false, true));
        int buttonPad = toDp(10);
        headerBackButton.setPadding(buttonPad, buttonPad, buttonPad, buttonPad);
        headerBackButton.setFocusable(true);
        headerBackButton.setFocusableInTouchMode(false);
        headerBackButton.setContentDescription("Voltar");
        // Goes through handleBack, which does not check brandCheckDone. The button therefore
        // always closes the section or goes home, while hardware Back can close the whole task.
        headerBackButton.setOnClickListener(v -> handleBack());
        // A new drawable is built on every focus change, so focus shows as an accent border.
        headerBackButton.setOnFocusChangeListener((v, hasFocus) -> v.setBackground(buildItemBackground(hasFocus, true)));
        LinearLayout.LayoutParams backParams = new LinearLayout.LayoutParams(toDp(compact ? 42 : 46), toDp(compact ? 42 : 46));
        backParams.rightMargin = toDp(compact ? 10 : 14);
        header.addView(headerBackButton, backParams);

        LinearLayout textColumn = new LinearLayout(this);
        textColumn.setOrientation(1);
        headerTitleView = new TextView(this);
        headerTitleView.setText("Configurações");
        headerTitleView.setTextColor(Color.WHITE);
        headerTitleView.setTextSize(compact ? 20f : 24f);
        headerTitleView.setTypeface(Typeface.DEFAULT_BOLD);
        headerTitleView.setIncludeFontPadding(false);
        headerTitleView.setMaxLines(1);
        textColumn.addView(headerTitleView);
        headerSubtitleView = new TextView(this);
        headerSubtitleView.setText("Escolha uma opção para abrir");
        headerSubtitleView.setTextColor(0xbdeaf2ff);
        headerSubtitleView.setTextSize(compact ? 10.5f : 12.5f);
        headerSubtitleView.setIncludeFontPadding(false);
        headerSubtitleView.setMaxLines(1);
        textColumn.addView(headerSubtitleView);
        // The text column takes all width between the back button and the logo.
        header.addView(textColumn, new LinearLayout.LayoutParams(0, -2, 1f));

        ImageView logo = new ImageView(this);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setAdjustViewBounds(true);
        logo.setImageResource(R.drawable.app_logo);
        header.addView(logo, new LinearLayout.LayoutParams(toDp(compact ? 104 : 150), toDp(compact ? 40 : 48)));
        return header;
    }

    private void buildMenu() {
        // Clears the old entries and resets firstMenuItem and serverSubtitleView so addMenuItem
        // can set them again. The first entry added, "Perfil", becomes firstMenuItem.
        menuColumn.removeAllViews();
        firstMenuItem = null;
        serverSubtitleView = null;
        // The boolean chooses the flow. true switches to the detail column before running the
        // action; false runs the action with the menu still showing, as Downloads and "Sair da
        // conta" do.
        addMenuItem("Perfil", "Conta, foto e vencimento", R.drawable.ic_user, true, () -> showProfileSection());
        addMenuItem("Adultos", "Bloqueio e senha", R.drawable.ic_adult, true, () -> showAdultSection());
        addMenuItem("Tipo do Player", "Qualidade e reprodução", R.drawable.ic_player, true, () -> showPlayerSection());
        addMenuItem("Downloads", "Assistir e apagar baixados", R.drawable.ic_download, false, () -> startActivity(new Intent(this, DownloadsActivity.class)));
        // The summary is computed once here. Later changes reach the screen through
        // serverSubtitleView.
        addMenuItem("Servidores", getServerSummary(), R.drawable.ic_server, true, () -> showServers(true));
        addMenuItem("Tema", "Automático ou visual manual", R.drawable.ic_theme, true, () -> showThemeSection());
        addMenuItem("Limpar cache", "Remove caches pesados", R.drawable.ic_clear_cache, true, () -> clearCache());
        addMenuItem("Atualizar lista", "Agora ou automático 24h/48h", R.drawable.ic_catalog_update, true, () -> showUpdateSection());
        addMenuItem("Sobre", "Versão e informações", R.drawable.ic_about, true, () -> showAppInfo());
        addMenuItem("Sair da conta", "Voltar para o login", R.drawable.ic_logout, false, () -> confirmLogout());
    }

    private void showMenu(boolean focusSelected) {
        // Leaving a section resets inDetail and currentSection, so any pending worker result that
        // checks them will not redraw a section.
        inDetail = false;
        currentSection = "";
        profilePhotoView = null;
        detailScroll.setVisibility(View.GONE);
        menuScroll.setVisibility(View.VISIBLE);
        headerTitleView.setText("Configurações");
        headerSubtitleView.setText("Escolha uma opção para abrir");
        headerBackButton.setContentDescription("Voltar para início");
        if (focusSelected) {
            // Focus goes to focusedItem, else firstMenuItem, else menuScroll. Posting waits until
            // the visibility change has been laid out, so the focus request lands on a visible
            // view.
            View target = focusedItem != null ? focusedItem : (firstMenuItem != null ? firstMenuItem : menuScroll);
            menuScroll.post(() -> {
                target.requestFocus();
                if (target != menuScroll) {
                    scrollMenuTo(target);
                }
            });
        }
    }

    private void showDetail(String title) {
        inDetail = true;
        currentSection = title;
        // The photo view is kept only for "Perfil". showProfileSection then builds a new one and
        // stores it here.
        if (!"Perfil".equals(title)) {
            profilePhotoView = null;
        }
        menuScroll.setVisibility(View.GONE);
        detailScroll.setVisibility(View.VISIBLE);
        // Resets the scroll to the top, because detailScroll is reused and would otherwise keep
        // the previous section's offset.
        detailScroll.scrollTo(0, 0);
        headerTitleView.setText(title);
        headerSubtitleView.setText("Pressione Voltar para retornar às opções");
        headerBackButton.setContentDescription("Voltar para opções");
    }

    private void focusDetailScroll() {
        // Posted so it runs after the section builder has filled detailColumn. It focuses the
        // first focusable, enabled, visible view, or detailScroll when there is none.
        detailScroll.post(() -> {
            View target = findFocusableChild(detailColumn);
            if (target == null) {
                target = detailScroll;
            }
            target.requestFocus();
            if (target != detailScroll) {
                scrollDetailTo(target);
            }
        });
    }

    /**
     * Depth-first, pre-order search. A focusable group is returned before its own children are
     * checked. An empty group or one with no match returns null, and disabled server rows are
     * skipped.
     */
    private View findFocusableChild(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child.getVisibility() == View.VISIBLE && child.isFocusable() && child.isEnabled()) {
                return child;
            }
            if (child instanceof ViewGroup) {
                View nested = findFocusableChild((ViewGroup) child);
                if (nested != null) {
                    return nested;
                }
            }
        }
        return null;
    }

    /**
     * Builds one menu entry (icon, two-line text, right chevron). The first entry built becomes
     * firstMenuItem, and the "Servidores" subtitle view is kept for later updates.
     */
    private void addMenuItem(String title, String subtitle, int iconRes, boolean openDetail, Runnable action) {
        boolean compact = getResources().getConfiguration().screenWidthDp < 720;
        LinearLayout item = new LinearLayout(this);
        item.setId(View.generateViewId());
        item.setOrientation(0);
        item.setGravity(Gravity.CENTER_VERTICAL);
        int pad = compact ? 10 : 13;
        item.setPadding(toDp(pad), toDp(8), toDp(pad), toDp(8));
        item.setBackground(buildItemBackground(false, false));
        item.setFocusable(true);
        item.setFocusableInTouchMode(false);
        // Clicks and keys both go through openMenuItem, so touch and remote take the same path.
        item.setOnClickListener(v -> openMenuItem(item, title, openDetail, action));
        item.setOnKeyListener((v, keyCode, event) -> {
            // Center and Enter are consumed on both down and up but act only on up, so one press
            // opens the entry exactly once. DPAD_RIGHT acts on down. Other keys stay unconsumed so
            // up/down focus movement keeps working.
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    openMenuItem(item, title, openDetail, action);
                }
                return true;
            }
            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                openMenuItem(item, title, openDetail, action);
                return true;
            }
            return false;
        });
        // Tracks the focused entry in focusedItem (restored by showMenu) and keeps it centred in
        // the menu scroll.
        item.setOnFocusChangeListener((v, hasFocus) -> {
            v.setBackground(buildItemBackground(hasFocus, false));
            if (hasFocus) {
                focusedItem = v;
                scrollMenuTo(v);
            }
        });
        if (firstMenuItem == null) {
            firstMenuItem = item;
        }

        ImageView icon = new ImageView(this);
        icon.setImageResource(iconRes);
        icon.setColorFilter(Color.WHITE);
        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(toDp(compact ? 29 : 34), toDp(compact ? 29 : 34));
        iconParams.rightMargin = toDp(compact ? 9 : 12);
        item.addView(icon, iconParams);

        LinearLayout text = new LinearLayout(this);
        text.setOrientation(1);
        TextView titleView = new TextView(this);
        titleView.setText(title);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(compact ? 13.5f : 15.5f);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setIncludeFontPadding(false);
        titleView.setMaxLines(1);
        text.addView(titleView);
        TextView subtitleView = new TextView(this);
        subtitleView.setText(subtitle);
        subtitleView.setTextColor(0xa8ffffff);
        subtitleView.setTextSize(compact ? 9.8f : 11.5f);
        subtitleView.setMaxLines(1);
        subtitleView.setIncludeFontPadding(false);
        // The entry is found by its title text; this is how serverSubtitleView gets set.
        if ("Servidores".equals(title)) {
            serverSubtitleView = subtitleView;
        }
        text.addView(subtitleView);
        item.addView(text, new LinearLayout.LayoutParams(0, -2, 1f));

        ImageView arrow = new ImageView(this);
        arrow.setImageResource(R.drawable.ic_chevron_down);
        // The down chevron turned -90° points right.
        arrow.setRotation(-90f);
        arrow.setColorFilter(0xccffffff);
        arrow.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams(toDp(compact ? 17 : 20), toDp(compact ? 17 : 20));
        arrowParams.leftMargin = toDp(10);
        item.addView(arrow, arrowParams);

        LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(-1, toDp(compact ? 58 : 66));
        itemParams.bottomMargin = toDp(8);
        menuColumn.addView(item, itemParams);
    }

    /**
     * Builds a detail row as a single TextView, with the title and subtitle joined by a newline.
     * Unlike menu entries, rows do not change focusedItem.
     */
    private void addMenuRow(String title, String subtitle, Runnable action) {
        boolean compact = getResources().getConfiguration().screenWidthDp < 720;
        TextView row = new TextView(this);
        row.setId(View.generateViewId());
        row.setText(title + "\n" + subtitle);
        row.setTextColor(Color.WHITE);
        row.setTextSize(compact ? 13.5f : 15f);
        row.setTypeface(Typeface.DEFAULT_BOLD);
        row.setLineSpacing(toDp(3), 1f);
        row.setPadding(toDp(18), toDp(12), toDp(18), toDp(12));
        row.setBackground(buildItemBackground(false, false));
        row.setFocusable(true);
        row.setFocusableInTouchMode(false);
        row.setOnClickListener(v -> action.run());
        row.setOnKeyListener((v, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    action.run();
                }
                return true;
            }
            // DPAD_LEFT leaves the section for the menu. This acts on key down, the same way
            // DPAD_RIGHT opens an entry from the menu.
            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                returnFocusToMenu();
                return true;
            }
            return false;
        });
        row.setOnFocusChangeListener((v, hasFocus) -> {
            v.setBackground(buildItemBackground(hasFocus, false));
            if (hasFocus) {
                scrollDetailTo(v);
            }
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, toDp(compact ? 62 : 68));
        params.bottomMargin = toDp(10);
        detailColumn.addView(row, params);
    }

    private void returnFocusToMenu() {
        // From a section this goes through showMenu(true), which also resets the section state.
        // From the menu it only moves focus back, using the same fallback chain as showMenu.
        if (inDetail) {
            showMenu(true);
            return;
        }
        View target = focusedItem != null ? focusedItem : (firstMenuItem != null ? firstMenuItem : menuScroll);
        menuScroll.post(() -> {
            target.requestFocus();
            if (target != menuScroll) {
                scrollMenuTo(target);
            }
        });
    }

    /**
     * The order matters. showDetail sets inDetail and currentSection before the action runs, so
     * the builder and any worker it starts see the new section. focusDetailScroll is posted after
     * the action, once the rows exist.
     */
    private void openMenuItem(View item, String title, boolean openDetail, Runnable action) {
        focusedItem = item;
        if (openDetail) {
            showDetail(title);
        }
        action.run();
        if (openDetail) {
            focusDetailScroll();
        }
    }

    /**
     * Centres the item in the viewport: scrollY = top - (viewport - item)/2, clamped at 0. With
     * top 600, viewport 800 and item 132, scrollY = 600 - 334 = 266. Posted so the sizes come from
     * a finished layout.
     */
    private void scrollMenuTo(View item) {
        if (menuScroll == null) {
            return;
        }
        menuScroll.post(() -> {
            int top = item.getTop();
            int scrollY = top - ((menuScroll.getHeight() - item.getHeight()) / 2);
            menuScroll.smoothScrollTo(0, Math.max(scrollY, 0));
        });
    }

    /**
     * Same centring as scrollMenuTo, applied to detailScroll and its rows.
     */
    private void scrollDetailTo(View item) {
        if (detailScroll == null) {
            return;
        }
        detailScroll.post(() -> {
            int top = item.getTop();
            int scrollY = top - ((detailScroll.getHeight() - item.getHeight()) / 2);
            detailScroll.smoothScrollTo(0, Math.max(scrollY, 0));
        });
    }

    private void showProfileSection() {
        detailColumn.removeAllViews();
        addSectionHeader("Perfil", "Dados locais da conta e informações sincronizadas com o painel.");
        // The stored user map is read on the UI thread and may be null. Each field read below
        // falls back to "" in that case.
        Map<String, String> user = new UserRepository(this).getUser();
        profilePhotoView = new ImageView(this);
        profilePhotoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // A 50dp corner on a 96dp view draws a circle. With clip-to-outline, the photo is cut to
        // that circle.
        profilePhotoView.setBackground(buildRoundedDrawable(0x241d5cff, getAccentColor(), 2, 50));
        profilePhotoView.setClipToOutline(true);
        profilePhotoView.setPadding(toDp(3), toDp(3), toDp(3), toDp(3));
        profilePhotoView.setFocusable(true);
        profilePhotoView.setFocusableInTouchMode(false);
        profilePhotoView.setContentDescription("Foto do perfil");
        profilePhotoView.setOnClickListener(v -> openImagePicker());
        profilePhotoView.setOnKeyListener((v, keyCode, event) -> {
            // Center and Enter act only on key up here, and the matching key down is not consumed.
            if (event.getAction() == KeyEvent.ACTION_UP && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)) {
                openImagePicker();
                return true;
            }
            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                returnFocusToMenu();
                return true;
            }
            return false;
        });
        profilePhotoView.setOnFocusChangeListener((v, hasFocus) -> v.setBackground(buildRoundedDrawable(hasFocus ? 0x44327bff : 0x241d5cff, hasFocus ? getAccentColor() : 0x5579a7ff, hasFocus ? 3 : 2, 50)));
        loadProfilePhoto(profilePhotoView);
        LinearLayout.LayoutParams photoParams = new LinearLayout.LayoutParams(toDp(96), toDp(96));
        photoParams.gravity = Gravity.CENTER_HORIZONTAL;
        photoParams.bottomMargin = toDp(14);
        detailColumn.addView(profilePhotoView, photoParams);
        String expiry = getExpiryText();
        // If the user has no stored "mac", the device id is used instead. loadProfilePhoto,
        // deleteProfilePhoto, onActivityResult and syncProfile do the same lookup, so they all
        // address the same profile.
        String mac = user != null && user.get("mac") != null ? user.get("mac") : "";
        if (StringsKt.isBlank(mac)) {
            mac = DeviceIdentifier.getDeviceId(this);
        }
        addInfoText("Vencimento: " + expiry + "\nMAC: " + mac);
        String userName = user != null && user.get("nome_cliente") != null ? user.get("nome_cliente") : "";
        // Each row shows the stored value, or a prompt when it is blank. Tapping opens the edit
        // dialog for that field.
        addMenuRow("Nome", StringsKt.isBlank(userName) ? "Toque para informar" : userName, () -> showEditProfileDialog(false));
        String whatsapp = user != null && user.get("whatsapp") != null ? user.get("whatsapp") : "";
        addMenuRow("WhatsApp", StringsKt.isBlank(whatsapp) ? "Toque para informar" : whatsapp, () -> showEditProfileDialog(true));
        addMenuRow("Alterar foto", "Escolher uma imagem JPG, PNG ou WEBP", this::openImagePicker);
        addMenuRow("Apagar foto", "Remover a imagem do celular, TV e painel", this::deleteProfilePhoto);
        addMenuRow("Atualizar perfil", "Buscar novamente os dados no painel", () -> syncProfile(false));
    }

    /**
     * Picks the photo source. A remote URL comes first, with the local cached file as a thumbnail
     * while it loads, or the user icon on error when there is no local file. Next comes the local
     * file alone. Otherwise a white-tinted icon with wide padding is shown.
     */
    private void loadProfilePhoto(ImageView imageView) {
        Map<String, String> user = new UserRepository(getApplicationContext()).getUser();
        String mac = user != null && user.get("mac") != null ? user.get("mac") : "";
        if (StringsKt.isBlank(mac)) {
            mac = DeviceIdentifier.getDeviceId(getApplicationContext());
        }
        ProfileImageCache cache = ProfileImageCache.INSTANCE;
        String profileUrl = cache.getImageUrl(this, mac);
        File localFile = cache.getProfileImage(this, mac);
        // Resets the tint and padding, because the icon branch sets a white filter and 24dp
        // padding, and the same view is reused after an upload.
        imageView.setColorFilter(null);
        imageView.setPadding(toDp(3), toDp(3), toDp(3), toDp(3));
        if (!StringsKt.isBlank(profileUrl)) {
            RequestBuilder<Drawable> request = Glide.with(this).load(profileUrl).clone().placeholder(R.drawable.ic_user);
            if (localFile != null) {
                request.thumbnail(Glide.with(this).load(localFile).clone()).into(imageView);
            } else {
                request.error(R.drawable.ic_user).into(imageView);
            }
        } else if (localFile != null) {
            Glide.with(this).load(localFile).clone().placeholder(R.drawable.ic_user).into(imageView);
        } else {
            imageView.setImageResource(R.drawable.ic_user);
            imageView.setColorFilter(Color.WHITE);
            imageView.setPadding(toDp(24), toDp(24), toDp(24), toDp(24));
        }
    }

    private void openImagePicker() {
        // Lets the user pick any openable image. The result arrives in onActivityResult under
        // IMAGE_PICK_REQUEST.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        startActivityForResult(intent, IMAGE_PICK_REQUEST);
    }

    private void deleteProfilePhoto() {
        // Arguments are start, non-daemon, no class loader, thread name, and a priority of -1,
        // which leaves the default priority.
        ThreadsKt.thread(true, false, null, "profile-photo-delete", -1, new Function0<Unit>() {
            @Override
            public Unit invoke() {
                Map<String, String> user = new UserRepository(getApplicationContext()).getUser();
                String mac = user != null && user.get("mac") != null ? user.get("mac") : "";
                if (StringsKt.isBlank(mac)) {
                    mac = DeviceIdentifier.getDeviceId(getApplicationContext());
                }
                // Calls updateProfile with no file and true, keeping the stored name and WhatsApp.
                // A non-null profile counts as success and the local cache entry is then removed;
                // null shows the pending message instead.
                ProfileImageCache.Profile profile = ProfileImageCache.INSTANCE.updateProfile(getApplicationContext(), mac, user != null ? user.get("nome_cliente") : null, user != null ? user.get("whatsapp") : null, null, true);
                if (profile != null) {
                    ProfileImageCache.INSTANCE.removeProfile(getApplicationContext(), mac);
                }
                runOnUiThread(() -> {
                    Toast.makeText(ConfigActivity.this, profile != null ? "Foto apagada na TV, celular e painel" : "Exclusão pendente; será tentada novamente quando houver conexão", Toast.LENGTH_LONG).show();
                    // Redraws only if the user is still on "Perfil". Otherwise the toast alone
                    // reports the result.
                    if (inDetail && "Perfil".equals(currentSection)) {
                        showProfileSection();
                    }
                });
                return Unit.INSTANCE;
            }
        });
    }

    private void showEditProfileDialog(boolean whatsapp) {
        Map<String, String> user = new UserRepository(this).getUser();
        // The user map is read when the dialog opens. Save sends this snapshot together with the
        // edited field.
        String old = whatsapp ? (user != null && user.get("whatsapp") != null ? user.get("whatsapp") : "") : (user != null && user.get("nome_cliente") != null ? user.get("nome_cliente") : "");
        EditText input = new EditText(this);
        input.setText(old);
        input.setHint(whatsapp ? "WhatsApp" : "Nome");
        input.setSelection(input.getText() != null ? input.getText().length() : 0);
        input.setTextColor(Color.WHITE);
        input.setHintTextColor(0x88ffffff);
        input.setInputType(whatsapp ? InputType.TYPE_CLASS_PHONE : InputType.TYPE_CLASS_TEXT);
        input.setPadding(toDp(14), toDp(10), toDp(14), toDp(10));
        FrameLayout container = new FrameLayout(this);
        container.setPadding(toDp(18), toDp(10), toDp(18), 0);
        container.addView(input);
        new AlertDialog.Builder(this)
                .setTitle(whatsapp ? "Editar WhatsApp" : "Editar nome")
                .setView(container)
                .setNegativeButton("Cancelar", null)
                .setPositiveButton("Salvar", (dialog, which) -> {
                    // The trimmed input replaces one field and the other keeps its snapshot value.
                    // A blank entry is sent as "" and is not rejected.
                    String value = input.getText() != null ? StringsKt.trim((CharSequence) input.getText().toString()).toString() : "";
                    String currentName = whatsapp ? (user != null && user.get("nome_cliente") != null ? user.get("nome_cliente") : "") : value;
                    String currentWhatsapp = whatsapp ? value : (user != null && user.get("whatsapp") != null ? user.get("whatsapp") : "");
                    // Saving runs on a new thread named "profile-save".
                    ThreadsKt.thread(true, false, null, "profile-save", -1, new ProfileSaveTask(user, this, currentName, currentWhatsapp));
                })
                .show();
    }

    private void showThemeSection() {
        detailColumn.removeAllViews();
        ThemePrefs themePrefs = ThemePrefs.INSTANCE;
        // A theme row is marked selected only in manual mode and when its name matches the stored
        // theme name.
        boolean autoMode = themePrefs.getMode(this) == ThemePrefs.ThemeMode.AUTO;
        String selectedName = themePrefs.getThemeName(this);
        addSectionHeader("Tema", "Escolha se a tela inicial segue o tema do painel ou um tema local.");
        // Flipping the toggle switches between AUTO and MANUAL and rebuilds the section so labels
        // and selection reflect the new mode.
        addToggleRow("Tema automático da API: " + (autoMode ? "Ativado" : "Desativado"), "Quando ativo, o painel controla cores e estilo.", autoMode, enabled -> {
            ThemePrefs.INSTANCE.setMode(this, enabled ? ThemePrefs.ThemeMode.AUTO : ThemePrefs.ThemeMode.MANUAL);
            showThemeSection();
            return Unit.INSTANCE;
        });
        for (Pair<String, String> theme : Arrays.asList(
                TuplesKt.to("classic", "Clássico"),
                TuplesKt.to("premium", "Premium roxo"),
                TuplesKt.to("premium_2", "Premium azul"),
                TuplesKt.to("premium_3", "Premium dourado"),
                TuplesKt.to("web", "Web turquesa"))) {
            String name = theme.component1();
            String label = theme.component2();
            boolean selected = !autoMode && Objects.equals(selectedName, name);
            // Choosing a theme also forces MANUAL mode, so it takes effect even if automatic mode
            // was on.
            addMenuRow(label, selected ? "Selecionado" : "Usar este tema", () -> {
                ThemePrefs prefsForTheme = ThemePrefs.INSTANCE;
                prefsForTheme.setMode(this, ThemePrefs.ThemeMode.MANUAL);
                prefsForTheme.setThemeName(this, name);
                Toast.makeText(this, label + " selecionado", Toast.LENGTH_SHORT).show();
                showThemeSection();
            });
        }
    }

    private void showServers(boolean refreshFromApi) {
        detailColumn.removeAllViews();
        ServerRepository repository = ServerRepository.INSTANCE;
        List<ServerRepository.Server> servers = repository.getServers(this);
        ServerRepository.Server active = repository.getActiveServer(this);
        // Shows the active server, a sync row and one row per stored server. Rows come from local
        // storage, and the optional delayed sync refreshes them from the panel.
        addSectionHeader("Multisservidor", "Escolha qual servidor será usado pelo aplicativo. Ao trocar, o catálogo anterior é limpo e os dados do novo servidor são atualizados.");
        if (active != null) {
            String activeName = active.getName();
            addInfoText("Em uso agora: " + (StringsKt.isBlank(activeName) ? "Servidor" : activeName));
        } else {
            addInfoText("Nenhum servidor ativo foi encontrado. Atualize a lista para sincronizar com o painel.");
        }
        // The label reflects the loading state at build time. The action does nothing while a sync
        // or switch is running.
        addMenuRow(serversLoading ? "Atualizando servidor..." : "Atualizar servidores", "Sincronizar a lista liberada no painel", () -> {
            if (!serversLoading) {
                syncServers(true);
            }
        });
        if (servers.isEmpty()) {
            addInfoText("Nenhum servidor foi liberado para este aparelho no painel.");
        } else {
            int index = 0;
            for (ServerRepository.Server server : servers) {
                int currentIndex = index++;
                // A row is marked selected when its id equals the active server's id.
                boolean selected = Objects.equals(server.getId(), active != null ? active.getId() : null);
                // The PRINCIPAL badge goes on servers the repository flags as active, and always
                // on the first entry in the list.
                addServerRow(server, selected, server.isActive() || currentIndex == 0);
            }
        }
        // Opening from the menu passes true, which schedules a quiet sync 250ms later. The redraws
        // after a sync or switch pass false, so they do not start another one.
        if (refreshFromApi && !serversLoading) {
            detailColumn.postDelayed(() -> syncServers(false), 250);
        }
    }

    private void showUpdateSection() {
        detailColumn.removeAllViews();
        int interval = iptvPrefs.getInt("db_auto_update_interval_hours", 24);
        // Any stored value other than 48 is shown as 24, matching what applyAutoUpdateInterval
        // writes.
        if (interval != 48) {
            interval = 24;
        }
        addSectionHeader("Atualizar lista", "Atualize agora ou escolha o intervalo automático.");
        addInfoText("A atualização usa o servidor ativo e grava o catálogo em cache local para abrir as telas mais rápido.");
        addMenuRow("Atualizar agora", "Força a atualização da lista imediatamente", this::startCatalogUpdate);
        for (int hours : Arrays.asList(24, 48)) {
            boolean selected = interval == hours;
            addMenuRow("Automático a cada " + hours + " horas", selected ? "Selecionado" : "Selecionar", () -> applyAutoUpdateInterval(hours));
        }
    }

    private void startCatalogUpdate() {
        ServerRepository.Server active = ServerRepository.INSTANCE.getActiveServer(this);
        // The server generation and namespace saved in iptvPrefs travel with the refresh request.
        // A null or blank namespace becomes "default".
        long generation = iptvPrefs.getLong("server_generation", 0L);
        String namespace = iptvPrefs.getString("active_server_namespace", "default");
        if (namespace == null) {
            namespace = "";
        }
        if (StringsKt.isBlank(namespace)) {
            namespace = "default";
        }
        // refreshCatalog reports whether the refresh started. The section is then replaced with a
        // status view that offers a way back to the interval options.
        boolean started = M3UCacheService.Companion.refreshCatalog(this, true, new LocalSyncAction(generation, namespace, active));
        detailColumn.removeAllViews();
        addSectionHeader("Atualizar lista", started ? "Atualização iniciada em segundo plano." : "A atualização não iniciou agora.");
        addInfoText("Você pode voltar para a tela inicial enquanto o aplicativo atualiza o cache local.");
        addMenuRow("Voltar às opções", "Configurar atualização automática", this::showUpdateSection);
    }

    private void applyAutoUpdateInterval(int hours) {
        // Normalizes the value so only 24 or 48 is stored.
        int normalized = hours == 48 ? 48 : 24;
        // Clears the due flag and removes the stored alarm time together with the new interval, so
        // no schedule from the old interval is left.
        iptvPrefs.edit()
                .putInt("db_auto_update_interval_hours", normalized)
                .putBoolean("db_auto_update_due", false)
                .remove("db_auto_update_alarm_at")
                .apply();
        Toast.makeText(this, "Atualização automática: " + normalized + "h", Toast.LENGTH_SHORT).show();
        showUpdateSection();
    }

    /**
     * Builds one server row. Its selected state and main badge are fixed at build time and refresh
     * only when showServers rebuilds the list.
     */
    private void addServerRow(ServerRepository.Server server, boolean selected, boolean main) {
        LinearLayout row = new LinearLayout(this);
        row.setId(View.generateViewId());
        // The server id is stored as the tag so scrollToDetailTag can focus this row after a
        // redraw.
        row.setTag(server.getId());
        row.setOrientation(0);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(toDp(16), toDp(12), toDp(16), toDp(12));
        row.setBackground(buildRowBackground(false, selected));
        row.setFocusable(true);
        row.setFocusableInTouchMode(false);
        // While loading, rows are built disabled, so findFocusableChild skips them and clicks do
        // not reach the listener.
        row.setEnabled(!serversLoading);
        row.setOnClickListener(v -> confirmSwitchServer(server, selected));
        row.setOnKeyListener((v, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    confirmSwitchServer(server, selected);
                }
                return true;
            }
            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                returnFocusToMenu();
                return true;
            }
            return false;
        });
        row.setOnFocusChangeListener((v, hasFocus) -> {
            v.setBackground(buildRowBackground(hasFocus, selected));
            if (hasFocus) {
                scrollDetailTo(v);
            }
        });

        FrameLayout iconWrap = new FrameLayout(this);
        iconWrap.setBackground(buildRoundedDrawable(selected ? 0x44327bff : 0x241d5cff, selected ? getAccentColor() : 0x3379a7ff, selected ? 2 : 1, 16));
        ImageView icon = new ImageView(this);
        icon.setImageResource(R.drawable.ic_server);
        icon.setColorFilter(selected ? Color.WHITE : 0xd9ffffff);
        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        icon.setPadding(toDp(11), toDp(11), toDp(11), toDp(11));
        iconWrap.addView(icon, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(toDp(50), toDp(50));
        iconParams.rightMargin = toDp(14);
        row.addView(iconWrap, iconParams);

        LinearLayout texts = new LinearLayout(this);
        texts.setOrientation(1);
        texts.setGravity(Gravity.CENTER_VERTICAL);
        TextView name = new TextView(this);
        StringBuilder nameBuilder = new StringBuilder();
        String serverName = server.getName();
        nameBuilder.append(StringsKt.isBlank(serverName) ? "Servidor" : serverName);
        if (main) {
            nameBuilder.append("  •  PRINCIPAL");
        }
        name.setText(nameBuilder.toString());
        name.setTextColor(Color.WHITE);
        name.setTextSize(16f);
        name.setTypeface(Typeface.DEFAULT_BOLD);
        name.setIncludeFontPadding(false);
        name.setMaxLines(1);
        texts.addView(name);
        row.addView(texts, new LinearLayout.LayoutParams(0, -2, 1f));

        TextView state = new TextView(this);
        state.setText(selected ? "ATIVO" : "CONECTAR");
        state.setTextColor(Color.WHITE);
        state.setTextSize(11.5f);
        state.setTypeface(Typeface.DEFAULT_BOLD);
        state.setGravity(Gravity.CENTER);
        state.setPadding(toDp(12), toDp(7), toDp(12), toDp(7));
        state.setBackground(buildRoundedDrawable(selected ? 0xe6327bff : 0x271d5cff, selected ? getAccentColor() : 0x5579a7ff, 1, 16));
        LinearLayout.LayoutParams stateParams = new LinearLayout.LayoutParams(-2, -2);
        stateParams.leftMargin = toDp(14);
        row.addView(state, stateParams);

        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, toDp(72));
        rowParams.bottomMargin = toDp(10);
        detailColumn.addView(row, rowParams);
    }

    private void confirmSwitchServer(ServerRepository.Server server, boolean active) {
        // Taps are ignored while a sync or switch runs. The active server only gets a toast, with
        // no dialog.
        if (serversLoading) {
            return;
        }
        if (active) {
            Toast.makeText(this, server.getName() + " já está em uso.", Toast.LENGTH_SHORT).show();
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("Trocar servidor")
                .setMessage("Conectar em " + server.getName() + "?\n\nO catálogo do servidor anterior será limpo para evitar mistura de dados.")
                .setNegativeButton("Cancelar", null)
                .setPositiveButton("Conectar", (dialog, which) -> switchServer(server))
                .show();
    }

    /**
     * Sets serversLoading and shows a placeholder, then switches on a worker. Passing true means
     * clearing is requested, and the result reports whether the catalog was cleared.
     */
    private void switchServer(ServerRepository.Server server) {
        if (serversLoading) {
            return;
        }
        serversLoading = true;
        showMessage("Conectando em " + server.getName() + "...", "Limpando o catálogo anterior e preparando o novo servidor.");
        ThreadsKt.thread(true, false, null, "config-switch-server", -1, new Function0<Unit>() {
            @Override
            public Unit invoke() {
                ServerRepository.SwitchResult result;
                try {
                    result = ServerRepository.INSTANCE.switchServer(getApplicationContext(), server, true);
                } catch (Throwable th) {
                    // Any exception becomes a null result, which the UI reports as a failed
                    // switch.
                    result = null;
                }
                ServerRepository.SwitchResult switchResult = result;
                runOnUiThread(() -> {
                    // When the activity is finishing or destroyed, nothing is touched,
                    // serversLoading included.
                    if (!isFinishing() && !isDestroyed()) {
                        serversLoading = false;
                        if (switchResult == null) {
                            Toast.makeText(ConfigActivity.this, "Não foi possível trocar o servidor.", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(ConfigActivity.this,
                                    switchResult.isCatalogCleared() ? "Servidor alterado. O catálogo anterior foi limpo e o novo está sendo carregado." : "Servidor alterado. Atualizando o catálogo...",
                                    Toast.LENGTH_LONG).show();
                        }
                        if (serverSubtitleView != null) {
                            serverSubtitleView.setText(getServerSummary());
                        }
                        // The section is redrawn only if the user is still on Servidores.
                        // showDetail runs again to reset the header and scroll, and focus then
                        // moves to the new server's row by its tag.
                        if (inDetail && "Servidores".equals(currentSection)) {
                            showDetail("Servidores");
                            showServers(false);
                            scrollToDetailTag(server.getId());
                        }
                    }
                });
                return Unit.INSTANCE;
            }
        });
    }

    /**
     * Each call gets a new requestId and records the section it started from. serversLoading
     * blocks a second concurrent sync.
     */
    private void syncServers(boolean showLoading) {
        if (serversLoading) {
            return;
        }
        requestId++;
        int currentRequest = requestId;
        String currentSectionAtStart = currentSection;
        serversLoading = true;
        if (showLoading) {
            showMessage("Sincronizando servidores...", "Buscando no painel todas as opções liberadas para este aparelho.");
        }
        ThreadsKt.thread(true, false, null, "config-load-servers", -1, new Function0<Unit>() {
            @Override
            public Unit invoke() {
                PanelApi.PanelStatus result;
                try {
                    Map<String, String> user = new UserRepository(getApplicationContext()).getUser();
                    String idValue = user != null ? user.get("mac") : null;
                    // The id is the stored "mac" trimmed, or the device id when that is blank.
                    // With no id at all, the panel is not called and the result is treated as
                    // unreachable.
                    String deviceId = StringsKt.trim((CharSequence) (idValue == null ? "" : idValue)).toString();
                    if (StringsKt.isBlank(deviceId)) {
                        deviceId = DeviceIdentifier.getDeviceId(getApplicationContext());
                    }
                    result = StringsKt.isBlank(deviceId) ? null : PanelApi.instance.lookupBest(getApplicationContext(), deviceId);
                } catch (Throwable th) {
                    result = null;
                }
                PanelApi.PanelStatus pr = result;

                if (pr != null && "ok".equals(pr.getStatus())) {
                    List<ServerRepository.Server> list;
                    // A legacy single-server entry is built only when dns, username and password
                    // are all non-blank. Its id comes from the credentials, so the same ones
                    // always give the same id.
                    if (!StringsKt.isBlank(pr.getDns())
                            && !StringsKt.isBlank(pr.getUsername())
                            && !StringsKt.isBlank(pr.getPassword())) {
                        list = Collections.singletonList(
                                ServerRepository.INSTANCE.legacyServer(pr.getDns(), pr.getUsername(), pr.getPassword()));
                    } else {
                        list = Collections.emptyList();
                    }
                    // A non-empty server list from the panel replaces the single entry built
                    // above. When both are empty, nothing is saved, so stored servers are never
                    // overwritten by an empty list.
                    if (!pr.getServers().isEmpty()) {
                        list = pr.getServers();
                    }
                    if (!list.isEmpty()) {
                        try {
                            ServerRepository.INSTANCE.saveServers(getApplicationContext(), list);
                        } catch (Throwable th) {
                        }
                    }
                }
                runOnUiThread(() -> {
                    // The result is applied only while the activity lives and this is still the
                    // latest request. A stale result leaves serversLoading untouched for the newer
                    // request to clear.
                    if (!isFinishing() && !isDestroyed() && currentRequest == requestId) {
                        serversLoading = false;
                        // Toasts appear only for user-started syncs. They report, in order: no
                        // response, a non-ok status, an ok status with no stored servers, or the
                        // number of stored servers.
                        if (showLoading) {
                            if (pr == null) {
                                Toast.makeText(ConfigActivity.this, "Não foi possível acessar o painel agora.", Toast.LENGTH_LONG).show();
                            } else if (!"ok".equals(pr.getStatus())) {
                                Toast.makeText(ConfigActivity.this, "O painel não retornou uma conta ativa para este aparelho.", Toast.LENGTH_LONG).show();
                            } else if (ServerRepository.INSTANCE.getServers(ConfigActivity.this).isEmpty()) {
                                Toast.makeText(ConfigActivity.this, "Nenhum servidor foi liberado no painel.", Toast.LENGTH_LONG).show();
                            } else {
                                int count = ServerRepository.INSTANCE.getServers(ConfigActivity.this).size();
                                Toast.makeText(ConfigActivity.this, count == 1 ? "1 servidor sincronizado." : count + " servidores sincronizados.", Toast.LENGTH_SHORT).show();
                            }
                        }
                        if (serverSubtitleView != null) {
                            serverSubtitleView.setText(getServerSummary());
                        }
                        // Redraws only if the user is still on the Servidores section where the
                        // sync began, then focuses the active server's row.
                        if (inDetail && Objects.equals(currentSection, currentSectionAtStart) && "Servidores".equals(currentSectionAtStart)) {
                            showDetail("Servidores");
                            showServers(false);
                            ServerRepository.Server activeServer = ServerRepository.INSTANCE.getActiveServer(ConfigActivity.this);
                            scrollToDetailTag(activeServer != null ? activeServer.getId() : null);
                        }
                    }
                });
                return Unit.INSTANCE;
            }
        });
    }

    /**
     * A null or blank tag focuses the first focusable child. Otherwise the direct children of
     * detailColumn are searched for a focusable one whose String tag matches, falling back the
     * same way when none does.
     */
    private void scrollToDetailTag(String tag) {
        if (tag == null || StringsKt.isBlank(tag)) {
            focusDetailScroll();
            return;
        }
        detailScroll.post(() -> {
            for (int i = 0; i < detailColumn.getChildCount(); i++) {
                View child = detailColumn.getChildAt(i);
                Object childTag = child.getTag();
                if (Objects.equals(childTag instanceof String ? (String) childTag : null, tag) && child.isFocusable()) {
                    child.requestFocus();
                    scrollDetailTo(child);
                    return;
                }
            }
            focusDetailScroll();
        });
    }

    private void showPlayerSection() {
        detailColumn.removeAllViews();
        addSectionHeader("Tipo do Player", "Ajustes de reprodução para deixar o app mais leve e estável.");
        // Each toggle writes its key, then rebuilds the section so the title shows the new state.
        // Autoplay and fullscreen default to on.
        boolean autoplay = prefs.getBoolean("autoplay", true);
        addToggleRow("Reprodução automática: " + (autoplay ? "Ativada" : "Desativada"), "Inicia o conteúdo automaticamente.", autoplay, enabled -> {
            prefs.edit().putBoolean("autoplay", enabled).apply();
            showPlayerSection();
            return Unit.INSTANCE;
        });
        boolean fullscreen = prefs.getBoolean("fullscreen", true);
        addToggleRow("Tela cheia: " + (fullscreen ? "Ativada" : "Desativada"), "Abre o player ocupando toda a tela.", fullscreen, enabled -> {
            prefs.edit().putBoolean("fullscreen", enabled).apply();
            showPlayerSection();
            return Unit.INSTANCE;
        });
        // The "Agrupar canais" toggle is stored under show_channel_quality, which defaults to
        // true.
        boolean groupChannels = prefs.getBoolean("show_channel_quality", true);
        addToggleRow("Agrupar canais: " + (groupChannels ? "Ativado" : "Desativado"), "Agrupa qualidades do mesmo canal na lista.", groupChannels, enabled -> {
            prefs.edit().putBoolean("show_channel_quality", enabled).apply();
            showPlayerSection();
            return Unit.INSTANCE;
        });
        // The row title comes from getQualityLabel, so it shows the current quality.
        addMenuRow(getQualityLabel(), "Selecionar SD, HD ou FHD", this::showQualityDialog);
    }

    private void addToggleRow(String title, String subtitle, boolean value, Function1<Boolean, Unit> action) {
        // The row's action is ToggleAction.invoke, built from the callback and the value at build
        // time.
        addMenuRow(title, subtitle, new ToggleAction(action, value)::invoke);
    }

    private void showAdultSection() {
        detailColumn.removeAllViews();
        boolean enabled = prefs.getBoolean("adult_block_enabled", true);
        addSectionHeader("Adultos", "Controle o bloqueio adulto e a senha do aplicativo.");
        addToggleRow("Bloqueio adulto: " + (enabled ? "Ativado" : "Desativado"), "Ativa ou desativa a proteção por senha.", enabled, value -> {
            // Changing the block also sets adult_session_unlocked to false, so an earlier unlock
            // does not carry over.
            prefs.edit().putBoolean("adult_block_enabled", value).putBoolean("adult_session_unlocked", false).apply();
            Toast.makeText(this, value ? "Bloqueio adulto ativado" : "Bloqueio adulto desativado", Toast.LENGTH_SHORT).show();
            showAdultSection();
            return Unit.INSTANCE;
        });
        addMenuRow("Alterar senha adulto", "Senha configurada localmente", this::showAdultPasswordDialog);
    }

    private void showAdultPasswordDialog() {
        EditText input = new EditText(this);
        input.setHint("Nova senha adulto");
        input.setTextColor(Color.WHITE);
        input.setHintTextColor(0x99ffffff);
        // Numeric input shown masked as a password.
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        input.setMaxLines(1);
        input.setPadding(toDp(14), toDp(10), toDp(14), toDp(10));
        FrameLayout container = new FrameLayout(this);
        container.setPadding(toDp(18), toDp(10), toDp(18), 0);
        container.addView(input);
        new AlertDialog.Builder(this)
                .setTitle("Senha adulto")
                .setView(container)
                .setPositiveButton("Salvar", (dialog, which) -> {
                    String value = input.getText() != null ? StringsKt.trim((CharSequence) input.getText().toString()).toString() : "";
                    // Inputs under 4 characters after trimming are refused with a toast. The
                    // dialog still closes, as AlertDialog buttons dismiss by default.
                    if (value.length() < 4) {
                        Toast.makeText(this, "Senha inválida", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // A new PIN also clears adult_session_unlocked.
                    prefs.edit().putString("adult_pin", value).putBoolean("adult_session_unlocked", false).apply();
                    Toast.makeText(this, "Senha salva", Toast.LENGTH_SHORT).show();
                    showAdultSection();
                })
                .setNegativeButton("Cancelar", null)
                .show();
    }

    private void showQualityDialog() {
        String[] options = {"SD", "HD", "FHD"};
        // Quality lives in two key families, q_* and quality_*. FHD in either wins, then SD, else
        // HD. For example, q_sd and quality_fhd both true select index 2 (FHD).
        int checked = prefs.getBoolean("q_fhd", false) || prefs.getBoolean("quality_fhd", false) ? 2 : (prefs.getBoolean("q_sd", false) || prefs.getBoolean("quality_sd", false)) ? 0 : 1;
        new AlertDialog.Builder(this)
                .setTitle("Qualidade")
                .setSingleChoiceItems(options, checked, (dialog, item) -> {
                    SharedPreferences.Editor editor = prefs.edit();
                    // All eight keys are cleared first, the auto ones included, so exactly one
                    // quality pair is true after the pick.
                    for (String key : Arrays.asList("q_sd", "q_hd", "q_fhd", "quality_sd", "quality_hd", "quality_fhd", "q_auto", "quality_auto")) {
                        editor.putBoolean(key, false);
                    }
                    if (item == 0) {
                        editor.putBoolean("q_sd", true).putBoolean("quality_sd", true);
                    } else if (item == 2) {
                        editor.putBoolean("q_fhd", true).putBoolean("quality_fhd", true);
                    } else {
                        editor.putBoolean("q_hd", true).putBoolean("quality_hd", true);
                    }
                    editor.apply();
                    dialog.dismiss();
                    // Rebuilds the player section so the quality row shows the new label.
                    showPlayerSection();
                })
                .setNegativeButton("Cancelar", null)
                .show();
    }

    private void clearCache() {
        try {
            // Deletes the contents of the cache directory but keeps the directory itself.
            // m3u_cache is deleted and then recreated empty.
            File[] cached = getCacheDir().listFiles();
            if (cached != null) {
                for (File file : cached) {
                    deleteRecursively(file);
                }
            }
            File m3uDir = new File(getFilesDir(), "m3u_cache");
            deleteRecursively(m3uDir);
            m3uDir.mkdirs();
            File[] oldCaches = getFilesDir().listFiles();
            if (oldCaches != null) {
                List<File> olds = new ArrayList<>();
                for (File file : oldCaches) {
                    // Only top-level entries of filesDir whose names start with "cache_" or "srv_"
                    // are removed. They are collected first and deleted in a second pass.
                    if (file.getName().startsWith("cache_") || file.getName().startsWith("srv_")) {
                        olds.add(file);
                    }
                }
                for (File file : olds) {
                    deleteRecursively(file);
                }
            }
            // Clears the home cache preferences and resets the ready flags in iptvPrefs.
            // force_reload_home asks the home screen to rebuild its data.
            getSharedPreferences("home_cache", 0).edit().clear().apply();
            iptvPrefs.edit()
                    .putBoolean("cache_pronto", false)
                    .putBoolean("arquivos_prontos", false)
                    .putBoolean("force_reload_home", true)
                    .remove("last_cache_update")
                    .apply();
        } catch (Throwable failure) {
        }

        // The confirmation is shown whatever happened above. An exception inside the try skips the
        // remaining steps without any message.
        Toast.makeText(this, "Cache pesado limpo", Toast.LENGTH_SHORT).show();
        detailColumn.removeAllViews();
        addSectionHeader("Limpar cache", "Limpeza concluída com sucesso.");
        addInfoText("Os caches pesados, capas temporárias e dados antigos do catálogo foram removidos. O aplicativo recriará somente o necessário.");
        addMenuRow("Voltar às opções", "Retornar à lista de configurações", () -> showMenu(true));
    }

    /**
     * Deletes children before the directory itself, because File.delete does not remove a
     * non-empty directory. Each result is ignored and exceptions are swallowed.
     */
    private void deleteRecursively(File file) {
        try {
            if (file.isDirectory()) {
                File[] children = file.listFiles();
                if (children != null) {
                    for (File child : children) {
                        deleteRecursively(child);
                    }
                }
            }
            file.delete();
        } catch (Throwable th) {
        }
    }

    private void showAppInfo() {
        detailColumn.removeAllViews();
        PackageInfo info;
        try {
            info = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (Throwable th) {
            info = null;
        }
        String version = info != null && info.versionName != null ? info.versionName : "--";
        String versionCode = "--";
        // getLongVersionCode exists from API 28; older releases read the int versionCode. When the
        // package info is missing, both parts show "--".
        if (Build.VERSION.SDK_INT >= 28) {
            if (info != null) {
                versionCode = String.valueOf(info.getLongVersionCode());
            }
        } else if (info != null) {
            versionCode = String.valueOf(info.versionCode);
        }
        addSectionHeader("Sobre o aplicativo", "Informações da instalação atual.");
        addInfoText("Versão: " + version + " (" + versionCode + ")\nAplicativo: " + getApplicationInfo().loadLabel(getPackageManager()));
        addInfoText("Interface de configurações alinhada ao app TV, com suporte a toque e controle remoto.");
    }

    /**
     * Placeholder shown during server work. Its header is always "Multisservidor", and the blank
     * subtitle makes addSectionHeader insert a 16dp spacer.
     */
    private void showMessage(String title, String text) {
        detailColumn.removeAllViews();
        addSectionHeader("Multisservidor", "");
        addInfoText(title + "\n" + text);
    }

    private void addSectionHeader(String title, String subtitle) {
        boolean compact = getResources().getConfiguration().screenWidthDp < 720;
        TextView titleView = new TextView(this);
        titleView.setText(title);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(compact ? 21f : 25f);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        detailColumn.addView(titleView);
        // A blank subtitle is replaced by a 16dp spacer, so the gap under the title is about the
        // same either way.
        if (!StringsKt.isBlank(subtitle)) {
            TextView subtitleView = new TextView(this);
            subtitleView.setText(subtitle);
            subtitleView.setTextColor(0xc9eaf2ff);
            subtitleView.setTextSize(compact ? 12f : 13.5f);
            subtitleView.setPadding(0, toDp(4), 0, toDp(16));
            detailColumn.addView(subtitleView);
        } else {
            detailColumn.addView(new View(this), new LinearLayout.LayoutParams(1, toDp(16)));
        }
    }

    private void addInfoText(String text) {
        TextView info = new TextView(this);
        info.setText(text);
        info.setTextColor(0xe8ffffff);
        info.setTextSize(14f);
        info.setPadding(toDp(16), toDp(12), toDp(16), toDp(12));
        info.setBackground(buildRoundedDrawable(0x331d5cff, getAccentColor(), 1, 18));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.bottomMargin = toDp(10);
        detailColumn.addView(info, params);
    }

    /**
     * Focus changes the fill, uses the accent color for the stroke and thickens it to 3dp. The
     * header variant gets rounder corners.
     */
    private GradientDrawable buildItemBackground(boolean focused, boolean header) {
        return buildRoundedDrawable(focused ? 0x331d5cff : 0x26000000, focused ? getAccentColor() : 0x26ffffff, focused ? 3 : 1, header ? 22 : 18);
    }

    private GradientDrawable buildRowBackground(boolean focused, boolean active) {
        // Focus takes precedence over the active state. Active rows keep a blue tint and a 2dp
        // border when not focused.
        return buildRoundedDrawable(focused ? 0x44327bff : (active ? 0x2d1d5cff : 0x26000000), focused ? getAccentColor() : (active ? 0xaa327bff : 0x26ffffff), focused || active ? 2 : 1, 18);
    }

    /**
     * Corner radius and stroke width are given in dp and converted with toDp.
     */
    private GradientDrawable buildRoundedDrawable(int fillColor, int strokeColor, int strokeDp, int cornerDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(toDp(cornerDp));
        drawable.setColor(fillColor);
        drawable.setStroke(toDp(strokeDp), strokeColor);
        return drawable;
    }

    private GradientDrawable getPanelBackground() {
        return buildRoundedDrawable(0xb30a1020, 0x2effffff, 1, 24);
    }

    private int getAccentColor() {
        return accentColor.getValue();
    }

    /**
     * Rounds dp × density to the nearest pixel: 13dp at density 1.5 is 19.5, which rounds to 20px.
     */
    private int toDp(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return MathKt.roundToInt(dp * density);
    }

    /**
     * Refreshes the account on a worker. The order is a panel lookup, the stored user merged with
     * it, servers saved, the profile fetched, and name and WhatsApp merged from it. Then the UI is
     * updated.
     */
    private void syncProfile(boolean silent) {
        ThreadsKt.thread(true, false, null, "config-profile-sync", -1, new Function0<Unit>() {
            @Override
            public Unit invoke() {
                Map<String, String> user;
                try {
                    user = new UserRepository(getApplicationContext()).getUser();
                } catch (Throwable th) {
                    user = null;
                }

                // The lookup key is the stored "mac", or the device id when that is blank. With no
                // key, both the panel lookup and the profile fetch are skipped.
                String payload = user != null && user.get("mac") != null ? user.get("mac") : "";
                if (StringsKt.isBlank(payload)) {
                    payload = DeviceIdentifier.getDeviceId(getApplicationContext());
                }

                PanelApi.PanelStatus pr;
                if (!StringsKt.isBlank(payload)) {
                    try {
                        pr = PanelApi.instance.lookupBest(getApplicationContext(), payload);
                    } catch (Throwable th) {
                        pr = null;
                    }
                } else {
                    pr = null;
                }

                if (pr != null && "ok".equals(pr.getStatus())) {
                    // For each field, a non-blank panel value wins and the stored value is the
                    // fallback. replaceUser then writes all fields together.
                    final String dns = !StringsKt.isBlank(pr.getDns()) ? pr.getDns() : (user != null && user.get("dns") != null ? user.get("dns") : "");
                    final String username = !StringsKt.isBlank(pr.getUsername()) ? pr.getUsername() : (user != null && user.get("username") != null ? user.get("username") : "");
                    final String password = !StringsKt.isBlank(pr.getPassword()) ? pr.getPassword() : (user != null && user.get("password") != null ? user.get("password") : "");
                    final String expiry = !StringsKt.isBlank(pr.getVencimento()) ? pr.getVencimento() : (user != null && user.get("vencimento") != null ? user.get("vencimento") : "");
                    final String name = !StringsKt.isBlank(pr.getNome()) ? pr.getNome() : (user != null && user.get("nome_cliente") != null ? user.get("nome_cliente") : "");
                    final String whatsapp = !StringsKt.isBlank(pr.getWhatsapp()) ? pr.getWhatsapp() : (user != null && user.get("whatsapp") != null ? user.get("whatsapp") : "");

                    if (!StringsKt.isBlank(payload)) {
                        try {
                            new UserRepository(getApplicationContext()).replaceUser(payload, dns, username, password, expiry, name, whatsapp);
                        } catch (Throwable th) {
                        }
                    }

                    // Servers are saved only when the panel returned some, so an empty list leaves
                    // the stored ones.
                    if (!pr.getServers().isEmpty()) {
                        try {
                            ServerRepository.INSTANCE.saveServers(getApplicationContext(), pr.getServers());
                        } catch (Throwable th) {
                        }
                    }
                }

                ProfileImageCache.Profile profile;
                if (!StringsKt.isBlank(payload)) {
                    try {
                        // The profile fetch runs whether or not the panel lookup succeeded.
                        profile = ProfileImageCache.INSTANCE.fetchProfile(getApplicationContext(), payload);
                    } catch (Throwable th) {
                        profile = null;
                    }
                } else {
                    profile = null;
                }

                if (profile != null) {
                    Map<String, String> currentUser;
                    try {
                        // The user is read again here, so the fallbacks see the values replaceUser
                        // just wrote, not the snapshot from the start.
                        currentUser = new UserRepository(getApplicationContext()).getUser();
                    } catch (Throwable th) {
                        currentUser = null;
                    }

                    try {
                        UserRepository repository = new UserRepository(getApplicationContext());
                        // A non-blank profile name or WhatsApp wins; blank ones keep the stored
                        // value.
                        String name = StringsKt.isBlank(profile.getName())
                                ? (currentUser != null && currentUser.get("nome_cliente") != null ? currentUser.get("nome_cliente") : "")
                                : profile.getName();
                        String whatsapp = StringsKt.isBlank(profile.getWhatsapp())
                                ? (currentUser != null && currentUser.get("whatsapp") != null ? currentUser.get("whatsapp") : "")
                                : profile.getWhatsapp();
                        repository.updateUser(name, whatsapp);
                    } catch (Throwable th) {
                    }
                }

                final PanelApi.PanelStatus finalPanelData = pr;

                runOnUiThread(() -> {
                    if (!isFinishing() && !isDestroyed()) {
                        if (serverSubtitleView != null) {
                            serverSubtitleView.setText(getServerSummary());
                        }
                        if (!silent) {
                            // The toast reflects only the panel status, not the profile fetch.
                            // Silent syncs show no toast and do not redraw.
                            boolean synced = finalPanelData != null && "ok".equals(finalPanelData.getStatus());
                            Toast.makeText(ConfigActivity.this, synced ? "Perfil sincronizado" : "Não foi possível atualizar o perfil agora", Toast.LENGTH_SHORT).show();
                            if (inDetail && "Perfil".equals(currentSection)) {
                                showProfileSection();
                            }
                        }
                    }
                });
                return Unit.INSTANCE;
            }
        });
    }

    private String getQualityLabel() {
        String quality;
        // Uses the same precedence as showQualityDialog: FHD, then SD, else HD.
        if (prefs.getBoolean("q_fhd", false) || prefs.getBoolean("quality_fhd", false)) {
            quality = "FHD";
        } else if (prefs.getBoolean("q_sd", false) || prefs.getBoolean("quality_sd", false)) {
            quality = "SD";
        } else {
            quality = "HD";
        }
        return "Qualidade: " + quality;
    }

    private String getServerSummary() {
        ServerRepository repository = ServerRepository.INSTANCE;
        ServerRepository.Server active = repository.getActiveServer(this);
        int count = repository.getServers(this).size();
        // Uses the trimmed active server name, or "Servidor principal" when it is blank. The count
        // is added only when more than one server exists, e.g. "Alpha • 3 disponíveis".
        String name = active != null && active.getName() != null ? StringsKt.trim((CharSequence) active.getName()).toString() : "";
        if (StringsKt.isBlank(name)) {
            name = "Servidor principal";
        }
        return count > 1 ? name + " • " + count + " disponíveis" : name;
    }

    private String getExpiryText() {
        String raw;
        try {
            Map<String, String> user = new UserRepository(this).getUser();
            raw = user != null && user.get("vencimento") != null ? user.get("vencimento") : "";
        } catch (Throwable th) {
            raw = "";
        }
        String expiry = formatDueDate(raw);
        // A missing, unreadable or blank expiry shows as "--".
        return StringsKt.isBlank(expiry) ? "--" : expiry;
    }

    private String formatDueDate(String raw) {
        String trimmed = StringsKt.trim((CharSequence) raw).toString();
        // "0" is treated like an empty value.
        if (StringsKt.isBlank(trimmed) || "0".equals(trimmed)) {
            return "";
        }
        Long millis = StringsKt.toLongOrNull(trimmed);
        // Positive whole numbers are read as epoch time. 1700000000 is below 10^10, so it is
        // multiplied to 1700000000000 ms before formatting. Zero or negative numbers fall through
        // to pattern parsing.
        if (millis != null && millis > 0) {
            try {
                // Values below 10^10 are treated as seconds
                long value = millis < 10000000000L ? millis * 1000L : millis;
                return new SimpleDateFormat("dd/MM/yyyy", new Locale("pt", "BR")).format(new Date(value));
            } catch (Throwable th) {
                return "";
            }
        }
        // Patterns are tried in order and the first that parses wins.
        // SimpleDateFormat.parse(String) needs only a matching prefix, so trailing text is
        // ignored. Text no pattern can read is returned trimmed but otherwise unchanged.
        String[] patterns = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "dd/MM/yyyy"};
        for (String pattern : patterns) {
            Date parsed;
            try {
                parsed = new SimpleDateFormat(pattern, new Locale("pt", "BR")).parse(trimmed);
            } catch (Throwable th2) {
                parsed = null;
            }
            if (parsed != null) {
                return new SimpleDateFormat("dd/MM/yyyy", new Locale("pt", "BR")).format(parsed);
            }
        }
        return trimmed;
    }

    private void handleBack() {
        // From a section this returns to the menu; from the menu it goes home.
        if (inDetail) {
            showMenu(true);
        } else {
            returnToHome();
        }
    }

    private void returnToHome() {
        Intent intent = new Intent(this, HomeActivity.class);
        // The flags are FLAG_ACTIVITY_CLEAR_TOP and FLAG_ACTIVITY_SINGLE_TOP. An existing
        // HomeActivity in the task is reused, and the activities above it are closed.
        intent.addFlags(67108864 | 536870912);
        startActivity(intent);
        finish();
    }

    private void confirmLogout() {
        new AlertDialog.Builder(this)
                .setTitle("Sair da conta")
                .setMessage("Deseja realmente sair?")
                .setNegativeButton("Cancelar", null)
                .setPositiveButton("Sair", (dialog, which) -> clearAndLogout())
                .show();
    }

    private void clearAndLogout() {
        // Local cleanup runs in the callback given to PanelApi.logout. Each step has its own try,
        // so one failure does not stop the rest.
        PanelApi.instance.logout(this, new Function0<Unit>() {
            @Override
            public Unit invoke() {
                try {
                    new UserRepository(ConfigActivity.this).deleteUser();
                } catch (Throwable th) {
                }
                try {
                    getSharedPreferences("iptv", 0).edit().clear().apply();
                } catch (Throwable th) {
                }
                try {
                    ServerRepository.INSTANCE.clearServers(ConfigActivity.this);
                } catch (Throwable th) {
                }
                try {
                    PanelBrandingPrefs.INSTANCE.clearBranding(ConfigActivity.this);
                } catch (Throwable th) {
                }
                try {
                    ProfileImageCache.clearCache$default(ProfileImageCache.INSTANCE, ConfigActivity.this, null, 2, null);
                } catch (Throwable th) {
                }
                try {
                    new File(getFilesDir(), "lista.m3u").delete();
                } catch (Throwable th) {
                }
                try {
                    new File(getFilesDir(), "epg.xml").delete();
                } catch (Throwable th) {
                }
                Intent intent = new Intent(ConfigActivity.this, LoginActivity.class);
                // The flags are FLAG_ACTIVITY_NEW_TASK and FLAG_ACTIVITY_CLEAR_TASK, so login
                // starts as the root of a fresh task.
                intent.setFlags(268435456 | 32768);
                startActivity(intent);
                finish();
                return Unit.INSTANCE;
            }
        });
    }

    @Override
    public void onBackPressed() {
        // After the brand check has failed, Back closes every activity in the task. Otherwise it
        // behaves like the header back button.
        if (brandCheckDone) {
            finishAffinity();
        } else {
            handleBack();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is consumed on every event but acts only on the first, so holding the key
            // closes one level only.
            if (event != null && event.getRepeatCount() == 0) {
                onBackPressed();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == IMAGE_PICK_REQUEST && resultCode == RESULT_OK && data != null) {
            Uri uri = data.getData();
            if (uri != null) {
                ThreadsKt.thread(true, false, null, "profile-photo-prepare", -1, new Function0<Unit>() {
                    @Override
                    public Unit invoke() {
                        // Compresses the picked image to a cache file on a worker. A null result
                        // ends the flow with a toast.
                        File compressed = ProfileImageCompressor.INSTANCE.compressToCacheFile(getApplicationContext(), uri);
                        if (compressed == null) {
                            runOnUiThread(() -> Toast.makeText(ConfigActivity.this, "Não foi possível preparar esta imagem", Toast.LENGTH_LONG).show());
                            return Unit.INSTANCE;
                        }
                        runOnUiThread(() -> {
                            // Shows the compressed image at once, before the upload finishes, but
                            // only if the profile section is still shown.
                            if (profilePhotoView != null) {
                                profilePhotoView.setColorFilter(null);
                                profilePhotoView.setPadding(toDp(3), toDp(3), toDp(3), toDp(3));
                                Glide.with(ConfigActivity.this).load(compressed).clone().into(profilePhotoView);
                            }
                        });
                        Map<String, String> user = new UserRepository(getApplicationContext()).getUser();
                        String mac = user != null && user.get("mac") != null ? user.get("mac") : "";
                        if (StringsKt.isBlank(mac)) {
                            mac = DeviceIdentifier.getDeviceId(getApplicationContext());
                        }
                        // Uploads the file with the stored name and WhatsApp. A null profile means
                        // the upload failed, and the message then adds the last error stored for
                        // this id.
                        ProfileImageCache.Profile profile = ProfileImageCache.INSTANCE.updateProfile(getApplicationContext(), mac, user != null ? user.get("nome_cliente") : null, user != null ? user.get("whatsapp") : null, compressed, false);
                        try {
                            // The temporary file is deleted after the upload whether or not it
                            // succeeded.
                            compressed.delete();
                        } catch (Throwable th) {
                        }
                        String message = profile != null ? "Foto sincronizada na TV, celular e painel" : "Falha ao enviar. A sincronização será tentada novamente: " + ProfileImageCache.INSTANCE.getLastError(getApplicationContext(), mac);
                        runOnUiThread(() -> {
                            Toast.makeText(ConfigActivity.this, message, Toast.LENGTH_LONG).show();
                            // When the upload finishes, the photo is reloaded from the cache only
                            // if the user is still on "Perfil".
                            if (inDetail && "Perfil".equals(currentSection) && profilePhotoView != null) {
                                loadProfilePhoto(profilePhotoView);
                            }
                        });
                        return Unit.INSTANCE;
                    }
                });
            }
        }
    }

    // Re-checks the footer label every 1.5 s; once it no longer validates, shows the error and stops
    private final Runnable brandCheckTask = new Runnable() {
        @Override
        public void run() {
            // Stops when the layout was never built, the activity is ending, or a failure was
            // already reported.
            if (root == null || isFinishing() || isDestroyed() || brandCheckDone) {
                return;
            }
            // While the label validates, the task reschedules itself on root every 1500ms.
            if (brandFooterView != null && IntegrityCheck.isValidBrandLabel(brandFooterView.getText())) {
                root.postDelayed(this, 1500);
                return;
            }
            // The flag is set before the error is shown, so this branch runs once, and Back now
            // closes the whole task.
            brandCheckDone = true;
            IntegrityCheck.showIntegrityError(ConfigActivity.this);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the server summary on return, since the active server may have changed
        // elsewhere. Skipped when the layout was never built.
        if (menuColumn != null && serverSubtitleView != null) {
            serverSubtitleView.setText(getServerSummary());
        }
        if (root != null && !brandCheckDone) {
            // Removing before posting keeps the check from running as two chains after repeated
            // resumes.
            root.removeCallbacks(brandCheckTask);
            root.post(brandCheckTask);
        }
    }

    @Override
    protected void onPause() {
        if (root != null) {
            // Stops the brand check while the screen is not in the foreground; onResume starts it
            // again.
            root.removeCallbacks(brandCheckTask);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (root != null) {
            // Removes any pending brand check so nothing runs on root after destruction.
            root.removeCallbacks(brandCheckTask);
        }
        super.onDestroy();
    }
}
