/*
 * Process-wide static holder for the ticket screens' title, app key and event IDs. Each setter
 * overwrites the previous value, getters return null until set, and the list is kept by reference.
 */
package com.bridania.eventbrite;

import java.util.List;

public class EventbriteConfig {
    private static String title;
    private static String eventbriteAppKey;
    private static List<String> eventIds;

    public static void setTitle(String _title) {
        title = _title;
    }

    public static String getTitle() {
        return title;
    }

    public static void setEventbriteAppKey(String _eventbriteAppKey) {
        eventbriteAppKey = _eventbriteAppKey;
    }

    public static String getEventbriteAppKey() {
        return eventbriteAppKey;
    }

    public static void setEventIds(List<String> _eventIds) {
        eventIds = _eventIds;
    }

    public static List<String> getEventIds() {
        return eventIds;
    }
}
