package clock;

import android.text.format.DateFormat;
import android.widget.TextView;

import java.util.Date;

/**
 * Writes the current time and date into the lock screen's clock views.
 */
public class ClockUpdater {
    private final TextView timeView;
    private final TextView dateView;

    public ClockUpdater(TextView timeView, TextView dateView) {
        this.timeView = timeView;
        this.dateView = dateView;
    }

    public void update() {
        Date now = new Date();
        // The time follows the device's 12- or 24-hour setting, while the date always uses this
        // fixed day-and-month pattern.
        timeView.setText(DateFormat.getTimeFormat(timeView.getContext()).format(now));
        dateView.setText(DateFormat.format("EEEE, d MMMM", now));
    }
}
