/*
 * Robolectric tests of LockSettingPreference and the two screens it opens. The PIN rows start
 * SetPinCodeActivity for a result, and that result decides whether the PIN lock and
 * LockScreenService turn on. The sound, battery, background and link rows are checked through
 * stored preferences, started intents, toasts and the drawables on their switch images.
 * SetPinCodeActivity is also tested alone for its two-entry confirmation, its reset after a
 * mismatch and its cancel key.
 */
package velnelia.kittycatpasscodelockscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import prefs.LockPreferences;
import velnelia.kittycatpasscodelockscreen.service.LockScreenService;

/** The settings screen, setting the PIN and choosing the background. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Moves the main looper's clock forward, running posts that fall due, such as the pad's switch
     * from first entry to confirmation.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private LockSettingPreference openSettings() {
        // Each call builds a new settings activity up to resumed, so its setup runs again as it
        // would after a restart.
        return Robolectric.buildActivity(LockSettingPreference.class).setup().get();
    }

    private static void type(Activity activity, int... keys) {
        // Clicks each key view by id in order on the given activity.
        for (int key : keys) {
            activity.findViewById(key).performClick();
        }
    }

    private static String boxes(Activity activity) {
        StringBuilder text = new StringBuilder();
        // The four PIN boxes in order, each followed by '|', so empty boxes read "||||" and a full
        // 9876 reads "9|8|7|6|".
        for (int id : new int[] {R.id.password01, R.id.password02, R.id.password03, R.id.password04}) {
            text.append(((EditText) activity.findViewById(id)).getText()).append('|');
        }
        return text.toString();
    }

    private static int imageOf(Activity activity, int id) {
        // The resource id the image view's drawable was created from, used to tell the on and off
        // switch images apart.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Taps the PIN lock row, types the PIN twice on the pad it opens, and hands the result back. */
    private SetPinCodeActivity setPin(LockSettingPreference settings, int row, int... digits) {
        // The row starts the pad for a result; the shadow records the intent instead of launching
        // it.
        settings.findViewById(row).performClick();
        Intent intent = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(SetPinCodeActivity.class.getName(), intent.getComponent().getClassName());
        // The pad is built from that same intent, as the system would launch it.
        SetPinCodeActivity pad = Robolectric.buildActivity(SetPinCodeActivity.class, intent).setup().get();
        type(pad, digits);
        // After 350 ms of looper time, the pad has switched to asking for the confirmation, as the
        // prompt checks in mismatchedConfirmationStartsOver show.
        idle(350);
        type(pad, digits);
        // Hands the pad's result code back to the settings screen as a delivered activity result,
        // with no data.
        shadowOf(settings).receiveResult(intent, shadowOf(pad).getResultCode(), null);
        return pad;
    }

    @Test
    public void pinLockTurnsOnThroughThePinScreenAndOff() {
        LockSettingPreference settings = openSettings();
        SetPinCodeActivity pad = setPin(settings, R.id.screenLockPinBar, R.id.one, R.id.two, R.id.three, R.id.four);
        // A matching second entry finishes the pad and saves the PIN; the settings screen then
        // turns on both lock preferences, starts the service and shows the on image.
        assertTrue(pad.isFinishing());
        assertEquals("1234", LockPreferences.getPasscode(app));
        assertTrue(LockPreferences.isPinLockEnabled(app));
        assertTrue(LockPreferences.isServiceEnabled(app));
        assertEquals(LockScreenService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(R.drawable.on, imageOf(settings, R.id.lock_off_on_pin));

        // Tapping the row again while the lock is on turns everything off and stops the service,
        // without opening the pad.
        settings.findViewById(R.id.screenLockPinBar).performClick();
        assertFalse(LockPreferences.isPinLockEnabled(app));
        assertFalse(LockPreferences.isServiceEnabled(app));
        assertEquals(LockScreenService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(R.drawable.of, imageOf(settings, R.id.lock_off_on_pin));
    }

    @Test
    public void openingSettingsRestartsTheEnabledService() {
        openSettings();
        // The service preference is off, so opening settings starts nothing.
        assertNull(shadowOf(app).getNextStartedService());
        LockPreferences.setServiceEnabled(app, true);
        // Once the preference is on, each opening starts the service again; starting a service
        // that already runs only delivers another start command.
        openSettings();
        assertEquals(LockScreenService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void changingThePinKeepsTheLockOnAndSaysSo() {
        LockPreferences.setPinLockEnabled(app, true);
        // The change-PIN row goes through the same pad. With the lock already on, it stays on and
        // the new code replaces the old one.
        setPin(openSettings(), R.id.changePinKeyBar, R.id.five, R.id.six, R.id.seven, R.id.zero);
        assertEquals("5670", LockPreferences.getPasscode(app));
        assertTrue(LockPreferences.isPinLockEnabled(app));
        assertEquals("You Pin Code Changed Now..", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelledPinScreenLeavesTheLockOff() {
        LockSettingPreference settings = openSettings();
        settings.findViewById(R.id.screenLockPinBar).performClick();
        // A cancelled result, as from backing out of the pad, keeps the lock off and starts no
        // service.
        shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertFalse(LockPreferences.isPinLockEnabled(app));
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("No Pin Selected.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mismatchedConfirmationStartsOver() {
        SetPinCodeActivity pad = Robolectric.buildActivity(SetPinCodeActivity.class).setup().get();
        // First entry 1234; after the delay the pad asks for it again.
        type(pad, R.id.one, R.id.two, R.id.three, R.id.four);
        idle(350);
        assertEquals("Enter Passcode Again", ((TextView) pad.findViewById(R.id.tv_passcode)).getText().toString());
        // Confirmation 1235 does not match the first entry.
        type(pad, R.id.one, R.id.two, R.id.three, R.id.five);
        idle(350);
        assertEquals("Wrong passcode try again", ((TextView) pad.findViewById(R.id.tv_passcode)).getText().toString());
        // On a mismatch the boxes are emptied, the pad stays open and no passcode is saved.
        assertEquals("||||", boxes(pad));
        assertFalse(pad.isFinishing());
        assertNull(LockPreferences.getPasscode(app));

        // Both entries are asked for again: the next one is a first entry, not a confirmation.
        type(pad, R.id.one, R.id.two, R.id.three, R.id.five);
        idle(350);
        assertFalse(pad.isFinishing());
        // The matching repeat finishes the pad at once on its fourth digit, with no delay, and
        // reports RESULT_OK.
        type(pad, R.id.one, R.id.two, R.id.three, R.id.five);
        assertTrue(pad.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pad).getResultCode());
    }

    @Test
    public void cancelKeyRemovesTheLastDigit() {
        SetPinCodeActivity pad = Robolectric.buildActivity(SetPinCodeActivity.class).setup().get();
        // Cancel on empty boxes changes nothing.
        type(pad, R.id.cancel);
        assertEquals("||||", boxes(pad));
        // Two digits and a cancel leave only the first: "1|" then three empty boxes.
        type(pad, R.id.one, R.id.two, R.id.cancel);
        assertEquals("1||||", boxes(pad));
        // Extra cancels past the first digit stop at empty boxes rather than failing.
        type(pad, R.id.three, R.id.four, R.id.cancel, R.id.cancel, R.id.cancel);
        assertEquals("||||", boxes(pad));
        // Four digits fill the boxes in the order typed.
        type(pad, R.id.nine, R.id.eight, R.id.seven, R.id.six);
        assertEquals("9|8|7|6|", boxes(pad));
    }

    @Test
    public void soundRowTogglesAndSurvivesARestart() {
        // Sound starts off, so the first tap turns it on.
        openSettings().findViewById(R.id.soundBar).performClick();
        assertTrue(LockPreferences.isSoundEnabled(app));
        // A new settings screen shows the switch image from the stored value.
        LockSettingPreference settings = openSettings();
        assertEquals(R.drawable.on, imageOf(settings, R.id.sound_off_on));
        settings.findViewById(R.id.soundBar).performClick();
        assertFalse(LockPreferences.isSoundEnabled(app));
        assertEquals(R.drawable.of, imageOf(settings, R.id.sound_off_on));
    }

    @Test
    public void backgroundButtonStoresItsIndex() {
        LockSettingPreference settings = openSettings();
        settings.findViewById(R.id.changeback).performClick();
        // A plain start (no request code): a result sent to the PIN handler would turn the lock on.
        ShadowActivity.IntentForResult start = shadowOf(settings).getNextStartedActivityForResult();
        // The shadow records -1 as the request code of a plain startActivity.
        assertEquals(-1, start.requestCode);
        Intent intent = start.intent;
        WallpaperActivity picker = Robolectric.buildActivity(WallpaperActivity.class, intent).setup().get();
        // Picking bg7 stores index 7 under selecttheme in SettingPreference, shows a toast and
        // closes the picker.
        picker.findViewById(R.id.bg7).performClick();
        assertEquals(7, app.getSharedPreferences("SettingPreference", 0).getInt("selecttheme", 0));
        assertEquals("Background Selected", ShadowToast.getTextOfLatestToast());
        assertTrue(picker.isFinishing());
    }

    @Test
    public void otherRowsOpenTheirScreens() {
        LockSettingPreference settings = openSettings();
        // The ad container is shown and holds an AdView as its first child.
        assertTrue(((View) settings.findViewById(R.id.adLayoutSetting)).isShown());
        assertTrue(((android.view.ViewGroup) settings.findViewById(R.id.adLayoutSetting)).getChildAt(0) instanceof AdView);

        settings.findViewById(R.id.default_lock).performClick();
        // The default-lock row opens the system screen for setting a new device password.
        assertEquals("android.app.action.SET_NEW_PASSWORD", shadowOf(settings).getNextStartedActivity().getAction());

        settings.findViewById(R.id.shareApp).performClick();
        // Sharing goes through a chooser, so the share intent itself is read from the chooser's
        // EXTRA_INTENT; its text ends with the store address built from this package name.
        Intent share = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(
                "https://play.google.com/store/apps/details?id=" + app.getPackageName()));

        settings.findViewById(R.id.privacy).performClick();
        // The privacy row opens a view intent.
        assertEquals(Intent.ACTION_VIEW, shadowOf(settings).getNextStartedActivity().getAction());
    }

    @Test
    public void batteryRowShowsTipsAndMirrorsTheExemption() {
        LockSettingPreference settings = openSettings();
        View tips = settings.findViewById(R.id.batteryInfoTips);
        // The box is unchecked while the system reports no battery exemption.
        assertEquals(R.drawable.uncheck_box,
                shadowOf(settings.findViewById(R.id.optimizeCheckBox).getBackground()).getCreatedFromResId());
        // The row shows the tips, and deny hides them without starting anything.
        settings.findViewById(R.id.batteryOptiBar).performClick();
        assertEquals(View.VISIBLE, tips.getVisibility());
        settings.findViewById(R.id.denyBtn).performClick();
        assertEquals(View.GONE, tips.getVisibility());
        settings.findViewById(R.id.batteryOptiBar).performClick();
        // Allow hides the tips and starts the system battery-optimisation list for a result.
        settings.findViewById(R.id.allowBtn).performClick();
        assertEquals(View.GONE, tips.getVisibility());
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
                shadowOf(settings).getNextStartedActivityForResult().intent.getAction());

        // Once the power manager shadow reports the exemption, a new settings screen shows the
        // checked box and stores true under batteryOptimizationIgnored.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);
        settings = openSettings();
        assertEquals(R.drawable.check_box,
                shadowOf(settings.findViewById(R.id.optimizeCheckBox).getBackground()).getCreatedFromResId());
        assertTrue(app.getSharedPreferences("LockPreferences", 0).getBoolean("batteryOptimizationIgnored", false));
    }

    @Test
    public void closedSettingsScreenStopsWatchingTheExemption() {
        // After setup and destroy, no receiver for the power-save whitelist change may still be
        // registered.
        Robolectric.buildActivity(LockSettingPreference.class).setup().destroy();
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            assertFalse(receiver.intentFilter.hasAction("android.os.action.POWER_SAVE_WHITELIST_CHANGED"));
        }
    }

    @Test
    public void backAsksBeforeClosing() {
        ActivityController<LockSettingPreference> controller = Robolectric.buildActivity(LockSettingPreference.class).setup();
        LockSettingPreference settings = controller.get();
        // Back opens a confirmation dialog instead of closing the screen.
        settings.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // No dismisses the dialog and keeps the screen open.
        dialog.findViewById(R.id.unSaveNo).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(settings.isFinishing());
        settings.onBackPressed();
        // Yes closes the screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.unSaveYes).performClick();
        assertTrue(settings.isFinishing());
    }
}
