package common;

import android.view.WindowManager;

public class CutoutHelper {
    /** Sets how the window is laid out around a display cutout (API 28 and later). */
    public static void setCutoutMode(WindowManager.LayoutParams params, int mode) {
        // This field exists only from API 28, so callers must check the SDK level first.
        params.layoutInDisplayCutoutMode = mode;
    }
}
