package updates;

import android.animation.ValueAnimator;

import com.solvavo.solvavo.loading.PillDotLoadingView;
import com.solvavo.solvavo.views.AnimatedBorderLayout;

/**
 * Animator update listener shared by the loading and border views; the selector tells which view
 * the target is.
 */
public final class DotUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final int selector;
    public final Object target;

    public DotUpdateListener(int selector, Object target) {
        this.selector = selector;
        this.target = target;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        switch (selector) {
            case 0: {
                // Pill position between the start and end dots, 0..1.
                PillDotLoadingView view = (PillDotLoadingView) target;
                view.phase = (float) animation.getAnimatedValue();
                view.invalidate();
                break;
            }
            case 2: {
                // Border gradient rotation, 0..360 degrees.
                AnimatedBorderLayout view = (AnimatedBorderLayout) target;
                view.rotationAngle = (float) animation.getAnimatedValue();
                view.invalidate();
                break;
            }
            default:
                break;
        }
    }
}
