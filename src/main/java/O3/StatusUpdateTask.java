/*
 * Puts one update on the call screen: selector 1 hands the value to updateStatusText; any other
 * selector formats it as seconds, shown only while the call manager's callState is 5.
 */
package O3;

import com.solvavo.solvavo.screens.WorkerCallActivity;

import voip.ActiveCallManager;

/** Shows the call's progress; the selector tells which: 0 its duration while connected, 1 its state. */
public final class StatusUpdateTask implements Runnable {
    private final WorkerCallActivity screen;
    private final int value;
    private final int selector;

    public StatusUpdateTask(WorkerCallActivity screen, int value, int selector) {
        this.screen = screen;
        this.value = value;
        this.selector = selector;
    }

    @Override
    public void run() {
        if (selector == 1) {
            screen.updateStatusText(value);
        } else if (ActiveCallManager.getInstance().callState == 5) {
            // Minutes and seconds from whole seconds: 125 gives "02:05"; minutes widen past two
            // digits, so 6000 gives "100:00".
            screen.statusText.setText(String.format(java.util.Locale.getDefault(), "%02d:%02d", value / 60, value % 60));
        }
    }
}
