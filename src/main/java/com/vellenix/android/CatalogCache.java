/*
 * Decides whether the locally stored catalog can be reused for a given server login, and derives
 * stable identifiers from that login. isCacheValid reads the last update time and a stored
 * fingerprint from the "iptv" preferences. It checks the catalog database through hasCachedData,
 * then compares the stored fingerprint with one built by buildFingerprint from the normalized host
 * and the trimmed user and password. buildCacheKey shortens the same fingerprint into a key. This
 * class only reads these preference keys and never writes them.
 */
package com.vellenix.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.security.MessageDigest;
import java.util.Locale;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

// Recurso: CatalogCache - Cache persistente del catalogo.
public final class CatalogCache {
    private static final String KEY_FINGERPRINT = "catalog_fingerprint";
    private static final String KEY_LAST_UPDATE = "last_cache_update";
    /**
     * Single shared instance; INSTANCE below refers to the same object.
     */
    public static final CatalogCache instance = new CatalogCache();
    public static final CatalogCache INSTANCE = instance;

    private CatalogCache() {
    }

    /**
     * Returns false when the timestamp is missing or zero, when it is older than the limit, or
     * when no table holds rows. Otherwise a stored non-blank fingerprint decides the result. Only
     * when no fingerprint is stored and strictMigrationValidation is true does it fall back to the
     * plain host, user and pass preferences.
     */
    public final boolean isCacheValid(Context context, String host, String user, String password, boolean strictMigrationValidation) {
        SharedPreferences prefs = context.getSharedPreferences("iptv", 0);
        long lastUpdate = prefs.getLong(KEY_LAST_UPDATE, 0L);
        // La cache caduca a las 6 horas.
        if (lastUpdate <= 0 || System.currentTimeMillis() - lastUpdate > 21600000 || !hasCachedData(context)) {
            return false;
        }
        String expectedFingerprint = buildFingerprint(host, user, password);
        String cachedFingerprint = prefs.getString(KEY_FINGERPRINT, "");
        if (cachedFingerprint == null) {
            cachedFingerprint = "";
        }
        if (!StringsKt.isBlank(cachedFingerprint)) {
            return Intrinsics.areEqual(cachedFingerprint, expectedFingerprint);
        }
        if (!strictMigrationValidation) {
            return false;
        }
        String cachedHost = prefs.getString("host", "");
        if (cachedHost == null) {
            cachedHost = "";
        }
        String cachedUser = prefs.getString("user", "");
        if (cachedUser == null) {
            cachedUser = "";
        }
        String cachedPassword = prefs.getString("pass", "");
        String str = cachedPassword != null ? cachedPassword : "";
        return Intrinsics.areEqual(normalizeHost(cachedHost), normalizeHost(host)) && Intrinsics.areEqual(StringsKt.trim(cachedUser).toString(), StringsKt.trim(user).toString()) && Intrinsics.areEqual(StringsKt.trim(str).toString(), StringsKt.trim(password).toString());
    }

    /**
     * Hashes "host|user|password" with SHA-256 and joins every digest byte through
     * HexByteFormatter with no separator. The -1 limit means nothing is truncated.
     */
    public final String buildFingerprint(String host, String user, String password) {
        String payload = normalizeHost(host) + "|" + StringsKt.trim(user).toString() + "|" + StringsKt.trim(password).toString();
        String hexFingerprint;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = payload.getBytes(Charsets.UTF_8);
            Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
            hexFingerprint = ArraysKt.joinToString(digest.digest(bytes), "", "", "", -1, "...", HexByteFormatter.instance);
        } catch (Throwable th) {
            // Sin SHA-256 se usa el hashCode en hexadecimal.
            hexFingerprint = Integer.toUnsignedString(payload.hashCode(), 16);
        }
        return hexFingerprint;
    }

    /**
     * True when any of the live, movies or series tables has at least one row; any failure while
     * opening the database counts as no data.
     */
    public final boolean hasCachedData(Context context) {
        try {
            SQLiteDatabase db = new CatalogDatabaseHelper(context.getApplicationContext()).openDatabase();
            if (countRows(db, "live") <= 0L && countRows(db, "movies") <= 0L && countRows(db, "series") <= 0L) {
                return false;
            }
            return true;
        } catch (Throwable th) {
        }
        return false;
    }

    /**
     * Prefixes "srv_" to at most the first 24 fingerprint characters; a fallback fingerprint
     * shorter than that is kept whole.
     */
    public final String buildCacheKey(String host, String user, String password) {
        return "srv_" + StringsKt.take(buildFingerprint(host, user, password), 24);
    }

    public final String normalizeHost(String host) {
        String trimmedHost = StringsKt.trim(host).toString();
        String removeSuffix = StringsKt.trimEnd(trimmedHost, '/');
        String lowerCase = removeSuffix.toLowerCase(Locale.US);
        Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
        return lowerCase;
    }

    // Devuelve 1 si la tabla tiene al menos una fila, 0 si esta vacia o falla la consulta.
    private final long countRows(SQLiteDatabase db, String tableName) {
        long result = 0L;
        try {
            Cursor cursor = db.rawQuery("SELECT 1 FROM " + tableName + " LIMIT 1", null);
            long value;
            try {
                // A row exists only if moveToFirst succeeds; the cursor is closed in finally even
                // when that call throws.
                value = cursor.moveToFirst() ? 1L : 0L;
            } finally {
                cursor.close();
            }
            result = value;
        } catch (Throwable th) {
        }
        return result;
    }
}
