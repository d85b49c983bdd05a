package com.ralrovik.currencyflow.model;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Represents the result of a currency rate request.
 */
public class RateResult implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Immutable after construction; no argument is checked, so nulls pass through as given.
     */
    private final String fromCurrency;
    private final String toCurrency;
    private final BigDecimal rate;
    private final long timestamp;
    private final boolean isStale;
    private final boolean isOffline;
    /**
     * Only this type carries a source; ConversionResult does not.
     */
    private final String source;

    /**
     * Constructs a new RateResult.
     *
     * @param fromCurrency Base currency code.
     * @param toCurrency   Target currency code.
     * @param rate         Exchange rate.
     * @param timestamp    Timestamp of this rate.
     * @param isStale      Whether this rate is stale (old).
     * @param isOffline    Whether this rate was retrieved offline.
     * @param source       The source of this rate.
     */
    public RateResult(String fromCurrency, String toCurrency, BigDecimal rate,
                      long timestamp, boolean isStale, boolean isOffline, String source) {
        this.fromCurrency = fromCurrency;
        this.toCurrency = toCurrency;
        this.rate = rate;
        this.timestamp = timestamp;
        this.isStale = isStale;
        this.isOffline = isOffline;
        this.source = source;
    }

    public String getFromCurrency() { return fromCurrency; }
    public BigDecimal getRate() { return rate; }
    public String getSource() { return source; }
    public long getTimestamp() { return timestamp; }
    public String getToCurrency() { return toCurrency; }
    public boolean isOffline() { return isOffline; }
    public boolean isStale() { return isStale; }

    @Override
    public String toString() {
        // Gives e.g. "1 USD = 0.92 EUR". Timestamp, the stale and offline flags and the source are
        // left out.
        return "1 " + fromCurrency + " = " + rate + " " + toCurrency;
    }
}
