package com.solvavo.solvavo.ads;

/**
 * App-wide ad flags that AhmAdManager keeps in step with its settings, for the screens that
 * place ads: whether ads are enabled and the feed-ad interval.
 */
public final class AdFlags {
    public static boolean adsEnabled;
    public static int feedAdInterval;

    private AdFlags() {
    }
}
