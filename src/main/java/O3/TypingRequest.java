package O3;

import com.android.volley.Response;
import com.solvavo.solvavo.screens.WorkerChatActivity;

import handlers.AuthorizedRequest;

import org.json.JSONObject;

/** POST .../typing: whether the user is typing, with the stored bearer token. */
public final class TypingRequest extends AuthorizedRequest {
    public TypingRequest(WorkerChatActivity screen, String url, JSONObject body,
            Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(screen, Method.POST, url, body, listener, errorListener);
    }
}
