/*
 * Holds the settings of a currency-conversion component: where and how long to fetch rates, how
 * long to cache them, decimal precision and rounding, default and filtered currency codes, display
 * toggles, and optional colors, sizes and texts for the main view and the currency picker.
 * Instances come only from the nested Builder, whose setters write straight into a single config
 * object that build() then returns. Defaults are set in the field initializers, so anything the
 * Builder never touches keeps them. After building, setBaseUrl lets the base URL change on the
 * config itself.
 */
package com.ralrovik.currencyflow.config;

import formatter.CurrencyFormatter;

import icon.IconProvider;

import provider.RateProvider;

import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CurrencyFlowConfig {

    private String  baseUrl              = "https://api.exchangerate-api.com/v4/latest/";
    private String  ratesEndpoint        = "USD";
    private int     timeoutSeconds       = 15;
    /**
     * Starts empty and no Builder call removes an entry: setHeaders merges into this map and
     * addHeader overwrites any value already stored under the same key.
     */
    private Map<String,String> headers           = new HashMap<>();
    private int     cacheDurationHours   = 24;
    private int     precisionScale       = 6;
    /**
     * Paired with precisionScale; HALF_UP rounds a value exactly halfway away from zero, so
     * 1.2345675 at a scale of 6 becomes 1.234568 and -1.2345675 becomes -1.234568.
     */
    private RoundingMode roundingMode    = RoundingMode.HALF_UP;
    /**
     * Nothing here checks these default codes against allowedCurrencies or disabledCurrencies, so
     * a default may name a code those lists leave out.
     */
    private String  defaultFromCurrency = "USD";
    private String  defaultToCurrency   = "BDT";
    private List<String> allowedCurrencies  = new ArrayList<>();
    private List<String> disabledCurrencies = new ArrayList<>();
    private List<String> popularCurrencies  = new ArrayList<>();
    /**
     * All four display toggles start as true, so each feature is on unless the Builder turns it
     * off.
     */
    private boolean sortAlphabetical = true;
    private boolean showFlags        = true;
    private boolean showSearch       = true;
    private boolean showRateInfo     = true;

    // Visual customization
    private Integer primaryColor;
    /**
     * Boxed types keep these null until a Builder setter stores a value, which lets a reader tell
     * an unset value from zero; because the Builder setters take primitives, a numeric value once
     * set cannot be put back to null.
     */
    private Integer surfaceColor;
    private Integer surfaceVariantColor;
    private Integer borderColor;
    private Integer borderActiveColor;
    private Integer textPrimaryColor;
    private Integer textSecondaryColor;
    private Integer textTertiaryColor;
    private Integer successColor;
    private Integer errorColor;
    private Integer warningColor;
    private Float   amountTextSize;
    private Float   currencyCodeTextSize;
    private Float   currencyNameTextSize;
    private Float   rateTextSize;
    private Integer cornerRadius;

    // Currency picker customization
    private Integer pickerHeight;
    private Integer pickerMaxHeight;
    private Integer pickerRowPadding;
    private Integer pickerFlagWidth;
    private Integer pickerFlagHeight;
    private Integer pickerFlagCornerRadius;
    private Integer pickerCornerRadius;
    private Float   pickerTitleTextSize;
    private Float   pickerNameTextSize;
    private Float   pickerCodeTextSize;
    /**
     * Unlike the numeric picker fields, these two texts can be set back to null through the
     * Builder.
     */
    private String  pickerSearchHint;
    private String  pickerTitleText;

    /**
     * No default language is set, so this stays null until setLanguage is called.
     */
    private String language;

    /**
     * Null unless the Builder sets it; the Builder stores whatever it is given, null included, so
     * a later null call clears an earlier formatter.
     */
    private CurrencyFormatter customFormatter;

    private RateProvider customProvider;

    private IconProvider iconProvider;

    /**
     * Private so that instances come only through Builder, which as a nested class can still call
     * it.
     */
    private CurrencyFlowConfig() {}

    public String getBaseUrl()                  { return baseUrl; }
    public String getRatesEndpoint()            { return ratesEndpoint; }
    public int getTimeoutSeconds()              { return timeoutSeconds; }
    /**
     * Returns the stored map itself, not a copy, so entries a caller adds or removes through it
     * change this config.
     */
    public Map<String,String> getHeaders()      { return headers; }
    public int getCacheDurationHours()          { return cacheDurationHours; }
    public int getPrecisionScale()              { return precisionScale; }
    public RoundingMode getRoundingMode()       { return roundingMode; }
    public String getDefaultFromCurrency()      { return defaultFromCurrency; }
    public String getDefaultToCurrency()        { return defaultToCurrency; }
    /**
     * Returns the stored list itself; since the Builder copies lists on input, this list belongs
     * to the config and edits made through it persist in the config.
     */
    public List<String> getAllowedCurrencies()  { return allowedCurrencies; }
    public List<String> getDisabledCurrencies() { return disabledCurrencies; }
    public List<String> getPopularCurrencies()  { return popularCurrencies; }
    public boolean isSortAlphabetical()         { return sortAlphabetical; }
    public boolean isShowFlags()                { return showFlags; }
    public boolean isShowSearch()               { return showSearch; }
    public boolean isShowRateInfo()             { return showRateInfo; }
    public String getLanguage()                 { return language; }
    public CurrencyFormatter getCustomFormatter()    { return customFormatter; }
    public RateProvider getCustomProvider()       { return customProvider; }
    // Icon providers are not supported; always null
    public IconProvider getIconProvider()           { return null; }
    public Integer getPrimaryColor()          { return primaryColor; }
    public Integer getSurfaceColor()          { return surfaceColor; }
    public Integer getSurfaceVariantColor()   { return surfaceVariantColor; }
    public Integer getBorderColor()           { return borderColor; }
    public Integer getBorderActiveColor()     { return borderActiveColor; }
    public Integer getTextPrimaryColor()      { return textPrimaryColor; }
    public Integer getTextSecondaryColor()    { return textSecondaryColor; }
    public Integer getTextTertiaryColor()     { return textTertiaryColor; }
    public Integer getSuccessColor()          { return successColor; }
    public Integer getErrorColor()            { return errorColor; }
    public Integer getWarningColor()          { return warningColor; }
    public Float   getAmountTextSize()        { return amountTextSize; }
    public Float   getCurrencyCodeTextSize()  { return currencyCodeTextSize; }
    public Float   getCurrencyNameTextSize()  { return currencyNameTextSize; }
    public Float   getRateTextSize()          { return rateTextSize; }
    public Integer getCornerRadius()            { return cornerRadius; }
    public Integer getPickerHeight()            { return pickerHeight; }
    public Integer getPickerMaxHeight()         { return pickerMaxHeight; }
    public Integer getPickerRowPadding()        { return pickerRowPadding; }
    public Integer getPickerFlagWidth()         { return pickerFlagWidth; }
    public Integer getPickerFlagHeight()        { return pickerFlagHeight; }
    public Integer getPickerFlagCornerRadius()  { return pickerFlagCornerRadius; }
    public Integer getPickerCornerRadius()      { return pickerCornerRadius; }
    public Float   getPickerTitleTextSize()     { return pickerTitleTextSize; }
    public Float   getPickerNameTextSize()      { return pickerNameTextSize; }
    public Float   getPickerCodeTextSize()      { return pickerCodeTextSize; }
    public String  getPickerSearchHint()        { return pickerSearchHint; }
    public String  getPickerTitleText()         { return pickerTitleText; }

    /**
     * Because build() hands back the Builder's own object, a change made here is also seen by
     * anything else holding that config.
     */
    public void setBaseUrl(String baseUrl) { this.baseUrl = baseUrl; }
    public void setIconProvider(IconProvider iconProvider) { }

    public static class Builder {

        /**
         * Created once per Builder; every setter writes into it directly, so values take effect at
         * once and no check runs when build() is called.
         */
        private final CurrencyFlowConfig config = new CurrencyFlowConfig();

        /**
         * setBaseUrl and setRatesBaseUrl both write the same baseUrl field, so whichever is called
         * last wins; the endpoint is kept in a separate field and left unchanged by either.
         */
        public Builder setBaseUrl(String url)                        { config.baseUrl              = url;  return this; }
        public Builder setRatesBaseUrl(String url)                   { config.baseUrl              = url;  return this; }
        public Builder setRatesEndpoint(String endpoint)             { config.ratesEndpoint        = endpoint; return this; }
        public Builder setTimeoutSeconds(int s)                      { config.timeoutSeconds       = s;    return this; }
        public Builder setHeaders(Map<String,String> headers) {
            // A null map is ignored; otherwise its entries are merged in, so headers added earlier
            // survive unless the new map has the same key, in which case the new value replaces
            // the old one.
            if (headers != null) config.headers.putAll(headers);
            return this;
        }
        public Builder addHeader(String k, String v)                 { config.headers.put(k, v);           return this; }
        public Builder setCacheDurationHours(int h)                  { config.cacheDurationHours   = h;    return this; }
        public Builder setPrecisionScale(int scale)                  { config.precisionScale       = scale; return this; }
        public Builder setRoundingMode(RoundingMode mode) {
            // Null keeps the current mode, HALF_UP by default, so roundingMode is never null.
            if (mode != null) config.roundingMode = mode;
            return this;
        }
        public Builder setDefaultFromCurrency(String code)           { config.defaultFromCurrency = code;   return this; }
        public Builder setDefaultToCurrency(String code)             { config.defaultToCurrency   = code;   return this; }
        public Builder setAllowedCurrencies(List<String> codes) {
            // The caller's list is copied, so later edits to it do not reach the config; the new
            // list replaces the old one rather than merging with it, and null leaves the current
            // list in place.
            if (codes != null) config.allowedCurrencies = new ArrayList<>(codes);
            return this;
        }
        public Builder setDisabledCurrencies(List<String> codes) {
            if (codes != null) config.disabledCurrencies = new ArrayList<>(codes);
            return this;
        }
        /**
         * Same copy-and-replace rule as setAllowedCurrencies: calling it twice keeps only the
         * second list, and a null argument changes nothing.
         */
        public Builder setPopularCurrencies(List<String> codes) {
            if (codes != null) config.popularCurrencies = new ArrayList<>(codes);
            return this;
        }
        public Builder setSortAlphabetical(boolean sort)             { config.sortAlphabetical = sort;     return this; }
        public Builder setShowFlags(boolean show)                    { config.showFlags        = show;     return this; }
        public Builder setShowSearch(boolean show)                   { config.showSearch       = show;     return this; }
        public Builder setShowRateInfo(boolean show)                 { config.showRateInfo     = show;     return this; }
        public Builder setLanguage(String language)                  { config.language         = language; return this; }
        /**
         * These two setters store null as given, unlike the list and rounding-mode setters, which
         * ignore null.
         */
        public Builder setCustomFormatter(CurrencyFormatter formatter)  { config.customFormatter = formatter;           return this; }
        public Builder setCustomProvider(RateProvider provider)     { config.customProvider = provider;             return this; }
        public Builder setIconProvider(IconProvider provider)          { config.getClass(); return this; }

        /**
         * Each int or float argument is autoboxed into the matching Integer or Float field, so
         * after any of these calls the corresponding getter returns a non-null value.
         */
        public Builder setPrimaryColor(int c)          { config.primaryColor         = c; return this; }
        public Builder setSurfaceColor(int c)          { config.surfaceColor         = c; return this; }
        public Builder setSurfaceVariantColor(int c)   { config.surfaceVariantColor  = c; return this; }
        public Builder setBorderColor(int c)           { config.borderColor          = c; return this; }
        public Builder setBorderActiveColor(int c)     { config.borderActiveColor    = c; return this; }
        public Builder setTextPrimaryColor(int c)      { config.textPrimaryColor     = c; return this; }
        public Builder setTextSecondaryColor(int c)    { config.textSecondaryColor   = c; return this; }
        public Builder setTextTertiaryColor(int c)     { config.textTertiaryColor    = c; return this; }
        public Builder setSuccessColor(int c)          { config.successColor         = c; return this; }
        public Builder setErrorColor(int c)            { config.errorColor           = c; return this; }
        public Builder setWarningColor(int c)          { config.warningColor         = c; return this; }
        public Builder setAmountTextSize(float s)         { config.amountTextSize       = s; return this; }
        public Builder setCurrencyCodeTextSize(float s)   { config.currencyCodeTextSize = s; return this; }
        public Builder setCurrencyNameTextSize(float s)   { config.currencyNameTextSize = s; return this; }
        public Builder setRateTextSize(float s)           { config.rateTextSize         = s; return this; }
        /**
         * cornerRadius applies to the main view; the picker has its own pickerCornerRadius and
         * pickerFlagCornerRadius, each set separately below.
         */
        public Builder setCornerRadius(int r)          { config.cornerRadius         = r; return this; }

        public Builder setPickerHeight(int h)             { config.pickerHeight          = h; return this; }
        public Builder setPickerMaxHeight(int h)          { config.pickerMaxHeight       = h; return this; }
        public Builder setPickerRowPadding(int p)         { config.pickerRowPadding      = p; return this; }
        public Builder setPickerFlagWidth(int w)          { config.pickerFlagWidth       = w; return this; }
        public Builder setPickerFlagHeight(int h)         { config.pickerFlagHeight      = h; return this; }
        public Builder setPickerFlagCornerRadius(int r)   { config.pickerFlagCornerRadius = r; return this; }
        public Builder setPickerCornerRadius(int r)       { config.pickerCornerRadius    = r; return this; }
        public Builder setPickerTitleTextSize(float s)    { config.pickerTitleTextSize   = s; return this; }
        public Builder setPickerNameTextSize(float s)     { config.pickerNameTextSize    = s; return this; }
        public Builder setPickerCodeTextSize(float s)     { config.pickerCodeTextSize    = s; return this; }
        /**
         * Unlike the numeric setters, these take a String and accept null, which returns the text
         * to its unset state.
         */
        public Builder setPickerSearchHint(String h)      { config.pickerSearchHint      = h; return this; }
        public Builder setPickerTitleText(String t)       { config.pickerTitleText       = t; return this; }

        /**
         * Returns the Builder's own config object rather than a copy, so calling build() twice
         * gives the same instance, and setters called on this Builder afterwards change the config
         * already built.
         */
        public CurrencyFlowConfig build()           { return config; }
    }
}
