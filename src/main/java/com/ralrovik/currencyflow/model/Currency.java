package com.ralrovik.currencyflow.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Represents a currency with its metadata including localized names and formatting information.
 */
public class Currency implements Serializable {
    private static final long serialVersionUID = 1L;

    private int decimalDigits;
    private boolean enabled;
    private String code;
    private String countryName;
    private Map<String, String> names;
    private String symbol;

    /**
     * Default constructor initializing collections.
     */
    public Currency() {
        // The code stays null here until setCode is called; getCode and equals then treat it as
        // "".
        this.names = new HashMap<>();
        this.decimalDigits = 2;
        this.enabled = true;
    }

    /**
     * Constructs a currency with its code, localized names, symbol and decimal places.
     *
     * @param code          The currency code.
     * @param names         Localized names keyed by language code.
     * @param symbol        The currency symbol.
     * @param decimalDigits The number of decimal places.
     */
    public Currency(String code, Map<String, String> names, String symbol, int decimalDigits) {
        this.names = new HashMap<>();
        this.enabled = true;
        // Locale.US keeps upper-casing independent of the default locale, so the same input always
        // yields the same code. Null becomes "".
        this.code = code != null ? code.toUpperCase(Locale.US) : "";
        if (names != null) {
            // The entries are copied, so later changes to the caller's map do not reach this
            // currency.
            this.names.putAll(names);
        }
        this.symbol = symbol == null ? "" : symbol;
        // Not range-checked; zero or negative values are stored as given.
        this.decimalDigits = decimalDigits;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Currency currency = (Currency) o;
        // Equality rests on the code alone, so two currencies with different names, symbols or
        // digits are equal. hashCode must keep to the same rule.
        return getCode().equals(currency.getCode());
    }

    /**
     * Gets the upper-cased currency code.
     */
    public String getCode() {
        // Upper-cases again because the field can still be null after the default constructor.
        if (code != null) {
            return code.toUpperCase(Locale.US);
        }
        return "";
    }

    public String getCountryName() { return countryName; }

    /**
     * Gets the number of decimal places for this currency.
     */
    public int getDecimalDigits() { return decimalDigits; }

    /**
     * Gets the name of this currency in the specified language.
     *
     * @param language The language code.
     * @return The name of this currency.
     */
    public String getName(String language) {
        // Lookup order is the requested language, then the JVM default language, then "en", then
        // the code itself. The result is never null unless a mapped value is null.
        if (language != null && names.containsKey(language)) {
            return names.get(language);
        }

        String defaultLanguage = Locale.getDefault().getLanguage();
        if (names.containsKey(defaultLanguage)) {
            return names.get(defaultLanguage);
        }

        // Fallback to English
        if (names.containsKey("en")) {
            return names.get("en");
        }

        // If nothing found, use the code
        return getCode();
    }

    /**
     * Gets the name of this currency in the default language.
     *
     * @return The name of this currency.
     */
    public String getName() {

        // Passing null skips the first step, so the JVM default language is tried first.
        return getName(null);
    }

    /**
     * Gets all localized names for this currency.
     */
    public Map<String, String> getNames() { return names; }

    /**
     * Gets the currency symbol (e.g., $, €, £).
     */
    public String getSymbol() {
        // setSymbol stores null as given, so this guard is still needed.
        if (symbol != null) {
            return symbol;
        }
        return "";
    }

    @Override
    public int hashCode() {
        // Built from getCode, the same as equals; change both together.
        return getCode().hashCode();
    }

    /**
     * Checks if this currency is enabled for use.
     */
    public boolean isEnabled() { return enabled; }

    /**
     * Sets the currency code.
     */
    public void setCode(String code) {
        this.code = code != null ? code.toUpperCase(Locale.US) : "";
    }

    public void setCountryName(String countryName) { this.countryName = countryName; }

    /**
     * Sets the number of decimal places for this currency.
     */
    public void setDecimalDigits(int decimalDigits) { this.decimalDigits = decimalDigits; }

    /**
     * Sets whether this currency is enabled for use.
     */
    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    /**
     * Sets all localized names for this currency.
     */
    public void setNames(Map<String, String> names) {
        // Keeps the caller's map itself rather than a copy, unlike the constructor. Null becomes
        // an empty map.
        this.names = names != null ? names : new HashMap<>();
    }

    /**
     * Sets the currency symbol.
     */
    public void setSymbol(String symbol) { this.symbol = symbol; }

    @Override
    public String toString() {
        return getCode() + " - " + getName();
    }
}
