package callbacks;

import com.ralrovik.spin.SpinSession;
import com.solvavo.solvavo.screens.Mega5dPreviewActivity;

/** Starts the replay of a winning number (selector 26) on the preview's spinner. */
public final class StatusRunnable implements Runnable {
    private final Mega5dPreviewActivity screen;
    private final int[] digits;

    public StatusRunnable(int selector, Mega5dPreviewActivity screen, int[] digits) {
        this.screen = screen;
        this.digits = digits;
    }

    @Override
    public void run() {
        screen.spinnerView.startSession(SpinSession.create("replay_" + System.currentTimeMillis(), digits, 1, "REPLAY"));
    }
}
