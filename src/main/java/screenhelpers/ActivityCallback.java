/*
 * Serves My tickets through one class whose selector picks the job. Selector 1 fills the
 * draw-status hint and info lines, 2 rebuilds the ticket list and its counters, and 4 stores the
 * user's balance; responses under any other selector are ignored. Every error that reaches it
 * writes a load failure to the info line. A tapped ticket opens the detail screen with the
 * ticket's JSON text as the ticket_data extra.
 */
package screenhelpers;

import android.content.Intent;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.solvavo.solvavo.screens.Mega5dMyTicketsActivity;
import com.solvavo.solvavo.screens.Mega5dTicketDetailActivity;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Callbacks of My tickets; the selector tells which job it runs: a ticket tapped (0) opens its
 * detail, the draw status (1) fills the hint and info lines, the tickets (2) fill the list and
 * counters, a failed ticket load (3) says so, user-info (4) stores the balance.
 */
public final class ActivityCallback implements Response.Listener<JSONObject>, Response.ErrorListener {
    private final Mega5dMyTicketsActivity screen;
    private final int selector;

    public ActivityCallback(Mega5dMyTicketsActivity screen, int selector) {
        this.screen = screen;
        this.selector = selector;
    }

    public void onTicketClick(JSONObject ticket) {
        screen.startActivity(new Intent(screen, Mega5dTicketDetailActivity.class).putExtra("ticket_data", ticket.toString()));
    }

    @Override
    public void onResponse(JSONObject response) {
        if (selector == 1) {
            screen.hintText.setText("Next draw " + response.optString("draw_number") + " on " + response.optString("draw_date"));
            screen.infoText.setText("Draw " + response.optString("status") + ", ticket $"
                    + response.optString("ticket_price"));
        } else if (selector == 2) {
            // resetStats runs before the loop adds this response's tickets to allTickets and sums
            // their amounts.
            screen.resetStats();
            JSONArray tickets = response.optJSONArray("tickets");
            double total = 0;
            int pending = 0;
            for (int i = 0; tickets != null && i < tickets.length(); i++) {
                JSONObject ticket = tickets.optJSONObject(i);
                screen.allTickets.add(ticket);
                // A missing or non-numeric amount adds 0 to the total.
                total += ticket.optDouble("amount", 0);
                // The status match ignores case, so "Pending" and "PENDING" both count.
                if ("pending".equalsIgnoreCase(ticket.optString("status"))) {
                    pending++;
                }
            }
            // Counts are padded to two digits: 7 shows "07" and 123 shows "123".
            screen.ticketCountText.setText(String.format(Locale.US, "%02d", screen.allTickets.size()));
            // Total with grouping and two decimals, so 1234.5 shows "$1,234.50".
            screen.totalAmountText.setText(String.format(Locale.US, "$%,.2f", total));
            screen.pendingCountText.setText(String.format(Locale.US, "%02d", pending));
            // The filter runs only after the list is filled, so the shown rows come from the new
            // tickets.
            screen.applyFilter();
        } else if (selector == 4) {
            // A reply without a balance stores the balance already held, leaving it unchanged.
            screen.sessionManager.setBalance(response.optString("balance", screen.sessionManager.getBalance()));
            screen.updateBalance();
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Log.w("Mega5dMyTicketsActivity", "Tickets request failed: " + error);
        screen.infoText.setText("Could not load your tickets.");
    }
}
