package actions;

import android.view.View;

import com.example.floatingbottomnavigation.FloatingBottomNavigation;

/** Center button long click (selector 1): the navigation has no long-press action, so not consumed. */
public final class LongClickAction implements View.OnLongClickListener {
    public LongClickAction(int selector, FloatingBottomNavigation nav) {
    }

    @Override
    public boolean onLongClick(View v) {
        return false;
    }
}
