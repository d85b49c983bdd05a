package com.solvavo.solvavo.ads;

import android.view.View;

import com.ralrovik.adsdk.listener.AhmAdListener;
import com.ralrovik.adsdk.ui.AhmNativeAdView;

/**
 * Ends a rotation refresh that began by dimming the visible ad to 0.3 alpha.
 */
class AhmAdManager$8$1 implements AhmAdListener {

    final AhmAdManager$8 this$1;
    final AhmNativeAdView val$nativeAdView;
    final View val$containerView;

    public AhmAdManager$8$1(AhmAdManager$8 task, AhmNativeAdView nativeAdView, View containerView) {
        this.this$1 = task;
        this.val$nativeAdView = nativeAdView;
        this.val$containerView = containerView;
    }

    @Override
    public void onAdLoaded() {
        // Fade back in over 250 ms, then recheck the container height, since new content may
        // differ in size.
        this.val$nativeAdView.animate().alpha(1.0F).setDuration(250L).start();
        this.this$1.this$0.scheduleDynamicHeightChecks(this.val$containerView);
    }

    @Override
    public void onAdFailedToLoad(String reason) {
        // Restore full opacity at once so a failed load does not leave the view dimmed.
        this.val$nativeAdView.setAlpha(1.0F);
    }
}
