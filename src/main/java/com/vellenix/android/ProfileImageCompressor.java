/*
 * Turns a picked image Uri into a JPEG in the app cache for a profile upload, or returns null on
 * any failure. compressToCacheFile decodes through decodeSampled, scales the result so its longer
 * side is at most 1280 pixels, writes it at quality 88 and checks that the file is between 1 byte
 * and 5 MiB. On API 28 and up, ImageDecoder decodes with configureDecoder setting the output size.
 * Older versions read the bounds first and then decode with a power-of-two sample size. Sources
 * over 40 million pixels are refused on both paths.
 */
package com.vellenix.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.io.CloseableKt;
import kotlin.ranges.RangesKt;

public final class ProfileImageCompressor {
    /**
     * Longest side allowed in the saved image, in pixels.
     */
    private static final int MAX_DIMENSION = 1280;
    /**
     * Cap on source width times height; larger images are refused before a full decode.
     */
    private static final long MAX_SOURCE_PIXELS = 40000000;
    public static final ProfileImageCompressor INSTANCE = new ProfileImageCompressor();
    private static final int JPEG_QUALITY = 88;

    private ProfileImageCompressor() {
    }

    private final Bitmap decodeSampled(Context context, Uri uri) throws IOException {
        if (Build.VERSION.SDK_INT >= 28) {
            ImageDecoder.Source createSource = ImageDecoder.createSource(context.getContentResolver(), uri);
            return ImageDecoder.decodeBitmap(createSource,
                    (imageDecoder, imageInfo, source) -> configureDecoder(imageDecoder, imageInfo, source));
        }
        // Sample size; BitmapFactory shrinks each side by this factor.
        int i = 1;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass only fills outWidth and outHeight and decodes no pixels.
        options.inJustDecodeBounds = true;
        InputStream openInputStream = context.getContentResolver().openInputStream(uri);
        if (openInputStream != null) {
            try {
                BitmapFactory.decodeStream(openInputStream, null, options);
            } catch (Throwable th) {
                CloseableKt.closeFinally(openInputStream, th);
                throw th;
            }
            CloseableKt.closeFinally(openInputStream, null);
        }
        // Unreadable bounds, or more than 40,000,000 pixels, give null rather than an exception.
        if (options.outWidth <= 0 || options.outHeight <= 0 || (long) options.outWidth * options.outHeight > MAX_SOURCE_PIXELS) {
            return null;
        }
        // Halve the sample size until the larger side fits in 2560 pixels.
        while (Math.max(options.outWidth / i, options.outHeight / i) > 2560) {
            // For 6000 by 4000, i goes to 2 (longer side 3000, still over) and then to 4 (longer
            // side 1500), which ends the loop.
            i *= 2;
        }
        BitmapFactory.Options options2 = new BitmapFactory.Options();
        options2.inSampleSize = i;
        // ARGB_8888 keeps full colour for the later JPEG encoding.
        options2.inPreferredConfig = Bitmap.Config.ARGB_8888;
        InputStream openInputStream2 = context.getContentResolver().openInputStream(uri);
        if (openInputStream2 == null) {
            return null;
        }
        Bitmap decodeStream;
        try {
            decodeStream = BitmapFactory.decodeStream(openInputStream2, null, options2);
        } catch (Throwable th2) {
            CloseableKt.closeFinally(openInputStream2, th2);
            throw th2;
        }
        CloseableKt.closeFinally(openInputStream2, null);
        return decodeStream;
    }

    /**
     * ImageDecoder calls this once the header is read. It throws for sources over the pixel cap,
     * and compressToCacheFile turns that into null. It sets a target size that shrinks the longer
     * side to 1280 and never enlarges. For 4000 by 3000, min is 1280/4000 = 0.32, so the target is
     * 1280 by 960.
     */
    private static final void configureDecoder(ImageDecoder imageDecoder, ImageDecoder.ImageInfo info, ImageDecoder.Source source) {
        int width = RangesKt.coerceAtLeast(info.getSize().getWidth(), 1);
        int height = RangesKt.coerceAtLeast(info.getSize().getHeight(), 1);
        if ((long) width * height > MAX_SOURCE_PIXELS) {
            throw new IllegalArgumentException("Imagem com resolução muito alta");
        }
        float min = Math.min(1.0f, (float) MAX_DIMENSION / Math.max(width, height));
        imageDecoder.setTargetSize(RangesKt.coerceAtLeast((int) (width * min), 1), RangesKt.coerceAtLeast((int) (height * min), 1));
        // Asks for a software-backed bitmap rather than leaving the choice to the default
        // allocator.
        imageDecoder.setAllocator(1);
    }

    public final File compressToCacheFile(Context context, Uri uri) {
        Object result;
        try {
            Bitmap decodeSampled = decodeSampled(context, uri);
            if (decodeSampled == null) {
                return null;
            }
            Bitmap bitmap = decodeSampled;
            try {
                // Needed for the pre-28 path, where sampling only brings the longer side to 2560
                // or below; 1500 by 1000 becomes 1280 by 853.
                if (Math.max(bitmap.getWidth(), bitmap.getHeight()) > MAX_DIMENSION) {
                    float max = (float) MAX_DIMENSION / Math.max(bitmap.getWidth(), bitmap.getHeight());
                    bitmap = Bitmap.createScaledBitmap(bitmap, RangesKt.coerceAtLeast((int) (bitmap.getWidth() * max), 1), RangesKt.coerceAtLeast((int) (bitmap.getHeight() * max), 1), true);
                }
                // nanoTime in the name gives each call its own file in the cache directory.
                File file = new File(context.getCacheDir(), "profile_upload_" + System.nanoTime() + ".jpg");
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                try {
                    boolean compress = bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, fileOutputStream);
                    if (!compress) {
                        throw new IllegalStateException("Check failed.");
                    }
                    fileOutputStream.flush();
                } catch (Throwable th) {
                    CloseableKt.closeFinally(fileOutputStream, th);
                    throw th;
                }
                CloseableKt.closeFinally(fileOutputStream, null);
                long length = file.length();
                // The written file must be from 1 byte to 5,242,880 bytes inclusive, or the
                // failure path returns null.
                if (1 > length || length >= 5242881) {
                    throw new IllegalStateException("Check failed.");
                }
                result = file;
            } finally {
                // Frees the scaled copy and the decoded bitmap on success and failure alike; the
                // identity check stops the same bitmap being recycled twice when no scaling
                // happened.
                if (bitmap != decodeSampled && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                if (!decodeSampled.isRecycled()) {
                    decodeSampled.recycle();
                }
            }
        } catch (Throwable th2) {
            // Any throwable, including the pixel cap in configureDecoder and both check failures,
            // becomes a Result failure, which maps to null.
            result = ResultKt.createFailure(th2);
        }
        return (File) (result instanceof Result.Failure ? null : result);
    }
}
