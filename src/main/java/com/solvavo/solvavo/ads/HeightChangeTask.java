package com.solvavo.solvavo.ads;

import android.view.View;
import android.webkit.WebView;

/** Applies a content height that an ad page reported, on the main thread. */
final class HeightChangeTask implements Runnable {
    private final View container;
    private final WebView webView;
    private final float heightDp;

    HeightChangeTask(View container, WebView webView, float heightDp) {
        this.container = container;
        this.webView = webView;
        this.heightDp = heightDp;
    }

    @Override
    public void run() {
        AhmAdManager.applyDynamicHeight(container, webView, heightDp);
    }
}
