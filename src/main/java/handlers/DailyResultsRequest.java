package handlers;

import android.app.Activity;

import com.android.volley.Response;

import org.json.JSONObject;

/** GET a page of mega5d/daily-results with the stored bearer token. */
public class DailyResultsRequest extends AuthorizedRequest {
    public DailyResultsRequest(Activity activity, String url, Response.Listener<JSONObject> listener,
                               Response.ErrorListener errorListener) {
        super(activity, Method.GET, url, null, listener, errorListener);
    }
}
