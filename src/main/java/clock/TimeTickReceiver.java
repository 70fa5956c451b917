/*
 * Receiver that rewrites the time and date views through one ClockUpdater built from them; with no
 * no-argument constructor, it can only be registered in code.
 */
package clock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

/**
 * Refreshes the clock views on each TIME_TICK.
 */
public class TimeTickReceiver extends BroadcastReceiver {
    private final ClockUpdater clockUpdater;

    public TimeTickReceiver(TextView timeView, TextView dateView) {
        clockUpdater = new ClockUpdater(timeView, dateView);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        clockUpdater.update();
    }
}
