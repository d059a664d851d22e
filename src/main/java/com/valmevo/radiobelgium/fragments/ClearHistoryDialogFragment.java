/*
 * Builds a confirmation dialog whose positive button erases the stored song history through a
 * SongDAO. The negative button does nothing, and the dialog simply closes.
 */
package com.valmevo.radiobelgium.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.valmevo.radiobelgium.R;
import com.valmevo.radiobelgium.database.SongDAO;

/**
 * A Dialog allowing the user to clear the history.
 */
public class ClearHistoryDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.dialog_clear_history_message)
                .setPositiveButton(R.string.all_clear_button_title, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // A fresh DAO is made from the hosting activity on each confirm. The clear
                        // runs directly inside the click callback, on the thread that delivers the
                        // click.
                        SongDAO songDAO = new SongDAO(getActivity());
                        songDAO.clearHistory();
                    }
                })
                .setNegativeButton(R.string.all_cancel_button_title, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancel is exactly the same as dismissing, so no code required here
                    }
                });
        return builder.create();
    }
}
