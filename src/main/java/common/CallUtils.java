package common;

import android.widget.EditText;

/** Small shared helpers. */
public final class CallUtils {
    private CallUtils() {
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
