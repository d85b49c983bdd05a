/*
 * Runs one fetch of rates for baseCode, with the given timeout in seconds, and reports the outcome
 * to the callback. A CurrencyFlowError goes to onError; no other exception is caught here.
 */
package A1;

import com.ralrovik.currencyflow.model.CurrencyFlowError;

import D0.RateFetcher;
import j3.RateCallback;

/** Fetches the rates of one base currency and hands them, or the error, to the callback. */
public final class RateFetchTask implements Runnable {
    private final RateFetcher fetcher;
    private final String baseCode;
    private final RateCallback callback;
    private final int timeoutSeconds;

    public RateFetchTask(RateFetcher fetcher, String baseCode, RateCallback callback, int timeoutSeconds, int selector) {
        this.fetcher = fetcher;
        this.baseCode = baseCode;
        this.callback = callback;
        this.timeoutSeconds = timeoutSeconds;
    }

    @Override
    public void run() {
        // The callback is called on the same thread that runs this task.
        try {
            callback.onRates(fetcher.fetch(baseCode, timeoutSeconds));
        } catch (CurrencyFlowError e) {
            callback.onError(e);
        }
    }
}
