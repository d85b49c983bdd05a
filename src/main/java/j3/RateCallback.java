/*
 * Receives the outcome of a rate fetch for one converter view and applies it through view.post, so
 * the view's fields and widgets change on its UI thread even when the call comes from another
 * thread. Both outcomes first clear the view's fetchingRate flag and its loading state. Success
 * then stores the rate, hides the error and recomputes the conversion; failure shows the error's
 * message.
 */
package j3;

import android.view.View;

import com.ralrovik.currencyflow.model.CurrencyFlowError;
import com.ralrovik.currencyflow.model.ExchangeRate;
import com.ralrovik.currencyflow.ui.CurrencyConverterView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Delivers a rate fetch to its converter view, on the main thread. */
public final class RateCallback {
    private final CurrencyConverterView view;

    public RateCallback(int selector, CurrencyConverterView view) {
        this.view = view;
    }

    public void onRates(ExchangeRate rate) {
        view.post(() -> {
            view.exchangeRate = rate;
            finish();
            view.errorContainer.setVisibility(View.GONE);
            // The timestamp is read as epoch milliseconds and formatted with US month names in the
            // device's default time zone.
            view.lastUpdatedText.setText("Updated " + new SimpleDateFormat("MMM d, HH:mm", Locale.US)
                    .format(new Date(rate.getTimestamp())));
            view.updateConversion();
        });
    }

    public void onError(CurrencyFlowError error) {
        view.post(() -> {
            finish();
            view.errorText.setText(error.getMessage());
            view.errorContainer.setVisibility(View.VISIBLE);
        });
    }

    private void finish() {
        view.fetchingRate = false;
        view.loadingIndicator.setVisibility(View.GONE);
        view.hideLoadingState();
    }
}
