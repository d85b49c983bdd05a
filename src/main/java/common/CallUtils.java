package common;

import android.util.Log;

/** Small shared helpers. */
public final class CallUtils {
    private CallUtils() {
    }

    /** prefix + number + suffix, e.g. concat(2, "page=", "&n=20") gives "page=2&n=20". */
    public static String concat(int number, String prefix, String suffix) {
        return prefix + number + suffix;
    }

    /** Logs prefix + the exception's message under tag, with the throwable's stack. */
    public static void logException(Exception e, StringBuilder prefix, String tag, Exception throwable) {
        Log.e(tag, prefix.append(e.getMessage()).toString(), throwable);
    }
}
