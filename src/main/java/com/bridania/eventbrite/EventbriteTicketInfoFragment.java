/*
 * Dialog that shows one stored ticket. The id given to newInstance is looked up in the ticket
 * table on a new thread. The result is bound on the main thread to the name, class and owner
 * views, plus a QR code drawn from the ticket's barcode text. The query subscription lives from
 * onViewCreated to onDestroyView, matching the view it writes into.
 */
package com.bridania.eventbrite;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.bridania.eventbrite.database.EventbriteDatabase;
import com.bridania.eventbrite.models.EventbriteTicket;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

public class EventbriteTicketInfoFragment extends DialogFragment {

    public static final String TICKET_ID = "ticket_id";
    private CompositeDisposable disposables;

    public static EventbriteTicketInfoFragment newInstance(long id) {
        EventbriteTicketInfoFragment fragment = new EventbriteTicketInfoFragment();
        Bundle bundle = new Bundle();
        bundle.putLong(TICKET_ID, id);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.eventbrite_ticket_info, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        disposables = new CompositeDisposable();

        // The id is the ticket's stored id, as passed on by the list's item click.
        long id = getArguments().getLong(TICKET_ID);

        Disposable
                disposable = EventbriteDatabase.getDatabase(getContext()).eventbriteTicketDao()
                .getEventbriteTicketById(id)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(tickets -> bindTicket(view, tickets));

        disposables.add(disposable);
    }

    /**
     * Expects the query to return at least one ticket, and shows only the first.
     */
    private static void bindTicket(View view, List eventbriteTickets) throws Exception {
        EventbriteTicket ticket = (EventbriteTicket) eventbriteTickets.get(0);

        TextView eventName = view.findViewById(R.id.event_name);
        TextView ticketClass= view.findViewById(R.id.ticket_class);
        TextView ownerName = view.findViewById(R.id.owner_name);
        ImageView barcode = view.findViewById(R.id.barcode);

        eventName.setText(ticket.getEventName());
        ticketClass.setText(ticket.getTicketClass());
        ownerName.setText(ticket.getOwnerName());

        QRCodeWriter writer = new QRCodeWriter();
        try {
            // The barcode text is percent-encoded before it becomes the QR payload, so the scanned
            // code carries the encoded form.
            String URL = android.net.Uri.encode(ticket.getBarcode(), "utf-8");
            int height = 250;
            int width = 250;
            // ZXing returns a grid scaled to the requested 250 by 250, where true marks a dark
            // module.
            BitMatrix matrix = writer.encode(URL, BarcodeFormat.QR_CODE, width, height);

            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // Copies the grid cell by cell into the bitmap, black for set cells and white
            // otherwise: 250 × 250 = 62,500 setPixel calls.
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }

            barcode.setImageBitmap(bitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        // Disposed here rather than in onDestroy, because the pending bind writes into this view.
        disposables.dispose();
        super.onDestroyView();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Asks for a title-less window. Window features must be requested before the dialog's
        // content is set, which is why this happens in onCreateDialog.
        dialog.requestWindowFeature(STYLE_NO_TITLE);
        return dialog;
    }
}
