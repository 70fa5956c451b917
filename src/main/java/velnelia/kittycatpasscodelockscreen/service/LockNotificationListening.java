/*
 * Tracks whether a call is showing in one static flag: a posted call-category notification sets
 * it, a removed one clears it, and notifications of other categories leave it unchanged.
 */
package velnelia.kittycatpasscodelockscreen.service;

import android.app.Notification;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

/**
 * Lets the lock screen be left while an incoming-call notification is posted.
 */
public class LockNotificationListening extends NotificationListenerService {
    public static boolean allowLeaveLockScreen = false;

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        if (isCall(sbn)) {
            allowLeaveLockScreen = true;
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        if (isCall(sbn)) {
            allowLeaveLockScreen = false;
        }
    }

    /**
     * A notification with no category gives null, which equals() rejects, so it does not count as
     * a call.
     */
    private static boolean isCall(StatusBarNotification sbn) {
        return Notification.CATEGORY_CALL.equals(sbn.getNotification().category);
    }
}
