/*
 * Holds one SQLiteOpenHelper for app.db, created by init and opened on demand by getAppDatabase.
 * init must run first, as MyApplication does; otherwise getAppDatabase dereferences a null helper.
 */
package com.bridania.master.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bridania.master.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

/**
 * The app's database. Its schema and first rows come from res/raw/app_database.sql.
 */
public final class DatabaseFactory {

    private static final String DATABASE_NAME = "app.db";
    private static final int DATABASE_VERSION = 1;

    private static SQLiteOpenHelper appDatabaseHelper;

    private DatabaseFactory() {
    }

    public static void init(final Context context) {
        appDatabaseHelper = new SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

            @Override
            public void onCreate(final SQLiteDatabase db) {
                // On first creation the raw script is split at each semicolon and the whitespace
                // after it, and each piece runs as one statement. For example, "CREATE TABLE a(x);
                // INSERT INTO a VALUES(1);" gives two statements, so the script must not contain
                // semicolons inside literals or trigger bodies.
                try (InputStream in = context.getResources().openRawResource(R.raw.app_database);
                     Scanner statements = new Scanner(in, "UTF-8").useDelimiter(";\\s*")) {
                    while (statements.hasNext()) {
                        db.execSQL(statements.next());
                    }
                } catch (IOException e) {
                    // Closing the stream can throw IOException. It is rethrown unchecked so that
                    // database creation fails and the helper's transaction around onCreate rolls
                    // back, rather than leaving a partial schema.
                    throw new IllegalStateException("Cannot read the app database's schema", e);
                }
            }

            @Override
            public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
            }
        };
    }

    /**
     * The first call opens or creates the file and runs onCreate, which is disk work, so callers
     * should stay off the main thread.
     */
    public static SQLiteDatabase getAppDatabase() {
        return appDatabaseHelper.getWritableDatabase();
    }
}
