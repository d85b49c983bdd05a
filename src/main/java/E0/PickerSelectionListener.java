package E0;

import com.ralrovik.currencyflow.model.Currency;
import com.ralrovik.currencyflow.ui.CurrencyConverterView;

/** Sets the currency picked in the picker as the converter's source or target. */
public final class PickerSelectionListener {
    private final CurrencyConverterView view;
    private final boolean isFrom;

    public PickerSelectionListener(CurrencyConverterView view, boolean isFrom) {
        this.view = view;
        this.isFrom = isFrom;
    }

    public void onSelected(Currency currency) {
        if (isFrom) {
            view.setFromCurrency(currency.getCode());
        } else {
            view.setToCurrency(currency.getCode());
        }
    }
}
