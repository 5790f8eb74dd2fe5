/*
 * Lazy singleton that keeps string settings, currently the server IP, in a map persisted as one
 * JSON string under "session_prefs" in the app's SharedPreferences. The map is read once on
 * construction. setServerIp changes only memory until save() writes the whole map back.
 */
package com.rentevio.smartclass.student.discovery;

import android.content.SharedPreferences;

import com.rentevio.smartclass.student.App;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;

public class ServerConfig {

    private static ServerConfig instance;

    public static ServerConfig getInstance() {
        if (instance == null) {
            synchronized (ServerConfig.class) {
                if (instance == null) {
                    instance = new ServerConfig();
                }
            }
        }
        return instance;
    }

    private final SessionPrefs store;

    private ServerConfig() {
        SharedPreferences prefs = App.getPreferences();
        store = new SessionPrefs(prefs);
    }

    /**
     * Returns null if no IP was ever stored.
     */
    public String getServerIp() {
        return store.get("server_ip");
    }

    public ServerConfig setServerIp(final String ip) {
        store.put("server_ip", ip);
        return this;
    }

    /**
     * Needed after setServerIp; without it the change is lost when the process ends.
     */
    public void save() {
        store.commit();
    }

    private static class SessionPrefs {
        private final SharedPreferences prefs;
        private final HashMap<String, String> values;

        SessionPrefs(SharedPreferences prefs) {
            this.prefs = prefs;
            // With no stored JSON the map starts empty; otherwise Gson rebuilds the HashMap from
            // the saved JSON.
            String json = prefs.getString("session_prefs", null);
            if (json != null) {
                Type type = new TypeToken<HashMap<String, String>>() {
                }.getType();
                values = new Gson().fromJson(json, type);
            } else {
                values = new HashMap<>();
            }
        }

        SessionPrefs put(String key, String value) {
            values.put(key, value);
            return this;
        }

        String get(String key) {
            return values.get(key);
        }

        // 提交
        void commit() {
            synchronized (this) {
                // 保存到文件
                String json = new Gson().toJson(values);
                // apply() writes asynchronously; the whole map is rewritten each time, not only
                // changed keys.
                prefs.edit().putString("session_prefs", json).apply();
            }
        }

    }

}
