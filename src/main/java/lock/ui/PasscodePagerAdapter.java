/*
 * Supplies a ViewPager with a single page, a passcode pad built without a listener, created once
 * and added to or removed from the pager as it asks.
 */
package lock.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;

public class PasscodePagerAdapter extends PagerAdapter {
    private final ArrayList<View> pages;

    public PasscodePagerAdapter(Context context) {
        this.pages = new ArrayList<>();
        this.pages.add(new PasscodeView(context));
    }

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

    /**
     * The object returned by instantiateItem is the view itself, so identity is the match test.
     */
    @Override
    public boolean isViewFromObject(View view, Object obj) {
        return view == obj;
    }
}
