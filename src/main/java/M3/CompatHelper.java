/*
 * Asks the keyguard to dismiss itself for the given activity with an empty callback, so that
 * activity can show over the lock screen.
 */
package M3;

import android.app.Activity;
import android.app.KeyguardManager;

/** The keyguard of a lock-screen call (API 26). */
public final class CompatHelper {
    private CompatHelper() {
    }

    public static void requestDismissKeyguard(KeyguardManager keyguardManager, Activity activity) {
        keyguardManager.requestDismissKeyguard(activity, new KeyguardManager.KeyguardDismissCallback() {
        });
    }
}
