/*
 * Caches fetched tables in memory per upper-cased base code. fetch returns a cached table younger
 * than cacheDurationHours. Otherwise it asks the custom provider or downloads baseUrl + code, then
 * validates the result and stores it with the current time. If that fails, any earlier table for
 * the base is returned regardless of age; without one, the failure surfaces as a
 * CurrencyFlowError. Both maps are touched only under the cache lock, while the network step runs
 * outside it.
 */
package D0;

import com.ralrovik.currencyflow.config.CurrencyFlowConfig;
import com.ralrovik.currencyflow.model.CurrencyFlowError;
import com.ralrovik.currencyflow.model.CurrencyFlowError.ErrorCode;
import com.ralrovik.currencyflow.model.ExchangeRate;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Fetches exchange rates for a base currency, in the background on executor: from the config's
 * RateProvider when set, else GET baseUrl + base code with the config's headers and timeout.
 * Rates are kept for cacheDurationHours; an older copy is still used when a fetch fails.
 */
public class RateFetcher {
    /**
     * A single daemon thread runs queued work one task at a time in submission order, and it does
     * not keep the process alive on its own.
     */
    public final Executor executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "currencyflow-rates");
        thread.setDaemon(true);
        return thread;
    });
    private final CurrencyFlowConfig config;
    /**
     * Both maps are keyed by the upper-cased base code and guarded by the lock on cache.
     */
    private final Map<String, ExchangeRate> cache = new HashMap<>();
    private final Map<String, Long> fetchedAt = new HashMap<>();

    public RateFetcher(CurrencyFlowConfig config) {
        this.config = config;
    }

    public ExchangeRate fetch(String baseCode, int timeoutSeconds) throws CurrencyFlowError {
        // Locale.US makes "usd" and "USD" share one entry whatever the default locale is.
        String base = baseCode.toUpperCase(java.util.Locale.US);
        synchronized (cache) {
            Long at = fetchedAt.get(base);
            // Age counts from when this class stored the table, not from the rate's own timestamp.
            // With cacheDurationHours = 1 the window is 3,600,000 ms, so a table stored 59 minutes
            // ago is returned without any fetch.
            if (at != null && System.currentTimeMillis() - at < config.getCacheDurationHours() * 3_600_000L) {
                return cache.get(base);
            }
        }
        // The lock is released during the fetch, so cached reads for other bases are not blocked
        // while the network call is in progress.
        try {
            ExchangeRate rate = config.getCustomProvider() != null
                    ? config.getCustomProvider().getRates(base)
                    : download(base, timeoutSeconds);
            // A null table or one that fails isValid is thrown as a failure, so it reaches the
            // catch below and can fall back to the cache.
            if (rate == null || !rate.isValid()) {
                throw new CurrencyFlowError(ErrorCode.INVALID_RESPONSE, "Invalid rates for " + base);
            }
            synchronized (cache) {
                cache.put(base, rate);
                fetchedAt.put(base, System.currentTimeMillis());
            }
            return rate;
        } catch (Exception e) {
            // Any failure here falls back to the last good table for this base, however old it is.
            // That includes the INVALID_RESPONSE above, a non-200 answer and a timeout.
            synchronized (cache) {
                if (cache.containsKey(base)) {
                    return cache.get(base);
                }
            }
            // With no cached copy, a CurrencyFlowError keeps its own code, a
            // SocketTimeoutException becomes TIMEOUT, and anything else becomes NETWORK_ERROR with
            // the cause kept.
            if (e instanceof CurrencyFlowError) {
                throw (CurrencyFlowError) e;
            }
            if (e instanceof SocketTimeoutException) {
                throw new CurrencyFlowError(ErrorCode.TIMEOUT, "Timed out loading rates", e);
            }
            throw new CurrencyFlowError(ErrorCode.NETWORK_ERROR, "Could not load rates: " + e.getMessage(), e);
        }
    }

    private ExchangeRate download(String base, int timeoutSeconds) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(config.getBaseUrl() + base).openConnection();
        try {
            // Seconds become milliseconds, so a timeout of 10 gives 10,000 ms for connecting and
            // 10,000 ms for each read wait.
            connection.setConnectTimeout(timeoutSeconds * 1000);
            connection.setReadTimeout(timeoutSeconds * 1000);
            connection.setRequestProperty("Accept", "application/json");
            // The config headers are set after Accept, so a configured Accept header replaces the
            // default one.
            for (Map.Entry<String, String> header : config.getHeaders().entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            int status = connection.getResponseCode();
            // Only 200 counts as success; every other status, including other 2xx codes, is an
            // error.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new CurrencyFlowError(ErrorCode.NETWORK_ERROR, "Rates service answered HTTP " + status);
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // The whole body is read into memory before parsing.
            try (InputStream in = connection.getInputStream()) {
                in.transferTo(body);
            }
            return parse(new String(body.toByteArray(), StandardCharsets.UTF_8));
        } finally {
            // The finally block disconnects on both the success path and the error path.
            connection.disconnect();
        }
    }

    /** The exchange-rate JSON: base, rates, time_last_updated (seconds), provider and date. */
    static ExchangeRate parse(String json) throws CurrencyFlowError {
        try {
            JSONObject root = new JSONObject(json);
            JSONObject ratesJson = root.getJSONObject("rates");
            Map<String, BigDecimal> rates = new HashMap<>();
            for (Iterator<String> keys = ratesJson.keys(); keys.hasNext(); ) {
                String code = keys.next();
                // Each rate is read with getString and turned into a BigDecimal, so a single
                // non-numeric rate makes the whole response unreadable.
                rates.put(code, new BigDecimal(ratesJson.getString(code)));
            }
            // time_last_updated is in seconds and the timestamp is in milliseconds, so 1,000
            // becomes 1,000,000. An absent field gives 0.
            return new ExchangeRate(root.getString("base"), rates, root.optLong("time_last_updated") * 1000L,
                    root.optString("provider", ""), root.optString("date", ""));
        } catch (Exception e) {
            // A missing base or rates, malformed JSON, or a bad rate all end as INVALID_RESPONSE
            // with the cause kept.
            throw new CurrencyFlowError(ErrorCode.INVALID_RESPONSE, "Unreadable rates response", e);
        }
    }
}
