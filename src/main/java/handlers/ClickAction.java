/*
 * Forwards a click to the navigation's center button listener, doing nothing when none is set. The
 * listener is read at click time, so one set after this object is built still receives the click.
 */
package handlers;

import android.view.View;

import com.example.floatingbottomnavigation.FloatingBottomNavigation;

/** Center button click (selector 15): handed to the navigation's center button listener. */
public final class ClickAction implements View.OnClickListener {
    private final FloatingBottomNavigation nav;

    public ClickAction(int selector, FloatingBottomNavigation nav) {
        this.nav = nav;
    }

    @Override
    public void onClick(View v) {
        if (nav.onCenterButtonClickListener != null) {
            nav.onCenterButtonClickListener.onCenterButtonClick(v);
        }
    }
}
