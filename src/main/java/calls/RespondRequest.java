package calls;

import android.content.Context;

import api.ApiClient;

import com.android.volley.Response;

import org.json.JSONObject;

/** A JSON POST about a worker call with the stored session's token. */
public final class RespondRequest extends AuthenticatedJsonRequest {
    public RespondRequest(String url, JSONObject body, Response.Listener<JSONObject> listener,
                          Response.ErrorListener errorListener, ApiClient session, Context context) {
        super(url, body, listener, errorListener, session.getAuthToken(), context);
    }
}
