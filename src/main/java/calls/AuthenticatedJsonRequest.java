package calls;

import android.content.Context;

import com.android.volley.Response;

import handlers.AuthorizedRequest;

import org.json.JSONObject;

/** A JSON POST with the given bearer token and the app's code-key. */
public class AuthenticatedJsonRequest extends AuthorizedRequest {
    public AuthenticatedJsonRequest(String url, JSONObject body, Response.Listener<JSONObject> listener,
                                    Response.ErrorListener errorListener, String token, Context context) {
        super(context, Method.POST, url, body, listener, errorListener, token);
    }
}
