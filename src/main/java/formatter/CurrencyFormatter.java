package formatter;

import java.math.BigDecimal;

/** Formats an amount for display: with the currency symbol and the given number of decimals. */
public interface CurrencyFormatter {
    String format(BigDecimal amount, String symbol, int decimals);
}
