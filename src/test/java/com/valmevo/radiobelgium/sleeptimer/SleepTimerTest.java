/*
 * Runs the sleep timer end to end under Robolectric: MainActivity plays "mnm", and the now-playing
 * toolbar opens the settings dialog or the countdown dialog. The test advances the main looper's
 * clock by hand to reach the warning vibration, a shake reset and the stop. The settings dialog
 * validates the minutes and remembers them along with the shake option. The countdown dialog
 * cancels the timer or adds time. The toolbar field must be set before open() is called.
 */
package com.valmevo.radiobelgium.sleeptimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v4.media.session.PlaybackStateCompat;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.valmevo.radiobelgium.AppHost;
import com.valmevo.radiobelgium.R;
import com.valmevo.radiobelgium.activities.MainActivity;
import com.valmevo.radiobelgium.radio.RadioPlayerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowVibrator;

import java.time.Duration;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class SleepTimerTest {
    private Toolbar toolbar;

    /**
     * Taps the sleep timer menu item and returns the dialog it shows: the settings dialog when no
     * timer runs, the countdown dialog when one does.
     */
    private MaterialDialog open() {
        toolbar.getMenu().performIdentifierAction(R.id.menu_item_sleep_timer, 0);
        AppHost.idle();
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static void click(MaterialDialog dialog, DialogAction action) {
        dialog.getActionButton(action).performClick();
        AppHost.idle();
    }

    /**
     * Advances the main looper's clock and runs the tasks that fall due, so timer callbacks fire
     * inside the test.
     */
    private static void pass(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void sleepTimerFromPanelMenu() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // An accelerometer is added to the shadow sensor manager so that shake events can be
        // delivered later with sendSensorEventToListeners.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(accelerometer);
        ShadowVibrator vibrator = shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
        MainActivity activity = AppHost.start().activity.get();
        RadioPlayerService service = activity.getRadioPlayerService();
        StandIn.start();
        activity.getMediaControllerCompat().getTransportControls().playFromMediaId("mnm", null);
        AppHost.idle();
        toolbar = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_now_playing).getView().findViewById(R.id.toolbar);

        MaterialDialog dialog = open();
        EditText minutes = dialog.getCustomView().findViewById(R.id.edit_text_dialog_sleep_timer_settings);
        CheckBox shake = dialog.getCustomView().findViewById(R.id.check_box_dialog_sleep_timer_settings_shake_to_reset);
        // The minutes field starts at 15, and both an empty field and 0 disable the start button.
        assertEquals("15", minutes.getText().toString());
        minutes.setText("");
        assertFalse(dialog.getActionButton(DialogAction.POSITIVE).isEnabled());
        minutes.setText("0");
        assertFalse(dialog.getActionButton(DialogAction.POSITIVE).isEnabled());
        // The test picks 61 minutes with shake off so that it can later check that both values are
        // remembered.
        minutes.setText("61");
        shake.setChecked(false);
        click(dialog, DialogAction.POSITIVE);
        assertNotNull(service.getSleepTimer());

        dialog = open();
        // 61 minutes reads as hours, minutes and seconds: "1 01 00".
        assertEquals("1 01 00", ((TextView) dialog.getCustomView().findViewById(R.id.text_view_sleep_timer_countdown_remaining_time)).getText().toString());
        // On the countdown dialog the positive button cancels the timer.
        click(dialog, DialogAction.POSITIVE);
        assertNull(service.getSleepTimer());

        dialog = open();
        minutes = dialog.getCustomView().findViewById(R.id.edit_text_dialog_sleep_timer_settings);
        shake = dialog.getCustomView().findViewById(R.id.check_box_dialog_sleep_timer_settings_shake_to_reset);
        assertEquals("61", minutes.getText().toString());
        assertFalse(shake.isChecked());
        shake.setChecked(true);
        // One minute with shake on: the countdown shows "1 00" with no hours field, and the
        // increase button adds a minute, giving "2 00".
        minutes.setText("1");
        click(dialog, DialogAction.POSITIVE);

        dialog = open();
        TextView remaining = dialog.getCustomView().findViewById(R.id.text_view_sleep_timer_countdown_remaining_time);
        assertEquals("1 00", remaining.getText().toString());
        dialog.getCustomView().findViewById(R.id.button_sleep_timer_countdown_increase).performClick();
        assertEquals("2 00", remaining.getText().toString());
        // The negative button only closes the dialog; the timer keeps running.
        click(dialog, DialogAction.NEGATIVE);

        // Over the two minutes, vibration starts at 100 s, 20 s before the end, and has stopped by
        // 105 s.
        pass(99);
        assertFalse(vibrator.isVibrating());
        pass(1);
        assertTrue(vibrator.isVibrating());
        pass(5);
        assertFalse(vibrator.isVibrating());
        // Gravity alone on the z axis is not a shake, so 15 s remain, under 20000 ms.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {0, 0, 9.81f}).build());
        assertTrue(service.getSleepTimer().getRemainingPeriod() < 20000);
        // A strong x and y reading resets the timer to the chosen 60000 ms, not to the two minutes
        // set by the increase button.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {20, 15, 9.81f}).build());
        assertEquals(60000, service.getSleepTimer().getRemainingPeriod());

        // Playback continues until the full reset minute has passed; then the timer clears and
        // playback stops.
        pass(59);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, service.getMediaSession().getController().getPlaybackState().getState());
        pass(1);
        assertNull(service.getSleepTimer());
        assertEquals(PlaybackStateCompat.STATE_STOPPED, service.getMediaSession().getController().getPlaybackState().getState());
    }
}
