/*
 * Loads an ad creative into a WebView and later shows it in a full-screen dialog with a corner
 * countdown badge. `load` picks a placement (the SDK's next interstitial one, or one passed in),
 * sets the timer length and builds a WebView whose callbacks set `isLoaded` and forward events to
 * the listener. `show` only works after the load callback has set `isLoaded`; it moves the WebView
 * into a new dialog and starts the countdown. Until the timer ends, the back key and the badge
 * cannot close the ad; after that, either one calls `dismiss`, which reports `onAdClosed` and then
 * calls `destroy` to release everything.
 */
package com.ralrovik.adsdk.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralrovik.adsdk.AhmAdFormat;
import com.ralrovik.adsdk.AhmAdSdk;
import com.ralrovik.adsdk.AhmPlacement;
import com.ralrovik.adsdk.engine.AhmWebEngine;
import com.ralrovik.adsdk.listener.AhmAdListener;
import com.ralrovik.adsdk.util.AhmLogger;

import java.util.Objects;

/**
 * Full-screen interstitial ad with a solid opaque backdrop.
 * Shows a countdown badge that turns into a close button when the timer ends.
 */
public class AhmInterstitialAd {
    /**
     * Owns the WebView, the dialog and the display metrics, and is checked in `show` so nothing is
     * shown over a finishing or destroyed activity.
     */
    private final Activity activity;
    private WebView webView;
    private Dialog dialog;
    private CountDownTimer countDownTimer;
    private AhmAdListener adListener;
    /**
     * Only the WebView `onAdLoaded` callback sets this to true; `load`, a failure callback and
     * `destroy` all clear it.
     */
    private boolean isLoaded = false;
    /**
     * Blocks the back key until `onFinish` sets it; each `startCountdown` resets it.
     */
    private boolean isTimerFinished = false;
    /**
     * The value 5 is only the starting value, since `load` always overwrites it before `show` can
     * run.
     */
    private int remainingSeconds = 5;
    private AhmPlacement placement;

    public AhmInterstitialAd(Activity activity) {
        if (activity == null) {
            throw new NullPointerException("Activity cannot be null");
        }
        this.activity = activity;
    }

    /**
     * Adds 0.5 before truncating to round to the nearest pixel, e.g. 38dp at density 2.75 gives
     * 104.5 + 0.5, which is 105px.
     */
    private int dpToPx(int dp) {
        return (int) (dp * activity.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Only the ACTION_UP of back is handled, so each press acts once. It returns true before and
     * after the timer, so the back press never reaches the default handling. Other keys return
     * false and keep their normal behaviour.
     */
    private boolean onDialogKey(DialogInterface d, int keyCode, KeyEvent e) {
        if (keyCode == KeyEvent.KEYCODE_BACK && e.getAction() == KeyEvent.ACTION_UP) {
            if (isTimerFinished) {
                dismiss();
            }
            return true; // Consume the back press entirely before the timer completes
        }
        return false;
    }

    /**
     * Ticks every second for `remainingSeconds` seconds; the badge has no click listener until
     * `onFinish`, so it cannot close the ad early.
     */
    private void startCountdown(final TextView cornerBadge) {
        isTimerFinished = false;
        long totalTime = remainingSeconds * 1000L;

        countDownTimer = new CountDownTimer(totalTime, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Rounds up so the badge never shows 0 while time remains, e.g. 4200ms left shows
                // 5 and 999ms left shows 1.
                int secondsLeft = (int) Math.ceil(millisUntilFinished / 1000.0);
                cornerBadge.setText(String.valueOf(secondsLeft));
            }

            @Override
            public void onFinish() {
                // Replaces the number with a close glyph and a larger text size, and only now
                // attaches the click that dismisses.
                isTimerFinished = true;
                cornerBadge.setText("✕");
                cornerBadge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                cornerBadge.setContentDescription("Close Ad");
                cornerBadge.setOnClickListener(v -> dismiss());
            }
        }.start();
    }

    /**
     * Stops the countdown, closes any dialog still open and destroys the underlying WebView.
     */
    public void destroy() {
        // Each step checks for null first, so a repeat call, such as the one `dismiss` makes, only
        // resets `isLoaded`.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
        if (webView != null) {
            AhmWebEngine.destroyWebView(webView);
            webView = null;
        }
        isLoaded = false;
    }

    /**
     * Dismiss the dialog and cleanup.
     */
    public void dismiss() {
        // Stops the timer and closes the dialog before notifying the listener. `onAdClosed` fires
        // even if no dialog was ever shown. The final `destroy` drops the WebView, so the instance
        // needs a new `load` before it can show again.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
        if (adListener != null) {
            adListener.onAdClosed();
        }
        destroy();
    }

    public boolean isLoaded() {
        // Both flags are needed because `destroy` clears the WebView and `isLoaded` together, but
        // a failed reload clears only the flag.
        return isLoaded && webView != null;
    }

    /**
     * Load the interstitial ad using the next available placement for the interstitial format.
     */
    public void load(final AhmAdListener listener) {
        // The listener is stored before the init check, so later WebView callbacks and `dismiss`
        // report to it.
        this.adListener = listener;
        if (!AhmAdSdk.isInitialized()) {
            AhmLogger.e("AhmAdSdk is not initialized!");
            if (listener != null) {
                listener.onAdFailedToLoad("AhmAdSdk is not initialized!");
            }
            return;
        }

        AhmPlacement nextPlacement = AhmAdSdk.getInstance().getNextPlacement(AhmAdFormat.INTERSTITIAL);
        if (nextPlacement != null) {
            load(nextPlacement, listener);
        } else {
            String errorMsg = "No registered placement found for INTERSTITIAL format";
            AhmLogger.w(errorMsg);
            if (listener != null) {
                listener.onAdFailedToLoad(errorMsg);
            }
        }
    }

    /**
     * Load a specific placement instance and bind an ad listener.
     */
    public void load(AhmPlacement placement, final AhmAdListener listener) {
        // Resetting `isLoaded` makes `show` refuse until the new content reports loaded, even if
        // an earlier load had succeeded.
        if (placement == null) {
            throw new NullPointerException("Placement cannot be null");
        }
        this.placement = placement;
        this.adListener = listener;
        this.isLoaded = false;

        int globalDefaultTimer = AhmAdSdk.isInitialized() ? AhmAdSdk.getInstance().getConfig().getDefaultInterstitialTimerSeconds() : 5;
        // A positive placement timer wins; otherwise the config default is used, or 5 if the SDK
        // is not initialized. Example: a placement timer of 0 with a config value of 7 gives 7
        // seconds, while a placement timer of 10 gives 10.
        this.remainingSeconds = placement.getTimerSeconds() > 0 ? placement.getTimerSeconds() : globalDefaultTimer;

        // The old WebView is released before the field points at the new one, so it does not leak.
        if (webView != null) {
            AhmWebEngine.destroyWebView(webView);
        }

        webView = new WebView(activity);
        // The callbacks read the `adListener` field when they fire, so `setAdListener` called
        // after `load` redirects them.
        AhmWebEngine.configureWebView(webView, new AhmWebEngine.AhmWebCallback() {
            @Override
            public void onAdLoaded() {
                isLoaded = true;
                AhmLogger.d("Interstitial loaded successfully for placement: " + placement.getId());
                if (adListener != null) {
                    adListener.onAdLoaded();
                }
            }

            @Override
            public void onAdFailed(String errorMessage) {
                isLoaded = false;
                AhmLogger.w("Interstitial failed to load: " + errorMessage);
                if (adListener != null) {
                    adListener.onAdFailedToLoad(errorMessage);
                }
            }

            @Override
            public void onAdClicked(String url) {
                if (adListener != null) {
                    adListener.onAdClicked();
                }
            }

            @Override
            public void onConsoleMessage(String message) {
                if (adListener != null) {
                    adListener.onConsoleLog(message);
                }
            }
        });

        // Used both as the base for the wrapped HTML and as the origin for its relative
        // references.
        String baseUrl = AhmAdSdk.isInitialized() ? AhmAdSdk.getInstance().getConfig().getBaseDomain() : "https://adserver.example";
        // An HTML script takes priority over a direct URL when a placement has both.
        if (placement.hasHtmlScript()) {
            String wrappedHtml = AhmWebEngine.buildHtmlWrapper(Objects.requireNonNull(placement.getHtmlScript()), AhmAdFormat.INTERSTITIAL, baseUrl);
            webView.loadDataWithBaseURL(baseUrl, wrappedHtml, "text/html", "UTF-8", null);
        } else if (placement.hasDirectUrl()) {
            webView.loadUrl(Objects.requireNonNull(placement.getDirectUrl()));
        } else {
            // Nothing is loaded here, so `isLoaded` stays false and `show` will refuse.
            String error = "Placement " + placement.getId() + " has neither HTML script nor direct URL";
            AhmLogger.e(error);
            if (adListener != null) {
                adListener.onAdFailedToLoad(error);
            }
        }
    }

    /**
     * Replaces the listener used by the WebView callbacks and by `dismiss`.
     */
    public void setAdListener(AhmAdListener listener) {
        this.adListener = listener;
    }

    /**
     * Shows the ad in a full-screen Dialog with a countdown badge in the top corner.
     */
    public void show() {
        // Returns without notifying the listener, so the caller only sees the log warning.
        if (!isLoaded || activity.isFinishing() || activity.isDestroyed()) {
            AhmLogger.w("Cannot show InterstitialAd: not loaded or activity is closing.");
            return;
        }
        // A dialog already on screen (a double tap) goes on alone.
        if (dialog != null && dialog.isShowing()) return;

        // Create fullscreen native theme
        dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        // ── 1. FrameLayout Root (Deep Slate Backdrop) ──
        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(Color.parseColor("#0F172A"));

        // ── 2. WebView Holder ──
        if (webView.getParent() instanceof ViewGroup) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }
        // The WebView is first detached from any earlier parent, such as a previous dialog,
        // because Android will not add a view that still has a parent.
        root.addView(webView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));

        // ── 3. Close Button Overlay (Top Right corner) ──
        TextView cornerBadge = new TextView(activity);
        cornerBadge.setGravity(Gravity.CENTER);
        cornerBadge.setTextColor(Color.WHITE);
        cornerBadge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        cornerBadge.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        // Shows the full count at once, before the first timer tick.
        cornerBadge.setText(String.valueOf(remainingSeconds));

        // Style corner badge with frosted background and border
        android.graphics.drawable.GradientDrawable badgeBg = new android.graphics.drawable.GradientDrawable();
        badgeBg.setShape(android.graphics.drawable.GradientDrawable.OVAL);
        badgeBg.setColor(Color.parseColor("#990F172A")); // 60% alpha deep slate
        badgeBg.setStroke(dpToPx(1), Color.parseColor("#40FFFFFF")); // subtle frost border
        cornerBadge.setBackground(badgeBg);

        int badgeSize = dpToPx(38);
        FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(badgeSize, badgeSize);
        badgeParams.gravity = Gravity.TOP | Gravity.END;
        badgeParams.topMargin = dpToPx(16);
        badgeParams.rightMargin = dpToPx(16);
        // Setting both the right margin and the end margin keeps the 16dp inset on the END side
        // whether the layout resolves absolute or relative margins.
        badgeParams.setMarginEnd(dpToPx(16));
        root.addView(cornerBadge, badgeParams);

        // Apply layout
        dialog.setContentView(root);
        // Turning off default cancelling leaves `onDialogKey` and the badge as the only ways to
        // close the dialog.
        dialog.setCancelable(false);
        dialog.setOnKeyListener(this::onDialogKey);

        dialog.show();

        if (adListener != null) {
            adListener.onAdShown();
        }

        // The countdown starts only after the dialog is on screen, so the timer measures time the
        // ad was visible.
        startCountdown(cornerBadge);
    }
}
