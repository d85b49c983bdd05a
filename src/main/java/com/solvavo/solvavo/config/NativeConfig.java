/*
 * Resolves the API base URL and the Reverb websocket settings, preferring values from a native
 * library and falling back to the class's own constants. The static initializer sets
 * isNativeLoaded once when the class loads, and every getter checks it before making a native
 * call. A native string that is null or empty, or a native call that throws, also leads to the
 * default. The URL helpers build on getApiBase. The PusherOptions factories combine the host, port
 * and TLS getters into client options, optionally adding an HttpAuthorizer with bearer headers.
 */
package com.solvavo.solvavo.config;

import android.util.Log;

import com.pusher.client.PusherOptions;
import com.pusher.client.util.HttpAuthorizer;

import java.util.HashMap;

/**
 * Bridge to the native configuration for the API base and Reverb endpoints.
 * Falls back to built-in defaults when the native library is unavailable.
 */
public final class NativeConfig {
    private static final String TAG = "NativeConfig";

    // Fallbacks used when the native library is unavailable.
    private static final String DEFAULT_API_BASE_URL = "http://192.168.10.151:8080/";
    private static final String DEFAULT_REVERB_APP_KEY = "YOUR_REVERB_APP_KEY";
    private static final String DEFAULT_REVERB_HOST = "192.168.10.151";
    private static final int DEFAULT_REVERB_PORT = 8000;
    private static final String DEFAULT_REVERB_SCHEME = "ws";
    private static final boolean DEFAULT_REVERB_USE_TLS = false;
    /**
     * Written only by the static initializer; while false, every getter skips its native call and
     * returns the default.
     */
    private static boolean isNativeLoaded = false;

    static {
        // Try loading the native library, but don't crash if it fails
        try {
            // Only UnsatisfiedLinkError is caught, so a missing library leaves the class usable
            // with defaults instead of failing class initialization.
            System.loadLibrary("native-lib");
            isNativeLoaded = true;
        } catch (UnsatisfiedLinkError e) {
            // Native library not available, will use hardcoded defaults
            isNativeLoaded = false;
        }
    }

    /**
     * Holds only static members, so it is never instantiated.
     */
    private NativeConfig() {
    }

    public static String getApiBase() {
        String apiBase = DEFAULT_API_BASE_URL;
        if (isNativeLoaded) {
            // Catching Throwable also covers a loaded library that lacks this symbol, which raises
            // UnsatisfiedLinkError at call time.
            try {
                String native_url = getApiBaseUrl();
                if (native_url != null && !native_url.isEmpty()) {
                    apiBase = native_url;
                }
            } catch (Throwable ignored) {
                // Use hardcoded default if native call fails
            }
        }

        if (!apiBase.endsWith("/")) {
            apiBase = apiBase + "/";
        }
        return apiBase;
    }

    public static String getApiUrlWithPrefix() {
        String base = getApiBase();
        return base.endsWith("/") ? base + "api/" : base + "/api/";
    }

    public static String getBroadcastingAuthUrl() {
        return getApiUrlWithPrefix() + "broadcasting/auth";
    }

    public static String getAppKey() {
        if (isNativeLoaded) {
            try {
                String native_key = getReverbAppKey();
                if (native_key != null && !native_key.isEmpty()) {
                    return native_key;
                }
            } catch (Throwable ignored) {
                // Use hardcoded default if native call fails
            }
        }
        return DEFAULT_REVERB_APP_KEY;
    }

    public static String getHost() {
        if (isNativeLoaded) {
            try {
                String native_host = getReverbHost();
                if (native_host != null && !native_host.isEmpty()) {
                    return native_host;
                }
            } catch (Throwable ignored) {
                // Use hardcoded default if native call fails
            }
        }
        return DEFAULT_REVERB_HOST;
    }

    /**
     * Unlike the string getters, any int the native side returns is accepted as is; only a thrown
     * error selects the default port.
     */
    public static int getPort() {
        if (isNativeLoaded) {
            try {
                return getReverbPort();
            } catch (Throwable ignored) {
                // Use hardcoded default if native call fails
            }
        }
        return DEFAULT_REVERB_PORT;
    }

    /**
     * Among this class's methods, only the diagnostics logger reads the scheme; the Pusher options
     * take their TLS choice from isTlsEnabled.
     */
    public static String getScheme() {
        if (isNativeLoaded) {
            try {
                String native_scheme = getReverbScheme();
                if (native_scheme != null && !native_scheme.isEmpty()) {
                    return native_scheme;
                }
            } catch (Throwable ignored) {
                // Use hardcoded default if native call fails
            }
        }
        return DEFAULT_REVERB_SCHEME;
    }

    public static boolean isTlsEnabled() {
        if (isNativeLoaded) {
            try {
                return isReverbTlsEnabled();
            } catch (Throwable ignored) {
                // Use hardcoded default if native call fails
            }
        }
        return DEFAULT_REVERB_USE_TLS;
    }

    /**
     * The same port goes to both the ws and wss settings, so it applies whichever transport the
     * TLS flag selects. The timeouts are in milliseconds. Each getter call repeats its native
     * lookup, including the two getPort calls.
     */
    public static PusherOptions createPusherOptions() {
        PusherOptions options = new PusherOptions();
        options.setHost(getHost());
        options.setWsPort(getPort());
        options.setWssPort(getPort());
        options.setUseTLS(isTlsEnabled());
        options.setActivityTimeout(30000);
        options.setPongTimeout(10000);
        return options;
    }

    /**
     * A null or empty token returns the plain options with no authorizer. Otherwise the authorizer
     * sends Authorization, Accept and, only when non-empty, code-key headers to the broadcasting
     * auth URL.
     */
    public static PusherOptions createAuthenticatedPusherOptions(String token,
                                                                 String xCodeKey) {
        PusherOptions options = createPusherOptions();
        if (token == null || token.isEmpty()) {
            return options;
        }

        HttpAuthorizer authorizer = new HttpAuthorizer(getBroadcastingAuthUrl());
        java.util.Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + token);
        if (xCodeKey != null && !xCodeKey.isEmpty()) {
            headers.put("code-key", xCodeKey);
        }
        headers.put("Accept", "application/json");
        authorizer.setHeaders(headers);
        options.setAuthorizer(authorizer);
        return options;
    }

    /**
     * Logs the URL, host, port, scheme and TLS flag but not the app key or any token.
     */
    public static void logSafeConfigurationDiagnostics() {
        Log.i(TAG, "[CONFIG] API_BASE_URL=" + getApiBase());
        Log.i(TAG, "[CONFIG] REVERB_HOST=" + getHost());
        Log.i(TAG, "[CONFIG] REVERB_PORT=" + getPort());
        Log.i(TAG, "[CONFIG] REVERB_SCHEME=" + getScheme());
        Log.i(TAG, "[CONFIG] REVERB_TLS=" + isTlsEnabled());
    }

    // Native methods - only called if library loaded successfully
    private static native String getApiBaseUrl();

    private static native String getReverbAppKey();

    private static native String getReverbHost();

    private static native int getReverbPort();

    private static native String getReverbScheme();

    private static native boolean isReverbTlsEnabled();
}
