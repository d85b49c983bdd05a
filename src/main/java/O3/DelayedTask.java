package O3;

import com.solvavo.solvavo.screens.WorkerChatActivity;

import java.util.Locale;

/**
 * The chat's delayed work; the selector tells which: 0 ends the typing status after a pause,
 * 1 counts a second of the voice recording, 2 stops a recording at its longest length and sends it.
 */
public final class DelayedTask implements Runnable {
    private final WorkerChatActivity screen;
    private final int selector;

    public DelayedTask(WorkerChatActivity screen, int selector) {
        this.screen = screen;
        this.selector = selector;
    }

    @Override
    public void run() {
        switch (selector) {
            case 0:
                screen.sendTypingStatus(false);
                screen.isTypingSent = false;
                break;
            case 1:
                screen.recordingDuration++;
                screen.statusText.setText(String.format(Locale.US, "Recording %d:%02d",
                        screen.recordingDuration / 60, screen.recordingDuration % 60));
                screen.recordingTickHandler.postDelayed(this, 1000);
                break;
            default:
                ButtonClickListener.finishRecording(screen);
                break;
        }
    }
}
