/*
 * Lists the user's tickets for the configured events, backed by a local ticket table. With a
 * network it fetches orders through EventbriteApiClient using the saved token, parses the
 * attendees into tickets, inserts them, then reads the table back. Offline, or when the fetch or
 * insert fails, it reads the table directly. Reading runs one query per configured event id and
 * flattens the results into one adapter. Pull-to-refresh repeats the fetch, the logout button
 * posts OnClickLogoutEvent, and tapping a row opens the ticket info dialog.
 */
package com.bridania.eventbrite;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bridania.eventbrite.database.EventbriteDatabase;
import com.bridania.eventbrite.models.EventbriteTicket;
import com.bridania.eventbrite.networking.EventbriteApiClient;

import io.reactivex.CompletableSource;
import io.reactivex.MaybeSource;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

public class EventbriteTicketsFragment extends Fragment {

    /**
     * Posted by the logout button. The hosting activity turns it into loading the logout page.
     */
    public static class OnClickLogoutEvent {
    }

    private CompositeDisposable disposables;
    private ListView ticketsList;
    private SwipeRefreshLayout swipeRefresh;
    private ProgressBar progressBar;
    private View noTicketsView;
    /**
     * Becomes true once a non-empty list has been shown. It keeps a later empty reload from
     * swapping that list for the no-tickets view.
     */
    private boolean hasTickets;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.eventbrite_ticket_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getActivity() == null) return;

        disposables = new CompositeDisposable();

        ticketsList = view.findViewById(R.id.tickets_list);
        progressBar = view.findViewById(R.id.progress_spinner);
        swipeRefresh = view.findViewById(R.id.swipe_refresh_layout);
        noTicketsView = view.findViewById(R.id.no_tickets);

        Button logoutBtn = view.findViewById(R.id.logout_btn);
        // Logout goes through the EventBus, so this fragment needs no reference to its activity.
        logoutBtn.setOnClickListener(view1 -> EventBus.getDefault().post(new OnClickLogoutEvent()));

        swipeRefresh.setOnRefreshListener(() -> {
            loadTickets();
        });

        // id is the adapter's getItemId, which is the ticket's stored id.
        ticketsList.setOnItemClickListener((adapter, view1, position, id) -> showTicketInfo(id));
    }

    public void showTicketInfo(long id) {
        DialogFragment fragment = EventbriteTicketInfoFragment.newInstance(id);
        // Shown through the child fragment manager, so the dialog belongs to this fragment.
        fragment.show(getChildFragmentManager(), "INFO");
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getActivity() == null) return;

        EventbritePreferences prefs = new EventbritePreferences(getActivity());
        // The flag is saved right after showing, not on the button, so leaving the dialog any
        // other way still counts as shown. onClickLogout clears it again.
        if (!prefs.hasShownEventbriteWarningDialog()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.eventbrite_shipped_tickets_warning)
                    .setPositiveButton(R.string.okay, new WarningDialogClickListener(this));

            builder.show();

            new EventbritePreferences(getContext()).saveEventbriteShownWarningDialog(true);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getActivity() == null) return;

        // Both paths need getActivity or getContext, which are available by this callback.
        if (Utils.hasNetwork(getActivity())) {
            loadTickets();
        } else {
            loadFromDatabase();
        }
    }

    private void loadTickets() {
        // Fetch and parse the orders, insert the list, then reload from the table on success. Any
        // error from the fetch or the insert also reloads from the table.
        Disposable disposable = fetchOrders()
                .subscribeOn(Schedulers.newThread())
                .subscribeOn(AndroidSchedulers.mainThread())
                .flatMapCompletable(list -> insertTickets(list))
                .subscribe(this::onSaveComplete, this::handleError);

        disposables.add(disposable);
    }

    private CompletableSource insertTickets(List list) throws Exception {
        // Returns the DAO insert as a Completable, so the chain goes on only after the rows are
        // written.
        return EventbriteDatabase.getDatabase(getContext()).eventbriteTicketDao().insertAll(list);
    }

    private void onSaveComplete() throws Exception {
        loadFromDatabase();
    }

    private Single<List<EventbriteTicket>> fetchOrders() {
        EventbritePreferences prefs = new EventbritePreferences(getActivity());
        // The saved token is passed to getOrders exactly as stored.
        String authorization = prefs.getEventbriteUserToken();

        return EventbriteApiClient.getInstance().getService()
                .getOrders(authorization)
                .flatMap(response -> parseResponse(response));
    }

    /**
     * A non-2xx response and a body that fails to parse both become an empty list. The insert then
     * adds nothing, and the screen reloads from the table.
     */
    private SingleSource parseResponse(Response<String> response) throws Exception {
        List<EventbriteTicket> tickets = new ArrayList<>();
        if (response.isSuccessful()) {
            String body = response.body();

            try {
                tickets = parseOrders(body);
            } catch (Exception e) {
                // An unparseable body yields an empty list
            }
        }

        return Single.just(tickets);
    }

    private void loadFromDatabase() {

        List<String> eventIds = EventbriteConfig.getEventIds();

        // No event to load tickets for
        if (eventIds == null || eventIds.isEmpty()) {
            // Posted, because a refresh's save and error callbacks run off the main thread
            progressBar.post(() -> {
                progressBar.setVisibility(View.GONE);
                swipeRefresh.setRefreshing(false);
            });
            return;
        }

        // Each id becomes one DAO query. A Maybe that completes empty adds nothing, so toList
        // emits one inner list per event that returned rows.
        Disposable disposable = Observable.fromIterable(eventIds)
                .flatMapMaybe(s -> queryByEventId(s))
                .toList()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(list -> showTickets(list));

        disposables.add(disposable);
    }

    private MaybeSource<List<EventbriteTicket>> queryByEventId(String s) throws Exception {
        // Event ids are kept as strings in the config and must parse as a long here.
        return EventbriteDatabase.getDatabase(getContext()).eventbriteTicketDao().getEventbriteTicketsByEventId(Long.valueOf(s));
    }

    private void showTickets(List eventbriteTickets) throws Exception {
        // Flatten the per-event query results into one list
        List<EventbriteTicket> tickets = new ArrayList<>();
        for(List l : (List<List>)eventbriteTickets) {
            tickets.addAll(l);
        }

        // Example: a first load with 3 tickets sets hasTickets and shows them. A later reload with
        // 0 tickets matches neither branch, so the 3 rows stay on screen.
        if (tickets.size() > 0) {
            hasTickets = true;
            noTicketsView.setVisibility(View.GONE);
            EventbriteTicketsAdapter adapter = new EventbriteTicketsAdapter(getActivity(), tickets);
            ticketsList.setAdapter(adapter);
        } else if (!hasTickets) {
            noTicketsView.setVisibility(View.VISIBLE);
            hasTickets = false;
        }

        progressBar.setVisibility(View.GONE);
        swipeRefresh.setRefreshing(false);
    }

    /**
     * Expects an orders array whose orders hold attendees and an event with id and name.text. Each
     * attendee needs barcodes, ticket_class_name and id, and is kept only if it has a profile with
     * a name.
     */
    private static List<EventbriteTicket> parseOrders(String body) throws JSONException {
        List<EventbriteTicket> tickets = new ArrayList<>();

        JSONObject response = new JSONObject(body);
        JSONArray orders = response.getJSONArray("orders");

        for (int i = 0; i < orders.length(); i++) {
            JSONObject order = orders.getJSONObject(i);

            // isNull is true for both a null and a missing attendees key, so either skips the
            // order.
            if (!order.isNull("attendees")) {
                JSONArray attendees = order.getJSONArray("attendees");

                // Get the event name
                JSONObject event = order.getJSONObject("event");
                JSONObject eventName = event.getJSONObject("name");

                for (int j = 0; j < attendees.length(); j++) {
                    JSONObject attendee = attendees.getJSONObject(j);

                    // getJSONObject(0) below throws on an empty barcodes array. Any JSONException
                    // here makes parseResponse fall back to an empty list for the whole body.
                    JSONArray barcodes = attendee.getJSONArray("barcodes");
                    String className = attendee.getString("ticket_class_name");
                    // The attendee id string is hashed to a long, so the same attendee gets the
                    // same id on every fetch.
                    long id = attendee.getString("id").hashCode();

                    // Get the first barcode
                    JSONObject barcode = barcodes.getJSONObject(0);

                    // Attendees without a profile are skipped
                    if (!attendee.isNull("profile")) {
                        JSONObject profile = attendee.getJSONObject("profile");

                        EventbriteTicket ticket = new EventbriteTicket();
                        ticket.setId(id);
                        ticket.setTicketClass(className);
                        ticket.setOwnerName(profile.getString("name"));
                        ticket.setEventName(eventName.getString("text"));
                        ticket.setBarcode(barcode.getString("barcode"));
                        ticket.setEventId(event.getLong("id"));

                        tickets.add(ticket);
                    }
                }
            }
        }

        return tickets;
    }

    @Override
    public void onDestroy() {
        // Disposing stops pending fetch, insert and query callbacks from reaching the views.
        disposables.dispose();
        super.onDestroy();
    }

    private void handleError(Throwable throwable) throws Exception {
        // A failed refresh shows the tickets saved before
        loadFromDatabase();
    }
}
