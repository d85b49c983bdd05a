package com.ralrovik.adsdk;

/** Specifies different ad network choices */
public enum AhmAdNetwork {
    ADSTERRA,
    MONETAG,
    HILLTOPADS,
    A_ADS,
    CUSTOM_SCRIPT,
    /**
     * This is a network choice, distinct from AhmAdFormat.DIRECT_LINK.
     */
    DIRECT_LINK
}
