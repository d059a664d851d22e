package com.valmevo.radiobelgium;

import android.app.Application;
import android.content.Context;

import com.google.firebase.FirebaseApp;

/**
 * Keeps the application context for code that has no context of its own.
 */
public class MainApplication extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();

        // Without the Gradle plugins no init provider runs, so Firebase is set up here from the
        // values in the resources.
        FirebaseApp.initializeApp(this);
    }

    /**
     * The application context, or null before onCreate.
     */
    public static Context getContext() {
        return context;
    }
}
