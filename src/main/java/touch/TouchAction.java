package touch;

import android.view.MotionEvent;
import android.view.View;

import widget.CenterButton;

/** Press feedback of the center button (selector 1): scales to pressedScale while pressed. */
public final class TouchAction implements View.OnTouchListener {
    private final CenterButton button;

    public TouchAction(int selector, CenterButton button) {
        this.button = button;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (button.animationsEnabled) {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                v.animate().scaleX(button.pressedScale).scaleY(button.pressedScale).setDuration(100).start();
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                v.animate().scaleX(1f).scaleY(1f).setDuration(100).start();
            }
        }
        // Not consumed, so the click still fires.
        return false;
    }
}
