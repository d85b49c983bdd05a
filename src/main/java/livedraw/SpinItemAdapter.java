/*
 * Binds a list of ticket JSON objects to item_mega5d_ticket rows, each showing the ticket's
 * numbers, its ticket number and its upper-cased status. The adapter keeps the caller's list
 * itself, so the item count follows that list's size, and the caller must notify the adapter after
 * changing it.
 */
package livedraw;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solvavo.solvavo.R;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

/** The user's tickets in the live draw: their numbers and state. */
public final class SpinItemAdapter extends RecyclerView.Adapter<SpinItemAdapter.Row> {
    /**
     * Raw list, and every element must be a JSONObject or the cast in onBindViewHolder throws.
     */
    private final ArrayList items;

    public SpinItemAdapter(ArrayList items) {
        this.items = items;
    }

    @Override
    public Row onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Row(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_mega5d_ticket, parent, false));
    }

    @Override
    public void onBindViewHolder(Row row, int position) {
        JSONObject ticket = (JSONObject) items.get(position);
        row.numbers.setText(ticket.optString("numbers"));
        row.number.setText(ticket.optString("ticket_number"));
        // A missing status shows as empty text, and "won" shows as "WON".
        row.status.setText(ticket.optString("status").toUpperCase(Locale.US));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Holds the three TextViews, looked up once when the row is created so that binding does no
     * lookups.
     */
    static final class Row extends RecyclerView.ViewHolder {
        final TextView numbers;
        final TextView number;
        final TextView status;

        Row(View view) {
            super(view);
            numbers = view.findViewById(R.id.ticket_numbers);
            number = view.findViewById(R.id.ticket_number);
            status = view.findViewById(R.id.ticket_status);
        }
    }
}
