/*
 * A single constant holding the tag string for log messages.
 */
package logging;

public class LogTags {
    public static final String TAG = "PasscodeLockScreen";
}
