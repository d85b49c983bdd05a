package z0;

import com.solvavo.solvavo.R;

/** Styleable of CurrencyConverterView, indexed as its constructor reads it. */
public final class RingerManager {
    public static final int[] ATTRS = R.styleable.CurrencyConverterView;

    private RingerManager() {
    }
}
