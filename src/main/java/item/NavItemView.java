/*
 * Shows one item of the floating bottom navigation as a FrameLayout holding an icon at the top, a
 * single-line label at the bottom and a hidden badge. The public colour, size and indicator fields
 * are plain settings that take effect only when setSelectedState, updateBadge or onDraw next run,
 * so callers set them first and then call those methods. setSelectedState records selected, which
 * onDraw reads to paint the indicator. An icon size change can animate, and each new change
 * cancels the one still running.
 */
package item;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import widget.IndicatorType;
import widget.NavItem;

/**
 * One item of FloatingBottomNavigation: icon above label, recoloured and resized when selected,
 * with an optional indicator and badge.
 */
public class NavItemView extends FrameLayout {
    public final NavItem item;
    public int selectedIconColor;
    public int unselectedIconColor;
    public int selectedTextColor;
    public int unselectedTextColor;
    public int indicatorColor;
    public int layoutMode;
    public int animationDuration;
    public int badgeBackgroundColor;
    public int badgeTextColor;
    public boolean showLabel;
    public boolean selected;
    /**
     * iconSize and selectedIconSize are pixel sizes written straight to the icon's width and
     * height.
     */
    public float iconSize;
    public float selectedIconSize;
    /**
     * Pixel insets: left and right bound LINE and PILL horizontally, top sets their upper edge and
     * also the PILL's bottom inset; DOT ignores all three.
     */
    public float indicatorPaddingLeft;
    public float indicatorPaddingTop;
    public float indicatorPaddingRight;
    /**
     * Pixels; 0 or less keeps the badge's current text size.
     */
    public float badgeTextSize;
    /**
     * Pixels for the badge's minimum width and height; 0 or less falls back to 16dp.
     */
    public float badgeMinSize;
    public IndicatorType indicatorType = IndicatorType.NONE;
    public final ImageView iconView;
    public final TextView labelView;
    public final TextView badgeView;
    private final Paint indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator sizeAnimator;

    public NavItemView(Context context, NavItem item) {
        super(context);
        this.item = item;
        // Without this a FrameLayout skips its own onDraw, where the indicator is painted.
        setWillNotDraw(false);
        setClickable(true);
        // The title doubles as the accessibility description.
        setContentDescription(item.title);
        iconView = new ImageView(context);
        // A resource id of 0 means no icon, and the ImageView stays empty.
        if (item.iconResId != 0) {
            iconView.setImageResource(item.iconResId);
        }
        addView(iconView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL | Gravity.TOP));
        labelView = new TextView(context);
        labelView.setText(item.title);
        labelView.setGravity(Gravity.CENTER);
        labelView.setSingleLine(true);
        addView(labelView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM));
        badgeView = new TextView(context);
        badgeView.setGravity(Gravity.CENTER);
        badgeView.setVisibility(GONE);
        // Same top-centre gravity as the icon, so the badge is drawn over the icon rather than
        // beside it.
        addView(badgeView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL | Gravity.TOP));
        // 4dp converted for the screen density, e.g. 12 px at density 3.
        int pad = Math.round(dp(4));
        setPadding(0, pad, 0, pad);
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /** Colours and sizes the icon and label for the state, over animationDuration if animate. */
    public void setSelectedState(boolean selected, boolean animate) {
        this.selected = selected;
        iconView.setImageTintList(ColorStateList.valueOf(selected ? selectedIconColor : unselectedIconColor));
        labelView.setTextColor(selected ? selectedTextColor : unselectedTextColor);
        // Label visibility is reapplied on every call, so a changed showLabel shows at the next
        // state change.
        labelView.setVisibility(showLabel ? VISIBLE : GONE);
        float target = selected ? selectedIconSize : iconSize;
        // A running animation is cancelled first so it cannot keep overwriting the size after this
        // call.
        if (sizeAnimator != null) {
            sizeAnimator.cancel();
        }
        LayoutParams params = (LayoutParams) iconView.getLayoutParams();
        // Animates only from a known pixel width: WRAP_CONTENT is -2, so the first call sets the
        // size directly. E.g. width 72 to 96 with a 200 ms duration animates, while an equal width
        // or a duration of 0 just sets the target.
        if (animate && animationDuration > 0 && params.width > 0 && params.width != (int) target) {
            sizeAnimator = ValueAnimator.ofFloat(params.width, target);
            sizeAnimator.setDuration(animationDuration);
            // Each frame's float goes through setIconSize's int cast, so 80.7 becomes 80.
            sizeAnimator.addUpdateListener(a -> setIconSize((float) a.getAnimatedValue()));
            sizeAnimator.start();
        } else if (target > 0) {
            setIconSize(target);
        }
        // Redraw so onDraw adds or removes the indicator for the new state.
        invalidate();
    }

    private void setIconSize(float size) {
        LayoutParams params = (LayoutParams) iconView.getLayoutParams();
        // Width and height are set alike, so the icon box stays square.
        params.width = (int) size;
        params.height = (int) size;
        iconView.setLayoutParams(params);
    }

    /** Shows the item's badge text in the badge colours, or hides it when there is none. */
    public void updateBadge() {
        // Null and empty both hide; a changed item.badge shows only when this method runs again.
        if (item.badge == null || item.badge.isEmpty()) {
            badgeView.setVisibility(GONE);
            return;
        }
        badgeView.setText(item.badge);
        badgeView.setTextColor(badgeTextColor);
        if (badgeTextSize > 0) {
            badgeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, badgeTextSize);
        }
        // The minimum side serves as width, height and twice the corner radius, so a short badge
        // of 48 px gets radius 24 and draws as a circle.
        int min = Math.round(badgeMinSize > 0 ? badgeMinSize : dp(16));
        badgeView.setMinWidth(min);
        badgeView.setMinHeight(min);
        // A new drawable on each call picks up the current badgeBackgroundColor.
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(min / 2f);
        background.setColor(badgeBackgroundColor);
        badgeView.setBackground(background);
        badgeView.setVisibility(VISIBLE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // onDraw runs before the children are drawn, so any indicator sits behind the icon and
        // label.
        if (!selected || indicatorType == IndicatorType.NONE) {
            return;
        }
        // setColor also sets alpha, undoing the alpha 60 that an earlier PILL draw left on the
        // shared paint.
        indicatorPaint.setColor(indicatorColor);
        float left = indicatorPaddingLeft;
        float right = getWidth() - indicatorPaddingRight;
        float top = indicatorPaddingTop;
        switch (indicatorType) {
            case DOT:
                // A 2.5dp-radius dot, centred across the width, with its centre 3dp above the
                // bottom edge.
                canvas.drawCircle(getWidth() / 2f, getHeight() - dp(3), dp(2.5f), indicatorPaint);
                break;
            case LINE:
                // A 3dp-tall bar starting at the top inset and spanning between the left and right
                // insets.
                canvas.drawRect(left, top, right, top + dp(3), indicatorPaint);
                break;
            case PILL:
                // The colour at alpha 60 of 255, about a quarter opaque, drawn as a 16dp-corner
                // rectangle inset top and bottom by indicatorPaddingTop.
                indicatorPaint.setAlpha(60);
                canvas.drawRoundRect(new RectF(left, top, right, getHeight() - indicatorPaddingTop),
                        dp(16), dp(16), indicatorPaint);
                break;
            default:
                break;
        }
    }
}
