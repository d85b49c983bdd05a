/*
 * A GET with no body through AuthorizedRequest, so the bearer and code-key headers are added; the
 * caller passes the full URL and both listeners.
 */
package handlers;

import android.app.Activity;

import com.android.volley.Response;

import org.json.JSONObject;

/** GET user-info with the stored bearer token. */
public class UserInfoRequest extends AuthorizedRequest {
    public UserInfoRequest(Activity activity, String url, Response.Listener<JSONObject> listener,
                           Response.ErrorListener errorListener) {
        super(activity, Method.GET, url, null, listener, errorListener);
    }
}
