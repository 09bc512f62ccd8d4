/*
 * Room entity for one stored ticket row in the "eventbrite_ticket" table, holding the owner, event
 * name and id, barcode and ticket class; Room reads and writes each column through the matching
 * getter and setter pair.
 */
package com.bridania.eventbrite.models;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import io.reactivex.annotations.NonNull;

@Entity (tableName = "eventbrite_ticket")
public class EventbriteTicket {

    // With autoGenerate set, Room treats an id of 0 as unset and assigns the next key on insert,
    // so new tickets can leave id untouched.
    @PrimaryKey(autoGenerate = true)
    @NonNull private long id;
    private String ownerName;
    private String eventName;
    private long eventId;
    private String barcode;
    private String ticketClass;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public long getEventId() {
        return eventId;
    }

    public void setEventId(long eventId) {
        this.eventId = eventId;
    }

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public String getTicketClass() {
        return ticketClass;
    }

    public void setTicketClass(String ticketClass) {
        this.ticketClass = ticketClass;
    }
}
