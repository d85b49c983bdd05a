/*
 * Receives the spin library's callbacks for the preview replay screen. Each revealed digit is
 * appended to a running string shown in the header after "MEGA 5D ". Completion zeroes the header
 * countdown and shows the continue text.
 */
package screenhelpers;

import android.view.View;

import com.solvavo.solvavo.screens.Mega5dPreviewActivity;

/** The replay's spin events: each revealed digit is added to the title, and the end offers continue. */
public final class SpinListener implements com.ralrovik.spin.SpinListener {
    private final Mega5dPreviewActivity screen;
    private final StringBuilder revealed = new StringBuilder();

    public SpinListener(Mega5dPreviewActivity screen) {
        this.screen = screen;
    }

    @Override
    public void onDigitRevealed(int digitIndex, int digit) {
        // Digits are appended in arrival order and digitIndex is not used, so reveals of 4 then 7
        // show "MEGA 5D 47".
        revealed.append(digit);
        if (screen.headerView != null) {
            screen.headerView.setHeaderTitle("MEGA 5D " + revealed);
        }
    }

    @Override
    public void onSpinCompleted(String sessionId) {
        // Each view is checked for null first, so a screen without a header or continue text skips
        // that step.
        if (screen.headerView != null) {
            screen.headerView.setCountdownTime(0);
        }
        if (screen.continueText != null) {
            screen.continueText.setVisibility(View.VISIBLE);
        }
    }
}
