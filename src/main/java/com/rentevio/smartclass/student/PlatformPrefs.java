/*
 * Reads and writes the platform URL under one key in the app's shared preferences; the getter
 * returns null until a URL has been stored.
 */
package com.rentevio.smartclass.student;

import android.content.SharedPreferences;

public class PlatformPrefs {

    static String getPlatformUrl() {
        return prefs().getString("pref_platform_url", null);
    }

    static void setPlatformUrl(String url) {
        prefs().edit().putString("pref_platform_url", url).apply();
    }

    private static SharedPreferences prefs() {
        return App.getPreferences();
    }

}
