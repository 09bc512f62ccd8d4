package com.bridania.master.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Single-value queries on the app database.
 */
public final class ModelQueries {

    private ModelQueries() {
    }

    /**
     * @return the POI's name, or null when no POI has that id
     */
    public static String getPOINameFromPOIId(final SQLiteDatabase db, final long poiId) {
        try (Cursor cursor = db.rawQuery("SELECT name FROM poi WHERE id = ?",
                new String[]{String.valueOf(poiId)})) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }
}
