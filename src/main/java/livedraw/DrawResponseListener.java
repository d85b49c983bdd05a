/*
 * Turns a tickets response into the live draw's list and tab counts for one draw key. Tickets
 * whose draw_id equals the key fill the screen's spinItems, and statuses are tallied for the
 * Qualified, Active, Upcoming and Won tabs and the footer. Used as an error listener, it skips all
 * of that and passes the key to the screen's winner-revealed step.
 */
package livedraw;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.solvavo.solvavo.screens.Mega5dLiveDrawActivity;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The live draw's tickets for a draw: the user's tickets of that draw are listed and counted by
 * state in the tabs. As the winner-result error listener, the draw still ends.
 */
public final class DrawResponseListener implements Response.Listener<JSONObject>, Response.ErrorListener {
    private final Mega5dLiveDrawActivity screen;
    private final String key;

    public DrawResponseListener(Mega5dLiveDrawActivity screen, String key) {
        this.screen = screen;
        this.key = key;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onResponse(JSONObject response) {
        JSONArray tickets = response.optJSONArray("tickets");
        screen.spinItems.clear();
        int active = 0;
        int upcoming = 0;
        int won = 0;
        // A missing tickets array leaves the list empty and every count at zero.
        for (int i = 0; tickets != null && i < tickets.length(); i++) {
            JSONObject ticket = tickets.optJSONObject(i);
            // A missing status reads as an empty string, and lower-casing with Locale.US lets
            // "PENDING" match.
            String status = ticket.optString("status").toLowerCase(Locale.US);
            // Example with key "D7": a pending D7 ticket counts as qualified and active, a pending
            // ticket of another draw counts as upcoming, and a won ticket counts as won whatever
            // its draw.
            if (key.equals(ticket.optString("draw_id"))) {
                screen.spinItems.add(ticket);
                if ("pending".equals(status)) {
                    active++;
                }
            } else if ("pending".equals(status)) {
                upcoming++;
            }
            if ("won".equals(status)) {
                won++;
            }
        }
        screen.adapter.notifyDataSetChanged();
        // Qualified counts every ticket of this draw, whatever its status.
        setText(screen.qualifiedTabText, "Qualified " + screen.spinItems.size());
        setText(screen.activeTabText, "Active " + active);
        setText(screen.upcomingTabText, "Upcoming " + upcoming);
        setText(screen.wonTabText, "Won " + won);
        setText(screen.footerText, screen.spinItems.isEmpty() ? "You have no ticket in this draw." : "Good luck!");
    }

    private static void setText(android.widget.TextView view, String text) {
        if (view != null) {
            view.setText(text);
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        screen.onWinnerRevealed(key);
    }
}
