package screenhelpers;

import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/** Logs a failed draw-status (3) or user-info (4) request of My tickets; the screen keeps its values. */
public final class ErrorResponseListener implements Response.ErrorListener {
    private final int selector;

    public ErrorResponseListener(int selector) {
        this.selector = selector;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Log.w("Mega5dMyTicketsActivity", (selector == 3 ? "Draw status" : "User info") + " request failed: " + error);
    }
}
