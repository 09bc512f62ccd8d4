/*
 * Immutable POI value with a shared Loader that reads rows of the poi table into POI objects.
 * Callers pass an open database, such as the one from DatabaseFactory.getAppDatabase().
 */
package com.bridania.master.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * A point of interest from the app database's poi table.
 */
public class POI {

    public static final Loader LOADER = new Loader();

    private final long id;
    private final String name;

    public POI(final long id, final String name) {
        this.id = id;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public static final class Loader {

        private Loader() {
        }

        /**
         * Returns an empty list, never null, when no row has that subtype. With no ORDER BY, rows
         * arrive in whatever order SQLite yields them. The try block closes the cursor even if
         * reading fails.
         */
        public List<POI> loadPOIsFromSubtypeId(final SQLiteDatabase db, final int subtypeId) {
            List<POI> pois = new ArrayList<>();
            try (Cursor cursor = db.rawQuery("SELECT id, name FROM poi WHERE subtype_id = ?",
                    new String[]{String.valueOf(subtypeId)})) {
                while (cursor.moveToNext()) {
                    pois.add(new POI(cursor.getLong(0), cursor.getString(1)));
                }
            }
            return pois;
        }
    }
}
