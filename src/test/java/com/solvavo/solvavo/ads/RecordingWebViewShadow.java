package com.solvavo.solvavo.ads;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * WebView shadow (robolectric.properties) that records the WebViews given content, so that tests
 * can finish or fail an ad's page load the way a real WebView reports it.
 */
@Implements(WebView.class)
public class RecordingWebViewShadow extends ShadowWebView {
    public static final List<WebView> loaded = new ArrayList<>();

    @RealObject
    WebView webView;

    @Implementation
    @Override
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        loaded.add(webView);
    }

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        loaded.add(webView);
    }

    public static WebView last() {
        return loaded.get(loaded.size() - 1);
    }

    /** The page finished loading. */
    public static void finish(WebView view) {
        shadowOf(view).getWebViewClient().onPageFinished(view, "https://media-app.example/");
    }

    /** The main frame failed to load. */
    public static void fail(WebView view) {
        fail(view, shadowOf(view).getWebViewClient());
    }

    /** The main frame's failure reaches the client the view had when it began loading. */
    public static void fail(WebView view, WebViewClient client) {
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("https://media-app.example/"); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
        client.onReceivedError(view, request, error);
    }
}
