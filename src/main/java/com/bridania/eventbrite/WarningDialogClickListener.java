/*
 * Handles the positive button of the tickets warning dialog by only dismissing it, since the shown
 * flag is saved when the dialog opens.
 */
package com.bridania.eventbrite;

import android.content.DialogInterface;

final class WarningDialogClickListener implements DialogInterface.OnClickListener {

    final EventbriteTicketsFragment fragment;

    WarningDialogClickListener(EventbriteTicketsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
