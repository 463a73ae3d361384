/*
 * Downloads poster images in the background, scales them down to the device's maximum image size
 * and stores them as WebP files in the app cache directory. A caller supplies a cache key, which
 * is hashed into the file name, and either asks for the existing file with getCachedFile or starts
 * a download with prefetch or saveFromUrl. Downloads run on a lazily created two-thread pool, and
 * an in-flight map makes sure each key has at most one download queued or running at a time. Files
 * no larger than MIN_POSTER_BYTES are treated as absent.
 */
package com.vellenix.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.io.CloseableKt;
import kotlin.ranges.RangesKt;
import kotlin.text.Charsets;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Cache em disco de pôsteres, gravados como WebP.
 */
public final class PosterCache {

    public static final PosterCache instance = new PosterCache();

    /**
     * Files at or below this size count as missing, so a tiny or broken file is downloaded again.
     */
    private static final int MIN_POSTER_BYTES = 1400;

    private static final Lazy httpClient = LazyKt.lazy(PosterClientFactory.instance);

    private static final Lazy ioExecutor = LazyKt.lazy(IoExecutorFactory.instance);

    /**
     * Keys of downloads currently queued or running, used only for deduplication; the value is
     * never read.
     */
    private static final ConcurrentHashMap<String, Boolean> inFlight = new ConcurrentHashMap();

    private PosterCache() {
    }

    private final File cacheDir(Context context) {
        File dir = new File(context.getCacheDir(), "poster_cache");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * The same key always maps to the same file, since the name is the MD5 hex of the key plus
     * ".webp".
     */
    private final File fileFor(Context context, String key) {
        return new File(cacheDir(context), md5(key) + ".webp");
    }

    /**
     * Doubles the sample size while both halved dimensions stay at or above the target; for
     * 2000x3000 with a 500x750 target, sample goes 1 to 2 to 4 and stops, decoding at 500x750.
     */
    private final int calculateSampleSize(int width, int height, int reqWidth, int reqHeight) {
        int sample = 1;

        // Unknown bounds or a zero target leave the sample at 1, so the image decodes at full
        // size.
        if (width > 0 && height > 0 && reqWidth > 0 && reqHeight > 0) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;

            while (halfHeight / sample >= reqHeight && halfWidth / sample >= reqWidth) {
                sample *= 2;
            }
        }

        return RangesKt.coerceAtLeast(sample, 1);
    }

    private final OkHttpClient getHttpClient() {
        return (OkHttpClient) httpClient.getValue();
    }

    private final ExecutorService getIoExecutor() {
        return (ExecutorService) ioExecutor.getValue();
    }

    private final String md5(String input) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(input.getBytes(Charsets.UTF_8));

            // With no limit (-1) every byte is joined, giving a 32-character lowercase hex name.
            return ArraysKt.joinToString(
                    bytes,
                    "",
                    "",
                    "",
                    -1,
                    "...",
                    ByteHexFormatter.instance
            );
        } catch (Exception ignored) {
            // Falls back to the string's hashCode in decimal if MD5 cannot be used.
            return String.valueOf(input.hashCode());
        }
    }

    private final boolean isValidUrl(String url) {
        return ImageUrls.INSTANCE.isHttpUrl(url);
    }

    private static final void downloadPoster(
            Context appContext,
            String rawKey,
            String poster,
            String inProgressKey
    ) {
        try {
            PosterCache owner = PosterCache.instance;
            File output = owner.fileFor(appContext, rawKey);

            // Another task may have finished this poster after the download was queued, so the
            // check is repeated here.
            if (output.exists() && output.length() > MIN_POSTER_BYTES) {
                return;
            }

            Request request = new Request.Builder()
                    .url(poster)
                    .get()
                    .header(
                            "User-Agent",
                            "Mozilla/5.0 (Linux; Android 9; THEFULLTV) "
                                    + "AppleWebKit/537.36 Chrome/120 Mobile Safari/537.36"
                    )
                    .header(
                            "Accept",
                            "image/avif,image/webp,image/apng,image/*,*/*;q=0.8"
                    )
                    .build();

            OkHttpClient client = owner.getHttpClient();

            Response response =
                    client.newCall(request).execute();

            try {
                if (response.isSuccessful()) {
                    ResponseBody body = response.body();
                    byte[] bytes = body != null ? body.bytes() : null;

                    // A failed request or empty body leaves any existing file untouched.
                    if (bytes != null && bytes.length != 0) {
                        // Read only the dimensions first to choose a sample size
                        BitmapFactory.Options bounds = new BitmapFactory.Options();
                        // Decoding only the bounds reads width and height without allocating
                        // pixels.
                        bounds.inJustDecodeBounds = true;
                        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);

                        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
                        Pair targetSize = DeviceProfile.INSTANCE.getMaxImageSize(appContext);
                        int targetWidth = ((Number) targetSize.component1()).intValue();
                        int targetHeight = ((Number) targetSize.component2()).intValue();
                        decodeOptions.inSampleSize = owner.calculateSampleSize(
                                bounds.outWidth,
                                bounds.outHeight,
                                targetWidth,
                                targetHeight
                        );
                        // RGB_565 uses two bytes per pixel and has no alpha, halving memory
                        // compared with ARGB_8888.
                        decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
                        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, decodeOptions);

                        if (bitmap != null) {
                            try {
                                // Write to a temporary file so a partial write never replaces the cached poster
                                File temp = new File(output.getAbsolutePath() + ".tmp");
                                OutputStream stream = new FileOutputStream(temp);
                                try {
                                    // WebP at quality 76 is written first to the temporary file.
                                    bitmap.compress(Bitmap.CompressFormat.WEBP, 76, stream);
                                    stream.flush();
                                } catch (Throwable failure) {
                                    CloseableKt.closeFinally(stream, failure);
                                    throw failure;
                                }
                                CloseableKt.closeFinally(stream, null);

                                // Output of 1024 bytes or less is discarded instead of replacing
                                // the cached file.
                                if (temp.exists() && temp.length() > 1024L) {
                                    try {
                                        if (output.exists()) {
                                            output.delete();
                                        }
                                    } catch (Exception ignored) {
                                    }
                                    temp.renameTo(output);
                                } else {
                                    try {
                                        temp.delete();
                                    } catch (Exception ignored) {
                                    }
                                }
                            } finally {
                                try {
                                    // Frees the pixel memory at once, whether or not the write
                                    // succeeded.
                                    bitmap.recycle();
                                } catch (Exception ignored) {
                                }
                            }
                        }
                    }
                }
            } catch (Throwable failure) {
                CloseableKt.closeFinally(response, failure);
                throw failure;
            }

            CloseableKt.closeFinally(response, null);
        } catch (Exception ignored) {
        } finally {
            // Runs on every path, including early returns and errors, so a later call can retry
            // this key.
            PosterCache.inFlight.remove(inProgressKey);
        }
    }


    /**
     * Returns null for a missing or too-small file, or when building the path fails.
     */
    public final File getCachedFile(Context context, String key) {
        try {
            File file = fileFor(context, key);

            if (file.exists() && file.length() > MIN_POSTER_BYTES) {
                return file;
            }
        } catch (Exception ignored) {
        }

        return null;
    }

    /**
     * Skips the download when the resolved URL is not http(s) or a large enough file already
     * exists; saveFromUrl then resolves the URL again before queuing.
     */
    public final void prefetch(Context context, String poster, String key) {
        String resolved =
                ImageUrls.resolveImageUrl$default(
                        ImageUrls.INSTANCE,
                        context,
                        poster,
                        null,
                        4,
                        null
                );

        if (!isValidUrl(resolved)) {
            return;
        }

        File file = fileFor(context, key);

        try {
            if (file.exists() && file.length() > MIN_POSTER_BYTES) {
                return;
            }
        } catch (Exception ignored) {
        }

        saveFromUrl(context, resolved, key);
    }

    public final void saveFromUrl(Context context, String imageUrl, String cacheKey) {
        String resolvedPoster =
                ImageUrls.resolveImageUrl$default(
                        ImageUrls.INSTANCE,
                        context,
                        imageUrl,
                        null,
                        4,
                        null
                );

        if (!isValidUrl(resolvedPoster)) {
            return;
        }

        String inProgressKey = "SAVE:" + cacheKey;
        // putIfAbsent is atomic, so of two concurrent callers with the same key only the one that
        // gets null queues a download.
        Boolean alreadyRunning =
                inFlight.putIfAbsent(inProgressKey, true);

        if (alreadyRunning != null) {
            return;
        }

        ExecutorService executor = getIoExecutor();

        executor.execute(() ->
                downloadPoster(context, cacheKey, resolvedPoster, inProgressKey)
        );
    }
}
