/*
 * Turns URLs and paths found in catalog data into absolute URLs under one base URL, which
 * BaseUrlProvider decodes lazily from a masked int array. normalizeUrl keeps URLs already under
 * the base and rebases remote URLs whose path holds a storage folder or a migration marker. Other
 * remote URLs stay as given, and anything else is cleaned and percent-encoded as a relative path.
 * The class also holds fixed candidate URLs for database and JSON catalogs, a lazily built OkHttp
 * client without token interceptors, and volatile fields for a cached entry list and its
 * timestamp.
 */
package com.vellenix.android;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class MediaUrlResolver {
    public static final MediaUrlResolver INSTANCE = new MediaUrlResolver();
    public static final MediaUrlResolver instance = INSTANCE;

    /**
     * Must stay declared before the path lists, whose initializers call getBaseUrl, and so
     * BaseUrlProvider, while the class is still being set up.
     */
    private static final int[] encodedBaseUrl = {
            50, 46, 46, 42, 41, 96, 117, 117, 40, 53, 55, 116, 52, 34, 57, 54, 53, 47, 62, 116, 41, 51, 46, 63
    };
    /**
     * PUBLICATION mode lets racing threads each compute the string, but only the first result is
     * stored and returned afterwards.
     */
    private static final Lazy baseUrl$delegate = LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, BaseUrlProvider.INSTANCE);

    /**
     * Built once during class initialization, which also forces the base URL to be decoded then;
     * for each name the /data location comes before the root one.
     */
    private static final List romDbPaths = CollectionsKt.listOf(new String[]{
            INSTANCE.getBaseUrl() + "/data/retro.db",
            INSTANCE.getBaseUrl() + "/retro.db",
            INSTANCE.getBaseUrl() + "/data/roms.db",
            INSTANCE.getBaseUrl() + "/roms.db",
            INSTANCE.getBaseUrl() + "/data/catalog.db",
            INSTANCE.getBaseUrl() + "/catalog.db"});

    private static final List romJsonPaths = CollectionsKt.listOf(new String[]{
            INSTANCE.getBaseUrl() + "/data/retro.json",
            INSTANCE.getBaseUrl() + "/retro.json",
            INSTANCE.getBaseUrl() + "/data/roms.json",
            INSTANCE.getBaseUrl() + "/roms.json",
            INSTANCE.getBaseUrl() + "/data/catalog.json",
            INSTANCE.getBaseUrl() + "/catalog.json",
            INSTANCE.getBaseUrl() + "/data/index.json",
            INSTANCE.getBaseUrl() + "/index.json"});

    /**
     * SYNCHRONIZED mode builds exactly one client even when several threads ask for it first at
     * the same time.
     */
    private static final Lazy mediaClient$delegate =
            LazyKt.lazy(LazyThreadSafetyMode.SYNCHRONIZED, MediaClientFactory.INSTANCE);

    /**
     * Start as an empty list and -1; volatile makes each new value visible to every thread at
     * once.
     */
    private static volatile List cachedEntries = CollectionsKt.emptyList();

    private static volatile long cacheTimestamp = -1L;

    private MediaUrlResolver() {
    }

    /**
     * Returns the array itself, so any write to it changes what BaseUrlProvider decodes.
     */
    public static int[] getEncodedBaseUrl() {
        return encodedBaseUrl;
    }

    /**
     * Example: " /covers//a b.png" is trimmed to "covers//a b.png", split into covers, an empty
     * part and "a b.png", stripped of the empty part, encoded and joined, giving base +
     * "/covers/a%20b.png". Blank input, or only slashes, returns "".
     */
    private final String resolveRelativePath(String raw) {
        String trimmed = StringsKt.trimStart(StringsKt.trim(raw).toString(), '/');
        if (StringsKt.isBlank(trimmed)) {
            return "";
        }
        // Limit 0 means no limit on the number of parts; the empty parts left by repeated slashes
        // are removed next.
        Iterable<String> parts = StringsKt.split(trimmed, new char[]{'/'}, false, 0);
        Collection nonEmpty = new ArrayList();
        for (String part : parts) {
            if (part.length() > 0) {
                nonEmpty.add(part);
            }
        }
        String joined = CollectionsKt.joinToString(nonEmpty, "/", "", "", -1, "...", PathSegmentEncoder.INSTANCE);
        return getBaseUrl() + "/" + joined;
    }

    /**
     * Blank input and the text "null" in any case both give "", so callers can test for an empty
     * result.
     */
    public final String normalizeUrl(String rawUrl) {
        String url = StringsKt.trim(rawUrl).toString();
        if (StringsKt.isBlank(url) || StringsKt.equals(url, "null", true)) {
            return "";
        }
        // The prefix test ignores case and returns the trimmed input unchanged.
        if (StringsKt.startsWith(url, getBaseUrl(), true)) {
            return url;
        }
        if (StringsKt.startsWith(url, "http://", true) || StringsKt.startsWith(url, "https://", true)) {
            String decodedPath;
            String decodedHost;
            int roomsIndex = -1;
            try {
                Uri uri = Uri.parse(url);
                String host = uri.getHost();
                if (host == null) host = "";
                decodedHost = host.toLowerCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(decodedHost, "toLowerCase(...)");
                String path = uri.getEncodedPath();
                if (path == null) path = "";
                decodedPath = path;
                String query = uri.getEncodedQuery();
                String queryPart = query != null ? "?" + query : null;
                if (queryPart == null) queryPart = "";

                // The earliest of the two folder markers wins. Example: path
                // /a/storage/covers/p.jpg with query v=2 gives base + "/storage/covers/p.jpg?v=2";
                // any fragment is dropped.
                Iterable needles = CollectionsKt.listOf(new String[]{"/storage/roms/", "/storage/covers/"});
                Collection positions = new ArrayList(CollectionsKt.collectionSizeOrDefault((Iterable) needles, 10));
                for (String needle : (Iterable<String>) needles) {
                    int idx = StringsKt.indexOf(decodedPath, needle, 0, false);
                    positions.add(Integer.valueOf(idx));
                }
                Collection valid = new ArrayList();
                for (Object entry : (List) positions) {
                    if (((Integer) entry).intValue() >= 0) {
                        valid.add(entry);
                    }
                }
                Integer min = CollectionsKt.minOrNull((Iterable<Integer>) valid);
                roomsIndex = min != null ? min : -1;
                String queryPartLocal = queryPart;
                if (roomsIndex >= 0) {
                    String subPath = decodedPath.substring(roomsIndex);
                    Intrinsics.checkNotNullExpressionValue(subPath, "substring(...)");
                    return getBaseUrl() + subPath + queryPartLocal;
                }
                // Paths from the old bucket host are remapped onto the base URL
                String marker = "/example-roms-01/";
                int migrationIndex = StringsKt.indexOf(decodedPath, marker, 0, false);
                // Both the marker in the path and the host substring must match, and the marker
                // itself is cut off. Example: /file/example-roms-01/gb/x.zip on that host gives
                // base + "/gb/x.zip".
                if (migrationIndex >= 0 && StringsKt.contains(decodedHost, "backblazeb2.com", false)) {
                    String subPath = decodedPath.substring(
                            migrationIndex + marker.length());
                    Intrinsics.checkNotNullExpressionValue(subPath, "substring(...)");
                    return getBaseUrl() + "/" + subPath + queryPartLocal;
                }
                return url;
            } catch (Throwable t) {
                // Any failure while parsing leaves the URL as given instead of passing the error
                // to the caller.
                return url;
            }
        }
        // Strings without an http or https prefix, including other schemes, are rebuilt as
        // relative paths under the base.
        return resolveRelativePath(url);
    }

    public final String getBaseUrl() {
        return (String) baseUrl$delegate.getValue();
    }

    public final boolean isBaseUrl(String candidate) {
        // The candidate is trimmed, and trailing slashes are dropped by StringsKt.trimEnd before the exact
        // comparison with the base URL.
        String normalized = StringsKt.trimEnd(StringsKt.trim(candidate).toString(), '/');
        // Unlike the prefix test in normalizeUrl, this comparison is case-sensitive.
        return Intrinsics.areEqual(normalized, getBaseUrl());
    }

    public final String resolveLocalPath(Context context, String remoteUrl) {
        return null;
    }
}
