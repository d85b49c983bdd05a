/*
 * A FrameLayout that shows one web-rendered banner at a time and rotates it on a timer. Each load
 * adds a hidden WebView as pending, and only when the web engine reports success is it faded in as
 * the active view while the previous one fades out and is destroyed. On failure the placement ID
 * joins a per-cycle exclusion set and the SDK is asked for another placement of the same format
 * outside that set, until one loads or none remain. The refresh timer is posted on a main-looper
 * handler and is cancelled or rescheduled by pause, resume, visibility, attach and detach events.
 */
package com.ralrovik.adsdk.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrovik.adsdk.AhmAdFormat;
import com.ralrovik.adsdk.AhmAdSdk;
import com.ralrovik.adsdk.AhmPlacement;
import com.ralrovik.adsdk.engine.AhmWebEngine;
import com.ralrovik.adsdk.listener.AhmAdListener;
import com.ralrovik.adsdk.util.AhmLogger;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public class AhmBannerView extends FrameLayout {

    /**
     * Format used to ask the SDK for placements on refresh and fallback; while it is null,
     * refreshAd does nothing and onAdFailed tries no fallback.
     */
    private AhmAdFormat currentFormat;
    /**
     * The WebView currently on screen; it is replaced only after a newer WebView reports a
     * successful load.
     */
    private WebView activeWebView;
    /**
     * The WebView still loading. At most one exists, because each new load destroys the previous
     * one before creating its own.
     */
    private WebView pendingWebView;
    private AhmAdListener adListener;
    private boolean isAutoRefreshEnabled = true;
    /**
     * Default period, overwritten in init from the SDK config when the SDK is already initialized
     * at construction.
     */
    private int autoRefreshIntervalSeconds = 30;
    private boolean isPaused = false;
    private boolean isDestroyed = false;

    /**
     * Bound to the main looper, so refreshRunnable, and therefore refreshAd, runs on the UI thread
     * where the child views are changed.
     */
    private final Handler refreshHandler = new Handler(Looper.getMainLooper());
    private final Runnable refreshRunnable = this::refreshAd;
    /**
     * IDs of placements that failed since the last success or fresh request; passed to the SDK so
     * fallback picks skip them.
     */
    private final Set<String> failedPlacementsInCycle = new HashSet<>();
    private AhmPlacement currentPlacement;

    public AhmBannerView(@NonNull Context context) {
        super(context);
        init();
    }

    public AhmBannerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AhmBannerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * A view built before SDK initialization keeps 30 seconds. Unlike
     * setAutoRefreshIntervalSeconds, no 10-second floor is applied to the config value here.
     */
    private void init() {
        if (AhmAdSdk.isInitialized()) {
            autoRefreshIntervalSeconds = AhmAdSdk.getInstance().getConfig().getBannerAutoRefreshSeconds();
        }
    }

    /**
     * Loads a banner using the next registered placement for the given format.
     */
    public void loadAd(@NonNull AhmAdFormat format) {
        loadAd(format, null);
    }

    /**
     * Clears the failure set so a new request may retry placements that failed earlier. The
     * listener replaces the previous one even when the request then fails early.
     */
    public void loadAd(@NonNull AhmAdFormat format, @Nullable AhmAdListener listener) {
        this.currentFormat = format;
        this.adListener = listener;
        this.failedPlacementsInCycle.clear();

        if (!AhmAdSdk.isInitialized()) {
            String err = "AhmAdSdk is not initialized! Call AhmAdSdk.initialize() first.";
            AhmLogger.e(err);
            if (listener != null) {
                listener.onAdFailedToLoad(err);
            }
            return;
        }

        AhmAdSdk sdk = AhmAdSdk.getInstance();
        AhmPlacement firstPlacement = sdk.getNextPlacement(format);

        if (firstPlacement != null) {
            loadPlacementInternal(firstPlacement);
        } else {
            String err = "No registered placement found for format: " + format;
            AhmLogger.w(err);
            if (listener != null) {
                listener.onAdFailedToLoad(err);
            }
        }
    }

    /**
     * Loads a banner using a specific registered placement ID.
     */
    public void loadPlacement(@NonNull String placementId, @Nullable AhmAdListener listener) {
        // Unlike the format overload, currentFormat changes only when the ID resolves, so a failed
        // lookup leaves the previous format in use for refreshes.
        this.adListener = listener;
        this.failedPlacementsInCycle.clear();

        if (!AhmAdSdk.isInitialized()) {
            String err = "AhmAdSdk is not initialized!";
            AhmLogger.e(err);
            if (listener != null) {
                listener.onAdFailedToLoad(err);
            }
            return;
        }

        AhmAdSdk sdk = AhmAdSdk.getInstance();
        AhmPlacement placement = sdk.getPlacement(placementId);

        if (placement != null) {
            this.currentFormat = placement.getFormat();
            loadPlacementInternal(placement);
        } else {
            String err = "Placement not found with ID: " + placementId;
            AhmLogger.w(err);
            if (listener != null) {
                listener.onAdFailedToLoad(err);
            }
        }
    }

    /**
     * Loads a specific AhmPlacement object directly.
     */
    public void loadPlacement(@NonNull AhmPlacement placement, @Nullable AhmAdListener listener) {
        // Skips the SDK initialization check; refresh, fallback and the config's base domain still
        // depend on it later.
        this.adListener = listener;
        this.currentFormat = placement.getFormat();
        this.failedPlacementsInCycle.clear();
        loadPlacementInternal(placement);
    }

    /**
     * Does nothing once destroyed. The pending refresh is cancelled first so the timer cannot
     * start a second load during this one; the timer is posted again only when this load succeeds
     * or finally fails.
     */
    private void loadPlacementInternal(@NonNull AhmPlacement placement) {
        if (isDestroyed) return;

        this.currentPlacement = placement;
        cancelRefreshTimer();
        adjustDimensions(placement.getFormat());

        // Only one load may be in flight, so an unfinished older WebView is removed and destroyed
        // before its replacement is created.
        if (pendingWebView != null) {
            removeView(pendingWebView);
            AhmWebEngine.destroyWebView(pendingWebView);
            pendingWebView = null;
        }

        final WebView newWebView = new WebView(getContext());
        // Starts invisible so the current ad stays on screen until the new one has loaded and
        // fades in.
        newWebView.setAlpha(0.0f);
        pendingWebView = newWebView;

        // Fixed formats get exact pixel sizes, e.g. 320x50 dp at density 2.0 becomes 640x100 px.
        // Native banners fill the width with a 280 dp minimum height, and any other format fills
        // the container.
        LayoutParams lp;
        AhmAdFormat format = placement.getFormat();
        if (format == AhmAdFormat.BANNER_320x50) {
            lp = new LayoutParams(dpToPx(320), dpToPx(50), Gravity.CENTER);
        } else if (format == AhmAdFormat.BANNER_300x250) {
            lp = new LayoutParams(dpToPx(300), dpToPx(250), Gravity.CENTER);
        } else if (format == AhmAdFormat.NATIVE_BANNER) {
            lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            newWebView.setMinimumHeight(dpToPx(280));
        } else {
            lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER);
        }
        addView(newWebView, lp);

        AhmWebEngine.configureWebView(newWebView, new AhmWebEngine.AhmWebCallback() {
            @Override
            public void onAdLoaded() {
                // A load can finish after destroy(); such a WebView is discarded without notifying
                // the listener or scheduling a refresh.
                if (isDestroyed) {
                    removeView(newWebView);
                    AhmWebEngine.destroyWebView(newWebView);
                    if (pendingWebView == newWebView) pendingWebView = null;
                    return;
                }

                // The loaded view is no longer pending
                if (pendingWebView == newWebView) {
                    pendingWebView = null;
                }

                // Swap views smoothly: fade out active, fade in pending
                WebView oldActive = activeWebView;
                activeWebView = newWebView;
                activeWebView.animate().alpha(1.0f).setDuration(250).start();

                // The identity check keeps the just-loaded view from being destroyed when it is
                // already the active one.
                if (oldActive != null && oldActive != activeWebView) {
                    oldActive.animate().alpha(0.0f).setDuration(250).withEndAction(() -> {
                        removeView(oldActive);
                        AhmWebEngine.destroyWebView(oldActive);
                    }).start();
                }

                // A success ends the fallback cycle, so the next refresh may again use any
                // placement.
                failedPlacementsInCycle.clear();

                // Loaded and shown are reported together because the view becomes visible in this
                // same step.
                if (adListener != null) {
                    adListener.onAdLoaded();
                    adListener.onAdShown();
                }
                scheduleNextRefresh();
            }

            @Override
            public void onAdClicked(String clickUrl) {
                if (adListener != null) adListener.onAdClicked();
            }

            @Override
            public void onAdFailed(String error) {
                // The failed view is discarded and its ID excluded for this cycle. For example, if
                // A fails and B is returned, B is tried; if B also fails and nothing is left, the
                // listener gets B's error once and the timer is rescheduled.
                AhmLogger.w("Banner placement " + placement.getId() + " failed: " + error);
                
                removeView(newWebView);
                AhmWebEngine.destroyWebView(newWebView);
                if (pendingWebView == newWebView) pendingWebView = null;

                failedPlacementsInCycle.add(placement.getId());

                if (AhmAdSdk.isInitialized() && currentFormat != null) {
                    AhmAdSdk sdk = AhmAdSdk.getInstance();
                    AhmPlacement fallback = sdk.getNextPlacement(currentFormat, failedPlacementsInCycle);
                    if (fallback != null) {
                        AhmLogger.i("Attempting fallback placement: " + fallback.getId());
                        loadPlacementInternal(fallback);
                        // Returning here leaves notifying the listener and rescheduling to the
                        // outcome of the fallback load.
                        return;
                    }
                }

                if (adListener != null) {
                    adListener.onAdFailedToLoad(error);
                }
                scheduleNextRefresh();
            }

            @Override
            public void onConsoleMessage(String message) {
                if (adListener != null) {
                    adListener.onConsoleLog(message);
                }
            }
        });

        // Base URL for the injected HTML; the literal is used only when the SDK is not
        // initialized.
        String domain = AhmAdSdk.isInitialized() ? AhmAdSdk.getInstance().getConfig().getBaseDomain() : "https://ads.example";

        // When a placement has both an HTML script and a direct URL, the script is used.
        if (placement.hasHtmlScript()) {
            String html = AhmWebEngine.buildHtmlWrapper(Objects.requireNonNull(placement.getHtmlScript()), placement.getFormat(), domain);
            newWebView.loadDataWithBaseURL(domain, html, "text/html", "UTF-8", null);
        } else if (placement.hasDirectUrl()) {
            newWebView.loadUrl(Objects.requireNonNull(placement.getDirectUrl()));
        } else {
            // A placement with no content is reported like a failed load, but no fallback
            // placement is tried.
            String err = "Placement " + placement.getId() + " has neither HTML script nor direct URL!";
            AhmLogger.e(err);
            removeView(newWebView);
            AhmWebEngine.destroyWebView(newWebView);
            if (pendingWebView == newWebView) pendingWebView = null;
            if (adListener != null) adListener.onAdFailedToLoad(err);
            scheduleNextRefresh();
        }
    }

    /**
     * Sizes this container to match the format. The height is written only into layout params the
     * view already has, but the minimum height is always set, so space is reserved either way.
     * Other formats with a height of zero leave the container unchanged.
     */
    private void adjustDimensions(AhmAdFormat format) {
        if (format == null) return;
        ViewGroup.LayoutParams params = getLayoutParams();
        if (format == AhmAdFormat.BANNER_320x50) {
            int h = dpToPx(50);
            if (params != null) {
                params.height = h;
                setLayoutParams(params);
            }
            setMinimumHeight(h);
        } else if (format == AhmAdFormat.BANNER_300x250) {
            int h = dpToPx(250);
            if (params != null) {
                params.height = h;
                setLayoutParams(params);
            }
            setMinimumHeight(h);
        } else if (format == AhmAdFormat.NATIVE_BANNER) {
            int h = dpToPx(280);
            if (params != null) {
                params.height = LayoutParams.WRAP_CONTENT;
                setLayoutParams(params);
            }
            setMinimumHeight(h);
        } else if (format.getHeightDp() > 0) {
            int h = dpToPx(format.getHeightDp());
            if (params != null) {
                params.height = h;
                setLayoutParams(params);
            }
            setMinimumHeight(h);
        }
    }

    /**
     * Timer target. If any guard fails it returns without posting again, so refreshing stops until
     * resume, a visibility change or reattachment schedules it. If the SDK returns no placement,
     * nothing loads and no new timer is posted.
     */
    private void refreshAd() {
        if (isDestroyed || isPaused || getVisibility() != View.VISIBLE) return;
        if (!isAutoRefreshEnabled || currentFormat == null || !AhmAdSdk.isInitialized()) return;

        failedPlacementsInCycle.clear();

        AhmAdSdk sdk = AhmAdSdk.getInstance();
        AhmPlacement nextPlacement = sdk.getNextPlacement(currentFormat);
        if (nextPlacement != null) {
            loadPlacementInternal(nextPlacement);
        }
    }

    /**
     * Removes any existing post first, so repeated calls leave a single pending refresh. The delay
     * is computed as a long, e.g. 30 s becomes 30000 ms.
     */
    private void scheduleNextRefresh() {
        cancelRefreshTimer();
        if (isAutoRefreshEnabled && !isPaused && !isDestroyed && autoRefreshIntervalSeconds > 0) {
            refreshHandler.postDelayed(refreshRunnable, autoRefreshIntervalSeconds * 1000L);
        }
    }

    public void setAutoRefreshSeconds(int seconds) {
        setAutoRefreshIntervalSeconds(seconds);
    }

    private void cancelRefreshTimer() {
        refreshHandler.removeCallbacks(refreshRunnable);
    }

    /**
     * A load already in progress still finishes, but its completion posts no timer while paused.
     */
    public void pause() {
        isPaused = true;
        cancelRefreshTimer();
    }

    /**
     * Waits a full interval from now rather than refreshing immediately.
     */
    public void resume() {
        isPaused = false;
        scheduleNextRefresh();
    }

    /**
     * Marks the view destroyed before releasing anything, so later loads and refresh posts do
     * nothing. The flag is never cleared, so a destroyed view cannot load again.
     */
    public void destroy() {
        isDestroyed = true;
        cancelRefreshTimer();
        if (pendingWebView != null) {
            removeView(pendingWebView);
            AhmWebEngine.destroyWebView(pendingWebView);
            pendingWebView = null;
        }
        if (activeWebView != null) {
            removeView(activeWebView);
            AhmWebEngine.destroyWebView(activeWebView);
            activeWebView = null;
        }
        removeAllViews();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!isDestroyed && !isPaused) {
            scheduleNextRefresh();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        cancelRefreshTimer();
    }

    @Override
    public void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == View.VISIBLE) {
            scheduleNextRefresh();
        } else {
            cancelRefreshTimer();
        }
    }

    @Override
    public void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == View.VISIBLE) {
            scheduleNextRefresh();
        } else {
            cancelRefreshTimer();
        }
    }

    /**
     * Converts dp using the current display density and truncates the result, e.g. 50 dp at 2.625
     * gives 131.25, stored as 131 px.
     */
    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp,
                getResources().getDisplayMetrics()
        );
    }

    /**
     * Clamps to at least 10 seconds, e.g. 5 becomes 10, and restarts the timer with the new period
     * when refreshing is enabled.
     */
    public void setAutoRefreshIntervalSeconds(int seconds) {
        this.autoRefreshIntervalSeconds = Math.max(10, seconds);
        if (isAutoRefreshEnabled) {
            scheduleNextRefresh();
        }
    }

    /**
     * Enabling waits a full interval before the next refresh; disabling only stops the timer and
     * leaves the current ad shown.
     */
    public void setAutoRefreshEnabled(boolean enabled) {
        this.isAutoRefreshEnabled = enabled;
        if (!enabled) {
            cancelRefreshTimer();
        } else {
            scheduleNextRefresh();
        }
    }
}
