/*
 * A GET with no body through AuthorizedRequest, so it carries the bearer and code-key headers; the
 * caller gives the full URL and both listeners.
 */
package handlers;

import android.app.Activity;

import com.android.volley.Response;

import org.json.JSONObject;

/** GET mega5d/status with the stored bearer token. */
public class StatusRequest extends AuthorizedRequest {
    public StatusRequest(Activity activity, String url, Response.Listener<JSONObject> listener,
                         Response.ErrorListener errorListener) {
        super(activity, Method.GET, url, null, listener, errorListener);
    }
}
