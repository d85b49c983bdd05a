package animators;

import android.animation.Animator;

import com.solvavo.solvavo.loading.PillDotLoadingView;

/**
 * Animator listener of the pill loader (selector 1): after each full run the pill's target becomes
 * its start and it moves on to the next dot, back and forth over the three dots. A cancelled run
 * does not advance it.
 */
public final class DotAnimatorListener implements Animator.AnimatorListener {
    public final int selector;
    public final Object target;
    private boolean cancelled;

    public DotAnimatorListener(int selector, Object target) {
        this.selector = selector;
        this.target = target;
    }

    @Override
    public final void onAnimationStart(Animator animation) {
        cancelled = false;
    }

    @Override
    public final void onAnimationCancel(Animator animation) {
        cancelled = true;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        if (cancelled || selector != 1) {
            return;
        }
        PillDotLoadingView view = (PillDotLoadingView) target;
        int direction = view.endIndex - view.startIndex;
        int next = view.endIndex + direction;
        if (next < 0 || next > 2) {
            next = view.endIndex - direction;
        }
        view.startIndex = view.endIndex;
        view.endIndex = next;
        view.phase = 0f;
        view.post(view.refreshTask);
    }

    @Override
    public final void onAnimationRepeat(Animator animation) {
    }
}
