/*
 * Base of the app's JSON requests: each subclass passes method, URL and optional body here, and
 * getHeaders adds the same two headers to every call. The public constructor reads the token from
 * a new ApiClient when the request is built, so a token stored later is not picked up by it. The
 * protected constructor takes the token exactly as the caller gives it.
 */
package handlers;

import android.content.Context;

import api.ApiClient;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/** A JSON request to the app's API with the stored bearer token and the app's code-key. */
public class AuthorizedRequest extends JsonObjectRequest {
    private final String token;
    private final String codeKey;

    public AuthorizedRequest(Context context, int method, String url, JSONObject body,
                             Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        this(context, method, url, body, listener, errorListener, new ApiClient(context).getAuthToken());
    }

    /** The same with a token the caller gives. */
    protected AuthorizedRequest(Context context, int method, String url, JSONObject body,
                                Response.Listener<JSONObject> listener, Response.ErrorListener errorListener,
                                String token) {
        super(method, url, body, listener, errorListener);
        this.token = token;
        // The code-key header value is the app's package name.
        codeKey = context.getPackageName();
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + token);
        headers.put("code-key", codeKey);
        return headers;
    }
}
