/*
 * Routes each tap on the buy-ticket screen by its action code: 1 calls the screen's returnToHome,
 * 2 reopens MainActivity on its home section, and any other code buys. A purchase works directly
 * on the screen's shared fields (selectedNumbers, selectedIndex, price, apiClient, requestQueue).
 * It checks the slots and the stored balance on the device, then posts the joined digits, and the
 * answer arrives in bought or failed. Success stores the returned balance, clears the slots and
 * opens the ticket, while failure shows the server's message if it sent one.
 */
package handlers;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.solvavo.solvavo.MainActivity;
import com.solvavo.solvavo.screens.Mega5dBuyTicketActivity;
import com.solvavo.solvavo.screens.Mega5dTicketDetailActivity;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Buttons of the buy-ticket screen: buy (0), back (1) and home (2). Buying needs all five slots
 * filled and a balance of at least the ticket price; the bought ticket opens in the detail screen.
 */
public final class ActionClickListener implements View.OnClickListener {
    private final Mega5dBuyTicketActivity screen;
    /**
     * Action code; any value other than 1 and 2 takes the buy path, so 0 and unknown codes both
     * buy.
     */
    private final int action;

    public ActionClickListener(Mega5dBuyTicketActivity screen, int action) {
        this.screen = screen;
        this.action = action;
    }

    @Override
    public void onClick(View v) {
        if (action == 1) {
            screen.returnToHome();
        } else if (action == 2) {
            Intent intent = new Intent(screen, MainActivity.class).putExtra("target_fragment", MainActivity.SECTION_HOME);
            // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already on the back stack and drops
            // the screens above it instead of stacking a new one; finish then removes this screen
            // as well.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            screen.startActivity(intent);
            screen.finish();
        } else {
            buy();
        }
    }

    private void buy() {
        StringBuilder numbers = new StringBuilder();
        // Digits are joined in slot order, so slots {"1","2","","4","5"} stop at the third slot
        // before anything is sent.
        for (String digit : screen.selectedNumbers) {
            if (digit.isEmpty()) {
                Toast.makeText(screen, "Pick all five digits first.", Toast.LENGTH_SHORT).show();
                // indexOf finds the same first empty slot that stopped the loop, index 2 in the
                // example above, and selects it for the user.
                screen.selectedIndex = Arrays.asList(screen.selectedNumbers).indexOf("");
                screen.updateSelection();
                return;
            }
            numbers.append(digit);
        }
        // A stored balance that does not parse counts as 0, which then fails the price check
        // whenever price is above 0.
        double balance;
        try {
            balance = Double.parseDouble(screen.apiClient.getBalance());
        } catch (NumberFormatException e) {
            balance = 0;
        }
        // Compared against the last known balance, e.g. balance 4.50 and price 5.00 stops here
        // without any request.
        if (balance < screen.price) {
            Toast.makeText(screen, "Insufficient balance.", Toast.LENGTH_SHORT).show();
            return;
        }
        JSONObject body = new JSONObject();
        try {
            body.put("numbers", numbers.toString());
        } catch (JSONException e) {
            // With a fixed non-null key and a String value put does not fail, so the checked
            // exception is only wrapped as unchecked.
            throw new IllegalStateException(e);
        }
        // POST to mega5d/tickets carrying AuthorizedRequest's headers; the two method references
        // receive either the JSON answer or the Volley error.
        screen.requestQueue.add(new AuthorizedRequest(screen, Request.Method.POST,
                screen.apiClient.buildUrl("mega5d/tickets"), body, this::bought, this::failed));
    }

    private void bought(JSONObject response) {
        // A response without a balance field keeps the stored balance.
        screen.apiClient.setBalance(response.optString("balance", screen.apiClient.getBalance()));
        screen.updateBalance();
        // Slots are emptied and slot 0 selected so the pad is ready for the next ticket before the
        // detail screen opens.
        Arrays.fill(screen.selectedNumbers, "");
        screen.selectedIndex = 0;
        screen.updateSelection();
        // Without a ticket object the balance and slots are still updated, but no toast or detail
        // screen appears.
        JSONObject ticket = response.optJSONObject("ticket");
        if (ticket != null) {
            Toast.makeText(screen, "Ticket " + ticket.optString("ticket_number") + " bought.", Toast.LENGTH_SHORT).show();
            // The ticket is passed as JSON text in the ticket_data extra.
            screen.startActivity(new Intent(screen, Mega5dTicketDetailActivity.class)
                    .putExtra("ticket_data", ticket.toString()));
        }
    }

    private void failed(VolleyError error) {
        String message = "The ticket could not be bought.";
        // Errors that carry no response body keep the generic text.
        if (error.networkResponse != null && error.networkResponse.data != null) {
            try {
                // A message field in the error body replaces the text, e.g. {"message":"Sales
                // closed"} shows Sales closed; a body without it keeps the generic text.
                message = new JSONObject(new String(error.networkResponse.data, StandardCharsets.UTF_8))
                        .optString("message", message);
            } catch (JSONException ignored) {
                // Not JSON: the generic message stays.
            }
        }
        Toast.makeText(screen, message, Toast.LENGTH_SHORT).show();
    }
}
