/*
 * Lists ad formats with a width and height in dp and groups them through isFullscreen, isBanner
 * and isNative. NATIVE_BANNER falls in both the banner and native groups. Entries given -1 or 0
 * carry no fixed size in this enum.
 */
package com.ralrovik.adsdk;

/** Standard layout structures for ad formats */
public enum AhmAdFormat {
    BANNER_320x50(320, 50),
    BANNER_300x250(300, 250),
    SOCIAL_BAR(-1, -1),
    INTERSTITIAL(-1, -1),
    REWARDED(-1, -1),
    DIRECT_LINK(0, 0),
    NATIVE_BANNER(-1, 280),
    NATIVE_CUSTOM_CARD(-1, -1);

    private final int widthDp;
    private final int heightDp;

    AhmAdFormat(int widthDp, int heightDp) {
        this.widthDp = widthDp;
        this.heightDp = heightDp;
    }

    public int getWidthDp() { return widthDp; }
    public int getHeightDp() { return heightDp; }
    
    public boolean isFullscreen() {
        return this == INTERSTITIAL || this == REWARDED;
    }

    /**
     * SOCIAL_BAR and NATIVE_BANNER count as banners, although only the first two entries have both
     * a fixed width and height.
     */
    public boolean isBanner() {
        return this == BANNER_320x50 || this == BANNER_300x250 || this == SOCIAL_BAR || this == NATIVE_BANNER;
    }

    public boolean isNative() {
        return this == NATIVE_BANNER || this == NATIVE_CUSTOM_CARD;
    }
}
