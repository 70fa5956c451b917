/*
 * Settings screen for the passcode lock. It toggles the PIN lock and sound flags kept in
 * LockPreferences, opens the pin, wallpaper, system lock, share and privacy pages, and shows a
 * banner ad. Enabling the PIN lock only takes effect once SetPinCodeActivity returns RESULT_OK
 * through pinLauncher, which also enables and starts LockScreenService; disabling stops it. On API
 * 23 and up, a battery row opens system settings through batteryLauncher. A receiver for
 * power-save whitelist changes, registered in onCreate and unregistered in onDestroy, either
 * relaunches this screen or sets pendingBatteryCheck so the checkbox is refreshed when settings
 * return.
 */
package velnelia.kittycatpasscodelockscreen;

import prefs.LockPreferences;

import velnelia.kittycatpasscodelockscreen.service.LockScreenService;

import android.app.Dialog;
import android.app.TaskStackBuilder;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.content.ContextCompat;

import java.util.Objects;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class LockSettingPreference extends AppCompatActivity {
    /**
     * This is set to the activity in onCreate and read by shareApp for the package name.
     */
    private Context context;
    private ImageView lockStateImage;
    private ImageView soundStateImage;
    /**
     * Set by the whitelist receiver when the app is still not exempt. onBatteryResult refreshes
     * the checkbox only while this is true, and allowBatteryOptimization clears it before each
     * settings launch.
     */
    private boolean pendingBatteryCheck;
    /**
     * Both battery views are assigned only on API 23 and up, the only levels whose listeners and
     * checks reach them.
     */
    private LinearLayout batteryInfoLayout;
    private ImageView optimizeCheckBox;
    /**
     * Created in loadBannerAd; onPause, onResume and onDestroy forward their lifecycle calls to
     * it.
     */
    private AdView adView;

    /**
     * Registered only on API 23 and up. Once the app is exempt from battery optimizations, it
     * restarts this activity's own intent, marked with EXTRA_PERMISSION_GRANTED, on top of its
     * parent stack. Otherwise it records that the checkbox needs a refresh.
     */
    BroadcastReceiver whitelistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Objects.requireNonNull(action);
            if (action.equalsIgnoreCase("android.os.action.POWER_SAVE_WHITELIST_CHANGED")) {
                PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(POWER_SERVICE);
                if (powerManager.isIgnoringBatteryOptimizations(getPackageName())) {
                    Intent returnIntent = getIntent();
                    returnIntent.putExtra(Constant.EXTRA_PERMISSION_GRANTED, true);
                    TaskStackBuilder.create(LockSettingPreference.this)
                            .addNextIntentWithParentStack(returnIntent)
                            .startActivities();
                } else {
                    pendingBatteryCheck = true;
                }
            }
        }
    };
    private void openBatteryOptimizationSettings ()
    {
        // The battery settings action only exists from API 23; below that, this method does
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            try
            {
                Intent intent = new Intent();
                intent.setAction(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                // The package URI targets this app's entry. CLEAR_TOP and NO_HISTORY keep the
                // settings page off the back stack once the user leaves it.
                intent.setData(Uri.parse("package:"+getPackageName()));
                // PASS CALLER PACKAGE ID
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                // Launched through batteryLauncher so that onBatteryResult runs when the user
                // comes back.
                batteryLauncher.launch(intent);
            }
            catch (ActivityNotFoundException ignored)
            {
                // If nothing handles the intent with a package URI, the same action is launched
                // again without the URI.
                Intent intent = new Intent();
                intent.setAction(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                batteryLauncher.launch(intent);
            }
        }
    }


    private void updateBatteryCheckBox()
    {
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M)
        {
            PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(POWER_SERVICE);
            boolean isIgnoringBatteryOptimizations = powerManager.isIgnoringBatteryOptimizations(getPackageName());
            // Each call copies the system's current exemption into the stored flag, and the
            // checkbox drawable follows it.
            if (!isIgnoringBatteryOptimizations)
            {
                LockPreferences.setBatteryOptimizationIgnored(this, false);
                optimizeCheckBox.setBackgroundResource(R.drawable.uncheck_box);
            }
            else
            {
                LockPreferences.setBatteryOptimizationIgnored(this, true);
                optimizeCheckBox.setBackgroundResource(R.drawable.check_box);
            }
        }
    }
    private void closeActivity(View v) {
        finish();
    }

    private static void dismissDialog(Dialog dialog, View v) {
        dialog.dismiss();
    }

    /**
     * RESULT_OK while the lock was off turns the lock on and starts the service. If the lock was
     * already on, the pin was only changed, so just a toast is shown. Any other result code, such
     * as a cancel, leaves every flag as it was.
     */
    private void onPinResult(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK) {
            if (!LockPreferences.isPinLockEnabled(LockSettingPreference.this)) {
                LockPreferences.setPinLockEnabled(LockSettingPreference.this, true);
                lockStateImage.setImageResource(R.drawable.on);
                LockPreferences.setServiceEnabled(LockSettingPreference.this, true);
                Intent service = new Intent(LockSettingPreference.this, LockScreenService.class);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ContextCompat.startForegroundService(LockSettingPreference.this, service);
                } else {
                    startService(service);
                }

            } else {
                Toast.makeText(getApplicationContext(), "You Pin Code Changed Now..", Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(getApplicationContext(), "No Pin Selected.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The result itself is ignored. The checkbox is refreshed only if the whitelist receiver found
     * the exemption still missing after the settings were opened.
     */
    private void onBatteryResult(ActivityResult result) {
        if (pendingBatteryCheck) {
            updateBatteryCheckBox();
        }
    }

    /**
     * Both launchers are registered while the fields initialize, before onCreate, because the
     * activity result API requires registration before the activity starts.
     */
    ActivityResultLauncher pinLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onPinResult);
    ActivityResultLauncher batteryLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onBatteryResult);

    private void onPinLockClicked(View v){
        togglePinLock();
    }

    /**
     * Flips the stored sound flag and keeps the icon in step with it.
     */
    private void onSoundClicked(View v) {
        if (!LockPreferences.isSoundEnabled(LockSettingPreference.this)) {
            LockPreferences.setSoundEnabled(LockSettingPreference.this, true);
            soundStateImage.setImageResource(R.drawable.on);
        } else {
            LockPreferences.setSoundEnabled(LockSettingPreference.this, false);
            soundStateImage.setImageResource(R.drawable.of);
        }
    }

    /**
     * This shares pinLauncher, so a successful pin change while the lock is on only shows the
     * change toast.
     */
    private void openChangePin(View v) {
        Intent intent = new Intent(LockSettingPreference.this, SetPinCodeActivity.class);
        pinLauncher.launch(intent);
    }

    private void openWallpaperPicker(View v) {
        Intent intent = new Intent(LockSettingPreference.this, WallpaperActivity.class);
        startActivity(intent);
    }

    private void openDefaultLock(View v) {
        // Opens the system's own screen for setting a device password, which is separate from this
        // app's PIN.
        startActivity(new Intent("android.app.action.SET_NEW_PASSWORD"));
    }

    /**
     * The share text is the app name followed by a store page link built from the package id.
     */
    private void shareApp(View v) {
        String appPackageName = context.getPackageName();
        String shareText = getResources().getString(R.string.app_name)
                + " \nPlay store link : "
                + Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName);
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT,
                getResources().getString(R.string.app_name));
        try {
            startActivity(Intent.createChooser(shareIntent, "Share via"));
        } catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(this, " Sorry, Not able to open!", Toast.LENGTH_SHORT).show();
        }

    }

    private void openPrivacyPolicy(View v) {
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse("http://policy.example/privacypolicy"));
            startActivity(browserIntent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deny only hides the tips panel; nothing is stored.
     */
    private void hideBatteryTips(View v) {
        if (batteryInfoLayout.getVisibility() == View.VISIBLE)
            batteryInfoLayout.setVisibility(View.GONE);
    }

    /**
     * Clearing pendingBatteryCheck means only a whitelist change during this settings visit can
     * trigger the checkbox refresh.
     */
    private void allowBatteryOptimization(View v) {
        if (batteryInfoLayout.getVisibility() == View.VISIBLE)
            batteryInfoLayout.setVisibility(View.GONE);
        pendingBatteryCheck = false;
        openBatteryOptimizationSettings();
    }

    /**
     * Tapping the battery row reveals the tips panel with its Allow and Deny buttons.
     */
    private void showBatteryTips(View v) {
        if (batteryInfoLayout.getVisibility() == View.GONE)
            batteryInfoLayout.setVisibility(View.VISIBLE);
    }

    /**
     * The dialog cannot be cancelled by back or by an outside touch. It closes only through Yes,
     * which also finishes the activity, or No, which just dismisses it.
     */
    private void showExitDialog() {
        final Dialog dialog = new Dialog(LockSettingPreference.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.back_popup);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                android.graphics.Color.TRANSPARENT));
        dialog.setCancelable(false);
        dialog.findViewById(R.id.unSaveYes).setOnClickListener(view -> {
            dismissDialog(dialog, view);
            closeActivity(view);
        });

        dialog.findViewById(R.id.unSaveNo).setOnClickListener(view -> dismissDialog(dialog, view));
        Objects.requireNonNull(dialog
                .getWindow())
                .setLayout(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,
                        android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Turning the lock on is deferred to onPinResult after pin setup. Turning it off clears both
     * the lock and service flags and stops the service at once.
     */
    public void togglePinLock() {
        if (!LockPreferences.isPinLockEnabled(this)) {
            Intent intent = new Intent(this, SetPinCodeActivity.class);
            pinLauncher.launch(intent);
        } else {
            LockPreferences.setPinLockEnabled(LockSettingPreference.this, false);
            lockStateImage.setImageResource(R.drawable.of);
            LockPreferences.setServiceEnabled(LockSettingPreference.this, false);
            stopService(new Intent(this, LockScreenService.class));
        }
    }

    /**
     * The ad unit id comes from a string resource, and the view is added to the layout before the
     * load starts.
     */
    public void loadBannerAd() {
        adView = new AdView(this);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(getResources().getString(R.string.banner_id));
        LinearLayout layout = findViewById(R.id.adLayoutSetting);
        layout.addView(adView);
        adView.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Back never finishes this screen directly; it opens the exit confirmation dialog instead.
     */
    @Override
    public void onBackPressed() {
        showExitDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.lock_prefs);

        getWindow().setNavigationBarColor(getResources().getColor(R.color.black));
        loadBannerAd();
        LinearLayoutCompat changePinBar = findViewById(R.id.changePinKeyBar);
        RelativeLayout pinLockBar = findViewById(R.id.screenLockPinBar);
        lockStateImage = findViewById(R.id.lock_off_on_pin);
        pinLockBar.setOnClickListener(this::onPinLockClicked);

        RelativeLayout soundBar = findViewById(R.id.soundBar);
        soundStateImage = findViewById(R.id.sound_off_on);

        soundBar.setOnClickListener(this::onSoundClicked);

        changePinBar.setOnClickListener(this::openChangePin);

        //wallpaper
        LinearLayoutCompat wallBar = findViewById(R.id.changeback);
        wallBar.setOnClickListener(this::openWallpaperPicker);

        // default lock
        LinearLayoutCompat defaultLockBar = findViewById(R.id.default_lock);
        defaultLockBar.setOnClickListener(this::openDefaultLock);

        //Share Button Function
        LinearLayoutCompat shareApp = findViewById(R.id.shareApp);
        shareApp.setOnClickListener(this::shareApp);

        LinearLayoutCompat privacy = findViewById(R.id.privacy);
        privacy.setOnClickListener(this::openPrivacyPolicy);

        // On lower levels the battery row is hidden, and its tips and checkbox views stay
        // unassigned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            batteryInfoLayout = findViewById(R.id.batteryInfoTips);
            optimizeCheckBox = findViewById(R.id.optimizeCheckBox);
            Button denyBtn = findViewById(R.id.denyBtn);
            Button allowBtn = findViewById(R.id.allowBtn);
            denyBtn.setOnClickListener(this::hideBatteryTips);
            allowBtn.setOnClickListener(this::allowBatteryOptimization);
            RelativeLayout batteryOptiBar = findViewById(R.id.batteryOptiBar);
            batteryOptiBar.setOnClickListener(this::showBatteryTips);
            IntentFilter intentFilter = new IntentFilter("android.os.action.POWER_SAVE_WHITELIST_CHANGED");
            // onDestroy unregisters under the same API check, so registration and unregistration
            // stay paired.
            registerReceiver(whitelistReceiver, intentFilter);
            updateBatteryCheckBox();
        } else {
            RelativeLayout batteryOptiBar = findViewById(R.id.batteryOptiBar);
            batteryOptiBar.setVisibility(View.GONE);
        }
        if (LockPreferences.isServiceEnabled(LockSettingPreference.this)) {
            // The service is started only if the stored flag says it should run and its static
            // running flag is false.
            if (!LockScreenService.isRunning) {
                Intent service = new Intent(LockSettingPreference.this, LockScreenService.class);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ContextCompat.startForegroundService(LockSettingPreference.this, service);
                } else {
                    startService(service);
                }

            }
        }
        // Initialize lock state image views
        lockStateImage.setImageResource(R.drawable.on);

        // The stored flags decide the final icons, overwriting the default set just above.
        if (LockPreferences.isPinLockEnabled(this)) {
            lockStateImage.setImageResource(R.drawable.on);
        } else {
            lockStateImage.setImageResource(R.drawable.of);
        }

        if (LockPreferences.isSoundEnabled(this)) {
            soundStateImage.setImageResource(R.drawable.on);
        } else {
            soundStateImage.setImageResource(R.drawable.of);
        }

    }

    @Override
    public void onDestroy() {
        // The ad view is released before super.onDestroy runs.
        if (adView != null) {
            adView.destroy();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            unregisterReceiver(whitelistReceiver);
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (adView != null) {
            adView.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }
}
