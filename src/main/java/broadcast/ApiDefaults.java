package broadcast;

import com.solvavo.solvavo.config.NativeConfig;

/** The Reverb (Pusher protocol) settings, from NativeConfig. */
public final class ApiDefaults {
    public static final String appKey = NativeConfig.getAppKey();
    public static final String host = NativeConfig.getHost();
    public static final int port = NativeConfig.getPort();
    public static final String scheme = NativeConfig.getScheme();
    public static final boolean useTls = NativeConfig.isTlsEnabled();

    private ApiDefaults() {
    }
}
