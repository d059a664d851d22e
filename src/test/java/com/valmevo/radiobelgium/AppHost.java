package com.valmevo.radiobelgium;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.RuntimeEnvironment;

import com.valmevo.radiobelgium.activities.MainActivity;
import com.valmevo.radiobelgium.database.AbstractDAO;
import com.valmevo.radiobelgium.database.DatabaseHelper;
import com.valmevo.radiobelgium.radio.RadioPlayerService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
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

    /**
     * The view with that id in the activity's fragment of that type, such as a pager's tab.
     */
    public static View view(FragmentActivity activity, Class<? extends Fragment> type, int viewId) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return f.getView().findViewById(viewId);
        }
        return null;
    }

    /**
     * Texts of a song list's rows: a header's title or a song's first title.
     */
    public static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            idle();
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            TextView section = row.findViewById(R.id.section_text);
            rows.add((section != null ? section : (TextView) row.findViewById(R.id.first_title_text_view)).getText().toString());
        }
        return rows;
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
