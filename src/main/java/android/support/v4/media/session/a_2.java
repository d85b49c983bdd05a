package android.support.v4.media.session;

/**
 * App-wide ad flags that AhmAdManager keeps in step with its settings, for the screens that
 * place ads: whether ads are enabled (a) and the feed-ad interval (b).
 */
public final class a_2 {
    public static boolean a;
    public static int b;

    private a_2() {
    }
}
