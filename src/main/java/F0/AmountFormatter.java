/*
 * Formats an amount with two decimals, comma grouping and US separators, then appends the currency
 * code. A null amount, or a null or empty code, gives null instead of a string.
 */
package F0;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/** An amount with its currency code, e.g. "1,000.00 USD". */
public final class AmountFormatter {
    private AmountFormatter() {
    }

    public static String format(BigDecimal amount, String currencyCode) {
        if (amount == null || currencyCode == null || currencyCode.isEmpty()) {
            return null;
        }
        // HALF_UP turns 2.345 into "2.35", and 1234.5 shows as "1,234.50". The US symbols give the
        // same output whatever the device locale.
        DecimalFormat format = new DecimalFormat("#,##0.00", DecimalFormatSymbols.getInstance(Locale.US));
        format.setRoundingMode(RoundingMode.HALF_UP);
        return format.format(amount) + " " + currencyCode;
    }
}
