package background;

import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

/** Bar drawn as a pill: fully rounded ends. */
public class PillBackground extends NavBackground {
    @Override
    protected void buildPath(Path path, Rect b) {
        float radius = b.height() / 2f;
        path.addRoundRect(new RectF(b), radius, radius, Path.Direction.CW);
    }
}
