/*
 * Hides a view's coloured elevation shadows by setting its spot or ambient outline shadow colour
 * to transparent; each method touches only its own shadow.
 */
package compat;

import android.graphics.Color;
import android.view.View;

/** Outline shadow colours (API 28 and later). */
public final class ShadowCompat {
    private ShadowCompat() {
    }

    public static void clearSpotShadowColor(View view) {
        view.setOutlineSpotShadowColor(Color.TRANSPARENT);
    }

    public static void clearAmbientShadowColor(View view) {
        view.setOutlineAmbientShadowColor(Color.TRANSPARENT);
    }
}
