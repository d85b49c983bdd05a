/*
 * Subclass of Mega5DSpinnerView that adds no behaviour; all constructors pass straight through,
 * the single-argument one with null attributes.
 */
package com.ralrovik.spin;

import android.content.Context;
import android.util.AttributeSet;

public class MegaSpinView extends Mega5DSpinnerView {

    public MegaSpinView(Context context) {
        super(context, null);
    }

    public MegaSpinView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MegaSpinView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
