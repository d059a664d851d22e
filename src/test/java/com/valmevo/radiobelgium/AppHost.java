package com.valmevo.radiobelgium;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.valmevo.radiobelgium.activities.MainActivity;
import com.valmevo.radiobelgium.database.AbstractDAO;
import com.valmevo.radiobelgium.database.DatabaseHelper;
import com.valmevo.radiobelgium.radio.RadioPlayerService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part of a start: Robolectric creates no service on bindService, so the service is
 * created and handed to the binding as Android would, then the launcher activity is started.
 */
public class AppHost {
    public ServiceController<RadioPlayerService> service;
    public ActivityController<MainActivity> activity;

    public static AppHost start() {
        newProcess();
        AppHost host = new AppHost();
        Application app = RuntimeEnvironment.getApplication();
        host.service = Robolectric.buildService(RadioPlayerService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RadioPlayerService.class),
                host.service.get().onBind(new Intent(app, RadioPlayerService.class)));
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        host.activity = Robolectric.buildActivity(MainActivity.class, launch).setup();
        idle();
        return host;
    }

    /**
     * A new process starts with fresh statics: DatabaseHelper's instance and AbstractDAO's listeners
     * would otherwise outlive the previous test's application.
     */
    public static void newProcess() {
        DatabaseHelper helper = ReflectionHelpers.getStaticField(DatabaseHelper.class, "sInstance");
        if (helper != null) helper.close();
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "sInstance", null);
        ReflectionHelpers.<List<?>>getStaticField(AbstractDAO.class, "listeners").clear();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds, for work that background threads post to it.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
