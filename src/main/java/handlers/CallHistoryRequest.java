package handlers;

import com.android.volley.Response;
import com.solvavo.solvavo.screens.CallHistoryActivity;

import org.json.JSONObject;

/** GET the user's call history with the stored bearer token. */
public final class CallHistoryRequest extends AuthorizedRequest {
    public CallHistoryRequest(CallHistoryActivity screen, String url, Response.Listener<JSONObject> listener,
                              Response.ErrorListener errorListener) {
        super(screen, Method.GET, url, null, listener, errorListener);
    }
}
