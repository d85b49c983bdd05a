/*
 * Example of the currency converter library (README, Examples): a plain Activity that starts the
 * converter's services against a rates service and shows a CurrencyConverterView.
 */
package example;

import android.app.Activity;
import android.os.Bundle;

import com.ralrovik.currencyflow.config.CurrencyFlowConfig;
import com.ralrovik.currencyflow.ui.CurrencyConverterView;
import com.solvavo.solvavo.config.NativeConfig;

import java.util.Arrays;

import z0.CurrencyServices;

public class CurrencyExampleActivity extends Activity {
    public CurrencyConverterView converter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CurrencyServices.init(new CurrencyFlowConfig.Builder()
                .setBaseUrl(NativeConfig.getApiUrlWithPrefix() + "rates/")
                .setPopularCurrencies(Arrays.asList("USD", "BDT", "EUR"))
                .build());
        converter = new CurrencyConverterView(this, null);
        setContentView(converter);
    }
}
