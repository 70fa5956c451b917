/*
 * Static getters and setters over one private SharedPreferences file, with one key per setting
 * plus the passcode string. Every boolean defaults to false, so the PIN lock, the service and the
 * sound all start off, and the passcode reads null until it is saved.
 */
package prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The lock's settings and passcode, kept in SharedPreferences.
 */
public class LockPreferences {
    private static final String FILE = "LockPreferences";

    private static SharedPreferences prefs(Context context) {
        // Looked up on every call rather than cached; the same file name gives the same instance
        // within the process, so all methods see one set of values.
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public static boolean isPinLockEnabled(Context context) {
        return prefs(context).getBoolean("pinLockEnabled", false);
    }

    public static void setPinLockEnabled(Context context, boolean enabled) {
        // apply() changes the in-memory values at once and writes to disk in the background, so a
        // getter called right after sees the new value.
        prefs(context).edit().putBoolean("pinLockEnabled", enabled).apply();
    }

    public static boolean isServiceEnabled(Context context) {
        return prefs(context).getBoolean("serviceEnabled", false);
    }

    public static void setServiceEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean("serviceEnabled", enabled).apply();
    }

    public static boolean isSoundEnabled(Context context) {
        return prefs(context).getBoolean("soundEnabled", false);
    }

    public static void setSoundEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean("soundEnabled", enabled).apply();
    }

    public static void setBatteryOptimizationIgnored(Context context, boolean ignored) {
        prefs(context).edit().putBoolean("batteryOptimizationIgnored", ignored).apply();
    }

    public static void savePasscode(Context context, String passcode) {
        prefs(context).edit().putString("passcode", passcode).apply();
    }

    public static String getPasscode(Context context) {
        return prefs(context).getString("passcode", null);
    }
}
