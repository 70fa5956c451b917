package velnelia.kittycatpasscodelockscreen;

public class Constant {
    /** True while the passcode pad unlocks the lock screen, false while it sets a new PIN. */
    public static boolean isLockScreen;
    /** Keys in "PermissionPreference" for the stored grants. */
    public static final String overlayPermissionKey = "overlayPermissionGranted";
    /**
     * When both keys are true, the splash screen skips both permission screens and goes straight
     * to settings.
     */
    public static final String notificationPermissionKey = "notificationPermissionGranted";
    /** Extras of a permission screen relaunched after its grant. */
    public static final String EXTRA_PERMISSION_GRANTED = "extraPermissionGranted";
    public static final String permissionGrantedExtra = "permissionGrantedExtra";
}
