/*
 * Keeps one process-wide manager that holds the ad configuration in memory, mirrors it to
 * SharedPreferences and turns it into placements registered with AhmAdSdk. init must run first: it
 * captures the application context, the preferences and a main-thread Handler, reloads the cached
 * values and initializes the SDK. After that, fetchRemoteConfig or the setters change fields and
 * call syncPlacementsWithSdk to rebuild the SDK's placement list. The getActive* resolvers pick
 * one script, code or URL per format from the network priority string, and the load and show
 * methods feed that choice into banner, native, interstitial, rewarded and direct-link views,
 * stepping through fixed fallback chains and collapsing the container when every step fails.
 * Native containers get a refresh timer driven by their attach state plus repeated WebView height
 * measurements, and interstitials and direct links share one capping window built from two stored
 * timestamps.
 */
package com.solvavo.solvavo.ads;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrovik.adsdk.AhmAdConfig;
import com.ralrovik.adsdk.AhmAdFormat;
import com.ralrovik.adsdk.AhmAdNetwork;
import com.ralrovik.adsdk.AhmAdSdk;
import com.ralrovik.adsdk.AhmPlacement;
import com.ralrovik.adsdk.listener.AhmAdListener;
import com.ralrovik.adsdk.listener.AhmRewardListener;
import com.ralrovik.adsdk.ui.AhmBannerView;
import com.ralrovik.adsdk.ui.AhmDirectLink;
import com.ralrovik.adsdk.ui.AhmInterstitialAd;
import com.ralrovik.adsdk.ui.AhmNativeAdView;
import com.ralrovik.adsdk.ui.AhmRewardedAd;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import androidx.recyclerview.widget.RecyclerView;

import com.solvavo.solvavo.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Advertising manager built on top of AhmAdSdk.
 * Caches the remote ad config (Adsterra, Monetag, A-Ads, HilltopAds and custom scripts), enforces interstitial
 * capping, resolves network priorities and loads banner, native, interstitial, rewarded and direct-link ads.
 */
public class AhmAdManager {

    private static final String TAG = "AhmAdManager";
    /**
     * Declared volatile so the double-checked locking in getInstance cannot hand another thread a
     * reference to a partly constructed manager.
     */
    private static volatile AhmAdManager sInstance;

    private static final String PREF_NAME = "ahm_ad_sdk_prefs";
    /**
     * Each KEY_* constant serves twice: updateConfigFromJson reads it as a field name in the
     * remote JSON and writes it back under the same name in the preferences file. The ticket
     * purchase count and the two last-shown timestamps are the exceptions, because they are only
     * ever stored locally.
     */
    public static final String KEY_ADS_ENABLED = "ads_enabled";
    public static final String KEY_ADSTERRA_BANNER_CODE = "adsterra_banner_code";
    public static final String KEY_ADSTERRA_DIRECT_LINK = "adsterra_direct_link";
    public static final String KEY_MONETAG_ZONE_CODE = "monetag_zone_code";
    public static final String KEY_MONETAG_BANNER_CODE = "monetag_banner_code";
    public static final String KEY_MONETAG_DIRECT_LINK = "monetag_direct_link";
    public static final String KEY_AD_NETWORK_PRIORITY = "ad_network_priority";
    public static final String KEY_AD_INTERSTITIAL_CAPPING_MINUTES = "ad_interstitial_capping_minutes";
    public static final String KEY_INTERSTITIAL_TIMER_SECONDS = "interstitial_timer_seconds";
    public static final String KEY_REWARDED_TIMER_SECONDS = "rewarded_timer_seconds";
    public static final String KEY_BANNER_AUTO_REFRESH_SECONDS = "banner_auto_refresh_seconds";
    public static final String KEY_FEED_AD_INTERVAL = "feed_ad_interval";
    public static final String KEY_GALLERY_EXIT_AD_TYPE = "gallery_exit_ad_type";
    public static final String KEY_TICKET_AD_FREQUENCY = "ticket_ad_frequency";
    /**
     * Not cached in a field: the count is read from and written to mPrefs on every call, so it
     * survives restarts without passing through loadCachedConfig.
     */
    public static final String KEY_TICKET_PURCHASE_COUNT = "ticket_purchase_count";
    /**
     * Epoch milliseconds of the last direct-link open and the last shown interstitial.
     * canShowInterstitial uses the later of the two, so either event starts the shared capping
     * window.
     */
    public static final String KEY_LAST_DIRECT_LINK_TIMESTAMP = "last_direct_link_timestamp";
    public static final String KEY_LAST_INTERSTITIAL_TIMESTAMP = "last_interstitial_timestamp";

    // Expanded network & verification keys
    public static final String KEY_ADSTERRA_BANNER_320x50_SCRIPT = "adsterra_banner_320x50_script";
    public static final String KEY_ADSTERRA_BANNER_300x250_SCRIPT = "adsterra_banner_300x250_script";
    public static final String KEY_ADSTERRA_NATIVE_SCRIPT = "adsterra_native_script";
    public static final String KEY_ADSTERRA_INTERSTITIAL_SCRIPT = "adsterra_interstitial_script";
    public static final String KEY_MONETAG_BANNER_SCRIPT = "monetag_banner_script";
    public static final String KEY_MONETAG_INTERSTITIAL_SCRIPT = "monetag_interstitial_script";
    public static final String KEY_HILLTOPADS_BANNER_CODE = "hilltopads_banner_code";
    public static final String KEY_HILLTOPADS_BANNER_SCRIPT = "hilltopads_banner_script";
    public static final String KEY_HILLTOPADS_INTERSTITIAL_SCRIPT = "hilltopads_interstitial_script";
    public static final String KEY_HILLTOPADS_DIRECT_LINK = "hilltopads_direct_link";
    public static final String KEY_A_ADS_BANNER_CODE = "a_ads_banner_code";
    public static final String KEY_A_ADS_DIRECT_LINK = "a_ads_direct_link";
    public static final String KEY_CUSTOM_SCRIPT_CODE = "custom_script_code";
    public static final String KEY_CUSTOM_BANNER_SCRIPT = "custom_banner_script";
    public static final String KEY_CUSTOM_NATIVE_SCRIPT = "custom_native_script";
    public static final String KEY_CUSTOM_REWARDED_SCRIPT = "custom_rewarded_script";
    public static final String KEY_CUSTOM_HEAD_VERIFICATION_TAGS = "custom_head_verification_tags";
    public static final String KEY_DOMAIN_VERIFICATION_TAGS = "domain_verification_tags";
    public static final String KEY_ADSTERRA_REWARDED_SCRIPT = "adsterra_rewarded_script";
    public static final String KEY_MONETAG_REWARDED_SCRIPT = "monetag_rewarded_script";
    public static final String KEY_HILLTOPADS_REWARDED_SCRIPT = "hilltopads_rewarded_script";
    /**
     * These keys hold values that belong to no network. A non-empty 320x50, 300x250 or native
     * value wins over every per-network field in its resolver, and direct_link_url does the same
     * in getActiveDirectLink. interstitial_code is tried only after the priority network's own
     * script, and rewarded_code serves mainly as a late fallback in getActiveRewardedScript.
     */
    public static final String KEY_BANNER_320x50_CODE = "banner_320x50_code";
    public static final String KEY_BANNER_300x250_CODE = "banner_300x250_code";
    public static final String KEY_NATIVE_BANNER_CODE = "native_banner_code";
    public static final String KEY_INTERSTITIAL_CODE = "interstitial_code";
    public static final String KEY_REWARDED_CODE = "rewarded_code";
    public static final String KEY_DIRECT_LINK_URL = "direct_link_url";

    // Defaults
    public static final int DEFAULT_BANNER_AUTO_REFRESH_SECONDS = 30;
    /**
     * These defaults apply wherever a stored timer or interval is zero or negative, both in the
     * getters and when the SDK config and placements are built. For example, an interstitial timer
     * of 0 from the server is stored as 0 but used as 5 seconds.
     */
    public static final int DEFAULT_INTERSTITIAL_TIMER_SECONDS = 5;
    public static final int DEFAULT_REWARDED_TIMER_SECONDS = 25;
    public static final int DEFAULT_FEED_AD_INTERVAL = 3;
    public static final int DEFAULT_TICKET_AD_FREQUENCY = 1;
    public static final String DEFAULT_GALLERY_EXIT_AD_TYPE = "interstitial";

    /**
     * A single background thread runs every fetchRemoteConfig request, so overlapping fetches
     * execute one after another rather than in parallel.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    /**
     * These stay null until the first init with a non-null context. Setters check mPrefs and only
     * update memory while it is null, and the post helpers create the Handler lazily if init never
     * ran.
     */
    private Context mAppContext;
    private SharedPreferences mPrefs;
    private Handler mMainHandler;

    // Local memory cache
    private boolean mAdsEnabled = true;
    /**
     * The starting values below match what resetForTesting restores and the defaults
     * loadCachedConfig passes to the preferences. An empty preference file, a fresh instance and a
     * reset therefore all produce the same state.
     */
    private String mAdsterraBannerCode = "";
    private String mAdsterraDirectLink = "";
    private String mMonetagZoneCode = "";
    private String mMonetagBannerCode = "";
    private String mMonetagDirectLink = "";
    private String mNetworkPriority = "adsterra";
    private int mCappingMinutes = 10;
    private int mInterstitialTimerSeconds = 5;
    private int mRewardedTimerSeconds = 25;
    private int mBannerAutoRefreshSeconds = 30;
    /**
     * Zero means unset. getFeedAdInterval reports 3 for it, while loadCachedConfig and
     * updateConfigFromJson leave AdFlags.feedAdInterval untouched when they see 0.
     */
    private int mFeedAdInterval = 0;
    private String mGalleryExitAdType = "interstitial";
    private int mTicketAdFrequency = 1;
    /**
     * Zero means never shown, so the first capping check always passes.
     */
    private long mLastDirectLinkTimestamp = 0;
    private long mLastInterstitialTimestamp = 0;

    // Local memory cache for extended config scripts
    private String mAdsterraBanner320x50Script = "";
    private String mAdsterraBanner300x250Script = "";
    private String mAdsterraNativeScript = "";
    private String mAdsterraInterstitialScript = "";
    private String mAdsterraRewardedScript = "";
    private String mMonetagBannerScript = "";
    private String mMonetagInterstitialScript = "";
    private String mMonetagRewardedScript = "";
    private String mHilltopadsBannerCode = "";
    private String mHilltopadsBannerScript = "";
    private String mHilltopadsInterstitialScript = "";
    private String mHilltopadsDirectLink = "";
    private String mHilltopAdsRewardedScript = "";
    private String mAAdsBannerCode = "";
    private String mAAdsDirectLink = "";
    private String mCustomScriptCode = "";
    private String mCustomBannerScript = "";
    private String mCustomNativeScript = "";
    private String mCustomRewardedScript = "";
    private String mCustomHeadVerificationTags = "";
    private String mDomainVerificationTags = "";
    private String mBanner320x50Code = "";
    private String mBanner300x250Code = "";
    private String mNativeBannerCode = "";
    private String mInterstitialCode = "";
    private String mRewardedCode = "";
    private String mDirectLinkUrl = "";

    // Rotation offset used to cycle through eligible native ad scripts
    private final AtomicInteger mNativeRotationIndex = new AtomicInteger(0);

    // Pending auto-refresh tasks for native ad containers
    private final Map<View, Runnable> mNativeRefreshRunnables = new WeakHashMap<>();

    // Attach-state listeners that start and stop the native ad auto-refresh
    private final Map<View, View.OnAttachStateChangeListener> mNativeAttachListeners = new WeakHashMap<>();

    /**
     * Private so that getInstance is the only way to obtain the manager; nothing is set up until
     * init.
     */
    private AhmAdManager() {
    }

    public interface AdBannerListener {
        void onAdLoaded();
        void onAdFailedToLoad(String error);
        void onAdClicked(String placement);
    }

    /**
     * Receives the fetchRemoteConfig outcome on the main thread. The flag is true only when the
     * server answered 200 with status true and a data object, and that object was applied.
     */
    public interface OnConfigFetchListener {
        void onConfigFetched(boolean success);
    }

    /**
     * The first unsynchronized read avoids taking the class lock once the instance exists. The
     * second read inside the lock stops two threads that both saw null from each building a
     * manager.
     */
    public static AhmAdManager getInstance() {
        if (sInstance == null) {
            synchronized (AhmAdManager.class) {
                if (sInstance == null) {
                    sInstance = new AhmAdManager();
                }
            }
        }
        return sInstance;
    }

    public synchronized void init(@Nullable Context context) {
        // A null context is ignored outright, so neither the cache nor the SDK gets set up.
        if (context == null) return;
        // Only the first successful call captures the application context rather than the
        // caller's, so an Activity passed in is not retained. That call also opens the preferences
        // and reloads the cache; later calls keep whatever the fields already hold.
        if (mAppContext == null) {
            mAppContext = context.getApplicationContext();
            mPrefs = mAppContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            mMainHandler = new Handler(Looper.getMainLooper());
            loadCachedConfig();
        }
        // Runs on every call, so calling init again re-initializes the SDK with the current timers
        // and registers the placements again.
        initializeSdkInternal();
    }

    /**
     * Resets all cached settings to their defaults and cancels pending native refresh tasks.
     */
    public synchronized void resetForTesting() {
        // Only the in-memory fields are reset. SharedPreferences, AdFlags and the placements
        // already registered with the SDK keep their values until the next syncPlacementsWithSdk
        // or write.
        mAdsEnabled = true;
        mAdsterraBannerCode = "";
        mAdsterraDirectLink = "";
        mMonetagZoneCode = "";
        mMonetagBannerCode = "";
        mMonetagDirectLink = "";
        mNetworkPriority = "adsterra";
        mCappingMinutes = 10;
        mInterstitialTimerSeconds = 5;
        mRewardedTimerSeconds = 25;
        mBannerAutoRefreshSeconds = 30;
        mFeedAdInterval = 0;
        mGalleryExitAdType = "interstitial";
        mTicketAdFrequency = 1;
        mLastDirectLinkTimestamp = 0;
        mLastInterstitialTimestamp = 0;
        mAdsterraBanner320x50Script = "";
        mAdsterraBanner300x250Script = "";
        mAdsterraNativeScript = "";
        mAdsterraInterstitialScript = "";
        mAdsterraRewardedScript = "";
        mMonetagBannerScript = "";
        mMonetagInterstitialScript = "";
        mMonetagRewardedScript = "";
        mHilltopadsBannerCode = "";
        mHilltopadsBannerScript = "";
        mHilltopadsInterstitialScript = "";
        mHilltopadsDirectLink = "";
        mHilltopAdsRewardedScript = "";
        mAAdsBannerCode = "";
        mAAdsDirectLink = "";
        mCustomScriptCode = "";
        mCustomBannerScript = "";
        mCustomNativeScript = "";
        mCustomRewardedScript = "";
        mCustomHeadVerificationTags = "";
        mDomainVerificationTags = "";
        mBanner320x50Code = "";
        mBanner300x250Code = "";
        mNativeBannerCode = "";
        mInterstitialCode = "";
        mRewardedCode = "";
        mDirectLinkUrl = "";
        mNativeRotationIndex.set(0);
        // Pending refresh tasks are removed from the main Handler before the map is cleared;
        // otherwise they would still fire and reload native ads against the reset fields.
        for (Runnable r : mNativeRefreshRunnables.values()) {
            if (mMainHandler != null && r != null) {
                mMainHandler.removeCallbacks(r);
            }
        }
        mNativeRefreshRunnables.clear();
        // Only the map entries are dropped. Listeners already added to containers stay attached
        // and will still schedule refreshes on their next attach event.
        mNativeAttachListeners.clear();
    }

    /**
     * Kept in memory only, with no preference write and no resync. The native_banner_default
     * placement in the SDK keeps its old script until another sync, but the native load path reads
     * this field through the rotation list and sees the new value at once.
     */
    public synchronized void setNativeBannerCode(@Nullable String code) {
        mNativeBannerCode = code != null ? code : "";
    }

    /**
     * A null argument restores "interstitial"; any other string, including an empty one, is stored
     * and persisted as given.
     */
    public synchronized void setGalleryExitAdType(@Nullable String type) {
        mGalleryExitAdType = type != null ? type : "interstitial";
        if (mPrefs != null) {
            mPrefs.edit().putString(KEY_GALLERY_EXIT_AD_TYPE, mGalleryExitAdType).apply();
        }
    }

    public synchronized void setTicketAdFrequency(int frequency) {
        // A negative value becomes 1. A value of 0 is kept and turns ticket-purchase ads off,
        // because shouldShowTicketPurchaseAd returns false for anything not above zero.
        mTicketAdFrequency = frequency < 0 ? DEFAULT_TICKET_AD_FREQUENCY : frequency;
        if (mPrefs != null) {
            mPrefs.edit().putInt(KEY_TICKET_AD_FREQUENCY, mTicketAdFrequency).apply();
        }
    }

    /**
     * The script is persisted, but no resync follows. It reaches native loads through
     * getGenuineNativeScript and the rotation list, which read the field directly.
     */
    public synchronized void setCustomNativeScript(@Nullable String script) {
        mCustomNativeScript = script != null ? script : "";
        if (mPrefs != null) {
            mPrefs.edit().putString(KEY_CUSTOM_NATIVE_SCRIPT, mCustomNativeScript).apply();
        }
    }

    /**
     * Zero or negative input becomes 3. The value is also mirrored into AdFlags.feedAdInterval.
     */
    public synchronized void setFeedAdInterval(int interval) {
        mFeedAdInterval = interval <= 0 ? DEFAULT_FEED_AD_INTERVAL : interval;
        if (mPrefs != null) {
            mPrefs.edit().putInt(KEY_FEED_AD_INTERVAL, mFeedAdInterval).apply();
        }
        AdFlags.feedAdInterval = Math.max(0, mFeedAdInterval);
    }

    public synchronized String getCustomNativeScript() {
        return mCustomNativeScript != null ? mCustomNativeScript : "";
    }

    public synchronized String getAdsterraNativeScript() {
        return mAdsterraNativeScript != null ? mAdsterraNativeScript : "";
    }

    public synchronized String getBanner320x50Code() {
        return mBanner320x50Code != null ? mBanner320x50Code : "";
    }

    public synchronized String getBanner300x250Code() {
        return mBanner300x250Code != null ? mBanner300x250Code : "";
    }

    public synchronized String getNativeBannerCode() {
        return mNativeBannerCode != null ? mNativeBannerCode : "";
    }

    public synchronized int getFeedAdInterval() {
        // A stored 0 or negative value reads as 3, so callers never see the 0 the field starts
        // with.
        return mFeedAdInterval > 0 ? mFeedAdInterval : DEFAULT_FEED_AD_INTERVAL;
    }

    public synchronized String getGalleryExitAdType() {
        return mGalleryExitAdType != null ? mGalleryExitAdType : DEFAULT_GALLERY_EXIT_AD_TYPE;
    }

    public synchronized int getTicketAdFrequency() {
        // Negative values read as 1, and zero passes through unchanged.
        return mTicketAdFrequency < 0 ? DEFAULT_TICKET_AD_FREQUENCY : mTicketAdFrequency;
    }

    public synchronized int getTicketPurchaseCount() {
        // Read from preferences on each call, so before init it is always 0.
        return mPrefs != null ? mPrefs.getInt(KEY_TICKET_PURCHASE_COUNT, 0) : 0;
    }

    public synchronized int incrementTicketPurchaseCount() {
        // The read-modify-write runs under the manager lock, so two concurrent increments cannot
        // both store the same number. apply() updates the in-memory preference map immediately, so
        // the next read sees the new count before the disk write finishes.
        int nextCount = getTicketPurchaseCount() + 1;
        if (mPrefs != null) {
            mPrefs.edit().putInt(KEY_TICKET_PURCHASE_COUNT, nextCount).apply();
        }
        return nextCount;
    }

    public synchronized void resetTicketPurchaseCount() {
        if (mPrefs != null) {
            mPrefs.edit().putInt(KEY_TICKET_PURCHASE_COUNT, 0).apply();
        }
    }

    /**
     * Worked example: with a frequency of 3, counts 0, 1 and 2 give false, and a count of 3 or
     * more gives true. Nothing here clears the count, so it stays true until
     * resetTicketPurchaseCount is called.
     */
    public synchronized boolean shouldShowTicketPurchaseAd() {
        if (!isAdsEnabled()) return false;
        if (mTicketAdFrequency <= 0) return false;
        return getTicketPurchaseCount() >= mTicketAdFrequency;
    }

    /**
     * Called only from init, under the manager lock, right after mPrefs is assigned. Each read
     * passes the same default that the field starts with.
     */
    private void loadCachedConfig() {
        if (mPrefs == null) return;
        mAdsEnabled = mPrefs.getBoolean(KEY_ADS_ENABLED, true);
        mAdsterraBannerCode = mPrefs.getString(KEY_ADSTERRA_BANNER_CODE, "");
        mAdsterraDirectLink = mPrefs.getString(KEY_ADSTERRA_DIRECT_LINK, "");
        mMonetagZoneCode = mPrefs.getString(KEY_MONETAG_ZONE_CODE, "");
        mMonetagBannerCode = mPrefs.getString(KEY_MONETAG_BANNER_CODE, "");
        mMonetagDirectLink = mPrefs.getString(KEY_MONETAG_DIRECT_LINK, "");
        mNetworkPriority = mPrefs.getString(KEY_AD_NETWORK_PRIORITY, "adsterra");
        mCappingMinutes = mPrefs.getInt(KEY_AD_INTERSTITIAL_CAPPING_MINUTES, 10);
        mInterstitialTimerSeconds = mPrefs.getInt(KEY_INTERSTITIAL_TIMER_SECONDS, DEFAULT_INTERSTITIAL_TIMER_SECONDS);
        mRewardedTimerSeconds = mPrefs.getInt(KEY_REWARDED_TIMER_SECONDS, DEFAULT_REWARDED_TIMER_SECONDS);
        mBannerAutoRefreshSeconds = mPrefs.getInt(KEY_BANNER_AUTO_REFRESH_SECONDS, DEFAULT_BANNER_AUTO_REFRESH_SECONDS);
        mFeedAdInterval = mPrefs.getInt(KEY_FEED_AD_INTERVAL, 0);
        mGalleryExitAdType = mPrefs.getString(KEY_GALLERY_EXIT_AD_TYPE, DEFAULT_GALLERY_EXIT_AD_TYPE);
        mTicketAdFrequency = mPrefs.getInt(KEY_TICKET_AD_FREQUENCY, DEFAULT_TICKET_AD_FREQUENCY);
        mLastDirectLinkTimestamp = mPrefs.getLong(KEY_LAST_DIRECT_LINK_TIMESTAMP, 0);
        mLastInterstitialTimestamp = mPrefs.getLong(KEY_LAST_INTERSTITIAL_TIMESTAMP, 0);

        mAdsterraBanner320x50Script = mPrefs.getString(KEY_ADSTERRA_BANNER_320x50_SCRIPT, "");
        mAdsterraBanner300x250Script = mPrefs.getString(KEY_ADSTERRA_BANNER_300x250_SCRIPT, "");
        mAdsterraNativeScript = mPrefs.getString(KEY_ADSTERRA_NATIVE_SCRIPT, "");
        mAdsterraInterstitialScript = mPrefs.getString(KEY_ADSTERRA_INTERSTITIAL_SCRIPT, "");
        mAdsterraRewardedScript = mPrefs.getString(KEY_ADSTERRA_REWARDED_SCRIPT, "");
        mMonetagBannerScript = mPrefs.getString(KEY_MONETAG_BANNER_SCRIPT, "");
        mMonetagInterstitialScript = mPrefs.getString(KEY_MONETAG_INTERSTITIAL_SCRIPT, "");
        mMonetagRewardedScript = mPrefs.getString(KEY_MONETAG_REWARDED_SCRIPT, "");
        mHilltopadsBannerCode = mPrefs.getString(KEY_HILLTOPADS_BANNER_CODE, "");
        mHilltopadsBannerScript = mPrefs.getString(KEY_HILLTOPADS_BANNER_SCRIPT, "");
        mHilltopadsInterstitialScript = mPrefs.getString(KEY_HILLTOPADS_INTERSTITIAL_SCRIPT, "");
        mHilltopadsDirectLink = mPrefs.getString(KEY_HILLTOPADS_DIRECT_LINK, "");
        mHilltopAdsRewardedScript = mPrefs.getString(KEY_HILLTOPADS_REWARDED_SCRIPT, "");
        mAAdsBannerCode = mPrefs.getString(KEY_A_ADS_BANNER_CODE, "");
        mAAdsDirectLink = mPrefs.getString(KEY_A_ADS_DIRECT_LINK, "");
        mCustomScriptCode = mPrefs.getString(KEY_CUSTOM_SCRIPT_CODE, "");
        mCustomBannerScript = mPrefs.getString(KEY_CUSTOM_BANNER_SCRIPT, "");
        mCustomNativeScript = mPrefs.getString(KEY_CUSTOM_NATIVE_SCRIPT, "");
        mCustomRewardedScript = mPrefs.getString(KEY_CUSTOM_REWARDED_SCRIPT, "");
        mCustomHeadVerificationTags = mPrefs.getString(KEY_CUSTOM_HEAD_VERIFICATION_TAGS, "");
        mDomainVerificationTags = mPrefs.getString(KEY_DOMAIN_VERIFICATION_TAGS, "");
        mBanner320x50Code = mPrefs.getString(KEY_BANNER_320x50_CODE, "");
        mBanner300x250Code = mPrefs.getString(KEY_BANNER_300x250_CODE, "");
        mNativeBannerCode = mPrefs.getString(KEY_NATIVE_BANNER_CODE, "");
        mInterstitialCode = mPrefs.getString(KEY_INTERSTITIAL_CODE, "");
        mRewardedCode = mPrefs.getString(KEY_REWARDED_CODE, "");
        mDirectLinkUrl = mPrefs.getString(KEY_DIRECT_LINK_URL, "");

        // Mirror feed interval and ads-enabled flag into shared static state
        if (mFeedAdInterval > 0) {
            AdFlags.feedAdInterval = Math.max(0, mFeedAdInterval);
        }
        // The ads switch is mirrored unconditionally, so after init AdFlags.adsEnabled always
        // agrees with the cached value.
        AdFlags.adsEnabled = mAdsEnabled;
    }

    private void initializeSdkInternal() {
        // Returns early before init has set the context. Each timer is passed as stored when
        // positive and as its default otherwise; for example, a cached interstitial timer of -2
        // reaches the SDK as 5 seconds.
        if (mAppContext == null) return;
        try {
            AhmAdConfig config = new AhmAdConfig.Builder()
                    .setBaseDomain("media-app.example")
                    .setDefaultInterstitialTimerSeconds(mInterstitialTimerSeconds > 0 ? mInterstitialTimerSeconds : DEFAULT_INTERSTITIAL_TIMER_SECONDS)
                    .setDefaultRewardedTimerSeconds(mRewardedTimerSeconds > 0 ? mRewardedTimerSeconds : DEFAULT_REWARDED_TIMER_SECONDS)
                    .setBannerAutoRefreshSeconds(mBannerAutoRefreshSeconds > 0 ? mBannerAutoRefreshSeconds : DEFAULT_BANNER_AUTO_REFRESH_SECONDS)
                    .setOpenClicksInCustomTabs(true)
                    .build();

            // syncPlacementsWithSdk returns immediately until the SDK reports itself initialized,
            // so it must come after this call. An exception from either step is logged and
            // swallowed, so init never throws.
            AhmAdSdk.initialize(mAppContext, config);
            syncPlacementsWithSdk();
            Log.d(TAG, "AhmAdSdk initialized successfully (Interstitial: " + config.getDefaultInterstitialTimerSeconds() + "s, Rewarded: " + config.getDefaultRewardedTimerSeconds() + "s, BannerRefresh: " + config.getBannerAutoRefreshSeconds() + "s)");
        } catch (Exception e) {
            Log.e(TAG, "Failed to initialize AhmAdSdk: " + e.getMessage(), e);
        }
    }

    private synchronized void syncPlacementsWithSdk() {
        if (!AhmAdSdk.isInitialized()) return;
        AhmAdSdk sdk = AhmAdSdk.getInstance();
        // Clearing first makes every sync a full rebuild. Placements registered earlier disappear
        // each time this runs, including the remote "placements" array and the runtime ones from
        // showInterstitial and showRewarded. With ads off, the SDK is left with no placements at
        // all.
        sdk.clearPlacements();
        if (!mAdsEnabled) return;

        // The positive-only fallbacks are applied once here and shared by every placement built
        // below.
        int bannerSeconds = mBannerAutoRefreshSeconds > 0 ? mBannerAutoRefreshSeconds : DEFAULT_BANNER_AUTO_REFRESH_SECONDS;
        int interstitialSeconds = mInterstitialTimerSeconds > 0 ? mInterstitialTimerSeconds : DEFAULT_INTERSTITIAL_TIMER_SECONDS;
        int rewardedSeconds = mRewardedTimerSeconds > 0 ? mRewardedTimerSeconds : DEFAULT_REWARDED_TIMER_SECONDS;

        // Each resolver would return empty with ads off, but that case has already returned. Here
        // the results depend only on which fields are filled and on the priority string.
        String activeBanner = getActiveBannerCode();
        String activeDirectLink = getActiveDirectLink();
        String activeRewardedScript = getActiveRewardedScript();
        String activeInterstitialScript = getActiveInterstitialScript();
        AhmAdNetwork primaryNetwork = resolveActiveAdNetwork();

        // Register 320x50 Banner
        String bannerScript = activeBanner.isEmpty() ? getDefaultBannerPlaceholderHtml() : activeBanner;
        // The 320x50 banner is the one placement that is always registered: with no banner code it
        // carries the built-in placeholder HTML instead of being skipped.
        sdk.registerPlacement(new AhmPlacement.Builder("banner_default", AhmAdFormat.BANNER_320x50)
                .network(primaryNetwork)
                .htmlScript(bannerScript)
                .weight(100)
                .timerSeconds(bannerSeconds)
                .build());

        // Register 300x250 Banner
        String b300Script = getActiveBanner300x250Script();
        // Registered only when a 300x250 script resolves, so the SDK never holds a 300x250
        // placement with nothing to render.
        if (!b300Script.isEmpty()) {
            sdk.registerPlacement(new AhmPlacement.Builder("banner_300x250_default", AhmAdFormat.BANNER_300x250)
                    .network(primaryNetwork)
                    .htmlScript(b300Script)
                    .weight(100)
                    .timerSeconds(bannerSeconds)
                    .build());
        }

        // Register Native Banner (genuine native script, otherwise the 300x250 banner script)
        String nativeScript = getActiveNativeScript();
        // getActiveNativeScript already falls back to the 300x250 script, so this placement exists
        // whenever either a native or a 300x250 script is configured.
        if (!nativeScript.isEmpty()) {
            sdk.registerPlacement(new AhmPlacement.Builder("native_banner_default", AhmAdFormat.NATIVE_BANNER)
                    .network(primaryNetwork)
                    .htmlScript(nativeScript)
                    .weight(100)
                    .timerSeconds(bannerSeconds)
                    .build());
        }

        // Register Interstitial
        AhmPlacement.Builder interBuilder = new AhmPlacement.Builder("interstitial_default", AhmAdFormat.INTERSTITIAL)
                .timerSeconds(interstitialSeconds)
                .weight(100);

        // Interstitial content is the first match of: the active network's script; a bare http(s)
        // direct link, which normalizeHtmlScript turns into an iframe; or the 320x50 banner script
        // or placeholder. The last option is passed without normalizing.
        if (!activeInterstitialScript.isEmpty()) {
            interBuilder.network(primaryNetwork).htmlScript(normalizeHtmlScript(activeInterstitialScript));
        } else if (!activeDirectLink.isEmpty() && isDirectUrl(activeDirectLink)) {
            interBuilder.network(AhmAdNetwork.DIRECT_LINK).htmlScript(normalizeHtmlScript(activeDirectLink));
        } else {
            interBuilder.network(primaryNetwork).htmlScript(bannerScript);
        }
        sdk.registerPlacement(interBuilder.build());

        // Register Direct Link
        if (!activeDirectLink.isEmpty() && isDirectUrl(activeDirectLink)) {
            // Only a value that passes isDirectUrl is registered here, so markup stored in a
            // direct-link field never reaches the SDK as a URL.
            sdk.registerPlacement(new AhmPlacement.Builder("direct_link_default", AhmAdFormat.DIRECT_LINK)
                    .network(AhmAdNetwork.DIRECT_LINK)
                    .directUrl(activeDirectLink)
                    .weight(100)
                    .build());
        }

        // Register Rewarded Ad
        AhmPlacement.Builder rewardedBuilder = new AhmPlacement.Builder("rewarded_default", AhmAdFormat.REWARDED)
                .timerSeconds(rewardedSeconds)
                .weight(100);

        // Rewarded content tries, in order: the rewarded script, the interstitial script, the
        // rewarded direct URL, the general direct link, the banner code, and the built-in
        // placeholder. For example, with only an adsterra direct link under default priority,
        // getActiveRewardedDirectUrl returns it and the rewarded ad becomes an iframe of that URL
        // on the DIRECT_LINK network.
        String activeRewardedDirectUrl = getActiveRewardedDirectUrl();
        if (!activeRewardedScript.isEmpty()) {
            rewardedBuilder.network(primaryNetwork).htmlScript(normalizeHtmlScript(activeRewardedScript));
        } else if (!activeInterstitialScript.isEmpty()) {
            rewardedBuilder.network(primaryNetwork).htmlScript(normalizeHtmlScript(activeInterstitialScript));
        } else if (!activeRewardedDirectUrl.isEmpty() && isDirectUrl(activeRewardedDirectUrl)) {
            rewardedBuilder.network(AhmAdNetwork.DIRECT_LINK).htmlScript(normalizeHtmlScript(activeRewardedDirectUrl));
        } else if (!activeDirectLink.isEmpty() && isDirectUrl(activeDirectLink)) {
            rewardedBuilder.network(AhmAdNetwork.DIRECT_LINK).htmlScript(normalizeHtmlScript(activeDirectLink));
        } else if (!activeBanner.isEmpty()) {
            rewardedBuilder.network(primaryNetwork).htmlScript(normalizeHtmlScript(activeBanner));
        } else {
            rewardedBuilder.network(AhmAdNetwork.CUSTOM_SCRIPT).htmlScript(getDefaultRewardedPlaceholderHtml());
        }
        sdk.registerPlacement(rewardedBuilder.build());

        // Pre-register dedicated Hilltopads script placements if present
        if (!mHilltopadsInterstitialScript.isEmpty()) {
            // The hilltopads interstitial script is registered twice, once as an interstitial and
            // once as a rewarded candidate. Both use weight 90 against 100 for the default
            // placements, and both are added whatever the priority string says.
            sdk.registerPlacement(new AhmPlacement.Builder("hilltopads_interstitial", AhmAdFormat.INTERSTITIAL)
                    .network(AhmAdNetwork.CUSTOM_SCRIPT)
                    .htmlScript(normalizeHtmlScript(mHilltopadsInterstitialScript))
                    .timerSeconds(interstitialSeconds)
                    .weight(90)
                    .build());
            sdk.registerPlacement(new AhmPlacement.Builder("hilltopads_rewarded_fallback", AhmAdFormat.REWARDED)
                    .network(AhmAdNetwork.CUSTOM_SCRIPT)
                    .htmlScript(normalizeHtmlScript(mHilltopadsInterstitialScript))
                    .timerSeconds(rewardedSeconds)
                    .weight(90)
                    .build());
        }
        // Like the block above, the adsterra and monetag interstitial scripts enter the
        // INTERSTITIAL pool as soon as they are set, even when another network is the priority.
        if (!mAdsterraInterstitialScript.isEmpty()) {
            sdk.registerPlacement(new AhmPlacement.Builder("adsterra_interstitial", AhmAdFormat.INTERSTITIAL)
                    .network(AhmAdNetwork.ADSTERRA)
                    .htmlScript(normalizeHtmlScript(mAdsterraInterstitialScript))
                    .timerSeconds(interstitialSeconds)
                    .weight(90)
                    .build());
        }
        if (!mMonetagInterstitialScript.isEmpty()) {
            sdk.registerPlacement(new AhmPlacement.Builder("monetag_interstitial", AhmAdFormat.INTERSTITIAL)
                    .network(AhmAdNetwork.MONETAG)
                    .htmlScript(normalizeHtmlScript(mMonetagInterstitialScript))
                    .timerSeconds(interstitialSeconds)
                    .weight(90)
                    .build());
        }
    }

    /** A JSON null counts as not set: the fallback, not the text "null". */
    private static String optString(JSONObject config, String key, String fallback) {
        return config.isNull(key) ? fallback : config.optString(key, fallback);
    }

    public synchronized void updateConfigFromJson(@Nullable JSONObject config) {
        // Only keys present in the object change anything, so a partial payload leaves other
        // settings as they were. A key that is present with a JSON null takes its fallback through
        // optString.
        if (config == null) return;

        if (config.has(KEY_ADS_ENABLED)) {
            // Accepted forms for the ads switch: a boolean; a number, where only values whose
            // intValue is 1 enable ads (so 2 and 0 disable and 1.7 enables); or any other value,
            // compared as trimmed lowercase text against 1, true, enabled and on. A JSON null
            // arrives as JSONObject.NULL, whose text "null" turns ads off.
            Object val = config.opt(KEY_ADS_ENABLED);
            if (val instanceof Boolean) mAdsEnabled = (Boolean) val;
            else if (val instanceof Number) mAdsEnabled = ((Number) val).intValue() == 1;
            else if (val != null) {
                String strVal = val.toString().trim().toLowerCase();
                mAdsEnabled = "1".equals(strVal) || "true".equals(strVal) || "enabled".equals(strVal) || "on".equals(strVal);
            }
        }
        if (config.has(KEY_ADSTERRA_BANNER_CODE)) mAdsterraBannerCode = optString(config, KEY_ADSTERRA_BANNER_CODE, "");
        if (config.has(KEY_ADSTERRA_DIRECT_LINK)) mAdsterraDirectLink = optString(config, KEY_ADSTERRA_DIRECT_LINK, "");
        if (config.has(KEY_MONETAG_ZONE_CODE)) mMonetagZoneCode = optString(config, KEY_MONETAG_ZONE_CODE, "");
        if (config.has(KEY_MONETAG_BANNER_CODE)) mMonetagBannerCode = optString(config, KEY_MONETAG_BANNER_CODE, "");
        if (config.has(KEY_MONETAG_DIRECT_LINK)) mMonetagDirectLink = optString(config, KEY_MONETAG_DIRECT_LINK, "");
        if (config.has(KEY_AD_NETWORK_PRIORITY)) mNetworkPriority = optString(config, KEY_AD_NETWORK_PRIORITY, "adsterra");
        // optInt also converts numeric strings, and anything unparsable yields the default given
        // here. Values are stored raw, including 0 and negatives, and the getters apply the
        // positive-only defaults later.
        if (config.has(KEY_AD_INTERSTITIAL_CAPPING_MINUTES)) mCappingMinutes = config.optInt(KEY_AD_INTERSTITIAL_CAPPING_MINUTES, 10);
        if (config.has(KEY_INTERSTITIAL_TIMER_SECONDS)) mInterstitialTimerSeconds = config.optInt(KEY_INTERSTITIAL_TIMER_SECONDS, DEFAULT_INTERSTITIAL_TIMER_SECONDS);
        if (config.has(KEY_REWARDED_TIMER_SECONDS)) mRewardedTimerSeconds = config.optInt(KEY_REWARDED_TIMER_SECONDS, DEFAULT_REWARDED_TIMER_SECONDS);
        if (config.has(KEY_BANNER_AUTO_REFRESH_SECONDS)) mBannerAutoRefreshSeconds = config.optInt(KEY_BANNER_AUTO_REFRESH_SECONDS, DEFAULT_BANNER_AUTO_REFRESH_SECONDS);
        if (config.has(KEY_FEED_AD_INTERVAL)) {
            mFeedAdInterval = config.optInt(KEY_FEED_AD_INTERVAL, 0);
            // A 0 is stored, but the mirrored AdFlags.feedAdInterval keeps its previous value. Only
            // positive intervals are copied.
            if (mFeedAdInterval > 0) {
                AdFlags.feedAdInterval = Math.max(0, mFeedAdInterval);
            }
        }
        if (config.has(KEY_GALLERY_EXIT_AD_TYPE)) mGalleryExitAdType = optString(config, KEY_GALLERY_EXIT_AD_TYPE, DEFAULT_GALLERY_EXIT_AD_TYPE);
        if (config.has(KEY_TICKET_AD_FREQUENCY)) mTicketAdFrequency = config.optInt(KEY_TICKET_AD_FREQUENCY, DEFAULT_TICKET_AD_FREQUENCY);

        // Parse extended fields
        if (config.has(KEY_ADSTERRA_BANNER_320x50_SCRIPT)) mAdsterraBanner320x50Script = optString(config, KEY_ADSTERRA_BANNER_320x50_SCRIPT, "");
        if (config.has(KEY_ADSTERRA_BANNER_300x250_SCRIPT)) mAdsterraBanner300x250Script = optString(config, KEY_ADSTERRA_BANNER_300x250_SCRIPT, "");
        if (config.has(KEY_ADSTERRA_NATIVE_SCRIPT)) mAdsterraNativeScript = optString(config, KEY_ADSTERRA_NATIVE_SCRIPT, "");
        if (config.has(KEY_ADSTERRA_INTERSTITIAL_SCRIPT)) mAdsterraInterstitialScript = optString(config, KEY_ADSTERRA_INTERSTITIAL_SCRIPT, "");
        if (config.has(KEY_MONETAG_BANNER_SCRIPT)) mMonetagBannerScript = optString(config, KEY_MONETAG_BANNER_SCRIPT, "");
        if (config.has(KEY_MONETAG_INTERSTITIAL_SCRIPT)) mMonetagInterstitialScript = optString(config, KEY_MONETAG_INTERSTITIAL_SCRIPT, "");
        if (config.has(KEY_HILLTOPADS_BANNER_CODE)) mHilltopadsBannerCode = optString(config, KEY_HILLTOPADS_BANNER_CODE, "");
        if (config.has(KEY_HILLTOPADS_BANNER_SCRIPT)) mHilltopadsBannerScript = optString(config, KEY_HILLTOPADS_BANNER_SCRIPT, "");
        if (config.has(KEY_HILLTOPADS_INTERSTITIAL_SCRIPT)) mHilltopadsInterstitialScript = optString(config, KEY_HILLTOPADS_INTERSTITIAL_SCRIPT, "");
        if (config.has(KEY_HILLTOPADS_DIRECT_LINK)) mHilltopadsDirectLink = optString(config, KEY_HILLTOPADS_DIRECT_LINK, "");
        if (config.has(KEY_ADSTERRA_REWARDED_SCRIPT)) mAdsterraRewardedScript = optString(config, KEY_ADSTERRA_REWARDED_SCRIPT, "");
        if (config.has(KEY_MONETAG_REWARDED_SCRIPT)) mMonetagRewardedScript = optString(config, KEY_MONETAG_REWARDED_SCRIPT, "");
        if (config.has(KEY_HILLTOPADS_REWARDED_SCRIPT)) mHilltopAdsRewardedScript = optString(config, KEY_HILLTOPADS_REWARDED_SCRIPT, "");
        if (config.has(KEY_A_ADS_BANNER_CODE)) mAAdsBannerCode = optString(config, KEY_A_ADS_BANNER_CODE, "");
        if (config.has(KEY_A_ADS_DIRECT_LINK)) mAAdsDirectLink = optString(config, KEY_A_ADS_DIRECT_LINK, "");
        if (config.has(KEY_CUSTOM_SCRIPT_CODE)) mCustomScriptCode = optString(config, KEY_CUSTOM_SCRIPT_CODE, "");
        if (config.has(KEY_CUSTOM_BANNER_SCRIPT)) mCustomBannerScript = optString(config, KEY_CUSTOM_BANNER_SCRIPT, "");
        if (config.has(KEY_CUSTOM_NATIVE_SCRIPT)) mCustomNativeScript = optString(config, KEY_CUSTOM_NATIVE_SCRIPT, "");
        if (config.has(KEY_CUSTOM_REWARDED_SCRIPT)) mCustomRewardedScript = optString(config, KEY_CUSTOM_REWARDED_SCRIPT, "");
        if (config.has(KEY_CUSTOM_HEAD_VERIFICATION_TAGS)) mCustomHeadVerificationTags = optString(config, KEY_CUSTOM_HEAD_VERIFICATION_TAGS, "");
        if (config.has(KEY_DOMAIN_VERIFICATION_TAGS)) mDomainVerificationTags = optString(config, KEY_DOMAIN_VERIFICATION_TAGS, "");
        if (config.has(KEY_BANNER_320x50_CODE)) mBanner320x50Code = optString(config, KEY_BANNER_320x50_CODE, "");
        if (config.has(KEY_BANNER_300x250_CODE)) mBanner300x250Code = optString(config, KEY_BANNER_300x250_CODE, "");
        if (config.has(KEY_NATIVE_BANNER_CODE)) mNativeBannerCode = optString(config, KEY_NATIVE_BANNER_CODE, "");
        if (config.has(KEY_INTERSTITIAL_CODE)) mInterstitialCode = optString(config, KEY_INTERSTITIAL_CODE, "");
        if (config.has(KEY_REWARDED_CODE)) mRewardedCode = optString(config, KEY_REWARDED_CODE, "");
        if (config.has(KEY_DIRECT_LINK_URL)) mDirectLinkUrl = optString(config, KEY_DIRECT_LINK_URL, "");

        // Mirror the ads-enabled flag into shared static state
        AdFlags.adsEnabled = mAdsEnabled;

        // AdFlags.adsEnabled is mirrored on every call, even when the switch was absent. The
        // editor then writes every field, not only the keys in this payload, so preferences match
        // memory after an update. Before init this write is skipped and the update exists only in
        // memory.
        if (mPrefs != null) {
            mPrefs.edit()
                    .putBoolean(KEY_ADS_ENABLED, mAdsEnabled)
                    .putString(KEY_ADSTERRA_BANNER_CODE, mAdsterraBannerCode)
                    .putString(KEY_ADSTERRA_DIRECT_LINK, mAdsterraDirectLink)
                    .putString(KEY_MONETAG_ZONE_CODE, mMonetagZoneCode)
                    .putString(KEY_MONETAG_BANNER_CODE, mMonetagBannerCode)
                    .putString(KEY_MONETAG_DIRECT_LINK, mMonetagDirectLink)
                    .putString(KEY_AD_NETWORK_PRIORITY, mNetworkPriority)
                    .putInt(KEY_AD_INTERSTITIAL_CAPPING_MINUTES, mCappingMinutes)
                    .putInt(KEY_INTERSTITIAL_TIMER_SECONDS, mInterstitialTimerSeconds)
                    .putInt(KEY_REWARDED_TIMER_SECONDS, mRewardedTimerSeconds)
                    .putInt(KEY_BANNER_AUTO_REFRESH_SECONDS, mBannerAutoRefreshSeconds)
                    .putInt(KEY_FEED_AD_INTERVAL, mFeedAdInterval)
                    .putString(KEY_GALLERY_EXIT_AD_TYPE, mGalleryExitAdType)
                    .putInt(KEY_TICKET_AD_FREQUENCY, mTicketAdFrequency)
                    .putString(KEY_ADSTERRA_BANNER_320x50_SCRIPT, mAdsterraBanner320x50Script)
                    .putString(KEY_ADSTERRA_BANNER_300x250_SCRIPT, mAdsterraBanner300x250Script)
                    .putString(KEY_ADSTERRA_NATIVE_SCRIPT, mAdsterraNativeScript)
                    .putString(KEY_ADSTERRA_INTERSTITIAL_SCRIPT, mAdsterraInterstitialScript)
                    .putString(KEY_ADSTERRA_REWARDED_SCRIPT, mAdsterraRewardedScript)
                    .putString(KEY_MONETAG_BANNER_SCRIPT, mMonetagBannerScript)
                    .putString(KEY_MONETAG_INTERSTITIAL_SCRIPT, mMonetagInterstitialScript)
                    .putString(KEY_MONETAG_REWARDED_SCRIPT, mMonetagRewardedScript)
                    .putString(KEY_HILLTOPADS_BANNER_CODE, mHilltopadsBannerCode)
                    .putString(KEY_HILLTOPADS_BANNER_SCRIPT, mHilltopadsBannerScript)
                    .putString(KEY_HILLTOPADS_INTERSTITIAL_SCRIPT, mHilltopadsInterstitialScript)
                    .putString(KEY_HILLTOPADS_DIRECT_LINK, mHilltopadsDirectLink)
                    .putString(KEY_HILLTOPADS_REWARDED_SCRIPT, mHilltopAdsRewardedScript)
                    .putString(KEY_A_ADS_BANNER_CODE, mAAdsBannerCode)
                    .putString(KEY_A_ADS_DIRECT_LINK, mAAdsDirectLink)
                    .putString(KEY_CUSTOM_SCRIPT_CODE, mCustomScriptCode)
                    .putString(KEY_CUSTOM_BANNER_SCRIPT, mCustomBannerScript)
                    .putString(KEY_CUSTOM_NATIVE_SCRIPT, mCustomNativeScript)
                    .putString(KEY_CUSTOM_REWARDED_SCRIPT, mCustomRewardedScript)
                    .putString(KEY_CUSTOM_HEAD_VERIFICATION_TAGS, mCustomHeadVerificationTags)
                    .putString(KEY_DOMAIN_VERIFICATION_TAGS, mDomainVerificationTags)
                    .putString(KEY_BANNER_320x50_CODE, mBanner320x50Code)
                    .putString(KEY_BANNER_300x250_CODE, mBanner300x250Code)
                    .putString(KEY_NATIVE_BANNER_CODE, mNativeBannerCode)
                    .putString(KEY_INTERSTITIAL_CODE, mInterstitialCode)
                    .putString(KEY_REWARDED_CODE, mRewardedCode)
                    .putString(KEY_DIRECT_LINK_URL, mDirectLinkUrl)
                    .apply();
        }

        // The rebuild must run before the remote array below, because it begins by clearing every
        // registered placement.
        syncPlacementsWithSdk();

        // Each array entry needs little more than a format: a missing id becomes
        // placement_<index>, an unknown format BANNER_320x50, an unknown network CUSTOM_SCRIPT,
        // and the weight defaults to 100. The timer defaults to the raw stored rewarded timer for
        // REWARDED and the raw interstitial timer otherwise, without the positive-only fallback.
        if (config.has("placements") && AhmAdSdk.isInitialized()) {
            try {
                JSONArray placementsArray = config.optJSONArray("placements");
                if (placementsArray != null && placementsArray.length() > 0) {
                    for (int i = 0; i < placementsArray.length(); i++) {
                        JSONObject p = placementsArray.optJSONObject(i);
                        if (p == null) continue;

                        String id = p.optString("id", "placement_" + i);
                        AhmAdFormat format = parseAdFormat(p.optString("format", "BANNER_320x50"));
                        AhmAdNetwork network = parseAdNetwork(p.optString("network", "CUSTOM_SCRIPT"));

                        AhmPlacement.Builder builder = new AhmPlacement.Builder(id, format)
                                .network(network)
                                .weight(p.optInt("weight", 100))
                                .timerSeconds(p.optInt("timer_seconds", format == AhmAdFormat.REWARDED ? mRewardedTimerSeconds : mInterstitialTimerSeconds));

                        // isNull is also true for missing keys, so the script and the URL are set
                        // only when present with a non-null value.
                        if (!p.isNull("html_script")) builder.htmlScript(p.optString("html_script"));
                        if (!p.isNull("direct_url")) builder.directUrl(p.optString("direct_url"));

                        AhmAdSdk.getInstance().registerPlacement(builder.build());
                    }
                }
            } catch (Exception e) {
                // A failure anywhere stops the loop: entries before the bad one stay registered,
                // and later ones are not added.
                Log.w(TAG, "Failed parsing remote placements array: " + e.getMessage());
            }
        }
    }

    private AhmAdFormat parseAdFormat(@Nullable String typeStr) {
        if (typeStr == null) return AhmAdFormat.BANNER_320x50;
        try {
            // Matching is case-insensitive after trimming, so " native_banner " maps to
            // NATIVE_BANNER; an unknown name falls back to BANNER_320x50.
            return AhmAdFormat.valueOf(typeStr.trim().toUpperCase());
        } catch (Exception e) {
            return AhmAdFormat.BANNER_320x50;
        }
    }

    private AhmAdNetwork parseAdNetwork(@Nullable String networkStr) {
        if (networkStr == null) return AhmAdNetwork.CUSTOM_SCRIPT;
        try {
            // Same rule for networks: "monetag" maps to MONETAG, and an unknown name gives
            // CUSTOM_SCRIPT.
            return AhmAdNetwork.valueOf(networkStr.trim().toUpperCase());
        } catch (Exception e) {
            return AhmAdNetwork.CUSTOM_SCRIPT;
        }
    }

    public void fetchRemoteConfig(@NonNull final String baseUrl, @Nullable final String currentVersion, @Nullable final OnConfigFetchListener listener) {
        // Returns at once while the request runs on mExecutor. The listener is called once on the
        // main thread, with false for a non-200 response, any exception, a status other than true,
        // or a missing data object.
        mExecutor.execute(() -> {
            boolean success = false;
            HttpURLConnection connection = null;
            try {
                URL url = new URL(baseUrl);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                // Connecting and each read are limited to 8 seconds, so a stalled server cannot
                // hold the single executor thread indefinitely.
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(8000);
                // The current version is sent in a request header only when it is non-empty.
                if (currentVersion != null && !currentVersion.isEmpty()) {
                    connection.setRequestProperty("code-key", currentVersion);
                }

                int responseCode = connection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream in = connection.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    StringBuilder responseStr = new StringBuilder();
                    String line;
                    // Lines are joined without separators. JSON allows raw line breaks only
                    // between tokens, so dropping them keeps the text parseable.
                    while ((line = reader.readLine()) != null) {
                        responseStr.append(line);
                    }
                    reader.close();

                    // The expected shape is an object with boolean status true and a data object
                    // holding the config keys. updateConfigFromJson then runs on this background
                    // thread, under the manager lock.
                    JSONObject root = new JSONObject(responseStr.toString());
                    if (root.optBoolean("status", false)) {
                        JSONObject data = root.optJSONObject("data");
                        if (data != null) {
                            updateConfigFromJson(data);
                            success = true;
                        }
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "Failed to fetch remote ad config: " + e.getMessage());
            } finally {
                // Disconnecting in finally releases the connection on success, on a non-200
                // response and on any exception alike.
                if (connection != null) {
                    connection.disconnect();
                }
            }
            final boolean finalSuccess = success;
            postToMainThread(() -> notifyConfigFetched(listener, finalSuccess));
        });
    }

    public void loadBanner(@NonNull View container) {
        loadBanner(container, null, null);
    }

    public void loadBanner(@NonNull View container, @Nullable String placementId) {
        loadBanner(container, placementId, null);
    }

    public void loadBanner(@NonNull View container, @Nullable String placementId, @Nullable AhmAdListener listener) {
        if (container == null) {
            if (listener != null) listener.onAdFailedToLoad("Container is null");
            return;
        }

        if (!isAdsEnabled()) {
            // With ads off, the container is collapsed so the layout leaves no empty gap where the
            // banner would be.
            collapseView(container);
            if (listener != null) listener.onAdFailedToLoad("Ads are globally disabled");
            return;
        }

        executeBannerPlacementWithFallback(container, placementId, 0, listener);
    }

    private void executeBannerPlacementWithFallback(@NonNull View container, @Nullable String placementId, int attemptIndex, @Nullable AhmAdListener originalListener) {
        // The container and the ads switch are re-checked on every attempt, because attempts 1 and
        // 2 start later from SDK failure callbacks and ads may have been turned off in between.
        if (container == null) {
            if (originalListener != null) originalListener.onAdFailedToLoad("Container is null");
            return;
        }
        if (!isAdsEnabled()) {
            collapseView(container);
            if (originalListener != null) originalListener.onAdFailedToLoad("Ads are globally disabled");
            return;
        }

        // ensureActiveBannerView swaps in a fresh view if the SDK view was destroyed, so a
        // container reused after destroyBanner can load again.
        AhmBannerView bannerView = ensureActiveBannerView(container);
        // The refresh interval uses the positive-only fallback. The effectivePlacementId resolved
        // next is passed to htmlScript as ad markup. A null, blank or "ahm_banner_default" value
        // is replaced by getActiveBannerCode, which may itself be empty, and the final variable
        // lets each failure callback hand the same value to the next attempt.
        int timerSeconds = mBannerAutoRefreshSeconds > 0 ? mBannerAutoRefreshSeconds : DEFAULT_BANNER_AUTO_REFRESH_SECONDS;

        // Defensive fallback for invalid placement ids
        final String effectivePlacementId = (placementId == null || placementId.trim().isEmpty() || "ahm_banner_default".equalsIgnoreCase(placementId.trim()))
                ? getActiveBannerCode() : placementId;

        // Attempt order: 0 loads a BANNER_320x50, 1 a BANNER_300x250 with the same markup, 2 the
        // legacy WebView, and any later index collapses. Each step is entered from the previous
        // step's failure callback, or at once when its view is missing, so the chain is at most
        // three calls deep.
        if (attemptIndex == 0) {
            // Attempt 0: 320x50 focused banner
            if (bannerView != null) {
                bannerView.setVisibility(View.VISIBLE);
                bannerView.setAutoRefreshIntervalSeconds(timerSeconds);
                bannerView.setAutoRefreshEnabled(true);

                AhmAdListener delegate = new AhmAdListener() {
                    @Override
                    public void onAdLoaded() {
                        // A minimum height of -1 means none is set, so the container wraps the
                        // banner at its natural height.
                        expandView(container, -1);
                        bannerView.setAlpha(1.0f);
                        bannerView.setVisibility(View.VISIBLE);
                        container.requestLayout();
                        if (originalListener != null) originalListener.onAdLoaded();
                    }
                    @Override
                    public void onAdClicked() {
                        if (originalListener != null) originalListener.onAdClicked();
                    }
                    @Override
                    public void onAdClosed() {
                        if (originalListener != null) originalListener.onAdClosed();
                    }
                    @Override
                    public void onAdFailedToLoad(String error) {
                        Log.w(TAG, "Banner attempt 0 (BANNER_320x50) failed: " + error + "; falling back to BANNER_300x250");
                        executeBannerPlacementWithFallback(container, effectivePlacementId, 1, originalListener);
                    }
                };

                // When markup is available, a one-off placement is built around it. With none,
                // loadAd lets the SDK choose a registered placement for the format, such as the
                // banner_default one from syncPlacementsWithSdk.
                if (effectivePlacementId != null && !effectivePlacementId.trim().isEmpty()) {
                    bannerView.loadPlacement(
                            new AhmPlacement.Builder("banner_custom_320x50", AhmAdFormat.BANNER_320x50)
                                    .network(resolveActiveAdNetwork())
                                    .htmlScript(effectivePlacementId.trim())
                                    .weight(100)
                                    .timerSeconds(timerSeconds)
                                    .build(),
                            delegate
                    );
                } else {
                    bannerView.loadAd(AhmAdFormat.BANNER_320x50, delegate);
                }
            } else {
                // No banner view available; move on to the 300x250 attempt
                executeBannerPlacementWithFallback(container, effectivePlacementId, 1, originalListener);
            }
        } else if (attemptIndex == 1) {
            // Attempt 1: 300x250 Focused Banner
            if (bannerView != null) {
                bannerView.setVisibility(View.VISIBLE);
                bannerView.setAutoRefreshIntervalSeconds(timerSeconds);
                bannerView.setAutoRefreshEnabled(true);

                AhmAdListener delegate = new AhmAdListener() {
                    @Override
                    public void onAdLoaded() {
                        expandView(container, -1);
                        bannerView.setAlpha(1.0f);
                        bannerView.setVisibility(View.VISIBLE);
                        container.requestLayout();
                        if (originalListener != null) originalListener.onAdLoaded();
                    }
                    @Override
                    public void onAdClicked() {
                        if (originalListener != null) originalListener.onAdClicked();
                    }
                    @Override
                    public void onAdClosed() {
                        if (originalListener != null) originalListener.onAdClosed();
                    }
                    @Override
                    public void onAdFailedToLoad(String error) {
                        Log.w(TAG, "Banner attempt 1 (BANNER_300x250) failed: " + error + "; falling back to legacy WebView");
                        executeBannerPlacementWithFallback(container, effectivePlacementId, 2, originalListener);
                    }
                };

                if (effectivePlacementId != null && !effectivePlacementId.trim().isEmpty()) {
                    bannerView.loadPlacement(
                            new AhmPlacement.Builder("banner_fallback_300x250", AhmAdFormat.BANNER_300x250)
                                    .network(resolveActiveAdNetwork())
                                    .htmlScript(effectivePlacementId.trim())
                                    .weight(100)
                                    .timerSeconds(timerSeconds)
                                    .build(),
                            delegate
                    );
                } else {
                    bannerView.loadAd(AhmAdFormat.BANNER_300x250, delegate);
                }
            } else {
                executeBannerPlacementWithFallback(container, effectivePlacementId, 2, originalListener);
            }
        } else {
            if (attemptIndex == 2) {
                // Attempt 2: Legacy HTML WebView Banner Fallback
                WebView legacyWebView = container.findViewById(2131361885);
                // The legacy WebView is looked up by id inside the container. Without one, attempt
                // 2 falls through to the collapse below.
                if (legacyWebView != null) {
                    loadLegacyBannerFallback(container, legacyWebView, effectivePlacementId, originalListener);
                    return;
                }
            }
            // All attempts failed - gracefully collapse
            Log.w(TAG, "All banner placement attempts exhausted; cleanly collapsing container");
            // Collapsing rather than leaving a blank slot means a container with no loadable ad
            // takes no space.
            collapseView(container);
            if (originalListener != null) originalListener.onAdFailedToLoad("All banner placement attempts exhausted");
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void loadLegacyBannerFallback(@NonNull View container, @NonNull WebView webView, @Nullable String placementId, @Nullable AhmAdListener originalListener) {
        // With no markup passed, the active banner code is used. If that is empty there is nothing
        // to show, and the container is only set to GONE; collapseView is not called, so its
        // layout params keep their values.
        String html = (placementId != null && !placementId.trim().isEmpty()) ? placementId.trim() : getActiveBannerCode();
        if (html.isEmpty()) {
            container.setVisibility(View.GONE);
            if (originalListener != null) originalListener.onAdFailedToLoad("No active banner ad code");
            return;
        }

        // Ad markup depends on scripts and DOM storage, so both are turned on before loading.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        String wrappedHtml = wrapAdHtmlSnippet(html);
        // Loading with a base URL gives the page an https origin instead of an empty one, so
        // relative and protocol-relative ad URLs resolve against it.
        webView.loadDataWithBaseURL("https://media-app.example", wrappedHtml, "text/html", "UTF-8", null);

        container.setVisibility(View.VISIBLE);
        webView.setVisibility(View.VISIBLE);

        // onAdLoaded is reported as soon as loading starts, not when the page finishes. The
        // listener therefore cannot tell whether the ad actually rendered.
        if (originalListener != null) originalListener.onAdLoaded();
    }

    public void loadNativeAd(@NonNull View container) {
        loadNativeAd(container, null, null);
    }

    public void loadNativeAd(@NonNull View container, @Nullable String placementId) {
        loadNativeAd(container, placementId, null);
    }

    public void loadNativeAd(@NonNull View container, @Nullable String placementId, @Nullable AhmAdListener listener) {
        if (container == null) {
            if (listener != null) listener.onAdFailedToLoad("Container is null");
            return;
        }

        // Same guard as loadBanner: with ads off, the container collapses and no lifecycle
        // listener is attached.
        if (!isAdsEnabled()) {
            collapseView(container);
            if (listener != null) listener.onAdFailedToLoad("Ads are globally disabled");
            return;
        }

        // Auto-refresh follows the container's attach state
        attachNativeAdLifecycle(container);

        // The chain starts at attempt 0 with whatever id the caller gave; placeholder ids are
        // resolved inside.
        executeNativePlacementWithFallback(container, placementId, 0, listener);
    }

    private void executeNativePlacementWithFallback(@NonNull View container, @Nullable String placementId, int attemptIndex, @Nullable AhmAdListener originalListener) {
        if (container == null) {
            if (originalListener != null) originalListener.onAdFailedToLoad("Container is null");
            return;
        }
        if (!isAdsEnabled()) {
            collapseView(container);
            if (originalListener != null) originalListener.onAdFailedToLoad("Ads are globally disabled");
            return;
        }

        // A null, blank, "ahm_native_default" or "ahm_banner_default" id takes the next script
        // from the rotation, which advances mNativeRotationIndex by one. For example, with three
        // eligible scripts and the index at 4, this returns the second script (4 % 3 = 1) and
        // leaves the index at 5. getActiveNativeScript is used only when the rotation yields
        // nothing.
        String targetPlacementId = placementId;
        if (targetPlacementId == null || targetPlacementId.trim().isEmpty() || "ahm_native_default".equalsIgnoreCase(targetPlacementId.trim()) || "ahm_banner_default".equalsIgnoreCase(targetPlacementId.trim())) {
            targetPlacementId = getNextRotatingNativeScript();
            if (targetPlacementId.isEmpty()) {
                targetPlacementId = getActiveNativeScript();
            }
        }
        final String resolvedScript = targetPlacementId;
        int timerSeconds = mBannerAutoRefreshSeconds > 0 ? mBannerAutoRefreshSeconds : DEFAULT_BANNER_AUTO_REFRESH_SECONDS;

        // Attempt 0 tries a real NATIVE_BANNER. Attempt 1 tries a 300x250 banner in the banner
        // slot. Any other path ends at the collapse at the bottom; there is no 320x50 step for
        // native positions.
        if (attemptIndex == 0) {
            // Attempt 0: true native ad (NATIVE_BANNER)
            String activeNativeScript = (placementId != null && !placementId.trim().isEmpty() && !"ahm_native_default".equalsIgnoreCase(placementId.trim()) && !"ahm_banner_default".equalsIgnoreCase(placementId.trim())) ? placementId.trim() : targetPlacementId;
            // An explicit id is trimmed and used as the native markup, while a placeholder id uses
            // the resolved script. An empty value here means neither a native nor a 300x250 script
            // exists, so the native view is skipped.
            if (activeNativeScript.isEmpty()) {
                // Skip NATIVE_BANNER and fall back to 300x250 when there is no script
                Log.d(TAG, "No genuine native script found; falling back directly to BANNER_300x250");
                executeNativePlacementWithFallback(container, targetPlacementId, 1, originalListener);
                return;
            }

            AhmNativeAdView nativeView = ensureActiveNativeAdView(container);
            if (nativeView != null) {
                nativeView.setVisibility(View.VISIBLE);
                // Enforce >= 250dp min height immediately to avoid state collapse jitter
                nativeView.setMinimumHeight(dpToPx(container.getContext(), 250));
                // The sibling banner slot is hidden while the native view is tried, so the two
                // slots never show at once; attempt 1 reverses this.
                final View bannerContainer = container.findViewById(2131362796);
                if (bannerContainer != null) {
                    bannerContainer.setVisibility(View.GONE);
                }

                AhmAdListener delegate = new AhmAdListener() {
                    @Override
                    public void onAdLoaded() {
                        // expandView sets a 250 dp floor on the container, and the height checks
                        // can then grow it further if the ad content reports a larger height.
                        expandView(container, 250);
                        scheduleDynamicHeightChecks(container);
                        nativeView.setAlpha(1.0f);
                        nativeView.setVisibility(View.VISIBLE);
                        container.requestLayout();
                        if (originalListener != null) originalListener.onAdLoaded();
                    }
                    @Override
                    public void onAdClicked() {
                        if (originalListener != null) originalListener.onAdClicked();
                    }
                    @Override
                    public void onAdClosed() {
                        if (originalListener != null) originalListener.onAdClosed();
                    }
                    @Override
                    public void onAdFailedToLoad(String error) {
                        Log.w(TAG, "Native attempt 0 (NATIVE_BANNER) failed: " + error + "; falling back to BANNER_300x250");
                        // The failure passes resolvedScript on, but attempt 1 loads its own
                        // 300x250 lookup. The value only keeps attempt 1 from advancing the
                        // rotation a second time.
                        executeNativePlacementWithFallback(container, resolvedScript, 1, originalListener);
                    }
                };

                nativeView.loadPlacement(
                        new AhmPlacement.Builder("native_banner_custom", AhmAdFormat.NATIVE_BANNER)
                                .network(resolveActiveAdNetwork())
                                .htmlScript(activeNativeScript)
                                .weight(100)
                                .timerSeconds(timerSeconds)
                                .build(),
                        delegate
                );
                // Height checks are also queued 150 ms after the load starts, independent of
                // onAdLoaded; runDynamicHeightChecks returns early when no WebView exists yet.
                postDelayedToMainThread(() -> scheduleDynamicHeightChecks(container), 150L);
            } else {
                executeNativePlacementWithFallback(container, targetPlacementId, 1, originalListener);
            }
            return;
        }

        if (attemptIndex == 1) {
            // Attempt 1: 300x250 banner fallback placement
            final View nativeView = container.findViewById(2131361894);
            // Attempt 1 swaps the visible slot: the native view is hidden and the banner slot is
            // shown.
            if (nativeView != null) {
                nativeView.setVisibility(View.GONE);
            }
            final View bannerContainer = container.findViewById(2131362796);
            if (bannerContainer != null) {
                bannerContainer.setVisibility(View.VISIBLE);
            }

            AhmBannerView bannerView = ensureActiveBannerView(container);
            if (bannerView != null) {
                bannerView.setVisibility(View.VISIBLE);
                bannerView.setAutoRefreshIntervalSeconds(timerSeconds);
                bannerView.setAutoRefreshEnabled(true);

                AhmAdListener delegate = new AhmAdListener() {
                    @Override
                    public void onAdLoaded() {
                        expandView(container, 250);
                        scheduleDynamicHeightChecks(container);
                        bannerView.setAlpha(1.0f);
                        bannerView.setVisibility(View.VISIBLE);
                        container.requestLayout();
                        if (originalListener != null) originalListener.onAdLoaded();
                    }
                    @Override
                    public void onAdClicked() {
                        if (originalListener != null) originalListener.onAdClicked();
                    }
                    @Override
                    public void onAdClosed() {
                        if (originalListener != null) originalListener.onAdClosed();
                    }
                    @Override
                    public void onAdFailedToLoad(String error) {
                        Log.w(TAG, "Native attempt 1 (BANNER_300x250) failed: " + error + "; strictly forbidding 320x50 and collapsing container");
                        // A failure here ends the chain. The container collapses at once and never
                        // falls back to BANNER_320x50.
                        collapseView(container);
                        if (originalListener != null) originalListener.onAdFailedToLoad("BANNER_300x250 failed: " + error);
                    }
                };

                // This step uses its own 300x250 lookup rather than the passed script, so a native
                // script that just failed is not retried in banner form. An empty lookup lets the
                // SDK pick a registered 300x250 placement.
                String b300Script = getActiveBanner300x250Script();
                if (b300Script != null && !b300Script.trim().isEmpty()) {
                    bannerView.loadPlacement(
                            new AhmPlacement.Builder("native_fallback_300x250", AhmAdFormat.BANNER_300x250)
                                    .network(resolveActiveAdNetwork())
                                    .htmlScript(b300Script.trim())
                                    .weight(100)
                                    .timerSeconds(timerSeconds)
                                    .build(),
                            delegate
                    );
                } else {
                    bannerView.loadAd(AhmAdFormat.BANNER_300x250, delegate);
                }
                postDelayedToMainThread(() -> scheduleDynamicHeightChecks(container), 150L);
                return;
            }
        }

        // All native attempts exhausted; collapse instead of loading a 320x50 placement
        Log.w(TAG, "All native ad placement attempts exhausted (BANNER_320x50 strictly forbidden); cleanly collapsing container");
        // Reached when attempt 1 finds no banner view or an index above 1 arrives. The listener
        // gets one final failure.
        collapseView(container);
        if (originalListener != null) originalListener.onAdFailedToLoad("All native ad placement attempts exhausted");
    }

    public void pauseBanner(@Nullable View container) {
        if (container == null) return;
        // View and WebView calls are posted to the main thread. The container may be the banner
        // view itself or a parent that holds it by id. Every WebView in the subtree is paused too,
        // which covers the legacy WebView and the native view's content.
        postToMainThread(() -> {
            try {
                AhmBannerView bannerView = container instanceof AhmBannerView
                        ? (AhmBannerView) container : (AhmBannerView) container.findViewById(2131361893);
                if (bannerView != null) {
                    bannerView.pause();
                }
                pauseAllWebViews(container);
            } catch (Exception e) {
                Log.w(TAG, "Error pausing banner: " + e.getMessage());
            }
        });
    }

    public void resumeBanner(@Nullable View container) {
        if (container == null) return;
        // Mirrors pauseBanner: the banner view and every WebView below the container resume on the
        // main thread.
        postToMainThread(() -> {
            try {
                AhmBannerView bannerView = container instanceof AhmBannerView
                        ? (AhmBannerView) container : (AhmBannerView) container.findViewById(2131361893);
                if (bannerView != null) {
                    bannerView.resume();
                }
                resumeAllWebViews(container);
            } catch (Exception e) {
                Log.w(TAG, "Error resuming banner: " + e.getMessage());
            }
        });
    }

    public void destroyBanner(@Nullable View container) {
        // The refresh timer and the attach listener are removed at once on the caller's thread, so
        // the container stops restarting the timer on attach. The view teardown is then posted to
        // the main thread.
        if (container == null) return;

        // Stop map-registered active timer tasks safely
        stopNativeAdRefreshTimer(container);

        // Clean up attach-state listeners
        View.OnAttachStateChangeListener listener = mNativeAttachListeners.remove(container);
        if (listener != null) {
            container.removeOnAttachStateChangeListener(listener);
        }

        postToMainThread(() -> {
            try {
                AhmBannerView bannerView = container instanceof AhmBannerView
                        ? (AhmBannerView) container : (AhmBannerView) container.findViewById(2131361893);
                if (bannerView != null) {
                    bannerView.destroy();
                }
                AhmNativeAdView nativeAdView = container instanceof AhmNativeAdView
                        ? (AhmNativeAdView) container : (AhmNativeAdView) container.findViewById(2131361894);
                if (nativeAdView != null) {
                    nativeAdView.destroy();
                }
                // The WebView is emptied first (stop, blank page, history, children) and then
                // destroyed, so ad scripts stop before the WebView is released.
                WebView webView = container.findViewById(2131361885);
                if (webView != null) {
                    webView.stopLoading();
                    webView.loadUrl("about:blank");
                    webView.clearHistory();
                    webView.removeAllViews();
                    webView.destroy();
                }
            } catch (Exception e) {
                Log.w(TAG, "Error destroying banner: " + e.getMessage());
            }
        });
    }

    /**
     * Stops the native ad refresh timer and pauses the ad views.
     */
    public void pauseNativeAd(@Nullable View container) {
        if (container == null) return;
        // The timer is stopped before pausing, so a pending refresh cannot reload into a paused
        // view.
        stopNativeAdRefreshTimer(container);
        pauseBanner(container);
    }

    /**
     * Resumes the ad views and restarts the native refresh timer when the container is attached and shown.
     */
    public void resumeNativeAd(@Nullable View container) {
        if (container == null) return;
        resumeBanner(container);
        // The timer restarts only for an attached, visible container, matching the checks
        // NativeRefreshTask makes before reloading. A detached container gets its timer from the
        // attach listener on its next attach.
        if (container.isAttachedToWindow() && container.isShown()) {
            scheduleNativeAdAutoRefresh(container);
        }
    }

    /**
     * Attaches an OnAttachStateChangeListener that starts the native refresh timer on attach and stops it on detach.
     */
    private void attachNativeAdLifecycle(@NonNull View container) {
        if (container == null) return;

        // Clean up previous listener if it exists
        View.OnAttachStateChangeListener oldListener = mNativeAttachListeners.remove(container);
        // Removing the previous listener first stops repeated loads on the same container, such as
        // a recycled list row, from stacking listeners on the view.
        if (oldListener != null) {
            container.removeOnAttachStateChangeListener(oldListener);
        }

        // The listener reaches its container only through the callback's view, so the weak map's
        // value does not hold its key.
        View.OnAttachStateChangeListener listener = new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                scheduleNativeAdAutoRefresh(v);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                stopNativeAdRefreshTimer(v);
            }
        };
        mNativeAttachListeners.put(container, listener);
        container.addOnAttachStateChangeListener(listener);
    }

    public void scheduleNativeAdAutoRefresh(@Nullable View container) {
        if (container == null || !isAdsEnabled()) return;
        // Any pending task for this container is cancelled first, so at most one task per
        // container sits in the map and on the Handler. With ads off, nothing is scheduled.
        stopNativeAdRefreshTimer(container);
        int secs = mBannerAutoRefreshSeconds > 0 ? mBannerAutoRefreshSeconds : DEFAULT_BANNER_AUTO_REFRESH_SECONDS;
        // For example, a refresh setting of 45 s posts the first reload 45000 ms out, and the
        // default of 30 s gives 30000 ms. The long multiplication keeps large settings from
        // overflowing int.
        long delayMillis = secs * 1000L;
        NativeRefreshTask task = new NativeRefreshTask(container, secs, delayMillis);
        mNativeRefreshRunnables.put(container, task);
        postDelayedToMainThread(task, delayMillis);
    }

    public void stopNativeAdRefreshTimer(@Nullable View container) {
        if (container == null) return;
        // The map entry and the Handler callback are removed together. With no Handler yet,
        // nothing can have been posted.
        Runnable task = mNativeRefreshRunnables.remove(container);
        if (task != null && mMainHandler != null) {
            mMainHandler.removeCallbacks(task);
        }
    }

    public void scheduleDynamicHeightChecks(@Nullable View container) {
        if (container == null) return;
        // The checks are always posted, even from the main thread, so they run after the current
        // main-thread message finishes.
        postToMainThread(() -> runDynamicHeightChecks(container));
    }

    /**
     * Measures the ad WebView content now and a few times later, and registers a JS bridge
     * so content resizes are reported back to grow the container.
     */
    private void runDynamicHeightChecks(View container) {
        // The first WebView found depth-first is measured. The bridge is added again on each call
        // under the same name; if adding it fails, the polling below still works and only resize
        // notifications are lost.
        final WebView webView = findWebView(container);
        if (webView == null) return;
        try {
            webView.addJavascriptInterface(new HeightBridge(this, container, webView), "AhmHeightBridge");
        } catch (Exception e) {
            // bridge is optional
        }
        Runnable check = new Runnable() {
            @Override
            public void run() {
                // A round is skipped once the WebView is destroyed or detached, so the delayed
                // rounds do nothing after the ad is gone.
                if (isViewDestroyed(webView) || !webView.isAttachedToWindow()) return;
                try {
                    // The script returns the largest scroll or offset height among body, the root
                    // element and the ad wrapper. Once per page, guarded by a window flag, it also
                    // installs a ResizeObserver that reports the body or root scroll height
                    // through the bridge. evaluateJavascript returns the result as JSON text,
                    // hence the quote stripping before parsing, and applyDynamicHeight treats the
                    // CSS pixel value as dp.
                    webView.evaluateJavascript("(function() {\n  var b = document.body, d = document.documentElement, w = document.getElementById('ahm-ad-wrapper');\n  var h = 0;\n  if (b) h = Math.max(h, b.scrollHeight, b.offsetHeight);\n  if (d) h = Math.max(h, d.scrollHeight, d.offsetHeight);\n  if (w) h = Math.max(h, w.scrollHeight, w.offsetHeight);\n  if (window.ResizeObserver && !window._ahmResizeAttached) {\n    window._ahmResizeAttached = true;\n    var observer = new ResizeObserver(function() {\n      var curH = Math.max(document.body ? document.body.scrollHeight : 0, document.documentElement ? document.documentElement.scrollHeight : 0);\n      if (window.AhmHeightBridge) window.AhmHeightBridge.onHeightChanged(curH);\n    });\n    if (b) observer.observe(b);\n    if (d) observer.observe(d);\n  }\n  return h;\n})();",
                            value -> {
                                if (value != null && !"null".equalsIgnoreCase(value)) {
                                    try {
                                        applyDynamicHeight(container, webView, Float.parseFloat(value.replace("\"", "").trim()));
                                    } catch (Exception e) {
                                        // ignore unparsable heights
                                    }
                                }
                            });
                } catch (Exception e) {
                    // WebView may be gone
                }
            }
        };
        // The check runs now and again 0.8, 2 and 3.5 seconds later, to catch ads whose scripts
        // insert content late.
        check.run();
        postDelayedToMainThread(check, 800L);
        postDelayedToMainThread(check, 2000L);
        postDelayedToMainThread(check, 3500L);
    }

    /**
     * Grows the container, the WebView and the ad slots to the content height (in dp), at least 250dp.
     */
    public static void applyDynamicHeight(@Nullable View container, @Nullable View webView, float heightDp) {
        // Heights of 50 dp or less are ignored, which also covers a 0 from an empty page.
        if (container == null || heightDp <= 50.0f) return;
        Context context = container.getContext();
        if (context == null) return;
        // The height is converted with rounding and never goes below 250 dp. At density 3, 300 dp
        // gives (int)(900 + 0.5) = 900 px, while 200 dp gives 600 px and is raised to the 250 dp
        // floor of 750 px.
        int heightPx = Math.max((int) (heightDp * context.getResources().getDisplayMetrics().density + 0.5f),
                dpToPx(context, 250));
        if (webView != null) {
            ViewGroup.LayoutParams wlp = webView.getLayoutParams();
            // Layout params are replaced only when the height differs or the view is still
            // shorter, which avoids a relayout when nothing changed.
            if (wlp != null && (wlp.height != heightPx || webView.getHeight() < heightPx)) {
                wlp.height = heightPx;
                webView.setLayoutParams(wlp);
            }
            webView.setMinimumHeight(heightPx);
        }
        View childWeb = container.findViewById(2131361886);
        // The child slots keep a WRAP_CONTENT height and take the figure only as a minimum, so
        // they can still grow beyond it.
        if (childWeb != null) {
            childWeb.setMinimumHeight(heightPx);
            ViewGroup.LayoutParams lp = childWeb.getLayoutParams();
            if (lp != null) {
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                childWeb.setLayoutParams(lp);
            }
        }
        View childSlot = container.findViewById(2131362799);
        if (childSlot != null) {
            childSlot.setMinimumHeight(heightPx);
            ViewGroup.LayoutParams lp = childSlot.getLayoutParams();
            if (lp != null) {
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                childSlot.setLayoutParams(lp);
            }
        }
        // The container also wraps its content with the new figure as a floor. A later smaller
        // report lowers that floor again, but never under 250 dp.
        ViewGroup.LayoutParams clp = container.getLayoutParams();
        if (clp != null) {
            clp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            container.setLayoutParams(clp);
        }
        container.setMinimumHeight(heightPx);
        container.requestLayout();
    }

    @Nullable
    public static AhmBannerView ensureActiveBannerView(@Nullable View view) {
        // Accepts the banner view itself or any parent holding it by id. A destroyed instance is
        // replaced in its parent, so callers must use the returned reference rather than one they
        // looked up earlier.
        if (view == null) return null;
        AhmBannerView bannerView = view instanceof AhmBannerView ? (AhmBannerView) view : (AhmBannerView) view.findViewById(2131361893);
        if (bannerView != null && isViewDestroyed(bannerView)) {
            Log.d(TAG, "AhmBannerView was destroyed; self-healing with fresh instance");
            bannerView = replaceViewWithFreshInstance(bannerView, AhmBannerView.class);
        }
        return bannerView;
    }

    @Nullable
    public static AhmNativeAdView ensureActiveNativeAdView(@Nullable View view) {
        // Same self-healing as the banner version, for the native ad view.
        if (view == null) return null;
        AhmNativeAdView nativeAdView = view instanceof AhmNativeAdView ? (AhmNativeAdView) view : (AhmNativeAdView) view.findViewById(2131361894);
        if (nativeAdView != null && isViewDestroyed(nativeAdView)) {
            Log.d(TAG, "AhmNativeAdView was destroyed; self-healing with fresh instance");
            nativeAdView = replaceViewWithFreshInstance(nativeAdView, AhmNativeAdView.class);
        }
        return nativeAdView;
    }

    /**
     * Swaps a destroyed view for a new instance of the same class at the same position, id and layout params.
     */
    private static <T extends View> T replaceViewWithFreshInstance(T view, Class<T> viewClass) {
        if (view == null) return null;
        // The view class needs a constructor that takes only a Context. The new view takes the old
        // one's index, id and layout params, so later findViewById calls find it. Without a
        // parent, or when any step throws, the old destroyed view is returned.
        try {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                int index = parent.indexOfChild(view);
                ViewGroup.LayoutParams lp = view.getLayoutParams();
                int id = view.getId();
                parent.removeViewAt(index);
                T fresh = viewClass.getConstructor(Context.class).newInstance(view.getContext());
                if (id != View.NO_ID) {
                    fresh.setId(id);
                }
                if (lp != null) {
                    parent.addView(fresh, index, lp);
                } else {
                    parent.addView(fresh, index);
                }
                return fresh;
            }
        } catch (Exception e) {
            Log.w(TAG, "Error replacing destroyed view: " + e.getMessage());
        }
        return view;
    }

    /**
     * Reads the SDK view's private "isDestroyed" flag (on the class or its superclass).
     */
    public static boolean isViewDestroyed(@Nullable View view) {
        if (view == null) return false;
        // The flag is looked up on the runtime class and then one level up only. If no such
        // boolean exists or access fails, the view counts as not destroyed, so ordinary views
        // simply report false.
        try {
            Field field = view.getClass().getDeclaredField("isDestroyed");
            field.setAccessible(true);
            return field.getBoolean(view);
        } catch (Exception e) {
            try {
                Field field = view.getClass().getSuperclass().getDeclaredField("isDestroyed");
                field.setAccessible(true);
                return field.getBoolean(view);
            } catch (Exception ex) {
                return false;
            }
        }
    }

    public static boolean hasActiveAdView(@Nullable View container) {
        // A GONE container never counts. Otherwise the checks run in order: a live native view
        // with children, a live banner view with children, a visible legacy WebView showing
        // something other than about:blank, and finally any WebView anywhere in the subtree.
        if (container == null || container.getVisibility() == View.GONE) return false;
        ViewGroup nativeView = container instanceof AhmNativeAdView
                ? (AhmNativeAdView) container : (AhmNativeAdView) container.findViewById(2131361894);
        if (nativeView != null && !isViewDestroyed(nativeView) && nativeView.getChildCount() > 0) {
            return true;
        }
        ViewGroup bannerView = container instanceof AhmBannerView
                ? (AhmBannerView) container : (AhmBannerView) container.findViewById(2131361893);
        if (bannerView != null && !isViewDestroyed(bannerView) && bannerView.getChildCount() > 0) {
            return true;
        }
        WebView legacyWebView = container.findViewById(2131361885);
        if (legacyWebView != null && legacyWebView.getVisibility() == View.VISIBLE && legacyWebView.getUrl() != null
                && !legacyWebView.getUrl().equals("about:blank")) {
            return true;
        }
        return findFirstWebView(container) != null;
    }

    @Nullable
    private static WebView findFirstWebView(@Nullable View view) {
        // Depth-first search with children in index order; the view itself counts if it is a
        // WebView.
        if (view == null) return null;
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                WebView found = findFirstWebView(viewGroup.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Nullable
    public static WebView findWebView(@Nullable View view) {
        // Same depth-first search as findFirstWebView; runDynamicHeightChecks uses it to pick the
        // WebView to measure.
        if (view == null) return null;
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                WebView found = findWebView(viewGroup.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void pauseAllWebViews(View view) {
        if (view == null) return;
        // The search stops at the first WebView on each branch and does not look inside it. An
        // error from one WebView is ignored so the others are still paused.
        if (view instanceof WebView) {
            try {
                ((WebView) view).onPause();
            } catch (Exception e) {
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                pauseAllWebViews(viewGroup.getChildAt(i));
            }
        }
    }

    private static void resumeAllWebViews(View view) {
        if (view == null) return;
        // Same traversal as pauseAllWebViews, calling onResume instead.
        if (view instanceof WebView) {
            try {
                ((WebView) view).onResume();
            } catch (Exception e) {
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                resumeAllWebViews(viewGroup.getChildAt(i));
            }
        }
    }

    public synchronized boolean canShowInterstitial() {
        if (!isAdsEnabled()) {
            return false;
        }
        // Both timestamps count, so one window covers interstitials and direct links together.
        // With the default 10 minutes the window is 600000 ms: an ad shown at T blocks until T +
        // 600000, so a check at T + 540000 returns false. getCappingMinutes reads 0 as 10, so the
        // window cannot be turned off, and timestamps of 0 always pass.
        long currentTime = System.currentTimeMillis();
        long cappingMs = getCappingMinutes() * 60000L;
        long lastShowTime = Math.max(mLastInterstitialTimestamp, mLastDirectLinkTimestamp);
        return (currentTime - lastShowTime) >= cappingMs;
    }

    public synchronized boolean canShowDirectLink() {
        // Direct links obey the same shared window as interstitials.
        return canShowInterstitial();
    }

    public boolean showInterstitial(@NonNull Activity activity, @Nullable AhmAdListener listener) {
        return showInterstitial(activity, false, listener);
    }

    public boolean showInterstitial(@NonNull Activity activity, boolean isGalleryClose, @Nullable AhmAdListener listener) {
        // Each refused case reports onAdFailedToLoad and returns false, so the caller gets a
        // failure from exactly one of the two channels, or both.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            if (listener != null) listener.onAdFailedToLoad("Activity is null or finishing");
            return false;
        }

        if (!isAdsEnabled()) {
            if (listener != null) listener.onAdFailedToLoad("Ads are globally disabled");
            return false;
        }

        // isGalleryClose skips only the capping check; a finishing activity or ads being off still
        // refuse.
        if (!isGalleryClose && !canShowInterstitial()) {
            Log.d(TAG, "Interstitial suppressed due to frequency capping (" + getCappingMinutes() + " mins)");
            if (listener != null) listener.onAdFailedToLoad("Frequency capping active");
            return false;
        }

        try {
            AhmAdSdk sdk = AhmAdSdk.getInstance();
            AhmPlacement placement = sdk.getNextPlacement(AhmAdFormat.INTERSTITIAL);

            // A placement with neither script nor URL is treated like no placement. A runtime one
            // is then built from the interstitial script, the rewarded script or the 320x50 banner
            // code, in that order, and registered as interstitial_runtime. If all three are empty
            // it carries an empty script, and the next sync clears it again.
            if (placement == null || (!placement.hasHtmlScript() && !placement.hasDirectUrl())) {
                String activeInterstitialScript = getActiveInterstitialScript();
                if (activeInterstitialScript.isEmpty()) {
                    activeInterstitialScript = getActiveRewardedScript();
                }
                if (activeInterstitialScript.isEmpty()) {
                    activeInterstitialScript = getActiveBannerCode();
                }

                AhmPlacement.Builder builder = new AhmPlacement.Builder("interstitial_runtime", AhmAdFormat.INTERSTITIAL)
                        .network(resolveActiveAdNetwork())
                        .htmlScript(normalizeHtmlScript(activeInterstitialScript))
                        .timerSeconds(mInterstitialTimerSeconds > 0 ? mInterstitialTimerSeconds : DEFAULT_INTERSTITIAL_TIMER_SECONDS);
                placement = builder.build();
                AhmAdSdk.getInstance().registerPlacement(placement);
            }

            // A return of true means loading started. Showing happens in InterstitialLoadListener
            // once the SDK reports the load, and a later load failure still reaches the listener.
            AhmInterstitialAd interstitialAd = new AhmInterstitialAd(activity);
            interstitialAd.load(placement, new InterstitialLoadListener(activity, interstitialAd, listener));
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Error showing interstitial: " + e.getMessage(), e);
            if (listener != null) listener.onAdFailedToLoad(e.getMessage());
            return false;
        }
    }

    public boolean showRewarded(@NonNull Activity activity, @Nullable AhmRewardListener rewardListener, @Nullable AhmAdListener adListener) {
        // Unlike showInterstitial there is no capping check, and nothing in the rewarded path
        // writes the capping timestamps.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            if (adListener != null) adListener.onAdFailedToLoad("Activity is null or finishing");
            return false;
        }

        if (!isAdsEnabled()) {
            if (adListener != null) adListener.onAdFailedToLoad("Ads are globally disabled");
            return false;
        }

        try {
            AhmAdSdk sdk = AhmAdSdk.getInstance();
            AhmPlacement placement = sdk.getNextPlacement(AhmAdFormat.REWARDED);

            // The runtime fallback tries rewarded, then interstitial, then 320x50 banner code,
            // which is the reverse of the first two steps in showInterstitial.
            if (placement == null || (!placement.hasHtmlScript() && !placement.hasDirectUrl())) {
                String activeRewardedScript = getActiveRewardedScript();
                if (activeRewardedScript.isEmpty()) {
                    activeRewardedScript = getActiveInterstitialScript();
                }
                if (activeRewardedScript.isEmpty()) {
                    activeRewardedScript = getActiveBannerCode();
                }

                AhmPlacement.Builder builder = new AhmPlacement.Builder("rewarded_runtime", AhmAdFormat.REWARDED)
                        .network(resolveActiveAdNetwork())
                        .htmlScript(normalizeHtmlScript(activeRewardedScript))
                        .timerSeconds(mRewardedTimerSeconds > 0 ? mRewardedTimerSeconds : DEFAULT_REWARDED_TIMER_SECONDS);
                placement = builder.build();
                AhmAdSdk.getInstance().registerPlacement(placement);
            }

            final boolean[] hasEarnedReward = {false};
            // Reward events pass through this wrapper before reaching the caller's listener, and a
            // null caller listener is allowed.
            final AhmRewardListener interceptedRewardListener = new AhmRewardListener() {
                @Override
                public void onUserEarnedReward(@NonNull String rewardType, int amount) {
                    hasEarnedReward[0] = true;
                    if (rewardListener != null) rewardListener.onUserEarnedReward(rewardType, amount);
                }

                @Override
                public void onRewardFailed(@NonNull String error) {
                    hasEarnedReward[0] = false;
                    if (rewardListener != null) rewardListener.onRewardFailed(error);
                }
            };

            AhmRewardedAd rewardedAd = new AhmRewardedAd(activity);
            // Every rewarded ad shown through this manager is configured for an amount of 1.
            rewardedAd.setRewardAmount(1);
            rewardedAd.load(placement, new RewardedLoadListener(activity, rewardedAd, interceptedRewardListener, adListener));
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Error showing rewarded ad: " + e.getMessage(), e);
            if (adListener != null) adListener.onAdFailedToLoad(e.getMessage());
            return false;
        }
    }

    public static void collapseView(@NonNull View container) {
        // The container is set to GONE with a height of 0. The width is zeroed only for
        // RecyclerView items, so a collapsed list row takes no space in either direction, and the
        // two child slots found by id are hidden as well.
        if (container == null) return;
        container.setVisibility(View.GONE);
        ViewGroup.LayoutParams lp = container.getLayoutParams();
        if (lp != null) {
            lp.height = 0;
            if (lp instanceof RecyclerView.LayoutParams) {
                ((RecyclerView.LayoutParams) lp).width = 0;
            }
            container.setLayoutParams(lp);
        }
        View childWeb = container.findViewById(2131361886);
        if (childWeb != null) {
            childWeb.setVisibility(View.GONE);
        }
        View childBanner = container.findViewById(2131362797);
        if (childBanner != null) {
            childBanner.setVisibility(View.GONE);
        }
    }

    public static void expandView(@NonNull View container, int minHeightDp) {
        if (container == null) return;
        // Reverses collapseView: visible, opaque, full width and wrapping height.
        container.setVisibility(View.VISIBLE);
        container.setAlpha(1.0f);
        ViewGroup.LayoutParams lp = container.getLayoutParams();
        if (lp != null) {
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            container.setLayoutParams(lp);
        }
        // A value of 0 or below sets no minimum. The banner paths pass -1 and the native paths
        // pass 250.
        if (minHeightDp > 0) {
            container.setMinimumHeight(dpToPx(container.getContext(), minHeightDp));
        }

        View childWeb = container.findViewById(2131361886);
        if (childWeb != null) {
            childWeb.setVisibility(View.VISIBLE);
            childWeb.setAlpha(1.0f);
            ViewGroup.LayoutParams wlp = childWeb.getLayoutParams();
            if (wlp != null) {
                wlp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                childWeb.setLayoutParams(wlp);
            }
            if (minHeightDp > 0) {
                childWeb.setMinimumHeight(dpToPx(container.getContext(), minHeightDp));
            }
        }
        View childBanner = container.findViewById(2131362797);
        if (childBanner != null) {
            childBanner.setVisibility(View.VISIBLE);
            childBanner.setAlpha(1.0f);
            ViewGroup.LayoutParams blp = childBanner.getLayoutParams();
            if (blp != null) {
                blp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                childBanner.setLayoutParams(blp);
            }
        }
        container.requestLayout();
    }

    public static int dpToPx(@Nullable Context context, int dp) {
        // Without a context, a density of 2 is assumed, so 250 dp gives 500 px. Otherwise dp times
        // density is rounded; for example, 250 dp at density 2.625 gives 656.25, which rounds to
        // 656 px.
        if (context == null) return dp * 2;
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public synchronized boolean isAdsEnabled() {
        return mAdsEnabled;
    }

    public synchronized long getLastDirectLinkTimestamp() {
        return mLastDirectLinkTimestamp;
    }

    public synchronized long getLastInterstitialTimestamp() {
        return mLastInterstitialTimestamp;
    }

    public synchronized int getCappingMinutes() {
        // Zero or a negative value reads as 10, so setCappingMinutes(0) does not disable capping.
        return mCappingMinutes > 0 ? mCappingMinutes : 10;
    }

    public synchronized int getBannerAutoRefreshSeconds() {
        return mBannerAutoRefreshSeconds > 0 ? mBannerAutoRefreshSeconds : DEFAULT_BANNER_AUTO_REFRESH_SECONDS;
    }

    public synchronized int getInterstitialTimerSeconds() {
        return mInterstitialTimerSeconds > 0 ? mInterstitialTimerSeconds : DEFAULT_INTERSTITIAL_TIMER_SECONDS;
    }

    public synchronized int getRewardedTimerSeconds() {
        return mRewardedTimerSeconds > 0 ? mRewardedTimerSeconds : DEFAULT_REWARDED_TIMER_SECONDS;
    }

    public synchronized String getNetworkPriority() {
        return mNetworkPriority != null ? mNetworkPriority : "adsterra";
    }

    public synchronized String getAdsterraBannerCode() {
        return mAdsterraBannerCode != null ? mAdsterraBannerCode : "";
    }

    public synchronized String getMonetagZoneCode() {
        return mMonetagZoneCode != null ? mMonetagZoneCode : "";
    }

    public synchronized String getMonetagBannerCode() {
        return mMonetagBannerCode != null ? mMonetagBannerCode : "";
    }

    public synchronized String getMonetagDirectLink() {
        return mMonetagDirectLink != null ? mMonetagDirectLink : "";
    }

    public synchronized String getHilltopadsBannerCode() {
        return mHilltopadsBannerCode != null ? mHilltopadsBannerCode : "";
    }

    public synchronized String getHilltopadsDirectLink() {
        return mHilltopadsDirectLink != null ? mHilltopadsDirectLink : "";
    }

    public synchronized String getInterstitialCode() {
        return mInterstitialCode != null ? mInterstitialCode : "";
    }

    public synchronized String getRewardedCode() {
        return mRewardedCode != null ? mRewardedCode : "";
    }

    public synchronized String getDirectLinkUrl() {
        return mDirectLinkUrl != null ? mDirectLinkUrl : "";
    }

    public synchronized String getAdsterraInterstitialScript() {
        return mAdsterraInterstitialScript != null ? mAdsterraInterstitialScript : "";
    }

    public synchronized String getMonetagInterstitialScript() {
        return mMonetagInterstitialScript != null ? mMonetagInterstitialScript : "";
    }

    public synchronized String getAdsterraRewardedScript() {
        return mAdsterraRewardedScript != null ? mAdsterraRewardedScript : "";
    }

    public synchronized String getHilltopAdsRewardedScript() {
        return mHilltopAdsRewardedScript != null ? mHilltopAdsRewardedScript : "";
    }

    public synchronized String getMonetagRewardedScript() {
        return mMonetagRewardedScript != null ? mMonetagRewardedScript : "";
    }

    public synchronized String getAdsterraBanner320x50Script() {
        return mAdsterraBanner320x50Script != null ? mAdsterraBanner320x50Script : "";
    }

    public synchronized String getAdsterraBanner300x250Script() {
        return mAdsterraBanner300x250Script != null ? mAdsterraBanner300x250Script : "";
    }

    public synchronized String getMonetagBannerScript() {
        return mMonetagBannerScript != null ? mMonetagBannerScript : "";
    }

    public synchronized String getHilltopadsBannerScript() {
        return mHilltopadsBannerScript != null ? mHilltopadsBannerScript : "";
    }

    public synchronized String getHilltopadsInterstitialScript() {
        return mHilltopadsInterstitialScript != null ? mHilltopadsInterstitialScript : "";
    }

    public synchronized String getAAdsBannerCode() {
        return mAAdsBannerCode != null ? mAAdsBannerCode : "";
    }

    public synchronized String getAdsterraDirectLink() {
        return mAdsterraDirectLink != null ? mAdsterraDirectLink : "";
    }

    public synchronized String getAAdsDirectLink() {
        return mAAdsDirectLink != null ? mAAdsDirectLink : "";
    }

    public synchronized String getCustomScriptCode() {
        return mCustomScriptCode != null ? mCustomScriptCode : "";
    }

    public synchronized String getCustomBannerScript() {
        return mCustomBannerScript != null ? mCustomBannerScript : "";
    }

    public synchronized String getCustomRewardedScript() {
        return mCustomRewardedScript != null ? mCustomRewardedScript : "";
    }

    public synchronized String getCustomHeadVerificationTags() {
        return mCustomHeadVerificationTags != null ? mCustomHeadVerificationTags : "";
    }

    public synchronized String getDomainVerificationTags() {
        return mDomainVerificationTags != null ? mDomainVerificationTags : "";
    }

    public synchronized String getActiveBanner300x250Script() {
        // mBanner300x250Code wins outright. Otherwise the priority string, lowercased but not
        // trimmed, orders three candidates: "hilltopads" and "custom" put their own script first,
        // and every other value uses the adsterra-first order. The result is trimmed, and it is
        // empty when nothing is set or ads are off.
        if (!isAdsEnabled()) return "";
        if (mBanner300x250Code != null && !mBanner300x250Code.trim().isEmpty()) return mBanner300x250Code.trim();
        String priority = getNetworkPriority().toLowerCase();
        if ("hilltopads".equals(priority)) {
            if (mHilltopadsBannerScript != null && !mHilltopadsBannerScript.trim().isEmpty()) return mHilltopadsBannerScript.trim();
            if (mAdsterraBanner300x250Script != null && !mAdsterraBanner300x250Script.trim().isEmpty()) return mAdsterraBanner300x250Script.trim();
            if (mCustomBannerScript != null && !mCustomBannerScript.trim().isEmpty()) return mCustomBannerScript.trim();
        } else if ("custom".equals(priority)) {
            if (mCustomBannerScript != null && !mCustomBannerScript.trim().isEmpty()) return mCustomBannerScript.trim();
            if (mAdsterraBanner300x250Script != null && !mAdsterraBanner300x250Script.trim().isEmpty()) return mAdsterraBanner300x250Script.trim();
            if (mHilltopadsBannerScript != null && !mHilltopadsBannerScript.trim().isEmpty()) return mHilltopadsBannerScript.trim();
        } else {
            // Default/adsterra priority and fallback priorities
            if (mAdsterraBanner300x250Script != null && !mAdsterraBanner300x250Script.trim().isEmpty()) return mAdsterraBanner300x250Script.trim();
            if (mHilltopadsBannerScript != null && !mHilltopadsBannerScript.trim().isEmpty()) return mHilltopadsBannerScript.trim();
            if (mCustomBannerScript != null && !mCustomBannerScript.trim().isEmpty()) return mCustomBannerScript.trim();
        }
        return "";
    }

    public synchronized String getActiveBannerCode() {
        // Same pattern for 320x50: the neutral code wins, then each priority walks its own list
        // with its own network first. Under "custom" only six fields are checked, so the
        // hilltopads and a_ads codes are never returned. For example, priority "monetag" with only
        // mAdsterraBannerCode set returns that code after three empty checks.
        if (!isAdsEnabled()) return "";
        if (mBanner320x50Code != null && !mBanner320x50Code.trim().isEmpty()) return mBanner320x50Code.trim();
        String priority = getNetworkPriority().toLowerCase();
        if ("monetag".equals(priority)) {
            if (mMonetagBannerScript != null && !mMonetagBannerScript.trim().isEmpty()) return mMonetagBannerScript.trim();
            if (mMonetagBannerCode != null && !mMonetagBannerCode.trim().isEmpty()) return mMonetagBannerCode.trim();
            if (mAdsterraBanner320x50Script != null && !mAdsterraBanner320x50Script.trim().isEmpty()) return mAdsterraBanner320x50Script.trim();
            if (mAdsterraBannerCode != null && !mAdsterraBannerCode.trim().isEmpty()) return mAdsterraBannerCode.trim();
            if (mHilltopadsBannerScript != null && !mHilltopadsBannerScript.trim().isEmpty()) return mHilltopadsBannerScript.trim();
            if (mHilltopadsBannerCode != null && !mHilltopadsBannerCode.trim().isEmpty()) return mHilltopadsBannerCode.trim();
            if (mAAdsBannerCode != null && !mAAdsBannerCode.trim().isEmpty()) return mAAdsBannerCode.trim();
            if (mCustomBannerScript != null && !mCustomBannerScript.trim().isEmpty()) return mCustomBannerScript.trim();
            if (mCustomScriptCode != null && !mCustomScriptCode.trim().isEmpty()) return mCustomScriptCode.trim();
        } else if ("hilltopads".equals(priority)) {
            if (mHilltopadsBannerScript != null && !mHilltopadsBannerScript.trim().isEmpty()) return mHilltopadsBannerScript.trim();
            if (mHilltopadsBannerCode != null && !mHilltopadsBannerCode.trim().isEmpty()) return mHilltopadsBannerCode.trim();
            if (mAdsterraBanner320x50Script != null && !mAdsterraBanner320x50Script.trim().isEmpty()) return mAdsterraBanner320x50Script.trim();
            if (mAdsterraBannerCode != null && !mAdsterraBannerCode.trim().isEmpty()) return mAdsterraBannerCode.trim();
            if (mMonetagBannerScript != null && !mMonetagBannerScript.trim().isEmpty()) return mMonetagBannerScript.trim();
            if (mMonetagBannerCode != null && !mMonetagBannerCode.trim().isEmpty()) return mMonetagBannerCode.trim();
            if (mAAdsBannerCode != null && !mAAdsBannerCode.trim().isEmpty()) return mAAdsBannerCode.trim();
            if (mCustomBannerScript != null && !mCustomBannerScript.trim().isEmpty()) return mCustomBannerScript.trim();
            if (mCustomScriptCode != null && !mCustomScriptCode.trim().isEmpty()) return mCustomScriptCode.trim();
        } else if ("a_ads".equals(priority)) {
            if (mAAdsBannerCode != null && !mAAdsBannerCode.trim().isEmpty()) return mAAdsBannerCode.trim();
            if (mAdsterraBanner320x50Script != null && !mAdsterraBanner320x50Script.trim().isEmpty()) return mAdsterraBanner320x50Script.trim();
            if (mAdsterraBannerCode != null && !mAdsterraBannerCode.trim().isEmpty()) return mAdsterraBannerCode.trim();
            if (mMonetagBannerScript != null && !mMonetagBannerScript.trim().isEmpty()) return mMonetagBannerScript.trim();
            if (mMonetagBannerCode != null && !mMonetagBannerCode.trim().isEmpty()) return mMonetagBannerCode.trim();
            if (mHilltopadsBannerScript != null && !mHilltopadsBannerScript.trim().isEmpty()) return mHilltopadsBannerScript.trim();
            if (mHilltopadsBannerCode != null && !mHilltopadsBannerCode.trim().isEmpty()) return mHilltopadsBannerCode.trim();
            if (mCustomBannerScript != null && !mCustomBannerScript.trim().isEmpty()) return mCustomBannerScript.trim();
            if (mCustomScriptCode != null && !mCustomScriptCode.trim().isEmpty()) return mCustomScriptCode.trim();
        } else if ("custom".equals(priority)) {
            if (mCustomBannerScript != null && !mCustomBannerScript.trim().isEmpty()) return mCustomBannerScript.trim();
            if (mCustomScriptCode != null && !mCustomScriptCode.trim().isEmpty()) return mCustomScriptCode.trim();
            if (mAdsterraBanner320x50Script != null && !mAdsterraBanner320x50Script.trim().isEmpty()) return mAdsterraBanner320x50Script.trim();
            if (mAdsterraBannerCode != null && !mAdsterraBannerCode.trim().isEmpty()) return mAdsterraBannerCode.trim();
            if (mMonetagBannerScript != null && !mMonetagBannerScript.trim().isEmpty()) return mMonetagBannerScript.trim();
            if (mMonetagBannerCode != null && !mMonetagBannerCode.trim().isEmpty()) return mMonetagBannerCode.trim();
        } else {
            // Default/adsterra priority and fallback priorities
            if (mAdsterraBanner320x50Script != null && !mAdsterraBanner320x50Script.trim().isEmpty()) return mAdsterraBanner320x50Script.trim();
            if (mAdsterraBannerCode != null && !mAdsterraBannerCode.trim().isEmpty()) return mAdsterraBannerCode.trim();
            if (mMonetagBannerScript != null && !mMonetagBannerScript.trim().isEmpty()) return mMonetagBannerScript.trim();
            if (mMonetagBannerCode != null && !mMonetagBannerCode.trim().isEmpty()) return mMonetagBannerCode.trim();
            if (mHilltopadsBannerScript != null && !mHilltopadsBannerScript.trim().isEmpty()) return mHilltopadsBannerScript.trim();
            if (mHilltopadsBannerCode != null && !mHilltopadsBannerCode.trim().isEmpty()) return mHilltopadsBannerCode.trim();
            if (mAAdsBannerCode != null && !mAAdsBannerCode.trim().isEmpty()) return mAAdsBannerCode.trim();
            if (mCustomBannerScript != null && !mCustomBannerScript.trim().isEmpty()) return mCustomBannerScript.trim();
            if (mCustomScriptCode != null && !mCustomScriptCode.trim().isEmpty()) return mCustomScriptCode.trim();
        }
        return "";
    }

    public synchronized String getActiveInterstitialScript() {
        // Only the hilltopads, monetag and adsterra priorities try their own script first; any
        // other value goes straight to the shared order. The neutral mInterstitialCode comes after
        // that first try, so under "adsterra" a filled adsterra script beats it, while under
        // "a_ads" it wins. The custom rewarded script is the last fallback.
        if (!isAdsEnabled()) return "";
        String priority = getNetworkPriority().toLowerCase();
        if ("hilltopads".equals(priority)) {
            if (mHilltopadsInterstitialScript != null && !mHilltopadsInterstitialScript.trim().isEmpty()) return mHilltopadsInterstitialScript.trim();
        }
        if ("monetag".equals(priority)) {
            if (mMonetagInterstitialScript != null && !mMonetagInterstitialScript.trim().isEmpty()) return mMonetagInterstitialScript.trim();
        }
        if ("adsterra".equals(priority)) {
            if (mAdsterraInterstitialScript != null && !mAdsterraInterstitialScript.trim().isEmpty()) return mAdsterraInterstitialScript.trim();
        }
        if (mInterstitialCode != null && !mInterstitialCode.trim().isEmpty()) return mInterstitialCode.trim();
        if (mHilltopadsInterstitialScript != null && !mHilltopadsInterstitialScript.trim().isEmpty()) return mHilltopadsInterstitialScript.trim();
        if (mAdsterraInterstitialScript != null && !mAdsterraInterstitialScript.trim().isEmpty()) return mAdsterraInterstitialScript.trim();
        if (mMonetagInterstitialScript != null && !mMonetagInterstitialScript.trim().isEmpty()) return mMonetagInterstitialScript.trim();
        if (mCustomRewardedScript != null && !mCustomRewardedScript.trim().isEmpty()) return mCustomRewardedScript.trim();
        return "";
    }

    public synchronized String getActiveRewardedScript() {
        // The first non-empty entry of the priority's list is taken. If the pick is still blank
        // after trimming, a shared fallback list is walked. For example, under "monetag" with only
        // mMonetagInterstitialScript set, that script is returned.
        if (!isAdsEnabled()) return "";
        String priority = getNetworkPriority().toLowerCase();
        String activeScript = "";

        if ("monetag".equals(priority)) {
            if (!mMonetagRewardedScript.isEmpty()) activeScript = mMonetagRewardedScript;
            else if (!mMonetagInterstitialScript.isEmpty()) activeScript = mMonetagInterstitialScript;
            else if (!mAdsterraRewardedScript.isEmpty()) activeScript = mAdsterraRewardedScript;
            else if (!mHilltopAdsRewardedScript.isEmpty()) activeScript = mHilltopAdsRewardedScript;
            else if (!mHilltopadsInterstitialScript.isEmpty()) activeScript = mHilltopadsInterstitialScript;
            else activeScript = mCustomRewardedScript;
        } else if ("hilltopads".equals(priority)) {
            if (!mHilltopAdsRewardedScript.isEmpty()) activeScript = mHilltopAdsRewardedScript;
            else if (!mHilltopadsInterstitialScript.isEmpty()) activeScript = mHilltopadsInterstitialScript;
            else if (!mAdsterraRewardedScript.isEmpty()) activeScript = mAdsterraRewardedScript;
            else if (!mMonetagRewardedScript.isEmpty()) activeScript = mMonetagRewardedScript;
            else activeScript = mCustomRewardedScript;
        } else if ("a_ads".equals(priority) || "custom".equals(priority)) {
            if (!mCustomRewardedScript.isEmpty()) activeScript = mCustomRewardedScript;
            else if (!mRewardedCode.isEmpty()) activeScript = mRewardedCode;
            else if (!mHilltopadsInterstitialScript.isEmpty()) activeScript = mHilltopadsInterstitialScript;
            else if (!mAdsterraRewardedScript.isEmpty()) activeScript = mAdsterraRewardedScript;
            else activeScript = "";
        } else {
            // Default priority mapping: Adsterra -> Adsterra Inter -> Monetag -> Hilltopads -> Hilltopads Inter -> Custom
            if (!mAdsterraRewardedScript.isEmpty()) activeScript = mAdsterraRewardedScript;
            else if (!mAdsterraInterstitialScript.isEmpty()) activeScript = mAdsterraInterstitialScript;
            else if (!mMonetagRewardedScript.isEmpty()) activeScript = mMonetagRewardedScript;
            else if (!mHilltopAdsRewardedScript.isEmpty()) activeScript = mHilltopAdsRewardedScript;
            else if (!mHilltopadsInterstitialScript.isEmpty()) activeScript = mHilltopadsInterstitialScript;
            else activeScript = mCustomRewardedScript;
        }

        // This block runs only when the priority list produced nothing usable, including a
        // whitespace-only pick. The order then starts with the neutral rewarded code.
        if (activeScript == null || activeScript.trim().isEmpty()) {
            if (mRewardedCode != null && !mRewardedCode.trim().isEmpty()) activeScript = mRewardedCode.trim();
            else if (mCustomRewardedScript != null && !mCustomRewardedScript.trim().isEmpty()) activeScript = mCustomRewardedScript.trim();
            else if (mHilltopadsInterstitialScript != null && !mHilltopadsInterstitialScript.trim().isEmpty()) activeScript = mHilltopadsInterstitialScript.trim();
            else if (mAdsterraInterstitialScript != null && !mAdsterraInterstitialScript.trim().isEmpty()) activeScript = mAdsterraInterstitialScript.trim();
            else if (mMonetagInterstitialScript != null && !mMonetagInterstitialScript.trim().isEmpty()) activeScript = mMonetagInterstitialScript.trim();
            else if (mInterstitialCode != null && !mInterstitialCode.trim().isEmpty()) activeScript = mInterstitialCode.trim();
        }

        // Plain URLs are served through the direct-link path instead
        if (activeScript != null && isDirectUrl(activeScript)) {
            return "";
        }
        return activeScript != null ? activeScript.trim() : "";
    }

    public synchronized String getActiveDirectLink() {
        // The neutral direct_link_url wins; otherwise the priority's own network comes first. No
        // URL check happens here, so syncPlacementsWithSdk applies isDirectUrl and openDirectLink
        // checks the scheme itself.
        if (!isAdsEnabled()) return "";
        if (mDirectLinkUrl != null && !mDirectLinkUrl.trim().isEmpty()) {
            return mDirectLinkUrl.trim();
        }
        String priority = getNetworkPriority().toLowerCase();
        if ("monetag".equals(priority)) {
            if (mMonetagDirectLink != null && !mMonetagDirectLink.trim().isEmpty()) return mMonetagDirectLink.trim();
            if (mAdsterraDirectLink != null && !mAdsterraDirectLink.trim().isEmpty()) return mAdsterraDirectLink.trim();
            if (mHilltopadsDirectLink != null && !mHilltopadsDirectLink.trim().isEmpty()) return mHilltopadsDirectLink.trim();
            if (mAAdsDirectLink != null && !mAAdsDirectLink.trim().isEmpty()) return mAAdsDirectLink.trim();
        } else if ("hilltopads".equals(priority)) {
            if (mHilltopadsDirectLink != null && !mHilltopadsDirectLink.trim().isEmpty()) return mHilltopadsDirectLink.trim();
            if (mAdsterraDirectLink != null && !mAdsterraDirectLink.trim().isEmpty()) return mAdsterraDirectLink.trim();
            if (mMonetagDirectLink != null && !mMonetagDirectLink.trim().isEmpty()) return mMonetagDirectLink.trim();
            if (mAAdsDirectLink != null && !mAAdsDirectLink.trim().isEmpty()) return mAAdsDirectLink.trim();
        } else if ("a_ads".equals(priority)) {
            if (mAAdsDirectLink != null && !mAAdsDirectLink.trim().isEmpty()) return mAAdsDirectLink.trim();
            if (mAdsterraDirectLink != null && !mAdsterraDirectLink.trim().isEmpty()) return mAdsterraDirectLink.trim();
            if (mMonetagDirectLink != null && !mMonetagDirectLink.trim().isEmpty()) return mMonetagDirectLink.trim();
            if (mHilltopadsDirectLink != null && !mHilltopadsDirectLink.trim().isEmpty()) return mHilltopadsDirectLink.trim();
        } else {
            // Default priority mapping: Adsterra direct link first
            if (mAdsterraDirectLink != null && !mAdsterraDirectLink.trim().isEmpty()) return mAdsterraDirectLink.trim();
            if (mMonetagDirectLink != null && !mMonetagDirectLink.trim().isEmpty()) return mMonetagDirectLink.trim();
            if (mHilltopadsDirectLink != null && !mHilltopadsDirectLink.trim().isEmpty()) return mHilltopadsDirectLink.trim();
            if (mAAdsDirectLink != null && !mAAdsDirectLink.trim().isEmpty()) return mAAdsDirectLink.trim();
        }
        return "";
    }

    public synchronized String getActiveRewardedDirectUrl() {
        // Candidates can include a rewarded script as well as links, and the first non-empty one
        // is taken whatever its form.
        if (!isAdsEnabled()) return "";
        String priority = getNetworkPriority().toLowerCase();
        String activeDirectUrl = "";

        if ("monetag".equals(priority)) {
            if (!mMonetagDirectLink.isEmpty()) activeDirectUrl = mMonetagDirectLink;
            else if (!mMonetagRewardedScript.isEmpty()) activeDirectUrl = mMonetagRewardedScript;
            else if (!mAdsterraDirectLink.isEmpty()) activeDirectUrl = mAdsterraDirectLink;
            else if (!mHilltopadsDirectLink.isEmpty()) activeDirectUrl = mHilltopadsDirectLink;
            else activeDirectUrl = mDirectLinkUrl;
        } else if ("hilltopads".equals(priority)) {
            if (!mHilltopadsDirectLink.isEmpty()) activeDirectUrl = mHilltopadsDirectLink;
            else if (!mHilltopAdsRewardedScript.isEmpty()) activeDirectUrl = mHilltopAdsRewardedScript;
            else if (!mAdsterraDirectLink.isEmpty()) activeDirectUrl = mAdsterraDirectLink;
            else if (!mMonetagDirectLink.isEmpty()) activeDirectUrl = mMonetagDirectLink;
            else activeDirectUrl = mDirectLinkUrl;
        } else if ("a_ads".equals(priority)) {
            if (!mAAdsDirectLink.isEmpty()) activeDirectUrl = mAAdsDirectLink;
            else if (!mAdsterraDirectLink.isEmpty()) activeDirectUrl = mAdsterraDirectLink;
            else activeDirectUrl = mDirectLinkUrl;
        } else {
            // Default priority mapping: Adsterra Direct Link then Adsterra Rewarded Script
            if (!mAdsterraDirectLink.isEmpty()) activeDirectUrl = mAdsterraDirectLink;
            else if (!mAdsterraRewardedScript.isEmpty()) activeDirectUrl = mAdsterraRewardedScript;
            else if (!mMonetagDirectLink.isEmpty()) activeDirectUrl = mMonetagDirectLink;
            else if (!mHilltopadsDirectLink.isEmpty()) activeDirectUrl = mHilltopadsDirectLink;
            else activeDirectUrl = mDirectLinkUrl;
        }

        // The direct_link_url fallback applies only when every candidate was empty. A markup
        // script in an earlier slot therefore leads to an empty result below, even if a later link
        // is set.
        if (activeDirectUrl == null || activeDirectUrl.trim().isEmpty()) {
            if (mDirectLinkUrl != null && !mDirectLinkUrl.trim().isEmpty()) {
                activeDirectUrl = mDirectLinkUrl.trim();
            }
        }

        // Only a bare http(s) URL survives. For example, under "hilltopads" with
        // mHilltopAdsRewardedScript holding script markup and no hilltopads link, the result is
        // empty.
        if (activeDirectUrl != null && isDirectUrl(activeDirectUrl)) {
            return activeDirectUrl.trim();
        }
        return "";
    }

    public synchronized String getActiveNativeScript() {
        if (!isAdsEnabled()) return "";
        // 1. Return a genuine native ad script if one is configured
        String genuineNative = getGenuineNativeScript();
        if (!genuineNative.isEmpty()) {
            return genuineNative;
        }
        // 2. Otherwise, return the 300x250 banner script for the native placement
        return getActiveBanner300x250Script();
    }

    public synchronized String getGenuineNativeScript() {
        // Only "monetag" and "custom" change the order; every other priority, including
        // hilltopads, uses adsterra native, then monetag banner, then custom native. Unlike the
        // rotation list, this lookup does not skip scripts that look like 320x50.
        if (!isAdsEnabled()) return "";
        if (mNativeBannerCode != null && !mNativeBannerCode.trim().isEmpty()) {
            return mNativeBannerCode.trim();
        }
        String priority = getNetworkPriority().toLowerCase();
        if ("monetag".equals(priority)) {
            if (mMonetagBannerScript != null && !mMonetagBannerScript.trim().isEmpty()) return mMonetagBannerScript.trim();
            if (mAdsterraNativeScript != null && !mAdsterraNativeScript.trim().isEmpty()) return mAdsterraNativeScript.trim();
            if (mCustomNativeScript != null && !mCustomNativeScript.trim().isEmpty()) return mCustomNativeScript.trim();
        } else if ("custom".equals(priority)) {
            if (mCustomNativeScript != null && !mCustomNativeScript.trim().isEmpty()) return mCustomNativeScript.trim();
            if (mAdsterraNativeScript != null && !mAdsterraNativeScript.trim().isEmpty()) return mAdsterraNativeScript.trim();
            if (mMonetagBannerScript != null && !mMonetagBannerScript.trim().isEmpty()) return mMonetagBannerScript.trim();
        } else {
            // Default/adsterra priority and fallback priorities
            if (mAdsterraNativeScript != null && !mAdsterraNativeScript.trim().isEmpty()) return mAdsterraNativeScript.trim();
            if (mMonetagBannerScript != null && !mMonetagBannerScript.trim().isEmpty()) return mMonetagBannerScript.trim();
            if (mCustomNativeScript != null && !mCustomNativeScript.trim().isEmpty()) return mCustomNativeScript.trim();
        }
        return "";
    }

    @NonNull
    public synchronized List<String> getEligibleNativePlacements() {
        // Builds the rotation list from genuine native scripts first, then 300x250 candidates,
        // then the hilltopads banner code. Each entry is trimmed, de-duplicated and dropped when
        // is320x50Placement matches. For example, with only the custom native script and the
        // adsterra 300x250 script set under default priority, the list is [custom native, adsterra
        // 300x250].
        List<String> placements = new ArrayList<>();
        if (!isAdsEnabled()) return placements;

        // Genuine native ads in priority order
        addIfEligibleNative(placements, mNativeBannerCode);
        String priority = getNetworkPriority().toLowerCase();
        if ("monetag".equals(priority)) {
            addIfEligibleNative(placements, mMonetagBannerScript);
            addIfEligibleNative(placements, mAdsterraNativeScript);
            addIfEligibleNative(placements, mCustomNativeScript);
        } else if ("custom".equals(priority)) {
            addIfEligibleNative(placements, mCustomNativeScript);
            addIfEligibleNative(placements, mAdsterraNativeScript);
            addIfEligibleNative(placements, mMonetagBannerScript);
        } else {
            // Default priority mapping and other networks
            addIfEligibleNative(placements, mAdsterraNativeScript);
            addIfEligibleNative(placements, mMonetagBannerScript);
            addIfEligibleNative(placements, mCustomNativeScript);
        }

        // Then the 300x250 banners
        addIfEligibleNative(placements, mBanner300x250Code);

        if ("hilltopads".equals(priority)) {
            addIfEligibleNative(placements, mHilltopadsBannerScript);
            addIfEligibleNative(placements, mAdsterraBanner300x250Script);
            addIfEligibleNative(placements, mCustomBannerScript);
        } else if ("custom".equals(priority)) {
            addIfEligibleNative(placements, mCustomBannerScript);
            addIfEligibleNative(placements, mAdsterraBanner300x250Script);
            addIfEligibleNative(placements, mHilltopadsBannerScript);
        } else {
            addIfEligibleNative(placements, mAdsterraBanner300x250Script);
            addIfEligibleNative(placements, mHilltopadsBannerScript);
            addIfEligibleNative(placements, mCustomBannerScript);
        }

        // HilltopAds banner code last
        addIfEligibleNative(placements, mHilltopadsBannerCode);

        return placements;
    }

    private void addIfEligibleNative(@NonNull List<String> placements, @Nullable String script) {
        if (script != null) {
            String trimmed = script.trim();
            // contains compares trimmed text, so the same script stored in two fields is added
            // once, at its first position.
            if (!trimmed.isEmpty() && !placements.contains(trimmed) && !is320x50Placement(trimmed)) {
                placements.add(trimmed);
            }
        }
    }

    /**
     * Evaluates whether the given ad placement/script references or targets 320x50 resolution.
     * If true, should skip it for Native or Persistent Banner positions.
     */
    public synchronized boolean is320x50Placement(@Nullable String placementOrScript) {
        if (placementOrScript == null || placementOrScript.trim().isEmpty()) {
            return false;
        }
        // An exact match against the configured 320x50 scripts catches them even when their text
        // carries no size hint.
        String trimmed = placementOrScript.trim();

        // Match direct equality with known 320x50 configuration scripts
        if (mBanner320x50Code != null && !mBanner320x50Code.trim().isEmpty() && trimmed.equals(mBanner320x50Code.trim())) {
            return true;
        }
        if (mAdsterraBanner320x50Script != null && !mAdsterraBanner320x50Script.trim().isEmpty() && trimmed.equals(mAdsterraBanner320x50Script.trim())) {
            return true;
        }

        // Parse source code for 320x50 identifiers
        return is320x50(trimmed);
    }

    /**
     * Heuristic check of a script's text for 320x50 sizing hints.
     */
    public static boolean is320x50(@Nullable String script) {
        if (script == null) return false;
        // The text is lowercased once and searched for size hints. The third test is loose: "320",
        // "50" and "banner" anywhere in the text are enough, whatever they belong to.
        String lower = script.toLowerCase();
        return lower.contains("320x50") || lower.contains("320*50")
                || (lower.contains("320") && lower.contains("50") && lower.contains("banner"))
                || (lower.contains("width: 320px") && lower.contains("height: 50px"))
                || (lower.contains("width:320px") && lower.contains("height:50px"))
                || (lower.contains("width=\"320\"") && lower.contains("height=\"50\""));
    }

    /**
     * True for a bare http(s) URL that carries no HTML markup.
     */
    public static boolean isDirectUrl(@Nullable String value) {
        if (value == null) return false;
        String trimmed = value.trim();
        return (trimmed.startsWith("http://") || trimmed.startsWith("https://")) && !trimmed.contains("<script")
                && !trimmed.contains("<iframe") && !trimmed.contains("<div") && !trimmed.contains("</");
    }

    @NonNull
    public synchronized String getNextRotatingNativeScript() {
        // An empty list falls back to getActiveNativeScript, which may itself be empty.
        List<String> placements = getEligibleNativePlacements();
        if (placements.isEmpty()) {
            return getActiveNativeScript();
        }
        // getAndIncrement advances on every call, so successive loads cycle through the list.
        // Math.abs of the remainder keeps the index valid after the counter wraps past
        // Integer.MAX_VALUE; for example, -7 % 3 = -1 gives index 1.
        int index = Math.abs(mNativeRotationIndex.getAndIncrement() % placements.size());
        return placements.get(index);
    }

    /**
     * Picks an eligible native script by list position, offset by the current rotation index.
     */
    @NonNull
    public synchronized String getRotatingNativeScriptForPosition(int position) {
        List<String> placements = getEligibleNativePlacements();
        if (placements.isEmpty()) {
            return getActiveNativeScript();
        }
        // Reads without advancing, so a position maps to the same script until a rotation call
        // moves the offset. For example, position 5 with an offset of 2 over four scripts gives (5
        // + 2) % 4 = 3.
        int index = Math.abs((position + mNativeRotationIndex.get()) % placements.size());
        return placements.get(index);
    }

    public synchronized AhmAdNetwork resolveActiveAdNetwork() {
        // The comparison ignores case but not spacing, so an unrecognized value such as " monetag"
        // or "hilltop" maps to ADSTERRA.
        String priority = getNetworkPriority().toLowerCase();
        if ("monetag".equals(priority)) return AhmAdNetwork.MONETAG;
        if ("hilltopads".equals(priority)) return AhmAdNetwork.HILLTOPADS;
        if ("a_ads".equals(priority)) return AhmAdNetwork.A_ADS;
        if ("custom".equals(priority)) return AhmAdNetwork.CUSTOM_SCRIPT;
        return AhmAdNetwork.ADSTERRA;
    }

    public synchronized String getDefaultBannerPlaceholderHtml() {
        // Used as the banner_default HTML when no banner code resolves, so that placement always
        // has something to render.
        return "<div style=\"width:100%;height:100%;min-height:50px;background:linear-gradient(135deg,#0d1117,#161b22);border-radius:12px;border:1px solid rgba(255,255,255,0.08);display:flex;align-items:center;justify-content:center;font-family:sans-serif;color:#8b949e;font-size:12px;letter-spacing:0.5px;\"><span style=\"background:rgba(255,255,255,0.06);padding:4px 10px;border-radius:6px;border:1px solid rgba(255,255,255,0.1);font-weight:600;color:#c9d1d9;\">Sponsored Ad</span></div>";
    }

    public synchronized String getDefaultRewardedPlaceholderHtml() {
        // Last resort for rewarded_default when no script, URL or banner code exists, so a
        // rewarded placement is always registered while ads are on.
        return "<div style=\"width:100%;height:100%;background:linear-gradient(135deg,#090d16,#101726);display:flex;flex-direction:column;align-items:center;justify-content:center;font-family:sans-serif;color:#ffffff;text-align:center;padding:20px;\"><div style=\"font-size:20px;font-weight:bold;margin-bottom:8px;\">Sponsored Reward Video</div><div style=\"font-size:14px;color:#94a3b8;max-width:300px;\">Thank you for supporting our community! Complete the timer to claim your reward.</div></div>";
    }

    public synchronized void setAdsEnabled(boolean enabled) {
        // Turning ads off rebuilds the SDK list to empty at once; turning them on registers
        // everything again from the current fields.
        mAdsEnabled = enabled;
        AdFlags.adsEnabled = mAdsEnabled;
        if (mPrefs != null) {
            mPrefs.edit().putBoolean(KEY_ADS_ENABLED, enabled).apply();
        }
        syncPlacementsWithSdk();
    }

    public synchronized void setAdsterraBannerCode(@Nullable String code) {
        // Persisted and then synced, so banner_default picks up the new code immediately unless a
        // neutral 320x50 code overrides it.
        mAdsterraBannerCode = code != null ? code : "";
        if (mPrefs != null) {
            mPrefs.edit().putString(KEY_ADSTERRA_BANNER_CODE, mAdsterraBannerCode).apply();
        }
        syncPlacementsWithSdk();
    }

    public synchronized void setAdsterraDirectLink(@Nullable String link) {
        mAdsterraDirectLink = link != null ? link : "";
        if (mPrefs != null) {
            mPrefs.edit().putString(KEY_ADSTERRA_DIRECT_LINK, mAdsterraDirectLink).apply();
        }
        syncPlacementsWithSdk();
    }

    public synchronized void setBanner320x50Code(@Nullable String code) {
        // Kept in memory only, with no preference write and no resync. getActiveBannerCode and the
        // banner loads see the value at once, but registered SDK placements change only at the
        // next sync.
        mBanner320x50Code = code != null ? code : "";
    }

    public synchronized void setBanner300x250Code(@Nullable String code) {
        mBanner300x250Code = code != null ? code : "";
    }

    public synchronized void setMonetagZoneCode(@Nullable String code) {
        // Persisted but not synced; none of the resolvers here read the zone code.
        mMonetagZoneCode = code != null ? code : "";
        if (mPrefs != null) {
            mPrefs.edit().putString(KEY_MONETAG_ZONE_CODE, mMonetagZoneCode).apply();
        }
    }

    public synchronized void setMonetagBannerCode(@Nullable String code) {
        mMonetagBannerCode = code != null ? code : "";
        if (mPrefs != null) {
            mPrefs.edit().putString(KEY_MONETAG_BANNER_CODE, mMonetagBannerCode).apply();
        }
        syncPlacementsWithSdk();
    }

    public synchronized void setMonetagDirectLink(@Nullable String link) {
        mMonetagDirectLink = link != null ? link : "";
        if (mPrefs != null) {
            mPrefs.edit().putString(KEY_MONETAG_DIRECT_LINK, mMonetagDirectLink).apply();
        }
        syncPlacementsWithSdk();
    }

    public synchronized void setMonetagRewardedScript(@Nullable String script) {
        mMonetagRewardedScript = script != null ? script : "";
        if (mPrefs != null) {
            mPrefs.edit().putString(KEY_MONETAG_REWARDED_SCRIPT, mMonetagRewardedScript).apply();
        }
        syncPlacementsWithSdk();
    }

    public synchronized void setAdsterraRewardedScript(@Nullable String script) {
        mAdsterraRewardedScript = script != null ? script : "";
        if (mPrefs != null) {
            mPrefs.edit().putString(KEY_ADSTERRA_REWARDED_SCRIPT, mAdsterraRewardedScript).apply();
        }
        syncPlacementsWithSdk();
    }

    public synchronized void setHilltopAdsRewardedScript(@Nullable String script) {
        mHilltopAdsRewardedScript = script != null ? script : "";
        if (mPrefs != null) {
            mPrefs.edit().putString(KEY_HILLTOPADS_REWARDED_SCRIPT, mHilltopAdsRewardedScript).apply();
        }
        syncPlacementsWithSdk();
    }

    public synchronized void setNetworkPriority(@Nullable String priority) {
        // Stored as given. The resolvers lowercase it without trimming, so surrounding spaces
        // select the default order.
        mNetworkPriority = priority != null ? priority : "adsterra";
        if (mPrefs != null) {
            mPrefs.edit().putString(KEY_AD_NETWORK_PRIORITY, mNetworkPriority).apply();
        }
        syncPlacementsWithSdk();
    }

    public synchronized void setCappingMinutes(int minutes) {
        // A negative value becomes 10. A value of 0 is stored, but getCappingMinutes reads it as
        // 10 as well.
        mCappingMinutes = minutes < 0 ? 10 : minutes;
        if (mPrefs != null) {
            mPrefs.edit().putInt(KEY_AD_INTERSTITIAL_CAPPING_MINUTES, mCappingMinutes).apply();
        }
    }

    public synchronized void setBannerAutoRefreshSeconds(int seconds) {
        // This and the two timer setters below persist without syncing. Registered placements and
        // the SDK config keep the old value until the next syncPlacementsWithSdk or init, and a
        // running native refresh task keeps the delay it was created with.
        mBannerAutoRefreshSeconds = seconds <= 0 ? DEFAULT_BANNER_AUTO_REFRESH_SECONDS : seconds;
        if (mPrefs != null) {
            mPrefs.edit().putInt(KEY_BANNER_AUTO_REFRESH_SECONDS, mBannerAutoRefreshSeconds).apply();
        }
    }

    public synchronized void setInterstitialTimerSeconds(int seconds) {
        mInterstitialTimerSeconds = seconds <= 0 ? DEFAULT_INTERSTITIAL_TIMER_SECONDS : seconds;
        if (mPrefs != null) {
            mPrefs.edit().putInt(KEY_INTERSTITIAL_TIMER_SECONDS, mInterstitialTimerSeconds).apply();
        }
    }

    public synchronized void setRewardedTimerSeconds(int seconds) {
        mRewardedTimerSeconds = seconds <= 0 ? DEFAULT_REWARDED_TIMER_SECONDS : seconds;
        if (mPrefs != null) {
            mPrefs.edit().putInt(KEY_REWARDED_TIMER_SECONDS, mRewardedTimerSeconds).apply();
        }
    }

    public synchronized void setLastDirectLinkTimestamp(long timestamp) {
        // Written with the current time by showLoadedAd and by openDirectLink after a successful
        // open; canShowInterstitial compares against the later of the two timestamps.
        mLastDirectLinkTimestamp = timestamp;
        if (mPrefs != null) {
            mPrefs.edit().putLong(KEY_LAST_DIRECT_LINK_TIMESTAMP, timestamp).apply();
        }
    }

    public synchronized void setLastInterstitialTimestamp(long timestamp) {
        mLastInterstitialTimestamp = timestamp;
        if (mPrefs != null) {
            mPrefs.edit().putLong(KEY_LAST_INTERSTITIAL_TIMESTAMP, timestamp).apply();
        }
    }

    public String wrapAdHtmlSnippet(@NonNull String script) {
        // Wraps a raw snippet in a full page with a device-width viewport, zoom disabled, zero
        // margins, a transparent background and automatic height. The page height then follows the
        // ad, so the height checks measure the ad rather than the WebView. The snippet is inserted
        // as it is, without normalizeHtmlScript.
        return "<!DOCTYPE html>\n" +
                "<html>\n" +
                "<head>\n" +
                "  <meta charset=\"UTF-8\">\n" +
                "  <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no\">\n" +
                "  <style>\n" +
                "    * { box-sizing: border-box; }\n" +
                "    html, body {\n" +
                "      margin: 0;\n" +
                "      padding: 0;\n" +
                "      background-color: transparent;\n" +
                "      width: 100%;\n" +
                "      height: auto;\n" +
                "      overflow-x: hidden;\n" +
                "      overflow-y: visible;\n" +
                "    }\n" +
                "  </style>\n" +
                "</head>\n" +
                "<body>\n" +
                script + "\n" +
                "</body>\n" +
                "</html>";
    }

    private static void notifyConfigFetched(@Nullable OnConfigFetchListener listener, boolean success) {
        if (listener != null) {
            listener.onConfigFetched(success);
        }
    }

    private void postToMainThread(@Nullable Runnable r) {
        if (r == null) return;
        try {
            // The Handler is created on first use if init never ran.
            if (mMainHandler == null && Looper.getMainLooper() != null) {
                mMainHandler = new Handler(Looper.getMainLooper());
            }
            if (mMainHandler != null) {
                mMainHandler.post(r);
            } else {
                // With no Handler, or when posting throws, the runnable runs on the calling thread
                // instead, which may be a background thread.
                r.run();
            }
        } catch (Throwable t) {
            r.run();
        }
    }

    private void postDelayedToMainThread(@Nullable Runnable r, long delayMillis) {
        if (r == null) return;
        try {
            // Same fallbacks as postToMainThread, but a fallback run happens at once and ignores
            // the delay.
            if (mMainHandler == null && Looper.getMainLooper() != null) {
                mMainHandler = new Handler(Looper.getMainLooper());
            }
            if (mMainHandler != null) {
                mMainHandler.postDelayed(r, delayMillis);
            } else {
                r.run();
            }
        } catch (Throwable t) {
            r.run();
        }
    }

    private static class HeightBridge {
        /**
         * Registered for page JavaScript under the name AhmHeightBridge. Interface methods are
         * called on a WebView background thread, so view changes are handed to the main thread
         * instead of being made here.
         */
        private final AhmAdManager mAdManager;
        private final View mContainer;
        private final WebView mWebView;
        /**
         * Starts at 50 dp, the same value at or below which applyDynamicHeight ignores heights.
         */
        private float mLastHeightDp = 50.0f;

        public HeightBridge(AhmAdManager manager, View container, WebView webView) {
            this.mAdManager = manager;
            this.mContainer = container;
            this.mWebView = webView;
        }

        @JavascriptInterface
        public void onHeightChanged(float heightDp) {
            // Changes of 0.5 dp or less are dropped, so small ResizeObserver reports do not each
            // trigger a relayout; for example, 300.3 after 300.0 is ignored, while 301 is passed
            // on.
            if (Math.abs(heightDp - mLastHeightDp) > 0.5f) {
                mLastHeightDp = heightDp;
                // Both views are kept as strong references for as long as the page holds the
                // bridge.
                mAdManager.postToMainThread(new HeightChangeTask(mContainer, mWebView, heightDp));
            }
        }
    }

    class NativeRefreshTask implements Runnable {
        private final View container;
        private final int secs;
        private final long delayMillis;

        NativeRefreshTask(View container, int secs, long delayMillis) {
            this.container = container;
            this.secs = secs;
            this.delayMillis = delayMillis;
        }

        @Override
        public void run() {
            // The task removes itself before the checks, so a detached or hidden container leaves
            // no stale entry. Returning here ends the chain until resumeNativeAd or the attach
            // listener schedules a new task.
            mNativeRefreshRunnables.remove(container);
            // The delay and interval fields are fixed at construction; secs is used only in the
            // log line, and delayMillis drives rescheduling.
            if (container == null || !container.isAttachedToWindow() || !container.isShown() || !isAdsEnabled()) return;
            Log.d(TAG, "Refreshing native ad (" + secs + "s interval)");
            // A visible ad is dimmed to 0.3 over 150 ms, reloaded (a null script picks the next one
            // from the rotation) and faded back in; an absent or hidden one reloads without the fade.
            AhmNativeAdView current = (AhmNativeAdView) (container instanceof AhmNativeAdView ? container : container.findViewById(R.id.native_ad_view));
            if (current != null && current.getVisibility() == View.VISIBLE) {
                current.animate().alpha(0.3F).setDuration(150L).withEndAction(new AdLoadedEventTask(this, container, null, current, 1)).start();
            } else {
                executeNativePlacementWithFallback(container, null, 0, new NativeHeightListener(container));
            }
            // The task re-registers after the reload starts, so pause, detach or destroy can still
            // cancel the next run.
            mNativeRefreshRunnables.put(container, this);
            postDelayedToMainThread(this, delayMillis);
        }

        void refreshNativeAd(View container, String script, AhmNativeAdView nativeAdView) {
            // Restarts the full native chain at attempt 0 with the given script; a null script
            // makes the chain take the next rotation entry.
            executeNativePlacementWithFallback(container, script, 0, new NativeFadeInListener(nativeAdView, container));
        }
    }

    /**
     * Ends a rotation refresh that began by dimming the visible ad: fades it back in over 250 ms and
     * rechecks the height, or restores full opacity at once when the load fails.
     */
    private class NativeFadeInListener implements AhmAdListener {
        private final AhmNativeAdView nativeAdView;
        private final View container;

        NativeFadeInListener(AhmNativeAdView nativeAdView, View container) {
            this.nativeAdView = nativeAdView;
            this.container = container;
        }

        @Override
        public void onAdLoaded() {
            nativeAdView.animate().alpha(1.0F).setDuration(250L).start();
            scheduleDynamicHeightChecks(container);
        }

        @Override
        public void onAdFailedToLoad(@NonNull String reason) {
            nativeAdView.setAlpha(1.0F);
        }
    }

    /** After a refresh without the fade, only the height checks are rescheduled. */
    private class NativeHeightListener implements AhmAdListener {
        private final View container;

        NativeHeightListener(View container) {
            this.container = container;
        }

        @Override
        public void onAdLoaded() {
            scheduleDynamicHeightChecks(container);
        }
    }

    /**
     * Shows the interstitial as soon as it loads, then forwards every event to the caller's
     * listener. Every callback is moved onto the activity's UI thread first.
     */
    class InterstitialLoadListener implements AhmAdListener {
        private final Activity activity;
        private final AhmInterstitialAd interstitialAd;
        private final AhmAdListener originalListener;

        InterstitialLoadListener(Activity activity, AhmInterstitialAd interstitialAd, AhmAdListener originalListener) {
            this.activity = activity;
            this.interstitialAd = interstitialAd;
            this.originalListener = originalListener;
        }

        @Override
        public void onAdLoaded() {
            activity.runOnUiThread(new AdLoadedEventTask(this, activity, interstitialAd, originalListener));
        }

        @Override
        public void onAdFailedToLoad(@NonNull String errorMessage) {
            Log.w(TAG, "Interstitial failed to load: " + errorMessage);
            activity.runOnUiThread(new AdFailedEventTask(originalListener, errorMessage, 1));
        }

        @Override
        public void onAdShown() {
            activity.runOnUiThread(new AdListenerEventTask(originalListener, 4));
        }

        @Override
        public void onAdClicked() {
            activity.runOnUiThread(new AdListenerEventTask(originalListener, 5));
        }

        @Override
        public void onAdClosed() {
            activity.runOnUiThread(new AdListenerEventTask(originalListener, 3));
        }

        /**
         * Shows only while the activity is neither finishing nor destroyed; otherwise, or if show()
         * throws, the listener gets onAdFailedToLoad instead.
         */
        void showLoadedAd(Activity activity, AhmInterstitialAd interstitialAd, AhmAdListener listener) {
            try {
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    // One shown interstitial starts both caps. Both timestamps are set before
                    // show(), so a load that never shows does not start them.
                    setLastInterstitialTimestamp(System.currentTimeMillis());
                    setLastDirectLinkTimestamp(System.currentTimeMillis());
                    interstitialAd.show();
                    if (listener != null) {
                        // The caller's onAdLoaded fires only after show() returns without
                        // throwing, so it marks a shown ad, not just a loaded one.
                        listener.onAdLoaded();
                    }
                    return;
                }
                if (listener != null) {
                    listener.onAdFailedToLoad("Activity destroyed before show");
                }
            } catch (Exception e) {
                Log.e(TAG, "Error showing loaded interstitial ad: " + e.getMessage(), e);
                if (listener != null) {
                    listener.onAdFailedToLoad(e.getMessage());
                }
            }
        }
    }

    /**
     * Shows the rewarded ad as soon as it loads, with the intercepting reward listener, then
     * forwards ad events to the caller. Every callback is moved onto the activity's UI thread first.
     */
    private class RewardedLoadListener implements AhmAdListener {
        private final Activity activity;
        private final AhmRewardedAd rewardedAd;
        private final AhmRewardListener interceptedRewardListener;
        private final AhmAdListener originalListener;

        RewardedLoadListener(Activity activity, AhmRewardedAd rewardedAd, AhmRewardListener interceptedRewardListener, AhmAdListener originalListener) {
            this.activity = activity;
            this.rewardedAd = rewardedAd;
            this.interceptedRewardListener = interceptedRewardListener;
            this.originalListener = originalListener;
        }

        @Override
        public void onAdLoaded() {
            activity.runOnUiThread(new AdLoadedEventTask(activity, rewardedAd, interceptedRewardListener, originalListener, 0));
        }

        @Override
        public void onAdFailedToLoad(@NonNull String errorMessage) {
            Log.w(TAG, "Rewarded ad failed to load: " + errorMessage);
            activity.runOnUiThread(new AdFailedEventTask(originalListener, errorMessage, 0));
        }

        @Override
        public void onAdShown() {
            activity.runOnUiThread(new AdListenerEventTask(originalListener, 1));
        }

        @Override
        public void onAdClicked() {
            activity.runOnUiThread(new AdListenerEventTask(originalListener, 0));
        }

        @Override
        public void onAdClosed() {
            activity.runOnUiThread(new AdListenerEventTask(originalListener, 2));
        }
    }

    /**
     * Shows a loaded rewarded ad only while the activity is neither finishing nor destroyed;
     * otherwise, or if show() throws, adListener gets onAdFailedToLoad instead.
     */
    static void showLoadedRewardedAd(Activity activity, AhmRewardedAd rewardedAd, AhmRewardListener rewardListener, AhmAdListener adListener) {
        // Static, so it depends only on its arguments. Unlike showLoadedAd, it records no capping
        // timestamps.
        try {
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                rewardedAd.show(rewardListener);
                if (adListener != null) {
                    adListener.onAdLoaded();
                }
                return;
            }
            if (adListener != null) {
                adListener.onAdFailedToLoad("Activity destroyed before show");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error showing loaded rewarded ad: " + e.getMessage(), e);
            if (adListener != null) {
                adListener.onAdFailedToLoad(e.getMessage());
            }
        }
    }

    public boolean openDirectLink(@Nullable Activity activity, @Nullable String url, boolean isCtaButtonTrigger) {
        // A finishing activity or ads being off refuse before any URL work is done.
        if (activity == null || activity.isFinishing()) return false;
        if (!isAdsEnabled()) return false;

        String finalUrl = (url != null && !url.trim().isEmpty()) ? url.trim() : getActiveDirectLink();
        if (finalUrl.isEmpty() || (!finalUrl.startsWith("http://") && !finalUrl.startsWith("https://"))) {
            return false;
        }

        // isCtaButtonTrigger skips the shared capping window; every other guard still applies.
        if (!isCtaButtonTrigger && !canShowDirectLink()) {
            Log.d(TAG, "Direct link suppressed due to frequency capping.");
            return false;
        }

        try {
            // The timestamp is written only after an open succeeds, so a failed launch does not
            // start the cap.
            AhmDirectLink.open(activity, finalUrl);
            setLastDirectLinkTimestamp(System.currentTimeMillis());
            return true;
        } catch (Exception e) {
            try {
                // If the SDK's open throws, a plain ACTION_VIEW intent is tried.
                // FLAG_ACTIVITY_NEW_TASK lets the handling app start in its own task.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(finalUrl));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
                setLastDirectLinkTimestamp(System.currentTimeMillis());
                return true;
            } catch (Exception ex) {
                Log.w(TAG, "Failed launching direct link: " + ex.getMessage());
                return false;
            }
        }
    }

    @NonNull
    public static String normalizeHtmlScript(@Nullable String html) {
        // Converts any stored form into markup an ad page can run. Null and blank input both give
        // an empty string.
        if (html == null) return "";
        String trimmed = html.trim();
        if (trimmed.isEmpty()) return "";
        // A bare http(s) URL becomes a full-size, borderless iframe.
        if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) {
            return "<iframe src=\"" + trimmed + "\" style=\"width:100%;height:100%;border:0;\" allowfullscreen></iframe>";
        }
        // Protocol-relative src and href attributes, in single or double quotes, are given an
        // https scheme.
        String cleaned = trimmed.replaceAll("src\\s*=\\s*['\"]//", "src=\"https://")
                .replaceAll("href\\s*=\\s*['\"]//", "href=\"https://");
        // Text that itself starts with "//" is treated as a script address and loaded through a
        // script tag with an https: prefix.
        if (cleaned.startsWith("//")) {
            return "<script type=\"text/javascript\" src=\"https:" + cleaned + "\"></script>";
        }
        String lower = cleaned.toLowerCase();
        // Markup containing a script, iframe or div tag passes through unchanged. Anything else is
        // assumed to be plain JavaScript and is wrapped in a script tag.
        if (lower.contains("<script") || lower.contains("<iframe") || lower.contains("<div")) {
            return cleaned;
        }
        return "<script type=\"text/javascript\">\n" + cleaned + "\n</script>";
    }
}
