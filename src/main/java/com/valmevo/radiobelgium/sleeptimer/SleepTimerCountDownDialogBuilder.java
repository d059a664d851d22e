/*
 * Builds a dialog that shows the remaining time of the service's current sleep timer. It refreshes
 * the time every second and has a button that adds one minute. A java.util.Timer, created for each
 * dialog, drives the refresh. Its task runs off the main thread, so each update is posted to the
 * TextView. When the service no longer has a sleep timer, the dialog dismisses itself. Every
 * dismissal cancels the Timer, and the positive button clears the service's timer.
 */
package com.valmevo.radiobelgium.sleeptimer;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.valmevo.radiobelgium.R;
import com.valmevo.radiobelgium.radio.RadioPlayerService;

import java.util.Timer;
import java.util.TimerTask;

public class SleepTimerCountDownDialogBuilder {

    private Context mContext;
    private RadioPlayerService mService;

    public SleepTimerCountDownDialogBuilder(Context context, RadioPlayerService service) {
        mContext = context;
        mService = service;
    }

    public Dialog build() {
        // One Timer is shared by the show listener, which schedules the refresh, and the dismiss
        // listener, which cancels it.
        final Timer timer = new Timer();
        final LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated with no parent and then handed to the dialog as its custom view.
        final View customLayout = inflater.inflate(R.layout.view_sleep_timer_countdown, null);
        final TextView remainingPeriodTextView = customLayout.findViewById(R.id.text_view_sleep_timer_countdown_remaining_time);
        final TextView increaseTextView = customLayout.findViewById(R.id.button_sleep_timer_countdown_increase);
        increaseTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mService.getSleepTimer() != null) {
                    // This adds 60,000 ms. The text is set right away because
                    // increaseRemainingPeriod stores the new total before the next tick, so the
                    // user need not wait up to a second for the refresh.
                    mService.getSleepTimer().increaseRemainingPeriod(60 * 1000);
                    remainingPeriodTextView.setText(formatPeriod(mService.getSleepTimer().getRemainingPeriod()));
                }
            }
        });
        return new MaterialDialog.Builder(mContext)
                .title(R.string.dialog_sleep_timer_count_down_title)
                .customView(customLayout, false)
                .positiveText(R.string.dialog_sleep_timer_count_down_positive_button_title)
                .negativeText(R.string.dialog_sleep_timer_count_down_negative_button_title)
                .showListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(final DialogInterface dialogInterface) {
                        // The remaining time is filled in once on show, so the view is not blank
                        // before the first scheduled run.
                        if (mService.getSleepTimer() != null) {
                            remainingPeriodTextView.setText(formatPeriod(mService.getSleepTimer().getRemainingPeriod()));
                        }
                        // A delay of 0 and a period of 1000 ms mean the refresh runs immediately
                        // and then every second until the Timer is cancelled.
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                // TimerTask.run executes on the Timer's own thread, so the view
                                // update is posted to the TextView's UI thread.
                                remainingPeriodTextView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mService.getSleepTimer() != null) {
                                            remainingPeriodTextView.setText(formatPeriod(mService.getSleepTimer().getRemainingPeriod()));
                                        } else {
                                            // Dismissing here fires the dismiss listener, which
                                            // cancels the Timer and ends these refreshes.
                                            dialogInterface.dismiss();
                                        }
                                    }
                                });
                            }
                        }, 0, 1000);
                    }
                })
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // Passes null to the service, the same call SleepTimer makes when its
                        // countdown finishes.
                        mService.setSleepTimer(null);
                    }
                })
                .dismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        timer.cancel();
                    }
                })
                .build();
    }

    /**
     * Formats milliseconds as hours, minutes and seconds separated by spaces. Example: 3,725,000
     * gives hours 1, remainder 125,000, minutes 2 and seconds 5, which prints "1 02 05". 65,000
     * gives "1 05".
     */
    private String formatPeriod(long period) {
        int hours = (int) (period / 3600000);
        // The remainder is below 3,600,000, so the int cast cannot overflow.
        int minutes = (int) (period % 3600000) / 60000;
        // The cast applies to the remainder below one hour. Taking % 60000 keeps the milliseconds
        // within the minute, and / 1000 turns them into seconds.
        int seconds = (int) (period % 3600000) % 60000 / 1000;
        String hoursString = hours > 0 ? Integer.toString(hours) + " " : "";
        // Minutes are zero-padded only when an hours part comes before them.
        String minutesString = hoursString.isEmpty() ? Integer.toString(minutes) : String.format("%02d", minutes);
        String secondsString = String.format(" %02d", seconds);
        return hoursString + minutesString + secondsString;
    }

}
