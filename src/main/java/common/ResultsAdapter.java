/*
 * Binds a list of result JSONObjects to item_mega5d_result rows showing draw_date, winning_number
 * and a winners count, and hands the tapped result to ResultsActionListener. The adapter keeps the
 * caller's list itself, not a copy, so later edits show after the caller notifies it.
 */
package common;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solvavo.solvavo.R;

import handlers.ResultsActionListener;

import java.util.ArrayList;

import org.json.JSONObject;

/** Rows of the daily results: the draw date, its winning number and the number of winners; a tap replays it. */
public final class ResultsAdapter extends RecyclerView.Adapter<ResultsAdapter.Row> {
    /**
     * This is a raw list, so every element must be a JSONObject or the cast in onBindViewHolder
     * fails.
     */
    private final ArrayList results;
    private final ResultsActionListener listener;

    public ResultsAdapter(ArrayList results, ResultsActionListener listener) {
        this.results = results;
        this.listener = listener;
    }

    @Override
    public Row onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Row(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_mega5d_result, parent, false));
    }

    @Override
    public void onBindViewHolder(Row row, int position) {
        // Missing keys bind as empty text; a missing winners value binds as 0, shown as "0
        // winners".
        JSONObject result = (JSONObject) results.get(position);
        row.date.setText(result.optString("draw_date"));
        row.number.setText(result.optString("winning_number"));
        row.winners.setText(result.optInt("winners") + " winners");
        // The listener is replaced on each bind, so a recycled row reports its current result, not
        // an earlier one.
        row.itemView.setOnClickListener(v -> listener.onResultClick(result));
    }

    @Override
    public int getItemCount() {
        return results.size();
    }

    /**
     * Finds the three text views once per inflated row so that binding does not look them up
     * again.
     */
    static final class Row extends RecyclerView.ViewHolder {
        final TextView date;
        final TextView number;
        final TextView winners;

        Row(View view) {
            super(view);
            date = view.findViewById(R.id.result_date);
            number = view.findViewById(R.id.result_number);
            winners = view.findViewById(R.id.result_winners);
        }
    }
}
