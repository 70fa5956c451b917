/*
 * Splash screen that gathers ad consent, loads an interstitial ad and then routes the user onward.
 * onCreate starts the consent request; once consent allows ads, the Mobile Ads SDK is initialized
 * at most once and the interstitial is loaded. A five-second task switches to the plain next
 * button if no ad has arrived. Tapping next either shows the loaded ad, whose dismissal does the
 * routing, or routes directly: to PermissionScreen1 while overlay permission is missing, else to
 * PermissionScreen2 while notification access is missing, else to LockSettingPreference. Grants
 * recorded in PermissionPreference let a step be skipped without asking the system again.
 */
package velnelia.kittycatpasscodelockscreen;

import common.CutoutHelper;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

import logging.LogTags;

import pl.droidsonroids.gif.GifImageView;

public class Splash extends AppCompatActivity {
    private SharedPreferences prefs;
    private Handler handler;
    private ConsentInformation consentInformation;
    private InterstitialAd interstitialAd;
    ImageView nextButton;
    GifImageView mainImage;
    /**
     * Both the immediate check in requestConsent and the consent form callback can call
     * initializeAds; getAndSet lets only the first call through.
     */
    private final AtomicBoolean adsInitialized = new AtomicBoolean(false);

    /**
     * A static runnable with a weak reference, so the five-second post does not keep a finished
     * activity in memory.
     */
    private ShowNextButtonTask showNextButtonTask;

    private static void logConsentError(FormError error) {
        Log.w(LogTags.TAG,
                String.format("%s: %s", error.getErrorCode(), error.getMessage()));
    }

    private void requestConsent() {
        ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                .setTagForUnderAgeOfConsent(false)
                .build();

        consentInformation = UserMessagingPlatform.getConsentInformation(this);
        // Asynchronous update; on success the consent form is loaded and shown if required, and on
        // failure the error is only logged.
        consentInformation.requestConsentInfoUpdate(this,
                params,
                this::loadConsentForm,
                error -> logConsentError(error));


        // Also checked at once, so consent stored on an earlier run starts ads without waiting for
        // the update.
        if (consentInformation.canRequestAds()) {
            initializeAds();
        }
    }

    private boolean needsNotificationAccess() {
        return !isNotificationListenerEnabled();
    }

    private boolean needsOverlayPermission() {
        // From API 23 overlay permission is granted at runtime and must be checked; below that it
        // is granted at install, so the grant is recorded and false is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return !Settings.canDrawOverlays(this);
        } else {
            SharedPreferences.Editor currentValue = prefs.edit();

            currentValue.putBoolean(Constant.overlayPermissionKey, true);
            currentValue.apply();
            return false;
        }
    }

    private void loadInterstitialAd() {

        // The result arrives through the callback; until then interstitialAd stays null and a tap
        // on next routes directly.
        InterstitialAd.load(
                this,
                "YOUR_INTERSTITIAL_AD_UNIT_ID",
                new AdRequest.Builder().build(),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        Log.i("TAG", loadAdError.getMessage());
                        interstitialAd = null;
                        // Either outcome replaces the loading image with the next button; the ad
                        // variant of the button is used only when an ad is ready.
                        nextButton.setBackgroundResource(R.drawable.next_btn);
                        mainImage.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        interstitialAd = ad;
                        Log.i("TAG", "onAdLoaded");
                        nextButton.setBackgroundResource(R.drawable.next_btn_ad);
                        mainImage.setVisibility(View.INVISIBLE);

                        interstitialAd.setFullScreenContentCallback(
                                new FullScreenContentCallback() {
                                    @Override
                                    public void onAdDismissedFullScreenContent() {
                                        Log.d("TAG", "The ad was dismissed.");
                                        // Routing waits until the ad is closed and follows the
                                        // same order as onNextClicked: overlay first, then
                                        // notification access, then settings.
                                        interstitialAd = null;

                                        Intent intent;
                                        // The stored flag is tested first, so
                                        // needsOverlayPermission, which can write prefs, runs only
                                        // when no grant is recorded.
                                        if (!prefs.getBoolean(Constant.overlayPermissionKey, false) && needsOverlayPermission()) {
                                            intent = new Intent(getApplicationContext(), PermissionScreen1.class);
                                        } else if (!prefs.getBoolean(Constant.notificationPermissionKey, false) && needsNotificationAccess()) {
                                            intent = new Intent(getApplicationContext(), PermissionScreen2.class);
                                        } else {
                                            intent = new Intent(getApplicationContext(), LockSettingPreference.class);
                                        }

                                        startActivity(intent);
                                        overridePendingTransition(R.anim.screen_slide_in, R.anim.screen_slide_out);
                                        finish();

                                    }

                                    @Override
                                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                                        // Cleared so a later tap routes directly instead of trying
                                        // this ad again.
                                        interstitialAd = null;
                                        Log.d("TAG", "The ad failed to show.");
                                    }

                                    @Override
                                    public void onAdShowedFullScreenContent() {
                                        // An interstitial can be shown only once, so the reference
                                        // is dropped as soon as it appears; routing still waits
                                        // for dismissal.
                                        interstitialAd = null;
                                        Log.d("TAG", "The ad was shown.");
                                    }
                                });
                    }
                });

    }

    private void initializeAds() {
        if (adsInitialized.getAndSet(true)) {
            return;
        }

        MobileAds.initialize(this);

        loadInterstitialAd();

    }

    private boolean isNotificationListenerEnabled() {
        String flat = Settings.Secure.getString(getContentResolver(),
                "enabled_notification_listeners");
        final String packageName = getPackageName();
        return (flat != null && flat.contains(packageName));
    }

    private void onNextClicked(View view) {
        // No ad is ready, so the user is routed straight away.
        if (interstitialAd == null) {
            Intent intent;
            if (!prefs.getBoolean(Constant.overlayPermissionKey, false) && needsOverlayPermission()) {
                intent = new Intent(getApplicationContext(), PermissionScreen1.class);
            } else if (prefs.getBoolean(Constant.notificationPermissionKey, false) || !needsNotificationAccess()) {
                intent = new Intent(getApplicationContext(), LockSettingPreference.class);
                startActivity(intent);
                overridePendingTransition(R.anim.screen_slide_in, R.anim.screen_slide_out);
                finish();

                return;
            } else {
                intent = new Intent(getApplicationContext(), PermissionScreen2.class);
            }

            startActivity(intent);
            overridePendingTransition(R.anim.screen_slide_in, R.anim.screen_slide_out);
            finish();

            return;
        } else {
            // Routing continues in the ad's onAdDismissedFullScreenContent.
            interstitialAd.show(Splash.this);
        }
    }

    private void onConsentFormDismissed(FormError error) {
        if (error != null) {
            Log.w(LogTags.TAG,
                    String.format("%s: %s", error.getErrorCode(), error.getMessage()));
        }

        // Checked again after the form closes, with or without an error, since the user's answer
        // may now allow ads.
        if (consentInformation.canRequestAds()) {
            initializeAds();
        }
    }

    private void loadConsentForm() {
        // Shows the form only when the consent state requires it; the callback runs either way.
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(this, this::onConsentFormDismissed);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_splash);

        requestConsent();

        getWindow().setNavigationBarColor(Splash.this.getResources().getColor(R.color.black));
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

            // From API 28 the window may extend into the display cutout on its short edges.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

            CutoutHelper.setCutoutMode(getWindow().getAttributes(),
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);

        }

        // The same preference file that PermissionScreen2 writes the notification grant into.
        prefs = getSharedPreferences("PermissionPreference", MODE_PRIVATE);

        handler = new Handler();
        showNextButtonTask = new ShowNextButtonTask(this);
        // Removed in onDestroy, so the task cannot run after the activity is gone.
        handler.postDelayed(showNextButtonTask, 5000);

        nextButton = findViewById(R.id.button_next);
        mainImage = findViewById(R.id.mainImageView);

        nextButton.setOnClickListener((View v) -> onNextClicked(v));
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(showNextButtonTask);

        super.onDestroy();
    }

    static class ShowNextButtonTask implements Runnable {
        private final WeakReference<Splash> activityRef;

        ShowNextButtonTask(Splash activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void run() {
            Splash activity = activityRef.get();

            // The activity may already have been garbage collected, leaving nothing to update.
            if (activity == null) {
                return;
            }

            // No UI work on an activity that is closing.
            if (activity.isFinishing()) {
                return;
            }

            // If an ad has loaded, onAdLoaded has already set the button, so it is left alone.
            if (activity.interstitialAd == null) {
                activity.nextButton.setBackgroundResource(R.drawable.next_btn);
                activity.mainImage.setVisibility(View.INVISIBLE);
            }
        }
    }
}
