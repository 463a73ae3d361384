package com.vellenix.android;

import G1.n_2;

import java.net.URI;
import java.util.Locale;
import java.util.Set;

import l1.aj_2;

public final class PlatformUtils {
    public static final PlatformUtils INSTANCE = new PlatformUtils();
    private static final Set<String> SUPPORTED_PLATFORMS = aj_2.c("ps1", "snes", "megadrive", "gba");

    private PlatformUtils() {
    }

    public final String getBaseUrl() {
        return MediaUrlResolver.instance.getBaseUrl();
    }

    public final String getApiToken() {
        return ApiTokenProvider.INSTANCE.getToken();
    }

    /**
     * raw is used first; fallback only when raw is blank. Locale.ROOT keeps lowercasing
     * independent of device language. Underscores become hyphens and whitespace runs collapse:
     * "Mega_Drive" gives "megadrive", "Game   Boy Advance" gives "gba". Unknown names give "".
     */
    public final String normalizePlatform(String fallback, String raw) {
        String base = n_2.G0(raw).toString().toLowerCase(Locale.ROOT);
        if (n_2.u(base)) {
            base = n_2.G0(fallback).toString().toLowerCase(Locale.ROOT);
        }
        String normalized = n_2.aa(base, '_', '-', false, 4, null);
        String collapsed = new G1.j_2("\\s+").g(normalized, " ");
        String key = n_2.G0(collapsed).toString();
        return aj_2.e("ps1", "playstation", "playstation 1", "sony playstation", "psx").contains(key) ? "ps1" : aj_2.e("snes", "super nintendo", "super nintendo entertainment system", "super-nintendo", "super famicom").contains(key) ? "snes" : aj_2.e("megadrive", "mega-drive", "mega drive", "mega driver", "mega-driver", "genesis", "sega genesis", "sega mega drive").contains(key) ? "megadrive" : aj_2.e("gba", "game boy advance", "gameboy advance", "game-boy-advance").contains(key) ? "gba" : "";
    }

    /**
     * Unrecognised input is returned unchanged rather than as "".
     */
    public final String getPlatformLabel(String raw) {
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
                return raw;
        }
    }

    /**
     * Arguments reach normalizePlatform as (fallback, raw), so fallback here is tried first.
     * "megadrive" is reported as "mega-drive".
     */
    public final String displayName(String displayPlatform, String fallback) {
        return z1.k_2.a(normalizePlatform(displayPlatform, fallback), "megadrive") ? "mega-drive" : normalizePlatform(displayPlatform, fallback);
    }

    public final Set<String> getSupportedPlatforms() {
        return SUPPORTED_PLATFORMS;
    }

    /**
     * Scheme and host match case-insensitively and a missing port takes the scheme default. A null
     * host or any parse failure gives false.
     */
    public final boolean isSameOrigin(String url) {
        try {
            URI target = new URI(n_2.G0(url).toString());
            URI base = new URI(n_2.G0(getBaseUrl()).toString());
            int targetPort = target.getPort() == -1 ? defaultPortForScheme(target.getScheme()) : target.getPort();
            int basePort = base.getPort() == -1 ? defaultPortForScheme(base.getScheme()) : base.getPort();
            return n_2.s(target.getScheme(), base.getScheme(), true) && target.getHost() != null && n_2.s(target.getHost(), base.getHost(), true) && targetPort == basePort;
        } catch (Throwable e) {
            return false;
        }
    }

    private final int defaultPortForScheme(String scheme) {
        // Schemes other than http and https get -1, so two such URLs match only when both omit the
        // port.
        return n_2.s(scheme, "https", true) ? 443 : n_2.s(scheme, "http", true) ? 80 : -1;
    }
}
