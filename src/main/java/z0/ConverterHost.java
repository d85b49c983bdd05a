package z0;

/** A converter view registered with CurrencyServices; it fetches its rate once the services start. */
public interface ConverterHost {
    void startRateFetch();
}
