/*
 * Lets a chat row be swiped right to pass that row's position and message to a reply callback.
 * Dragging is never allowed, and swiping is switched off while the screen's adapter is in
 * selection mode. getMovementFlags is asked again for each gesture, so the switch applies to the
 * next swipe.
 */
package I3;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import E3.MessageAdapter;

import com.solvavo.solvavo.screens.WorkerChatActivity;

/** Swipe a chat row to the right to reply to it; off while messages are being selected. */
public final class SwipeReplyCallback extends ItemTouchHelper.Callback {
    private final WorkerChatActivity screen;
    private final MessageAdapter.MessageListener onSwipe;

    public SwipeReplyCallback(WorkerChatActivity screen, MessageAdapter.MessageListener onSwipe) {
        this.screen = screen;
        this.onSwipe = onSwipe;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        boolean selecting = screen.messageAdapter != null && screen.messageAdapter.selectionMode;
        // No drag directions, and swipe only to the right, or no swipe at all while selecting.
        return makeMovementFlags(0, selecting ? 0 : ItemTouchHelper.RIGHT);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Rows are never reordered.
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // NO_POSITION means the row went away after the swipe began, so no message is looked up.
        int position = viewHolder.getBindingAdapterPosition();
        if (position != RecyclerView.NO_POSITION) {
            // ItemTouchHelper leaves the swiped view displaced until the adapter rebinds that row.
            onSwipe.onMessage(position, screen.messages.get(position));
        }
    }
}
