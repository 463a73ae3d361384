/*
 * Themes an Android UI from a colour palette kept in a static cache, backed by SharedPreferences
 * under "app_theme_remote", and refreshed from a JSON document fetched over HTTP. refresh loads
 * the stored palette, walks the activity's view tree restyling views by their tags and types, and
 * can start a background thread that fetches, parses and saves a newer palette before applying it
 * again on the main thread. Colour text passes through normalizeHex and parseColorOrDefault, so
 * unusable text falls back to fixed defaults. The other helpers build rounded GradientDrawable and
 * state-list backgrounds, tint progress bars, wire focus-dependent backgrounds and style a tab bar
 * whose tabs ContentAccessRules can hide.
 */
package com.vellenix.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.concurrent.ThreadsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.math.MathKt;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

public final class ViewStyler {
    /**
     * Shared instance that the static helpers and ApplyPaletteTask call through; the private
     * constructor keeps it the only one.
     */
    public static final ViewStyler instance = new ViewStyler();
    
    /**
     * Volatile so that a palette stored by savePalette on the fetch thread is seen by main-thread
     * reads in getPalette; it stays null until getPalette first loads the preferences or
     * savePalette runs.
     */
    private static volatile Palette cachedPalette;
    
    /**
     * getClient casts the value of this field to OkHttpClient. The value comes from
     * ThemeClientFactory.INSTANCE.
     */
    private static final Lazy clientLazy = LazyKt.lazy(ThemeClientFactory.INSTANCE);

    private ViewStyler() {
    }

    /**
     * The client is created on the first fetch by the lazy holder and the same instance is
     * returned on every later call; kotlin.lazy without a mode synchronises that first creation.
     */
    private final OkHttpClient getClient() {
        return (OkHttpClient) clientLazy.getValue();
    }

    /**
     * Immutable holder for the nine theme settings; the hex strings are kept as text and only
     * become colour ints when parseColorOrDefault reads them.
     */
    public static final class Palette {
        private final String accentHex;
        private final String borderHex;
        private final String buttonHex;
        private final String focusHex;
        private final String textOnAccentHex;
        private final int buttonOpacityPercent;
        private final int buttonPressedOpacityPercent;
        private final int buttonPillOpacityPercent;
        private final String buttonTransparencyMode;

        public Palette(String accentHex, String borderHex, String buttonHex, String focusHex, String textOnAccentHex, int buttonOpacityPercent, int buttonPressedOpacityPercent, int buttonPillOpacityPercent, String buttonTransparencyMode) {
            this.accentHex = accentHex;
            this.borderHex = borderHex;
            this.buttonHex = buttonHex;
            this.focusHex = focusHex;
            this.textOnAccentHex = textOnAccentHex;
            this.buttonOpacityPercent = buttonOpacityPercent;
            this.buttonPressedOpacityPercent = buttonPressedOpacityPercent;
            this.buttonPillOpacityPercent = buttonPillOpacityPercent;
            this.buttonTransparencyMode = buttonTransparencyMode;
        }

        public final String getAccentHex() {
            return this.accentHex;
        }

        public final String getBorderHex() {
            return this.borderHex;
        }

        public final String getButtonHex() {
            return this.buttonHex;
        }

        public final int getButtonOpacityPercent() {
            return this.buttonOpacityPercent;
        }

        public final int getButtonPillOpacityPercent() {
            return this.buttonPillOpacityPercent;
        }

        public final int getButtonPressedOpacityPercent() {
            return this.buttonPressedOpacityPercent;
        }

        public final String getButtonTransparencyMode() {
            return this.buttonTransparencyMode;
        }

        public final String getFocusHex() {
            return this.focusHex;
        }

        public final String getTextOnAccentHex() {
            return this.textOnAccentHex;
        }

        /**
         * Strings are compared with null-safe equality and ints directly, field by field in
         * declaration order, returning false at the first difference.
         */
        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            if (!(object instanceof Palette)) {
                return false;
            }
            Palette palette = (Palette) object;
            if (!Intrinsics.areEqual(this.accentHex, palette.accentHex)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.borderHex, palette.borderHex)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.buttonHex, palette.buttonHex)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.focusHex, palette.focusHex)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.textOnAccentHex, palette.textOnAccentHex)) {
                return false;
            }
            if (this.buttonOpacityPercent != palette.buttonOpacityPercent) {
                return false;
            }
            if (this.buttonPressedOpacityPercent != palette.buttonPressedOpacityPercent) {
                return false;
            }
            if (this.buttonPillOpacityPercent != palette.buttonPillOpacityPercent) {
                return false;
            }
            return Intrinsics.areEqual(this.buttonTransparencyMode, palette.buttonTransparencyMode);
        }

        @Override
        public int hashCode() {
            // Combines the same fields as equals with the multiply-by-31 step, so palettes that
            // are equal also hash alike.
            return (((((((((((((((this.accentHex.hashCode() * 31) + this.borderHex.hashCode()) * 31) + this.buttonHex.hashCode()) * 31) + this.focusHex.hashCode()) * 31) + this.textOnAccentHex.hashCode()) * 31) + this.buttonOpacityPercent) * 31) + this.buttonPressedOpacityPercent) * 31) + this.buttonPillOpacityPercent) * 31) + this.buttonTransparencyMode.hashCode();
        }

        @Override
        public String toString() {
            return "Palette(accentHex=" + this.accentHex + ", borderHex=" + this.borderHex + ", buttonHex=" + this.buttonHex + ", focusHex=" + this.focusHex + ", textOnAccentHex=" + this.textOnAccentHex + ", buttonOpacityPercent=" + this.buttonOpacityPercent + ", buttonPressedOpacityPercent=" + this.buttonPressedOpacityPercent + ", buttonPillOpacityPercent=" + this.buttonPillOpacityPercent + ", buttonTransparencyMode=" + this.buttonTransparencyMode + ")";
        }
    }

    public final String getAccentHex(Context context) {
        return getPalette(context).getAccentHex();
    }

    /**
     * Each getXColor method reads the cached palette's hex text and parses it; the second argument
     * is used when that text is not a colour and matches the default getPalette stores for the
     * same field.
     */
    public final int getAccentColor(Context context) {
        return parseColorOrDefault(getAccentHex(context), "#E53935");
    }

    public final String getBorderHex(Context context) {
        return getPalette(context).getBorderHex();
    }

    public final int getBorderColor(Context context) {
        return parseColorOrDefault(getBorderHex(context), "#33FFFFFF");
    }

    public final String getButtonHex(Context context) {
        return getPalette(context).getButtonHex();
    }

    public final int getButtonColor(Context context) {
        return parseColorOrDefault(getButtonHex(context), "#9E9E9E");
    }

    public final String getFocusHex(Context context) {
        return getPalette(context).getFocusHex();
    }

    public final int getFocusColor(Context context) {
        return parseColorOrDefault(getFocusHex(context), "#FFFFFF");
    }

    public final String getTextOnAccentHex(Context context) {
        return getPalette(context).getTextOnAccentHex();
    }

    public final int getTextOnAccentColor(Context context) {
        return parseColorOrDefault(getTextOnAccentHex(context), "#FFFFFF");
    }

    // Returns the cached palette, loading it from preferences on first use.
    public final Palette getPalette(Context context) {
        // Reading the volatile field once into a local keeps the null check and the return on the
        // same object even if savePalette replaces the cache meanwhile.
        Palette palette = cachedPalette;
        if (palette != null) {
            return palette;
        }
        // Mode 0 is Context.MODE_PRIVATE; the application context is taken, so any Context passed
        // in reads the same preferences file.
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("app_theme_remote", 0);
        
        // Each field is checked on read: missing keys and colours that normalizeHex rejects take
        // the literal default, opacities are clamped to 0..100 and the mode is limited to three
        // words. The result is cached, so later edits to these preferences are only seen if
        // savePalette replaces the cache.
        Palette newPalette = new Palette(
            readStoredColor(prefs, "accent_color", "#E53935"),
            readStoredColor(prefs, "border_color", "#33FFFFFF"),
            readStoredColor(prefs, "button_color", "#9E9E9E"),
            readStoredColor(prefs, "focus_color", "#FFFFFF"),
            readStoredColor(prefs, "text_on_accent", "#FFFFFF"),
            readOpacity(prefs, "button_opacity", 55),
            readOpacity(prefs, "button_pressed_opacity", 70),
            readOpacity(prefs, "button_pill_opacity", 50),
            readTransparencyMode(prefs)
        );
        cachedPalette = newPalette;
        return newPalette;
    }

    /**
     * Returns the trimmed stored text rather than its normalised form, so " #abc " becomes "#abc";
     * a missing key becomes an empty string, which isValidColor rejects, giving defaultValue.
     */
    private static final String readStoredColor(SharedPreferences prefs, String key, String defaultValue) {
        String value = prefs.getString(key, null);
        String trimmed = value != null ? StringsKt.trim(value).toString() : null;
        if (trimmed == null) {
            trimmed = "";
        }
        return instance.isValidColor(trimmed) ? trimmed : defaultValue;
    }

    private static final int readOpacity(SharedPreferences prefs, String key, int defaultValue) {
        // Out-of-range stored numbers are clamped rather than replaced by the default: 150 becomes
        // 100 and -5 becomes 0.
        return RangesKt.coerceIn(prefs.getInt(key, defaultValue), 0, 100);
    }

    private static final String readTransparencyMode(SharedPreferences prefs) {
        // The stored text is trimmed and lower-cased with Locale.ROOT, so " FORTE " is read as
        // "forte"; each hashCode case still confirms with equals, and any other word gives
        // "medio".
        String mode = prefs.getString("button_transparency_mode", "medio");
        String trimmed = mode != null ? StringsKt.trim(mode).toString() : null;
        String value = trimmed != null ? trimmed : "";
        String lowerCase = value.toLowerCase(Locale.ROOT);
        switch (lowerCase.hashCode()) {
            case 97619194:
                if (lowerCase.equals("forte")) {
                    return lowerCase;
                }
                break;
            case 97691713:
                if (lowerCase.equals("fraco")) {
                    return lowerCase;
                }
                break;
            case 103772146:
                if (lowerCase.equals("medio")) {
                    return lowerCase;
                }
                break;
        }
        return "medio";
    }

    /**
     * Replaces the background of a non-null view with a rounded rectangle of radiusDp in a fixed
     * translucent fill and a 1dp faint white border.
     */
    public static final void applyOverlay(View view, Context context, int radiusDp, int ignored) {
        View view2 = view;
        if (view2 == null) {
            return;
        }
        Context context2 = context;
        
        int fallback = Color.parseColor("#22000000");
        int border = Color.argb(32, 255, 255, 255);
        
        view2.setBackground(instance.createSolidDrawable(context2, fallback, border, radiusDp, 1));
    }

    /**
     * strokeWidth reaches setStrokeColor without dp conversion, so it is in pixels; a view without
     * a background is left alone, and invalidate redraws it because the drawable was changed in
     * place.
     */
    public final void strokeBackground(View view, int strokeColor, int strokeWidth) {
        if (view == null) {
            return;
        }
        Drawable drawable = view.getBackground();
        if (drawable == null) {
            return;
        }
        setStrokeColor(drawable, strokeColor, strokeWidth);
        view.invalidate();
    }

    /**
     * GradientDrawables inside the background are recoloured in place first; only when
     * tintDrawable finds none is the background mutated, wrapped and tinted through DrawableCompat
     * and set back, since wrap may return a different object. A failure in that path is swallowed
     * and the old background stays.
     */
    public final void tintBackground(View view, int color) {
        if (view == null) {
            return;
        }
        Drawable drawable = view.getBackground();
        if (drawable == null) {
            return;
        }
        if (tintDrawable(drawable, color)) {
            view.invalidate();
            return;
        }
        try {
            Drawable mutated = DrawableCompat.wrap(drawable.mutate());
            DrawableCompat.setTint(mutated, color);
            view.setBackground(mutated);
        } catch (Exception e) {
        }
    }

    public final void bindFocusBackground(View view, Context context) {
        if (view == null) {
            return;
        }
        Context context2 = context;
        // Flags 60 is 4+8+16+32, so every default in buildStrokedDefault applies: radius 18dp,
        // stroke 2dp, a white fill at alpha 34 and stroke colour -1; the zeros passed in those
        // slots are replaced.
        GradientDrawable drawable = buildStrokedDefault(this, context2, view.hasFocus(), 0, 0, 0, 0, 60, null);
        view.setBackground(drawable);
        // The listener builds a new drawable on every focus change, and setting it replaces any
        // focus listener the view already had.
        view.setOnFocusChangeListener((view2, hasFocus) -> {
            ViewStyler.applyFocusBackground(context, view2, hasFocus);
        });
    }

    public final void bindFocusOutline(View view, Context context) {
        if (view == null) {
            return;
        }
        Context context2 = context;
        // Flags 12 is 4+8, so the card uses radius 16dp and a 12 percent base fill, the same
        // values applyFocusOutline uses when focus later changes.
        GradientDrawable backgroundDrawable = buildCardBackgroundDefault(this, context2, view.hasFocus(), 0, 0, 12, null);
        view.setBackground(backgroundDrawable);
        view.setOnFocusChangeListener((view2, hasFocus) -> {
            ViewStyler.applyFocusOutline(context, view2, hasFocus);
        });
    }

    public final int dpToPx(Context context, int dp) {
        // The density multiplies the dp value before MathKt.roundToInt is applied. For example, at density
        // 2.75, 18dp gives 49.5.
        return MathKt.roundToInt(context.getResources().getDisplayMetrics().density * ((float) dp));
    }

    private final boolean isValidColor(String value) {
        return normalizeHex(value) != null;
    }

    private final int withAlpha(int color, int alpha) {
        // Only alpha is replaced and the RGB channels are kept; alpha is clamped, so 300 becomes
        // 255 and -1 becomes 0.
        int clampedAlpha = RangesKt.coerceIn(alpha, 0, 255);
        return Color.argb(clampedAlpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Maps a percentage onto the 0..255 alpha range. For example, 55% gives 0.55 * 255 = 140.25
     * before MathKt.roundToInt is applied.
     */
    private final int withOpacity(int color, int opacityPercent) {
        // Percentages are clamped first, so 120 acts as 100 and gives alpha 255.
        int clampedOpacity = RangesKt.coerceIn(opacityPercent, 0, 100);
        float alphaFactor = ((float) clampedOpacity) / 100.0f;
        int alpha = MathKt.roundToInt(alphaFactor * 255.0f);
        return withAlpha(color, alpha);
    }

    // Moves each channel towards white by the given fraction.
    private final int lighten(int color, float factor) {
        // Alpha is carried over unchanged. For example, a red channel of 100 with factor 0.10
        // becomes 100 plus 155 * 0.10 = 15.5, which then goes through MathKt.roundToInt.
        float clampedFactor = RangesKt.coerceIn(factor, 0.0f, 1.0f);
        int red = Color.red(color) + MathKt.roundToInt((255 - Color.red(color)) * clampedFactor);
        int green = Color.green(color) + MathKt.roundToInt((255 - Color.green(color)) * clampedFactor);
        int blue = Color.blue(color) + MathKt.roundToInt((255 - Color.blue(color)) * clampedFactor);
        return Color.argb(Color.alpha(color), RangesKt.coerceIn(red, 0, 255), RangesKt.coerceIn(green, 0, 255), RangesKt.coerceIn(blue, 0, 255));
    }
    
    public static /* synthetic */ GradientDrawable buildStrokedDefault(ViewStyler instance, Context context, boolean focused, int radiusDp, int strokeWidthDp, int fillColor, int strokeColor, int flags, Object obj) {
        // Each set bit of flags swaps one argument for its default: 4 sets radius 18dp, 8 sets
        // stroke width 2dp, 16 sets a white fill at alpha 34 and 32 sets stroke colour -1.
        return instance.createStrokedDrawable(context, focused, (flags & 4) != 0 ? 18 : radiusDp, (flags & 8) != 0 ? 2 : strokeWidthDp, (flags & 16) != 0 ? Color.argb(34, 255, 255, 255) : fillColor, (flags & 32) != 0 ? -1 : strokeColor);
    }

    public final GradientDrawable createStrokedDrawable(Context context, boolean focused, int radiusDp, int strokeWidthDp, int fillColor, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        // Shape 0 is GradientDrawable.RECTANGLE, rounded by the converted radius.
        drawable.setShape(0);
        drawable.setCornerRadius(dpToPx(context, radiusDp));
        // When focused, a fixed white fill at alpha 48 replaces fillColor; when not focused,
        // fillColor is used with a 1dp white stroke at alpha 64, so strokeWidthDp and strokeColor
        // only take effect while focused.
        drawable.setColor(focused ? Color.argb(48, 255, 255, 255) : fillColor);
        int strokeWidth = focused ? strokeWidthDp : 1;
        int stroke = focused ? strokeColor : Color.argb(64, 255, 255, 255);
        drawable.setStroke(dpToPx(context, strokeWidth), stroke);
        return drawable;
    }

    /**
     * Radius and stroke width are both given in dp and converted with dpToPx before they are set.
     */
    public final GradientDrawable createSolidDrawable(Context context, int fillColor, int strokeColor, int radiusDp, int strokeWidthDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(0);
        drawable.setCornerRadius(dpToPx(context, radiusDp));
        drawable.setColor(fillColor);
        drawable.setStroke(dpToPx(context, strokeWidthDp), strokeColor);
        return drawable;
    }
    
    public static /* synthetic */ GradientDrawable buildCardBackgroundDefault(ViewStyler instance, Context context, boolean focused, int radiusDp, int baseOpacity, int flags, Object obj) {
        // Bit 4 of flags replaces radiusDp with 16 and bit 8 replaces baseOpacity with 12.
        return instance.createCardBackground(context, focused, (flags & 4) != 0 ? 16 : radiusDp, (flags & 8) != 0 ? 12 : baseOpacity);
    }

    public final GradientDrawable createCardBackground(Context context, boolean focused, int radiusDp, int baseFillOpacity) {
        // Colours are read from the cached palette on each call, so a palette stored later shows
        // up the next time a background is built.
        int buttonColor = getButtonColor(context);
        // Example: the button colour at 12 percent gets alpha 0.12 × 255 = 30.6, rounded to 31.
        int normalFill = withOpacity(buttonColor, baseFillOpacity);
        // The focused fill is the button colour lightened by 10% and given baseFillOpacity + 8,
        // passed with 100 to RangesKt.coerceAtMost. For example, a base of 12 gives 20.
        int focusFill = withOpacity(lighten(buttonColor, 0.10f), RangesKt.coerceAtMost(baseFillOpacity + 8, 100));
        // Focus is shown by swapping the border colour for the accent colour and widening the
        // stroke from 1dp to 3dp.
        int stroke = focused ? getAccentColor(context) : getBorderColor(context);
        
        int strokeWidth = focused ? 3 : 1;
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(0);
        drawable.setCornerRadius(dpToPx(context, radiusDp));
        drawable.setColor(focused ? focusFill : normalFill);
        drawable.setStroke(dpToPx(context, strokeWidth), stroke);
        return drawable;
    }
    
    public static /* synthetic */ void styleIconDefault(View view, Context context, int radiusDp, int flags, Object obj) {
        // Bit 4 of flags replaces radiusDp with 999dp, which rounds the background into a pill or
        // circle.
        styleIconView(view, context, (flags & 4) != 0 ? 999 : radiusDp);
    }

    /**
     * Gives the view a translucent white rounded background with a 1dp border and, for image
     * views, tints the image with colour -1; tint failures are ignored and the new background
     * stays.
     */
    public static final void styleIconView(View view, Context context, int radiusDp) {
        if (view == null) {
            return;
        }
        int border = Color.argb(64, 255, 255, 255);
        int fill = Color.parseColor("#22FFFFFF");
        view.setBackground(instance.createSolidDrawable(context, fill, border, radiusDp, 1));
        if (view instanceof ImageView) {
            try {
                ((ImageView) view).setImageTintList(ColorStateList.valueOf(-1));
            } catch (Exception e) {
            }
        } else if (view instanceof ImageButton) {
            try {
                ((ImageButton) view).setImageTintList(ColorStateList.valueOf(-1));
            } catch (Exception e) {
            }
        }
    }
    
    public static /* synthetic */ LayerDrawable createProgressDrawableDefault(ViewStyler instance, Context context, int heightPx, int backgroundColor, int progressColor, int flags, Object obj) {
        // Bit 2 sets heightPx to 0, bit 4 replaces backgroundColor with a dark grey at alpha 160
        // and bit 8 replaces progressColor with the palette accent.
        return instance.buildProgressDrawable(context, (flags & 2) != 0 ? 0 : heightPx, (flags & 4) != 0 ? Color.argb(160, 18, 18, 18) : backgroundColor, (flags & 8) != 0 ? instance.getAccentColor(context) : progressColor);
    }

    // Pill-shaped track and clipped progress layer; thin bars get a smaller vertical inset.
    public final LayerDrawable buildProgressDrawable(Context context, int heightPx, int backgroundColor, int progressColor) {
        // A height of 0 or less keeps a 1dp inset; otherwise bars up to 4dp tall get no inset, up
        // to 8dp get 1dp and taller ones 2dp. Example at density 2: heightPx 6 is at most 8px, so
        // 0; heightPx 12 is at most 16px, so 2px; heightPx 40 gets 4px.
        int inset = dpToPx(context, 1);
        if (heightPx > 0) {
            inset = heightPx <= dpToPx(context, 4) ? 0 : heightPx <= dpToPx(context, 8) ? dpToPx(context, 1) : dpToPx(context, 2);
        }
        GradientDrawable bgShape = new GradientDrawable();
        bgShape.setShape(0);
        bgShape.setCornerRadius(dpToPx(context, 999));
        bgShape.setColor(backgroundColor);
        // The track and the progress layer get the same top and bottom inset, so the filled part
        // lines up with the track.
        InsetDrawable background = new InsetDrawable((Drawable) bgShape, 0, inset, 0, inset);
        
        GradientDrawable progShape = new GradientDrawable();
        progShape.setShape(0);
        progShape.setCornerRadius(dpToPx(context, 999));
        progShape.setColor(progressColor);
        InsetDrawable progress = new InsetDrawable((Drawable) progShape, 0, inset, 0, inset);
        
        // ClipDrawable shows only the share of the progress layer set by its level, which
        // ProgressBar drives from its progress value.
        ClipDrawable clip = new ClipDrawable(progress, 8388611, 1);
        
        LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{background, clip});
        // ProgressBar finds the track and the filled layer by these two ids, so both must stay
        // assigned.
        layerDrawable.setId(0, android.R.id.background);
        layerDrawable.setId(1, android.R.id.progress);
        return layerDrawable;
    }

    /**
     * Like styleButton with a fixed 16dp radius: accent fill, a 2dp border in the border colour
     * and text in the text-on-accent colour, all from the cached palette.
     */
    public static final void styleDefaultButton(Button button, Context context) {
        if (button == null) {
            return;
        }
        Context context2 = context;
        GradientDrawable drawable = instance.createSolidDrawable(context2, instance.getAccentColor(context2), instance.getBorderColor(context2), 16, 2);
        button.setBackground(drawable);
        button.setTextColor(instance.getTextOnAccentColor(context2));
    }

    public static final void styleButton(Button button, Context context, int radiusDp) {
        if (button == null) {
            return;
        }
        Context context2 = context;
        GradientDrawable drawable = instance.createSolidDrawable(context2, instance.getAccentColor(context2), instance.getBorderColor(context2), radiusDp, 2);
        button.setBackground(drawable);
        button.setTextColor(instance.getTextOnAccentColor(context2));
    }

    /**
     * Each id is looked up in the activity; ids with no view give null, which styleIconView
     * ignores, and flags 4 sets the radius to 999dp.
     */
    public static final void styleViews(Activity activity, int... ids) {
        int length = ids.length;
        for (int i = 0; i < length; i++) {
            int id = ids[i];
            View view = activity.findViewById(id);
            styleIconDefault(view, activity, 0, 4, null);
        }
    }
    
    public static /* synthetic */ void styleActivityViewsDefault(Activity activity, View view, ProgressBar progressBar, View[] extraViews, int flags, Object obj) {
        // Bit 2 drops view and bit 4 drops progressBar, passing null so styleActivityViews skips
        // them.
        styleActivityViews(activity, (flags & 2) != 0 ? null : view, (flags & 4) != 0 ? null : progressBar, extraViews);
    }

    public static final void styleActivityViews(Activity activity, View rootView, ProgressBar progress, View... extraViews) {
        // Flag bit 2 replaces async with true, so despite the false argument this call also starts
        // the remote fetch; the palette it applies synchronously also fills the cache that the
        // three colour reads below use.
        refreshDefault(instance, activity, false, 2, null);
        ViewStyler viewStyler = instance;
        int accent = viewStyler.getAccentColor(activity);
        int border = viewStyler.getBorderColor(activity);
        int text = viewStyler.getTextOnAccentColor(activity);
        
        if (rootView != null) {
            // The root gets a fixed colour int, not a palette colour.
            rootView.setBackgroundColor(-16777216);
        }
        if (progress != null) {
            viewStyler.tintProgressBar(progress, activity);
        }
        
        int length = extraViews.length;
        for (int i = 0; i < length; i++) {
            View view = extraViews[i];
            // Buttons only lose their background tint list and all-caps text, keeping their
            // background; ImageButtons get a pill background in the accent and border colours with
            // the image tinted in the text-on-accent colour; any other view has its current
            // background recoloured to the accent and stroked 2px in the border colour.
            if (view instanceof Button) {
                try {
                    ((Button) view).setBackgroundTintList(null);
                } catch (Exception e) {
                }
                ((Button) view).setAllCaps(false);
            } else if (view instanceof ImageButton) {
                ((ImageButton) view).setBackground(instance.createSolidDrawable(activity, accent, border, 999, 2));
                try {
                    ((ImageButton) view).setImageTintList(ColorStateList.valueOf(text));
                } catch (Exception e2) {
                }
            } else {
                ViewStyler viewStyler2 = instance;
                viewStyler2.tintBackground(view, accent);
                viewStyler2.strokeBackground(view, border, 2);
            }
        }
    }

    /**
     * Static bridge that ApplyPaletteTask calls on its worker thread; savePalette touches no
     * views, so it can run there.
     */
    public static final void storePalette(ViewStyler viewStyler, Context context, Palette palette) {
        viewStyler.savePalette(context, palette);
    }

    private final void savePalette(Context context, Palette palette) {
        // The cache is replaced before the preferences are written, so getPalette returns the new
        // palette at once; apply writes to disk asynchronously, under the same keys getPalette
        // reads.
        cachedPalette = palette;
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("app_theme_remote", 0);
        prefs.edit()
            .putString("accent_color", palette.getAccentHex())
            .putString("border_color", palette.getBorderHex())
            .putString("button_color", palette.getButtonHex())
            .putString("focus_color", palette.getFocusHex())
            .putString("text_on_accent", palette.getTextOnAccentHex())
            .putInt("button_opacity", palette.getButtonOpacityPercent())
            .putInt("button_pressed_opacity", palette.getButtonPressedOpacityPercent())
            .putInt("button_pill_opacity", palette.getButtonPillOpacityPercent())
            .putString("button_transparency_mode", palette.getButtonTransparencyMode())
            .apply();
    }
    
    public static /* synthetic */ void refreshDefault(ViewStyler instance, Activity activity, boolean async, int flags, Object obj) {
        // Bit 2 of flags replaces async with true.
        instance.refresh(activity, (flags & 2) != 0 ? true : async);
    }

    // Applies the stored palette now and, if requested, fetches the remote one on a background thread.
    public final void refresh(Activity activity, boolean async) {
        // Initialisation errors are swallowed, so the stored palette is still applied.
        try {
            AppConfigKt.initialize(activity.getApplicationContext());
        } catch (Exception e) {
        }
        // This part changes views directly, so refresh has to be called on the main thread; only
        // the fetch moves to the worker.
        Palette currentPalette = getPalette(activity);
        applyPaletteToViews(activity, currentPalette);
        if (!async) {
            return;
        }
        // ApplyPaletteTask does the fetch, the store and the main-thread apply; it is handed to
        // ThreadsKt.thread under the name "accent-remote".
        ThreadsKt.thread(true, false, null, "accent-remote", -1, new ApplyPaletteTask(activity));
    }

    // Downloads the theme JSON; returns null on any failure.
    private final Palette fetchRemotePalette() {
        try {
            String url = AppConfigKt.RouteUrls.appThemeUrl();
            // A blank URL means there is nothing to fetch.
            if (StringsKt.isBlank(url)) {
                return null;
            }
            Request request = new Request.Builder()
                .url(url)
                .get()
                .header("User-Agent", "ExampleApp/Accent")
                .build();
            
            // execute blocks the calling thread on network I/O, which Android rejects on the main
            // thread, so this is reached through ApplyPaletteTask on the accent-remote thread.
            Response response = getClient().newCall(request).execute();
            Palette parsed = null;
            try {
                // Only successful responses with a body are parsed; any other response yields
                // null.
                if (response.isSuccessful() && response.body() != null) {
                    parsed = parsePaletteJson(response.body().string());
                }
            } catch (Throwable th) {
                // closeFinally closes the response on both paths, attaching any close failure to a
                // pending throwable; the outer catch then turns every exception into null.
                CloseableKt.closeFinally(response, th);
                throw th;
            }
            CloseableKt.closeFinally(response, null);
            return parsed;
        } catch (Exception e) {
            return null;
        }
    }

    // Accepts either a JSON object or a single colour value.
    private final Palette parsePaletteJson(String json) {
        String trimmed = StringsKt.trim(json).toString();
        // Blank input gives null without trying to parse.
        if (StringsKt.isBlank(trimmed)) {
            return null;
        }
        try {
            JSONObject root = new JSONObject(trimmed);
            // optString gives an empty string for a missing key, which normalizeHex rejects, so
            // the accent falls through accent_color, app_color and color before the default, and
            // border, button and focus fall back to the accent. Example: {"app_color":"0f0"} gives
            // "#00FF00" for all four.
            String accent = firstValidColor(root.optString("accent_color"), root.optString("app_color"), root.optString("color"), "#E53935");
            String border = firstValidColor(root.optString("border_color"), accent, "#33FFFFFF");
            String button = firstValidColor(root.optString("button_color"), accent, "#9E9E9E");
            String focus = firstValidColor(root.optString("focus_color"), accent, "#FFFFFF");
            String textOnAccent = firstValidColor(root.optString("text_on_accent"), "#FFFFFF");
            
            // Each value passes through getIntOrDefault and is then clamped to 0..100, so 150
            // becomes 100.
            int buttonOpacity = clampOpacity(getIntOrDefault(root, "button_opacity", 55), 55);
            int buttonPressedOpacity = clampOpacity(getIntOrDefault(root, "button_pressed_opacity", 70), 70);
            int buttonPillOpacity = clampOpacity(getIntOrDefault(root, "button_pill_opacity", 50), 50);
            // The mode is normalised as it is when read from preferences, so a missing key gives
            // "medio".
            String buttonTransparencyMode = normalizeTransparencyMode(root.optString("button_transparency_mode"));
            
            return new Palette(accent, border, button, focus, textOnAccent, buttonOpacity, buttonPressedOpacity, buttonPillOpacity, buttonTransparencyMode);
        } catch (Exception e) {
            // Text that is not a JSON object, such as a bare "#ff0000" or "ff0000", lands here; if
            // it is a colour it fills the four colour fields as given, with the usual defaults
            // elsewhere, and otherwise the result is null.
            if (isValidColor(trimmed)) {
                return new Palette(trimmed, trimmed, trimmed, trimmed, "#FFFFFF", 55, 70, 50, "medio");
            }
            return null;
        }
    }

    private final int getIntOrDefault(JSONObject json, String key, int defaultValue) {
        // A missing key and a JSON null both give defaultValue; getInt accepts numbers and numeric
        // strings, and when it throws, a value such as "abc" also ends at defaultValue.
        if (json.has(key) && !json.isNull(key)) {
            try {
                return json.getInt(key);
            } catch (Exception e) {
                // Reached only when getInt throws. A null result from StringsKt.toIntOrNull gives defaultValue.
                Integer parsed = StringsKt.toIntOrNull(json.optString(key));
                return parsed != null ? parsed.intValue() : defaultValue;
            }
        }
        return defaultValue;
    }

    /**
     * Returns the normalised form of the first argument normalizeHex accepts, checking left to
     * right; callers end with a literal default that normalizeHex accepts, so the trailing
     * "#E53935" is reached only when every argument is rejected.
     */
    private final String firstValidColor(String... values) {
        for (String v : values) {
            String normalized = normalizeHex(v);
            if (normalized != null && !StringsKt.isBlank(normalized)) {
                return normalized;
            }
        }
        return "#E53935";
    }

    private final void applyPaletteToViews(Activity activity, Palette palette) {
        // The walk starts at the decor view's root, so the whole window is styled, not only the
        // content view; a missing window or decor view skips styling.
        Window window = activity.getWindow();
        if (window != null) {
             View decorView = window.getDecorView();
             if (decorView != null) {
                 View rootView = decorView.getRootView();
                 if (rootView != null) {
                     applyPaletteToTree(rootView, palette);
                 }
             }
        }
    }

    // Styles views according to their tag (accentFill, accentStroke<width>, accentText, accentProgress), then recurses.
    private final void applyPaletteToTree(View view, Palette palette) {
        Object tag = view.getTag();
        // The tag's string form is trimmed and a null tag becomes empty text, which matches none
        // of the keywords.
        String tagText = tag != null ? tag.toString() : null;
        String stringTag = tagText != null ? StringsKt.trim(tagText).toString() : null;
        String tagValue = stringTag != null ? stringTag : "";

        // Keywords match case-insensitively anywhere in the tag and only the first match in this
        // order applies, so a tag holding both accentFill and accentText gets only the fill. For a
        // plain view, the default 55 percent gives the fill alpha 140.
        if (StringsKt.contains(tagValue, "accentFill", true)) {
            if (view instanceof ImageButton) {
                styleAccentImageButton((ImageButton) view, palette);
            } else if (view instanceof Button) {
                styleAccentButton((Button) view, palette);
            } else {
                tintBackground(view, withOpacity(parseColorOrDefault(palette.getButtonHex(), "#9E9E9E"), palette.getButtonOpacityPercent()));
            }
        } else if (StringsKt.contains(tagValue, "accentStroke", true)) {
            // The text after "accentStroke" sets the width in pixels. For example, "accentStroke4"
            // gives 4, and a suffix that StringsKt.toIntOrNull rejects gives 2.
            String suffix = StringsKt.substringAfter(tagValue, "accentStroke", "2");
            // The suffix search is case-sensitive, unlike the keyword match, so a tag such as
            // "ACCENTSTROKE4" takes the missing-delimiter value "2"; the width is then applied in
            // pixels.
            Integer width = StringsKt.toIntOrNull(suffix);
            setStrokeColor(view.getBackground(), parseColorOrDefault(palette.getBorderHex(), "#33FFFFFF"), width != null ? width.intValue() : 2);
            view.invalidate();
        } else if (StringsKt.contains(tagValue, "accentText", true) && view instanceof TextView) {
            ((TextView) view).setTextColor(parseColorOrDefault(palette.getAccentHex(), "#E53935"));
        } else if (StringsKt.contains(tagValue, "accentProgress", true) && view instanceof ProgressBar) {
            tintProgressBar((ProgressBar) view, contextOf(view));
        }

        // These type checks run whatever the tag: every EditText gets the border colour as
        // background tint and every ProgressBar is retinted, so a ProgressBar tagged
        // accentProgress goes through tintProgressBar twice.
        if (view instanceof EditText) {
            try {
                ((EditText) view).setBackgroundTintList(ColorStateList.valueOf(parseColorOrDefault(palette.getBorderHex(), "#33FFFFFF")));
            } catch (Exception e) {
            }
        } else if (view instanceof ProgressBar) {
            tintProgressBar((ProgressBar) view, contextOf(view));
        }

        // Children are visited depth-first in index order with the same palette.
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            int childCount = vg.getChildCount();
            for (int i = 0; i < childCount; i++) {
                applyPaletteToTree(vg.getChildAt(i), palette);
            }
        }
    }

    /**
     * Normal fill is the button colour at buttonOpacityPercent, pressed at
     * buttonPressedOpacityPercent and focused lightened by 12 percent at the normal percentage;
     * all three states share the border colour.
     */
    private final void styleAccentButton(Button button, Palette palette) {
        Context context = button.getContext();
        int accentColor = parseColorOrDefault(palette.getButtonHex(), "#9E9E9E");
        int normal = withOpacity(accentColor, palette.getButtonOpacityPercent());
        int stroke = parseColorOrDefault(palette.getBorderHex(), "#33FFFFFF");
        int pressed = withOpacity(accentColor, palette.getButtonPressedOpacityPercent());
        // Example: a channel of 158 from the default "#9E9E9E" becomes 158 + round(97 × 0.12 =
        // 11.64) = 170.
        int focused = withOpacity(lighten(accentColor, 0.12f), palette.getButtonOpacityPercent());
        
        // getHeight is 0 before layout, so unmeasured buttons get radius 22dp like tall ones, and
        // only measured buttons up to 42dp get 16dp. Example at density 3: a 120px button is at
        // most 126px, so 16dp.
        int radius = (button.getHeight() <= 0 || button.getHeight() > dpToPx(context, 42)) ? 22 : 16;
        // Pressed and focused states use a 2dp stroke and the default state 1dp.
        Drawable background = buildStateDrawable(0, radius, normal, focused, pressed, stroke, 1, 2, context);
        button.setBackground(background);
        button.setTextColor(parseColorOrDefault(palette.getTextOnAccentHex(), "#FFFFFF"));
    }

    private final void styleAccentImageButton(ImageButton button, Palette palette) {
        Context context = button.getContext();
        int accentColor = parseColorOrDefault(palette.getButtonHex(), "#9E9E9E");
        int normal = withOpacity(accentColor, palette.getButtonOpacityPercent());
        int stroke = parseColorOrDefault(palette.getBorderHex(), "#33FFFFFF");
        int pressed = withOpacity(accentColor, palette.getButtonPressedOpacityPercent());
        int focused = withOpacity(lighten(accentColor, 0.12f), palette.getButtonOpacityPercent());

        ViewGroup.LayoutParams layoutParams = button.getLayoutParams();
        // Both layout sizes must be fixed positive values, so MATCH_PARENT, WRAP_CONTENT and
        // missing params never count; sizes within 8dp of each other count as square. Example at
        // density 2: 96 by 100px differ by 4, at most 16, so the button becomes round.
        boolean isSquare = layoutParams != null && layoutParams.width > 0 && layoutParams.height > 0 && Math.abs(layoutParams.width - layoutParams.height) <= dpToPx(context, 8);
        
        // Shape 1 is GradientDrawable.OVAL, for which buildShapeDrawable sets no corner radius, so
        // the 999 is not applied.
        int shape = isSquare ? 1 : 0;
        int radius = isSquare ? 999 : 16;
        
        Drawable background = buildStateDrawable(shape, radius, normal, focused, pressed, stroke, 1, 2, context);
        button.setBackground(background);
        try {
            button.setImageTintList(ColorStateList.valueOf(parseColorOrDefault(palette.getTextOnAccentHex(), "#FFFFFF")));
        } catch (Exception e) {
        }
    }

    /**
     * Same rule as readTransparencyMode for JSON text: null, blank or unknown words give "medio",
     * and matching happens after trimming and lower-casing.
     */
    private final String normalizeTransparencyMode(String mode) {
        String lowerCase = mode != null ? StringsKt.trim(mode).toString().toLowerCase(Locale.ROOT) : null;
        if (lowerCase != null) {
            switch (lowerCase.hashCode()) {
                case 97619194:
                    if (lowerCase.equals("forte")) {
                        return lowerCase;
                    }
                    break;
                case 97691713:
                    if (lowerCase.equals("fraco")) {
                        return lowerCase;
                    }
                    break;
                case 103772146:
                    if (lowerCase.equals("medio")) {
                        return lowerCase;
                    }
                    break;
            }
        }
        return "medio";
    }

    private final int clampOpacity(int value, int defaultValue) {
        // Clamps into 0..100, so 250 gives 100 and -3 gives 0.
        int clamped = RangesKt.coerceIn(value, 0, 100);
        return (clamped < 0 || clamped >= 101) ? defaultValue : clamped;
    }

    /**
     * Text that normalizeHex rejects, such as "GGGGGG", gives way to fallbackHex, then to
     * "#E53935".
     */
    private final int parseColorOrDefault(String rawHex, String fallbackHex) {
        // Example: rawHex "blue" fails normalizeHex and fallback "#9E9E9E" passes, so that grey is
        // parsed. Color.parseColor gets the normalised six- or eight-digit text, and if it still
        // throws, "#E53935" is parsed instead.
        String valid = normalizeHex(rawHex);
        if (valid == null) {
            valid = normalizeHex(fallbackHex);
        }
        if (valid == null) {
            valid = "#E53935";
        }
        try {
            return Color.parseColor(valid);
        } catch (Exception e) {
            return Color.parseColor("#E53935");
        }
    }

    // Normalises "0x"/"#"/bare hex to upper-case "#RRGGBB"-style; 3 and 4 digit forms are expanded.
    private final String normalizeHex(String value) {
        // Null and blank input give null.
        String trimmed = value != null ? StringsKt.trim(value).toString() : null;
        String raw = trimmed != null ? trimmed : "";
        if (StringsKt.isBlank(raw)) {
            return null;
        }
        // A 0x prefix in either case is replaced by "#", so "0xFF8800" becomes "#FF8800"; bare
        // digits get "#" added below.
        if (StringsKt.startsWith(raw, "0x", true)) {
            String suffix = raw.substring(2);
            raw = "#" + suffix;
        }
        if (!StringsKt.startsWith(raw, "#", false)) {
            raw = "#" + raw;
        }
        
        String digits = raw.substring(1);
        // Only hex digits make a colour, so a word such as "blue" is not one.
        if (!digits.matches("[0-9A-Fa-f]*")) {
            return null;
        }
        
        String expanded;
        // Three or four digits have each digit doubled, so "#abc" becomes "#AABBCC" and "#1234"
        // becomes "#11223344"; six or eight are kept, and any other length, including no digits
        // after "#", gives null. The result is upper-case.
        switch (digits.length()) {
            case 3:
                Collection acc = new ArrayList(digits.length());
                for (int i = 0; i < digits.length(); i++) {
                    char c = digits.charAt(i);
                    acc.add("" + c + c);
                }
                expanded = CollectionsKt.joinToString(acc, "", "", "", -1, "...", null);
                break;
            case 4:
                Collection acc2 = new ArrayList(digits.length());
                for (int i = 0; i < digits.length(); i++) {
                    char c = digits.charAt(i);
                    acc2.add("" + c + c);
                }
                expanded = CollectionsKt.joinToString(acc2, "", "", "", -1, "...", null);
                break;
            case 5:
            case 7:
            default:
                return null;
            case 6:
            case 8:
                expanded = digits;
                break;
        }
        
        String upper = expanded.toUpperCase(Locale.ROOT);
        return "#" + upper;
    }

    /**
     * StateListDrawable uses the first entry whose states match, so pressed is checked before
     * focused, and the empty state set, which matches anything, must stay last. Pressed and
     * focused use focusStrokeWidth, the default entry defaultStrokeWidth.
     */
    private final Drawable buildStateDrawable(int shape, int radiusDp, int defaultFill, int focusFill, int pressFill, int strokeColor, int defaultStrokeWidth, int focusStrokeWidth, Context context) {
        StateListDrawable stateList = new StateListDrawable();
        stateList.addState(new int[]{android.R.attr.state_pressed}, buildShapeDrawable(shape, context, radiusDp, strokeColor, pressFill, focusStrokeWidth));
        stateList.addState(new int[]{android.R.attr.state_focused}, buildShapeDrawable(shape, context, radiusDp, strokeColor, focusFill, focusStrokeWidth));
        stateList.addState(new int[0], buildShapeDrawable(shape, context, radiusDp, strokeColor, defaultFill, defaultStrokeWidth));
        return stateList;
    }

    /**
     * Thickness is converted from dp, and the corner radius is only set for shapes other than the
     * oval.
     */
    private static final GradientDrawable buildShapeDrawable(int shape, Context context, int radiusDp, int strokeColor, int fillColor, int thickness) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(shape);
        if (shape != 1) {
            drawable.setCornerRadius(instance.dpToPx(context, radiusDp));
        }
        drawable.setColor(fillColor);
        drawable.setStroke(instance.dpToPx(context, thickness), strokeColor);
        return drawable;
    }
    
    /**
     * Tints the bar and its track, then swaps in a fresh layered drawable sized to the bar; each
     * step catches its own exceptions, so a failure in the first does not stop the second.
     */
    public final void tintProgressBar(ProgressBar progressBar, Context context) {
        if (progressBar == null) {
            return;
        }
        int accent = getAccentColor(context);
        try {
            progressBar.setProgressTintList(ColorStateList.valueOf(accent));
            progressBar.setProgressBackgroundTintList(ColorStateList.valueOf(Color.argb(160, 18, 18, 18)));
            progressBar.setIndeterminateTintList(ColorStateList.valueOf(accent));
        } catch (Exception e) {
        }
        try {
            // The measured height is used when positive, else the layout height, which may be 0 or
            // a negative MATCH_PARENT or WRAP_CONTENT value that buildProgressDrawable treats as
            // unknown, giving a 1dp inset.
            Integer height = progressBar.getHeight();
            Integer actualHeight = (height == null || height.intValue() <= 0) ? null : height;
            int finalHeight;
            if (actualHeight != null) {
                finalHeight = actualHeight.intValue();
            } else {
                ViewGroup.LayoutParams params = progressBar.getLayoutParams();
                Integer paramHeight = params != null ? params.height : null;
                finalHeight = paramHeight != null ? paramHeight.intValue() : 0;
            }
            // Flags 4 makes the track the dark grey default, so the 0 passed for it is replaced;
            // the fill is the accent.
            progressBar.setProgressDrawable(createProgressDrawableDefault(this, context, finalHeight, 0, accent, 4, null));
        } catch (Exception e2) {
        }
    }

    private final Context contextOf(View view) {
        Context context = view.getContext();
        return context;
    }

    // Recolours every GradientDrawable reachable through insets and layers; true if any was changed.
    private final boolean tintDrawable(Drawable drawable, int color) {
        if (drawable == null) {
            return false;
        }
        if (drawable instanceof GradientDrawable) {
            GradientDrawable gradientDrawable = (GradientDrawable) drawable;
            // mutate comes first so the new colour does not reach other drawables that share this
            // one's constant state.
            gradientDrawable.mutate();
            gradientDrawable.setColor(color);
            return true;
        } else if (drawable instanceof InsetDrawable) {
            return tintDrawable(((InsetDrawable) drawable).getDrawable(), color);
        } else {
            if (drawable instanceof LayerDrawable) {
                LayerDrawable layerDrawable = (LayerDrawable) drawable;
                int count = layerDrawable.getNumberOfLayers();
                boolean applied = false;
                for (int i = 0; i < count; i++) {
                    // Each layer is recursed into before the OR, so every layer is recoloured even
                    // after an earlier one succeeded.
                    boolean result = tintDrawable(layerDrawable.getDrawable(i), color);
                    applied = applied || result;
                }
                return applied;
            } else if (!(drawable instanceof RippleDrawable)) {
                return false;
            } else {
                RippleDrawable rippleDrawable = (RippleDrawable) drawable;
                int count2 = rippleDrawable.getNumberOfLayers();
                boolean applied2 = false;
                for (int i2 = 0; i2 < count2; i2++) {
                    boolean result2 = tintDrawable(rippleDrawable.getDrawable(i2), color);
                    applied2 = applied2 || result2;
                }
                return applied2;
            }
        }
    }

    // Same traversal as tintDrawable, but sets the stroke (width in pixels).
    private final boolean setStrokeColor(Drawable drawable, int color, int width) {
        if (drawable == null) {
            return false;
        }
        if (drawable instanceof GradientDrawable) {
            GradientDrawable gradientDrawable = (GradientDrawable) drawable;
            gradientDrawable.mutate();
            // The width is used as pixels, with no dp conversion.
            gradientDrawable.setStroke(width, color);
            return true;
        } else if (drawable instanceof InsetDrawable) {
            return setStrokeColor(((InsetDrawable) drawable).getDrawable(), color, width);
        } else {
            if (drawable instanceof LayerDrawable) {
                LayerDrawable layerDrawable = (LayerDrawable) drawable;
                int count = layerDrawable.getNumberOfLayers();
                boolean applied = false;
                for (int i = 0; i < count; i++) {
                    boolean result = setStrokeColor(layerDrawable.getDrawable(i), color, width);
                    applied = applied || result;
                }
                return applied;
            } else if (!(drawable instanceof RippleDrawable)) {
                return false;
            } else {
                RippleDrawable rippleDrawable = (RippleDrawable) drawable;
                int count2 = rippleDrawable.getNumberOfLayers();
                boolean applied2 = false;
                for (int i2 = 0; i2 < count2; i2++) {
                    boolean result2 = setStrokeColor(rippleDrawable.getDrawable(i2), color, width);
                    applied2 = applied2 || result2;
                }
                return applied2;
            }
        }
    }

    /**
     * Rebuilds with the same flags-60 defaults as bindFocusBackground, so focus only changes the
     * fill and stroke.
     */
    private static final void applyFocusBackground(Context context, View view, boolean hasFocus) {
        Context context2 = context;
        view.setBackground(buildStrokedDefault(instance, context2, hasFocus, 0, 0, 0, 0, 60, null));
    }

    /**
     * Rebuilds the card with radius 16dp and opacity 12 as bindFocusOutline does; a fresh drawable
     * is made on every focus change.
     */
    private static final void applyFocusOutline(Context context, View view, boolean hasFocus) {
        Context context2 = context;
        view.setBackground(buildCardBackgroundDefault(instance, context2, hasFocus, 0, 0, 12, null));
    }

    /**
     * Bridge that ApplyPaletteTask calls from its main-thread post; it walks the whole window
     * tree.
     */
    public static final void applyPaletteToActivity(ViewStyler viewStyler, Activity activity, Palette palette) {
        viewStyler.applyPaletteToViews(activity, palette);
    }

    /**
     * Bridge for the blocking fetch, to be called off the main thread; null means no palette could
     * be fetched or parsed.
     */
    public static final Palette fetchPalette(ViewStyler viewStyler) {
        return viewStyler.fetchRemotePalette();
    }

    /**
     * Sets one fixed colour int on the status bar, navigation bar, content view and each listed
     * view; ids that find no view are skipped and lookup failures are ignored.
     */
    public static final void applyDarkBackgrounds(Activity activity, int... ids) {
        Window window = activity.getWindow();
        if (window != null) {
            window.setStatusBarColor(-16777216);
        }
        Window window2 = activity.getWindow();
        if (window2 != null) {
            window2.setNavigationBarColor(-16777216);
        }
        View contentView = activity.findViewById(android.R.id.content);
        if (contentView != null) {
            contentView.setBackgroundColor(-16777216);
        }
        
        int length = ids.length;
        for (int i = 0; i < length; i++) {
            int id = ids[i];
            try {
                View view = activity.findViewById(id);
                if (view != null) {
                    view.setBackgroundColor(-16777216);
                }
            } catch (Exception e) {
            }
        }
    }
    
    // Styles the bottom tab bar, hides tabs that are not allowed and highlights the selected one.
    public static final void applyTabSelection(Activity activity, Integer selectedViewId) {
        // Without any of the three bar ids there is nothing to style, and the bootstrap call at
        // the end is skipped too.
        View content = instance.findTargetView(activity);
        if (content == null) {
            return;
        }
        int accent = instance.getAccentColor(activity);
        
        GradientDrawable topRadius = new GradientDrawable();
        topRadius.setShape(0);
        // Radii come in pairs for top-left, top-right, bottom-right and bottom-left, so only the
        // top corners are rounded, by 20dp.
        topRadius.setCornerRadii(new float[]{instance.dpToPx(activity, 20), instance.dpToPx(activity, 20), instance.dpToPx(activity, 20), instance.dpToPx(activity, 20), 0.0f, 0.0f, 0.0f, 0.0f});
        topRadius.setColor(Color.parseColor("#D5121212"));
        content.setBackground(topRadius);
        
        // Maps each tab's icon id to its label id; mapOf keeps insertion order, so tabs are
        // processed in this listed order.
        Map tabMappings = MapsKt.mapOf(TuplesKt.to(Integer.valueOf(StringResIds.firstTabIcon), Integer.valueOf(StringResIds.firstTabLabel)), TuplesKt.to(Integer.valueOf(StringResIds.moviesTabIcon), Integer.valueOf(StringResIds.moviesTabLabel)), TuplesKt.to(Integer.valueOf(StringResIds.liveTabIcon), Integer.valueOf(StringResIds.liveTabLabel)), TuplesKt.to(Integer.valueOf(StringResIds.seriesTabIcon), Integer.valueOf(StringResIds.seriesTabLabel)), TuplesKt.to(Integer.valueOf(StringResIds.fifthTabIcon), Integer.valueOf(StringResIds.fifthTabLabel)));
        
        // Access rules are refreshed before isTabVisible queries them, and any Throwable from the
        // refresh is swallowed.
        try {
             ContentAccessRules.INSTANCE.refresh(activity);
        } catch (Throwable th) {
        }
        
        Set<Map.Entry> entries = tabMappings.entrySet();
        Iterator iterator = entries.iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            int iconId = ((Number) entry.getKey()).intValue();
            int labelId = ((Number) entry.getValue()).intValue();
            
            ImageView iconView = (ImageView) activity.findViewById(iconId);
            // A tab whose icon is missing is skipped entirely, label included.
            if (iconView == null) {
                continue; 
            }
            TextView labelView = (TextView) activity.findViewById(labelId);
            boolean visible = isTabVisible(activity, iconId);
            
            View parent = iconView.getParent() instanceof View ? (View) iconView.getParent() : null;
            if (parent != null) {
                // Visibility 0 is VISIBLE and 8 is GONE, so hidden tabs take no space; the icon's
                // parent is hidden along with the icon and label.
                parent.setVisibility(visible ? 0 : 8);
            }
            
            iconView.setVisibility(visible ? 0 : 8);
            if (labelView != null) {
                labelView.setVisibility(visible ? 0 : 8);
            }
            if (!visible) {
                continue;
            }
            
            // Only the tab whose icon id equals selectedViewId gets the accent; a null id leaves
            // every visible tab in colour -1.
            boolean isSelected = selectedViewId != null && iconId == selectedViewId.intValue();
            int color = isSelected ? accent : -1;
            
            View iconParent = iconView.getParent() instanceof View ? (View) iconView.getParent() : null;
            if (iconParent != null) {
                iconParent.setBackground(null);
            }
            
            ViewGroup.LayoutParams lp = iconView.getLayoutParams();
            if (lp != null) {
                int desiredSize = instance.dpToPx(activity, 24);
                // Layout params are reassigned only when the size is not already 24dp, avoiding a
                // layout request when nothing changes.
                if (lp.width != desiredSize || lp.height != desiredSize) {
                    lp.width = desiredSize;
                    lp.height = desiredSize;
                    iconView.setLayoutParams(lp);
                }
            }
            
            iconView.setPadding(instance.dpToPx(activity, 2), instance.dpToPx(activity, 2), instance.dpToPx(activity, 2), instance.dpToPx(activity, 2));
            try {
                iconView.setImageTintList(ColorStateList.valueOf(color));
            } catch (Exception e2) {
            }
            
            if (labelView != null) {
                labelView.setTextColor(color);
            }
            if (labelView != null) {
                // setTextSize with one argument is in sp, so the selected label is 11sp and bold
                // while the others are 10sp.
                labelView.setTextSize(isSelected ? 11.0f : 10.0f);
            }
            if (labelView != null) {
                labelView.setTypeface(isSelected ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            }
        }
        try {
            // Bootstrap runs after the bar is styled, and any Throwable it raises is swallowed.
            AppBootstrap.bootstrap(activity);
        } catch (Throwable th4) {
        }
    }

    /**
     * Tries the three bar ids in order and returns the first view found, or null if none exists.
     */
    private final View findTargetView(Activity activity) {
        View content = activity.findViewById(StringResIds.navBar);
        if (content == null) {
            content = activity.findViewById(StringResIds.navBarAlt);
        }
        if (content == null) {
            content = activity.findViewById(StringResIds.navBarFallback);
        }
        return content;
    }
    
    /**
     * Only the movies, series and live tabs are gated by ContentAccessRules; any other id is
     * visible.
     */
    private static final boolean isTabVisible(Activity act, int viewId) {
        if (viewId == StringResIds.moviesTabIcon) {
            return ContentAccessRules.INSTANCE.areMoviesAllowed(act);
        }
        if (viewId == StringResIds.seriesTabIcon) {
            return ContentAccessRules.INSTANCE.areSeriesAllowed(act);
        }
        if (viewId == StringResIds.liveTabIcon) {
            return ContentAccessRules.INSTANCE.isLiveAllowed(act);
        }
        return true;
    }
}
