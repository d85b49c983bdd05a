/*
 * Static helpers that let an activity show over the lock screen and turn the screen on.
 */
package C3;

import android.app.Activity;

/** Lock-screen settings of an activity (API 27). */
public final class WindowHelper {
    private WindowHelper() {
    }

    public static void showWhenLocked(Activity activity) {
        activity.setShowWhenLocked(true);
    }

    public static void turnScreenOn(Activity activity) {
        activity.setTurnScreenOn(true);
    }
}
