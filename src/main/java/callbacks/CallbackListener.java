package callbacks;

import android.util.Log;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * Listener shared by the Mega 5D screens; the selector tells which job it runs. 26 and 29 pad a
 * screen's root clear of the system bars; 27 (user-info) and 28 (draw status) log a failed request,
 * the screen keeping what it showed.
 */
public final class CallbackListener implements OnApplyWindowInsetsListener, Response.ErrorListener {
    private final int selector;

    public CallbackListener(int selector) {
        this.selector = selector;
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        return insets;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Log.w("Mega5d", (selector == 27 ? "User info" : "Draw status") + " request failed: " + error);
    }
}
