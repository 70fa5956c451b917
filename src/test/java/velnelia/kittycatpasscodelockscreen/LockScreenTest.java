/*
 * Robolectric tests of the lock flow from screen-off to unlock. They cover LockScreenService
 * deciding whether to launch PinLockScreenActivity, the activity's overlay checking a four-digit
 * PIN, playing the unlock sound and finishing, and the listener's call flag. setUp resets the
 * static state these classes share, stores PIN 2580 and registers the unlock sound with the media
 * shadow, so each test starts from the same locked state.
 */
package velnelia.kittycatpasscodelockscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

import prefs.LockPreferences;
import velnelia.kittycatpasscodelockscreen.service.LockNotificationListening;
import velnelia.kittycatpasscodelockscreen.service.LockScreenService;

/** The lock service, the lock screen and the call-notification listener. */
@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Collects each MediaPlayer the code under test creates, through the shadow's create listener,
     * so the sound tests can count and inspect them.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        // Static state outlives a test in Robolectric's sandbox.
        MyApplication.lockScreenUnlocked();
        // Cleared with the other statics, so no lock activity from an earlier test is still
        // recorded.
        PinLockScreenActivity.activeInstance = null;
        // 2580 matches the PIN key array below: two, five, eight, zero.
        LockPreferences.savePasscode(app, "2580");
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // ShadowMediaPlayer refuses a data source it has no media info for. Registering the unlock
        // sound's resource URI with a 200 ms duration and no preparation delay lets playback
        // start.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.unlock_sound),
                new ShadowMediaPlayer.MediaInfo(200, 0));
    }

    /** The lock screen's overlay, which it adds to the window manager itself. */
    private View overlay() {
        // Idles the main looper first, so any window additions the activity posted have run.
        shadowOf(Looper.getMainLooper()).idle();
        // The overlay is a window of its own, not part of the activity's content, so it is looked
        // up among the views the shadow window manager recorded.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            // The background image view marks the lock overlay among other windows; null is
            // returned when no overlay was added.
            if (view.findViewById(R.id.zipImageView1) != null) {
                return view;
            }
        }
        return null;
    }

    /**
     * Clicks each key view by id in order, as a user would tap the pad.
     */
    private static void type(View overlay, int... keys) {
        for (int key : keys) {
            overlay.findViewById(key).performClick();
        }
    }

    /**
     * The stored passcode 2580 as pad keys, in order.
     */
    private static final int[] PIN = {R.id.two, R.id.five, R.id.eight, R.id.zero};

    @Test
    public void lockServiceShowsTheLockScreenWhenTheScreenTurnsOff() {
        // create() alone runs onCreate, where the service goes foreground and registers its
        // receiver.
        ServiceController<LockScreenService> service = Robolectric.buildService(LockScreenService.class).create();
        assertTrue(LockScreenService.isRunning);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());

        // The PIN lock preference is still false, so this broadcast starts nothing.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Broadcasts to registered receivers are delivered on the main looper, so it is idled
        // before checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());

        // With the lock on and lockScreenState reset to UNLOCKED in setUp, the same broadcast now
        // launches the lock screen.
        LockPreferences.setPinLockEnabled(app, true);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        Intent lock = shadowOf(app).getNextStartedActivity();
        assertEquals(PinLockScreenActivity.class.getName(), lock.getComponent().getClassName());
        assertTrue((lock.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // destroy() runs onDestroy, which unregisters the receiver and clears isRunning.
        service.destroy();
        assertFalse(LockScreenService.isRunning);
    }

    @Test
    public void rightPinUnlocksWithTheSoundWhenItIsOn() {
        LockPreferences.setSoundEnabled(app, true);
        // Theme index 3 in SettingPreference is expected to pick the bg3 background drawable.
        app.getSharedPreferences("SettingPreference", 0).edit().putInt("selecttheme", 3).apply();
        ActivityController<PinLockScreenActivity> controller = openLockScreen();
        View overlay = overlay();
        assertEquals(R.drawable.bg3,
                shadowOf(((ImageView) overlay.findViewById(R.id.zipImageView1)).getDrawable()).getCreatedFromResId());
        // The clock views are filled in as soon as the overlay shows, without waiting for a time
        // tick.
        assertFalse(((TextView) overlay.findViewById(R.id.tvTime)).getText().toString().isEmpty());
        assertFalse(((TextView) overlay.findViewById(R.id.tvDate)).getText().toString().isEmpty());

        // 2581 differs from the PIN only in its last digit. The fourth digit triggers the check,
        // which leaves the first box empty and keeps the activity open.
        type(overlay, R.id.two, R.id.five, R.id.eight, R.id.one);
        assertEquals("", ((EditText) overlay.findViewById(R.id.password01)).getText().toString());
        assertFalse(controller.get().isFinishing());

        // The right PIN hides the number pad and finishes the activity. With sound on, it creates
        // exactly one player and starts it.
        type(overlay, PIN);
        assertEquals(View.GONE, overlay.findViewById(R.id.numberlayout).getVisibility());
        assertTrue(controller.get().isFinishing());
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
        // Driving the activity to destroyed must leave MyApplication reporting UNLOCKED, so that
        // the service launches the lock again at the next screen-off.
        controller.pause().stop().destroy();
        assertEquals(MyApplication.UNLOCKED, MyApplication.lockScreenState);
    }

    @Test
    public void unlockIsSilentWhenTheSoundIsOff() {
        // Sound is off by default, so no player is created at all.
        ActivityController<PinLockScreenActivity> controller = openLockScreen();
        type(overlay(), PIN);
        assertTrue(controller.get().isFinishing());
        assertTrue(players.isEmpty());
    }

    @Test
    public void backDoesNotCloseTheLockScreenButFinishActivityDoes() {
        // setup() takes the activity to resumed, and the activity reports that to MyApplication.
        PinLockScreenActivity lock = openLockScreen().get();
        assertEquals(MyApplication.RESUMED, MyApplication.lockScreenState);
        // Both halves of a back press are sent, and the lock screen must stay open after them.
        lock.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        lock.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(lock.isFinishing());
        // The static finishActivity finishes the open lock screen with no reference passed to it.
        PinLockScreenActivity.finishActivity();
        assertTrue(lock.isFinishing());
    }

    @Test
    public void callNotificationLetsTheLockScreenBeLeft() {
        // Built and created so the listener is a real service instance; its callbacks are then
        // called directly.
        LockNotificationListening listener = Robolectric.buildService(LockNotificationListening.class).create().get();
        StatusBarNotification message = notification(Notification.CATEGORY_MESSAGE);
        StatusBarNotification call = notification(Notification.CATEGORY_CALL);
        // A message notification leaves the flag alone.
        listener.onNotificationPosted(message);
        assertFalse(LockNotificationListening.allowLeaveLockScreen);
        listener.onNotificationPosted(call);
        assertTrue(LockNotificationListening.allowLeaveLockScreen);
        // Removing the message does not clear the flag set by the call; only the call's own
        // removal clears it.
        listener.onNotificationRemoved(message);
        assertTrue(LockNotificationListening.allowLeaveLockScreen);
        listener.onNotificationRemoved(call);
        assertFalse(LockNotificationListening.allowLeaveLockScreen);
    }

    private StatusBarNotification notification(String category) {
        Notification notification = new Notification.Builder(app, "calls").setCategory(category).build();
        // Wraps the notification as if this app posted it with id 1 and no tag; only the wrapped
        // notification's category matters to the listener.
        return new StatusBarNotification(app.getPackageName(), app.getPackageName(), 1, null, Process.myUid(), 0,
                notification, Process.myUserHandle(), null, 0);
    }

    private ActivityController<PinLockScreenActivity> openLockScreen() {
        // setup() runs create, start, postCreate, resume and visible, so the overlay exists and
        // the resumed state has been reported when it returns.
        return Robolectric.buildActivity(PinLockScreenActivity.class).setup();
    }
}
