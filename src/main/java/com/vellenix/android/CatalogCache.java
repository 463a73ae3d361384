package com.vellenix.android;

import G1.ab_2;
import G1.n_2;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.security.MessageDigest;
import java.util.Locale;

import k1.r_2;

import l1.g_2;

// Recurso: CatalogCache - Cache persistente del catalogo.
public final class CatalogCache {
    private static final String KEY_FINGERPRINT = "catalog_fingerprint";
    private static final String KEY_LAST_UPDATE = "last_cache_update";
    public static final CatalogCache instance = new CatalogCache();
    public static final CatalogCache INSTANCE = instance;

    private CatalogCache() {
    }

    /**
     * Valid only when the last update is under 6 hours old, some catalog table has a row, and the
     * credentials match. strictMigrationValidation is reached only without a usable stored
     * fingerprint; the plain "host", "user" and "pass" prefs are then compared instead.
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
        // When this check passes, the stored fingerprint alone decides, and the plain-text prefs
        // are ignored.
        if (!n_2.u(cachedFingerprint)) {
            return z1.k_2.a(cachedFingerprint, expectedFingerprint);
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
        return z1.k_2.a(normalizeHost(cachedHost), normalizeHost(host)) && z1.k_2.a(n_2.G0(cachedUser).toString(), n_2.G0(user).toString()) && z1.k_2.a(n_2.G0(str).toString(), n_2.G0(password).toString());
    }

    /**
     * Payload is normalized host, user and password joined by "|". The SHA-256 digest bytes are
     * written with HexByteFormatter. The hashCode fallback gives a different, shorter value, so
     * fingerprints from the two paths never match.
     */
    public final String buildFingerprint(String host, String user, String password) {
        String payload = normalizeHost(host) + "|" + n_2.G0(user).toString() + "|" + n_2.G0(password).toString();
        String hexFingerprint;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = payload.getBytes(G1.d_2.b);
            z1.k_2.d(bytes, "getBytes(...)");
            hexFingerprint = g_2.D(digest.digest(bytes), "", null, null, 0, null, HexByteFormatter.instance, 30, null);
        } catch (Throwable th) {
            // Sin SHA-256 se usa el hashCode en hexadecimal.
            hexFingerprint = ab_2.a(r_2.a(payload.hashCode()), 16);
        }
        return hexFingerprint;
    }

    public final boolean hasCachedData(Context context) {
        try {
            // Any failure opening or querying the database counts as no cached data.
            SQLiteDatabase db = new CatalogDatabaseHelper(context.getApplicationContext()).openDatabase();
            if (countRows(db, "live") <= 0L && countRows(db, "movies") <= 0L && countRows(db, "series") <= 0L) {
                return false;
            }
            return true;
        } catch (Throwable th) {
        }
        return false;
    }

    public final String buildCacheKey(String host, String user, String password) {
        return "srv_" + n_2.O0(buildFingerprint(host, user, password), 24);
    }

    public final String normalizeHost(String host) {
        String trimmedHost = n_2.G0(host).toString();
        String removeSuffix = n_2.I0(trimmedHost, '/');
        // Locale.US lowercasing makes hosts differing only in case give the same fingerprint.
        String lowerCase = removeSuffix.toLowerCase(Locale.US);
        z1.k_2.d(lowerCase, "toLowerCase(...)");
        return lowerCase;
    }

    // Devuelve 1 si la tabla tiene al menos una fila, 0 si esta vacia o falla la consulta.
    private final long countRows(SQLiteDatabase db, String tableName) {
        long result = 0L;
        try {
            // The table name is concatenated into SQL; only the fixed names "live", "movies" and
            // "series" are passed in.
            Cursor cursor = db.rawQuery("SELECT 1 FROM " + tableName + " LIMIT 1", null);
            long value;
            try {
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
