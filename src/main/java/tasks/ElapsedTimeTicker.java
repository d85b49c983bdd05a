package tasks;

import com.solvavo.solvavo.loading.PillDotLoadingView;

/**
 * Runnable posted by the app's views and screens; the selector tells which job it runs.
 */
public final class ElapsedTimeTicker implements Runnable {
    public final int selector;
    public final Object target;

    public ElapsedTimeTicker(int selector, Object target) {
        this.selector = selector;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (selector) {
            case 8: {
                // Next run of the pill loader, while it is still attached.
                PillDotLoadingView view = (PillDotLoadingView) target;
                if (view.animator != null) {
                    view.animator.start();
                }
                break;
            }
            default:
                break;
        }
    }
}
