package com.vellenix.android;

import G1.n_2;

import z1.k_2;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public final class ImageUrls {
    public static final ImageUrls INSTANCE = new ImageUrls();

    private ImageUrls() {
    }

    /** The panel's default logo. */
    public static String logoUrl() {
        return AppConfigKt.Branding.getLogoUrl();
    }

    private final String encodeSpaces(String value) {
        return n_2.ab(value, " ", "%20", false, 4, null);
    }

    private final boolean isImageUrl(String url) {
        String normalized = url.toLowerCase(Locale.US);
        k_2.d(normalized, "toLowerCase(...)");
        String withoutQuery = n_2.A0(normalized, '?', null, 2, null);
        return n_2.r(withoutQuery, ".jpg", false, 2, null) || n_2.r(withoutQuery, ".jpeg", false, 2, null) || n_2.r(withoutQuery, ".png", false, 2, null) || n_2.r(withoutQuery, ".webp", false, 2, null) || n_2.r(withoutQuery, ".gif", false, 2, null) || n_2.A(withoutQuery, "/images/", false, 2, null) || n_2.A(withoutQuery, "/movie/", false, 2, null) || n_2.A(withoutQuery, "/series/", false, 2, null) || n_2.A(withoutQuery, "poster", false, 2, null) || n_2.A(withoutQuery, "cover", false, 2, null);
    }

    public static String resolveImageUrl$default(ImageUrls imageUrls, Context context, String path, String preferredBaseUrl, int mask, Object marker) {
        if ((mask & 4) != 0) {
            preferredBaseUrl = null;
        }
        return imageUrls.resolveImageUrl(context, path, preferredBaseUrl);
    }

    // Strips surrounding quotes and undoes common JSON/HTML escapes
    private final String normalizeUrl(String value) {
        String trimmed = n_2.H0(n_2.G0(value == null ? "" : value).toString(), '"', '\'', ' ');
        String replaced = n_2.ab(n_2.ab(n_2.ab(n_2.ab(trimmed, "\\/", "/", false, 4, null), "&amp;", "&", false, 4, null), "&#038;", "&", false, 4, null), "\\u0026", "&", false, 4, null);
        return n_2.G0(replaced).toString();
    }

    private final String getBaseUrl(Context context, String preferredBaseUrl) {
        String trimmedPreferred = preferredBaseUrl != null ? n_2.G0(preferredBaseUrl).toString() : null;
        String safePreferredBaseUrl = n_2.I0(trimmedPreferred != null ? trimmedPreferred : "", '/');
        if (!n_2.u(safePreferredBaseUrl)) {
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
            return n_2.I0(n_2.G0(host).toString(), '/');
        } catch (Exception e) {
            return "";
        }
    }

    private final String tmdbImageUrl(String key, String path) {
        String clean = normalizeUrl(path);
        if (n_2.u(clean)) {
            return "";
        }
        if (isHttpUrl(clean)) {
            return clean;
        }
        String lowerKey = key.toLowerCase(Locale.US);
        k_2.d(lowerKey, "toLowerCase(...)");
        boolean isImageKey = n_2.A(lowerKey, "poster_path", false, 2, null) || n_2.A(lowerKey, "backdrop_path", false, 2, null);
        if (!isImageKey || !n_2.ag(clean, "/", false, 2, null)) {
            return "";
        }
        String size = n_2.A(lowerKey, "backdrop", false, 2, null) ? "w780" : "w500";
        return "https://image.tmdb.org/t/p/" + size + clean;
    }

    public final String findFirstImage(Context context, String baseUrl, JSONObject obj, List keys) {
        if (obj == null) {
            return "";
        }
        for (String key : (List<String>) keys) {
            String value = n_2.G0(obj.optString(key, "")).toString();
            if (!n_2.u(value)) {
                String resolved = tmdbImageUrl(key, value);
                if (n_2.u(resolved)) {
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
        if (!n_2.u(fromInfo)) {
            return fromInfo;
        }
        String fromRoot = findFirstImage(context, baseUrl, json, fields);
        if (!n_2.u(fromRoot)) {
            return fromRoot;
        }
        return findFirstImage(context, baseUrl, json.optJSONObject("movie_data"), fields);
    }

    public final boolean isHttpUrl(String url) {
        String clean = normalizeUrl(url);
        if (n_2.u(clean)) {
            return false;
        }
        String normalized = clean.toLowerCase(Locale.US);
        k_2.d(normalized, "toLowerCase(...)");
        return (n_2.ag(normalized, "http://", false, 2, null) || n_2.ag(normalized, "https://", false, 2, null)) && !k_2.a(normalized, "null");
    }

    public final String resolveImageUrl(Context context, String path, String preferredBaseUrl) {
        Locale locale = Locale.US;
        String clean = normalizeUrl(path);
        if (n_2.u(clean)) {
            return "";
        }
        String normalized = clean.toLowerCase(locale);
        k_2.d(normalized, "toLowerCase(...)");
        if (k_2.a(normalized, "null") || k_2.a(normalized, "false") || k_2.a(normalized, "undefined")) {
            return "";
        }
        if (n_2.ag(normalized, "http://", false, 2, null) || n_2.ag(normalized, "https://", false, 2, null)) {
            return encodeSpaces(clean);
        }
        String baseUrlValue = getBaseUrl(context, preferredBaseUrl);
        // Protocol-relative URLs take the scheme of the base URL
        if (n_2.ag(clean, "//", false, 2, null)) {
            String baseLower = baseUrlValue.toLowerCase(locale);
            k_2.d(baseLower, "toLowerCase(...)");
            return encodeSpaces((n_2.ag(baseLower, "https://", false, 2, null) ? "https" : "http") + ":" + clean);
        }
        if (n_2.u(baseUrlValue)) {
            return "";
        }
        String base = n_2.I0(baseUrlValue, '/');
        if (n_2.ag(clean, "/", false, 2, null)) {
            return encodeSpaces(base + clean);
        }
        if (!isImageUrl(clean)) {
            return "";
        }
        return encodeSpaces(base + "/" + n_2.K0(clean, '/'));
    }
}
