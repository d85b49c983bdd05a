package calls;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/** A JSON POST with the given bearer token and the app's code-key. */
public class AuthenticatedJsonRequest extends JsonObjectRequest {
    private final String token;
    private final String codeKey;

    public AuthenticatedJsonRequest(String url, JSONObject body, Response.Listener<JSONObject> listener,
                                    Response.ErrorListener errorListener, String token, Context context) {
        super(Method.POST, url, body, listener, errorListener);
        this.token = token;
        this.codeKey = context.getPackageName();
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + token);
        headers.put("code-key", codeKey);
        return headers;
    }
}
