package com.solvavo.ads;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.webkit.WebView;

import com.ralrovik.adsdk.listener.AhmAdListener;
import com.solvavo.solvavo.ads.AhmAdManager;

import org.json.JSONObject;

/**
 * Public facade for the native Solvavo host to interact with the shared Android ad engine.
 * Every call is forwarded to {@link AhmAdManager}.
 */
public class SolvavoAdManager {

    // Remote Config Key Identifiers
    public static final String KEY_ADS_ENABLED = "ads_enabled";
    public static final String KEY_AD_NETWORK_PRIORITY = "ad_network_priority";
    public static final String KEY_ADSTERRA_BANNER_CODE = "adsterra_banner_code";
    public static final String KEY_ADSTERRA_DIRECT_LINK = "adsterra_direct_link";
    public static final String KEY_MONETAG_ZONE_CODE = "monetag_zone_code";
    public static final String KEY_MONETAG_DIRECT_LINK = "monetag_direct_link";
    public static final String KEY_MONETAG_BANNER_CODE = "monetag_banner_code";
    public static final String KEY_AD_INTERSTITIAL_CAPPING_MINUTES = "ad_interstitial_capping_minutes";
    public static final String KEY_LAST_DIRECT_LINK_TIMESTAMP = "last_direct_link_timestamp";

    /**
     * Interface to listener for remote configuration updates.
     */
    public interface OnConfigFetchListener {
        void onConfigFetched(boolean success);
    }

    /**
     * Interface to listener for banner loading status.
     */
    public interface AdBannerListener {
        void onAdLoaded();
        void onAdFailedToLoad(String error);
        /**
         * Receives the active direct link at the moment of the click, not a URL taken from the
         * clicked ad.
         */
        void onAdClicked(String url);
    }

    /**
     * Volatile is what makes the double-checked locking below work: without it, another thread
     * could see a non-null reference to an instance whose construction it cannot yet observe as
     * finished.
     */
    private static volatile SolvavoAdManager sInstance;

    /**
     * Only getInstance() creates instances. This class holds no state of its own, so all
     * configuration lives in the shared AhmAdManager singleton.
     */
    private SolvavoAdManager() {}

    public static SolvavoAdManager getInstance() {
        if (sInstance == null) {
            synchronized (SolvavoAdManager.class) {
                // Checked again under the lock, since two threads can both pass the outer check;
                // without this second check each would create its own instance.
                if (sInstance == null) {
                    sInstance = new SolvavoAdManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * Initializes the shared helper.
     *
     * @param context Application or Activity context.
     */
    public void init(Context context) {
        // Every other method reaches the engine through this same AhmAdManager instance, so this
        // call works on the state they all share.
        AhmAdManager.getInstance().init(context);
    }

    /**
     * Fetches remote configuration through the shared engine and notifies the listener.
     *
     * @param workerUrl Backend URL.
     * @param apiKey    Backend API key.
     * @param listener  Callback when sync finishes.
     */
    public void fetchRemoteConfig(String workerUrl, String apiKey, OnConfigFetchListener listener) {
        AhmAdManager.getInstance().fetchRemoteConfig(workerUrl, apiKey, success -> {
            // A null listener is allowed: the fetch still runs and its result is dropped.
            if (listener != null) {
                listener.onConfigFetched(success);
            }
        });
    }
    
    /**
     * Manually parses and applies config fields from a JSON object.
     *
     * @param json Parsed config fields JSONObject.
     */
    public void updateConfigFromJson(JSONObject json) {
        AhmAdManager.getInstance().updateConfigFromJson(json);
    }

    /**
     * Checks if direct links are allowed based on the configured capping.
     *
     * @return True if a direct link may be shown now.
     */
    public boolean canShowDirectLink() {
        return AhmAdManager.getInstance().canShowDirectLink();
    }

    /**
     * Opens a direct link through the shared engine.
     *
     * @param activity Activity context.
     * @param url      Target passed to the engine.
     * @param usePopup Flag passed to the engine.
     * @return Result reported by the engine.
     */
    public boolean openDirectLink(Activity activity, String url, boolean usePopup) {
        return AhmAdManager.getInstance().openDirectLink(activity, url, usePopup);
    }

    /**
     * Releases the banner loaded into the given view.
     *
     * @param adContainer Banner container to destroy.
     */
    public void destroyBanner(View adContainer) {
        AhmAdManager.getInstance().destroyBanner(adContainer);
    }

    // Getters for the currently active configuration.

    public String getActiveBannerCode() {
        return AhmAdManager.getInstance().getActiveBannerCode();
    }

    /**
     * Read fresh from the engine on each call. Callers should not cache the result if the config
     * can change.
     */
    public String getActiveDirectLink() {
        return AhmAdManager.getInstance().getActiveDirectLink();
    }

    /**
     * Setters and getters for individual config values.
     */
    public void setAdsEnabled(boolean enabled) { AhmAdManager.getInstance().setAdsEnabled(enabled); }
    public boolean isAdsEnabled() { return AhmAdManager.getInstance().isAdsEnabled(); }
    
    public void setNetworkPriority(String networkPriority) { AhmAdManager.getInstance().setNetworkPriority(networkPriority); }
    public String getNetworkPriority() { return AhmAdManager.getInstance().getNetworkPriority(); }
    
    public void setAdsterraBannerCode(String code) { AhmAdManager.getInstance().setAdsterraBannerCode(code); }
    public String getAdsterraBannerCode() { return AhmAdManager.getInstance().getAdsterraBannerCode(); }
    
    public void setAdsterraDirectLink(String code) { AhmAdManager.getInstance().setAdsterraDirectLink(code); }
    public String getAdsterraDirectLink() { return AhmAdManager.getInstance().getAdsterraDirectLink(); }
    
    public void setMonetagZoneCode(String code) { AhmAdManager.getInstance().setMonetagZoneCode(code); }
    public String getMonetagZoneCode() { return AhmAdManager.getInstance().getMonetagZoneCode(); }
    
    public void setMonetagDirectLink(String code) { AhmAdManager.getInstance().setMonetagDirectLink(code); }
    public String getMonetagDirectLink() { return AhmAdManager.getInstance().getMonetagDirectLink(); }
    
    public void setMonetagBannerCode(String code) { AhmAdManager.getInstance().setMonetagBannerCode(code); }
    public String getMonetagBannerCode() { return AhmAdManager.getInstance().getMonetagBannerCode(); }
    
    /**
     * The value is passed to the engine unchanged; no range is enforced here.
     */
    public void setCappingMinutes(int minutes) { AhmAdManager.getInstance().setCappingMinutes(minutes); }
    public int getCappingMinutes() { return AhmAdManager.getInstance().getCappingMinutes(); }
    
    public void setLastDirectLinkTimestamp(long timestamp) { AhmAdManager.getInstance().setLastDirectLinkTimestamp(timestamp); }
    public long getLastDirectLinkTimestamp() { return AhmAdManager.getInstance().getLastDirectLinkTimestamp(); }

    // ================== Banner Overloads ==================

    public void loadBanner(View adContainer) {
        AhmAdManager.getInstance().loadBanner(adContainer);
    }

    // Alias of loadBanner(View).
    public void loadBannerAd(View adContainer) {
        // Delegates to loadBanner rather than the engine, so a change to loadBanner also applies
        // to this alias.
        loadBanner(adContainer);
    }

    public void loadBanner(View adContainer, String rawScript) {
        AhmAdManager.getInstance().loadBanner(adContainer, rawScript);
    }

    // Alias of loadBanner(View, String).
    public void loadBannerAd(View adContainer, String rawScript) {
        // Delegates to loadBanner(View, String), so both entry points always behave the same.
        loadBanner(adContainer, rawScript);
    }

    public void loadBanner(View adContainer, String rawScript, AdBannerListener listener) {
        AhmAdManager.getInstance().loadBanner(adContainer, rawScript, new AhmAdListener() {
            @Override
            public void onAdLoaded() {
                // A null listener is allowed: the banner still loads and every callback is
                // dropped.
                if (listener != null) {
                    listener.onAdLoaded();
                }
            }

            @Override
            public void onAdFailedToLoad(String error) {
                if (listener != null) {
                    listener.onAdFailedToLoad(error);
                }
            }

            @Override
            public void onAdClicked() {
                if (listener != null) {
                    // The engine's click callback carries no URL, so this reports the active
                    // direct link read at click time. If the config changed after the banner
                    // loaded, the URL may not match what the banner showed.
                    listener.onAdClicked(getActiveDirectLink());
                }
            }
        });
    }

    // Alias of loadBanner(View, String, AdBannerListener).
    public void loadBannerAd(View adContainer, String rawScript, AdBannerListener listener) {
        // Delegates to loadBanner(View, String, AdBannerListener), so the same null handling for
        // the listener applies.
        loadBanner(adContainer, rawScript, listener);
    }

    /**
     * Java picks this overload when the argument's static type is WebView. A WebView held in a
     * View variable goes to the View overload instead.
     */
    public void loadBanner(WebView adWebView, String rawScript, AdBannerListener listener) {
        AhmAdManager.getInstance().loadBanner(adWebView, rawScript, new AhmAdListener() {
            @Override
            public void onAdLoaded() {
                if (listener != null) {
                    listener.onAdLoaded();
                }
            }

            @Override
            public void onAdFailedToLoad(String error) {
                if (listener != null) {
                    listener.onAdFailedToLoad(error);
                }
            }

            @Override
            public void onAdClicked() {
                if (listener != null) {
                    listener.onAdClicked(getActiveDirectLink());
                }
            }
        });
    }

    public String wrapAdHtmlSnippet(String adCode) {
        return AhmAdManager.getInstance().wrapAdHtmlSnippet(adCode);
    }

    public void resetForTesting() {
        AhmAdManager.getInstance().resetForTesting();
    }

    public void scheduleDynamicHeightChecks(View adContainer) {
        AhmAdManager.getInstance().scheduleDynamicHeightChecks(adContainer);
    }

    public String getNextRotatingNativeScript() {
        return AhmAdManager.getInstance().getNextRotatingNativeScript();
    }

    public String getRotatingNativeScriptForPosition(int position) {
        return AhmAdManager.getInstance().getRotatingNativeScriptForPosition(position);
    }
}
