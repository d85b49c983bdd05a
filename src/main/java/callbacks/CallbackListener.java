package callbacks;

import android.util.Log;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONObject;

/**
 * Listener shared by several screens and receivers; the selector tells which job it runs. 26 and
 * 29 pad a screen's root clear of the system bars; 27 (user-info) and 28 (draw status) log a failed
 * request, the screen keeping what it showed. 10/11 (support-call hang-up), 14/15 (worker call
 * end) and 16/17 (worker call rejection) log the answer of a request sent from a notification.
 */
public final class CallbackListener implements OnApplyWindowInsetsListener, Response.Listener<JSONObject>,
        Response.ErrorListener {
    private final int selector;

    public CallbackListener(int selector) {
        this.selector = selector;
    }

    /** Pads the view clear of the system bars: the insets job of several screens' listeners. */
    public static WindowInsetsCompat padToSystemBars(View v, WindowInsetsCompat insets) {
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        return insets;
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
        return padToSystemBars(v, insets);
    }

    private String what() {
        switch (selector) {
            case 27:
                return "User info";
            case 28:
                return "Draw status";
            case 10:
            case 11:
                return "Call hang-up";
            case 14:
            case 15:
                return "Worker call end";
            default:
                return "Worker call rejection";
        }
    }

    @Override
    public void onResponse(JSONObject response) {
        Log.d("CallbackListener", what() + " sent");
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Log.w(selector >= 26 ? "Mega5d" : "CallbackListener", what() + " request failed: " + error);
    }
}
