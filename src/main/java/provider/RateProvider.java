package provider;

import com.ralrovik.currencyflow.model.ExchangeRate;

/** A source of exchange rates that replaces the HTTP fetch when set on the config. */
public interface RateProvider {
    ExchangeRate getRates(String baseCurrency) throws Exception;
}
