package livedraw;

import com.solvavo.solvavo.screens.Mega5dLiveDrawActivity;

/** Starts the draw's start video and spins (selector 3), once its digits are known. */
public final class DelayedStart implements Runnable {
    private final Mega5dLiveDrawActivity screen;
    private final String drawId;

    public DelayedStart(Mega5dLiveDrawActivity screen, String drawId, int selector) {
        this.screen = screen;
        this.drawId = drawId;
    }

    @Override
    public void run() {
        screen.beginStartVideo(drawId);
    }
}
