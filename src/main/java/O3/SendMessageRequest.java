package O3;

import com.android.volley.Response;
import com.solvavo.solvavo.screens.WorkerChatActivity;

import handlers.AuthorizedRequest;

import org.json.JSONObject;

/** POST a text message to the conversation, with the stored bearer token. */
public final class SendMessageRequest extends AuthorizedRequest {
    public SendMessageRequest(WorkerChatActivity screen, String url, JSONObject body,
            Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(screen, Method.POST, url, body, listener, errorListener);
    }
}
