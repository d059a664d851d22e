/*
 * Asks the user an opening feedback question and branches on the answer. Either button logs a
 * Firebase Analytics SELECT_CONTENT event with content type "Feedback", then shows
 * PositiveFeedbackDialogFragment or NegativeFeedbackDialogFragment through the same fragment
 * manager. Cancelling the dialog without pressing a button logs its own event and opens nothing
 * further, so each way out of this question records exactly one outcome.
 */
package com.valmevo.radiobelgium.feedback;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.valmevo.radiobelgium.R;

@SuppressWarnings("WeakerAccess")
public class InitialFeedbackDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The app name is fetched first because it fills the format argument of the question
        // string.
        final String appName = getString(R.string.app_name);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.feedback_dialog_initial_question, appName))
                .setPositiveButton(R.string.feedback_dialog_initial_positive_action, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Bundle params = new Bundle();
                        // ITEM_ID carries the outcome. The three values used in this dialog,
                        // WillAnswer, WontAnswer and DidCancelInitial, tell its branches apart in
                        // the analytics data.
                        params.putString(FirebaseAnalytics.Param.ITEM_ID, "WillAnswer");
                        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Feedback");
                        FirebaseAnalytics.getInstance(getActivity()).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);

                        (new PositiveFeedbackDialogFragment()).show(getFragmentManager(), PositiveFeedbackDialogFragment.class.getName());
                    }
                })
                .setNegativeButton(R.string.feedback_dialog_initial_negative_action, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Bundle params = new Bundle();
                        params.putString(FirebaseAnalytics.Param.ITEM_ID, "WontAnswer");
                        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Feedback");
                        FirebaseAnalytics.getInstance(getActivity()).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);

                        (new NegativeFeedbackDialogFragment()).show(getFragmentManager(), NegativeFeedbackDialogFragment.class.getName());
                    }
                });
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Only back-press or outside-touch cancellation reaches this method, because button clicks
        // dismiss the dialog rather than cancel it. The superclass call keeps DialogFragment's own
        // cancel handling.
        super.onCancel(dialog);
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_ID, "DidCancelInitial");
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Feedback");
        FirebaseAnalytics.getInstance(getActivity()).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
    }
}
