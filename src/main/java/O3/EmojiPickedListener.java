/*
 * Puts a picked emoji into the chat input at the cursor.
 */
package O3;

import android.text.Editable;

import androidx.core.util.Consumer;
import androidx.emoji2.emojipicker.EmojiViewItem;

import com.solvavo.solvavo.screens.WorkerChatActivity;

/** Puts the picked emoji into the draft at the cursor, replacing any selected text. */
public final class EmojiPickedListener implements Consumer<EmojiViewItem> {
    private final WorkerChatActivity screen;

    public EmojiPickedListener(WorkerChatActivity screen) {
        this.screen = screen;
    }

    @Override
    public void accept(EmojiViewItem item) {
        Editable draft = screen.messageInput.getText();
        // Selection bounds are -1 when the field has no selection, so they are clamped to 0. Min
        // and max then order a selection made backwards: start 5 and end 2 replace characters 2 to
        // 5.
        int start = Math.max(screen.messageInput.getSelectionStart(), 0);
        int end = Math.max(screen.messageInput.getSelectionEnd(), 0);
        draft.replace(Math.min(start, end), Math.max(start, end), item.getEmoji());
    }
}
