package E0;

import android.view.View;

import com.ralrovik.currencyflow.ui.CurrencyConverterView;

/**
 * Clicks of the converter: swap (0), the from card (1), the to card (2) and the rate row (3),
 * which fetches the rate again.
 */
public final class ConverterClickListener implements View.OnClickListener {
    private final CurrencyConverterView view;
    private final int which;

    public ConverterClickListener(CurrencyConverterView view, int which) {
        this.view = view;
        this.which = which;
    }

    @Override
    public void onClick(View v) {
        switch (which) {
            case 0: {
                // The new source needs its own rates, so setFromCurrency fetches them.
                String from = view.fromCurrency;
                String to = view.toCurrency;
                view.setToCurrency(from);
                view.setFromCurrency(to);
                break;
            }
            case 1:
                if (view.currencySelectionEnabled && view.fromCurrencySelectionEnabled) {
                    view.showCurrencyPicker(true);
                }
                break;
            case 2:
                if (view.currencySelectionEnabled && view.toCurrencySelectionEnabled) {
                    view.showCurrencyPicker(false);
                }
                break;
            default:
                view.startRateFetch();
                break;
        }
    }
}
