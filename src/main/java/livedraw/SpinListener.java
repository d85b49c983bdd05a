package livedraw;

import com.solvavo.solvavo.screens.Mega5dLiveDrawActivity;

/**
 * The live draw's spin events: the first spin ends the start video and hands the reels to the
 * server's phases, each revealed digit is shown, and the end of the session completes the draw.
 */
public final class SpinListener implements com.ralrovik.spin.SpinListener {
    private final Mega5dLiveDrawActivity screen;

    public SpinListener(Mega5dLiveDrawActivity screen) {
        this.screen = screen;
    }

    @Override
    public void onDigitSpinStarted(int digitIndex, int digit) {
        if (!screen.startVideoCompleted) {
            // From the first spin on, the server's phases pace the reels.
            screen.spinHandler.removeCallbacks(screen.spinSyncTask);
            screen.spinHandler.post(screen.spinSyncTask);
        }
        screen.startVideoCompleted = true;
        screen.startVideoPlaying = false;
    }

    @Override
    public void onDigitRevealed(int digitIndex, int digit) {
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i <= digitIndex && i < screen.targetDigits.length; i++) {
            shown.append(screen.targetDigits[i]);
        }
        if (screen.centerTitleText != null) {
            screen.centerTitleText.setText(shown);
        }
    }

    @Override
    public void onSpinCompleted(String sessionId) {
        StringBuilder digits = new StringBuilder();
        for (int digit : screen.targetDigits) {
            digits.append(digit);
        }
        screen.completeDraw(screen.winningNumber != null ? screen.winningNumber : digits.toString());
    }
}
