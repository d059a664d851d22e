/*
 * Detects shakes from the accelerometer and calls a ShakeListener when one happens. resume()
 * registers for sensor events and pause() unregisters them. onSensorChanged converts each reading
 * to units of g and checks its magnitude. mIsActive records whether resume() was called more
 * recently than pause(), even when no sensor could be registered.
 */
package com.valmevo.radiobelgium.sleeptimer;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class ShakeHelper implements SensorEventListener {

    private ShakeListener mShakeListener;
    private Context mContext;
    private SensorManager mSensorManager;
    private boolean mIsActive;

    public ShakeHelper(Context context, ShakeListener shakeListener) {
        mContext = context;
        mShakeListener = shakeListener;
    }

    /**
     * The flag is set before the null checks, so isActive() reports true even on a device without
     * an accelerometer. SleepTimer's guard therefore calls resume() only once per countdown.
     */
    public void resume() {
        mIsActive = true;
        mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        if (mSensorManager == null) return;
        Sensor accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer == null) return;
        mSensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
    }

    public void pause() {
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }
        mIsActive = false;
    }

    public boolean isActive() {
        return mIsActive;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Dividing by standard gravity puts each axis in g, so a device lying still reads a
        // magnitude of about 1.
        float x = event.values[0] / SensorManager.GRAVITY_EARTH;
        float y = event.values[1] / SensorManager.GRAVITY_EARTH;
        float z = event.values[2] / SensorManager.GRAVITY_EARTH;
        // Calculate the Euclidean length:
        double gForce = Math.sqrt((x * x) + (y * y) + (z * z));
        // The threshold is checked on every event, so one shake can call onShake() several times.
        // Example: x=2, y=1, z=0.5 gives sqrt(4+1+0.25), about 2.29, which fires.
        if (gForce > 2.25) {
            mShakeListener.onShake();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Irrelevant.
    }

    interface ShakeListener {

        void onShake();

    }

}
