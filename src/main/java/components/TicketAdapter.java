/*
 * Binds the My tickets rows from a list of ticket JSON objects to item_mega5d_ticket and passes
 * the tapped ticket to ActivityCallback.onTicketClick. The list is held by reference, so the
 * screen fills or changes it and then notifies the adapter.
 */
package components;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solvavo.solvavo.R;

import screenhelpers.ActivityCallback;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

/** Rows of My tickets (selector 4): numbers, ticket number, status and price; a tap opens it. */
public final class TicketAdapter extends RecyclerView.Adapter<TicketAdapter.Row> {
    private final ArrayList<JSONObject> tickets;
    private final ActivityCallback callback;

    public TicketAdapter(int selector, ArrayList<JSONObject> tickets, ActivityCallback callback) {
        this.tickets = tickets;
        this.callback = callback;
    }

    @Override
    public Row onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Row(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_mega5d_ticket, parent, false));
    }

    @Override
    public void onBindViewHolder(Row row, int position) {
        JSONObject ticket = tickets.get(position);
        row.numbers.setText(ticket.optString("numbers"));
        row.number.setText(ticket.optString("ticket_number"));
        // Locale.US keeps the upper-casing the same on every device, whatever its language, for
        // example Turkish, where "i" would otherwise become a dotted capital İ.
        row.status.setText(ticket.optString("status").toUpperCase(Locale.US));
        // A missing or non-numeric amount shows as $0.00; 1234.5 shows as "$1,234.50", with the
        // comma coming from the "," flag.
        row.amount.setText(String.format(Locale.US, "$%,.2f", ticket.optDouble("amount", 0)));
        // Each bind captures its own ticket, so a recycled row opens the ticket it now shows.
        row.itemView.setOnClickListener(v -> callback.onTicketClick(ticket));
    }

    @Override
    public int getItemCount() {
        return tickets.size();
    }

    /**
     * Finds the four text views once per inflated row so that binding skips the lookups.
     */
    static final class Row extends RecyclerView.ViewHolder {
        final TextView numbers;
        final TextView number;
        final TextView status;
        final TextView amount;

        Row(View view) {
            super(view);
            numbers = view.findViewById(R.id.ticket_numbers);
            number = view.findViewById(R.id.ticket_number);
            status = view.findViewById(R.id.ticket_status);
            amount = view.findViewById(R.id.ticket_amount);
        }
    }
}
