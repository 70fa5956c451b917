/*
 * Supplies a ViewPager with two fixed pages, the passcode pad at position 0 and the
 * clock-and-slide view at position 1. Both are built once in the constructor and reused, and the
 * pager adds and removes those same views. The owner starts and stops the clock's minute updates
 * through this adapter.
 */
package lock.ui;

import passcode.PasscodeListener;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;

public class LockPagerAdapter extends PagerAdapter {
    private final ArrayList<View> pages;
    private final TimeSlideView slideView;

    public LockPagerAdapter(Context context, PasscodeListener passcodeListener) {
        this.slideView = new TimeSlideView(context);
        this.pages = new ArrayList<>();
        this.pages.add(new PasscodeView(context, passcodeListener));
        this.pages.add(this.slideView);
    }

    /**
     * The cast holds because both page types here extend RelativeLayout.
     */
    @Override
    public void destroyItem(ViewGroup viewGroup, int i, Object obj) {
        viewGroup.removeView((RelativeLayout) obj);
    }

    @Override
    public int getCount() {
        return this.pages.size();
    }

    @Override
    public Object instantiateItem(ViewGroup viewGroup, int i) {
        View view = this.pages.get(i);
        viewGroup.addView(view);
        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object obj) {
        return view == obj;
    }

    public void startClock() {
        this.slideView.startUpdates();
    }

    public void stopClock() {
        this.slideView.stopUpdates();
    }
}
