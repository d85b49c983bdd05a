package com.solvavo.solvavo.ads;

import android.util.Log;
import android.view.View;

import com.ralrovik.adsdk.ui.AhmNativeAdView;
import com.solvavo.solvavo.R;

/**
 * Native-ad rotation task that reposts itself every intervalMillis while the container stays
 * attached.
 */
class AhmAdManager$8 implements Runnable {
    final AhmAdManager this$0;
    final View val$containerView;
    final long val$intervalMillis;
    final int val$intervalSeconds;

    public AhmAdManager$8(AhmAdManager manager, View containerView, int intervalSeconds, long intervalMillis) {
        this.this$0 = manager;
        this.val$containerView = containerView;
        this.val$intervalSeconds = intervalSeconds;
        this.val$intervalMillis = intervalMillis;
    }

    public static void runNativeRefresh(AhmAdManager$8 task, View containerView, String script, AhmNativeAdView nativeAdView) {
        task.refreshNativeAd(containerView, script, nativeAdView);
    }

    @Override
    public void run() {
        // A null container or disabled ads ends the loop, because nothing reposts the task.
        if (this.val$containerView != null && this.this$0.isAdsEnabled()) {
            // Refresh only while on screen. An attached but hidden container skips this round and
            // keeps its schedule.
            if (this.val$containerView.isAttachedToWindow() && this.val$containerView.isShown()) {
                String nativeScript = this.this$0.getNextRotatingNativeScript();
                // An empty script means there is nothing to rotate to this round.
                if (!nativeScript.isEmpty()) {
                    Log.d("AhmAdManager", "Executing scheduled native ad rotation refresh (interval=" + this.val$intervalSeconds + "s)");
                    // The container may itself be the ad view, or it may hold one under
                    // R.id.native_ad_view.
                    AhmNativeAdView currentAdView = (AhmNativeAdView) (this.val$containerView instanceof AhmNativeAdView ? this.val$containerView : this.val$containerView.findViewById(R.id.native_ad_view));
                    // Visibility 0 is View.VISIBLE. A visible ad is dimmed over 150 ms before
                    // reloading, while an absent or hidden one reloads without the fade.
                    if (currentAdView != null && currentAdView.getVisibility() == 0) {
                        currentAdView.animate().alpha(0.3F).setDuration(150L).withEndAction(new AdLoadedEventTask(this, this.val$containerView, nativeScript, currentAdView, 1)).start();
                    } else {
                        AhmAdManager.executeNativeFallback(this.this$0, this.val$containerView, nativeScript, 0, new AhmAdManager$8$2(this));
                    }
                }
            }

            // Detaching from the window stops the loop, so a removed container is not refreshed
            // again.
            if (this.val$containerView.isAttachedToWindow()) {
                AhmAdManager.postDelayedOnMainThread(this.this$0, this, this.val$intervalMillis);
            }
        }
    }

    private void refreshNativeAd(View containerView, String script, AhmNativeAdView nativeAdView) {
        AhmAdManager.executeNativeFallback(this.this$0, containerView, script, 0, new AhmAdManager$8$1(this, nativeAdView, containerView));
    }
}
