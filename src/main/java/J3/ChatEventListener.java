/*
 * Receives Pusher events off the UI thread. It strips any namespace from the event name, parses
 * the payload as a JSON object, and posts the work to the UI thread, where handle changes the
 * screen's message list, adapter, subtitle and input controls. A payload that fails to parse is
 * logged and dropped, and unknown names are ignored. The last presence label is kept here so that
 * the end of typing, or a new incoming message, can put it back in the subtitle.
 */
package J3;

import android.util.Log;

import E3.MessageAdapter;

import com.pusher.client.channel.PrivateChannelEventListener;
import com.pusher.client.channel.PusherEvent;
import com.solvavo.solvavo.screens.WorkerChatActivity;

import org.json.JSONObject;

/**
 * The events of a chat room's private channel (selector 2), each under its short name and its
 * "App\Events\" name: a message sent ({"message": {...}}, which takes the place of its unsent row
 * by metadata.temp_id), read ({"reader_id"}), typing ({"user_id", "is_typing"}), deleted
 * ({"message_id"}), the room blocked ({"blocked"}) and the other side's presence ({"user_id",
 * "is_online"}). They reach the screen on its UI thread.
 */
public final class ChatEventListener implements PrivateChannelEventListener {
    private final String channelName;
    private final WorkerChatActivity screen;
    /**
     * Empty until the first presence event, so the end of typing before that shows an empty
     * subtitle.
     */
    private String presence = "";

    public ChatEventListener(String channelName, int selector, WorkerChatActivity screen) {
        this.channelName = channelName;
        this.screen = screen;
    }

    @Override
    public void onSubscriptionSucceeded(String channel) {
        Log.d("CONNECTS-WS", "SUBSCRIBED channel=" + channel);
    }

    @Override
    public void onAuthenticationFailure(String message, Exception e) {
        Log.w("CONNECTS-WS", "AUTH FAILED channel=" + channelName + ": " + message, e);
    }

    @Override
    public void onEvent(PusherEvent event) {
        String fullName = event.getEventName();
        // Keeps what follows the last backslash, so "App\Events\WorkerUserTyping" becomes
        // "WorkerUserTyping". A name with no backslash is kept whole, because lastIndexOf gives -1
        // and substring then starts at 0.
        String name = fullName.substring(fullName.lastIndexOf('\\') + 1);
        JSONObject data;
        try {
            data = new JSONObject(event.getData());
        } catch (Exception e) {
            Log.w("CONNECTS-WS", "Unreadable " + name + " event", e);
            return;
        }
        // The list and the views belong to the UI thread, so every change is posted there.
        screen.runOnUiThread(() -> handle(name, data));
    }

    private boolean fromMe(JSONObject data, String key) {
        return String.valueOf(screen.sessionStore.getUserId()).equals(data.optString(key));
    }

    private void handle(String name, JSONObject data) {
        // By the time the posted work runs, the screen may be finishing or may not yet have its
        // adapter.
        if (screen.isFinishing() || screen.messageAdapter == null) {
            return;
        }
        switch (name) {
            case "WorkerUserMessageSent":
                JSONObject message = data.optJSONObject("message");
                if (message == null) {
                    // Accepts a payload that is the message itself as well as one wrapped under
                    // "message".
                    message = data;
                }
                JSONObject meta = MessageAdapter.metadata(message);
                int row = screen.messageAdapter.indexOf(message.optString("id"));
                // An unsent row still carries its temporary id. When the server id is not found,
                // metadata.temp_id is tried, so that row is replaced instead of a duplicate being
                // added.
                if (row < 0 && meta != null && !meta.optString("temp_id").isEmpty()) {
                    row = screen.messageAdapter.indexOf(meta.optString("temp_id"));
                }
                if (row >= 0) {
                    screen.messages.set(row, message);
                    screen.messageAdapter.notifyItemChanged(row);
                } else {
                    // A message with no matching row is appended at the end, and the adapter is
                    // told of the single insert.
                    screen.messages.add(message);
                    screen.messageAdapter.notifyItemInserted(screen.messages.size() - 1);
                    WorkerChatActivity.scrollToBottomIfNearEnd(screen);
                }
                // An incoming message ends any typing indicator by putting the presence label
                // back, and marks the conversation read.
                if (!fromMe(message, "sender_id")) {
                    screen.subtitleText.setText(presence);
                    screen.markConversationRead();
                }
                break;
            case "WorkerUserMessageRead":
                // Only a read by the other side counts. It marks every one of the user's own
                // messages read, skipping those whose id starts with "temp_", since those are
                // still unsent.
                if (!fromMe(data, "reader_id")) {
                    String me = String.valueOf(screen.sessionStore.getUserId());
                    for (JSONObject m : screen.messages) {
                        if (me.equals(m.optString("sender_id")) && !m.optString("id").startsWith("temp_")) {
                            try {
                                m.put("status", "read");
                            } catch (Exception ignored) {
                                // "status" is a plain string key.
                            }
                        }
                    }
                    // Any number of rows may have changed, so the whole list is rebound.
                    screen.messageAdapter.notifyDataSetChanged();
                }
                break;
            case "WorkerUserTyping":
                if (!fromMe(data, "user_id")) {
                    screen.subtitleText.setText(data.optBoolean("is_typing") ? "typing…" : presence);
                }
                break;
            case "WorkerUserMessageDeleted":
                // An id that is not in the list, for example one already removed, gives -1 and
                // nothing happens.
                int deleted = screen.messageAdapter.indexOf(data.optString("message_id"));
                if (deleted >= 0) {
                    screen.messages.remove(deleted);
                    screen.messageAdapter.notifyItemRemoved(deleted);
                }
                break;
            case "WorkerUserBlocked":
                // A missing "blocked" field counts as blocked, so a bare event disables the input,
                // send, mic and attach controls.
                boolean blocked = data.optBoolean("blocked", true);
                screen.messageInput.setEnabled(!blocked);
                screen.sendButton.setEnabled(!blocked);
                screen.micButton.setEnabled(!blocked);
                screen.attachButton.setEnabled(!blocked);
                screen.messageInput.setHint(blocked ? "You can no longer reply to this conversation" : "Message");
                break;
            case "WorkerUserPresenceChanged":
                if (!fromMe(data, "user_id")) {
                    // The label is kept so that typing and message events can put it back later.
                    presence = data.optBoolean("is_online") ? "Online" : "Offline";
                    screen.subtitleText.setText(presence);
                }
                break;
            default:
                break;
        }
    }
}
