package callsupport;

import android.content.Context;
import android.content.SharedPreferences;

import voip.CallManager;

/**
 * The stored ring state of support calls ("call_state" preferences: the ringing call's id) and the
 * support call's state: a call is marked ringing, its ring state cleared, or everything reset when
 * the user handles a call from a notification.
 */
public final class CallStateReset {
    private static final String PREFS = "call_state";
    private static final String RINGING_CALL_ID = "ringing_call_id";

    private CallStateReset() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The call rings: its id is stored and the support call is ringing. */
    public static void markRinging(Context context, String callId) {
        prefs(context).edit().putString(RINGING_CALL_ID, callId).apply();
        CallManager.getInstance().setState(1);
    }

    /** The ring state of that call (or of any call, for a null id) is cleared. */
    public static void resetCall(Context context, String callId) {
        String ringing = prefs(context).getString(RINGING_CALL_ID, null);
        if (callId == null || callId.equals(ringing)) {
            clearRingState(context);
        }
    }

    public static void clearRingState(Context context) {
        prefs(context).edit().remove(RINGING_CALL_ID).apply();
    }

    /** A call was handled (declined, rejected or accepted): no call rings or runs any more. */
    public static void reset(Context context) {
        prefs(context).edit().clear().apply();
        CallManager.getInstance().setState(0);
    }
}
