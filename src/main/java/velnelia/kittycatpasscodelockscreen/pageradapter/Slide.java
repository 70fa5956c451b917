package velnelia.kittycatpasscodelockscreen.pageradapter;

import android.content.Context;
import android.util.AttributeSet;

import app.textview.ThemedTextView;

/**
 * The "slide to unlock" label on the lock screen's clock page.
 */
public class Slide extends ThemedTextView {
    /**
     * Layout inflation needs this two-argument constructor.
     */
    public Slide(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
