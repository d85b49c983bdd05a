package E0;

import android.text.Editable;
import android.text.TextWatcher;

import com.ralrovik.currencyflow.ui.CurrencyConverterView;

/** Text watcher shared by several screens; the selector tells which job it runs. */
public final class AmountTextWatcher implements TextWatcher {
    private final int selector;
    private final Object target;

    public AmountTextWatcher(int selector, Object target) {
        this.selector = selector;
        this.target = target;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (selector == 0) {
            // The converter's amount: convert again.
            ((CurrencyConverterView) target).updateConversion();
        }
    }
}
