package utils;

import android.content.Context;
import android.widget.Toast;

/** A short message to the user. */
public final class CallStateReset {
    private CallStateReset() {
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
