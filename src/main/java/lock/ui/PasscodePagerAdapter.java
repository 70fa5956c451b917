package lock.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;

/**
 * Pager with a single page, a passcode pad built without a listener.
 */
public class PasscodePagerAdapter extends PagerAdapter {
    private final ArrayList pages;

    public PasscodePagerAdapter(Context context) {
        ArrayList arrayList = new ArrayList();
        this.pages = arrayList;
        arrayList.add(new PasscodeView(context));
    }

    @Override
    public void destroyItem(ViewGroup viewGroup, int i, Object obj) {
        // Assumes every page object is a RelativeLayout, which holds for the PasscodeView it
        // holds.
        viewGroup.removeView((RelativeLayout) obj);
    }

    @Override
    public int getCount() {
        return this.pages.size();
    }

    @Override
    public Object instantiateItem(ViewGroup viewGroup, int i) {
        View view = (View) this.pages.get(i);
        viewGroup.addView(view);
        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object obj) {
        // instantiateItem returns the view itself, so identity is the correct page match.
        return view == obj;
    }
}
