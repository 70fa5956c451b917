/*
 * Walks the user through granting notification listener access, in two passes through this
 * activity. A plain start wires a button that opens the system listener settings and registers a
 * ContentObserver on the secure enabled_notification_listeners setting. When that setting changes
 * and now contains this package, the observer records the grant in PermissionPreference and
 * relaunches this screen's own intent with the granted extra. The relaunched instance sees the
 * extra in onCreate and, after 450 ms, moves on to LockSettingPreference. onDestroy unregisters
 * the observer and cancels the pending move.
 */
package velnelia.kittycatpasscodelockscreen;

import android.app.TaskStackBuilder;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

public class PermissionScreen2 extends AppCompatActivity {
    private Handler handler;
    private SharedPreferences prefs;
    private ContentResolver resolver;
    /**
     * Secure setting that lists the enabled listeners; the observer fires when any app's entry
     * changes, not only this app's.
     */
    private final Uri notificationListenersUri =
            Settings.Secure.getUriFor("enabled_notification_listeners");

    private final ContentObserver listenerObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            Log.d("SecondPermissionScreen", selfChange + "");

            // The change may be another app's listener being added or removed, so the list is read
            // again instead of trusting the callback.
            if (isNotificationListenerEnabled()) {
                SharedPreferences.Editor editor = prefs.edit();

                editor.putBoolean(Constant.notificationPermissionKey, true);
                editor.apply();

                // Reuses the intent that started this screen, so its existing extras are kept; the
                // added flag sends the relaunched instance down the early-exit path in onCreate.
                Intent intent = getIntent();
                intent.putExtra(Constant.permissionGrantedExtra, true);

                // Starts the intent together with any parent activities the manifest declares for
                // this screen.
                TaskStackBuilder.create(PermissionScreen2.this)
                        .addNextIntentWithParentStack(intent)
                        .startActivities();

            }
        }
    };

    private boolean isNotificationListenerEnabled() {
        String flat = Settings.Secure.getString(getContentResolver(),
                "enabled_notification_listeners");
        final String packageName = getPackageName();
        // Substring test for the package name in the setting's list of component names; a null
        // setting means no listener is enabled, which gives false.
        return (flat != null && flat.contains(packageName));
    }


    private void openLockSettings() {
        Intent lockSettingIntent = new Intent(this, LockSettingPreference.class);
        startActivity(lockSettingIntent);

        // Must follow startActivity directly so the slide animations replace the default
        // transition.
        overridePendingTransition(R.anim.screen_slide_in, R.anim.screen_slide_out);
        finish();
    }

    private void openNotificationSettings(View view) {
        Intent newIntent;
        // Both branches use the same action; below API 22 the string is written out because the
        // SDK constant is not available there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            newIntent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
        } else {
            newIntent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
        }
        newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // NO_HISTORY keeps the settings screen out of the back stack once the user leaves it.
        newIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(newIntent);
    }

    Runnable finishRunnable = () -> openLockSettings();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.permission_view2);

        // Only the observer's relaunch sets this flag; a plain start has no such extra and falls
        // through to the setup below.
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.getBoolean(Constant.permissionGrantedExtra, false)) {
            handler = new Handler();
            handler.postDelayed(finishRunnable, 450);
            // The early return leaves resolver unset, so onDestroy skips unregistering an observer
            // that was never registered.
            return;
        }

        prefs = getSharedPreferences("PermissionPreference", MODE_PRIVATE);

        Button getStartedBtn = findViewById(R.id.getStartedBtn2);
        getStartedBtn.setOnClickListener((View v) -> openNotificationSettings(v));
        resolver = getContentResolver();
        // notifyForDescendants is false, so only this exact setting URI triggers onChange.
        resolver.registerContentObserver(notificationListenersUri, false,
                listenerObserver);
    }

    @Override
    protected void onDestroy() {
        if (resolver != null && listenerObserver != null)
            resolver.unregisterContentObserver(listenerObserver);

        if (handler != null) {
            handler.removeCallbacks(finishRunnable);
        }

        super.onDestroy();
    }
}
