/*
 * Feeds the currency picker's list. Each row shows a flag from PickerSession.flagEmoji, the code
 * and the name, and the code is bold when it equals the selected code. Taps go to the given
 * InsetsListener; with selector 5, it hands the currency to the session's listener and dismisses
 * the dialog. update swaps in a new list and redraws every row.
 */
package E0;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import A1.InsetsListener;

import com.ralrovik.currencyflow.model.Currency;
import com.solvavo.solvavo.R;

import java.util.ArrayList;

/** Rows of the currency picker: flag, code and name, the current currency in bold. */
public final class CurrencyListAdapter extends RecyclerView.Adapter<CurrencyListAdapter.Row> {
    /**
     * This field is not final because update replaces it.
     */
    private ArrayList<Currency> currencies;
    private final String selectedCode;
    private final InsetsListener itemListener;

    public CurrencyListAdapter(ArrayList<Currency> currencies, String selectedCode, PickerSession session,
                               InsetsListener itemListener) {
        this.currencies = currencies;
        this.selectedCode = selectedCode;
        this.itemListener = itemListener;
    }

    /** Shows another list, e.g. after the search text changed. */
    public void update(ArrayList<Currency> list) {
        // The new list is held by reference, and notifyDataSetChanged rebinds every row because no
        // per-item difference is worked out.
        currencies = list;
        notifyDataSetChanged();
    }

    @Override
    public Row onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent only supplies
        // layout params.
        return new Row(LayoutInflater.from(parent.getContext()).inflate(R.layout.currency_picker_item, parent, false));
    }

    @Override
    public void onBindViewHolder(Row row, int position) {
        Currency currency = currencies.get(position);
        row.flag.setText(PickerSession.flagEmoji(currency.getCode()));
        row.code.setText(currency.getCode());
        row.name.setText(currency.getName());
        // The typeface is set in both cases because rows are recycled, and a row bound bold
        // earlier would otherwise stay bold.
        row.code.setTypeface(null, currency.getCode().equals(selectedCode) ? Typeface.BOLD : Typeface.NORMAL);
        // A new listener is set on each bind, so a tap reports the currency the row shows now, not
        // the one it held before it was recycled.
        row.itemView.setOnClickListener(v -> itemListener.onCurrencyClick(currency));
    }

    @Override
    public int getItemCount() {
        return currencies.size();
    }

    static final class Row extends RecyclerView.ViewHolder {
        final TextView flag;
        final TextView code;
        final TextView name;

        /**
         * The row's views are looked up once here, not on every bind.
         */
        Row(View view) {
            super(view);
            flag = view.findViewById(R.id.cf_item_flag);
            code = view.findViewById(R.id.cf_item_code);
            name = view.findViewById(R.id.cf_item_name);
        }
    }
}
