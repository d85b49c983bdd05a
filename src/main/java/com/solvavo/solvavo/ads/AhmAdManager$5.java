package com.solvavo.solvavo.ads;

import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/**
 * Bridge exposed to the WebView's JavaScript, so page script can report its content height in dp.
 */
class AhmAdManager$5 {
    final AhmAdManager this$0;
    final View val$containerView;
    final WebView val$webView;

    public AhmAdManager$5(AhmAdManager manager, View containerView, WebView webView) {
        this.this$0 = manager;
        this.val$containerView = containerView;
        this.val$webView = webView;
    }

    @JavascriptInterface
    public void onHeightChanged(float heightDp) {
        AhmAdManager.postOnMainThread(this.this$0, new HeightChangeTask(val$containerView, val$webView, heightDp));
    }

    public static void applyHeightChange(View containerView, WebView webView, float heightDp) {
        applyDynamicHeightNow(containerView, webView, heightDp);
    }

    private static void applyDynamicHeightNow(View containerView, WebView webView, float heightDp) {
        AhmAdManager.applyDynamicHeight(containerView, webView, heightDp);
    }
}
