package utils;

import android.content.Context;
import android.widget.Toast;

/** A short message to the user. */
public final class ToastHelper {
    private ToastHelper() {
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
