/*
 * Counts down a sleep period on a CountDownTimer and, at the end, stops playback through the
 * service's media session transport controls. Once under 20 seconds remain, it turns on shake
 * detection and may vibrate once. A shake then restarts the countdown from the initial period if
 * shake-to-reset is enabled. Every start, extension and reset goes through initializeTimer. It
 * first pauses shake detection and cancels the previous countdown, so only one CountDownTimer runs
 * at a time.
 */
package com.valmevo.radiobelgium.sleeptimer;

import android.content.Context;
import android.os.CountDownTimer;
import android.os.Vibrator;

import com.valmevo.radiobelgium.radio.RadioPlayerService;

public class SleepTimer implements ShakeHelper.ShakeListener {

    /**
     * The closing window of 20,000 ms in which shake detection and the warning vibration are
     * active.
     */
    private static final int CRITICAL_PERIOD_MILLIS = 20 * 1000;

    private ShakeHelper mShakeHelper;
    private RadioPlayerService mService;
    private CountDownTimer mCountDownTimer;
    private long mInitialPeriod;
    /**
     * This is updated only at construction of each countdown and on each one-second tick, so it
     * can lag the real time by up to a second.
     */
    private long mRemainingPeriod;
    private boolean mShouldVibrate;
    private boolean mShakeToReset;

    public SleepTimer(RadioPlayerService service, long period, boolean shouldVibrate, boolean shakeToReset) {
        mService = service;
        mInitialPeriod = period;
        mShouldVibrate = shouldVibrate;
        mShakeToReset = shakeToReset;
        mShakeHelper = new ShakeHelper(mService, this);
    }

    public void start() {
        initializeTimer(mInitialPeriod);
    }

    public void cancel() {
        mCountDownTimer.cancel();
        mShakeHelper.pause();
    }

    public void increaseRemainingPeriod(long millis) {
        // Example: 30,000 ms left plus 60,000 gives a new 90,000 ms countdown. Because
        // initializeTimer pauses the shake helper, detection and vibration start again only when
        // the time drops below 20 s again.
        initializeTimer(mRemainingPeriod + millis);
    }

    public long getRemainingPeriod() {
        return mRemainingPeriod;
    }

    private void initializeTimer(long remainingPeriod) {
        mShakeHelper.pause();
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
        mRemainingPeriod = remainingPeriod;
        mCountDownTimer = new CountDownTimer(remainingPeriod, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                mRemainingPeriod = millisUntilFinished;
                // The isActive() guard makes the first tick inside the window the only one that
                // resumes detection and vibrates. Example: with ticks every second, a tick at
                // 19,400 ms triggers it and later ticks skip it.
                if (mRemainingPeriod < CRITICAL_PERIOD_MILLIS && !mShakeHelper.isActive()) {
                    mShakeHelper.resume();
                    vibrateIfNecessary();
                }
            }

            @Override
            public void onFinish() {
                mShakeHelper.pause();
                // The service's timer reference is cleared before playback stops, and the
                // count-down dialog dismisses itself once it sees that null.
                mService.setSleepTimer(null);
                mService.getMediaSession().getController().getTransportControls().stop();
            }
        };
        mCountDownTimer.start();
    }

    private void vibrateIfNecessary() {
        if (mShouldVibrate) {
            final Vibrator vibrator = (Vibrator) mService.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                vibrator.vibrate(500);
            }
        }
    }

    @Override
    public void onShake() {
        if (mShakeToReset) {
            // A reset restores the full initial period, not the remaining one, and pauses
            // detection until the window is reached again.
            initializeTimer(mInitialPeriod);
        }
    }

}
