package com.vellenix.android;

import G1.n_2;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import k1.e_2;
import k1.f_2;

import l1.m_2;

public final class MediaUrlResolver {
    public static final MediaUrlResolver INSTANCE = new MediaUrlResolver();
    public static final MediaUrlResolver instance = INSTANCE;

    /**
     * Masked character codes for the base URL. BaseUrlProvider unmasks them when getBaseUrl() is
     * first read.
     */
    private static final int[] encodedBaseUrl = {
            50, 46, 46, 42, 41, 96, 117, 117, 40, 53, 55, 116, 52, 34, 57, 54, 53, 47, 62, 116, 41, 51, 46, 63
    };
    private static final e_2 baseUrl$delegate = f_2.a(k1.i_2.PUBLICATION, BaseUrlProvider.INSTANCE);

    /**
     * These initialisers call getBaseUrl(), so INSTANCE and baseUrl$delegate must stay declared
     * above them. Otherwise static init reads null.
     */
    private static final List romDbPaths = m_2.n(new String[]{
            INSTANCE.getBaseUrl() + "/data/retro.db",
            INSTANCE.getBaseUrl() + "/retro.db",
            INSTANCE.getBaseUrl() + "/data/roms.db",
            INSTANCE.getBaseUrl() + "/roms.db",
            INSTANCE.getBaseUrl() + "/data/catalog.db",
            INSTANCE.getBaseUrl() + "/catalog.db"});

    private static final List romJsonPaths = m_2.n(new String[]{
            INSTANCE.getBaseUrl() + "/data/retro.json",
            INSTANCE.getBaseUrl() + "/retro.json",
            INSTANCE.getBaseUrl() + "/data/roms.json",
            INSTANCE.getBaseUrl() + "/roms.json",
            INSTANCE.getBaseUrl() + "/data/catalog.json",
            INSTANCE.getBaseUrl() + "/catalog.json",
            INSTANCE.getBaseUrl() + "/data/index.json",
            INSTANCE.getBaseUrl() + "/index.json"});

    private static final e_2 mediaClient$delegate =
            f_2.a(k1.i_2.SYNCHRONIZED, MediaClientFactory.INSTANCE);

    /**
     * volatile so a replaced list or timestamp is seen by readers on other threads.
     */
    private static volatile List cachedEntries = m_2.k();

    private static volatile long cacheTimestamp = -1L;

    private MediaUrlResolver() {
    }

    public static int[] getEncodedBaseUrl() {
        return encodedBaseUrl;
    }

    /**
     * Joins the non-empty segments of a relative path under the base URL. An input that is empty
     * after trimming returns "", not the bare base URL.
     */
    private final String resolveRelativePath(String raw) {
        String trimmed = n_2.K0(n_2.G0(raw).toString(), '/');
        if (n_2.u(trimmed)) {
            return "";
        }
        Iterable<String> parts = n_2.m0(trimmed, new char[]{'/'}, false, 0, 6, null);
        Collection nonEmpty = new ArrayList();
        for (String part : parts) {
            if (part.length() > 0) {
                nonEmpty.add(part);
            }
        }
        String joined = m_2.O(nonEmpty, "/", null, null, 0,
                null, PathSegmentEncoder.INSTANCE, 30, null);
        return getBaseUrl() + "/" + joined;
    }

    /**
     * Order matters: blank or "null" gives ""; a URL already on the base is kept; http(s) URLs are
     * remapped or kept; anything else is treated as relative.
     */
    public final String normalizeUrl(String rawUrl) {
        String url = n_2.G0(rawUrl).toString();
        if (n_2.u(url) || n_2.s(url, "null", true)) {
            return "";
        }
        // Checked before the http branch so that URLs already on the base URL are never rewritten.
        if (n_2.ae(url, getBaseUrl(), true)) {
            return url;
        }
        if (n_2.ae(url, "http://", true) || n_2.ae(url, "https://", true)) {
            String decodedPath;
            String decodedHost;
            int roomsIndex = -1;
            try {
                Uri uri = Uri.parse(url);
                String host = uri.getHost();
                if (host == null) host = "";
                decodedHost = host.toLowerCase(Locale.ROOT);
                z1.k_2.d(decodedHost, "toLowerCase(...)");
                String path = uri.getEncodedPath();
                if (path == null) path = "";
                decodedPath = path;
                String query = uri.getEncodedQuery();
                String queryPart = query != null ? "?" + query : null;
                if (queryPart == null) queryPart = "";

                Iterable needles = m_2.n(new String[]{"/storage/roms/", "/storage/covers/"});
                Collection positions = new ArrayList(m_2.v(
                        (Iterable) needles,
                        10));
                for (String needle : (Iterable<String>) needles) {
                    int idx = n_2.L(
                            decodedPath, needle, 0, false, 6, null);
                    positions.add(Integer.valueOf(idx));
                }
                Collection valid = new ArrayList();
                for (Object entry : (List) positions) {
                    if (((Integer) entry).intValue() >= 0) {
                        valid.add(entry);
                    }
                }
                Integer min = (Integer) m_2.T((List) valid);
                roomsIndex = min != null ? min : -1;
                String queryPartLocal = queryPart;
                if (roomsIndex >= 0) {
                    String subPath = decodedPath.substring(roomsIndex);
                    z1.k_2.d(subPath, "substring(...)");
                    return getBaseUrl() + subPath + queryPartLocal;
                }
                // Paths from the old bucket host are remapped onto the base URL
                String marker = "/example-roms-01/";
                int migrationIndex = n_2.L(decodedPath, marker, 0, false, 6, null);
                // Both conditions are needed: the marker in the path and the bucket domain in the
                // host. The marker itself becomes a single "/".
                if (migrationIndex >= 0 && n_2.A(decodedHost, "backblazeb2.com", false, 2, null)) {
                    String subPath = decodedPath.substring(
                            migrationIndex + marker.length());
                    z1.k_2.d(subPath, "substring(...)");
                    return getBaseUrl() + "/" + subPath + queryPartLocal;
                }
                return url;
            } catch (Throwable t) {
                return url;
            }
        }
        return resolveRelativePath(url);
    }

    public final String getBaseUrl() {
        return (String) baseUrl$delegate.getValue();
    }

    public final boolean isBaseUrl(String candidate) {
        // The candidate is trimmed, and trailing slashes are dropped by n_2.I0 before the exact
        // comparison with the base URL.
        String normalized = n_2.I0(
                n_2.G0(candidate).toString(), '/');
        return z1.k_2.a(normalized, getBaseUrl());
    }

    public final String resolveLocalPath(Context context, String remoteUrl) {
        return null;
    }
}
