/*
 * Shows the waiting or phase state in the header and info lines. It sets the header countdown to
 * zero, names the draw on the top line, and puts the screen's current state on the bottom line.
 */
package livedraw;

import com.solvavo.solvavo.screens.Mega5dLiveDrawActivity;

import java.util.Locale;

/** Shows the live draw's current phase (selector 1), with the header countdown off. */
public final class UiTask implements Runnable {
    private final Mega5dLiveDrawActivity screen;

    public UiTask(Mega5dLiveDrawActivity screen, int selector) {
        this.screen = screen;
    }

    @Override
    public void run() {
        if (screen.headerView != null) {
            screen.headerView.setCountdownTime(0);
        }
        if (screen.topInfoText != null) {
            screen.topInfoText.setText(screen.drawId.isEmpty() ? "Waiting for the next draw" : "Draw " + screen.drawId);
        }
        if (screen.bottomInfoText != null) {
            // drawId and currentState must be non-null here. Example: a state "A_B" with
            // countdownSpin 2 shows "Spin 2: a b", and only "WAITING" shows "Waiting".
            String phase = screen.currentState.replace('_', ' ').toLowerCase(Locale.US);
            screen.bottomInfoText.setText("WAITING".equals(screen.currentState) ? "Waiting"
                    : "Spin " + screen.countdownSpin + ": " + phase);
        }
    }
}
