package com.ralrovik.currencyflow.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Represents a set of exchange rates for a base currency.
 */
public class ExchangeRate implements Serializable {
    private static final long serialVersionUID = 1L;

    private String baseCurrency;
    private Map<String, BigDecimal> rates;
    private long timestamp;
    private String provider;
    private String version;

    /**
     * Default constructor initializing the rates map.
     */
    public ExchangeRate() {
        // baseCurrency stays null, so getBaseCurrency returns "" and isValid returns false until
        // it is set.
        this.rates = new HashMap<>();
    }

    /**
     * Constructs a set of exchange rates for the given base currency.
     *
     * @param baseCurrency The base currency code.
     * @param rates        Map of currency codes to exchange rates.
     * @param timestamp    The timestamp of these rates.
     * @param provider     The name of the provider.
     * @param version      The version identifier.
     */
    public ExchangeRate(String baseCurrency, Map<String, BigDecimal> rates, long timestamp,
                        String provider, String version) {
        this.rates = new HashMap<>();
        // Upper-cased with Locale.US, and null becomes "". Keys in the rates map are not changed,
        // so their case stays as supplied.
        this.baseCurrency = baseCurrency != null ? baseCurrency.toUpperCase(Locale.US) : "";
        if (rates != null) {
            // The entries are copied; later changes to the caller's map do not affect these rates.
            this.rates.putAll(rates);
        }
        this.timestamp = timestamp;
        this.provider = provider;
        this.version = version;
    }

    /**
     * Gets the base currency for these rates.
     */
    public String getBaseCurrency() {
        if (baseCurrency != null) {
            // Upper-cases again because the field is null after the default constructor.
            return baseCurrency.toUpperCase(Locale.US);
        }
        return "";
    }

    /**
     * Gets the name of the provider that supplied these rates.
     */
    public String getProvider() {
        return provider;
    }

    /**
     * Gets the map of currency codes to exchange rates.
     */
    public Map<String, BigDecimal> getRates() {
        // The live map is returned; changes made through it alter this object.
        return rates;
    }

    /**
     * Gets the timestamp of these rates.
     */
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Gets the version identifier of these rates.
     */
    public String getVersion() {
        return version;
    }

    /**
     * Checks if these exchange rates are valid.
     */

    public boolean isValid() {

        // A blank base such as "  " fails, as does the "" stored for a null base.
        if (baseCurrency == null || baseCurrency.trim().isEmpty()) {
            return false;
        }

        if (rates == null || rates.isEmpty()) {
            return false;
        }

        // One bad entry makes the whole set invalid; an empty map fails above.
        for (Map.Entry<String, BigDecimal> entry : rates.entrySet()) {
            if (entry.getKey() == null || entry.getKey().trim().isEmpty()) {
                return false; // Empty currency codes
            }

            BigDecimal rate = entry.getValue();
            // compareTo ignores scale, so 0.00 counts as zero and is rejected along with negative
            // rates.
            if (rate == null || rate.compareTo(BigDecimal.ZERO) <= 0) {
                return false; // Invalid rate values
            }
        }

        return true;
    }

    /**
     * Sets the base currency for these rates.
     */
    public void setBaseCurrency(String baseCurrency) {
        this.baseCurrency = baseCurrency != null ? baseCurrency.toUpperCase(Locale.US) : "";
    }

    /**
     * Sets the name of the provider that supplied these rates.
     */
    public void setProvider(String provider) {
        this.provider = provider;
    }

    /**
     * Sets the map of currency codes to exchange rates.
     */
    public void setRates(Map<String, BigDecimal> rates) {
        // Keeps the caller's map itself rather than a copy; null becomes an empty map.
        this.rates = rates != null ? rates : new HashMap<>();
    }

    /**
     * Sets the timestamp of these rates.
     */
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Sets the version identifier of these rates.
     */
    public void setVersion(String version) {
        this.version = version;
    }
}
