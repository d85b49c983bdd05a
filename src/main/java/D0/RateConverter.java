package D0;

import com.ralrovik.currencyflow.config.CurrencyFlowConfig;
import com.ralrovik.currencyflow.model.ConversionResult;
import com.ralrovik.currencyflow.model.ExchangeRate;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

/**
 * Converts amounts with a rate table: the cross rate to/from is worked out at the config's
 * precision and rounding, and the result is rounded to the requested scale.
 */
public class RateConverter {
    private final CurrencyFlowConfig config;

    public RateConverter(CurrencyFlowConfig config) {
        this.config = config;
    }

    /**
     * Throws IllegalArgumentException when the table has no rate for either currency. No fee
     * schedule is configured, so includeFees adds nothing.
     */
    public ConversionResult convert(BigDecimal amount, String from, String to, ExchangeRate rate,
                                    int scale, boolean roundHalfUp, boolean includeFees) {
        BigDecimal fromRate = rateOf(rate, from);
        BigDecimal toRate = rateOf(rate, to);
        BigDecimal cross = toRate.divide(fromRate, config.getPrecisionScale(), config.getRoundingMode());
        RoundingMode rounding = roundHalfUp ? RoundingMode.HALF_UP : config.getRoundingMode();
        BigDecimal converted = amount.multiply(cross).setScale(scale, rounding);
        boolean stale = System.currentTimeMillis() - rate.getTimestamp() > config.getCacheDurationHours() * 3_600_000L;
        return new ConversionResult(amount, from, to, cross, converted, rate.getTimestamp(), stale, false);
    }

    private static BigDecimal rateOf(ExchangeRate rate, String code) {
        if (code.equalsIgnoreCase(rate.getBaseCurrency())) {
            return BigDecimal.ONE;
        }
        for (Map.Entry<String, BigDecimal> entry : rate.getRates().entrySet()) {
            if (entry.getKey().equalsIgnoreCase(code)) {
                return entry.getValue();
            }
        }
        throw new IllegalArgumentException("No rate for " + code);
    }
}
