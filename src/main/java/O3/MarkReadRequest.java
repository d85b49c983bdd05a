package O3;

import com.android.volley.Response;
import com.solvavo.solvavo.screens.WorkerChatActivity;

import handlers.AuthorizedRequest;

import org.json.JSONObject;

/** POST .../read: the conversation is marked read, with no body, with the stored bearer token. */
public final class MarkReadRequest extends AuthorizedRequest {
    public MarkReadRequest(WorkerChatActivity screen, String url, Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {
        super(screen, Method.POST, url, null, listener, errorListener);
    }
}
