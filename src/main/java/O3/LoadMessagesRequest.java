/*
 * Builds an authorized GET with no body for the given url; the listener or the error listener
 * receives the JSON object answer.
 */
package O3;

import com.android.volley.Response;
import com.solvavo.solvavo.screens.WorkerChatActivity;

import handlers.AuthorizedRequest;

import org.json.JSONObject;

/** GET the conversation's messages, with the stored bearer token. */
public final class LoadMessagesRequest extends AuthorizedRequest {
    public LoadMessagesRequest(WorkerChatActivity screen, String url, Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {
        super(screen, Method.GET, url, null, listener, errorListener);
    }
}
