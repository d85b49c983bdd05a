/*
 * Shows a rewarded web ad in a full-screen dialog and grants the reward only after a countdown
 * runs out. load fetches a placement into a WebView and sets isLoaded from the engine's callback.
 * show then wraps that WebView in a dialog with a progress bar and a round timer, and starts the
 * countdown. At 12 seconds left, a second creative loads out of sight and crossfades in. When the
 * countdown ends, the timer becomes a close button and the reward listener fires. Closing early
 * through the back key asks for confirmation, and confirming reports a failed reward. dismiss ends
 * the session and frees the WebView, so a fresh load is needed before the next show.
 */
package com.ralrovik.adsdk.ui;

import androidx.appcompat.app.AlertDialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.CountDownTimer;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralrovik.adsdk.AhmAdFormat;
import com.ralrovik.adsdk.AhmAdSdk;
import com.ralrovik.adsdk.AhmPlacement;
import com.ralrovik.adsdk.engine.AhmWebEngine;
import com.ralrovik.adsdk.listener.AhmAdListener;
import com.ralrovik.adsdk.listener.AhmRewardListener;
import com.ralrovik.adsdk.util.AhmLogger;

import java.util.Objects;

/**
 * Interstitial-style rewarded ad engine featuring:
 * 1. Custom Dismiss Blocker modal (Forfeit Early)
 * 2. Mid-Session Rotation (crossfading new ad at 12 seconds remaining)
 * 3. Top-Right Timer Clock & Progress Bar.
 */
public class AhmRewardedAd {

    /**
     * Hosts every view and dialog built here. The constructor rejects null.
     */
    private final Activity activity;
    /**
     * The creative currently on screen. A mid-session crossfade replaces it, and destroy sets it
     * to null.
     */
    private WebView webView;
    private Dialog dialog;
    private CountDownTimer countDownTimer;
    private AhmPlacement placement;
    private AhmAdListener adListener;
    private AhmRewardListener rewardListener;

    /**
     * Set only by the load callback's onAdLoaded. Cleared at the start of each load and by
     * destroy.
     */
    private boolean isLoaded = false;
    /**
     * Set only when the countdown finishes. The back key reads it to choose between closing and
     * the forfeit prompt.
     */
    private boolean isRewardGranted = false;
    private boolean hasRotatedMidSession = false;
    /**
     * Overwritten on every load from the placement's timer or the configured default.
     */
    private int totalDurationSeconds = 25;
    private int rewardAmount = 1;

    public AhmRewardedAd(final Activity activity) {
        this.activity = Objects.requireNonNull(activity, "Activity cannot be null");
    }

    /**
     * Rounds to the nearest pixel: at density 2.75, 38 dp gives 104.5 + 0.5, truncated to 105.
     */
    private int dpToPx(int dp) {
        return (int) (dp * activity.getResources().getDisplayMetrics().density + 0.5f);
    }

    private void preloadAndCrossfadeMidSessionAd(final FrameLayout contentFrame) {
        // The countdown can tick after the dialog closes or the activity ends, so no new WebView
        // is made then.
        if (dialog == null || !dialog.isShowing() || activity.isFinishing() || activity.isDestroyed()) return;

        AhmPlacement nextPlacement = AhmAdSdk.isInitialized() ? AhmAdSdk.getInstance().getNextPlacement(AhmAdFormat.REWARDED) : null;
        // If the SDK returns no other placement, the current one is loaded again.
        if (nextPlacement == null) nextPlacement = this.placement;
        if (nextPlacement == null) return;

        // Added after the current creative, so it sits on top but stays invisible until it
        // finishes loading.
        final WebView nextWebView = new WebView(activity);
        nextWebView.setAlpha(0.0f);
        contentFrame.addView(nextWebView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        AhmWebEngine.configureWebView(nextWebView, new AhmWebEngine.AhmWebCallback() {
            @Override
            public void onAdLoaded() {
                if (dialog != null && dialog.isShowing() && !activity.isFinishing()) {
                    AhmLogger.d("Rewarded mid-session creative loaded smoothly; crossfading now");

                    // The field is swapped before the animation so that dismiss or destroy
                    // releases the new view. The old view is released in its own end action.
                    WebView oldWebView = webView;
                    webView = nextWebView;

                    nextWebView.animate().alpha(1.0f).setDuration(250).start();

                    if (oldWebView != null) {
                        oldWebView.animate()
                                .alpha(0.0f)
                                .setDuration(250)
                                .withEndAction(() -> {
                                    contentFrame.removeView(oldWebView);
                                    AhmWebEngine.destroyWebView(oldWebView);
                                })
                                .start();
                    }
                } else {
                    // The session ended while this creative loaded, so it is dropped unseen.
                    contentFrame.removeView(nextWebView);
                    AhmWebEngine.destroyWebView(nextWebView);
                }
            }

            @Override
            public void onAdFailed(String error) {
                AhmLogger.w("Rewarded mid-session creative failed to preload: " + error);
                // On failure the current creative simply stays on screen.
                contentFrame.removeView(nextWebView);
                AhmWebEngine.destroyWebView(nextWebView);
            }

            @Override
            public void onAdClicked(String clickUrl) {
                if (adListener != null) adListener.onAdClicked();
            }

            @Override
            public void onConsoleMessage(String message) {
                if (adListener != null) adListener.onConsoleLog(message);
            }
        });

        // Without an initialized SDK, a fixed base URL is used for both the wrapper and the base
        // URL.
        String baseDomain = AhmAdSdk.isInitialized() ? AhmAdSdk.getInstance().getConfig().getBaseDomain() : "https://ads.example";
        if (nextPlacement.hasHtmlScript()) {
            String wrappedHtml = AhmWebEngine.buildHtmlWrapper(Objects.requireNonNull(nextPlacement.getHtmlScript()), AhmAdFormat.REWARDED, baseDomain);
            nextWebView.loadDataWithBaseURL(baseDomain, wrappedHtml, "text/html", "UTF-8", null);
        } else if (nextPlacement.hasDirectUrl()) {
            nextWebView.loadUrl(Objects.requireNonNull(nextPlacement.getDirectUrl()));
        }
    }

    /**
     * The countdown is not paused while this prompt is up. Resume only closes the prompt, and the
     * timer keeps running underneath.
     */
    private void promptEarlyExitConfirmation() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Close Ad?");
        builder.setMessage("You will lose your reward if you close this ad before the timer finishes.");
        builder.setNegativeButton("Resume Ad", (d, which) -> d.dismiss());
        builder.setPositiveButton("Close & Forfeit", (d, which) -> {
            d.dismiss();
            // The failure reaches the reward listener before dismiss fires onAdClosed.
            if (rewardListener != null) {
                rewardListener.onRewardFailed("Ad closed before countdown completed");
            }
            dismiss();
        });
        // The user must pick a button, because the back key cannot silently close the prompt.
        builder.setCancelable(false);
        builder.show();
    }

    private void startRewardedCountdown(final ProgressBar pb, final TextView timerText, final GradientDrawable timerShape, final FrameLayout contentFrame) {
        // Widened to long before multiplying, so large timer values cannot overflow int.
        final long totalMillis = (long) totalDurationSeconds * 1000;

        // A 50 ms tick keeps the two-pixel progress bar moving smoothly.
        countDownTimer = new CountDownTimer(totalMillis, 50) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Progress is counted in elapsed milliseconds, matching the bar's max. For
                // example, with 25 s total and 11,950 ms left, progress is 13,050 and the label
                // shows ceil(11.95) = 12.
                long elapsedMillis = totalMillis - millisUntilFinished;
                pb.setProgress((int) elapsedMillis);

                int secondsRemaining = (int) Math.ceil(millisUntilFinished / 1000.0);
                timerText.setText(String.valueOf(secondsRemaining));

                // Mid-Session Rotation: Preload at 12 seconds remaining
                if (secondsRemaining <= 12 && !hasRotatedMidSession) {
                    // The label reads 12 once 12,000 ms or less remain, and the flag limits the
                    // rotation to once per session.
                    hasRotatedMidSession = true;
                    preloadAndCrossfadeMidSessionAd(contentFrame);
                }
            }

            @Override
            public void onFinish() {
                // The last tick may not reach zero, so the bar is filled explicitly.
                pb.setProgress((int) totalMillis);
                isRewardGranted = true;

                // Transform clock into a clean close button
                timerText.setText("✕");
                timerText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
                timerShape.setColor(Color.parseColor("#10B981")); // Green active color
                timerShape.setStroke(dpToPx(1), Color.parseColor("#40FFFFFF"));
                timerText.setContentDescription("Close Ad");
                // Before this point the timer has no click handler, so the back key is the only
                // way out.
                timerText.setOnClickListener(v -> dismiss());

                // The id "unknown" is reported if no placement was ever loaded.
                String cbId = placement != null ? placement.getId() : "unknown";
                AhmLogger.i("Reward earned successfully by user for placement: " + cbId);
                if (rewardListener != null) {
                    rewardListener.onUserEarnedReward(cbId, rewardAmount);
                }
            }
        }.start();
    }

    /**
     * Releases the timer, any dialog still open and the current web view. A new load is needed
     * before show.
     */
    public void destroy() {
        // Unlike dismiss, this does not fire onAdClosed. The dialog field is cleared only if the
        // dialog was still showing.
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
        // Forces show to refuse until another load completes.
        isLoaded = false;
    }

    /**
     * Stops the timer first so no tick or finish runs against views being torn down, then notifies
     * the listener and frees the WebView through destroy.
     */
    public void dismiss() {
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
        // Both checks are needed because destroy sets webView to null and load swaps it before
        // loading completes.
        return isLoaded && webView != null;
    }

    /**
     * Uses the SDK's next rewarded placement. Failures are reported through the listener, not
     * thrown.
     */
    public void load(final AhmAdListener listener) {
        this.adListener = listener;
        if (!AhmAdSdk.isInitialized()) {
            AhmLogger.e("AhmAdSdk is not initialized!");
            if (listener != null) listener.onAdFailedToLoad("AhmAdSdk is not initialized!");
            return;
        }

        AhmPlacement next = AhmAdSdk.getInstance().getNextPlacement(AhmAdFormat.REWARDED);
        if (next != null) {
            load(next, listener);
        } else {
            AhmLogger.w("No registered placement found for REWARDED format");
            if (listener != null) listener.onAdFailedToLoad("No registered placement found for REWARDED format");
        }
    }

    public void setAdListener(final AhmAdListener listener) {
        this.adListener = listener;
    }

    public void setRewardAmount(int amount) {
        // Values below one are raised to one: 0 or -5 both become 1.
        this.rewardAmount = Math.max(1, amount);
    }

    public void show(final AhmRewardListener listener) {
        Objects.requireNonNull(listener, "AhmRewardListener cannot be null");
        // A session already on screen (a double tap) goes on alone.
        if (dialog != null && dialog.isShowing()) return;
        // Assigned after the double-tap check, so a running session keeps its original listener.
        this.rewardListener = listener;

        // A refusal is reported to the reward listener, not the ad listener.
        if (!isLoaded || activity.isFinishing() || activity.isDestroyed()) {
            AhmLogger.w("Cannot show RewardedAd: not loaded or activity finishing");
            listener.onRewardFailed("Ad not ready or activity destroyed");
            return;
        }

        // A new dialog is built on each show, because dismiss discards the previous one.
        dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        Window window = dialog.getWindow();
        if (window != null) window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        FrameLayout mainFrame = new FrameLayout(activity);
        mainFrame.setBackgroundColor(Color.parseColor("#0F172A"));

        FrameLayout contentFrame = new FrameLayout(activity);
        // A view can have only one parent, and addView throws if the WebView is still attached
        // from an earlier session.
        ViewParent parent = webView.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(webView);
        }
        contentFrame.addView(webView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        mainFrame.addView(contentFrame, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        // 1. Slim Top Progress Bar
        final ProgressBar pb = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        // Set in milliseconds so that onTick can pass elapsed time straight in.
        pb.setMax(totalDurationSeconds * 1000);
        pb.setProgress(0);
        pb.getProgressDrawable().setColorFilter(Color.parseColor("#3B82F6"), PorterDuff.Mode.SRC_IN);
        FrameLayout.LayoutParams pbParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dpToPx(2),
                Gravity.TOP
        );
        mainFrame.addView(pb, pbParams);

        // 2. Top-Right Circular Timer Button
        final TextView timerText = new TextView(activity);
        timerText.setGravity(Gravity.CENTER);
        timerText.setTextColor(Color.WHITE);
        timerText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        timerText.setTypeface(Typeface.DEFAULT_BOLD);
        // Shows the full duration until the first tick replaces it.
        timerText.setText(String.valueOf(totalDurationSeconds));

        final GradientDrawable timerShape = new GradientDrawable();
        timerShape.setShape(GradientDrawable.OVAL);
        timerShape.setColor(Color.parseColor("#990F172A"));
        timerShape.setStroke(dpToPx(1), Color.parseColor("#40FFFFFF"));
        timerText.setBackground(timerShape);

        FrameLayout.LayoutParams timerParams = new FrameLayout.LayoutParams(dpToPx(38), dpToPx(38));
        // Both the right margin and the end margin are set, keeping a 16 dp inset from the
        // top-right corner.
        timerParams.gravity = Gravity.TOP | Gravity.END;
        timerParams.topMargin = dpToPx(16);
        timerParams.rightMargin = dpToPx(16);
        timerParams.setMarginEnd(dpToPx(16));
        mainFrame.addView(timerText, timerParams);

        dialog.setContentView(mainFrame);
        // Not cancelable, so the back key reaches the key listener below instead of closing the
        // dialog.
        dialog.setCancelable(false);
        dialog.setOnKeyListener((d, keyCode, event) -> {
            // Acts on key release only and consumes it. A key press is left unhandled.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                if (isRewardGranted) {
                    dismiss();
                } else {
                    promptEarlyExitConfirmation();
                }
                return true;
            }
            return false;
        });

        dialog.show();
        // onAdShown fires before the countdown starts, so the listener sees the show before any
        // tick.
        if (adListener != null) adListener.onAdShown();

        startRewardedCountdown(pb, timerText, timerShape, contentFrame);
    }

    /**
     * Loads the given ad placement into the rewarded ad dialog.
     *
     * @param inputPlacement The {@link AhmPlacement} to load.
     * @param listener       Callbacks associated with the load process and session lifecycle.
     */
    public void load(final AhmPlacement inputPlacement, final AhmAdListener listener) {
        // Reset for a new session: any earned reward or rotation from the previous load no longer
        // applies.
        Objects.requireNonNull(inputPlacement, "Placement cannot be null");
        this.placement = inputPlacement;
        this.adListener = listener;
        this.isLoaded = false;
        this.isRewardGranted = false;
        this.hasRotatedMidSession = false;

        // A timer of zero or less on the placement falls back to the configured default. For
        // example, timer 0 with a default of 25 gives 25 seconds.
        int defaultSeconds = AhmAdSdk.isInitialized() ? AhmAdSdk.getInstance().getConfig().getDefaultRewardedTimerSeconds() : 25;
        this.totalDurationSeconds = inputPlacement.getTimerSeconds() > 0 ? inputPlacement.getTimerSeconds() : defaultSeconds;

        // The previous WebView is released before a new one replaces it. The new one counts as
        // loaded only after the engine calls onAdLoaded.
        if (webView != null) {
            AhmWebEngine.destroyWebView(webView);
        }
        webView = new WebView(activity);
        AhmWebEngine.configureWebView(webView, new AhmWebEngine.AhmWebCallback() {
            @Override
            public void onAdLoaded() {
                // This is the only place that marks the ad ready for show.
                isLoaded = true;
                AhmLogger.d("Rewarded ad loaded successfully for: " + inputPlacement.getId());
                if (adListener != null) adListener.onAdLoaded();
            }

            @Override
            public void onAdFailed(String error) {
                isLoaded = false;
                AhmLogger.w("Rewarded ad failed to load: " + error);
                if (adListener != null) adListener.onAdFailedToLoad(error);
            }

            @Override
            public void onAdClicked(String clickUrl) {
                if (adListener != null) adListener.onAdClicked();
            }

            @Override
            public void onConsoleMessage(String message) {
                if (adListener != null) adListener.onConsoleLog(message);
            }
        });

        String baseDomain = AhmAdSdk.isInitialized() ? AhmAdSdk.getInstance().getConfig().getBaseDomain() : "https://ads.example";
        if (inputPlacement.hasHtmlScript()) {
            String wrappedHtml = AhmWebEngine.buildHtmlWrapper(Objects.requireNonNull(inputPlacement.getHtmlScript()), AhmAdFormat.REWARDED, baseDomain);
            webView.loadDataWithBaseURL(baseDomain, wrappedHtml, "text/html", "UTF-8", null);
        } else if (inputPlacement.hasDirectUrl()) {
            webView.loadUrl(Objects.requireNonNull(inputPlacement.getDirectUrl()));
        } else {
            // With no content to load, the failure is reported at once and isLoaded stays false.
            String error = "Placement " + inputPlacement.getId() + " has neither HTML script nor direct URL";
            AhmLogger.e(error);
            if (adListener != null) adListener.onAdFailedToLoad(error);
        }
    }
}
