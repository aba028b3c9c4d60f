package app.common.util.log;

import android.util.Log;

/**
 * A debug-log helper: writes the message under the tag to the Android log.
 */
public final class StringConcatHelper {
    private StringConcatHelper() {
    }

    /**
     * Logs the message at debug level; a null message (such as an exception's missing message) is
     * written as "null".
     */
    public static void log(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }
}
