/*
 * Gives the bar its bottom padding from window insets. While nav.fitSystemWindowsBottom is on, the
 * navigation-bar bottom inset becomes the bar's bottom padding and the other three paddings are
 * kept. The insets are always returned unchanged.
 */
package widget;

import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import com.example.floatingbottomnavigation.FloatingBottomNavigation;

/** Pads the bar above the system navigation bar while fitSystemWindowsBottom is on. */
public final class InsetsListener implements OnApplyWindowInsetsListener {
    private final FloatingBottomNavigation nav;

    public InsetsListener(FloatingBottomNavigation nav) {
        this.nav = nav;
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
        if (nav.fitSystemWindowsBottom) {
            int bottom = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;
            // Only a changed value resets the padding and asks for a layout, so repeated insets of
            // the same size cause no extra layout pass.
            if (nav.getPaddingBottom() != bottom) {
                nav.setPadding(nav.getPaddingLeft(), nav.getPaddingTop(), nav.getPaddingRight(), bottom);
                nav.requestLayout();
            }
        }
        return insets;
    }
}
