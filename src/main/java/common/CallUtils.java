package common;

import android.util.Log;
import android.widget.EditText;

/** Small shared helpers. */
public final class CallUtils {
    private CallUtils() {
    }

    /** Logs prefix + the exception's message under tag, with the throwable's stack. */
    public static void logException(Exception e, StringBuilder prefix, String tag, Exception throwable) {
        Log.e(tag, prefix.append(e.getMessage()).toString(), throwable);
    }

    /** s from start, less its last n characters: dropLast(1, 0, "api/") gives "api". */
    public static String dropLast(int n, int start, String s) {
        return s.substring(start, s.length() - n);
    }

    /** The field's text, trimmed; never null. */
    public static String readText(EditText field) {
        return field.getText() == null ? "" : field.getText().toString().trim();
    }

    /** The name of a call state of voip.ActiveCallManager or voip.CallManager, for the logs. */
    public static String stateName(int state) {
        switch (state) {
            case 0:
                return "IDLE";
            case 1:
                return "RINGING";
            case 2:
                return "CALLING";
            case 3:
                return "IN_CALL";
            case 4:
                return "CONNECTING";
            case 5:
                return "CONNECTED";
            case 6:
                return "ENDING";
            case 7:
                return "ENDED";
            case 8:
                return "FAILED";
            default:
                return "STATE_" + state;
        }
    }
}
