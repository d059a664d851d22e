/*
 * Builds the dialog that edits the sleep timer settings: a length in minutes and two checkboxes
 * for vibration and shake-to-reset. Its fields are prefilled from the default SharedPreferences.
 * On confirm, the values are saved and a new SleepTimer built from them is handed to the service.
 * A text watcher enables the confirm button only while the field holds a positive integer. The
 * checkboxes are disabled when the device lacks a vibrator or an accelerometer.
 */
package com.valmevo.radiobelgium.sleeptimer;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.valmevo.radiobelgium.R;
import com.valmevo.radiobelgium.radio.RadioPlayerService;

public class SleepTimerSettingsDialogBuilder {

    private static final String PREF_SLEEP_TIMER_PERIOD_MILLIS = "PREF_SLEEP_TIMER_PERIOD_MILLIS";
    private static final String PREF_SHOULD_VIBRATE = "PREF_SHOULD_VIBRATE";
    private static final String PREF_SHAKE_TO_RESET = "PREF_SHAKE_TO_RESET";
    /**
     * 15 minutes, or 900,000 ms, used when no length has been saved.
     */
    private static final int DEFAULT_SLEEP_TIMER_PERIOD_MILLIS = 15 * 60 * 1000;

    private Context mContext;
    private RadioPlayerService mService;

    public SleepTimerSettingsDialogBuilder(Context context, RadioPlayerService service) {
        mContext = context;
        mService = service;
    }

    public Dialog build() {

        final LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View customLayout = inflater.inflate(R.layout.view_sleep_timer_settings, null);
        final EditText editText = customLayout.findViewById(R.id.edit_text_dialog_sleep_timer_settings);
        final CheckBox vibrateCheckBox = customLayout.findViewById(R.id.check_box_dialog_sleep_timer_settings_vibrate);
        final CheckBox shakeToResetCheckBox = customLayout.findViewById(R.id.check_box_dialog_sleep_timer_settings_shake_to_reset);

        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        int sleepTimerPeriodMillis = sharedPreferences.getInt(PREF_SLEEP_TIMER_PERIOD_MILLIS, DEFAULT_SLEEP_TIMER_PERIOD_MILLIS);
        boolean shouldVibrate = sharedPreferences.getBoolean(PREF_SHOULD_VIBRATE, true);
        boolean shakeToReset = sharedPreferences.getBoolean(PREF_SHAKE_TO_RESET, true);

        // The length is stored in milliseconds but edited in minutes. Example: 900,000 / 60 / 1000
        // shows "15".
        editText.setText(Integer.toString(sleepTimerPeriodMillis / 60 / 1000));
        vibrateCheckBox.setChecked(shouldVibrate);
        shakeToResetCheckBox.setChecked(shakeToReset);
        // A disabled checkbox still shows its stored state. That state is what gets saved and
        // passed to SleepTimer on confirm.
        vibrateCheckBox.setEnabled(isVibrateSupported());
        shakeToResetCheckBox.setEnabled(isShakeToResetSupported());

        // autoDismiss(false) keeps the dialog open after any button press, so each callback must
        // call dismiss() itself. This lets the positive handler leave the dialog open when parsing
        // fails.
        final MaterialDialog dialog = new MaterialDialog.Builder(mContext)
                .title(R.string.dialog_sleep_timer_settings_title)
                .customView(customLayout, false)
                .positiveText(R.string.dialog_sleep_timer_settings_positive_button_title)
                .negativeText(R.string.dialog_sleep_timer_settings_negative_button_title)
                .autoDismiss(false)
                .showListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        final int orientation = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getOrientation();
                        // Only ROTATION_0 and ROTATION_180 count as portrait. The keyboard is
                        // requested only in those cases, and the other rotations leave it hidden.
                        final boolean isPortrait = orientation == Surface.ROTATION_0 || orientation == Surface.ROTATION_180;
                        if (isPortrait) {
                            final InputMethodManager inputMethodManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                        }
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        try {
                            // Minutes are converted to milliseconds. Example: "30" becomes
                            // 1,800,000. If parsing throws, the jump to the catch skips saving,
                            // creating the timer and dismissing.
                            final int sleepTimerPeriodMillis = Integer.parseInt(editText.getText().toString()) * 60 * 1000;
                            final boolean shouldVibrate = vibrateCheckBox.isChecked();
                            final boolean shakeToReset = shakeToResetCheckBox.isChecked();
                            final SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putInt(PREF_SLEEP_TIMER_PERIOD_MILLIS, sleepTimerPeriodMillis);
                            editor.putBoolean(PREF_SHOULD_VIBRATE, shouldVibrate);
                            editor.putBoolean(PREF_SHAKE_TO_RESET, shakeToReset);
                            // apply() writes the preferences in the background, and the SleepTimer
                            // is built from the local values, not read back from storage.
                            editor.apply();
                            mService.setSleepTimer(new SleepTimer(mService, sleepTimerPeriodMillis, shouldVibrate, shakeToReset));
                            dialog.dismiss();
                        } catch (NumberFormatException e) {
                            // Can't happen since positive button should be disabled in this case.
                        }
                    }
                })
                .build();

        // The watcher is added after build() because it needs the dialog's positive action button.
        // The initial setText ran earlier, so it does not trigger the watcher.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Empty or non-numeric text leaves minutes at 0. That, "0" or a negative number
                // all disable the confirm button.
                int minutes = 0;
                try {
                    minutes = Integer.parseInt(editText.getText().toString());
                } catch (NumberFormatException e) {
                    // Simply ignore
                }
                dialog.getActionButton(DialogAction.POSITIVE).setEnabled(minutes > 0);
            }
        });

        return dialog;
    }

    public boolean isVibrateSupported() {
        // The vibrator check looks up the service through the service's context, while the sensor
        // check uses the dialog's context. A missing service or no vibrator hardware both count as
        // unsupported.
        final Vibrator vibrator = (Vibrator) mService.getSystemService(Context.VIBRATOR_SERVICE);
        return vibrator != null && vibrator.hasVibrator();
    }

    public boolean isShakeToResetSupported() {
        final SensorManager sensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        // Shake-to-reset is supported only when a default accelerometer exists, the same sensor
        // ShakeHelper registers.
        return sensorManager != null && sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null;
    }

}
