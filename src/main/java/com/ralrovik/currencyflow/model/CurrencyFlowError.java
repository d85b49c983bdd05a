package com.ralrovik.currencyflow.model;

/**
 * Exception class for currency flow operations.
 */
public class CurrencyFlowError extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Message and cause are kept here as well as in Exception; the getters below return these
     * fields.
     */
    private final ErrorCode code;
    private final String message;
    private final Throwable cause;

    /**
     * Constructs a new CurrencyFlowError with the specified code and message.
     *
     * @param code    The error code.
     * @param message The error message.
     */
    public CurrencyFlowError(ErrorCode code, String message) {
        super(message);
        this.code = code;
        this.message = message;
        // No cause here, so getCause always returns null for errors built with this constructor.
        this.cause = null;
    }

    @Override
    public Throwable getCause() { return cause; }

    /**
     * Gets the error code.
     */
    public ErrorCode getCode() { return code; }

    @Override
    public String getMessage() { return message; }

    @Override
    public String toString() {
        // The cause is left out of this string.
        return "CurrencyFlowError{" +
                "code=" + code +
                ", message='" + message + '\'' +
                '}';
    }

    /**
     * Enum representing possible error codes.
     */
    public enum ErrorCode {
        NETWORK_ERROR,      // Network-related errors
        TIMEOUT,            // Request timeout
        INVALID_RESPONSE,   // Invalid response from provider
        UNSUPPORTED_CURRENCY, // Currency not supported
        NO_RATE,            // No exchange rate available
        CACHE_ERROR,        // Error reading/writing cache
        INVALID_AMOUNT,     // Invalid amount for conversion
        UNKNOWN,
    }

    /**
     * Constructs a new CurrencyFlowError with the specified code, message, and cause.
     *
     * @param code    The error code.
     * @param message The error message.
     * @param cause   The cause of the error.
     */
    public CurrencyFlowError(ErrorCode code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
        this.message = message;
        this.cause = cause;
    }
}
