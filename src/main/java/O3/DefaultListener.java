package O3;

import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONObject;

/**
 * Logs the outcome of a chat request whose answer the screen doesn't need; the selector tells
 * which: 16/17 typing sent/failed, 18 reload failed, 19 history failed, 20/21 read sent/failed.
 */
public final class DefaultListener implements Response.Listener<JSONObject>, Response.ErrorListener {
    private final int selector;

    public DefaultListener(int selector) {
        this.selector = selector;
    }

    private String what() {
        switch (selector) {
            case 16:
            case 17:
                return "Typing status";
            case 18:
                return "Message reload";
            case 19:
                return "Message history";
            default:
                return "Read receipt";
        }
    }

    @Override
    public void onResponse(JSONObject response) {
        Log.d("WorkerChatActivity", what() + " sent");
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Log.w("WorkerChatActivity", what() + " request failed: " + error);
    }
}
