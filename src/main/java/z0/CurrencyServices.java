/*
 * Holds one process-wide set of currency services built from a config, plus a list of converter
 * hosts. Hosts register and unregister under the class lock at any time. init builds a new
 * instance under that same lock and copies the host list, then calls startRateFetch on each host
 * outside the lock, so a host may register or unregister during those calls. getInstance reads the
 * volatile field and fails until init has run. A second init replaces the instance and starts a
 * fetch again for every registered host.
 */
package z0;

import com.ralrovik.currencyflow.config.CurrencyFlowConfig;

import D0.CurrencyRepository;
import D0.RateConverter;
import D0.RateFetcher;
import formatter.CurrencyFormatter;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The currency converter's services: its config, the rate fetcher, the currency list, the
 * converter and the formatter. Converter views register while attached; views registered before
 * init fetch their rates once it runs.
 */
public final class CurrencyServices {
    private static volatile CurrencyServices instance;
    private static final List<ConverterHost> hosts = new ArrayList<>();

    public final CurrencyFlowConfig config;
    public final RateFetcher rateFetcher;
    public final CurrencyRepository currencies;
    public final RateConverter converter;
    public final CurrencyFormatter formatter;

    private CurrencyServices(CurrencyFlowConfig config) {
        this.config = config;
        this.rateFetcher = new RateFetcher(config);
        this.currencies = new CurrencyRepository(config.getAllowedCurrencies());
        this.converter = new RateConverter(config);
        // A formatter from the config is used as given; without one, formatAmount serves as the
        // CurrencyFormatter.
        this.formatter = config.getCustomFormatter() != null ? config.getCustomFormatter() : CurrencyServices::formatAmount;
    }

    public static void init(CurrencyFlowConfig config) {
        List<ConverterHost> waiting;
        synchronized (CurrencyServices.class) {
            instance = new CurrencyServices(config);
            waiting = new ArrayList<>(hosts);
        }
        for (ConverterHost host : waiting) {
            host.startRateFetch();
        }
    }

    /** The services; throws IllegalStateException before init. */
    public static CurrencyServices getInstance() {
        CurrencyServices services = instance;
        if (services == null) {
            throw new IllegalStateException("CurrencyServices is not initialized");
        }
        return services;
    }

    public static synchronized void register(ConverterHost host) {
        // A host registered twice is kept once, so init starts its fetch only once.
        if (!hosts.contains(host)) {
            hosts.add(host);
        }
    }

    public static synchronized void unregister(ConverterHost host) {
        hosts.remove(host);
    }

    /** Grouped amount with the symbol in front, e.g. "৳12,145.00". */
    static String formatAmount(BigDecimal amount, String symbol, int decimals) {
        // US symbols fix the grouping comma and the decimal point whatever the device locale. For
        // example, 12145 with decimals 2 gives 12,145.00, and a null symbol puts nothing in front.
        // Negative decimals are clamped to zero, and rounding is half up.
        DecimalFormat format = new DecimalFormat("#,##0", DecimalFormatSymbols.getInstance(Locale.US));
        format.setMinimumFractionDigits(Math.max(0, decimals));
        format.setMaximumFractionDigits(Math.max(0, decimals));
        format.setRoundingMode(RoundingMode.HALF_UP);
        return (symbol != null ? symbol : "") + format.format(amount);
    }
}
