/*
 * Room database of the EventbriteTicket table, built lazily as one static instance and reached
 * through eventbriteTicketDao.
 */
package com.bridania.eventbrite.database;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.bridania.eventbrite.models.EventbriteTicket;

/**
 * The app's one database of Eventbrite tickets.
 */
@Database(entities = {EventbriteTicket.class}, version = 1, exportSchema = false)
public abstract class EventbriteDatabase extends RoomDatabase {

    private static EventbriteDatabase instance;

    public abstract EventbriteTicketDao eventbriteTicketDao();

    // Synchronized so that two threads calling this first at the same time cannot build two Room
    // instances. The application context is passed so the static instance keeps no activity alive.
    public static synchronized EventbriteDatabase getDatabase(Context context) {
        if (instance == null) {
            instance = Room.databaseBuilder(context.getApplicationContext(), EventbriteDatabase.class,
                    "eventbrite.db").build();
        }
        return instance;
    }
}
