/*
 * Immutable holder for selection styling: one mode, five other int values and a float radius, all
 * set once by the constructor and never changed.
 */
package com.renlazo.ccp;

public class SelectionConfig {
    /**
     * These are the expected selectionMode values, but the constructor accepts any int without
     * checking.
     */
    public static final int MODE_DEFAULT = 0;
    public static final int MODE_RADIO_SELECTION = 1;

    public final int selectionMode;
    public final int selectionIconResId;
    public final int selectionBackgroundColor;
    public final int selectionBorderColor;
    public final int selectionIconTint;
    /**
     * This is a float while borderWidthPx is an int, so fractional widths must be rounded before
     * construction.
     */
    public final float cornerRadiusPx;
    public final int borderWidthPx;

    public SelectionConfig(int selectionMode, int selectionIconResId, int selectionBackgroundColor, int selectionBorderColor, int selectionIconTint, float cornerRadiusPx, int borderWidthPx) {
        this.selectionMode = selectionMode;
        this.selectionIconResId = selectionIconResId;
        this.selectionBackgroundColor = selectionBackgroundColor;
        this.selectionBorderColor = selectionBorderColor;
        this.selectionIconTint = selectionIconTint;
        this.cornerRadiusPx = cornerRadiusPx;
        this.borderWidthPx = borderWidthPx;
    }
}
