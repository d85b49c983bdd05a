/*
 * Starts and stops the ringing of an incoming call. startRinging keeps the playing Ringtone and
 * the Vibrator in static fields, and stopRinging stops and clears them. Both methods are
 * synchronized on the class, so a start and a stop from different threads do not interleave.
 */
package M3;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.util.Log;

/** The ringing of an incoming worker call: the ringtone (the default one when none is given) and vibration. */
public final class AudioService {
    private static final long[] PATTERN = {0, 1000, 1000};
    private static Ringtone ringtone;
    private static Vibrator vibrator;

    private AudioService() {
    }

    public static synchronized void startRinging(Context context, Uri sound) {
        // Any earlier ringing is stopped first, so a repeated start does not lose the handle of a
        // ringtone or vibration that is still running.
        stopRinging(context);
        try {
            Uri uri = sound != null ? sound : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            ringtone = RingtoneManager.getRingtone(context.getApplicationContext(), uri);
            if (ringtone != null) {
                ringtone.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build());
                ringtone.play();
            }
        } catch (Exception e) {
            // A ringtone that cannot be loaded or played is only logged, and the vibration below
            // still starts.
            Log.w("AudioService", "Ringtone unavailable", e);
        }
        vibrator = (Vibrator) context.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) {
            // Repeat index 0 loops PATTERN (no delay, 1000 ms on, 1000 ms off) until stopRinging
            // calls cancel().
            vibrator.vibrate(PATTERN, 0);
        }
    }

    public static synchronized void stopRinging(Context context) {
        if (ringtone != null) {
            ringtone.stop();
            ringtone = null;
        }
        if (vibrator != null) {
            vibrator.cancel();
            vibrator = null;
        }
    }
}
