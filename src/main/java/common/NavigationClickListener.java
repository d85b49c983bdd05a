/*
 * A shared toolbar back-button listener: only selector 9 finishes the given activity, and with any
 * other selector a click does nothing.
 */
package common;

import android.app.Activity;
import android.view.View;

/** A toolbar's navigation (back) button; selector 9 closes the screen. */
public final class NavigationClickListener implements View.OnClickListener {
    private final int selector;
    private final Activity screen;

    public NavigationClickListener(int selector, Activity screen) {
        this.selector = selector;
        this.screen = screen;
    }

    @Override
    public void onClick(View v) {
        if (selector == 9) {
            screen.finish();
        }
    }
}
