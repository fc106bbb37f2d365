/*
 * Logs debug messages to Android's log under one fixed tag.
 */
package pelronor;

import android.util.Log;

public class LogUtil {
    private static final String TAG = "pelronor";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }
}
