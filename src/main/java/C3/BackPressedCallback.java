package C3;

import android.app.Activity;

import androidx.activity.OnBackPressedCallback;

/**
 * Back on the call screens; the selector tells which: 1 leaves the call screen to the background
 * while the call goes on, 2 does nothing while a call rings (answer or decline it).
 */
public final class BackPressedCallback extends OnBackPressedCallback {
    private final Activity screen;
    private final int selector;

    public BackPressedCallback(Activity screen, int selector) {
        super(true);
        this.screen = screen;
        this.selector = selector;
    }

    @Override
    public void handleOnBackPressed() {
        if (selector == 1) {
            screen.moveTaskToBack(true);
        }
    }
}
