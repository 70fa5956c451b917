/*
 * Robolectric tests of the first-run path. Splash sends the user to the first step not yet done:
 * PermissionScreen1 asks to draw over other apps, PermissionScreen2 asks for notification access,
 * and LockSettingPreference comes last. Grants are faked through the settings, app-ops and
 * secure-settings shadows. Each test checks that a grant is stored in PermissionPreference and
 * that the screen, relaunched with its granted extra, moves on after a short delay.
 */
package velnelia.kittycatpasscodelockscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

/** The splash screen's routes and the two permission steps. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static void idle(long millis) {
        // Advances the main looper's clock by the given time and runs the delayed posts that fall
        // due; idle(0) runs only what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private Intent next() {
        // Takes the oldest unread started activity off the shadow's queue, so each call sees the
        // next start, or null when none is left.
        return shadowOf(app).getNextStartedActivity();
    }

    private void grantNotificationAccess(String packageName) {
        // Sets the secure setting listing enabled notification listeners to a single component:
        // the LockNotificationListening class under the given package.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                packageName + "/" + packageName + ".service.LockNotificationListening");
        // Writing the value does not notify observers here, so notifyChange on that setting's URI
        // is called explicitly for an open permission screen to notice the grant.
        app.getContentResolver().notifyChange(Settings.Secure.getUriFor("enabled_notification_listeners"), null);
        // Runs the observer callbacks, which are delivered on the main looper.
        idle(0);
    }

    /** Taps next on a splash screen whose ad has not loaded yet, and says where it went. */
    private String tapBeforeAd() {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        // No background on the next button yet shows that the ad has not loaded; the button still
        // routes.
        assertNull(splash.findViewById(R.id.button_next).getBackground());
        splash.findViewById(R.id.button_next).performClick();
        assertTrue(splash.isFinishing());
        return next().getComponent().getClassName();
    }

    @Test
    public void splashRoutesToTheFirstMissingStep() {
        // Nothing is granted, so the overlay step comes first.
        assertEquals(PermissionScreen1.class.getName(), tapBeforeAd());
        ShadowSettings.setCanDrawOverlays(true);
        // With overlays allowed, notification access is next.
        assertEquals(PermissionScreen2.class.getName(), tapBeforeAd());
        grantNotificationAccess(app.getPackageName());
        // With both granted, the user goes straight to the settings screen.
        assertEquals(LockSettingPreference.class.getName(), tapBeforeAd());
    }

    @Test
    public void storedGrantsSkipTheirScreens() {
        // Flags stored in PermissionPreference count as grants even though the system reports
        // neither permission.
        app.getSharedPreferences("PermissionPreference", 0).edit()
                .putBoolean(Constant.overlayPermissionKey, true)
                .putBoolean(Constant.notificationPermissionKey, true).apply();
        assertEquals(LockSettingPreference.class.getName(), tapBeforeAd());
    }

    @Test
    public void loadedAdIsShownAndRoutesWhenDismissed() {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        // After a second of looper time, the next button carries the ad background, showing the ad
        // is ready.
        idle(1000);
        assertEquals(R.drawable.next_btn_ad,
                shadowOf(splash.findViewById(R.id.button_next).getBackground()).getCreatedFromResId());
        // With the ad showing, tapping next still routes to the first missing step, here the
        // overlay screen.
        splash.findViewById(R.id.button_next).performClick();
        assertEquals(PermissionScreen1.class.getName(), next().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void overlayGrantIsStoredAndMovesOn() {
        PermissionScreen1 screen = Robolectric.buildActivity(PermissionScreen1.class).setup().get();
        // Get started opens the system overlay-permission screen scoped to this package.
        screen.findViewById(R.id.getStartedBtn).performClick();
        Intent settings = next();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        // Allowing the app op is how the grant arrives; the open screen notices it and stores the
        // flag.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        assertTrue(app.getSharedPreferences("PermissionPreference", 0).getBoolean(Constant.overlayPermissionKey, false));
        // The screen relaunches itself with its own intent, now carrying the granted extra
        // (Robolectric does not record TaskStackBuilder's start).
        Intent relaunch = screen.getIntent();
        assertTrue(relaunch.getBooleanExtra(Constant.EXTRA_PERMISSION_GRANTED, false));

        // A fresh screen built from that intent sees the extra and moves to the next step within
        // 450 ms of looper time.
        Robolectric.buildActivity(PermissionScreen1.class, relaunch).setup();
        idle(450);
        assertEquals(PermissionScreen2.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void notificationAccessForThisAppIsStoredAndMovesOn() {
        ActivityController<PermissionScreen2> controller = Robolectric.buildActivity(PermissionScreen2.class).setup();
        // The button opens the system notification-listener settings.
        controller.get().findViewById(R.id.getStartedBtn2).performClick();
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, next().getAction());

        // A listener of another package being enabled must not count as a grant.
        grantNotificationAccess("com.example.other");

        Intent relaunch = controller.get().getIntent();
        // No grant yet, so the relaunch intent carries no extra.
        assertFalse(relaunch.hasExtra(Constant.permissionGrantedExtra));
        // Enabling this app's own listener stores the flag and marks the screen's intent as
        // granted.
        grantNotificationAccess(app.getPackageName());
        assertTrue(app.getSharedPreferences("PermissionPreference", 0).getBoolean(Constant.notificationPermissionKey, false));
        assertTrue(relaunch.getBooleanExtra(Constant.permissionGrantedExtra, false));

        // As on the first screen, the relaunched screen moves on to settings within 450 ms.
        Robolectric.buildActivity(PermissionScreen2.class, relaunch).setup();
        idle(450);
        assertEquals(LockSettingPreference.class.getName(), next().getComponent().getClassName());
    }
}
