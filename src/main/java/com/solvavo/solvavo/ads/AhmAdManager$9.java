package com.solvavo.solvavo.ads;

import common.CallUtils;

import android.app.Activity;
import android.util.Log;

import com.ralrovik.adsdk.listener.AhmAdListener;
import com.ralrovik.adsdk.ui.AhmInterstitialAd;

/**
 * Listener for an interstitial load. Every callback is moved onto the activity's UI thread before
 * reaching the listener.
 */
class AhmAdManager$9 implements AhmAdListener {

    final AhmAdManager this$0;
    final Activity val$activity;
    final AhmInterstitialAd val$interstitialAd;
    final AhmAdListener val$listener;

    public AhmAdManager$9(AhmAdManager manager, Activity activity, AhmInterstitialAd ad, AhmAdListener listener) {
        this.this$0 = manager;
        this.val$activity = activity;
        this.val$interstitialAd = ad;
        this.val$listener = listener;
    }

    @Override
    public void onAdLoaded() {
        // A loaded interstitial is shown immediately rather than kept for later.
        val$activity.runOnUiThread(new AdLoadedEventTask(this, val$activity, val$interstitialAd, val$listener));
    }

    @Override
    public void onAdFailedToLoad(String errorMessage) {
        Log.w("AhmAdManager", "Interstitial failed to load: " + errorMessage);
        val$activity.runOnUiThread(new AdFailedEventTask(this.val$listener, errorMessage, 1));
    }

    @Override
    public void onAdShown() {
        val$activity.runOnUiThread(new AdListenerEventTask(this.val$listener, 4));
    }

    @Override
    public void onAdClicked() {
        val$activity.runOnUiThread(new AdListenerEventTask(this.val$listener, 5));
    }

    @Override
    public void onAdClosed() {
        val$activity.runOnUiThread(new AdListenerEventTask(this.val$listener, 3));
    }

    public static void notifyAdShown(AhmAdListener listener) {
        dispatchAdShown(listener);
    }

    public static void notifyAdClicked(AhmAdListener listener) {
        dispatchAdClicked(listener);
    }

    public static void notifyAdClosed(AhmAdListener listener) {
        dispatchAdClosed(listener);
    }

    public static void notifyAdFailedToLoad(AhmAdListener listener, String error) {
        dispatchAdFailedToLoad(listener, error);
    }

    public static void showLoadedInterstitialAd(AhmAdManager$9 manager, Activity activity, AhmInterstitialAd interstitialAd, AhmAdListener listener) {
        manager.showLoadedAdInternal(activity, interstitialAd, listener);
    }

    /**
     * All dispatch helpers skip a null listener, so callers may pass none.
     */
    private static void dispatchAdShown(AhmAdListener listener) {
        if (listener != null) {
            listener.onAdShown();
        }
    }

    private static void dispatchAdClicked(AhmAdListener listener) {
        if (listener != null) {
            listener.onAdClicked();
        }
    }

    private static void dispatchAdClosed(AhmAdListener listener) {
        if (listener != null) {
            listener.onAdClosed();
        }
    }

    private static void dispatchAdFailedToLoad(AhmAdListener listener, String error) {
        if (listener != null) {
            listener.onAdFailedToLoad(error);
        }
    }

    /**
     * Shows only while the activity is neither finishing nor destroyed. If it is, or if anything
     * here throws, the listener gets onAdFailedToLoad instead.
     */
    private void showLoadedAdInternal(Activity activity, AhmInterstitialAd interstitialAd, AhmAdListener listener) {
        try {
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                // One shown interstitial sets both the interstitial and direct-link timestamps.
                // Both are set before show(), so they advance even if show() throws. Each reads
                // the clock separately, so they may differ slightly.
                this.this$0.setLastInterstitialTimestamp(System.currentTimeMillis());
                this.this$0.setLastDirectLinkTimestamp(System.currentTimeMillis());
                interstitialAd.show();
                if (listener != null) {
                    listener.onAdLoaded();
                }
                return;
            }

            if (listener != null) {
                listener.onAdFailedToLoad("Activity destroyed before show");
            }

        } catch (Exception e) {
            CallUtils.logException(e, new StringBuilder("Error showing loaded interstitial ad: "), "AhmAdManager", e);
            // The forwarded message can be null when the exception has none.
            if (listener != null) {
                listener.onAdFailedToLoad(e.getMessage());
            }
        }
    }
}
