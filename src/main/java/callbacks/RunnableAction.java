package callbacks;

import android.view.View;

import listener.OnCenterButtonClickListener;

/** Center button action (selector 17) that runs a Runnable. */
public final class RunnableAction implements OnCenterButtonClickListener {
    private final Runnable action;

    public RunnableAction(int selector, Runnable action) {
        this.action = action;
    }

    @Override
    public void onCenterButtonClick(View view) {
        action.run();
    }
}
