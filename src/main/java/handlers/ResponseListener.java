/*
 * Handles the buy-ticket screen's JSON responses by selector: 2 updates the stored balance and
 * unread count, and every other value is treated as a draw status. A status response sets the
 * price that the buy check uses and fills the draw texts. It then replaces the screen's shared
 * countDownTimer, whose finish calls loadStatus, so the next status lands here and starts the next
 * countdown.
 */
package handlers;

import android.os.CountDownTimer;
import android.view.View;

import com.android.volley.Response;
import com.solvavo.solvavo.screens.Mega5dBuyTicketActivity;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Responses of the buy-ticket screen: user-info (2) stores the balance and unread count, the draw
 * status (3) fills the draw texts and counts down to the next draw, reloading the status at zero.
 */
public final class ResponseListener implements Response.Listener<JSONObject> {
    private final Mega5dBuyTicketActivity screen;
    /**
     * 2 means user-info; any other value takes the draw-status path.
     */
    private final int selector;

    public ResponseListener(Mega5dBuyTicketActivity screen, int selector) {
        this.screen = screen;
        this.selector = selector;
    }

    @Override
    public void onResponse(JSONObject response) {
        if (selector == 2) {
            // Missing fields keep the stored values, so a partial response changes only what it
            // carries.
            screen.apiClient.setBalance(response.optString("balance", screen.apiClient.getBalance()));
            screen.apiClient.setUnreadCount(response.optInt("unread_count", screen.apiClient.getUnreadCount()));
            screen.updateBalance();
            screen.updateUnreadBadge();
            return;
        }
        // Set before formatting so priceText and the buy check use the same value; without
        // ticket_price the last price stays.
        screen.price = response.optDouble("ticket_price", screen.price);
        screen.loadingText.setVisibility(View.GONE);
        screen.drawText.setText("Draw " + response.optString("draw_number"));
        screen.countText.setText(response.optInt("tickets_sold") + " tickets");
        screen.statusText.setText(response.optString("status").toUpperCase(Locale.US));
        // Locale.US fixes the separators, e.g. 1234.5 shows as $1,234.50.
        screen.priceText.setText(String.format(Locale.US, "$%,.2f", screen.price));
        screen.dateText.setText(response.optString("draw_date"));
        screen.prizeText.setText(response.optString("prize"));
        screen.jackpotText.setText(response.optString("jackpot"));
        screen.endText.setText("Sales end " + response.optString("sales_end_at"));
        screen.totalText.setText(String.format(Locale.US, "$%,.2f", response.optDouble("total_pool", 0)));

        long seconds = Mega5dBuyTicketActivity.secondsBetween(response.optString("next_draw_at"),
                response.optString("server_time"));
        // Cancelling first keeps a single timer writing timerText when a new status arrives during
        // an earlier countdown.
        if (screen.countDownTimer != null) {
            screen.countDownTimer.cancel();
        }
        screen.timerText.setText(clock(seconds));
        // Zero or a negative gap shows 00:00:00 and starts no timer, so no reload is scheduled
        // from this response.
        if (seconds <= 0) {
            return;
        }
        screen.countDownTimer = new CountDownTimer(seconds * 1000L, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Rounds up, so 4,001 ms left shows 00:00:05 and the display reaches 00:00:00 only
                // in onFinish.
                screen.timerText.setText(clock((millisUntilFinished + 999) / 1000));
            }

            @Override
            public void onFinish() {
                screen.timerText.setText(clock(0));
                // Reloading the status starts the cycle again for the next draw.
                screen.loadStatus();
            }
        }.start();
    }

    private static String clock(long seconds) {
        // Hours are not wrapped at 24, e.g. 90,061 seconds gives 25:01:01.
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }
}
