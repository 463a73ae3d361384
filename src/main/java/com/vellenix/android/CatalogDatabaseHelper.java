/*
 * The helper creates the database file "catalog.db" and its tables on first open. It hands callers
 * a writable connection. Every table is defined by a statement in one array, and creation runs
 * those statements in order.
 */
package com.vellenix.android;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The catalog database. M3UCacheService fills live, movies, series and episodes from the Xtream
 * server; IptvRepository reads them and keeps favourites, continue-watching, the hero cache and
 * the per-category counts here too.
 */
public final class CatalogDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Catalogue tables keep a "posicao" column for display order. Each category-count table is
     * keyed by category name, so one row per category. UNIQUE(tipo, url) in continue_watching
     * allows one row per type and address, so saving progress again needs a replace or update
     * instead of a second row. Every statement uses IF NOT EXISTS, so running the array again is
     * harmless to tables already present.
     */
    private static final String[] SCHEMA = {
            "CREATE TABLE IF NOT EXISTS live (name TEXT, logo TEXT, url TEXT, epg TEXT, category TEXT, category_id TEXT DEFAULT '', category_ids TEXT DEFAULT '', stream_id INTEGER DEFAULT 0, posicao INTEGER DEFAULT 0)",
            "CREATE TABLE IF NOT EXISTS movies (name TEXT, logo TEXT, poster TEXT, backdrop TEXT, url TEXT, category TEXT, category_id TEXT DEFAULT '', category_ids TEXT DEFAULT '', rating REAL, stream_id INTEGER DEFAULT 0, posicao INTEGER DEFAULT 0)",
            "CREATE TABLE IF NOT EXISTS series (serie TEXT, logo TEXT, poster TEXT, backdrop TEXT, category TEXT, category_id TEXT DEFAULT '', category_ids TEXT DEFAULT '', series_id TEXT, rating REAL, posicao INTEGER DEFAULT 0)",
            "CREATE TABLE IF NOT EXISTS episodes (serie TEXT, season INTEGER, episode INTEGER, url TEXT, logo TEXT, title TEXT)",
            "CREATE TABLE IF NOT EXISTS favorites (id INTEGER PRIMARY KEY AUTOINCREMENT, tipo TEXT, nome TEXT, logo TEXT, url TEXT, category TEXT, criado_em INTEGER)",
            "CREATE TABLE IF NOT EXISTS continue_watching (tipo TEXT, nome TEXT, logo TEXT, url TEXT, category TEXT, position INTEGER DEFAULT 0, last_watched INTEGER, UNIQUE(tipo, url))",
            "CREATE TABLE IF NOT EXISTS hero_cache (title TEXT PRIMARY KEY, backdrop_path TEXT, logo_path TEXT, updated_at INTEGER)",
            "CREATE TABLE IF NOT EXISTS movie_category_counts (category TEXT PRIMARY KEY, category_id TEXT DEFAULT '', total INTEGER DEFAULT 0, posicao INTEGER DEFAULT 0)",
            "CREATE TABLE IF NOT EXISTS series_category_counts (category TEXT PRIMARY KEY, category_id TEXT DEFAULT '', total INTEGER DEFAULT 0, posicao INTEGER DEFAULT 0)",
            "CREATE TABLE IF NOT EXISTS live_category_counts (category TEXT PRIMARY KEY, category_id TEXT DEFAULT '', total INTEGER DEFAULT 0, posicao INTEGER DEFAULT 0)"
    };

    public CatalogDatabaseHelper(Context context) {
        // The schema version is 1 and there is no cursor factory, so SQLite's default cursors are
        // used.
        super(context, "catalog.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String sql : SCHEMA) {
            db.execSQL(sql);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Re-running the IF NOT EXISTS statements adds any table that is missing. Tables that
        // already exist keep their old columns and their data.
        onCreate(db);
    }

    public SQLiteDatabase openDatabase() {
        // The first call creates or opens the file and runs onCreate or onUpgrade as needed, so it
        // can touch disk and should stay off the main thread.
        return getWritableDatabase();
    }
}
