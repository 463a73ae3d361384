/*
 * Wraps Glide image loading in a few fixed request profiles. Full-screen images are sized from the
 * display within fixed bounds, decoded as RGB_565 and fitted inside the view. Remote images are
 * cached on disk, while bundled drawables are not. Thumbnails are sized from a dp value, clamped
 * in pixels, and their URL is first rewritten by PanelBrandingPrefs. preloadImage warms the cache
 * for a 360-pixel square with no target view and ignores any error it meets.
 */
package com.vellenix.android;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.RequestOptions;

import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

public final class ImageLoader {
    public static final ImageLoader INSTANCE = new ImageLoader();

    private ImageLoader() {
    }

    /**
     * Default-argument bridge: bit 4 of mask swaps placeholderResId for
     * DrawableResIds.defaultBackdrop, and other bits change nothing.
     */
    public static void loadResourceImage(ImageLoader imageLoader, Activity activity,
                                         ImageView imageView, int placeholderResId,
                                         int mask, Object marker) {
        if ((mask & 4) != 0) {
            placeholderResId = DrawableResIds.defaultBackdrop;
        }
        imageLoader.loadResourceImage(activity, imageView, placeholderResId);
    }

    public final void loadScaledImage(Activity activity, ImageView imageView,
                                      String url) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // Width and height come from the screen size passed through RangesKt.coerceIn with bounds 360–900
        // and 640–1600.
        int targetWidth = RangesKt.coerceIn(metrics.widthPixels, 360, 900);
        // Example: a 1080 by 2340 screen gives a 900 by 1600 target, and a 320-pixel-wide screen
        // is raised to 360.
        int targetHeight = RangesKt.coerceIn(metrics.heightPixels, 640, 1600);
        // CENTER_OUTSIDE keeps the decoded bitmap at least as large as the target on both sides,
        // and centerInside then fits it without cropping. RGB_565 uses 2 bytes per pixel and drops
        // alpha. The timeout is 7000 ms.
        Glide.with(activity).load(url).apply(((((((new RequestOptions()
                .override(targetWidth, targetHeight))
                .downsample(DownsampleStrategy.CENTER_OUTSIDE)).format(DecodeFormat.PREFER_RGB_565)).centerInside())
                .dontAnimate()).timeout(7000))
                .diskCacheStrategy(DiskCacheStrategy.ALL)).into(imageView);
    }

    public final void loadResourceImage(Activity activity, ImageView imageView,
                                        int placeholderResId) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        int targetWidth = RangesKt.coerceIn(metrics.widthPixels, 360, 900);
        int targetHeight = RangesKt.coerceIn(metrics.heightPixels, 640, 1600);
        // Same sizing as loadScaledImage, but nothing is written to disk cache because the
        // drawable ships with the app, and no timeout is set.
        Glide.with(activity).load(placeholderResId).apply((((((new RequestOptions()
                .override(targetWidth, targetHeight))
                .downsample(DownsampleStrategy.CENTER_OUTSIDE)).format(DecodeFormat.PREFER_RGB_565)).centerInside())
                .dontAnimate()).diskCacheStrategy(DiskCacheStrategy.NONE)).into(imageView);
    }

    public final void loadThumbnail(Activity activity, ImageView imageView,
                                    String url, int size) {
        // Unit 1 is TypedValue.COMPLEX_UNIT_DIP, so size is read as dp. Example: 64 dp at density
        // 3.0 gives 192 px, while 100 dp gives 300 and is clamped to 260.
        int px = (int) TypedValue.applyDimension(1,
                size, activity.getResources().getDisplayMetrics());
        px = RangesKt.coerceIn(px, 48, 260);
        // Every thumbnail URL goes through getLogoUrl here, unlike preloadImage, which rewrites
        // only logo.php image URLs.
        String normalized = PanelBrandingPrefs.INSTANCE.getLogoUrl(activity, url);
        Glide.with(activity).load(normalized).apply(((((new RequestOptions()
                .override(px, px))
                .fitCenter()).dontAnimate()).timeout(7000))
                .diskCacheStrategy(DiskCacheStrategy.ALL)).into(imageView);
    }

    public final void preloadImage(Activity activity, String url) {
        if (StringsKt.isBlank(url)) {
            return;
        }
        String target = url;
        // Both substrings must appear and are matched case-sensitively; any other URL is preloaded
        // as given.
        if (StringsKt.contains(url, "logo.php", false)
                && StringsKt.contains(url, "app_image=1", false)) {
            target = PanelBrandingPrefs.INSTANCE.getLogoUrl(activity, url);
        }
        try {
            // The application context ties the preload to the app rather than the activity, so it
            // is not cancelled when the activity stops.
            Glide.with(activity.getApplicationContext()).load(target)
                    .apply((((((new RequestOptions().override(360, 360))
                            .fitCenter()).dontAnimate()).timeout(5000))
                            .diskCacheStrategy(DiskCacheStrategy.ALL)))
                    .preload();
        } catch (Exception ignored) {
        }
    }
}
