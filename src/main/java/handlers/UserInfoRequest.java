package handlers;

import android.app.Activity;

import api.ApiClient;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/** GET user-info with the stored bearer token. */
public class UserInfoRequest extends JsonObjectRequest {
    private final String token;

    public UserInfoRequest(Activity activity, String url, Response.Listener<JSONObject> listener,
                           Response.ErrorListener errorListener) {
        super(Method.GET, url, null, listener, errorListener);
        token = new ApiClient(activity).getAuthToken();
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + token);
        return headers;
    }
}
