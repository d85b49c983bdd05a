package C3;

import com.solvavo.solvavo.R;

/** Styleable of AnimatedBorderLayout: index 0 the border width, 1 the corner radius. */
public final class BorderAttrs {
    public static final int[] ATTRS = R.styleable.AnimatedBorderLayout;

    private BorderAttrs() {
    }
}
