package O3;

import com.solvavo.solvavo.screens.WorkerChatActivity;

/** Scrolls the chat to its newest message (selector 3, the only one used). */
public final class ScrollToBottomTask implements Runnable {
    private final WorkerChatActivity screen;

    public ScrollToBottomTask(WorkerChatActivity screen, int selector) {
        this.screen = screen;
    }

    @Override
    public void run() {
        int count = screen.messageAdapter.getItemCount();
        if (count > 0) {
            screen.messageList.scrollToPosition(count - 1);
        }
    }
}
