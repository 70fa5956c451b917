/*
 * Copies the line height from the view's text appearance style onto the view itself, when the
 * theme's line-height attribute is true or unset. At construction the theme overlay wraps the
 * context. applyThemeAttributes then resolves the text appearance from the view's attributes, its
 * default style and the theme, and skips it when the view sets its own line height.
 * setTextAppearance repeats this for appearances set later. Both paths end in applyLineHeight,
 * which reads the dimension through findFirstDefinedAttr.
 */
package app.textview;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.google.android.material.R;
import com.google.android.material.resources.MaterialAttributes;
import com.google.android.material.resources.MaterialResources;
import com.google.android.material.theme.overlay.MaterialThemeOverlay;

/**
 * A TextView that applies the line height defined in its text appearance
 * when the theme enables it.
 */
public class ThemedTextView extends AppCompatTextView {

    public ThemedTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public ThemedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        // The context is wrapped before super, so getContext in applyThemeAttributes already
        // returns the overlaid theme.
        super(MaterialThemeOverlay.wrap(context, attrs, defStyleAttr, 0), attrs, defStyleAttr);
        applyThemeAttributes(attrs, defStyleAttr, 0);
    }

    @Override
    public void setTextAppearance(Context context, int resid) {
        super.setTextAppearance(context, resid);
        // The check uses the passed context, so the caller's theme decides whether the line height
        // is copied.
        if (isLineHeightEnabled(context)) {
            Resources.Theme theme = context.getTheme();
            applyLineHeight(theme, resid);
        }
    }

    private void applyThemeAttributes(AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        Context context = getContext();
        if (!isLineHeightEnabled(context)) {
            return;
        }

        Resources.Theme theme = context.getTheme();

        // An explicit line height on the view wins; the text appearance's line height is then left
        // alone.
        if (hasLineHeightAttributes(context, theme, attrs, defStyleAttr, defStyleRes)) {
            return;
        }

        int textAppearanceId = resolveStyleResId(theme, attrs, defStyleAttr, defStyleRes);
        // -1 is the default given in resolveStyleResId and means no text appearance was found in
        // the attributes, the default style or the theme.
        if (textAppearanceId != -1) {
            applyLineHeight(theme, textAppearanceId);
        }
    }

    private void applyLineHeight(Resources.Theme theme, int textAppearanceId) {
        // The platform and library lineHeight attributes are read from the appearance style
        // resource itself, not from the view's attributes.
        TypedArray array = theme.obtainStyledAttributes(textAppearanceId, R.styleable.MaterialTextAppearance);
        int lineHeightPx = findFirstDefinedAttr(
                getContext(),
                array,
                R.styleable.MaterialTextAppearance_android_lineHeight,
                R.styleable.MaterialTextAppearance_lineHeight);
        array.recycle();
        // A negative result, such as the -1 default, leaves the current line height untouched. A
        // value of 0 is still applied.
        if (lineHeightPx >= 0) {
            setLineHeight(lineHeightPx);
        }
    }


    private static boolean isLineHeightEnabled(Context context) {
        // This defaults to true, so a theme that doesn't define the attribute still gets the line
        // height applied.
        return MaterialAttributes.resolveBoolean(context, R.attr.textAppearanceLineHeightEnabled, true);
    }

    private static int resolveStyleResId(Resources.Theme theme, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray array = theme.obtainStyledAttributes(attrs, R.styleable.MaterialTextView, defStyleAttr, defStyleRes);
        int textAppearanceId = array.getResourceId(R.styleable.MaterialTextView_android_textAppearance, -1);
        array.recycle();
        return textAppearanceId;
    }

    private static boolean hasLineHeightAttributes(Context context, Resources.Theme theme, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray array = theme.obtainStyledAttributes(attrs, R.styleable.MaterialTextView, defStyleAttr, defStyleRes);
        int lineHeightPx = findFirstDefinedAttr(
                context,
                array,
                R.styleable.MaterialTextView_android_lineHeight,
                R.styleable.MaterialTextView_lineHeight);
        array.recycle();
        // Any value other than -1 counts as set, so a line height of 0 on the view also blocks the
        // appearance's value.
        return lineHeightPx != -1;
    }

    private static int findFirstDefinedAttr(Context context, TypedArray typedArray, int... attrIds) {
        // Ids are tried in order, stopping at the first that gives a non-negative pixel size. For
        // example, if android:lineHeight gives 24, the second id is never read; if both are
        // absent, the result stays -1.
        int value = -1;
        for (int attrId : attrIds) {
            if (value >= 0) {
                break;
            }
            value = MaterialResources.getDimensionPixelSize(context, typedArray, attrId, -1);
        }
        return value;
    }
}
