/*
 * Handles a broadcast that carries a package URI. When the URI names this app and the lock service
 * is enabled in preferences, it restarts the lock screen service, as a foreground service on API
 * 26 and up.
 */
package velnelia.kittycatpasscodelockscreen;

import prefs.LockPreferences;

import velnelia.kittycatpasscodelockscreen.service.LockScreenService;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.content.ContextCompat;

public class AppUpdateReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String data = intent.getData().toString();
        // Only this app's own update ("package:" and its id) gets past this check; anything else
        // returns early.
        if(!data.equals("package:" + context.getPackageName()))
        {
            return;
        }
        if(LockPreferences.isServiceEnabled(context))
        {
            try
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    ContextCompat.startForegroundService(context, new Intent(context, LockScreenService.class));
                }
                else
                {
                    context.startService(new Intent(context,LockScreenService.class));
                }
            }
            catch(IllegalStateException e)
            {
                e.printStackTrace();
            }
        }
    }
}
