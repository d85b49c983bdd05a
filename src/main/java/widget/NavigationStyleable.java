package widget;

import com.solvavo.solvavo.R;

/** Styleable of FloatingBottomNavigation, indexed as its constructor reads it. */
public final class NavigationStyleable {
    public static final int[] ATTRS = R.styleable.FloatingBottomNavigation;

    private NavigationStyleable() {
    }
}
