package notifications;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * The incoming worker-call notification of a call (tag "worker_call", the call id's hash as its
 * id) and the missed-call timeout posted for it on the main looper with the call id as token.
 */
public final class CallNotificationHelper {
    public static final String TAG = "worker_call";
    private static final Handler TIMEOUTS = new Handler(Looper.getMainLooper());

    private CallNotificationHelper() {
    }

    public static void dismissNotification(Context context, String callId) {
        if (callId == null) {
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(TAG, callId.hashCode());
        }
    }

    public static void cancelTimeout(Context context, String callId) {
        if (callId != null) {
            TIMEOUTS.removeCallbacksAndMessages(callId);
        }
    }
}
