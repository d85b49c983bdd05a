/*
 * A round FrameLayout button whose circle background is rebuilt from its colour and border fields.
 * Its content is exactly one of image, icon, text or a custom view. Each setter records
 * contentType, shows the matching child, and hides or removes the others. imageView and textView
 * must be assigned before any content setter runs, since they are used without null checks.
 */
package widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Round button over the bar's notch. FloatingBottomNavigation sets up its fields and child views;
 * this class draws the circle and switches between icon, image, text and custom content.
 */
public class CenterButton extends FrameLayout {
    /**
     * Tells which kind of content is showing; getContentType returns it.
     */
    public CenterButtonContentType contentType;
    public int buttonColor;
    public int borderColor;
    /**
     * Pixel width, rounded for the stroke; 0 or less draws no border.
     */
    public float borderWidth;
    public int rippleColor;
    public int shadowColor;
    public String badgeText;
    public int badgeBackgroundColor;
    public int badgeTextColor;
    public int badgeBorderColor;
    public float badgeBorderWidth;
    public float badgeTextSize;
    public float badgeMinSize;
    /**
     * Read by the touch feedback on each press; false skips the scaling.
     */
    public boolean animationsEnabled;
    /**
     * The scale applied on press, with 1 restored on release or cancel.
     */
    public float pressedScale;
    public ImageView imageView;
    public TextView textView;
    public TextView badgeView;
    /**
     * Only custom content is tracked, so that it can be removed when other content replaces it.
     */
    private View customView;

    public CenterButton(Context context) {
        super(context);
        // Clickable, so the view takes press events and reports clicks.
        setClickable(true);
    }

    public final float dpToPx(float dp) {
        // Converts dp to pixels with the screen density: 24dp at density 2 gives 48px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /** Redraws the circle with the button colour and border. */
    public void updateAppearance() {
        // A new drawable is built on each call, so colour or border changes show only after this
        // runs.
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(buttonColor);
        if (borderWidth > 0) {
            circle.setStroke(Math.round(borderWidth), borderColor);
        }
        setBackground(circle);
    }

    public void setImage(int resId) {
        // The cast sends the call to the general overload instead of back into this one.
        setImage((Object) resId);
    }

    /** An image in its own colours: a drawable resource id, a Drawable or a Bitmap. */
    public void setImage(Object image) {
        show(CenterButtonContentType.IMAGE, image);
    }

    /** An icon tinted with the icon colour: a drawable resource id, a Drawable or a Bitmap. */
    public void setIcon(Object icon) {
        show(CenterButtonContentType.ICON, icon);
    }

    public void setText(String text) {
        contentType = CenterButtonContentType.TEXT;
        textView.setText(text);
        textView.setVisibility(VISIBLE);
        imageView.setVisibility(GONE);
        removeCustomView();
    }

    public void setCustomView(View view) {
        contentType = CenterButtonContentType.CUSTOM;
        removeCustomView();
        customView = view;
        imageView.setVisibility(GONE);
        textView.setVisibility(GONE);
        // Inserted at index 0, beneath the image, text and badge children.
        addView(view, 0, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 17));
    }

    private void show(CenterButtonContentType type, Object content) {
        contentType = type;
        // Content of any other type leaves the previous image in place, though type and visibility
        // still switch.
        if (content instanceof Integer) {
            imageView.setImageResource((Integer) content);
        } else if (content instanceof Drawable) {
            imageView.setImageDrawable((Drawable) content);
        } else if (content instanceof Bitmap) {
            imageView.setImageBitmap((Bitmap) content);
        }
        // Image content clears the tint so its own colours show.
        if (type == CenterButtonContentType.IMAGE) {
            // An icon keeps the tint the bar gives it.
            imageView.setImageTintList(null);
        }
        imageView.setVisibility(VISIBLE);
        textView.setVisibility(GONE);
        removeCustomView();
    }

    private void removeCustomView() {
        if (customView != null) {
            removeView(customView);
            customView = null;
        }
    }

    public String getBadge() {
        return badgeText;
    }

    public ImageView getImageView() {
        return imageView;
    }

    public CenterButtonContentType getContentType() {
        return contentType;
    }

    public void setButtonColor(int color) {
        buttonColor = color;
        updateAppearance();
    }

    public void setShadowColor(int color) {
        shadowColor = color;
        // Shadow colours need API 28; on older versions only the field is kept.
        if (Build.VERSION.SDK_INT >= 28) {
            setOutlineSpotShadowColor(color);
            setOutlineAmbientShadowColor(color);
        }
    }

    public void setAnimationsEnabled(boolean enabled) {
        // Only stored; the touch feedback checks it on each touch.
        animationsEnabled = enabled;
    }
}
