/*
 * Runs the tapped entry of a message's options sheet and always closes the sheet first. Selector 1
 * shows the profile dialog. Any other selector sends an authorized DELETE for the message and
 * removes its row only once the server answers.
 */
package O3;

import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.android.volley.Request;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.solvavo.solvavo.screens.WorkerChatActivity;

import handlers.AuthorizedRequest;

import org.json.JSONObject;

/**
 * An entry of the message options sheet; the selector tells which: 0 deletes the message on the
 * server (DELETE .../messages/{id}) and then from the list, 1 shows the contact's profile.
 */
public final class MessageOptionListener implements View.OnClickListener {
    private final WorkerChatActivity screen;
    private final BottomSheetDialog dialog;
    private final JSONObject message;
    private final int selector;

    public MessageOptionListener(WorkerChatActivity screen, BottomSheetDialog dialog, JSONObject message, int selector) {
        this.screen = screen;
        this.dialog = dialog;
        this.message = message;
        this.selector = selector;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        if (selector == 1) {
            ButtonClickListener.showProfile(screen);
            return;
        }
        String id = message.optString("id");
        // With roomId 7 and id 42, the path ends in worker-connects/conversations/7/messages/42.
        String url = screen.apiBaseUrl + "worker-connects/conversations/" + screen.roomId + "/messages/" + id;
        screen.requestQueue.add(new AuthorizedRequest(screen, Request.Method.DELETE, url, null, response -> {
            // The row is looked up again by id in the callback because the list can change while
            // the request runs; if the message is gone, nothing is removed.
            int row = screen.messageAdapter.indexOf(id);
            if (row >= 0) {
                screen.messages.remove(row);
                screen.messageAdapter.notifyItemRemoved(row);
            }
        }, error -> {
            Log.w("WorkerChatActivity", "Delete failed: " + error);
            Toast.makeText(screen, "Could not delete the message.", Toast.LENGTH_SHORT).show();
        }));
    }
}
