package callsupport;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;

/** The notification channels of calls: found by id, created, and each setting applied. */
public final class ChannelConfigurator {
    public static final String INCOMING = "call_notification_channel_incoming";
    public static final String ONGOING = "call_notification_channel_ongoing_v2";
    public static final String MISSED = "missed_call_channel";

    private ChannelConfigurator() {
    }

    public static NotificationChannel findIncomingChannel(NotificationManager manager) {
        return manager.getNotificationChannel(INCOMING);
    }

    public static NotificationChannel findOngoingChannel(NotificationManager manager) {
        return manager.getNotificationChannel(ONGOING);
    }

    public static NotificationChannel findMissedChannel(NotificationManager manager) {
        return manager.getNotificationChannel(MISSED);
    }

    public static NotificationChannel createIncomingChannel() {
        return new NotificationChannel(INCOMING, "Incoming calls", NotificationManager.IMPORTANCE_HIGH);
    }

    public static NotificationChannel createOngoingChannel() {
        return new NotificationChannel(ONGOING, "Call", NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static NotificationChannel createMissedChannel() {
        return new NotificationChannel(MISSED, "Missed calls", NotificationManager.IMPORTANCE_DEFAULT);
    }

    /** The ringtone, as a ringtone. */
    public static void applySound(NotificationChannel channel) {
        channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build());
    }

    public static void applyVibration(NotificationChannel channel) {
        channel.enableVibration(true);
        channel.setVibrationPattern(new long[] {0, 1000, 1000});
    }

    public static void applyLights(NotificationChannel channel) {
        channel.enableLights(true);
        channel.setLightColor(Color.GREEN);
    }

    /** Rings through Do Not Disturb. */
    public static void applyDnd(NotificationChannel channel) {
        channel.setBypassDnd(true);
    }

    public static void applyVisibility(NotificationChannel channel) {
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    }

    public static void applyName(NotificationChannel channel) {
        channel.setName("Ongoing calls");
        channel.setDescription("The call in progress, with its timer");
    }

    /** Low: the ongoing notification is rebuilt every second without a sound. */
    public static void applyImportance(NotificationChannel channel) {
        channel.setImportance(NotificationManager.IMPORTANCE_LOW);
    }

    /** A worker call's ongoing channel: no badge, shown on the lock screen. */
    public static void configure(NotificationChannel channel) {
        channel.setShowBadge(false);
        applyVisibility(channel);
    }
}
