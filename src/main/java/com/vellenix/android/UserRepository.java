/*
 * Keeps a user record (MAC, DNS, credentials, expiry text, client name and contact) in a local
 * SQLite table and reads it back as a string map. Every UserRepository shares one UserDbHelper,
 * created lazily by InstanceHolder with double-checked locking on the volatile instance field and
 * bound to the application context. replaceUser deletes and inserts in one transaction, so the
 * table holds at most one row as long as rows are added only through it. getUser and hasUser look
 * only at the first row.
 */
package com.vellenix.android;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Map;

import kotlin.Pair;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class UserRepository {
    public static final InstanceHolder companion = new InstanceHolder(null);
    /**
     * Volatile so that the unlocked first read in getOrCreateHelper sees a fully constructed
     * helper published by another thread.
     */
    private static volatile UserDbHelper instance;
    private final UserDbHelper database;

    private static final class UserDbHelper extends SQLiteOpenHelper {
        public static final UserDbHelperCompanion companion = new UserDbHelperCompanion(null);

        public UserDbHelper(Context context) {
            // The database file is user.db at schema version 1; raising that number makes
            // SQLiteOpenHelper run onUpgrade.
            super(context, "user.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase database) {
            database.execSQL("CREATE TABLE IF NOT EXISTS user (\n    id INTEGER PRIMARY KEY AUTOINCREMENT,\n    mac TEXT,\n    dns TEXT,\n    username TEXT,\n    password TEXT,\n    vencimento TEXT,\n    nome_cliente TEXT,\n    whatsapp TEXT\n)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            // Any version change drops the table and recreates it empty, so a stored user does not
            // survive an upgrade.
            database.execSQL("DROP TABLE IF EXISTS user");
            onCreate(database);
        }

        public static final class UserDbHelperCompanion {
            private UserDbHelperCompanion() {
            }

            public UserDbHelperCompanion(DefaultConstructorMarker marker) {
                this();
            }
        }
    }

    public UserRepository(Context context) {
        // Passing the application context means the shared helper does not keep an Activity alive.
        this.database = InstanceHolder.getHelper(companion, context.getApplicationContext());
    }

    /**
     * Read and written only by InstanceHolder during lazy creation.
     */
    public static final UserDbHelper getInstance() {
        return instance;
    }

    public static final void setInstance(UserDbHelper helper) {
        instance = helper;
    }

    public final void deleteUser() {
        // Removes every row; afterwards hasUser returns false and getUser returns null.
        this.database.getWritableDatabase().execSQL("DELETE FROM user");
    }

    /**
     * Returns null when the table is empty. Otherwise it returns a mutable map with all seven
     * column-named keys, where a NULL column becomes an empty string.
     */
    public final Map<String, String> getUser() {
        Cursor rawQuery = this.database.getReadableDatabase().rawQuery("SELECT * FROM user LIMIT 1", (String[]) null);
        Map<String, String> map;
        try {
            Cursor cursor = rawQuery;
            if (rawQuery.moveToFirst()) {
                Pair[] pairs = new Pair[7];
                // getColumnIndexOrThrow throws if a column is missing; the catch below then closes
                // the cursor and rethrows.
                String string = cursor.getString(cursor.getColumnIndexOrThrow("mac"));
                if (string == null) {
                    string = "";
                }
                pairs[0] = TuplesKt.to("mac", string);
                String dns = cursor.getString(cursor.getColumnIndexOrThrow("dns"));
                if (dns == null) {
                    dns = "";
                }
                pairs[1] = TuplesKt.to("dns", dns);
                String username = cursor.getString(cursor.getColumnIndexOrThrow("username"));
                if (username == null) {
                    username = "";
                }
                pairs[2] = TuplesKt.to("username", username);
                String password = cursor.getString(cursor.getColumnIndexOrThrow("password"));
                if (password == null) {
                    password = "";
                }
                pairs[3] = TuplesKt.to("password", password);
                String expiration = cursor.getString(cursor.getColumnIndexOrThrow("vencimento"));
                if (expiration == null) {
                    expiration = "";
                }
                pairs[4] = TuplesKt.to("vencimento", expiration);
                String clientName = cursor.getString(cursor.getColumnIndexOrThrow("nome_cliente"));
                if (clientName == null) {
                    clientName = "";
                }
                pairs[5] = TuplesKt.to("nome_cliente", clientName);
                String whatsapp = cursor.getString(cursor.getColumnIndexOrThrow("whatsapp"));
                if (whatsapp == null) {
                    whatsapp = "";
                }
                pairs[6] = TuplesKt.to("whatsapp", whatsapp);
                // The keys keep the database column names, such as vencimento and nome_cliente, so
                // readers must look them up by those names.
                map = MapsKt.mutableMapOf(pairs);
            } else {
                map = null;
            }
        } catch (Throwable error) {
            // The cursor goes to CloseableKt.closeFinally with the error on failure and with null on success. The
            // error is then rethrown unchanged.
            CloseableKt.closeFinally(rawQuery, error);
            throw error;
        }
        // On the success path the cursor is closed before the map, or null, is returned.
        CloseableKt.closeFinally(rawQuery, null);
        return map;
    }

    public final boolean hasUser() {
        // Selecting a constant reads no column data; the result is true exactly when at least one
        // row exists.
        Cursor rawQuery = this.database.getReadableDatabase().rawQuery("SELECT 1 FROM user LIMIT 1", (String[]) null);
        boolean moveToFirst;
        try {
            moveToFirst = rawQuery.moveToFirst();
        } catch (Throwable error) {
            CloseableKt.closeFinally(rawQuery, error);
            throw error;
        }
        CloseableKt.closeFinally(rawQuery, null);
        return moveToFirst;
    }

    public final void replaceUser(String mac, String dns, String username, String password, String expiration, String clientName, String whatsapp) {
        SQLiteDatabase writableDatabase = this.database.getWritableDatabase();
        // The delete and insert commit together. If either throws, setTransactionSuccessful is
        // skipped and endTransaction rolls back, leaving the previous row in place.
        writableDatabase.beginTransaction();
        try {
            writableDatabase.execSQL("DELETE FROM user");
            // The values are bound as arguments, so quotes inside a field are stored as typed; the
            // array order must match the column list.
            writableDatabase.execSQL("INSERT INTO user\n(mac, dns, username, password, vencimento, nome_cliente, whatsapp)\nVALUES (?, ?, ?, ?, ?, ?, ?)", new String[]{mac, dns, username, password, expiration, clientName, whatsapp});
            writableDatabase.setTransactionSuccessful();
        } finally {
            writableDatabase.endTransaction();
        }
    }

    public final void updateUser(String clientName, String whatsapp) {
        // There is no WHERE clause, so every row is updated. With a single stored user that means
        // that user, and on an empty table nothing changes.
        this.database.getWritableDatabase().execSQL("UPDATE user SET nome_cliente = ?, whatsapp = ?", new String[]{clientName, whatsapp});
    }

    public static final class InstanceHolder {
        public InstanceHolder(DefaultConstructorMarker marker) {
            this();
        }

        private InstanceHolder() {
        }

        /**
         * The static entry point used by the UserRepository constructor; it forwards to the
         * holder's own lookup.
         */
        public static final UserDbHelper getHelper(InstanceHolder holder, Context context) {
            return holder.getOrCreateHelper(context);
        }

        /**
         * The first read skips locking once the helper exists. The second read inside the lock
         * stops two threads that both saw null from each creating a helper.
         */
        private final UserDbHelper getOrCreateHelper(Context context) {
            UserDbHelper instance = UserRepository.getInstance();
            if (instance != null) {
                return instance;
            }
            synchronized (this) {
                UserDbHelper current = UserRepository.getInstance();
                if (current != null) {
                    return current;
                }
                UserDbHelper userDbHelper = new UserDbHelper(context.getApplicationContext());
                UserRepository.setInstance(userDbHelper);
                return userDbHelper;
            }
        }
    }
}
