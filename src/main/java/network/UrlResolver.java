package network;

/**
 * Turns the first two parts of a native endpoint triple (support(), callLogs()) into the host part
 * of a URL. Those parts are hidden, encoded strings of the real native library; this build decodes
 * none of them, so no host comes out and the screens take their own paths without a base.
 */
public final class UrlResolver {
    private UrlResolver() {
    }

    public static String resolve(String first, String second) {
        return "";
    }
}
