package background;

import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

/** Rounded bar with a round notch cut into its top edge at notchCenterX (relative to the bar). */
public class CurvedBackground extends NavBackground {
    public float notchCenterX;
    public float notchRadius;
    public float notchDepth;

    public void rebuildPath() {
        updateBounds(getBounds());
    }

    @Override
    protected void buildPath(Path path, Rect b) {
        float radius = Math.min(cornerRadius, Math.min(b.width(), b.height()) / 2f);
        path.addRoundRect(new RectF(b), radius, radius, Path.Direction.CW);
        if (notchRadius > 0 && notchDepth > 0) {
            Path notch = new Path();
            // A circle whose lowest point sits notchDepth below the top edge.
            notch.addCircle(b.left + notchCenterX, b.top + notchDepth - notchRadius, notchRadius, Path.Direction.CW);
            path.op(notch, Path.Op.DIFFERENCE);
        }
    }
}
