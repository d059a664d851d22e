/*
 * Follow-up dialog that the opening question shows when the user agrees to answer it. Its
 * affirmative button sends the user to the app's own store listing through a market: URI, and its
 * other button only records the answer. Each outcome, including cancelling the dialog, logs a
 * Firebase Analytics SELECT_CONTENT event with content type "Feedback" and its own ITEM_ID.
 */
package com.valmevo.radiobelgium.feedback;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.valmevo.radiobelgium.R;

@SuppressWarnings("WeakerAccess")
public class PositiveFeedbackDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.feedback_dialog_positive_question)
                .setPositiveButton(R.string.feedback_dialog_positive_action, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Bundle params = new Bundle();
                        params.putString(FirebaseAnalytics.Param.ITEM_ID, "DidAnswerPositiveYes");
                        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Feedback");
                        FirebaseAnalytics.getInstance(getActivity()).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);

                        // Open play store
                        Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
                        // The URI is built from the running package name, so it always targets
                        // whatever package this build is installed as. ACTION_VIEW lets the system
                        // choose the app registered for the market: scheme.
                        Intent i = new Intent(Intent.ACTION_VIEW, uri);
                        try {
                            // When no installed app handles the market: scheme, the exception is
                            // ignored and the dialog simply closes.
                            startActivity(i);
                        } catch (ActivityNotFoundException e) {}
                    }
                })
                .setNegativeButton(R.string.feedback_dialog_negative_action, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Bundle params = new Bundle();
                        params.putString(FirebaseAnalytics.Param.ITEM_ID, "DidAnswerPositiveNo");
                        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Feedback");
                        FirebaseAnalytics.getInstance(getActivity()).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
                    }
                });
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // This is reached only through back press or an outside touch; button clicks dismiss the
        // dialog without calling onCancel.
        super.onCancel(dialog);
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_ID, "DidCancelPositive");
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Feedback");
        FirebaseAnalytics.getInstance(getActivity()).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
    }
}
