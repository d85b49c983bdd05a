package com.ralrovik.currencyflow.model;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Represents the result of a currency conversion operation.
 */
public class ConversionResult implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * All fields are final and set only in the constructor, which does no checks, so any reference
     * field holds exactly what the caller passed, null included.
     */
    private final BigDecimal inputAmount;
    private final String fromCurrency;
    private final String toCurrency;
    private final BigDecimal rate;
    private final BigDecimal convertedAmount;
    private final long timestamp;
    /**
     * The stale and offline flags are independent; both, either or neither may be set.
     */
    private final boolean isStale;
    private final boolean isOffline;

    /**
     * Constructs a new ConversionResult.
     *
     * @param inputAmount     The original amount in the source currency.
     * @param fromCurrency    The source currency code.
     * @param toCurrency      The target currency code.
     * @param rate            The exchange rate used.
     * @param convertedAmount The resulting amount in the target currency.
     * @param timestamp       The timestamp of the rate data.
     * @param isStale         Whether the rate data is stale.
     * @param isOffline       Whether the conversion is based on offline data.
     */
    public ConversionResult(BigDecimal inputAmount, String fromCurrency, String toCurrency,
                            BigDecimal rate, BigDecimal convertedAmount, long timestamp,
                            boolean isStale, boolean isOffline) {
        this.inputAmount = inputAmount;
        this.fromCurrency = fromCurrency;
        this.toCurrency = toCurrency;
        this.rate = rate;
        this.convertedAmount = convertedAmount;
        this.timestamp = timestamp;
        this.isStale = isStale;
        this.isOffline = isOffline;
    }

    public BigDecimal getConvertedAmount() { return convertedAmount; }
    public String getFromCurrency() { return fromCurrency; }
    public BigDecimal getInputAmount() { return inputAmount; }
    public BigDecimal getRate() { return rate; }
    public long getTimestamp() { return timestamp; }
    public String getToCurrency() { return toCurrency; }
    public boolean isOffline() { return isOffline; }
    public boolean isStale() { return isStale; }

    @Override
    public String toString() {
        // Null fields print as "null". Amounts use BigDecimal.toString, which can switch to
        // exponent notation, e.g. 1E+3 for a value with negative scale.
        return inputAmount + " " + fromCurrency + " -> " +
                convertedAmount + " " + toCurrency +
                " (Rate: " + rate + ")";
    }
}
