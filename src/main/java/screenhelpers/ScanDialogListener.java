/*
 * Handles both buttons of the scan error dialog, and the action given at construction picks the
 * path. Action 2 clears the verifying flag, hides the progress bar, empties the status label and
 * resumes the camera view so scanning goes on. Any other action closes the scanner screen.
 */
package screenhelpers;

import android.content.DialogInterface;
import android.view.View;

import com.solvavo.solvavo.screens.Mega5dQrScannerActivity;

/** Buttons of the scan error dialog: "Scan Again" (2) scans on, "Cancel" (3) leaves. */
public final class ScanDialogListener implements DialogInterface.OnClickListener {
    private final Mega5dQrScannerActivity screen;
    private final int action;

    public ScanDialogListener(Mega5dQrScannerActivity screen, int action) {
        this.screen = screen;
        this.action = action;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The dialog is dismissed first on both paths, before the screen can finish.
        dialog.dismiss();
        if (action == 2) {
            screen.verifying = false;
            screen.progressBar.setVisibility(View.GONE);
            screen.statusLabel.setText("");
            screen.barcodeScannerView.resume();
        } else {
            screen.finish();
        }
    }
}
