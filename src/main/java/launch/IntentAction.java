/*
 * Starts the stored Intent from the navigation view's context when the center button is tapped.
 * The same Intent object is reused for every tap, while the context is read at tap time.
 */
package launch;

import android.content.Intent;
import android.view.View;

import com.example.floatingbottomnavigation.FloatingBottomNavigation;

import listener.OnCenterButtonClickListener;

/** Center button action (selector 8) that starts an activity. */
public final class IntentAction implements OnCenterButtonClickListener {
    private final FloatingBottomNavigation nav;
    private final Intent intent;

    public IntentAction(int selector, FloatingBottomNavigation nav, Intent intent) {
        this.nav = nav;
        this.intent = intent;
    }

    @Override
    public void onCenterButtonClick(View view) {
        nav.getContext().startActivity(intent);
    }
}
