/*
 * Serves the call history screen in two roles. As insets listener it leaves the padding to
 * CallbackListener.padToSystemBars. As Volley listener it rebuilds the screen's calls list from
 * the response and switches the loading and empty views. Success and failure both hide the loading
 * indicator; failure shows the empty view and only logs the error.
 */
package handlers;

import android.util.Log;
import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import callbacks.CallbackListener;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.solvavo.solvavo.screens.CallHistoryActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The call history screen's root padded clear of the system bars, and its history request's answer
 * ({"data": [call, ...]}): the calls fill the list, or the empty view shows.
 */
public final class CallHistoryListener implements OnApplyWindowInsetsListener, Response.Listener<JSONObject>,
        Response.ErrorListener {
    private final CallHistoryActivity screen;

    public CallHistoryListener(CallHistoryActivity screen) {
        this.screen = screen;
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
        return CallbackListener.padToSystemBars(v, insets);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onResponse(JSONObject response) {
        JSONArray rows = response.optJSONArray("data");
        // Clearing first makes a repeated request replace the list rather than append; a missing
        // or non-array data field leaves it empty, so the empty view shows.
        screen.calls.clear();
        for (int i = 0; rows != null && i < rows.length(); i++) {
            screen.calls.add(rows.optJSONObject(i));
        }
        // The adapter must be told of the change for the list to redraw with the new rows.
        screen.historyAdapter.notifyDataSetChanged();
        screen.loadingIndicator.setVisibility(View.GONE);
        screen.emptyView.setVisibility(screen.calls.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Log.w("CallHistoryActivity", "Call history request failed: " + error);
        screen.loadingIndicator.setVisibility(View.GONE);
        screen.emptyView.setVisibility(View.VISIBLE);
    }
}
