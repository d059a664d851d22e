/*
 * Follow-up dialog that the opening question shows when the user declines to answer it. Its
 * affirmative button opens an email chooser addressed to the app's support address, and its other
 * button only records the answer. Each outcome, including cancellation, logs a Firebase Analytics
 * SELECT_CONTENT event with content type "Feedback" and a distinct ITEM_ID. No further dialog
 * follows from here.
 */
package com.valmevo.radiobelgium.feedback;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.valmevo.radiobelgium.R;

@SuppressWarnings("WeakerAccess")
public class NegativeFeedbackDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.feedback_dialog_negative_question)
                .setPositiveButton(R.string.feedback_dialog_positive_action, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Bundle params = new Bundle();
                        params.putString(FirebaseAnalytics.Param.ITEM_ID, "DidAnswerNegativeYes");
                        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Feedback");
                        FirebaseAnalytics.getInstance(getActivity()).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);

                        // ACTION_SEND with the email MIME type offers only apps that declare they
                        // handle that type. The recipient goes into EXTRA_EMAIL as a String array,
                        // which is the form that extra expects.
                        Intent i = new Intent(Intent.ACTION_SEND);
                        i.setType("message/rfc822");
                        i.putExtra(Intent.EXTRA_EMAIL, new String[]{getResources().getString(R.string.support_email)});
                        try {
                            // The chooser makes the user pick an app each time. If no app can take
                            // the intent, the exception is swallowed, so the click just closes the
                            // dialog instead of crashing.
                            startActivity(Intent.createChooser(i, getString(R.string.about_social_email_title)));
                        } catch (ActivityNotFoundException ex) {}
                    }
                })
                .setNegativeButton(R.string.feedback_dialog_negative_action, new DialogInterface.OnClickListener() {
                    // This button logs DidAnswerNegativeNo and does nothing else; the dialog
                    // closes on its own.
                    public void onClick(DialogInterface dialog, int id) {
                        Bundle params = new Bundle();
                        params.putString(FirebaseAnalytics.Param.ITEM_ID, "DidAnswerNegativeNo");
                        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Feedback");
                        FirebaseAnalytics.getInstance(getActivity()).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
                    }
                });
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_ID, "DidCancelNegative");
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Feedback");
        FirebaseAnalytics.getInstance(getActivity()).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
    }
}
