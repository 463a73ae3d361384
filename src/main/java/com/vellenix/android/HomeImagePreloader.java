/*
 * Warms Glide's caches with catalog artwork on one low-priority background thread. preload trims
 * the caller's URLs, drops blank ones, removes duplicates, caps the count and preloads each at
 * 960x540. refresh reads a stored catalog fingerprint and returns early unless forced, the
 * fingerprint changed or 15 minutes have passed since the last completed sync. An atomic flag
 * stops a second sync from being scheduled while one is pending. The sync reads image columns from
 * the movies and series tables, prefers existing local files over raw strings, and preloads a
 * number of paths that depends on the device.
 */
package com.vellenix.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.sequences.SequencesKt;
import kotlin.text.StringsKt;

public final class HomeImagePreloader {

    public static final HomeImagePreloader instance = new HomeImagePreloader();

    /**
     * One worker thread runs preload and sync tasks one at a time in submission order, at minimum
     * priority.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "HomeImagePreloader");
        thread.setPriority(Thread.MIN_PRIORITY);
        return thread;
    });

    /**
     * Set in refresh before a sync is queued and cleared in syncCatalog's finally, so a sync whose
     * queries or loads throw still releases it.
     */
    private static final AtomicBoolean running = new AtomicBoolean(false);

    /**
     * Fingerprint of the last sync that reached the end of its load loop; volatile because it is
     * written on the worker thread and read on the caller's thread.
     */
    private static volatile String lastFingerprint = "";

    private static volatile long lastRunTime = 0L;

    private HomeImagePreloader() {
    }

    /**
     * The application context is captured so the queued task does not keep the caller's context
     * alive; the call returns at once.
     */
    public final void preload(final Context context, final Iterable<String> imageUrls, final int limit) {
        final Context appContext = context.getApplicationContext();
        executor.execute(() -> preloadUrls(imageUrls, limit, appContext));
    }

    /**
     * When bit 2 of i is set, force falls back to false; for example, i = 2 calls refresh(context,
     * false) whatever z was.
     */
    public static void refreshDefault(HomeImagePreloader homeImagePreloader, Context context, boolean z, int i, Object obj) {
        if ((i & 2) != 0) {
            z = false;
        }
        homeImagePreloader.refresh(context, z);
    }

    public final void refresh(Context context, boolean force) {
        Context appContext = context.getApplicationContext();
        SharedPreferences prefs = appContext.getSharedPreferences(
                "iptv",
                Context.MODE_PRIVATE
        );

        String fingerprint = prefs.getString("catalog_fingerprint", "");
        if (fingerprint == null) {
            fingerprint = "";
        }

        long now = System.currentTimeMillis();
        // Example: same fingerprint and last run 10 minutes ago (600000 ms < 900000 ms) returns
        // here; after 16 minutes the sync goes ahead. force skips both checks.
        if (!force
                && Intrinsics.areEqual(fingerprint, lastFingerprint)
                && now - lastRunTime < 15L * 60L * 1000L) {
            return;
        }

        // If a sync is already pending, this request is dropped rather than queued, and it is not
        // retried later.
        if (!running.compareAndSet(false, true)) return;

        final String finalFingerprint = fingerprint;

        executor.execute(() -> syncCatalog(appContext, finalFingerprint));
    }

    private static void preloadUrls(
            Iterable<String> imageUrls,
            int limit,
            Context context
    ) {
        // Steps run as trim, drop blanks, dedupe, then take, with limit clamped to 1..16. Example:
        // [" a ", "a", " ", "b"] with limit 5 yields a, b; a limit of 0 yields only the first URL.
        for (Iterator iterator = SequencesKt.take(SequencesKt.distinct(SequencesKt.filter(SequencesKt.map(CollectionsKt.asSequence(imageUrls), TrimFunction.INSTANCE), NotBlankFunction.INSTANCE)), RangesKt.coerceIn(limit, 1, 16)).iterator(); iterator.hasNext(); ) {
            String url = (String) iterator.next();
            // The catch is per URL, so one failing load does not stop the rest.
            try {
                Glide.with(context)
                        .load(url)
                        .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
                        .preload(960, 540);
            } catch (Throwable ignored) {
                // Ignorar falhas de imagens remotas.
            }
        }
    }

    private static void syncCatalog(
            Context appContext,
            String fingerprint
    ) {
        try {
            DeviceProfile profile = DeviceProfile.INSTANCE;
            boolean weakDevice = profile.isLowEndDevice(appContext);

            // Low-end devices read fewer rows: 8 movies and 4 series, against 18 and 10.
            int movieLimit = weakDevice ? 8 : 18;
            int seriesLimit = weakDevice ? 4 : 10;

            // Keeps first-seen order (movies before series; backdrop, poster, logo within a row)
            // and drops repeated paths.
            LinkedHashSet<Object> paths = new LinkedHashSet<>();

            SQLiteDatabase db = new CatalogDatabaseHelper(appContext).openDatabase();

            // A failing query only skips this table.
            try {
                // Rows qualify when at least one of the three columns is non-blank; the limit is
                // bound as a string parameter.
                Cursor cursor = db.rawQuery(
                        "SELECT backdrop, poster, logo\n"
                                + "FROM movies\n"
                                + "WHERE TRIM(COALESCE(backdrop, '')) <> ''\n"
                                + "   OR TRIM(COALESCE(poster, '')) <> ''\n"
                                + "   OR TRIM(COALESCE(logo, '')) <> ''\n"
                                + "ORDER BY posicao ASC\n"
                                + "LIMIT ?",
                        new String[]{String.valueOf(movieLimit)}
                );

                try {
                    while (cursor.moveToNext()) {
                        addImagePath(paths, cursor.getString(0));
                        addImagePath(paths, cursor.getString(1));
                        addImagePath(paths, cursor.getString(2));
                    }
                } finally {
                    // Closes the cursor even when reading a row throws.
                    CloseableKt.closeFinally(cursor, null);
                }
            } catch (Throwable ignored) {
            }

            try {
                Cursor cursor = db.rawQuery(
                        "SELECT backdrop, poster, logo\n"
                                + "FROM series\n"
                                + "WHERE TRIM(COALESCE(backdrop, '')) <> ''\n"
                                + "   OR TRIM(COALESCE(poster, '')) <> ''\n"
                                + "   OR TRIM(COALESCE(logo, '')) <> ''\n"
                                + "ORDER BY posicao ASC\n"
                                + "LIMIT ?",
                        new String[]{String.valueOf(seriesLimit)}
                );

                try {
                    while (cursor.moveToNext()) {
                        addImagePath(paths, cursor.getString(0));
                        addImagePath(paths, cursor.getString(1));
                        addImagePath(paths, cursor.getString(2));
                    }
                } finally {
                    CloseableKt.closeFinally(cursor, null);
                }
            } catch (Throwable ignored) {
            }

            // The cap applies to the combined set. With up to 54 movie paths and a cap of 30,
            // series paths can be cut off entirely.
            List<Object> ordered =
                    CollectionsKt.take(paths, weakDevice ? 12 : 30);

            int index = 0;

            for (Object item : ordered) {
                int currentIndex = index++;

                try {
                    // Indices 0, 3, 6 and so on load at 960x540, and the rest load at 300x450.
                    boolean wide = currentIndex % 3 == 0;

                    int width = wide ? 960 : 300;
                    int height = wide ? 540 : 450;

                    Glide.with(appContext)
                            .load(item)
                            .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.AUTOMATIC)
                            .skipMemoryCache(weakDevice && currentIndex >= 6)
                            .preload(width, height);

                } catch (Throwable ignored) {
                    // Ignorar item individual.
                }
            }

            // Reached only when the loop finishes. An exception from the device check or from
            // opening the database skips these writes, so the next refresh is not throttled.
            lastFingerprint = fingerprint;
            lastRunTime = System.currentTimeMillis();

        } finally {
            running.set(false);
        }
    }

    /**
     * Null, blank or "null" in any letter case counts as no image. A path naming an existing
     * non-empty file is stored as a File, and anything else is stored as the trimmed string for
     * Glide to load.
     */
    private static void addImagePath(
            LinkedHashSet<Object> paths,
            String rawPath
    ) {
        String path = rawPath != null
                ? StringsKt.trim(rawPath).toString()
                : null;

        if (path == null) {
            path = "";
        }

        if (StringsKt.isBlank(path)
                || StringsKt.equals(path, "null", true)) {
            return;
        }

        File file = new File(path);
        paths.add(
                file.exists()
                        && file.length() > 0L
                        ? file
                        : path
        );
    }
}
