package data;

import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/** Logs a failed worker-state request (selector 2); the live draw asks again when it needs the digits. */
public final class DrawErrorListener implements Response.ErrorListener {
    private final String drawId;

    public DrawErrorListener(String drawId, int selector) {
        this.drawId = drawId;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Log.w("Mega5DLive", "Worker state failed for draw " + drawId + ": " + error);
    }
}
