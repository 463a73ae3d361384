/*
 * Keeps catalog text in files under the app cache directory at catalog/<namespace>/<cacheKey>.
 * Every namespace passes through sanitizeNamespace, and clearCache$default falls back to the
 * namespace stored in the "iptv" preferences. Reads and writes use UTF-8 and turn blank content
 * into "[]", so a reader always gets at least that text.
 */
package com.vellenix.android;

import android.content.Context;

import java.io.File;
import java.io.IOException;

import kotlin.io.FilesKt;
import kotlin.text.Charsets;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

// Recurso: CatalogCacheStore - Cache persistente del catalogo.
public final class CatalogCacheStore {
    public static final CatalogCacheStore instance = new CatalogCacheStore();

    private CatalogCacheStore() {
    }

    /**
     * Bit 2 of the mask means no namespace was passed, so the active namespace from preferences is
     * used.
     */
    public static void clearCache$default(CatalogCacheStore catalogCacheStore, Context context, String str, int i, Object obj) {
        if ((i & 2) != 0) {
            str = catalogCacheStore.getActiveNamespace(context);
        }
        catalogCacheStore.clearCache(context, str);
    }

    private final String getActiveNamespace(Context context) {
        return sanitizeNamespace(context.getSharedPreferences("iptv", 0).getString("active_server_namespace", "default"));
    }

    /**
     * Creates the directory when it is missing and returns the File either way, without checking
     * the mkdirs result.
     */
    private final File getCacheDirectory(Context context, String namespace) {
        File directory = new File(context.getCacheDir(), "catalog/" + sanitizeNamespace(namespace));
        if (!directory.exists()) {
            directory.mkdirs();
        }
        return directory;
    }

    // Solo se aceptan nombres [A-Za-z0-9_-] de hasta 80 caracteres; si no, "default".
    private final String sanitizeNamespace(String namespace) {
        // Example: " shows_1 " trims to "shows_1" and is kept, while "a/b", "" or an 81-character
        // name become "default".
        String trimmedNamespace = namespace != null ? StringsKt.trim(namespace).toString() : null;
        String safeNamespace = trimmedNamespace;
        String result = "default";
        if (safeNamespace != null) {
            Regex regexHelper = new Regex("[A-Za-z0-9_-]{1,80}");
            if (!regexHelper.matches(safeNamespace)) {
                safeNamespace = null;
            }
            if (safeNamespace != null) {
                result = safeNamespace;
            }
        }
        return result;
    }

    /**
     * Deletes each entry inside the namespace directory recursively but keeps the directory
     * itself; any exception is swallowed.
     */
    public final void clearCache(Context context, String namespace) {
        try {
            File directory = getCacheDirectory(context, namespace);
            File[] catalogCacheFiles = directory.listFiles();
            if (catalogCacheFiles != null) {
                for (File catalogCacheFile : catalogCacheFiles) {
                    FilesKt.deleteRecursively(catalogCacheFile);
                }
            }
        } catch (Exception e) {
        }
    }

    public final File getCacheFile(Context context, String cacheKey, String namespace) {
        return new File(getCacheDirectory(context, namespace), cacheKey);
    }

    /**
     * Returns "[]" when the file is missing or blank; read errors propagate as IOException.
     */
    public final String readCache(Context context, String cacheKey, String namespace) throws IOException {
        File cacheFile = getCacheFile(context, cacheKey, namespace);
        if (cacheFile.exists()) {
            String cacheContent = FilesKt.readText(cacheFile, Charsets.UTF_8);
            return StringsKt.isBlank(cacheContent) ? "[]" : cacheContent;
        }
        return "[]";
    }

    public final void writeCache(Context context, String cacheKey, String value, String namespace) throws IOException {
        File cacheFile = getCacheFile(context, cacheKey, namespace);
        // Overwrites the whole file; blank values are stored as "[]" to match readCache.
        String cacheContent = StringsKt.isBlank(value) ? "[]" : value;
        FilesKt.writeText(cacheFile, cacheContent, Charsets.UTF_8);
    }
}
