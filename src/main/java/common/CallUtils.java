package common;

import android.util.Log;

/** Small shared helpers. */
public final class CallUtils {
    private CallUtils() {
    }

    /** Logs prefix + the exception's message under tag, with the throwable's stack. */
    public static void logException(Exception e, StringBuilder prefix, String tag, Exception throwable) {
        Log.e(tag, prefix.append(e.getMessage()).toString(), throwable);
    }
}
