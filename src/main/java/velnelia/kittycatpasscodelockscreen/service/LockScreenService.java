/*
 * Keeps a foreground service alive so that it can hold a screen-off receiver registered in code.
 * onCreate goes foreground with an ongoing notification and then registers the receiver; onDestroy
 * unregisters it and clears the static isRunning flag. On each screen-off, the receiver reads the
 * PIN lock preference and MyApplication's lock screen state to decide whether to start
 * PinLockScreenActivity.
 */
package velnelia.kittycatpasscodelockscreen.service;

import prefs.LockPreferences;

import velnelia.kittycatpasscodelockscreen.MyApplication;
import velnelia.kittycatpasscodelockscreen.PinLockScreenActivity;
import velnelia.kittycatpasscodelockscreen.R;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

/**
 * Foreground service that shows the lock screen each time the screen turns off while the PIN lock
 * is enabled.
 */
public class LockScreenService extends Service {
    private static final String CHANNEL_ID = "lock_screen";

    public static boolean isRunning = false;

    private final BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A lock screen that is already showing is not started again.
            if (LockPreferences.isPinLockEnabled(context)
                    && !MyApplication.RESUMED.equals(MyApplication.lockScreenState)) {
                Intent lockScreen = new Intent(context, PinLockScreenActivity.class);
                // Android requires this flag when an activity is started from a service rather
                // than from an activity.
                lockScreen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(lockScreen);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        isRunning = true;
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android 8.0 and later need a channel for the notification; creating one again with
            // an existing id adds no second channel.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        // The id passed to startForeground must not be zero.
        startForeground(1, builder.setSmallIcon(android.R.drawable.ic_lock_lock)
                .setContentTitle(getString(R.string.app_name))
                .build());
        // Screen-off broadcasts reach only receivers registered in code, so the receiver lives
        // exactly as long as the service.
        registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Sticky, so a service the system kills is recreated later, and its onCreate registers the
        // receiver again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(screenOffReceiver);
        isRunning = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
