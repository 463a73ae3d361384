/*
 * Maps free-form platform names to four canonical keys, turns keys into display labels, and checks
 * whether a URL shares the origin of the configured base URL. normalizePlatform is the core:
 * getPlatformLabel and displayName both go through it, and any unrecognised input maps to "". The
 * base URL and token accessors only forward to MediaUrlResolver and ApiTokenProvider.
 */
package com.vellenix.android;

import java.net.URI;
import java.util.Locale;
import java.util.Set;

import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

public final class PlatformUtils {
    public static final PlatformUtils INSTANCE = new PlatformUtils();
    /**
     * Insertion-ordered, so callers iterate platforms in this fixed order.
     */
    private static final Set<String> SUPPORTED_PLATFORMS = SetsKt.linkedSetOf("ps1", "snes", "megadrive", "gba");

    private PlatformUtils() {
    }

    public final String getBaseUrl() {
        return MediaUrlResolver.instance.getBaseUrl();
    }

    public final String getApiToken() {
        return ApiTokenProvider.INSTANCE.getToken();
    }

    public final String normalizePlatform(String fallback, String raw) {
        // The raw value wins, and the fallback is used only when raw is blank after trimming.
        String base = StringsKt.trim(raw).toString().toLowerCase(Locale.ROOT);
        if (StringsKt.isBlank(base)) {
            base = StringsKt.trim(fallback).toString().toLowerCase(Locale.ROOT);
        }
        // Underscores become hyphens and whitespace runs collapse to one space, so "  Mega
        // Drive" becomes "mega drive" and maps to "megadrive". "sega_genesis" becomes
        // "sega-genesis", which is not listed, so it returns "".
        String normalized = StringsKt.replace(base, '_', '-', false);
        String collapsed = new Regex("\\s+").replace(normalized, " ");
        String key = StringsKt.trim(collapsed).toString();
        return SetsKt.setOf("ps1", "playstation", "playstation 1", "sony playstation", "psx").contains(key) ? "ps1" : SetsKt.setOf("snes", "super nintendo", "super nintendo entertainment system", "super-nintendo", "super famicom").contains(key) ? "snes" : SetsKt.setOf("megadrive", "mega-drive", "mega drive", "mega driver", "mega-driver", "genesis", "sega genesis", "sega mega drive").contains(key) ? "megadrive" : SetsKt.setOf("gba", "game boy advance", "gameboy advance", "game-boy-advance").contains(key) ? "gba" : "";
    }

    public final String getPlatformLabel(String raw) {
        // An empty fallback means blank input normalizes to "" and falls to the default branch.
        switch (normalizePlatform("", raw)) {
            case "gba":
                return "Game Boy Advance";
            case "ps1":
                return "PlayStation 1";
            case "snes":
                return "Super Nintendo";
            case "megadrive":
                return "Mega Drive";
            default:
                // Unrecognised input is returned unchanged, not as "".
                return raw;
        }
    }

    public final String displayName(String displayPlatform, String fallback) {
        // The second parameter is passed as the primary value and the first as the fallback. Only
        // "megadrive" is respelled, and other keys, including "", return as normalized.
        return Intrinsics.areEqual(normalizePlatform(displayPlatform, fallback), "megadrive") ? "mega-drive" : normalizePlatform(displayPlatform, fallback);
    }

    public final Set<String> getSupportedPlatforms() {
        return SUPPORTED_PLATFORMS;
    }

    public final boolean isSameOrigin(String url) {
        try {
            URI target = new URI(StringsKt.trim(url).toString());
            URI base = new URI(StringsKt.trim(getBaseUrl()).toString());
            // A missing port is replaced by the scheme default. An https URL with no port
            // therefore matches a base that states 443 explicitly.
            int targetPort = target.getPort() == -1 ? defaultPortForScheme(target.getScheme()) : target.getPort();
            int basePort = base.getPort() == -1 ? defaultPortForScheme(base.getScheme()) : base.getPort();
            // Scheme and host compare case-insensitively, and the path and query are ignored. A
            // null target host, such as a relative URL, never matches.
            return StringsKt.equals(target.getScheme(), base.getScheme(), true) && target.getHost() != null && StringsKt.equals(target.getHost(), base.getHost(), true) && targetPort == basePort;
        } catch (Throwable e) {
            // Malformed URIs and any other failure count as a different origin.
            return false;
        }
    }

    private final int defaultPortForScheme(String scheme) {
        // Schemes other than http and https give -1, so two such URLs without ports compare as the
        // same port.
        return StringsKt.equals(scheme, "https", true) ? 443 : StringsKt.equals(scheme, "http", true) ? 80 : -1;
    }
}
