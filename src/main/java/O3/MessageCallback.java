package O3;

import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.solvavo.solvavo.screens.WorkerChatActivity;

import org.json.JSONObject;

/**
 * The answer to a message the screen sent, for the row "temp_<timestamp>" it showed at once; the
 * selector tells which: 0 upload and 2 text sent (the server's message, {"data": {...}}, takes the
 * row's place), 1 upload and 3 text failed (the row is marked failed).
 */
public final class MessageCallback implements Response.Listener<JSONObject>, Response.ErrorListener {
    private final WorkerChatActivity screen;
    private final String tempId;
    private final int selector;

    public MessageCallback(WorkerChatActivity screen, long timestamp, int selector) {
        this.screen = screen;
        this.tempId = "temp_" + timestamp;
        this.selector = selector;
    }

    @Override
    public void onResponse(JSONObject response) {
        JSONObject message = response.optJSONObject("data");
        int row = screen.messageAdapter.indexOf(tempId);
        // The row may already have been replaced by the channel's copy of the message.
        if (message != null && row >= 0) {
            screen.messages.set(row, message);
            screen.messageAdapter.notifyItemChanged(row);
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Log.w("WorkerChatActivity", (selector == 1 ? "Upload" : "Send") + " failed: " + error);
        int row = screen.messageAdapter.indexOf(tempId);
        if (row >= 0) {
            try {
                screen.messages.get(row).put("status", "failed");
            } catch (Exception ignored) {
                // "status" is a plain string key.
            }
            screen.messageAdapter.notifyItemChanged(row);
        }
    }
}
