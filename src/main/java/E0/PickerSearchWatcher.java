/*
 * Refilters the currency list after each edit of the search field. The whole text goes through
 * PickerSession.filterCurrencies, the adapter gets the matches, and the optional empty-state view
 * is shown only when nothing matched. The two earlier TextWatcher callbacks do nothing, so the
 * work runs once per edit, on the final text.
 */
package E0;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.ralrovik.currencyflow.model.Currency;

import D0.CurrencyRepository;

import java.util.ArrayList;

/** Filters the picker's list as the search text changes; an empty result shows emptyText. */
public final class PickerSearchWatcher implements TextWatcher {
    private final PickerSession session;
    private final CurrencyRepository repository;
    private final CurrencyListAdapter adapter;
    private final TextView emptyText;

    public PickerSearchWatcher(PickerSession session, CurrencyRepository repository, CurrencyListAdapter adapter,
                               TextView emptyText) {
        this.session = session;
        this.repository = repository;
        this.adapter = adapter;
        this.emptyText = emptyText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Each search starts again from the repository instead of narrowing the last result, so
        // deleting characters widens the list again.
        ArrayList<Currency> matches = session.filterCurrencies(repository, s.toString());
        adapter.update(matches);
        if (emptyText != null) {
            emptyText.setVisibility(matches.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }
}
