/*
 * Checks parseOrders, a private static method of EventbriteTicketsFragment, by calling it through
 * reflection on hand-built orders bodies. One test feeds one order with two attendees and checks
 * the single ticket it yields. The other feeds orders whose attendees are null or absent.
 */
package com.bridania.eventbrite;

import static org.junit.Assert.assertEquals;

import com.bridania.eventbrite.models.EventbriteTicket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.List;

/** parseOrders' rules, on the orders body the ticket API answers. */
@RunWith(RobolectricTestRunner.class)
public class ParseOrdersTest {

    @SuppressWarnings("unchecked")
    private static List<EventbriteTicket> parse(String body) throws Exception {
        // getDeclaredMethod finds the private method and setAccessible lets the test call it;
        // invoke with a null receiver works because parseOrders is static.
        Method parseOrders = EventbriteTicketsFragment.class.getDeclaredMethod("parseOrders", String.class);
        parseOrders.setAccessible(true);
        return (List<EventbriteTicket>) parseOrders.invoke(null, body);
    }

    /**
     * Each attendee gets two barcodes, so a test can see which one the ticket keeps; profile is
     * spliced in raw, so passing "null" gives a JSON null rather than a string.
     */
    private static String attendee(String id, String profile) {
        return "{\"id\":\"" + id + "\",\"ticket_class_name\":\"VIP\",\"barcodes\":[{\"barcode\":\"B" + id + "\"},"
                + "{\"barcode\":\"second\"}],\"profile\":" + profile + "}";
    }

    @Test
    public void attendeesWithoutProfileAreSkippedAndTicketsTakeTheFirstBarcode() throws Exception {
        // Attendee 1 has a null profile and attendee 2 a named one, so exactly one ticket, built
        // from attendee 2, is expected.
        List<EventbriteTicket> tickets = parse("{\"orders\":[{\"event\":{\"id\":\"42\",\"name\":{\"text\":\"Fest\"}},"
                + "\"attendees\":[" + attendee("1", "null") + "," + attendee("2", "{\"name\":\"Ana\"}") + "]}]}");
        assertEquals(1, tickets.size());
        EventbriteTicket ticket = tickets.get(0);
        assertEquals("Ana", ticket.getOwnerName());
        assertEquals("Fest", ticket.getEventName());
        assertEquals(42L, ticket.getEventId());
        assertEquals("B2", ticket.getBarcode());
        assertEquals("VIP", ticket.getTicketClass());
        // The ticket id is the hash code of the attendee's id string, not a parsed number.
        assertEquals("2".hashCode(), ticket.getId());
    }

    @Test
    public void ordersWithoutAttendeesGiveNoTickets() throws Exception {
        // The first order has attendees set to null and the second has no attendees key; both must
        // give an empty list rather than an exception.
        assertEquals(0, parse("{\"orders\":[{\"event\":{\"id\":\"42\",\"name\":{\"text\":\"Fest\"}},"
                + "\"attendees\":null},{\"event\":{\"id\":\"43\",\"name\":{\"text\":\"Other\"}}}]}").size());
    }
}
