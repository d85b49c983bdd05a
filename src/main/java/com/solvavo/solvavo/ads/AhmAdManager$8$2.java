package com.solvavo.solvavo.ads;

import com.ralrovik.adsdk.listener.AhmAdListener;

/**
 * Used when no visible ad view was dimmed, so the only follow-up is rescheduling the height
 * checks.
 */
class AhmAdManager$8$2 implements AhmAdListener {
    final AhmAdManager$8 this$1;

    public AhmAdManager$8$2(AhmAdManager$8 task) {
        this.this$1 = task;
    }

    @Override
    public void onAdLoaded() {
        this.this$1.this$0.scheduleDynamicHeightChecks(this.this$1.val$containerView);
    }
}
