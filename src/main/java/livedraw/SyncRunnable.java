package livedraw;

import com.solvavo.solvavo.screens.Mega5dLiveDrawActivity;

/**
 * Periodic work of the live draw: every second the spinner is synced with the draw's state (0),
 * and every five seconds the live state is fetched again until the winner is revealed (1).
 */
public final class SyncRunnable implements Runnable {
    private final Mega5dLiveDrawActivity screen;
    private final int selector;

    public SyncRunnable(Mega5dLiveDrawActivity screen, int selector) {
        this.screen = screen;
        this.selector = selector;
    }

    @Override
    public void run() {
        if (screen.isFinishing() || screen.isDestroyed()) {
            return;
        }
        if (selector == 0) {
            screen.syncSpinnerWithAdapter();
            screen.spinHandler.postDelayed(this, 1000);
        } else if (!screen.revealComplete) {
            screen.fetchLiveState();
            screen.uiHandler.postDelayed(this, 5000);
        }
    }
}
