/*
 * Stand-in for the classroom client library's context (not served by any registry): the process'
 * application, data folder, main-thread handler, preferences and the session's ports.
 */
package com.rentevio.ik;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;

public final class ClientContext {

    /** The port the teacher's screen receiver listens on for a cast. */
    public static final int DISPLAY_PORT = 37374;

    public static int port;
    public static int filePort;
    public static boolean compatMode;

    private static Application application;
    private static File dataDir;
    private static Handler handler;
    private static SharedPreferences preferences;
    private static boolean featureEnabled;

    private ClientContext() {
    }

    public static void init(Application app, String name, boolean enabled) {
        application = app;
        dataDir = new File(Environment.getExternalStorageDirectory(), name);
        handler = new Handler(Looper.getMainLooper());
        preferences = PreferenceManager.getDefaultSharedPreferences(app);
        featureEnabled = enabled;
    }

    public static Application getApplication() {
        return application;
    }

    public static File getDataDir() {
        return dataDir;
    }

    public static Handler getHandler() {
        return handler;
    }

    public static SharedPreferences getPreferences() {
        return preferences;
    }

    public static boolean isFeatureEnabled() {
        return featureEnabled;
    }
}
