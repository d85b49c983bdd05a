/*
 * Shows a native ad inside a rounded dark frame, either as Android views built from placement
 * metadata or as a WebView that renders the placement's HTML script or direct URL. Each public
 * load entry point stores the listener, clears the per-cycle failure set and picks an AhmPlacement
 * from the SDK. It then hands off to loadPlacementInternal, which removes the previous children,
 * chooses a mode with resolveMode and calls one renderer. In web mode a failed load records the
 * placement ID and asks the SDK for another placement of the same format, re-entering
 * loadPlacementInternal until the SDK returns none, and only then reports the error. The
 * isDestroyed flag, set by destroy and cleared by each internal load, stops late WebView callbacks
 * from reaching the listener.
 */
package com.ralrovik.adsdk.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrovik.adsdk.AhmAdFormat;
import com.ralrovik.adsdk.AhmAdSdk;
import com.ralrovik.adsdk.AhmPlacement;
import com.ralrovik.adsdk.engine.AhmWebEngine;
import com.ralrovik.adsdk.listener.AhmAdListener;
import com.ralrovik.adsdk.util.AhmCustomTabsHelper;
import com.ralrovik.adsdk.util.AhmImageLoader;
import com.ralrovik.adsdk.util.AhmLogger;

import java.util.HashSet;
import java.util.Set;

/**
 * Holds at most one rendered ad at a time, because every render starts from cleanViews, which
 * removes all children.
 */
public class AhmNativeAdView extends FrameLayout {

    /* ── Rendering mode ───────────────────────────────────────────────── */

    public enum Mode {
        /** A WebView is used to render the HTML/JS ad payload. */
        WEB_WIDGET,
        /** Metadata fields are mapped directly to native Android views. */
        NATIVE_CARD
    }

    /* ── State ────────────────────────────────────────────────────────── */

    private AhmAdListener  adListener;
    /**
     * Set on every internal load, including each fallback attempt, so it names the placement last
     * tried, which is not always one that loaded.
     */
    private AhmPlacement   currentPlacement;
    /**
     * Non-null only in web mode; cleanViews destroys it and nulls it before the next render.
     */
    private WebView        activeWebView;
    private View           activeCardView;
    /**
     * Reset to false by loadPlacementInternal, so a view can be loaded again after destroy.
     */
    private boolean        isDestroyed = false;
    /**
     * Not reset by destroy, so getCurrentMode keeps reporting the last mode after the view is
     * destroyed.
     */
    private Mode           currentMode;

    /** Tracks placement IDs that failed in the current fallback cycle. */
    private final Set<String> failedPlacementsInCycle = new HashSet<>();

    /* ── Constructors ─────────────────────────────────────────────────── */

    public AhmNativeAdView(@NonNull Context context) {
        // All three constructors call initCardStyle, so the frame gets its rounded background
        // whether it is built in code or inflated from XML.
        super(context);
        initCardStyle();
    }

    public AhmNativeAdView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initCardStyle();
    }

    public AhmNativeAdView(@NonNull Context context,
                            @Nullable AttributeSet attrs,
                            int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initCardStyle();
    }

    /* ── Public API ───────────────────────────────────────────────────── */

    /** Loads the next available NATIVE_CUSTOM_CARD or NATIVE_BANNER placement. */
    public void loadNativeAd() {
        // Passing null also drops any listener set by an earlier load, because the overload
        // assigns adListener unconditionally.
        loadNativeAd(null);
    }

    /**
     * Tries NATIVE_CUSTOM_CARD first and uses NATIVE_BANNER only when the SDK has no card
     * placement. The listener is stored before the initialization check, so a failure here still
     * replaces the old listener.
     */
    public void loadNativeAd(@Nullable AhmAdListener listener) {
        this.adListener = listener;
        failedPlacementsInCycle.clear();
        if (!AhmAdSdk.isInitialized()) {
            AhmLogger.e("AhmAdSdk is not initialized!");
            if (listener != null) listener.onAdFailedToLoad("AhmAdSdk is not initialized!");
            return;
        }
        // This call passes no exclusion set; fallback exclusions are used only by the web
        // renderer's failure path.
        AhmPlacement p = AhmAdSdk.getInstance().getNextPlacement(AhmAdFormat.NATIVE_CUSTOM_CARD);
        if (p == null) {
            p = AhmAdSdk.getInstance().getNextPlacement(AhmAdFormat.NATIVE_BANNER);
        }
        if (p != null) {
            loadPlacementInternal(p);
        } else {
            String msg = "No registered placement found for NATIVE_CUSTOM_CARD or NATIVE_BANNER";
            AhmLogger.w(msg);
            if (listener != null) listener.onAdFailedToLoad(msg);
        }
    }

    /** Loads the next placement of the given format. */
    public void loadNativeAd(@NonNull AhmAdFormat format, @Nullable AhmAdListener listener) {
        // Same flow as the no-format overload, but asks for a single caller-chosen format, with no
        // second format to fall back to.
        this.adListener = listener;
        failedPlacementsInCycle.clear();
        if (!AhmAdSdk.isInitialized()) {
            AhmLogger.e("AhmAdSdk is not initialized!");
            if (listener != null) listener.onAdFailedToLoad("AhmAdSdk is not initialized!");
            return;
        }
        AhmPlacement p = AhmAdSdk.getInstance().getNextPlacement(format);
        if (p != null) {
            loadPlacementInternal(p);
        } else {
            String msg = "No registered placement found for format: " + format;
            AhmLogger.w(msg);
            if (listener != null) listener.onAdFailedToLoad(msg);
        }
    }

    /** Loads a placement by its specific ID. */
    public void loadPlacement(@NonNull String placementId, @Nullable AhmAdListener listener) {
        this.adListener = listener;
        failedPlacementsInCycle.clear();
        if (!AhmAdSdk.isInitialized()) {
            AhmLogger.e("AhmAdSdk is not initialized!");
            if (listener != null) listener.onAdFailedToLoad("AhmAdSdk is not initialized!");
            return;
        }
        // Looks up by ID rather than rotating, so repeated calls with the same ID load the same
        // placement.
        AhmPlacement p = AhmAdSdk.getInstance().getPlacement(placementId);
        if (p != null) {
            loadPlacementInternal(p);
        } else {
            String msg = "Placement not found with ID: " + placementId;
            AhmLogger.w(msg);
            if (listener != null) listener.onAdFailedToLoad(msg);
        }
    }

    /** Loads the given placement directly. */
    public void loadPlacement(@NonNull AhmPlacement placement, @Nullable AhmAdListener listener) {
        // Skips the initialization check. Rendering still works without the SDK: the web renderer
        // falls back to a fixed base domain, but the failure fallback only runs when the SDK is
        // initialized.
        this.adListener = listener;
        failedPlacementsInCycle.clear();
        loadPlacementInternal(placement);
    }

    /** Cleans up the WebView and removes all children. */
    public void destroy() {
        // The flag is set before cleanViews, so any callback from the WebView being torn down sees
        // the view as destroyed.
        isDestroyed = true;
        cleanViews();
        currentPlacement = null;
    }

    /** Returns the currently active rendering mode. {@code null} before first load. */
    @Nullable
    public Mode getCurrentMode() { return currentMode; }

    /** Returns the currently loaded placement, or {@code null}. */
    @Nullable
    public AhmPlacement getLoadedPlacement() { return currentPlacement; }

    /* ── Lifecycle ────────────────────────────────────────────────────── */

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Only stops loading; the WebView and its children stay in place until destroy or the next
        // load.
        if (activeWebView != null) activeWebView.stopLoading();
    }

    /* ── Core Logic ───────────────────────────────────────────────────── */

    private void loadPlacementInternal(@NonNull AhmPlacement placement) {
        // Order matters: the placement and flag are set first, then old views are destroyed, then
        // the new mode is rendered into the empty frame.
        this.currentPlacement = placement;
        this.isDestroyed = false;
        cleanViews();

        Mode detectedMode = resolveMode(placement);
        if (detectedMode == Mode.NATIVE_CARD) {
            currentMode = Mode.NATIVE_CARD;
            renderNativeCardMode(placement);
        } else {
            currentMode = Mode.WEB_WIDGET;
            renderWebWidgetMode(placement);
        }
    }

    /**
     * Example: a NATIVE_BANNER placement that has native metadata renders as a card, while the
     * same format without metadata renders in a WebView.
     */
    @NonNull
    public Mode resolveMode(@NonNull AhmPlacement placement) {
        if (placement.getFormat() == AhmAdFormat.NATIVE_CUSTOM_CARD
                || placement.hasNativeMetadata()) {
            return Mode.NATIVE_CARD;
        }
        return Mode.WEB_WIDGET;
    }

    /* ── Native Card Renderer ─────────────────────────────────────────── */

    private void renderNativeCardMode(@NonNull AhmPlacement placement) {
        Context ctx = getContext();

        LinearLayout card = new LinearLayout(ctx);
        card.setOrientation(LinearLayout.VERTICAL);
        // dpToPx rounds to the nearest pixel; at density 2.625 the 14dp padding becomes 37px.
        int pad = dpToPx(14);
        card.setPadding(pad, pad, pad, pad);
        card.setLayoutParams(new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // ── Header row: icon + title/desc + sponsored badge ──
        LinearLayout headerRow = new LinearLayout(ctx);
        headerRow.setOrientation(LinearLayout.HORIZONTAL);
        headerRow.setGravity(Gravity.CENTER_VERTICAL);

        // Icon
        if (placement.getNativeIconUrl() != null && !placement.getNativeIconUrl().trim().isEmpty()) {
            ImageView iconImg = new ImageView(ctx);
            int iconSize = dpToPx(42);
            LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(iconSize, iconSize);
            iconLp.setMargins(0, 0, dpToPx(10), 0);
            iconImg.setLayoutParams(iconLp);
            // Corners come from an outline clip rather than the bitmap, so any image the loader
            // sets is clipped the same way.
            applyRoundedCornersToView(iconImg, dpToPx(8));
            headerRow.addView(iconImg);
            // The view is added to the row before loading starts, and the card reports loaded
            // without waiting for this image.
            AhmImageLoader.load(placement.getNativeIconUrl(), iconImg);
        }

        // Title + description column
        LinearLayout textCol = new LinearLayout(ctx);
        textCol.setOrientation(LinearLayout.VERTICAL);
        // Zero width with weight 1 gives the text column all space the icon and badge leave, which
        // pushes the badge to the right edge.
        LinearLayout.LayoutParams textColLp = new LinearLayout.LayoutParams(
                0, LayoutParams.WRAP_CONTENT, 1f);
        textColLp.setMargins(0, 0, dpToPx(8), 0);
        textCol.setLayoutParams(textColLp);

        if (placement.getNativeTitle() != null && !placement.getNativeTitle().trim().isEmpty()) {
            TextView title = new TextView(ctx);
            title.setText(placement.getNativeTitle());
            title.setTextColor(Color.parseColor("#F8FAFC"));
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
            title.setTypeface(null, Typeface.BOLD);
            title.setMaxLines(2);
            title.setEllipsize(TextUtils.TruncateAt.END);
            textCol.addView(title);
        }

        if (placement.getNativeDescription() != null && !placement.getNativeDescription().trim().isEmpty()) {
            TextView desc = new TextView(ctx);
            desc.setText(placement.getNativeDescription());
            desc.setTextColor(Color.parseColor("#94A3B8"));
            desc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
            desc.setMaxLines(2);
            desc.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams descLp = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            descLp.topMargin = dpToPx(2);
            desc.setLayoutParams(descLp);
            textCol.addView(desc);
        }

        headerRow.addView(textCol);

        // Sponsored badge
        TextView badge = createSponsoredBadge(ctx, placement.getSponsoredLabel());
        headerRow.addView(badge);

        card.addView(headerRow);

        // ── Main image ──
        if (placement.getNativeImageUrl() != null && !placement.getNativeImageUrl().trim().isEmpty()) {
            ImageView mainImg = new ImageView(ctx);
            mainImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
            applyRoundedCornersToView(mainImg, dpToPx(8));
            LinearLayout.LayoutParams mainLp = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, dpToPx(160));
            mainLp.topMargin = dpToPx(10);
            mainImg.setLayoutParams(mainLp);
            card.addView(mainImg);
            AhmImageLoader.load(placement.getNativeImageUrl(), mainImg);
        }

        // ── CTA button ──
        TextView cta = new TextView(ctx);
        // The CTA is added with no blank check on its text, unlike the title and description.
        cta.setText(placement.getNativeCtaText());
        cta.setTextColor(Color.WHITE);
        cta.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        cta.setTypeface(null, Typeface.BOLD);
        cta.setGravity(Gravity.CENTER);
        cta.setPadding(dpToPx(16), dpToPx(11), dpToPx(16), dpToPx(11));
        GradientDrawable ctaBg = new GradientDrawable();
        ctaBg.setColor(Color.parseColor("#2563EB")); // Blue 600
        ctaBg.setCornerRadius(dpToPx(8));
        cta.setBackground(ctaBg);
        LinearLayout.LayoutParams ctaLp = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        ctaLp.topMargin = dpToPx(12);
        cta.setLayoutParams(ctaLp);

        // One handler serves both views, so a tap anywhere on the card counts as a click, not only
        // a tap on the button.
        android.view.View.OnClickListener clickHandler = v -> handleNativeCardClick(placement);
        card.setOnClickListener(clickHandler);
        cta.setOnClickListener(clickHandler);

        card.addView(cta);

        addView(card);
        activeCardView = card;

        // Card mode reports loaded and shown at once, in the same call, and has no failure or
        // fallback path.
        if (adListener != null) {
            adListener.onAdLoaded();
            adListener.onAdShown();
        }
    }

    private void handleNativeCardClick(@NonNull AhmPlacement placement) {
        AhmLogger.d("Native Ad clicked: " + placement.getId());
        // The click is reported before the URL is checked, so it is counted even when nothing
        // opens.
        if (adListener != null) adListener.onAdClicked();

        String directUrl = placement.getDirectUrl();
        if (directUrl != null && !directUrl.trim().isEmpty()) {
            // Uses the configured toolbar color when the SDK is initialized, and otherwise a fixed
            // color.
            int toolbarColor = AhmAdSdk.isInitialized()
                    ? AhmAdSdk.getInstance().getConfig().getCustomTabsToolbarColor()
                    : 0xFF0F172A;
            AhmCustomTabsHelper.openUrl(getContext(), directUrl, toolbarColor);
        } else {
            AhmLogger.w("Native card placement has no directUrl to open.");
        }
    }

    /* ── Web Widget Renderer ──────────────────────────────────────────── */

    private void renderWebWidgetMode(@NonNull AhmPlacement placement) {
        Context ctx = getContext();

        // ── Container ──
        LinearLayout container = new LinearLayout(ctx);
        container.setOrientation(LinearLayout.VERTICAL);
        // Both the container and the WebView get a 280dp minimum, so the frame keeps its size
        // while content loads.
        container.setMinimumHeight(dpToPx(280));
        container.setLayoutParams(new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // ── Badge row ──
        LinearLayout badgeRow = new LinearLayout(ctx);
        badgeRow.setOrientation(LinearLayout.HORIZONTAL);
        badgeRow.setPadding(dpToPx(12), dpToPx(8), dpToPx(12), dpToPx(4));
        TextView badge = createSponsoredBadge(ctx, placement.getSponsoredLabel());
        badgeRow.addView(badge);
        container.addView(badgeRow);

        // ── WebView ──
        WebView webView = new WebView(ctx);
        // Stored before configuring so that cleanViews can destroy this WebView if a fallback or
        // destroy happens before it loads.
        this.activeWebView = webView;

        AhmWebEngine.configureWebView(webView, new AhmWebEngine.AhmWebCallback() {
            @Override
            public void onAdLoaded() {
                // A load that finishes after destroy frees the WebView and tells no listener.
                if (isDestroyed) {
                    AhmWebEngine.destroyWebView(webView);
                    return;
                }
                // Reset fallback cycle on successful load
                failedPlacementsInCycle.clear();
                webView.setAlpha(0f);
                // The fade starts from full transparency so the content does not appear abruptly.
                webView.animate().alpha(1f).setDuration(250).start();
                if (adListener != null) {
                    adListener.onAdLoaded();
                    adListener.onAdShown();
                }
            }

            @Override
            public void onAdClicked(@NonNull String targetUrl) {
                if (adListener != null) adListener.onAdClicked();
            }

            @Override
            public void onAdFailed(@NonNull String errorMessage) {
                AhmLogger.w("Native web widget failed to load: " + errorMessage);
                AhmWebEngine.destroyWebView(webView);
                // As in onAdLoaded, a destroyed view loads no fallback and tells no listener.
                if (isDestroyed) return;

                // Trigger fallback to the next placement of the same format
                failedPlacementsInCycle.add(placement.getId());
                if (AhmAdSdk.isInitialized()) {
                    AhmPlacement nextPlacement = AhmAdSdk.getInstance().getNextPlacement(
                            placement.getFormat(), failedPlacementsInCycle);
                    if (nextPlacement != null) {
                        AhmLogger.i("Native ad fallback to: " + nextPlacement.getId());
                        // The fallback rebuilds the whole container, including a new badge and
                        // WebView, through the same path as a first load.
                        loadPlacementInternal(nextPlacement);
                        return;
                    }
                }

                // Only the last error message reaches the listener; the errors from earlier
                // fallback attempts are only logged.
                if (adListener != null) adListener.onAdFailedToLoad(errorMessage);
            }

            @Override
            public void onConsoleMessage(@NonNull String message) {
                if (adListener != null) adListener.onConsoleLog(message);
            }
        });

        webView.setMinimumHeight(dpToPx(280));
        container.addView(webView, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        addView(container);
        activeCardView = container;

        // ── Load Content ──
        String domain = AhmAdSdk.isInitialized()
                ? AhmAdSdk.getInstance().getConfig().getBaseDomain()
                : "https://adserver.example";

        // An HTML script takes precedence over a direct URL; with neither, the WebView is added
        // but nothing is loaded into it.
        if (placement.hasHtmlScript()) {
            String html = AhmWebEngine.buildHtmlWrapper(
                    placement.getHtmlScript(), placement.getFormat(), domain);
            webView.loadDataWithBaseURL(domain, html, "text/html", "UTF-8", null);
        } else if (placement.hasDirectUrl()) {
            webView.loadUrl(placement.getDirectUrl());
        }
    }

    /* ── Helpers ──────────────────────────────────────────────────────── */

    private void initCardStyle() {
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.parseColor("#1E293B")); // Slate 800
        bg.setCornerRadius(dpToPx(12));
        bg.setStroke(dpToPx(1), Color.parseColor("#334155")); // Slate 700
        setBackground(bg);
        // Clips children to the frame's rounded background, so the WebView and card corners follow
        // the 12dp radius.
        setClipToOutline(true);
        setElevation(dpToPx(2));
    }

    /**
     * Destroys only the WebView explicitly; native card views are released by removeAllViews.
     */
    private void cleanViews() {
        if (activeWebView != null) {
            AhmWebEngine.destroyWebView(activeWebView);
            activeWebView = null;
        }
        activeCardView = null;
        removeAllViews();
    }

    @NonNull
    private TextView createSponsoredBadge(@NonNull Context ctx,
                                           @Nullable String label) {
        TextView badge = new TextView(ctx);
        badge.setText(label);
        badge.setTextColor(Color.parseColor("#94A3B8"));
        badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f);
        badge.setTypeface(null, Typeface.BOLD);
        badge.setPadding(dpToPx(8), dpToPx(3), dpToPx(8), dpToPx(3));

        GradientDrawable badgeBg = new GradientDrawable();
        badgeBg.setColor(Color.parseColor("#334155"));
        badgeBg.setCornerRadius(dpToPx(10));
        badge.setBackground(badgeBg);

        return badge;
    }

    private void applyRoundedCornersToView(android.view.View view, final int radius) {
        view.setClipToOutline(true);
        view.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(android.view.View v, Outline outline) {
                // The rectangle is computed from the view's current size each time the outline is
                // queried, so it follows later layout changes.
                outline.setRoundRect(0, 0, v.getWidth(), v.getHeight(), radius);
            }
        });
    }

    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel; for example, 8dp at density
        // 1.5 gives 12.5, which truncates to 12px.
        return (int) (dp * density + 0.5f);
    }
}
