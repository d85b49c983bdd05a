/*
 * Holds SDK-wide settings that cannot change after construction, built through a nested builder.
 * Builder setters record raw values over preset defaults, and build() passes the builder to the
 * private constructor, which normalizes everything once. The base domain goes through
 * sanitizeBaseDomain. Both timers are raised to at least 1 second and the banner refresh interval
 * to at least 10 seconds, so no getter returns a value below those floors. One Builder can be
 * reused to build more configs.
 */
package com.ralrovik.adsdk;

public class AhmAdConfig {

    private final String baseDomain;
    private final boolean testMode;
    private final int defaultInterstitialTimerSeconds;
    private final int defaultRewardedTimerSeconds;
    private final boolean openClicksInCustomTabs;
    private final int customTabsToolbarColor;
    private final int bannerAutoRefreshSeconds;

    /**
     * Setters store values without any checks and return the builder for chaining. Range checks
     * happen only in build() through the constructor, so a builder may hold out-of-range values
     * until then.
     */
    public static class Builder {
        private String baseDomain = "https://adserver.example";
        private boolean testMode = false;
        private int defaultInterstitialTimerSeconds = 5;
        private int defaultRewardedTimerSeconds = 25;
        private boolean openClicksInCustomTabs = true;
        private int customTabsToolbarColor = 0xFF0F172A;
        private int bannerAutoRefreshSeconds = 30;

        public Builder setBaseDomain(String baseDomain) {
            this.baseDomain = baseDomain;
            return this;
        }

        public Builder setTestMode(boolean testMode) {
            this.testMode = testMode;
            return this;
        }

        public Builder setDefaultInterstitialTimerSeconds(int seconds) {
            this.defaultInterstitialTimerSeconds = seconds;
            return this;
        }

        public Builder setDefaultRewardedTimerSeconds(int seconds) {
            this.defaultRewardedTimerSeconds = seconds;
            return this;
        }

        public Builder setOpenClicksInCustomTabs(boolean enable) {
            this.openClicksInCustomTabs = enable;
            return this;
        }

        public Builder setCustomTabsToolbarColor(int color) {
            this.customTabsToolbarColor = color;
            return this;
        }

        public Builder setBannerAutoRefreshSeconds(int seconds) {
            this.bannerAutoRefreshSeconds = seconds;
            return this;
        }

        public AhmAdConfig build() {
            return new AhmAdConfig(this);
        }
    }

    /**
     * Copies builder fields and applies floors. For example, a banner refresh of 5 becomes
     * Math.max(10, 5) = 10, and an interstitial timer of 0 or -3 becomes 1. The toolbar color and
     * both flags pass through unchanged.
     */
    private AhmAdConfig(Builder builder) {
        this.baseDomain = sanitizeBaseDomain(builder.baseDomain);
        this.testMode = builder.testMode;
        this.defaultInterstitialTimerSeconds = Math.max(1, builder.defaultInterstitialTimerSeconds);
        this.defaultRewardedTimerSeconds = Math.max(1, builder.defaultRewardedTimerSeconds);
        this.openClicksInCustomTabs = builder.openClicksInCustomTabs;
        this.customTabsToolbarColor = builder.customTabsToolbarColor;
        this.bannerAutoRefreshSeconds = Math.max(10, builder.bannerAutoRefreshSeconds);
    }

    public String getBaseDomain() { return baseDomain; }
    public boolean isTestMode() { return testMode; }
    public int getDefaultInterstitialTimerSeconds() { return defaultInterstitialTimerSeconds; }
    public int getDefaultRewardedTimerSeconds() { return defaultRewardedTimerSeconds; }
    public boolean isOpenClicksInCustomTabs() { return openClicksInCustomTabs; }
    public int getCustomTabsToolbarColor() { return customTabsToolbarColor; }
    public int getBannerAutoRefreshSeconds() { return bannerAutoRefreshSeconds; }

    private static String sanitizeBaseDomain(String domain) {
        if (domain == null || domain.trim().isEmpty()) {
            return "https://adserver.example";
        }
        String normalized = domain.trim();
        if (!normalized.startsWith("http://") && !normalized.startsWith("https://")) {
            normalized = "https://" + normalized;
        }
        if (normalized.endsWith("/")) {
            return normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }
}
