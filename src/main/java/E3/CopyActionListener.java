/*
 * Handles a tap on a copy action. It puts the given text on the system clipboard as plain text
 * labelled "message", shows a short confirmation toast, and closes the bottom sheet that held the
 * action.
 */
package E3;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.solvavo.solvavo.screens.WorkerChatActivity;

/** The options sheet's copy entry (selector 4): the message text goes to the clipboard. */
public final class CopyActionListener implements View.OnClickListener {
    private final WorkerChatActivity screen;
    private final BottomSheetDialog dialog;
    private final String text;

    public CopyActionListener(WorkerChatActivity screen, BottomSheetDialog dialog, String text, int selector) {
        this.screen = screen;
        this.dialog = dialog;
        this.text = text;
    }

    @Override
    public void onClick(View v) {
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        // setPrimaryClip replaces whatever the clipboard held before.
        clipboard.setPrimaryClip(ClipData.newPlainText("message", text));
        Toast.makeText(screen, "Copied", Toast.LENGTH_SHORT).show();
        // The sheet is closed only after the copy and the toast, so a failure in the clipboard
        // call leaves it open.
        dialog.dismiss();
    }
}
