package livedraw;

import android.os.SystemClock;

import com.solvavo.solvavo.screens.Mega5dLiveDrawActivity;

/** Starts the countdown to the next spin (selector 0) in the header; countdownSpin is the spin it follows. */
public final class CountdownTick implements Runnable {
    private final Mega5dLiveDrawActivity screen;
    private final long durationMs;

    public CountdownTick(Mega5dLiveDrawActivity screen, int selector, long durationMs) {
        this.screen = screen;
        this.durationMs = durationMs;
    }

    @Override
    public void run() {
        screen.countdownStartMs = SystemClock.uptimeMillis();
        if (screen.headerView != null) {
            screen.headerView.setCountdownTime(durationMs);
        }
        if (screen.bottomInfoText != null) {
            screen.bottomInfoText.setText("Spin " + (screen.countdownSpin + 1) + " in " + (durationMs / 1000) + " s");
        }
    }
}
