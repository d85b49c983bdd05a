/*
 * Exercises the ad manager and the ad SDK it configures, under Robolectric. Each test starts from
 * reset singletons and a resumed activity. The test drives ad pages by hand through the recording
 * WebView shadow, whose finish and fail calls deliver the page-finished and main-frame-error
 * callbacks a real WebView would send. Refresh timers, reward countdowns and fades advance when
 * the test idles the main looper. Some tests fetch the remote config from the stub server behind a
 * signed-in session; the rest feed settings through updateConfigFromJson or the SDK's shared
 * preferences. The Events listener turns each callback into a string, so tests assert exact order
 * and content.
 */
package com.solvavo.solvavo.ads;

import static com.solvavo.solvavo.AppTestSupport.server;
import static com.solvavo.solvavo.AppTestSupport.signIn;
import static com.solvavo.solvavo.AppTestSupport.waitFor;
import static com.solvavo.solvavo.ads.RecordingWebViewShadow.fail;
import static com.solvavo.solvavo.ads.RecordingWebViewShadow.finish;
import static com.solvavo.solvavo.ads.RecordingWebViewShadow.last;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.ralrovik.adsdk.AhmAdFormat;
import com.ralrovik.adsdk.AhmAdNetwork;
import com.ralrovik.adsdk.AhmAdSdk;
import com.ralrovik.adsdk.AhmPlacement;
import com.ralrovik.adsdk.engine.AhmWebEngine;
import com.ralrovik.adsdk.listener.AhmAdListener;
import com.ralrovik.adsdk.listener.AhmRewardListener;
import com.ralrovik.adsdk.ui.AhmBannerView;
import com.ralrovik.adsdk.ui.AhmInterstitialAd;
import com.ralrovik.adsdk.ui.AhmNativeAdView;
import com.ralrovik.adsdk.ui.AhmRewardedAd;
import com.solvavo.ads.SolvavoAdManager;
import com.solvavo.solvavo.MainActivity;
import com.solvavo.solvavo.R;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** AhmAdManager as the app starts it, with ad pages finished or failed by the test. */
@RunWith(RobolectricTestRunner.class)
public class AhmAdManagerTest {

    /** Records every ad event in order. */
    static final class Events implements AhmAdListener, AhmRewardListener {
        /**
         * Strings in arrival order. For example, a load failing with error "x" adds "failed: x".
         */
        final List<String> seen = new ArrayList<>();
        public void onAdLoaded() { seen.add("loaded"); }
        public void onAdShown() { seen.add("shown"); }
        public void onAdClicked() { seen.add("clicked"); }
        public void onAdClosed() { seen.add("closed"); }
        public void onAdFailedToLoad(String error) { seen.add("failed: " + error); }
        /**
         * The reward type is dropped, so only the amount is compared, as in "reward 1".
         */
        public void onUserEarnedReward(String type, int amount) { seen.add("reward " + amount); }
        public void onRewardFailed(String error) { seen.add("forfeit: " + error); }
    }

    /**
     * Replaced before each test by a new instance built after the static field is cleared, so no
     * state carries from one test to the next.
     */
    private AhmAdManager manager;
    private Activity activity;

    /**
     * Nulls a private static field by reflection so the next getInstance builds a new object. A
     * renamed field throws NoSuchFieldException and fails setup instead of silently keeping an old
     * singleton.
     */
    private static void clearSingleton(Class<?> type, String field) throws Exception {
        Field instance = type.getDeclaredField(field);
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Both singletons and the shadow's static WebView list are cleared before getInstance runs, so
     * last() in a test only returns WebViews that received content during that test.
     */
    @Before
    public void freshManager() throws Exception {
        clearSingleton(AhmAdManager.class, "sInstance");
        clearSingleton(AhmAdSdk.class, "instance");
        RecordingWebViewShadow.loaded.clear();
        manager = AhmAdManager.getInstance();
        // setup() takes the activity through create, start and resume, so it can host content
        // views and show dialogs.
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    /**
     * Advances the main looper in 100 ms slices rather than one jump, rounding up to the next
     * slice. For example, 250 runs three slices, 300 ms in all.
     */
    private static void idle(long millis) {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /**
     * With empty preferences, init falls back to a feed interval of 3 and a 5-second interstitial
     * timer, and registers a default banner placement. Values cached in the SDK's preference file
     * then take over on a fresh manager.
     */
    @Test
    public void initUsesCachedSettingsElseDefaults() {
        manager.init(activity);
        assertEquals(3, manager.getFeedAdInterval());
        assertEquals(5, AhmAdSdk.getInstance().getConfig().getDefaultInterstitialTimerSeconds());
        assertNotNull(AhmAdSdk.getInstance().getPlacement("banner_default"));

        activity.getSharedPreferences("ahm_ad_sdk_prefs", 0).edit()
                .putInt(AhmAdManager.KEY_FEED_AD_INTERVAL, 6)
                .putInt(AhmAdManager.KEY_INTERSTITIAL_TIMER_SECONDS, 9)
                .putString(AhmAdManager.KEY_AD_NETWORK_PRIORITY, "monetag").commit();
        // Only the manager singleton is cleared; the SDK instance from the first init stays. Its
        // config still reads 9 afterwards, so the second init writes the cached timer into the
        // existing SDK.
        manager = freshAgain();
        manager.init(activity);
        assertEquals(6, manager.getFeedAdInterval());
        // The interval is mirrored into the static AdFlags field as well as the manager.
        assertEquals(6, AdFlags.feedAdInterval);
        assertEquals(9, AhmAdSdk.getInstance().getConfig().getDefaultInterstitialTimerSeconds());
        // The cached priority string is mapped to its enum value.
        assertEquals(AhmAdNetwork.MONETAG, manager.resolveActiveAdNetwork());
    }

    /**
     * Same reset as in setup, with the checked exception turned into an AssertionError so it can
     * be used as an expression.
     */
    private static AhmAdManager freshAgain() {
        try {
            clearSingleton(AhmAdManager.class, "sInstance");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return AhmAdManager.getInstance();
    }

    /**
     * Full path: signing in user 1 on the stub server lets MainActivity's startup fetch the ad
     * config. The wait ends once the ticket frequency is 3, and the other fields that config
     * brings are checked afterwards.
     */
    @Test
    public void mainActivityFetchesAndAppliesTheRemoteConfig() {
        signIn(server(), 1);
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor("the ad config", () -> manager.getTicketAdFrequency() == 3);
        assertEquals(4, manager.getFeedAdInterval());
        assertEquals(AhmAdNetwork.CUSTOM_SCRIPT, manager.resolveActiveAdNetwork());
        assertNotNull(AhmAdSdk.getInstance().getPlacement("solvavo_native_card"));
        // Only the path suffix is checked, leaving the host open.
        assertTrue(manager.getActiveDirectLink().endsWith("/api/ads/landing"));
    }

    /**
     * Each fetch's callback adds one Boolean. Waiting on the list size before changing server
     * state keeps the three fetches from overlapping, so the results line up with the states in
     * order.
     */
    @Test
    public void remoteConfigWithStatusFalseOrABadBodyReportsFalse() {
        stubserver.StubServer server = server();
        manager.init(activity);
        // The URL comes from the app's own ApiClient, so it targets the stub server's ads/config
        // route.
        String url = new api.ApiClient(activity).buildUrl("ads/config");
        List<Boolean> results = new ArrayList<>();
        try {
            server.state.adConfigEnabled = false;
            manager.fetchRemoteConfig(url, "com.solvavo.solvavo", results::add);
            waitFor("status false", () -> results.size() == 1);
            server.state.adConfigBody = "not json";
            manager.fetchRemoteConfig(url, "com.solvavo.solvavo", results::add);
            waitFor("the bad body", () -> results.size() == 2);
            server.state.adConfigBody = null;
            server.state.adConfigEnabled = true;
            manager.fetchRemoteConfig(url, "com.solvavo.solvavo", results::add);
            waitFor("the good config", () -> results.size() == 3);
        } finally {
            server.state.adConfigBody = null;
            server.state.adConfigEnabled = true;
        }
        assertEquals("[false, false, true]", results.toString());
        // After the final good fetch the interval is 4, the remote value, replacing the default 3.
        assertEquals(4, manager.getFeedAdInterval());
    }

    /**
     * Builds a content view holding a banner view under the id the manager looks up, plus, when
     * asked, the legacy WebView. setContentView attaches it so the views have a window.
     */
    private FrameLayout container(boolean withLegacyWebView) {
        FrameLayout container = new FrameLayout(activity);
        AhmBannerView banner = new AhmBannerView(activity);
        banner.setId(R.id.banner_ad_view);
        container.addView(banner);
        if (withLegacyWebView) {
            WebView legacy = new WebView(activity);
            legacy.setId(R.id.legacy_banner_web_view);
            container.addView(legacy);
        }
        activity.setContentView(container);
        return container;
    }

    /** Fails every ad page the banner loads until the listener hears something. */
    private static void failUntilReported(Events events) {
        // Fails the newest page on each pass, so every retry the banner starts gets its own
        // failure. It stops only once the listener records something.
        while (events.seen.isEmpty()) {
            fail(last());
        }
    }

    /**
     * With no script, one finished page reports loaded. With a script, each failure moves to the
     * next size and then to the legacy WebView, which still reports loaded. Without a legacy view,
     * the same failures end in a single failed callback and a hidden container.
     */
    @Test
    public void bannerFallsFrom320x50To300x250ToTheLegacyWebViewThenCollapses() {
        manager.init(activity);
        FrameLayout container = container(true);
        Events events = new Events();
        manager.loadBanner(container, null, events);
        WebView first = last();
        finish(first);
        assertEquals("[loaded]", events.seen.toString());

        events.seen.clear();
        // Same container reused; this time the script is passed so the legacy view can receive it.
        manager.loadBanner(container, "<div>ad</div>", events);
        failUntilReported(events);
        assertEquals("[loaded]", events.seen.toString());
        WebView legacy = container.findViewById(2131361885);
        // The legacy view gets the script embedded in a larger page through loadDataWithBaseURL,
        // hence contains rather than equals.
        assertTrue(shadowOf(legacy).getLastLoadDataWithBaseURL().data.contains("<div>ad</div>"));

        FrameLayout noLegacy = container(false);
        Events collapsed = new Events();
        manager.loadBanner(noLegacy, "<div>ad</div>", collapsed);
        failUntilReported(collapsed);
        assertEquals("[failed: All banner placement attempts exhausted]", collapsed.seen.toString());
        // GONE rather than INVISIBLE, so the empty slot takes no layout space.
        assertEquals(View.GONE, noLegacy.getVisibility());
    }

    /**
     * Two scripts under the custom network give the native slot two distinct ads. After 31 s of
     * looper time the slot starts a new WebView and dims the view while it loads. Full alpha
     * returns within 400 ms of the new page finishing.
     */
    @Test
    public void nativeSlotLoadsThenRotatesOnItsRefreshTimer() throws Exception {
        manager.init(activity);
        manager.updateConfigFromJson(new JSONObject()
                .put("ad_network_priority", "custom")
                .put("custom_native_script", "<div>native one</div>")
                .put("custom_banner_script", "<div>native two</div>"));
        FrameLayout container = new FrameLayout(activity);
        AhmNativeAdView nativeView = new AhmNativeAdView(activity);
        nativeView.setId(R.id.native_ad_view);
        container.addView(nativeView);
        Events events = new Events();
        manager.loadNativeAd(container, null, events);
        // The content view is set only after loadNativeAd; the load has already begun, since
        // last() finds its WebView.
        activity.setContentView(container);
        WebView first = last();
        finish(first);
        assertTrue(events.seen.contains("loaded"));
        String firstAd = shadowOf(first).getLastLoadDataWithBaseURL().data;

        idle(31_000);
        WebView second = last();
        assertNotSame(first, second);
        assertTrue(nativeView.getAlpha() < 1f);
        finish(second);
        idle(400);
        assertEquals(1f, nativeView.getAlpha(), 0f);
        String secondAd = shadowOf(second).getLastLoadDataWithBaseURL().data;
        // Exactly one of the two pages contains "native one", so the rotation switched scripts
        // rather than reloading the same one.
        assertTrue(firstAd.contains("native one") != secondAd.contains("native one"));
    }

    /** A native slot that its screen drops without destroyBanner. */
    private WeakReference<View> droppedNativeSlot() {
        // Building the slot inside a helper leaves no local on the test's stack pointing at the
        // container once it returns; only the weak reference comes back.
        FrameLayout container = new FrameLayout(activity);
        AhmNativeAdView nativeView = new AhmNativeAdView(activity);
        nativeView.setId(R.id.native_ad_view);
        container.addView(nativeView);
        manager.loadNativeAd(container, null, new Events());
        return new WeakReference<>(container);
    }

    @Test
    public void nativeSlotDroppedWithoutDestroyIsNotKeptByTheManager() {
        manager.init(activity);
        WeakReference<View> slot = droppedNativeSlot();
        // Clearing the shadow's list removes the test's own strong path to the slot's WebView.
        // Only the manager or SDK could then keep the container alive while the loop calls gc and
        // polls the weak reference.
        RecordingWebViewShadow.loaded.clear();
        waitFor("the slot to be collected", () -> {
            System.gc();
            return slot.get() == null;
        });
    }

    /**
     * showInterstitial returns true and the dialog is showing once the page finishes, with shown
     * reported before loaded. An immediate second call is refused by frequency capping and
     * reported as a failed load, while the overload taking true still shows.
     */
    @Test
    public void interstitialShowsOnLoadAndIsCappedAfterwards() {
        manager.init(activity);
        Events events = new Events();
        assertTrue(manager.showInterstitial(activity, events));
        finish(last());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("[shown, loaded]", events.seen.toString());
        // A shown interstitial also makes a direct link unavailable for now.
        assertFalse(manager.canShowDirectLink());

        Events second = new Events();
        assertFalse(manager.showInterstitial(activity, second));
        assertEquals("[failed: Frequency capping active]", second.seen.toString());
        assertTrue(manager.showInterstitial(activity, true, new Events()));
    }

    /**
     * The full countdown pays the reward exactly once within 26 s. Pressing back after 3 s brings
     * a confirm prompt, and its positive button closes the ad. Closing early reports a forfeit and
     * closed, and no reward is paid even after the countdown would have ended.
     */
    @Test
    public void rewardIsPaidOnceAtTheEndAndForfeitedOnEarlyClose() {
        manager.init(activity);
        Events events = new Events();
        assertTrue(manager.showRewarded(activity, events, events));
        finish(last());
        idle(26_000);
        // Counted rather than contained, so a second payout on a later tick fails the test.
        assertEquals(1, events.seen.stream().filter("reward 1"::equals).count());

        Events early = new Events();
        manager.showRewarded(activity, early, early);
        finish(last());
        idle(3_000);
        // Back goes to the ad dialog itself, which answers with an AlertDialog instead of closing.
        ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling a further 30 s shows that the closed session's countdown pays nothing later.
        idle(30_000);
        assertTrue(early.seen.contains("forfeit: Ad closed before countdown completed"));
        assertFalse(early.seen.contains("reward 1"));
        assertTrue(early.seen.contains("closed"));
    }

    /**
     * A second show on a rewarded ad or an interstitial keeps the same dialog instead of opening
     * another. The rewarded session still pays once, and destroy dismisses the interstitial's
     * dialog.
     */
    @Test
    public void aSecondShowKeepsTheSessionOnScreenAndDestroyClosesIt() {
        manager.init(activity);
        Events events = new Events();
        AhmRewardedAd rewarded = new AhmRewardedAd(activity);
        // Built directly with a 5-second timer, so idle(6_000) covers the whole countdown.
        rewarded.load(new AhmPlacement.Builder("rewarded", AhmAdFormat.REWARDED).htmlScript("<div>r</div>").timerSeconds(5).build(), events);
        finish(last());
        rewarded.show(events);
        Dialog session = ShadowDialog.getLatestDialog();
        rewarded.show(events);
        assertSame(session, ShadowDialog.getLatestDialog());
        idle(6_000);
        assertEquals(1, events.seen.stream().filter("reward 1"::equals).count());

        AhmInterstitialAd interstitial = new AhmInterstitialAd(activity);
        interstitial.load(new AhmPlacement.Builder("interstitial", AhmAdFormat.INTERSTITIAL).htmlScript("<div>i</div>").build(), new Events());
        finish(last());
        interstitial.show();
        Dialog shown = ShadowDialog.getLatestDialog();
        interstitial.show();
        assertSame(shown, ShadowDialog.getLatestDialog());
        interstitial.destroy();
        assertFalse(shown.isShowing());
    }

    @Test
    public void nativeViewDestroyedWhileLoadingTakesNoFallback() {
        manager.init(activity);
        AhmAdSdk.getInstance().registerPlacement(new AhmPlacement.Builder("second", AhmAdFormat.NATIVE_BANNER).htmlScript("<div>2</div>").build());
        AhmNativeAdView nativeView = new AhmNativeAdView(activity);
        Events events = new Events();
        nativeView.loadPlacement(new AhmPlacement.Builder("first", AhmAdFormat.NATIVE_BANNER).htmlScript("<div>1</div>").build(), events);
        WebView loading = last();
        // The client is captured before destroy so the failure can still be delivered to it
        // afterwards. The test expects no fallback to the registered "second" placement: no loaded
        // placement, no children and no callbacks.
        WebViewClient client = shadowOf(loading).getWebViewClient();
        nativeView.destroy();
        fail(loading, client);
        assertNull(nativeView.getLoadedPlacement());
        assertEquals(0, nativeView.getChildCount());
        assertTrue(events.seen.isEmpty());
    }

    /**
     * A page opens a popup: the opener's chrome client creates the popup WebView and returns it
     * through the transport message. Destroying the opener must also destroy a popup that never
     * loaded anything.
     */
    @Test
    public void popupThatNeverNavigatesIsReleasedWithItsAd() {
        WebView opener = new WebView(activity);
        activity.setContentView(opener);
        AhmWebEngine.configureWebView(opener, null);
        WebView.WebViewTransport transport = opener.new WebViewTransport();
        shadowOf(opener).getWebChromeClient().onCreateWindow(opener, false, true,
                Message.obtain(new Handler(Looper.getMainLooper()), 0, transport));
        WebView popup = transport.getWebView();
        AhmWebEngine.destroyWebView(opener);
        assertTrue(shadowOf(popup).wasDestroyCalled());
    }

    /**
     * The first open of an https link starts ACTION_VIEW and returns true. A second
     * non-call-to-action open is capped, a call-to-action open passes the cap, and an ftp URL is
     * refused even as a call to action.
     */
    @Test
    public void directLinkOpensAndIsCappedUnlessACallToAction() {
        manager.init(activity);
        assertTrue(manager.openDirectLink(activity, "https://ads.solvavo.test/landing", false));
        // getNextStartedActivity removes the intent it returns, so it reads the intent this open
        // started.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://ads.solvavo.test/landing", opened.getDataString());

        assertFalse(manager.openDirectLink(activity, "https://ads.solvavo.test/landing", false));
        assertTrue(manager.openDirectLink(activity, "https://ads.solvavo.test/landing", true));
        assertFalse(manager.openDirectLink(activity, "ftp://ads.solvavo.test/x", true));
    }

    /**
     * With a frequency of 2, the second purchase makes the ad due, and reset zeroes the count.
     * With a frequency of 0, one purchase still leaves the ad not due.
     */
    @Test
    public void ticketPurchasesCountUpToTheAdFrequency() throws Exception {
        manager.init(activity);
        manager.updateConfigFromJson(new JSONObject().put("ticket_ad_frequency", 2));
        manager.incrementTicketPurchaseCount();
        assertFalse(manager.shouldShowTicketPurchaseAd());
        manager.incrementTicketPurchaseCount();
        assertTrue(manager.shouldShowTicketPurchaseAd());
        manager.resetTicketPurchaseCount();
        assertEquals(0, manager.getTicketPurchaseCount());
        manager.setTicketAdFrequency(0);
        manager.incrementTicketPurchaseCount();
        assertFalse(manager.shouldShowTicketPurchaseAd());
    }

    /**
     * The facade and the manager share one singleton. The string "off" disables ads in the manager
     * and in AdFlags and blocks even a call-to-action link. Re-enabling through the manager is
     * then seen by the facade.
     */
    @Test
    public void facadeForwardsToTheSharedManager() throws Exception {
        SolvavoAdManager facade = SolvavoAdManager.getInstance();
        facade.init(activity);
        facade.updateConfigFromJson(new JSONObject().put("ads_enabled", "off"));
        assertFalse(manager.isAdsEnabled());
        assertFalse(AdFlags.adsEnabled);
        assertFalse(facade.openDirectLink(activity, "https://ads.solvavo.test/", true));
        manager.setAdsEnabled(true);
        assertTrue(AdFlags.adsEnabled);
        assertTrue(facade.canShowDirectLink());
        // Compares against the manager's own output rather than a fixed string, so only forwarding
        // is checked.
        assertEquals(manager.wrapAdHtmlSnippet("<div>x</div>"), facade.wrapAdHtmlSnippet("<div>x</div>"));
    }

    /**
     * 2000 draws at weights 90 and 10 expect about 1800 and 200. The thresholds 1650 and 100 sit
     * many standard deviations away (about 13 draws here), so chance alone does not fail the run.
     */
    @Test
    public void placementsAreDrawnByWeightAndSkipExcludedIds() {
        manager.init(activity);
        AhmAdSdk sdk = AhmAdSdk.getInstance();
        // Removes the default placements so only the two weighted ones compete.
        sdk.clearPlacements();
        sdk.registerPlacement(new AhmPlacement.Builder("heavy", AhmAdFormat.INTERSTITIAL).htmlScript("a").weight(90).build());
        sdk.registerPlacement(new AhmPlacement.Builder("light", AhmAdFormat.INTERSTITIAL).htmlScript("b").weight(10).build());
        Map<String, Integer> counts = new TreeMap<>();
        for (int i = 0; i < 2000; i++) {
            counts.merge(sdk.getNextPlacement(AhmAdFormat.INTERSTITIAL).getId(), 1, Integer::sum);
        }
        assertTrue(counts.toString(), counts.get("heavy") > 1650 && counts.get("light") > 100);
        HashSet<String> excluded = new HashSet<>();
        excluded.add("heavy");
        assertEquals("light", sdk.getNextPlacement(AhmAdFormat.INTERSTITIAL, excluded).getId());
        excluded.add("light");
        // With every placement excluded, or none registered for the format, the draw returns null.
        assertNull(sdk.getNextPlacement(AhmAdFormat.INTERSTITIAL, excluded));
        assertNull(sdk.getNextPlacement(AhmAdFormat.REWARDED));
    }

    /**
     * Each update merges into earlier keys. With no priority set, the first network's native
     * script wins, and setting the priority switches networks. A network without a native script
     * serves its banner script instead, and an explicit native_banner_code overrides all of these
     * until it is set to JSON null.
     */
    @Test
    public void scriptsResolveByNetworkPriority() throws Exception {
        manager.init(activity);
        manager.updateConfigFromJson(new JSONObject()
                .put("adsterra_native_script", "<div>adsterra</div>")
                .put("monetag_banner_script", "<div>monetag</div>")
                .put("custom_native_script", "<div>custom</div>"));
        assertEquals("<div>adsterra</div>", manager.getGenuineNativeScript());
        manager.updateConfigFromJson(new JSONObject().put("ad_network_priority", "monetag"));
        assertEquals("<div>monetag</div>", manager.getGenuineNativeScript());
        manager.updateConfigFromJson(new JSONObject().put("ad_network_priority", "custom"));
        assertEquals("<div>custom</div>", manager.getGenuineNativeScript());
        manager.updateConfigFromJson(new JSONObject().put("native_banner_code", "<div>explicit</div>"));
        assertEquals("<div>explicit</div>", manager.getGenuineNativeScript());
        // A JSON null clears a field: not configured, so the network's script again.
        manager.updateConfigFromJson(new JSONObject().put("native_banner_code", JSONObject.NULL));
        assertEquals("<div>custom</div>", manager.getGenuineNativeScript());
    }

    /**
     * Blank input gives an empty string, and a URL becomes an iframe. A protocol-relative script
     * URL gets https and a script tag. A src starting with '// inside markup is rewritten to https
     * in double quotes. Bare JavaScript is wrapped in a script element with newlines around it.
     */
    @Test
    public void normalizeHtmlScriptWrapsUrlsAndBareScripts() {
        assertEquals("", AhmAdManager.normalizeHtmlScript("  "));
        assertTrue(AhmAdManager.normalizeHtmlScript("https://ads.test/x").startsWith("<iframe src=\"https://ads.test/x\""));
        assertEquals("<script type=\"text/javascript\" src=\"https://cdn.test/a.js\"></script>",
                AhmAdManager.normalizeHtmlScript("//cdn.test/a.js"));
        assertEquals("<div><img src=\"https://cdn.test/i.png\"></div>",
                AhmAdManager.normalizeHtmlScript("<div><img src='//cdn.test/i.png\"></div>"));
        assertEquals("<script type=\"text/javascript\">\nvar a=1;\n</script>", AhmAdManager.normalizeHtmlScript("var a=1;"));
    }
}
