package O3;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.widget.ImageButton;

import com.solvavo.solvavo.screens.WorkerCallActivity;

/**
 * Shows a call toggle; the selector tells which: 0 the speaker, 1 mute, 2 the camera. A toggle that
 * is on is solid white with a dark icon, one that is off translucent with a white icon.
 */
public final class BooleanUiTask implements Runnable {
    private final WorkerCallActivity screen;
    private final boolean on;
    private final int selector;

    public BooleanUiTask(WorkerCallActivity screen, boolean on, int selector) {
        this.screen = screen;
        this.on = on;
        this.selector = selector;
    }

    @Override
    public void run() {
        if (selector == 0) {
            screen.updateSpeakerButton(on);
            return;
        }
        ImageButton button = selector == 1 ? screen.muteButton : screen.videoButton;
        button.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(on ? "#FFFFFF" : "#22FFFFFF")));
        button.setImageTintList(ColorStateList.valueOf(Color.parseColor(on ? "#0B141B" : "#FFFFFF")));
        button.setActivated(on);
    }
}
