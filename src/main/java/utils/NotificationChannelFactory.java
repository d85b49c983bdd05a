package utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

/**
 * Receivers registered at run time, with the export flag that API 33 asks for, and the worker
 * call's ongoing notification channel.
 */
public final class NotificationChannelFactory {
    private NotificationChannelFactory() {
    }

    public static void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_EXPORTED);
    }

    public static NotificationChannel createChannel() {
        return new NotificationChannel("worker_call_ongoing_channel", "Worker calls", NotificationManager.IMPORTANCE_LOW);
    }

    /** Silent: the notification is rebuilt every second. */
    public static void configureChannel(NotificationChannel channel) {
        channel.setDescription("The worker call in progress, with its timer");
        channel.enableVibration(false);
        channel.setSound(null, null);
    }
}
