/*
 * Stand-in for net.grandcentrix.tray.AppPreferences (the Tray library), written from the calls
 * this app makes, because the library is not served by the package registries. Tray shares its
 * values across processes; here they live in one SharedPreferences file of this process.
 */
package net.grandcentrix.tray;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.NoSuchElementException;

public class AppPreferences {

    private final SharedPreferences prefs;

    public AppPreferences(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("tray_app_preferences", Context.MODE_PRIVATE);
    }

    public void put(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public void put(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    public void put(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public void put(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    /**
     * Throws NoSuchElementException when nothing is stored under the key (Tray throws its own
     * ItemNotFoundException; the callers catch Exception).
     */
    public int getInt(String key) {
        if (!prefs.contains(key)) {
            throw new NoSuchElementException(key);
        }
        return prefs.getInt(key, 0);
    }

    public int getInt(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        return prefs.getLong(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    public String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public void remove(String key) {
        prefs.edit().remove(key).apply();
    }
}
