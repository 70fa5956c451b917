/*
 * Application subclass holding the lock screen's last reported state in one static string that
 * starts as UNLOCKED. Each of the three methods sets it to its constant, and LockScreenService
 * reads it to decide whether to launch the lock screen.
 */
package velnelia.kittycatpasscodelockscreen;

import android.app.Application;

/**
 * The app's Application; records what the lock screen last reported.
 */
public class MyApplication extends Application {
    public static final String RESUMED = "resumed";
    public static final String PAUSED = "paused";
    public static final String UNLOCKED = "unlocked";

    public static String lockScreenState = UNLOCKED;

    public static void lockScreenPaused() {
        lockScreenState = PAUSED;
    }

    public static void lockScreenResumed() {
        lockScreenState = RESUMED;
    }

    public static void lockScreenUnlocked() {
        lockScreenState = UNLOCKED;
    }
}
