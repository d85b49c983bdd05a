/*
 * Handles the answer to a ringing call's respond request, as set by the selector given at
 * construction. On success with selector 2, the call screen is started first with the caller's
 * details from the ring screen. Every other success, and every failure except with selector 3,
 * just finishes the ring screen. A failure with selector 3 keeps the screen open and clears its
 * answered flag.
 */
package O3;

import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.solvavo.solvavo.screens.WorkerCallActivity;
import com.solvavo.solvavo.screens.WorkerIncomingCallActivity;

import org.json.JSONObject;

/**
 * The answer to a ringing call's respond request; the selector tells which: 0 declined and 1 its
 * failure close the ring screen; 2 accepted opens the call screen for it; 3 a failed accept lets
 * the user try again.
 */
public final class ResponseListener implements Response.Listener<JSONObject>, Response.ErrorListener {
    private final WorkerIncomingCallActivity screen;
    private final int selector;

    public ResponseListener(WorkerIncomingCallActivity screen, int selector) {
        this.screen = screen;
        this.selector = selector;
    }

    @Override
    public void onResponse(JSONObject response) {
        if (selector == 2) {
            // The extras carry over the ring screen's call id, caller id, name and avatar, call
            // type, room id and API base.
            Intent call = new Intent(screen, WorkerCallActivity.class)
                    .putExtra("is_incoming", true)
                    .putExtra("call_id", screen.callId)
                    .putExtra("target_user_id", screen.fromUserId)
                    .putExtra("target_user_name", screen.fromUserName)
                    .putExtra("target_user_profile", screen.agentAvatar)
                    .putExtra("call_type", screen.callType)
                    .putExtra("chat_room_id", screen.roomId)
                    .putExtra("api_url_base", screen.apiBaseUrl);
            screen.startActivity(call);
        }
        // finish runs after startActivity, so the call screen is launched before the ring screen
        // closes.
        screen.finish();
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Log.w("WorkerIncomingCall", "Respond request failed: " + error);
        if (selector == 3) {
            Toast.makeText(screen, "Could not answer the call. Try again.", Toast.LENGTH_SHORT).show();
            screen.answered = false;
        } else {
            screen.finish();
        }
    }
}
