package callbacks;

import com.ralrovik.spin.Mega5DSpinnerView;
import com.solvavo.solvavo.screens.Mega5dPreviewActivity;

/** The replay's countdown (selector 19), shown in the preview's header. */
public final class InsetsListener implements Mega5DSpinnerView.OnCountdownTickListener {
    private final Mega5dPreviewActivity screen;

    public InsetsListener(int selector, Mega5dPreviewActivity screen) {
        this.screen = screen;
    }

    @Override
    public void onCountdownTick(long remainingMs) {
        if (screen.headerView != null) {
            screen.headerView.setCountdownTime(remainingMs);
        }
    }
}
