/*
 * Caps the height of a root view: after each layout pass of the view it listens to, if the
 * laid-out height is larger than maxHeight, the root's layout params are set to maxHeight and
 * applied again.
 */
package E0;

import android.view.View;
import android.view.ViewGroup;

/** Keeps the picker sheet no taller than maxHeight. */
public final class PickerHeightListener implements View.OnLayoutChangeListener {
    private final Integer maxHeight;
    private final View root;

    public PickerHeightListener(Integer maxHeight, View root, int selector) {
        this.maxHeight = maxHeight;
        this.root = root;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        ViewGroup.LayoutParams params = root.getLayoutParams();
        // A null maxHeight turns the cap off. The params.height check skips setLayoutParams, and
        // the layout pass it would start, once the cap is already in place.
        if (maxHeight != null && params != null && bottom - top > maxHeight && params.height != maxHeight) {
            params.height = maxHeight;
            root.setLayoutParams(params);
        }
    }
}
