package common;

import android.app.Activity;

import java.lang.ref.WeakReference;

/** The activity in front, kept by BaseActivity, for dialogs raised outside any screen. */
public final class ActivityHolder {
    public static volatile WeakReference<Activity> currentActivity = new WeakReference<>(null);

    private ActivityHolder() {
    }
}
