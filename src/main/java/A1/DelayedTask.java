package A1;

import android.app.Activity;

/** Delayed work of a screen; the selector tells which: 25 closes the call screen after its end. */
public final class DelayedTask implements Runnable {
    private final int selector;
    private final Object target;

    public DelayedTask(int selector, Object target) {
        this.selector = selector;
        this.target = target;
    }

    @Override
    public void run() {
        if (selector == 25) {
            ((Activity) target).finish();
        }
    }
}
