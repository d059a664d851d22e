package com.valmevo.radiobelgium.sleeptimer;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.valmevo.radiobelgium.radio.RadioPlayerService;

/**
 * Shows the countdown while the service has a sleep timer, and the settings otherwise.
 */
public class SleepTimerDialogFragment extends DialogFragment {

    /**
     * Set by newInstance only. It is not restored when the system recreates the fragment, so such a
     * fragment removes itself instead of showing a dialog.
     */
    private RadioPlayerService service;

    public static SleepTimerDialogFragment newInstance(RadioPlayerService service) {
        SleepTimerDialogFragment fragment = new SleepTimerDialogFragment();
        fragment.service = service;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (service == null) {
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (service.getSleepTimer() != null) {
            return new SleepTimerCountDownDialogBuilder(getActivity(), service).build();
        }
        return new SleepTimerSettingsDialogBuilder(getActivity(), service).build();
    }
}
