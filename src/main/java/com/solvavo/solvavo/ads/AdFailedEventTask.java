package com.solvavo.solvavo.ads;

import com.ralrovik.adsdk.listener.AhmAdListener;

/** Tells the caller's listener, if any, that a rewarded (0) or interstitial (1) ad failed to load. */
final class AdFailedEventTask implements Runnable {
    private final AhmAdListener listener;
    private final String message;

    AdFailedEventTask(AhmAdListener listener, String message, int selector) {
        this.listener = listener;
        this.message = message;
    }

    @Override
    public void run() {
        if (listener != null) {
            listener.onAdFailedToLoad(message);
        }
    }
}
