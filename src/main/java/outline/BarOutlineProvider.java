/*
 * Gives a view a rounded-rectangle outline over its full bounds, using the navigation's corner
 * radius.
 */
package outline;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

import com.example.floatingbottomnavigation.FloatingBottomNavigation;

/** Rounded outline of the bar with the navigation's corner radius. */
public final class BarOutlineProvider extends ViewOutlineProvider {
    private final FloatingBottomNavigation nav;

    public BarOutlineProvider(int selector, FloatingBottomNavigation nav) {
        this.nav = nav;
    }

    @Override
    public void getOutline(View view, Outline outline) {
        // The radius is capped at half the shorter side. For a 300×40 view with cornerRadius 32,
        // min(32, 20) gives 20, which makes a pill shape.
        float radius = Math.min(nav.cornerRadius, Math.min(view.getWidth(), view.getHeight()) / 2f);
        outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
    }
}
