package widget;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

/** Round outline of the center button, for its elevation shadow. */
public final class CenterButtonOutlineProvider extends ViewOutlineProvider {
    @Override
    public void getOutline(View view, Outline outline) {
        outline.setOval(0, 0, view.getWidth(), view.getHeight());
    }
}
