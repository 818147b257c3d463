// Stand-in for the Tray preferences library: a small key/value store kept in the
// application's SharedPreferences, so values survive new instances and new processes.
package net.grandcentrix.tray;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences {

    private final SharedPreferences prefs;

    public AppPreferences(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("tray", Context.MODE_PRIVATE);
    }

    public boolean getBoolean(String key, boolean def) {
        return prefs.getBoolean(key, def);
    }

    public String getString(String key, String def) {
        return prefs.getString(key, def);
    }

    public int getInt(String key, int def) {
        return prefs.getInt(key, def);
    }

    public boolean put(String key, boolean v) {
        return prefs.edit().putBoolean(key, v).commit();
    }

    public boolean put(String key, String v) {
        return prefs.edit().putString(key, v).commit();
    }

    public boolean put(String key, int v) {
        return prefs.edit().putInt(key, v).commit();
    }
}
