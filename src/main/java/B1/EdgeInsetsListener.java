/*
 * Pads two views clear of the system bars on each insets pass. The top view takes the bars' top
 * inset as its top padding, and the bottom view takes the bottom inset as its bottom padding;
 * their other paddings are kept.
 */
package B1;

import android.app.Activity;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

/** Selector 7: the top view clears the status bar and the bottom view the navigation bar. */
public final class EdgeInsetsListener implements OnApplyWindowInsetsListener {
    private final View top;
    private final View bottom;

    public EdgeInsetsListener(Activity screen, View top, View bottom, int selector) {
        this.top = top;
        this.bottom = bottom;
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
        // systemBars covers the status and navigation bars together. For example, a 24 px status
        // bar and a 48 px navigation bar give top padding 24 and bottom padding 48.
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        // The inset replaces the padding rather than being added to it, so repeated insets passes
        // don't pile up.
        top.setPadding(top.getPaddingLeft(), bars.top, top.getPaddingRight(), top.getPaddingBottom());
        bottom.setPadding(bottom.getPaddingLeft(), bottom.getPaddingTop(), bottom.getPaddingRight(), bars.bottom);
        // The insets are returned unchanged rather than consumed.
        return insets;
    }
}
