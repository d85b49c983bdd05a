/*
 * Puts one loaded-ad action into a single Runnable, and the selector picks the job: 0 calls
 * AhmAdManager's static rewarded-ad display, 1 has the owning NativeRefreshTask reload its native
 * ad, and any other value has the owning InterstitialLoadListener show its ad. Each constructor
 * packs its arguments into the untyped slots a to d in a fixed order that run() casts back, so a
 * constructor and its branch must change together.
 */
package com.solvavo.solvavo.ads;

import android.app.Activity;
import android.view.View;

import com.ralrovik.adsdk.listener.AhmAdListener;
import com.ralrovik.adsdk.listener.AhmRewardListener;
import com.ralrovik.adsdk.ui.AhmInterstitialAd;
import com.ralrovik.adsdk.ui.AhmNativeAdView;
import com.ralrovik.adsdk.ui.AhmRewardedAd;

/**
 * What AhmAdManager does once an ad has loaded, run on the UI thread: show a rewarded ad
 * (selector 0), reload a dimmed native ad (selector 1), or show an interstitial.
 */
final class AdLoadedEventTask implements Runnable {
    private final int selector;
    private final Object owner;
    private final Object a;
    private final Object b;
    private final Object c;
    private final Object d;

    /**
     * The owner stays null here because the rewarded branch calls a static method; the ad listener
     * goes into slot d.
     */
    AdLoadedEventTask(Activity activity, AhmRewardedAd ad, AhmRewardListener rewardListener, AhmAdListener listener, int selector) {
        this(selector, null, activity, ad, rewardListener, listener);
    }

    AdLoadedEventTask(AhmAdManager.InterstitialLoadListener owner, Activity activity, AhmInterstitialAd ad, AhmAdListener listener) {
        // A fixed 2 sends run() to the default branch.
        this(2, owner, activity, ad, listener, null);
    }

    AdLoadedEventTask(AhmAdManager.NativeRefreshTask owner, View container, String script, AhmNativeAdView nativeAdView, int selector) {
        this(selector, owner, container, script, nativeAdView, null);
    }

    /**
     * Slot meaning depends on the selector; run() casts each slot back to the type its constructor
     * stored.
     */
    private AdLoadedEventTask(int selector, Object owner, Object a, Object b, Object c, Object d) {
        this.selector = selector;
        this.owner = owner;
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
    }

    @Override
    public void run() {
        switch (selector) {
            case 0:
                AhmAdManager.showLoadedRewardedAd((Activity) a, (AhmRewardedAd) b, (AhmRewardListener) c, (AhmAdListener) d);
                break;
            case 1:
                ((AhmAdManager.NativeRefreshTask) owner).refreshNativeAd((View) a, (String) b, (AhmNativeAdView) c);
                break;
            default:
                ((AhmAdManager.InterstitialLoadListener) owner).showLoadedAd((Activity) a, (AhmInterstitialAd) b, (AhmAdListener) c);
                break;
        }
    }
}
