/*
 * Room DAO for eventbrite_ticket that exposes writes as Completables and reads as Single or Maybe.
 * The Room-generated insert and deleteAll stay package-private and run only when the returned
 * Completable is subscribed.
 */
package com.bridania.eventbrite.database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.bridania.eventbrite.models.EventbriteTicket;

import java.util.List;

import io.reactivex.Completable;
import io.reactivex.Maybe;
import io.reactivex.Single;

/**
 * Room 2.0 can't return a Completable from @Insert or a DELETE @Query, so those are plain methods
 * wrapped here.
 */
@Dao
public abstract class EventbriteTicketDao {

    /**
     * With REPLACE, a ticket that conflicts with a stored row overwrites that row instead of
     * failing the whole batch.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract void insert(List<EventbriteTicket> tickets);

    @Query("DELETE FROM eventbrite_ticket")
    abstract void deleteAll();

    public Completable insertAll(List<EventbriteTicket> tickets) {
        // fromAction delays the insert until subscription and runs it on the subscriber's
        // scheduler. The builder does not allow main-thread queries, so subscribers must choose a
        // background scheduler.
        return Completable.fromAction(() -> insert(tickets));
    }

    public Completable removeAll() {
        return Completable.fromAction(this::deleteAll);
    }

    @Query("SELECT * FROM eventbrite_ticket WHERE id = :id")
    public abstract Single<List<EventbriteTicket>> getEventbriteTicketById(long id);

    @Query("SELECT * FROM eventbrite_ticket WHERE eventId = :eventId")
    public abstract Maybe<List<EventbriteTicket>> getEventbriteTicketsByEventId(long eventId);
}
