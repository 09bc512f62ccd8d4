/*
 * Feeds a ListView one row per ticket, showing event name, ticket class and owner name. Rows are
 * recycled through a ViewHolder kept in each row's tag. getItemId returns the ticket's own id, so
 * click listeners receive it directly.
 */
package com.bridania.eventbrite;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bridania.eventbrite.models.EventbriteTicket;

import java.util.List;

public class EventbriteTicketsAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private List<EventbriteTicket> tickets;

    public EventbriteTicketsAdapter(Context context, List<EventbriteTicket> tickets) {
        inflater = LayoutInflater.from(context);
        this.tickets = tickets;
    }

    @Override
    public int getCount() {
        return tickets.size();
    }

    @Override
    public EventbriteTicket getItem(int position) {
        return tickets.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The list's click listener passes this id to the info dialog, which looks the ticket up
        // by it.
        return tickets.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        // A null convertView means no recycled row is available. A new row is inflated and its
        // views found once, and later reuses read them from the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.eventbrite_ticket_list_item, null);
            viewHolder = new ViewHolder(convertView);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        EventbriteTicket ticket = tickets.get(position);
        viewHolder.eventName.setText(ticket.getEventName());
        viewHolder.ticketClass.setText(ticket.getTicketClass());
        viewHolder.ownerName.setText(ticket.getOwnerName());

        return convertView;
    }

    /**
     * All later getCount, getItem and getView calls read the new list.
     */
    public void setData(List<EventbriteTicket> tickets) {
        this.tickets = tickets;
    }

    /**
     * Caches the three TextViews so recycled rows skip findViewById.
     */
    static final class ViewHolder {
        public final TextView eventName;
        public final TextView ticketClass;
        public final TextView ownerName;

        public ViewHolder(View view) {
            eventName = view.findViewById(R.id.event_name);
            ticketClass = view.findViewById(R.id.ticket_class);
            ownerName = view.findViewById(R.id.owner_name);
        }
    }
}
