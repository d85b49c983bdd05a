/*
 * Static helpers that open an advertiser URL through the Custom Tabs helper instead of rendering
 * an ad in a view. The URL comes from the SDK's next DIRECT_LINK placement, from a placement
 * looked up by ID, or from the caller. Failures are reported through the listener; on success,
 * loaded, shown and clicked fire before the URL is opened. The toolbar color comes from the SDK
 * config when the SDK is available.
 */
package com.ralrovik.adsdk.ui;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrovik.adsdk.AhmAdFormat;
import com.ralrovik.adsdk.AhmAdSdk;
import com.ralrovik.adsdk.AhmPlacement;
import com.ralrovik.adsdk.listener.AhmAdListener;
import com.ralrovik.adsdk.util.AhmCustomTabsHelper;
import com.ralrovik.adsdk.util.AhmLogger;

import java.util.Objects;

public final class AhmDirectLink {

    private AhmDirectLink() {
        // Prevent instantiation
    }

    public static void open(@NonNull Context context) {
        // The cast selects the listener overload, since a bare null would match both it and the
        // String overload.
        open(context, (AhmAdListener) null);
    }

    public static void open(@NonNull Context context, @Nullable AhmAdListener listener) {
        Objects.requireNonNull(context, "Context cannot be null");

        if (!AhmAdSdk.isInitialized()) {
            AhmLogger.e("AhmAdSdk is not initialized!");
            if (listener != null) {
                listener.onAdFailedToLoad("AhmAdSdk is not initialized!");
            }
            return;
        }

        AhmAdSdk sdk = AhmAdSdk.getInstance();
        // Only the placement the SDK returns is tried; if it has no direct URL, no other
        // DIRECT_LINK placement is attempted.
        AhmPlacement firstDirectLink = sdk.getNextPlacement(AhmAdFormat.DIRECT_LINK);

        if (firstDirectLink != null && firstDirectLink.hasDirectUrl()) {
            open(context, firstDirectLink, listener);
        } else {
            String err = "No valid DIRECT_LINK placement registered";
            AhmLogger.w(err);
            if (listener != null) {
                listener.onAdFailedToLoad(err);
            }
        }
    }

    public static void openPlacement(@NonNull Context context, @NonNull String placementId, @Nullable AhmAdListener listener) {
        Objects.requireNonNull(context, "Context cannot be null");
        Objects.requireNonNull(placementId, "placementId cannot be null");

        if (!AhmAdSdk.isInitialized()) {
            AhmLogger.e("AhmAdSdk is not initialized!");
            if (listener != null) {
                listener.onAdFailedToLoad("AhmAdSdk is not initialized!");
            }
            return;
        }

        AhmAdSdk sdk = AhmAdSdk.getInstance();
        AhmPlacement placement = sdk.getPlacement(placementId);

        if (placement != null && placement.hasDirectUrl()) {
            open(context, placement, listener);
        } else {
            String err = "Placement " + placementId + " not found or has no direct URL";
            AhmLogger.w(err);
            if (listener != null) {
                listener.onAdFailedToLoad(err);
            }
        }
    }

    /**
     * Rejects null or blank URLs, such as one made only of spaces, before any success callback
     * fires.
     */
    public static void open(@NonNull Context context, @NonNull AhmPlacement placement, @Nullable AhmAdListener listener) {
        Objects.requireNonNull(context, "Context cannot be null");
        Objects.requireNonNull(placement, "Placement cannot be null");

        String url = placement.getDirectUrl();
        if (url == null || url.trim().isEmpty()) {
            String err = "Placement " + placement.getId() + " has empty direct URL";
            AhmLogger.w(err);
            if (listener != null) {
                listener.onAdFailedToLoad(err);
            }
            return;
        }

        // All three events fire synchronously and in this order before the link opens, because
        // opening it counts as the click.
        if (listener != null) {
            listener.onAdLoaded();
            listener.onAdShown();
            listener.onAdClicked();
        }

        openUrlInternal(context, url);
    }

    public static void open(@NonNull Context context, @NonNull String customUrl) {
        open(context, customUrl, null);
    }

    /**
     * The caller's URL is not checked for blank content, and the SDK need not be initialized.
     */
    public static void open(@NonNull Context context, @NonNull String customUrl, @Nullable AhmAdListener listener) {
        Objects.requireNonNull(context, "Context cannot be null");
        Objects.requireNonNull(customUrl, "customUrl cannot be null");

        if (listener != null) {
            listener.onAdLoaded();
            listener.onAdShown();
            listener.onAdClicked();
        }

        openUrlInternal(context, customUrl);
    }

    /**
     * Keeps the default color when the SDK is not initialized or reading the config throws.
     */
    private static void openUrlInternal(@NonNull Context context, @NonNull String url) {
        int toolbarColor = 0xFF0F172A; // Slate-900
        try {
            if (AhmAdSdk.isInitialized()) {
                AhmAdSdk sdk = AhmAdSdk.getInstance();
                toolbarColor = sdk.getConfig().getCustomTabsToolbarColor();
            }
        } catch (Exception ignored) {}

        AhmCustomTabsHelper.openUrl(context, url, toolbarColor);
    }
}
