/*
 * Shows a draw's winner result on the live-draw screen, then ends the draw. The response sets the
 * screen's winning number and winner flags, fills the center and detail texts, and shows the
 * primary panel. After 3000 ms it passes the winning ticket given at construction to
 * onWinnerRevealed.
 */
package responses;

import android.view.View;

import com.android.volley.Response;
import com.solvavo.solvavo.screens.Mega5dLiveDrawActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The draw's winner result (selector 5): the winning number and its winners are shown, then after
 * three seconds the screen ends the draw.
 */
public final class WinnerResultListener implements Response.Listener<JSONObject> {
    private final Mega5dLiveDrawActivity screen;
    private final String winningTicket;

    public WinnerResultListener(Mega5dLiveDrawActivity screen, String drawId, String winningTicket, int selector) {
        this.screen = screen;
        this.winningTicket = winningTicket;
    }

    @Override
    public void onResponse(JSONObject result) {
        // A missing winning_number keeps the value the screen already held.
        screen.winningNumber = result.optString("winning_number", screen.winningNumber);
        // A missing has_winner reads as false.
        screen.hasWinner = result.optBoolean("has_winner");
        screen.finalWinnerSet = true;
        screen.resultPending = false;
        JSONArray winners = result.optJSONArray("winners");
        // A missing winners array counts as zero. Zero shows "No winner this time", 1 shows "1
        // winner" and 3 shows "3 winners".
        int count = winners != null ? winners.length() : 0;
        if (screen.centerTitleText != null) {
            screen.centerTitleText.setText("Winning number " + screen.winningNumber);
        }
        if (screen.centerSubtitleText != null) {
            screen.centerSubtitleText.setText(count == 0 ? "No winner this time" : count + " winner" + (count > 1 ? "s" : ""));
        }
        // Only the first winner is named, and the count > 0 check means winners is non-null at
        // this point.
        if (screen.detailText1 != null && count > 0) {
            JSONObject first = winners.optJSONObject(0);
            screen.detailText1.setText(first.optString("name") + " (" + first.optString("ticket_number") + ")");
        }
        if (screen.detailText2 != null) {
            screen.detailText2.setText("Prize " + result.optString("prize"));
        }
        if (screen.primaryPanel != null) {
            screen.primaryPanel.setVisibility(View.VISIBLE);
        }
        screen.finishHandler.postDelayed(() -> screen.onWinnerRevealed(winningTicket), 3000);
    }
}
