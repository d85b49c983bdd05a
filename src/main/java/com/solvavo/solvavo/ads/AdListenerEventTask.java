package com.solvavo.solvavo.ads;

import com.ralrovik.adsdk.listener.AhmAdListener;

/**
 * Forwards one ad event to the caller's listener, if any: clicked (0, 5), shown (1, 4) or closed
 * (2, 3); 0-2 for rewarded ads, 3-5 for interstitials.
 */
final class AdListenerEventTask implements Runnable {
    private final AhmAdListener listener;
    private final int selector;

    AdListenerEventTask(AhmAdListener listener, int selector) {
        this.listener = listener;
        this.selector = selector;
    }

    @Override
    public void run() {
        if (listener == null) {
            return;
        }
        switch (selector) {
            case 0:
            case 5:
                listener.onAdClicked();
                break;
            case 1:
            case 4:
                listener.onAdShown();
                break;
            default:
                listener.onAdClosed();
                break;
        }
    }
}
