package O3;

import android.view.View;

import com.solvavo.solvavo.screens.WorkerCallActivity;
import com.solvavo.solvavo.screens.WorkerIncomingCallActivity;

/** Starts a call screen's pulse again when one cycle ends; 9 the call screen, 12 the ring screen. */
public final class PulseEndAction implements Runnable {
    private final int selector;
    private final Object screen;
    private final View view;

    public PulseEndAction(int selector, Object screen, View view) {
        this.selector = selector;
        this.screen = screen;
        this.view = view;
    }

    @Override
    public void run() {
        if (selector == 9) {
            ((WorkerCallActivity) screen).pulseAndFadeView(view);
        } else if (!((WorkerIncomingCallActivity) screen).isFinishing()) {
            ((WorkerIncomingCallActivity) screen).animatePulse(view);
        }
    }
}
