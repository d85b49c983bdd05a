package livedraw;

import android.util.Log;
import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import callbacks.CallbackListener;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralrovik.spin.Mega5DSpinnerView;

import java.util.Arrays;

/**
 * Listener of the live draw; the selector tells which job it runs: the spinner's result (0) is
 * logged, the root (1) is padded clear of the system bars, a failed tickets request (2) is logged.
 */
public final class IndexedListener implements Mega5DSpinnerView.OnResultListener, OnApplyWindowInsetsListener,
        Response.ErrorListener {
    private final int selector;

    public IndexedListener(int selector) {
        this.selector = selector;
    }

    @Override
    public void onResult(int[] digits) {
        Log.i("Mega5DLive", "Spinner result " + Arrays.toString(digits));
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
        return CallbackListener.padToSystemBars(v, insets);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Log.w("Mega5DLive", "Tickets request failed (" + selector + "): " + error);
    }
}
