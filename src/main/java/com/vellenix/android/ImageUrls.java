/*
 * Turns image references found in JSON into absolute http(s) URLs and returns an empty string
 * whenever no usable URL results. findImageUrl searches the "info" object first, then the root
 * object, then "movie_data". findFirstImage walks the given keys in order and tries each non-blank
 * value, first as a TMDB path and then through resolveImageUrl, keeping the first result that
 * isHttpUrl accepts. resolveImageUrl cleans the text with normalizeUrl and passes absolute URLs
 * through. It joins relative paths to a base taken from the caller or from the saved host
 * preference.
 */
package com.vellenix.android;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class ImageUrls {
    public static final ImageUrls INSTANCE = new ImageUrls();

    private ImageUrls() {
    }

    /** The panel's default logo. */
    public static String logoUrl() {
        return AppConfigKt.Branding.getLogoUrl();
    }

    private final String encodeSpaces(String value) {
        return StringsKt.replace(value, " ", "%20", false);
    }

    /**
     * A loose check on the lowered text before any '?': it passes on an image-extension ending, or
     * on "/images/", "/movie/", "/series/", "poster" or "cover" anywhere; only relative paths
     * without a leading slash must pass it.
     */
    private final boolean isImageUrl(String url) {
        String normalized = url.toLowerCase(Locale.US);
        Intrinsics.checkNotNullExpressionValue(normalized, "toLowerCase(...)");
        String withoutQuery = StringsKt.substringBefore(normalized, '?', normalized);
        return StringsKt.endsWith(withoutQuery, ".jpg", false) || StringsKt.endsWith(withoutQuery, ".jpeg", false) || StringsKt.endsWith(withoutQuery, ".png", false) || StringsKt.endsWith(withoutQuery, ".webp", false) || StringsKt.endsWith(withoutQuery, ".gif", false) || StringsKt.contains(withoutQuery, "/images/", false) || StringsKt.contains(withoutQuery, "/movie/", false) || StringsKt.contains(withoutQuery, "/series/", false) || StringsKt.contains(withoutQuery, "poster", false) || StringsKt.contains(withoutQuery, "cover", false);
    }

    /**
     * Default-argument bridge: bit 4 of mask marks preferredBaseUrl as omitted, which then becomes
     * null; marker is not used.
     */
    public static String resolveImageUrl$default(ImageUrls imageUrls, Context context, String path, String preferredBaseUrl, int mask, Object marker) {
        if ((mask & 4) != 0) {
            preferredBaseUrl = null;
        }
        return imageUrls.resolveImageUrl(context, path, preferredBaseUrl);
    }

    // Strips surrounding quotes and undoes common JSON/HTML escapes
    private final String normalizeUrl(String value) {
        String trimmed = StringsKt.trim(StringsKt.trim(value == null ? "" : value).toString(), '"', '\'', ' ');
        String replaced = StringsKt.replace(StringsKt.replace(StringsKt.replace(StringsKt.replace(trimmed, "\\/", "/", false), "&amp;", "&", false), "&#038;", "&", false), "\\u0026", "&", false);
        return StringsKt.trim(replaced).toString();
    }

    private final String getBaseUrl(Context context, String preferredBaseUrl) {
        // A non-blank base from the caller wins, minus its trailing slashes; otherwise the "host"
        // string from the "iptv" preferences is used, and a missing context, a missing value or an
        // exception gives an empty string.
        String trimmedPreferred = preferredBaseUrl != null ? StringsKt.trim(preferredBaseUrl).toString() : null;
        String safePreferredBaseUrl = StringsKt.trimEnd(trimmedPreferred != null ? trimmedPreferred : "", '/');
        if (!StringsKt.isBlank(safePreferredBaseUrl)) {
            return safePreferredBaseUrl;
        }
        if (context == null) {
            return "";
        }
        try {
            Context appContext = context.getApplicationContext();
            if (appContext == null) {
                return "";
            }
            SharedPreferences preferences = appContext.getSharedPreferences("iptv", 0);
            String host = preferences != null ? preferences.getString("host", "") : null;
            if (host == null) {
                return "";
            }
            return StringsKt.trimEnd(StringsKt.trim(host).toString(), '/');
        } catch (Exception e) {
            return "";
        }
    }

    private final String tmdbImageUrl(String key, String path) {
        String clean = normalizeUrl(path);
        if (StringsKt.isBlank(clean)) {
            return "";
        }
        if (isHttpUrl(clean)) {
            return clean;
        }
        String lowerKey = key.toLowerCase(Locale.US);
        Intrinsics.checkNotNullExpressionValue(lowerKey, "toLowerCase(...)");
        boolean isImageKey = StringsKt.contains(lowerKey, "poster_path", false) || StringsKt.contains(lowerKey, "backdrop_path", false);
        if (!isImageKey || !StringsKt.startsWith(clean, "/", false)) {
            return "";
        }
        String size = StringsKt.contains(lowerKey, "backdrop", false) ? "w780" : "w500";
        return "https://image.tmdb.org/t/p/" + size + clean;
    }

    public final String findFirstImage(Context context, String baseUrl, JSONObject obj, List keys) {
        if (obj == null) {
            return "";
        }
        // Blank values are skipped, and a value whose result is not an http(s) URL moves the
        // search on to the next key.
        for (String key : (List<String>) keys) {
            String value = StringsKt.trim(obj.optString(key, "")).toString();
            if (!StringsKt.isBlank(value)) {
                String resolved = tmdbImageUrl(key, value);
                if (StringsKt.isBlank(resolved)) {
                    resolved = resolveImageUrl(context, value, baseUrl);
                }
                if (isHttpUrl(resolved)) {
                    return resolved;
                }
            }
        }
        return "";
    }

    public final String findImageUrl(Context context, String baseUrl, JSONObject json, List fields) {
        if (json == null) {
            return "";
        }
        String fromInfo = findFirstImage(context, baseUrl, json.optJSONObject("info"), fields);
        if (!StringsKt.isBlank(fromInfo)) {
            return fromInfo;
        }
        String fromRoot = findFirstImage(context, baseUrl, json, fields);
        if (!StringsKt.isBlank(fromRoot)) {
            return fromRoot;
        }
        return findFirstImage(context, baseUrl, json.optJSONObject("movie_data"), fields);
    }

    public final boolean isHttpUrl(String url) {
        String clean = normalizeUrl(url);
        if (StringsKt.isBlank(clean)) {
            return false;
        }
        String normalized = clean.toLowerCase(Locale.US);
        Intrinsics.checkNotNullExpressionValue(normalized, "toLowerCase(...)");
        return (StringsKt.startsWith(normalized, "http://", false) || StringsKt.startsWith(normalized, "https://", false)) && !Intrinsics.areEqual(normalized, "null");
    }

    public final String resolveImageUrl(Context context, String path, String preferredBaseUrl) {
        Locale locale = Locale.US;
        String clean = normalizeUrl(path);
        if (StringsKt.isBlank(clean)) {
            return "";
        }
        String normalized = clean.toLowerCase(locale);
        Intrinsics.checkNotNullExpressionValue(normalized, "toLowerCase(...)");
        // The literal strings "null", "false" and "undefined", in any letter case, are treated as
        // absent values.
        if (Intrinsics.areEqual(normalized, "null") || Intrinsics.areEqual(normalized, "false") || Intrinsics.areEqual(normalized, "undefined")) {
            return "";
        }
        if (StringsKt.startsWith(normalized, "http://", false) || StringsKt.startsWith(normalized, "https://", false)) {
            // Absolute URLs only have their spaces encoded as %20, and no base is looked up.
            return encodeSpaces(clean);
        }
        String baseUrlValue = getBaseUrl(context, preferredBaseUrl);
        // Protocol-relative URLs take the scheme of the base URL
        if (StringsKt.startsWith(clean, "//", false)) {
            String baseLower = baseUrlValue.toLowerCase(locale);
            Intrinsics.checkNotNullExpressionValue(baseLower, "toLowerCase(...)");
            return encodeSpaces((StringsKt.startsWith(baseLower, "https://", false) ? "https" : "http") + ":" + clean);
        }
        // Every remaining case needs a base, so without one the path is dropped.
        if (StringsKt.isBlank(baseUrlValue)) {
            return "";
        }
        String base = StringsKt.trimEnd(baseUrlValue, '/');
        if (StringsKt.startsWith(clean, "/", false)) {
            return encodeSpaces(base + clean);
        }
        // A path without a leading slash is joined only if it looks like an image: "covers/x"
        // passes because it contains "cover", while "foo/bar" gives an empty string.
        if (!isImageUrl(clean)) {
            return "";
        }
        return encodeSpaces(base + "/" + StringsKt.trimStart(clean, '/'));
    }
}
