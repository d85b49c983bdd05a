package O3;

import android.view.View;

import E3.MessageAdapter;

import com.android.volley.Response;
import com.solvavo.solvavo.screens.WorkerChatActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The chat's message callbacks; the selector tells which job it runs: 0 and 1 take a loaded
 * message list ({"data": [...]}) in place of the shown one, keeping rows not yet sent; 2 starts
 * selection with a long-pressed row; 3 replies to a tapped row; 4 follows a selection change;
 * 5 replies to a swiped row.
 */
public final class ChatCallbacks implements Response.Listener<JSONObject>, MessageAdapter.MessageListener {
    private final WorkerChatActivity screen;
    private final int selector;

    public ChatCallbacks(WorkerChatActivity screen, int selector) {
        this.screen = screen;
        this.selector = selector;
    }

    @Override
    public void onResponse(JSONObject response) {
        JSONArray rows = response.optJSONArray("data");
        if (rows == null) {
            return;
        }
        ArrayList<JSONObject> pending = new ArrayList<>();
        for (JSONObject message : screen.messages) {
            if (message.optString("id").startsWith("temp_")) {
                pending.add(message);
            }
        }
        screen.messages.clear();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject message = rows.optJSONObject(i);
            if (message != null) {
                screen.messages.add(message);
            }
        }
        screen.messages.addAll(pending);
        screen.messageAdapter.notifyDataSetChanged();
        screen.scrollToBottom();
        screen.markConversationRead();
    }

    @Override
    public void onMessage(int position, JSONObject message) {
        MessageAdapter adapter = screen.messageAdapter;
        switch (selector) {
            case 2:
                adapter.selectionMode = true;
                adapter.selectedItems.add(message.optString("id"));
                adapter.notifyDataSetChanged();
                // fall through: the toolbar shows the selection
            case 4:
                if (adapter.selectionMode) {
                    screen.selectionToolbar.setVisibility(View.VISIBLE);
                    screen.normalToolbarHeader.setVisibility(View.GONE);
                }
                screen.updateSelectionCount();
                break;
            case 5:
                // The swiped row slides back into place.
                adapter.notifyItemChanged(position);
                // fall through
            default:
                screen.setReplyTarget(message);
                screen.closeReplyButton.setVisibility(View.VISIBLE);
                break;
        }
    }
}
