package O3;

import com.android.volley.Response;
import com.solvavo.solvavo.screens.WorkerIncomingCallActivity;

import handlers.AuthorizedRequest;

import org.json.JSONObject;

/** POST .../calls/{id}/respond with the answer to a ringing call, with the stored bearer token. */
public final class AcceptRequest extends AuthorizedRequest {
    public AcceptRequest(WorkerIncomingCallActivity screen, String url, JSONObject body,
            Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(screen, Method.POST, url, body, listener, errorListener);
    }
}
