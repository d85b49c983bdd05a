/*
 * Unit tests of the rules that the AhmAdConfig and AhmPlacement builders apply to their settings,
 * checked through getters and equals.
 */
package com.ralrovik.adsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The SDK's settings and placements, as their builders normalise them. */
public class AhmAdConfigTest {

    @Test
    public void configBuilderNormalisesDomainAndTimers() {
        // Worked case: the domain is trimmed, loses its trailing slash and gains https. Timers of
        // 0 and -5 both become 1, and a refresh of 3 seconds is raised to 10.
        AhmAdConfig config = new AhmAdConfig.Builder()
                .setBaseDomain(" ads.example.com/ ")
                .setDefaultInterstitialTimerSeconds(0)
                .setDefaultRewardedTimerSeconds(-5)
                .setBannerAutoRefreshSeconds(3)
                .build();
        assertEquals("https://ads.example.com", config.getBaseDomain());
        assertEquals(1, config.getDefaultInterstitialTimerSeconds());
        assertEquals(1, config.getDefaultRewardedTimerSeconds());
        assertEquals(10, config.getBannerAutoRefreshSeconds());
        // A blank domain falls back to the default, and a domain that already has an http scheme
        // keeps that scheme.
        assertEquals("https://adserver.example", new AhmAdConfig.Builder().setBaseDomain("  ").build().getBaseDomain());
        assertEquals("http://local", new AhmAdConfig.Builder().setBaseDomain("http://local").build().getBaseDomain());
    }

    @Test
    public void placementBuilderClampsAndDefaults() {
        // Weight -3 is raised to 1 and timer -1 to 0. Texts are trimmed, a blank label takes
        // Sponsored, a blank script counts as none, and with no network set this native banner
        // gets CUSTOM_SCRIPT.
        AhmPlacement placement = new AhmPlacement.Builder("p1", AhmAdFormat.NATIVE_BANNER)
                .weight(-3)
                .timerSeconds(-1)
                .nativeCtaText("  Buy  ")
                .sponsoredLabel(" ")
                .htmlScript("  ")
                .build();
        assertEquals(1, placement.getWeight());
        assertEquals(0, placement.getTimerSeconds());
        assertEquals("Buy", placement.getNativeCtaText());
        assertEquals("Sponsored", placement.getSponsoredLabel());
        assertEquals(AhmAdNetwork.CUSTOM_SCRIPT, placement.getNetwork());
        assertFalse(placement.hasHtmlScript());
        assertFalse(placement.hasNativeMetadata());
        // An icon URL alone is enough to count as native metadata.
        assertTrue(new AhmPlacement.Builder("p1", AhmAdFormat.NATIVE_BANNER).nativeIconUrl("i.png").build().hasNativeMetadata());
        // Placements with the same id are equal even when their format and other settings differ.
        assertEquals(placement, new AhmPlacement.Builder("p1", AhmAdFormat.INTERSTITIAL).build());

        // A null id fails in the builder's constructor, before build is reached.
        assertThrows(NullPointerException.class, () -> new AhmPlacement.Builder(null, AhmAdFormat.NATIVE_BANNER));
    }
}
