/*
 * Handles clicks on the call screen's toggles. Each click looks up the ActiveCallManager instance
 * and runs the action chosen by the selector.
 */
package C3;

import android.view.View;

import voip.ActiveCallManager;

/** The call screen's toggles; the selector tells which: 4 mute, 5 speaker, 6 camera, 7 switch camera. */
public final class ToggleClickListener implements View.OnClickListener {
    private final int selector;

    public ToggleClickListener(int selector) {
        this.selector = selector;
    }

    @Override
    public void onClick(View v) {
        // The instance is looked up on every click rather than stored in the listener.
        ActiveCallManager call = ActiveCallManager.getInstance();
        switch (selector) {
            case 4:
                call.toggleMute();
                break;
            case 5:
                call.toggleSpeaker();
                break;
            case 6:
                call.toggleVideo();
                break;
            // Any selector other than 4, 5 or 6 switches camera, not only 7.
            default:
                call.switchCamera();
                break;
        }
    }
}
