/*
 * Shows the passcode lock screen as an extra overlay window added through WindowManager, besides
 * the activity's own window. onCreate picks the window type and flags by API level, inflates
 * activity_main into a RelativeLayout, sets the chosen background and gives a PasscodeListener to
 * a LockPagerAdapter shown in a ViewPager. An accepted passcode plays the optional unlock sound,
 * counts the unlock and finishes. onDestroy then tells MyApplication whether the screen was
 * unlocked or only left, and removes the overlay. onPause and onResume stop and start the
 * adapter's clock, report to MyApplication and may bring the task back to the front; an adaptive
 * AdMob banner loads once its container is laid out.
 */
package velnelia.kittycatpasscodelockscreen;

import prefs.LockPreferences;
import passcode.PasscodeListener;
import common.CutoutHelper;

import velnelia.kittycatpasscodelockscreen.service.LockNotificationListening;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import lock.ui.LockPagerAdapter;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class PinLockScreenActivity extends AppCompatActivity {

    /**
     * Static handle to the live instance so finishActivity can close it from elsewhere; set in
     * onCreate and cleared in onDestroy.
     */
    static Activity activeInstance = null;
    /**
     * Counts successful unlocks; onDestroy uses it to tell an unlock apart from a plain pause.
     */
    private int unlockCount = 0;
    private WindowManager mWindowManager;
    SharedPreferences settingPreferences;
    ImageView imageZoom;
    private LockPagerAdapter mAdapter;
    private MediaPlayer mp1;

    /**
     * Root of the overlay window; the whole lock UI is inflated into it, and views are looked up
     * from it rather than from the activity's content.
     */
    private RelativeLayout windowView;

    /**
     * The global layout listener fires on every layout pass, so this flag lets only the first one
     * load the banner.
     */
    private boolean requestedAd = false;
    private AdView adBanner;
    private FrameLayout adContainer;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WindowManager.LayoutParams mLayoutParams;

        // The overlay window type and flags depend on the API level; O and later use
        // TYPE_APPLICATION_OVERLAY with fewer lock flags.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mLayoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.TYPE_TOAST,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD, PixelFormat.TRANSLUCENT);
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            mLayoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                    PixelFormat.TRANSLUCENT);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            mLayoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    PixelFormat.TRANSLUCENT);
        } else {
            // Below API 23 the system-error window type is used, with both lock flags.
            mLayoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
                    PixelFormat.TRANSLUCENT);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Ors SHORT_EDGES into the existing cutout mode so the overlay may extend into the
            // display cutout area.
            CutoutHelper.setCutoutMode(mLayoutParams, mLayoutParams.layoutInDisplayCutoutMode
                    | WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);

        }
        mWindowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);

        windowView = new RelativeLayout(getBaseContext());
        // The activity's own window also gets the overlay parameters, though the visible UI lives
        // in windowView.
        getWindow().setAttributes(mLayoutParams);
        getWindow().setNavigationBarColor(Color.BLACK);
        View.inflate(this, R.layout.activity_main, windowView);
        // windowView becomes a window of its own; it stays on screen until onDestroy removes it
        // with removeView.
        mWindowManager.addView(windowView, mLayoutParams);
        // Marks that the lock screen is showing; SetPinCodeActivity sets the flag back to false.
        Constant.isLockScreen = true;
        imageZoom = windowView.findViewById(R.id.zipImageView1);
        settingPreferences = getSharedPreferences("SettingPreference", MODE_PRIVATE);

        // The value is the "selecttheme" number that WallpaperActivity stores, 1 to 9 with 1 as
        // the default; for example 4 picks bg4, and any other value keeps the layout's own image.
        if (settingPreferences.getInt("selecttheme",1) == 1) {
            imageZoom.setImageResource(R.drawable.bg1);
        } else if (settingPreferences.getInt("selecttheme",1) == 2) {
            imageZoom.setImageResource(R.drawable.bg2);
        } else if (settingPreferences.getInt("selecttheme",1) == 3) {
            imageZoom.setImageResource(R.drawable.bg3);
        } else if (settingPreferences.getInt("selecttheme",1) == 4) {
            imageZoom.setImageResource(R.drawable.bg4);
        } else if (settingPreferences.getInt("selecttheme",1) == 5) {
            imageZoom.setImageResource(R.drawable.bg5);
        } else if (settingPreferences.getInt("selecttheme",1) == 6) {
            imageZoom.setImageResource(R.drawable.bg6);
        } else if (settingPreferences.getInt("selecttheme",1) == 7) {
            imageZoom.setImageResource(R.drawable.bg7);
        }else if (settingPreferences.getInt("selecttheme",1) == 8) {
            imageZoom.setImageResource(R.drawable.bg8);
        }else if (settingPreferences.getInt("selecttheme",1) == 9) {
            imageZoom.setImageResource(R.drawable.bg9);
        }

        activeInstance = this;
        // Reset on each creation, so onDestroy reports a pause unless this instance accepted a
        // passcode.
        unlockCount = 0;

        mAdapter = new LockPagerAdapter(this, unlockCallback);
        ViewPager viewPager = windowView.findViewById(R.id.myViewPager);
        viewPager.setAdapter(mAdapter);
        // Opens on the page at index 1 rather than the first page.
        viewPager.setCurrentItem(1);
        if (LockPreferences.isSoundEnabled(this)) {
            // Created only when sound is enabled; otherwise mp1 stays null, and every later use
            // checks for that.
            mp1 = MediaPlayer.create(this, R.raw.unlock_sound);
        }

        setupAdBanner();

        // Sticky immersive mode hides the navigation bar on the overlay, letting it show only
        // briefly after a swipe.
        windowView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

    }

    private void setupAdBanner() {
        // Add the AdMob banner view to its container.
        adContainer = windowView.findViewById(R.id.ad_view_container);
        adBanner = new AdView(this);
        // The banner is added without a size or unit ID; loadAd sets both after the container has
        // a width.
        adContainer.addView(adBanner);

        // Since we're loading the banner based on the adContainer size, we need to wait until this
        // view is laid out before we can get the width.
        adContainer
                .getViewTreeObserver()
                .addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                onAdContainerLaidOut();
                            }
                        });
    }

    PasscodeListener unlockCallback =
            new PasscodeListener() {

                @Override
                public void onPasscodeAccepted() {
                    // Hides the number pad as soon as the code is accepted.
                    RelativeLayout numberlayout = windowView.findViewById(R.id.numberlayout);
                    numberlayout.setVisibility(View.GONE);

                    if (mp1 != null) {
                        // If the sound is already playing, it is stopped and the method returns
                        // without counting the unlock or finishing.
                        if (mp1.isPlaying()) {
                            mp1.stop();
                            return;
                        }
                        mp1.start();
                    }
                    unlockCount++;

                    // Finishing leads to onDestroy, which sees a non-zero unlockCount and reports
                    // an unlock.
                    PinLockScreenActivity.this.finish();

                }
            };

    /**
     * Finishes the current lock screen if there is one; with none, it ends the whole process with
     * exit status -1.
     */
    public static void finishActivity() {
        if (activeInstance != null) {
            activeInstance.finish();
        } else {
            System.exit(-1);
        }
    }

    private AdSize buildAdSize() {
        Rect bounds = null;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            WindowMetrics windowMetrics = getWindowManager().getCurrentWindowMetrics();
            bounds = windowMetrics.getBounds();
        } else {
            bounds = new Rect();
            getWindowManager().getDefaultDisplay().getRectSize(bounds);
        }

        // Container width in pixels, which is 0 until it has been measured.
        float adWidth = adContainer.getWidth();
        // Before the container is measured its width is 0, so the window width is used instead.
        if (adWidth == 0) {
            adWidth = bounds.width();
        }

        float density = getResources().getDisplayMetrics().density;
        // The adaptive banner API takes dp; for example, 1080 px at density 3.0 gives 360 dp.
        int adWidthDp = (int) (adWidth / density);

        // The SDK chooses the banner height for that width in the current orientation.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidthDp);
    }

    private void onAdContainerLaidOut() {

        if (requestedAd) {
            return;
        }

        requestedAd = true;
        loadAd();
    }

    private void loadAd() {

        adBanner.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");

        AdSize adSize = buildAdSize();
        adBanner.setAdSize(adSize);

        AdRequest adRequest = new AdRequest.Builder().build();
        adBanner.loadAd(adRequest);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared so finishActivity no longer reaches this instance once it is destroyed.
        activeInstance = null;
        if (adBanner != null) {
            adBanner.destroy();
        }
        // Reporting, removal and release share one try, so an exception in any step is logged and
        // skips the steps after it.
        try {
            // Zero unlocks means the screen went away without a correct passcode, so it is
            // reported as paused.
            if (unlockCount == 0) {
                MyApplication.lockScreenPaused();
            } else {
                MyApplication.lockScreenUnlocked();
            }
            // The overlay is not part of the activity's window, so it must be removed here or it
            // would outlive the activity.
            mWindowManager.removeView(windowView);
            windowView.removeAllViews();
            if (mp1 != null) {
                // A sound still playing after an unlock is released once it has finished.
                if (mp1.isPlaying()) {
                    mp1.setOnCompletionListener(MediaPlayer::release);
                } else {
                    mp1.release();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back is not passed to the superclass, so it gets no default handling here.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    protected void onPause() {
        super.onPause();
        MyApplication.lockScreenPaused();
        // The clock stops while the screen is hidden and starts again in onResume.
        mAdapter.stopClock();
        // Unless the listener service allows leaving, the task is moved straight back to the
        // front, so switching away from the lock screen does not stick.
        if (!LockNotificationListening.allowLeaveLockScreen) {
            ActivityManager activityManager = (ActivityManager) getApplicationContext()
                    .getSystemService(Context.ACTIVITY_SERVICE);
            activityManager.moveTaskToFront(getTaskId(), 0);
        }
        if (adBanner != null) {
            adBanner.pause();
        }
    }

    @Override
    protected void onResume() {
        // MyApplication is told about the resume before super.onResume runs.
        MyApplication.lockScreenResumed();
        mAdapter.startClock();
        if (adBanner != null) {
            adBanner.resume();
        }
        super.onResume();
    }
}
