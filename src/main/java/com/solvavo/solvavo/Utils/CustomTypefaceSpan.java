package com.solvavo.solvavo.Utils;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

/**
 * Applies one fixed Typeface to both drawing and measuring, so measured text width matches what is
 * drawn.
 */
public class CustomTypefaceSpan extends TypefaceSpan {
    public final Typeface typeface;

    public CustomTypefaceSpan(Typeface typeface) {
        super("");
        this.typeface = typeface;
    }

    @Override
    public final void updateDrawState(TextPaint ds) {
        // Applique la police personnalisée à l'état de dessin
        ds.setTypeface(this.typeface);
    }

    @Override
    public final void updateMeasureState(TextPaint ds) {
        // Applique la police personnalisée à l'état de mesure
        ds.setTypeface(this.typeface);
    }
}
