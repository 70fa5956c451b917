/*
 * Shows the time, the date and a slide-to-unlock control, and keeps the time and date current
 * while updates are on. startUpdates registers a receiver for the system minute tick and fills
 * both fields at once, since the first tick can be up to a minute away. stopUpdates, or detaching
 * from the window, unregisters it.
 */
package lock.ui;

import velnelia.kittycatpasscodelockscreen.R;
import velnelia.kittycatpasscodelockscreen.pageradapter.Slide;

import clock.ClockUpdater;
import clock.TimeTickReceiver;

import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class TimeSlideView extends RelativeLayout {
    private Context context;
    private TextView dateView;
    private TimeTickReceiver timeTickReceiver;
    private TextView timeView;

    public TimeSlideView(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    /**
     * Only the time field gets the thin typeface; the slide label gets its text, white color and
     * size 20 here.
     */
    private void initViews() {
        addView(View.inflate(getContext(), R.layout.slider_view, null));
        Typeface createFromAsset = Typeface.createFromAsset(this.context.getAssets(), "HelveticaNeue-Thin.otf");
        this.timeView = findViewById(R.id.tvTime);
        this.dateView = findViewById(R.id.tvDate);
        Slide slide = findViewById(R.id.slide);
        slide.setText(this.context.getString(R.string.slide_unlock));
        slide.setTextColor(Color.WHITE);
        slide.setTextSize(20);
        this.timeView.setTypeface(createFromAsset);
    }

    public void stopUpdates() {
        if (this.timeTickReceiver != null) {
            getContext().unregisterReceiver(this.timeTickReceiver);
            // Clearing the field makes a second stop, or a detach after a stop, skip
            // unregistering, which would otherwise throw for a receiver no longer registered.
            this.timeTickReceiver = null;
        }
    }

    public void startUpdates() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.TIME_TICK");
        this.timeTickReceiver = new TimeTickReceiver(this.timeView, this.dateView);
        this.context.registerReceiver(this.timeTickReceiver, intentFilter);
        new ClockUpdater(this.timeView, this.dateView).update();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (this.timeTickReceiver != null) {
            getContext().unregisterReceiver(this.timeTickReceiver);
            this.timeTickReceiver = null;
        }
    }
}
