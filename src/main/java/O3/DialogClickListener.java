/*
 * Answers the call screen's microphone dialog: selector 0 asks again for RECORD_AUDIO under
 * request code 402, and any other selector closes the call screen.
 */
package O3;

import android.content.DialogInterface;

import androidx.core.app.ActivityCompat;

import com.solvavo.solvavo.screens.WorkerCallActivity;

/** The microphone dialog of the call screen; the selector tells which button: 0 Retry, 1 Cancel. */
public final class DialogClickListener implements DialogInterface.OnClickListener {
    private final WorkerCallActivity screen;
    private final int selector;

    public DialogClickListener(WorkerCallActivity screen, int selector) {
        this.screen = screen;
        this.selector = selector;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (selector == 0) {
            // The answer arrives in the call screen's permission callback under request code 402.
            ActivityCompat.requestPermissions(screen, new String[]{"android.permission.RECORD_AUDIO"}, 402);
        } else {
            screen.finish();
        }
    }
}
