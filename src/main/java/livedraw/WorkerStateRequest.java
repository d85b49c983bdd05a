/*
 * Builds a GET request for the worker's live state. The URL and both listeners pass straight to
 * AuthorizedRequest, with no request body.
 */
package livedraw;

import android.app.Activity;

import com.android.volley.Response;

import handlers.AuthorizedRequest;

import org.json.JSONObject;

/** GET mega5d/live-state/worker with the stored bearer token. */
public class WorkerStateRequest extends AuthorizedRequest {
    public WorkerStateRequest(Activity activity, String url, Response.Listener<JSONObject> listener,
                              Response.ErrorListener errorListener) {
        super(activity, Method.GET, url, null, listener, errorListener);
    }
}
