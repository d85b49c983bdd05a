/*
 * Handles the scanner's back and torch buttons: action 0 closes the screen, and any other action
 * toggles the torch. The torch state lives in this listener and is not read from the camera view,
 * so each instance tracks only its own presses.
 */
package screenhelpers;

import android.view.View;

import com.solvavo.solvavo.screens.Mega5dQrScannerActivity;

/** Buttons of the QR scanner: back (0) and the torch (1), switched on and off in turn. */
public final class ScannerClickListener implements View.OnClickListener {
    private final Mega5dQrScannerActivity screen;
    private final int action;
    private boolean torchOn;

    public ScannerClickListener(Mega5dQrScannerActivity screen, int action) {
        this.screen = screen;
        this.action = action;
    }

    @Override
    public void onClick(View v) {
        if (action == 0) {
            screen.finish();
        } else {
            // Flipped before use, so the first press, starting from false, turns the torch on.
            torchOn = !torchOn;
            if (torchOn) {
                screen.barcodeScannerView.setTorchOn();
            } else {
                screen.barcodeScannerView.setTorchOff();
            }
        }
    }
}
