package callbacks;

import android.view.View;

import com.android.volley.Response;
import com.solvavo.solvavo.screens.Mega5dLiveDrawActivity;

import org.json.JSONObject;

/**
 * The draw's worker state (selector 3): its five digits become the spinner's target, its worker's
 * private channel is subscribed, and a draw held for its digits goes on.
 */
public final class WorkerStateListener implements Response.Listener<JSONObject> {
    private final Mega5dLiveDrawActivity screen;
    private final String drawId;

    public WorkerStateListener(Mega5dLiveDrawActivity screen, int targetSpin, int selector, String drawId) {
        this.screen = screen;
        this.drawId = drawId;
    }

    @Override
    public void onResponse(JSONObject response) {
        if (screen.isFinishing() || screen.isDestroyed() || !drawId.equals(response.optString("draw_id", drawId))) {
            return;
        }
        int[] digits = Mega5dLiveDrawActivity.parseDigits(response.optString("digits", ""));
        screen.subscribeChannels(drawId, response.optString("worker_id", ""));
        if (!Mega5dLiveDrawActivity.isValidDigitSet(digits)) {
            return;
        }
        screen.targetDigits = digits;
        screen.applyDigitsToSpinner(digits);
        if (screen.entryMode == 3) {
            if (screen.loadingOverlay != null) {
                screen.loadingOverlay.setVisibility(View.GONE);
            }
            screen.syncSpinnerWithAdapter();
        } else if (screen.entryMode == 2) {
            screen.beginStartVideo(drawId);
        }
    }
}
