package com.solvavo.solvavo.ads;

import common.CallUtils;

import android.app.Activity;
import android.util.Log;

import com.ralrovik.adsdk.listener.AhmAdListener;
import com.ralrovik.adsdk.listener.AhmRewardListener;
import com.ralrovik.adsdk.ui.AhmRewardedAd;

/**
 * Listener for a rewarded ad load. Every callback is moved onto the activity's UI thread before
 * reaching adListener.
 */
class AhmAdManager$11 implements AhmAdListener {
    final AhmAdManager this$0;
    final Activity val$activity;
    final AhmRewardedAd val$rewardedAd;
    final AhmRewardListener val$internalRewardListener;
    final AhmAdListener val$adListener;

    public AhmAdManager$11(AhmAdManager manager, Activity activity, AhmRewardedAd ad, AhmRewardListener rewardListener, AhmAdListener listener) {
        this.this$0 = manager;
        this.val$activity = activity;
        this.val$rewardedAd = ad;
        this.val$internalRewardListener = rewardListener;
        this.val$adListener = listener;
    }

    @Override
    public void onAdLoaded() {
        // A loaded rewarded ad is shown at once. adListener hears onAdLoaded only after show()
        // returns on a live activity.
        val$activity.runOnUiThread(new AdLoadedEventTask(val$activity, val$rewardedAd, val$internalRewardListener, val$adListener, 0));
    }

    @Override
    public void onAdFailedToLoad(String errorMessage) {
        Log.w("AhmAdManager", "Rewarded ad failed to load: " + errorMessage);
        val$activity.runOnUiThread(new AdFailedEventTask(this.val$adListener, errorMessage, 0));
    }

    @Override
    public void onAdShown() {
        val$activity.runOnUiThread(new AdListenerEventTask(this.val$adListener, 1));
    }

    @Override
    public void onAdClicked() {
        val$activity.runOnUiThread(new AdListenerEventTask(this.val$adListener, 0));
    }

    @Override
    public void onAdClosed() {
        val$activity.runOnUiThread(new AdListenerEventTask(this.val$adListener, 2));
    }

    public static void notifyAdShown(AhmAdListener listener) {
        dispatchAdShown(listener);
    }

    public static void showLoadedRewardedAd(Activity activity, AhmRewardedAd rewardedAd, AhmRewardListener rewardListener, AhmAdListener adListener) {
        dispatchAdLoaded(activity, rewardedAd, rewardListener, adListener);
    }

    public static void notifyAdClosed(AhmAdListener listener) {
        dispatchAdClosed(listener);
    }

    public static void notifyAdClicked(AhmAdListener listener) {
        dispatchAdClicked(listener);
    }

    public static void notifyAdFailedToLoad(AhmAdListener listener, String errorMessage) {
        dispatchAdFailedToLoad(listener, errorMessage);
    }

    /**
     * Shows only while the activity is neither finishing nor destroyed. If it is, or if show() or
     * the listener throws, adListener receives onAdFailedToLoad instead.
     */
    private static void dispatchAdLoaded(Activity activity, AhmRewardedAd rewardedAd, AhmRewardListener rewardListener, AhmAdListener adListener) {
        try {
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                rewardedAd.show(rewardListener);
                if (adListener != null) {
                    adListener.onAdLoaded();
                }
                return;
            }

            if (adListener != null) {
                adListener.onAdFailedToLoad("Activity destroyed before show");
            }

        } catch (Exception e) {
            CallUtils.logException(e, new StringBuilder("Error showing loaded rewarded ad: "), "AhmAdManager", e);
            // The forwarded message can be null when the exception carries none.
            if (adListener != null) {
                adListener.onAdFailedToLoad(e.getMessage());
            }
        }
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

    private static void dispatchAdFailedToLoad(AhmAdListener listener, String errorMessage) {
        if (listener != null) {
            listener.onAdFailedToLoad(errorMessage);
        }
    }
}
