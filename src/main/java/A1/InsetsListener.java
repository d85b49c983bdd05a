package A1;

import com.ralrovik.currencyflow.model.Currency;

import E0.PickerSession;

/**
 * Callbacks shared by several screens; the selector tells which job it runs. 5: a currency row
 * tapped in the picker goes to the session's listener, then the picker closes.
 */
public final class InsetsListener {
    private final int selector;
    private final Object target;

    public InsetsListener(int selector, Object target) {
        this.selector = selector;
        this.target = target;
    }

    public void onCurrencyClick(Currency currency) {
        if (selector == 5) {
            PickerSession session = (PickerSession) target;
            session.selectionListener.onSelected(currency);
            if (session.dialog != null) {
                session.dialog.dismiss();
            }
        }
    }
}
