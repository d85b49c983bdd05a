/*
 * Wraps ad creative HTML in a full page and drives the WebView that shows it. buildHtmlWrapper
 * rewrites protocol-relative URLs and places the creative in a page whose CSS depends on the ad
 * format. configureWebView sets up the WebView and its user agent, then attaches a chrome client
 * and a view client that report loading, failure, console output and clicks through
 * AhmWebCallback. Almost every navigation the page tries, popup windows included, is cancelled and
 * passed to handleAdClick, which fires onAdClicked and then opens the URL as an app intent or
 * through AhmCustomTabsHelper. destroyWebView tears down both ad WebViews and popups.
 */
package com.ralrovik.adsdk.engine;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralrovik.adsdk.AhmAdConfig;
import com.ralrovik.adsdk.AhmAdFormat;
import com.ralrovik.adsdk.AhmAdSdk;
import com.ralrovik.adsdk.util.AhmCustomTabsHelper;
import com.ralrovik.adsdk.util.AhmLogger;

import java.util.regex.Pattern;

public final class AhmWebEngine {

    /**
     * Only static helpers live here, so the private constructor stops anyone creating an instance.
     */
    private AhmWebEngine() {}

    /**
     * Matches a semicolon, optional spaces and the whole word "wv" in any case, so "; wv)" loses
     * its token but a word that merely starts with "wv" is kept.
     */
    private static final Pattern WV_PATTERN = Pattern.compile(";\\s*wv\\b", Pattern.CASE_INSENSITIVE);
    /**
     * Matches a "Version/" token made of digits and dots, together with any spaces after it, so
     * removing it leaves no gap.
     */
    private static final Pattern VERSION_PATTERN = Pattern.compile("Version\\/[0-9.]+\\s*", Pattern.CASE_INSENSITIVE);
    /**
     * Captures the attribute name and the opening quote so the replacement can write both back
     * around the inserted scheme.
     */
    private static final Pattern PROTOCOL_RELATIVE_PATTERN = Pattern.compile("(?i)(src|href)\\s*=\\s*(['\"])//");
    /**
     * Returned by sanitizeUserAgent when the WebView reports a null or blank user agent.
     */
    private static final String DEFAULT_CHROME_UA = "Mozilla/5.0 (Linux; Android 14; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/122.0.6261.64 Mobile Safari/537.36";

    /**
     * Receives events from both WebView clients and from handleAdClick; the callback may be null
     * everywhere it is used.
     */
    public interface AhmWebCallback {
        void onAdLoaded();
        void onAdFailed(String errorMessage);
        void onAdClicked(String clickedUrl);
        /**
         * The default is a no-op, so implementers only need to supply the three ad events.
         */
        default void onConsoleMessage(String message) {}
    }

    public static String buildHtmlWrapper(String creativePayload, AhmAdFormat format, String configuredBaseUrl) {
        // Normalizing happens before wrapping, so the creative's own protocol-relative URLs gain a
        // scheme and do not depend on how the base href resolves them.
        String normalizedPayload = normalizeProtocolRelativeUrls(creativePayload);
        String base = configuredBaseUrl;
        // A null or blank configured base falls back to the built-in default base.
        if (base == null || base.trim().isEmpty()) {
            base = "https://adbase.example";
        }
        base = base.trim();
        if (!base.startsWith("http://") && !base.startsWith("https://")) {
            base = "https://" + base;
        }
        // Without the trailing slash, relative paths in the creative would replace the last path
        // segment of the base instead of resolving beneath it.
        if (!base.endsWith("/")) {
            base += "/";
        }

        // Native banners grow with their content, while interstitial and rewarded ads fill the
        // viewport; every other format keeps the 100% page size.
        boolean isNativeBanner = format == AhmAdFormat.NATIVE_BANNER;
        boolean isImmersive = (format == AhmAdFormat.INTERSTITIAL || format == AhmAdFormat.REWARDED);

        String htmlOverflow = isNativeBanner ? "visible" : "hidden";
        String htmlDisplay = isNativeBanner ? "block" : "flex";
        String htmlAlignItems = "center";

        String htmlWidth = "100%";
        String htmlHeight = "100%";

        if (isNativeBanner) {
            htmlWidth = "100%";
            htmlHeight = "auto";
        } else if (isImmersive) {
            htmlWidth = "100vw";
            htmlHeight = "100vh";
        }

        // Branch order matters: the two fixed banner sizes are handled before the generic banner
        // branch, so they get their own limits, such as the 250px min-height or the 50px
        // max-height.
        String wrapperStyle;
        if (isNativeBanner) {
            wrapperStyle = "margin:0;padding:0;overflow:visible;display:block;width:100%;min-height:280px;";
        } else if (format == AhmAdFormat.BANNER_300x250) {
            wrapperStyle = "margin:0 auto;padding:0;overflow:hidden;display:flex;align-items:center;justify-content:center;width:300px;height:250px;min-height:250px;";
        } else if (format == AhmAdFormat.BANNER_320x50) {
            wrapperStyle = "margin:0 auto;padding:0;overflow:hidden;display:flex;align-items:center;justify-content:center;width:320px;height:50px;max-width:320px;max-height:50px;";
        } else if (isImmersive) {
            wrapperStyle = "margin:0;padding:0;overflow:hidden;display:flex;align-items:center;justify-content:center;width:100vw;height:100vh;";
        } else if (format != null && format.isBanner() && format.getWidthDp() > 0 && format.getHeightDp() > 0) {
            wrapperStyle = "margin:0 auto;padding:0;overflow:hidden;display:flex;align-items:center;justify-content:center;width:" + format.getWidthDp() + "px;height:" + format.getHeightDp() + "px;";
        } else {
            wrapperStyle = "margin:0;padding:0;overflow:hidden;display:flex;align-items:center;justify-content:center;width:100%;height:100%;";
        }

        StringBuilder html = new StringBuilder();
        html.append("<!DOCTYPE html>\n");
        html.append("<html lang=\"en\">\n");
        html.append("<head>\n");
        html.append("  <meta charset=\"utf-8\">\n");
        html.append("  <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no\">\n");

        // The base href makes relative src and href values in the creative resolve against the
        // configured domain rather than the blank data page.
        html.append("  <base href=\"").append(base).append("\">\n");

        html.append("  <style>\n");
        html.append("    * { margin: 0; padding: 0; box-sizing: border-box; -webkit-tap-highlight-color: transparent; }\n");
        html.append("    html, body {\n");
        html.append("      margin: 0 !important;\n");
        html.append("      padding: 0 !important;\n");
        html.append("      width: ").append(htmlWidth).append(" !important;\n");
        html.append("      height: ").append(htmlHeight).append(" !important;\n");
        html.append("      overflow: ").append(htmlOverflow).append(" !important;\n");
        html.append("      display: ").append(htmlDisplay).append(" !important;\n");
        html.append("      align-items: ").append(htmlAlignItems).append(" !important;\n");
        html.append("      justify-content: center !important;\n");
        // A transparent page combined with the transparent WebView background lets the host layout
        // show around the creative.
        html.append("      background-color: transparent !important;\n");
        html.append("    }\n");
        html.append("    #ahm-ad-wrapper {\n");
        html.append("      ").append(wrapperStyle).append("\n");
        html.append("    }\n");
        html.append("    iframe {\n");
        html.append("      border: none !important;\n");
        html.append("      margin: 0 auto !important;\n");
        html.append("      display: block !important;\n");
        html.append("      max-width: 100% !important;\n");
        html.append("    }\n");
        html.append("  </style>\n");
        html.append("</head>\n");
        html.append("<body>\n");
        html.append("  <div id=\"ahm-ad-wrapper\">\n");
        // The payload goes into the wrapper div unchanged apart from the URL normalization.
        html.append("    ").append(normalizedPayload).append("\n");
        html.append("  </div>\n");
        html.append("</body>\n");
        html.append("</html>");
        return html.toString();
    }

    /**
     * Call this before loading any content, because it installs the clients that report loading
     * and clicks; it replaces any clients already set on the WebView.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public static void configureWebView(final WebView webView, final AhmWebCallback callback) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Third-party cookie acceptance is set per WebView, so every ad WebView needs this call.
        cookieManager.setAcceptThirdPartyCookies(webView, true);

        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        // Lets creatives start media without a tap.
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);

        // Starts from the WebView's own user agent and removes the "wv" and "Version/" tokens, as
        // traced in sanitizeUserAgent.
        settings.setUserAgentString(sanitizeUserAgent(settings.getUserAgentString()));
        // Both settings are needed for window.open and target links to reach onCreateWindow, where
        // popups become clicks.
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);

        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);

        attachClients(webView, callback);
    }

    /**
     * A null WebView is ignored; any Throwable during teardown is logged and never thrown to the
     * caller.
     */
    public static void destroyWebView(final WebView webView) {
        if (webView != null) {
            try {
                // Detaching from the parent comes first so the view leaves the layout before it is
                // destroyed.
                ViewParent parent = webView.getParent();
                if (parent instanceof ViewGroup) {
                    ((ViewGroup) parent).removeView(webView);
                }
                webView.stopLoading();
                // The clients are cleared before loading about:blank, so that blank load cannot
                // fire onAdLoaded or count as a click.
                webView.setWebChromeClient(null);
                webView.setWebViewClient(null);
                webView.clearHistory();
                webView.clearAnimation();
                webView.loadUrl("about:blank");
                webView.removeAllViews();
                webView.destroy();
                AhmLogger.d("WebView destroyed cleanly.");
            } catch (Throwable t) {
                AhmLogger.e("Error safely destroying WebView: " + t.getMessage(), t);
            }
        }
    }

    /**
     * Public entry points onto the private click and navigation handlers; navigate returns true
     * when the WebView should cancel the load.
     */
    public static void openAdClick(Context context, String clickUrl, AhmWebCallback callback) {
        handleAdClick(context, clickUrl, callback);
    }

    public static boolean navigate(Context context, String url, boolean isMainFrame, AhmWebCallback callback) {
        return handleNavigation(context, url, isMainFrame, callback);
    }

    private static void attachClients(final WebView webView, final AhmWebCallback callback) {
        // The console handler forwards each JavaScript message to the log and the callback;
        // returning true marks it handled so the WebView does not log it again.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                String logMessage = "[Adsterra JS " + consoleMessage.messageLevel() + "] "
                        + consoleMessage.message() + " ("
                        + consoleMessage.sourceId() + ":"
                        + consoleMessage.lineNumber() + ")";
                AhmLogger.d(logMessage);
                if (callback != null) {
                    callback.onConsoleMessage(logMessage);
                }
                return true;
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog,
                                          boolean isUserGesture, Message resultMsg) {
                // The popup WebView is never shown; it only exists to catch the first URL the
                // popup tries to load.
                final Context context = view.getContext();
                WebView newWebView = new WebView(context);
                newWebView.getSettings().setJavaScriptEnabled(true);
                // Popup windows are treated as clicks: the target URL is opened externally and the popup discarded.
                newWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView popupView, WebResourceRequest request) {
                        String clickedUrl = request.getUrl().toString();
                        openAdClick(context, clickedUrl, callback);
                        destroyWebView(popupView);
                        return true;
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView popupView, String clickedUrl) {
                        openAdClick(context, clickedUrl, callback);
                        destroyWebView(popupView);
                        return true;
                    }
                });
                // A popup that never navigates is released with the ad that opened it.
                view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                    @Override
                    public void onViewAttachedToWindow(View opener) {
                    }

                    @Override
                    public void onViewDetachedFromWindow(View opener) {
                        opener.removeOnAttachStateChangeListener(this);
                        destroyWebView(newWebView);
                    }
                });
                // Passing the new WebView back through the transport message and returning true
                // completes the page's window request.
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();
                return true;
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            // Each ad WebView gets its own client, so this flag covers one ad; after a main-frame
            // error, the later onPageFinished no longer reports a load.
            private boolean hasReportedError = false;

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (!hasReportedError && callback != null) {
                    callback.onAdLoaded();
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Errors on subresources such as images or scripts are ignored; only a main-frame
                // failure fails the ad.
                if (request.isForMainFrame()) {
                    hasReportedError = true;
                    String errorMessage = String.valueOf(error.getDescription());
                    AhmLogger.w("WebView main frame error: " + errorMessage);
                    if (callback != null) {
                        callback.onAdFailed(errorMessage);
                    }
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                // HTTP errors of 400 and above on the main frame are only logged; they do not set
                // the flag, so onAdLoaded still fires.
                if (request.isForMainFrame() && errorResponse.getStatusCode() >= 400) {
                    AhmLogger.w("WebView HTTP error: " + errorResponse.getStatusCode());
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String overrideUrl = request.getUrl().toString();
                return navigate(view.getContext(), overrideUrl, request.isForMainFrame(), callback);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The older String overload gives no frame information, so it is handled as a
                // main-frame navigation.
                return navigate(view.getContext(), url, true, callback);
            }
        });
    }

    private static boolean handleNavigation(Context context, String url,
                                            boolean isMainFrame, AhmWebCallback callback) {
        // Inline schemes load inside the WebView, and returning false lets them through.
        if (url.startsWith("about:") || url.startsWith("data:") || url.startsWith("javascript:")) {
            return false;
        }
        String baseDomain = getSdkBaseDomain();
        // Only an exact, case-insensitive match of the base domain, with or without a trailing
        // slash, stays in the WebView; any added path or query counts as a click.
        if (url.equalsIgnoreCase(baseDomain) || url.equalsIgnoreCase(baseDomain + "/")) {
            return false;
        }
        // Every other URL is handled as a click, and returning true cancels loading it in the ad
        // WebView.
        handleAdClick(context, url, callback);
        return true;
    }

    private static void handleAdClick(Context context, String url, AhmWebCallback callback) {
        AhmLogger.d("Ad clicked! Destination URL: " + url);
        // The click is reported before anything is opened, so the callback runs even if launching
        // fails later.
        if (callback != null) {
            callback.onAdClicked(url);
        }

        // An opaque ARGB default colour and Custom Tabs are used when the SDK is not initialized
        // or reading its config throws.
        int toolbarColor = 0xFF0F172A;
        boolean openInCustomTabs = true;
        try {
            if (AhmAdSdk.isInitialized()) {
                AhmAdConfig config = AhmAdSdk.getInstance().getConfig();
                toolbarColor = config.getCustomTabsToolbarColor();
                openInCustomTabs = config.isOpenClicksInCustomTabs();
            }
        } catch (Exception ignored) {}

        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();

        // Store and intent URIs are parsed into an Intent, and if that cannot be parsed or
        // started, control falls through to the browser path below.
        if (scheme != null && (scheme.equalsIgnoreCase("market") || scheme.equalsIgnoreCase("intent"))) {
            try {
                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                // Clearing component and selector leaves the choice of target to the system rather
                // than to a class named in the URI.
                intent.setComponent(null);
                intent.setSelector(null);
                // setFlags replaces any flags carried in the URI; NEW_TASK lets a non-Activity
                // context start the activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return;
            } catch (Exception e) {
                AhmLogger.w("Could not launch market intent directly: " + e.getMessage());
            }
        }

        if (openInCustomTabs) {
            AhmCustomTabsHelper.openUrl(context, url, toolbarColor);
        } else {
            AhmCustomTabsHelper.fallbackToBrowser(context, uri);
        }
    }

    /**
     * The configured base domain is used once the SDK is initialized; otherwise, or if reading it
     * throws, the same default as buildHtmlWrapper applies.
     */
    private static String getSdkBaseDomain() {
        try {
            if (AhmAdSdk.isInitialized()) {
                return AhmAdSdk.getInstance().getConfig().getBaseDomain();
            }
        } catch (Exception ignored) {}
        return "https://adbase.example";
    }

    /**
     * A null creative becomes an empty string; otherwise three passes give protocol-relative URLs
     * an https scheme.
     */
    public static String normalizeProtocolRelativeUrls(String creativeHtml) {
        if (creativeHtml == null) return "";
        String html = creativeHtml.replaceAll("\\[(https?://[^\\]]+)\\]\\(https?://[^\\)]+\\)", "$1");
        String trimmedHtml = html.trim();
        if (trimmedHtml.startsWith("//")) {
            html = "https:" + trimmedHtml;
        }
        html = PROTOCOL_RELATIVE_PATTERN.matcher(html).replaceAll("$1=$2https://");
        html = html.replaceAll("(?i)url\\(\\s*(['\"])?//", "url($1https://");
        return html;
    }

    /**
     * For example "(Linux; Android N; wv) AppleWebKit ... Version/n.n Chrome/..." becomes "(Linux;
     * Android N) AppleWebKit ... Chrome/...".
     */
    public static String sanitizeUserAgent(String userAgent) {
        if (userAgent == null || userAgent.trim().isEmpty()) return DEFAULT_CHROME_UA;
        String cleanedUA = userAgent;
        cleanedUA = WV_PATTERN.matcher(cleanedUA).replaceAll("");
        cleanedUA = VERSION_PATTERN.matcher(cleanedUA).replaceAll("");
        // Removing tokens can leave doubled spaces or a space before a semicolon; these two passes
        // close those gaps, and trim drops spaces at either end.
        cleanedUA = cleanedUA.replaceAll("\\s{2,}", " ");
        cleanedUA = cleanedUA.replaceAll("\\s*;", ";").trim();
        return cleanedUA;
    }
}
