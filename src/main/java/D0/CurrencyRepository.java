package D0;

import com.ralrovik.currencyflow.model.Currency;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * The ISO 4217 currencies the platform knows, with English names, a local symbol and their
 * decimal digits, plus the codes the host allows (empty: all).
 */
public class CurrencyRepository {
    private final Map<String, Currency> byCode = new TreeMap<>();
    public List<String> allowedCodes;

    public CurrencyRepository(List<String> allowed) {
        // Each currency's symbol is the shortest one its own country's locales use ("$" for USD,
        // "৳" for BDT), else the shortest any locale uses, else the code.
        Map<String, String> symbols = new HashMap<>();
        Map<String, String> homeSymbols = new HashMap<>();
        for (Locale locale : Locale.getAvailableLocales()) {
            try {
                if (locale.getCountry().length() == 2) {
                    java.util.Currency currency = java.util.Currency.getInstance(locale);
                    String code = currency.getCurrencyCode();
                    String symbol = currency.getSymbol(locale);
                    Map<String, String> into = code.startsWith(locale.getCountry()) ? homeSymbols : symbols;
                    if (!symbol.equals(code) && (!into.containsKey(code) || symbol.length() < into.get(code).length())) {
                        into.put(code, symbol);
                    }
                }
            } catch (Exception ignored) {
                // A locale without a currency.
            }
        }
        symbols.putAll(homeSymbols);
        for (java.util.Currency currency : java.util.Currency.getAvailableCurrencies()) {
            String code = currency.getCurrencyCode();
            Map<String, String> names = new HashMap<>();
            names.put("en", currency.getDisplayName(Locale.ENGLISH));
            String symbol = symbols.getOrDefault(code, currency.getSymbol(Locale.US));
            byCode.put(code, new Currency(code, names, symbol, Math.max(0, currency.getDefaultFractionDigits())));
        }
        allowedCodes = normalizeCodes(allowed);
    }

    /** The currency with that code (any case), or null. */
    public Currency findByCode(String code) {
        return code == null ? null : byCode.get(code.trim().toUpperCase(Locale.US));
    }

    /** Every known currency, by code. */
    public List<Currency> all() {
        return Collections.unmodifiableList(new ArrayList<>(byCode.values()));
    }

    /** Trimmed, upper-cased codes without nulls or blanks. */
    public static List<String> normalizeCodes(List<String> codes) {
        List<String> normalized = new ArrayList<>();
        if (codes != null) {
            for (String code : codes) {
                if (code != null && !code.trim().isEmpty()) {
                    normalized.add(code.trim().toUpperCase(Locale.US));
                }
            }
        }
        return normalized;
    }
}
