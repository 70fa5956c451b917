/*
 * First step of the permission flow: it asks for the draw-over-other-apps permission and moves on
 * to PermissionScreen2 once that is granted. On a normal start, it watches the overlay app-op.
 * When the op reports allowed, it stores the grant in the PermissionPreference file and restarts
 * its own intent with EXTRA_PERMISSION_GRANTED. That relaunched instance skips the button setup
 * and opens the next screen after a short delay. onDestroy stops the watcher and removes any
 * pending navigation.
 */
package velnelia.kittycatpasscodelockscreen;

import android.app.AppOpsManager;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

public class PermissionScreen1 extends AppCompatActivity
{

    private SharedPreferences prefs;
    private AppOpsManager appOpsManager;
    /**
     * Runs on changes to the watched op for this package. It rechecks the mode itself rather than
     * using the callback's arguments, and stops watching on the first allowed result so later
     * changes don't relaunch again.
     */
    private AppOpsManager.OnOpChangedListener opChangedListener = new AppOpsManager.OnOpChangedListener() {
        @Override
        public void onOpChanged(String op, String packageName) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                try
                {
                    int mode = appOpsManager.checkOp(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW,
                            android.os.Process.myUid(), getApplicationContext().getPackageName());
                    if (mode == AppOpsManager.MODE_ALLOWED)
                    {
                        appOpsManager.stopWatchingMode(this);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean(Constant.overlayPermissionKey, true);
                        editor.apply();
                        Intent returnIntent = getIntent();
                        returnIntent.putExtra(Constant.EXTRA_PERMISSION_GRANTED, true);
                        TaskStackBuilder.create(PermissionScreen1.this)
                                .addNextIntentWithParentStack(returnIntent)
                                .startActivities();
                    }
                }
                catch (RuntimeException e)
                {
                    Log.d("FirstPermissionScreen", e.toString());
                }
            }
        }
    };


    private Handler  handler;
    /**
     * Kept in a field so that onDestroy can remove this same instance from the handler.
     */
    Runnable navigateRunnable =this::goToNextScreen;

    private void goToNextScreen() {
        Intent intent = new Intent(PermissionScreen1.this,
                PermissionScreen2.class);
        startActivity(intent);
        // The slide animations replace the default transition, and finish takes this screen off
        // the back stack.
        overridePendingTransition(R.anim.screen_slide_in, R.anim.screen_slide_out);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.permission_view1);
        // Restarted after the permission was granted: move on to the next screen
        Bundle bundle = getIntent().getExtras();
        if(bundle!=null && bundle.getBoolean(Constant.EXTRA_PERMISSION_GRANTED, false)) {
            handler = new Handler();
            // Waits 450 ms before navigating. prefs, appOpsManager and the watcher are never set
            // up on this path, so onDestroy skips the watcher cleanup.
            handler.postDelayed(navigateRunnable, 450);
        }else{
            prefs = getSharedPreferences("PermissionPreference", Context.MODE_PRIVATE);

            Button btn = findViewById(R.id.getStartedBtn);
            appOpsManager = (AppOpsManager) getSystemService(APP_OPS_SERVICE);
            // The overlay op constant is only available from API 23.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                appOpsManager.startWatchingMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, getPackageName(), opChangedListener);
            btn.setOnClickListener(this::openOverlaySettings);
        }

    }

    private void openOverlaySettings(View view){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The grant is detected by the app-op watcher, not by any result returned to this
            // activity.
            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(intent);

        }
    }

    @Override
    public void onDestroy() {
        // Nulling both fields makes a repeated call do nothing.
        if(opChangedListener!=null && appOpsManager!=null) {
            appOpsManager.stopWatchingMode(opChangedListener);
            opChangedListener = null;
            appOpsManager = null;
        }
        if(handler!=null) {
            handler.removeCallbacks(navigateRunnable);
        }
        super.onDestroy();
    }
}
