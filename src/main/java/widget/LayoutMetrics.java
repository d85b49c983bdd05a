package widget;

import android.graphics.Rect;

/**
 * Geometry of FloatingBottomNavigation: the bar's bounds, its slots (one more than the items when
 * the center button is on, that slot left empty; at CENTER an odd number, the middle one left
 * empty, so an odd item count gets a last slot of its own), the center button's bounds and the
 * notch.
 */
public final class LayoutMetrics {
    public int left;
    public int top;
    public int width;
    public int height;
    public int bottom;
    public int itemCount;
    public int itemWidth;
    /** The slot kept for the center button, or -1. */
    public int selectedIndex = -1;
    public double slotWidth;
    public final Rect centerButtonBounds = new Rect();
    public float notchCenterX;
    public float notchRadius;
    public float notchDepth;

    public void compute(int totalWidth, int totalHeight, int barHeight, int bottomMargin, int horizontalMargin,
                        int bottomPadding, boolean centerEnabled, float centerSize, CenterButtonPosition position,
                        float offsetX, float offsetY, float notchRadius, float notchDepth, float cornerRadius,
                        int itemViewCount) {
        left = horizontalMargin;
        width = Math.max(0, totalWidth - 2 * horizontalMargin);
        bottom = totalHeight - bottomMargin - bottomPadding;
        height = barHeight;
        top = bottom - barHeight;
        itemCount = itemViewCount + (centerEnabled ? 1 : 0);
        if (centerEnabled && position == CenterButtonPosition.CENTER && itemCount % 2 == 0) {
            itemCount++;
        }
        slotWidth = itemCount > 0 ? (double) width / itemCount : 0;
        itemWidth = (int) slotWidth;
        if (centerEnabled && itemCount > 0) {
            selectedIndex = position == CenterButtonPosition.START ? 0
                    : position == CenterButtonPosition.END ? itemCount - 1 : itemCount / 2;
        } else {
            selectedIndex = -1;
        }
        float centerX = centerEnabled
                ? (float) (left + slotWidth * (Math.max(selectedIndex, 0) + 0.5)) + offsetX
                : left + width / 2f;
        float centerY = top + barHeight / 2f + offsetY;
        int half = Math.round(centerSize / 2f);
        centerButtonBounds.set(Math.round(centerX) - half, Math.round(centerY) - half,
                Math.round(centerX) + half, Math.round(centerY) + half);
        notchCenterX = centerX;
        this.notchRadius = notchRadius;
        this.notchDepth = notchDepth;
    }
}
