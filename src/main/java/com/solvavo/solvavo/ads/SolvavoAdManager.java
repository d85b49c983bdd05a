package com.solvavo.solvavo.ads;

/**
 * Holds no state. getInstance only delegates to com.solvavo.ads.SolvavoAdManager.
 */
public final class SolvavoAdManager {
    private SolvavoAdManager() {
    }

    public static com.solvavo.ads.SolvavoAdManager getInstance() {
        return com.solvavo.ads.SolvavoAdManager.getInstance();
    }
}
