package com.syrezo.mohamed.asiddiq.quran.karim.ramadan.islamic.alagate;

import android.app.Application;
import android.content.Context;

/**
 * The app's Application. It keeps the application context for the static helpers
 * (ConnectivityUtils, the cache map's directory) that have no context of their own.
 */
public class AudioApplication extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        // Null until this runs, so getContext() and the cache map's getDirectory work only after
        // the Application is created.
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
