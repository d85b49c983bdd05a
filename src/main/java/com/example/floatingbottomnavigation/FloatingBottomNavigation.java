/*
 * Builds a floating bottom navigation bar: a FrameLayout that holds a bar container with one
 * NavItemView per NavItem, plus an optional center button laid out over the bar. The constructor
 * sets pixel defaults, creates both children, overrides the defaults from XML attributes and then
 * pushes the settings into the background drawable and the button. Each public setter stores a
 * value and then calls one or more of updateBackground, updateCenterButton, rebuildItems and
 * requestLayout, depending on what the value affects. onMeasure and onLayout both feed the same
 * inputs to LayoutMetrics.compute and place the bar, the button, the curved notch and the item
 * slots from its fields. dispatchDraw paints a cached, blurred shadow bitmap under the children.
 * Selection is tracked by item id in selectedId, which is also the only value kept in saved
 * instance state.
 */
package com.example.floatingbottomnavigation;

import handlers.ClickAction;

import actions.ItemClickAction;
import actions.LongClickAction;

import com.solvavo.solvavo.R;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import callbacks.RunnableAction;

import compat.ShadowCompat;

import enums.EnumValues;

import outline.BarOutlineProvider;

import java.util.ArrayList;
import java.util.List;

import launch.IntentAction;

import touch.TouchAction;

import widget.CenterButton;
import widget.CenterButtonContentType;
import widget.CenterButtonOutlineProvider;
import widget.CenterButtonPosition;
import widget.IndicatorType;
import widget.InsetsListener;
import widget.LayoutMetrics;
import widget.NavItem;
import widget.NavigationStyle;
import widget.NavigationTheme;

import background.CurvedBackground;
import background.NavBackground;
import background.PillBackground;

import listener.OnCenterButtonClickListener;
import listener.OnItemSelectedListener;

import item.NavItemView;

/**
 * Has two direct children, both added in the constructor: barContainer, which holds the item views
 * and is painted by navBackground, and centerButton, which is added second and so is drawn above
 * the bar. Clipping is turned off here and in barContainer so the raised button and the shadow can
 * draw outside their own bounds.
 */
public class FloatingBottomNavigation extends FrameLayout {
    public static final int DEFAULT_STATE = 0;

    /**
     * The data model. setItems copies the caller's entries into this list, so later changes to the
     * caller's list are not seen until setItems is called again.
     */
    public final ArrayList<NavItem> items = new ArrayList<>();
    /**
     * Kept parallel to items by rebuildItems: itemViews.get(i) is built from items.get(i).
     * selectPosition depends on this when it compares view indexes with item positions.
     */
    public final ArrayList<NavItemView> itemViews = new ArrayList<>();
    public final FrameLayout barContainer;
    public final CenterButton centerButton;
    public NavigationStyle navigationStyle = NavigationStyle.CURVED;
    public NavBackground navBackground;
    public final LayoutMetrics layoutMetrics = new LayoutMetrics();
    /**
     * Selection is stored by item id rather than by position, so it survives rebuildItems and
     * setItems while an item with that id still exists. null means nothing is selected.
     */
    public String selectedId;
    public OnItemSelectedListener onItemSelectedListener;
    public OnCenterButtonClickListener onCenterButtonClickListener;
    public boolean centerButtonEnabled = true;
    /**
     * These field initializers are replaced in the constructor by dpToPx conversions, so after
     * construction centerButtonSize and centerButtonElevation hold pixels.
     */
    public float centerButtonSize = 64.0F;
    public int centerButtonColor = Color.BLUE;
    public int centerButtonIconColor = Color.WHITE;
    public int centerButtonBorderColor = Color.WHITE;
    public float centerButtonBorderWidth = 0.0F;
    public float centerButtonElevation = 8.0F;
    public int centerButtonShadowColor = Color.parseColor("#59000000");
    /**
     * The position and both offsets are passed to LayoutMetrics.compute on every measure and
     * layout pass. The offsets are stored in pixels.
     */
    public CenterButtonPosition centerButtonPosition;
    public float centerButtonOffsetX;
    public float centerButtonOffsetY;
    /**
     * A value of -1 means not set, and updateBackground then falls back to
     * navigationBackgroundColor. Because -1 is also the int value of opaque white, setting opaque
     * white here acts the same as leaving it unset.
     */
    public int pillBackgroundColor;
    public int curvedBackgroundColor;
    public int barBorderColor;
    public float barBorderWidth;
    public float cornerRadius;
    public int barShadowColor;
    /**
     * A cached bitmap the size of this whole view, owned by this class. dispatchDraw recycles it
     * and builds a new one whenever layoutDirty is set.
     */
    public Bitmap shadowBitmap;
    /**
     * Set by updateBackground, and by onLayout when the bar bounds change. dispatchDraw clears it
     * after it rebuilds the shadow.
     */
    public boolean layoutDirty;
    /**
     * The last bar bounds seen by onLayout. They start at values no real layout produces, so the
     * first layout always counts as a change and marks the shadow dirty.
     */
    public int lastLayoutLeft;
    public int lastLayoutTop;
    public int lastLayoutWidth;
    public int lastLayoutHeight;
    /**
     * The requested bar height in pixels. onMeasure and onLayout raise it to the content height if
     * the content needs more room.
     */
    public float barHeight;
    public int navigationBackgroundColor;
    public int accentColor;
    public int unselectedColor;
    public int selectedIconColor;
    public int unselectedIconColor;
    public int selectedTextColor;
    public int unselectedTextColor;
    public boolean showLabels;
    public float iconSize;
    public float labelTextSize;
    public int badgeBackgroundColor;
    public int badgeTextColor;
    public float badgeTextSize;
    public float badgeMinSize;
    public IndicatorType indicatorType;
    public int indicatorColor;
    public float indicatorPaddingLeft;
    public float indicatorPaddingTop;
    public float indicatorPaddingRight;
    public boolean gradientEnabled;
    public int backgroundShape;
    public int gradientStartColor;
    public int gradientCenterColor;
    public int gradientEndColor;
    public int gradientAngle;
    public boolean animationsEnabled;
    public int animationDuration;
    public int itemLayoutMode;
    public boolean notchEnabled;
    public float notchRadius;
    public float notchDepth;
    public boolean fitSystemWindowsBottom;
    public float minBarHeight;
    /**
     * -1 means use iconSize. rebuildItems replaces any value that is not positive with iconSize.
     */
    public float selectedIconSize;
    public float horizontalMargin;
    public float bottomMargin;
    public float barElevation;

    /**
     * Order matters here: barContainer and centerButton must exist before updateBackground and
     * updateCenterButton run at the end, and the attributes must be read before those calls so
     * they push the final values.
     */
    public FloatingBottomNavigation(Context context, AttributeSet attrs) {
        super(context, attrs);
        navigationStyle = NavigationStyle.CURVED;
        // dpToPx reads getResources(), which is usable once super() has returned.
        barHeight = dpToPx(56.0F);
        cornerRadius = dpToPx(24.0F);
        barElevation = dpToPx(6.0F);
        barShadowColor = Color.parseColor("#33000000");
        horizontalMargin = 0.0F;
        bottomMargin = 0.0F;
        navigationBackgroundColor = Color.WHITE;
        // Both style-specific colors start unset, so the bar uses navigationBackgroundColor until
        // one of them is set.
        pillBackgroundColor = -1;
        curvedBackgroundColor = -1;
        barBorderColor = 0;
        barBorderWidth = 0.0F;
        accentColor = Color.BLUE;
        unselectedColor = Color.GRAY;
        selectedIconColor = Color.WHITE;
        selectedTextColor = Color.WHITE;
        unselectedIconColor = Color.WHITE;
        unselectedTextColor = Color.WHITE;
        showLabels = true;
        iconSize = dpToPx(24.0F);
        selectedIconSize = -1.0F;
        minBarHeight = 0.0F;
        labelTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12.0F, getResources().getDisplayMetrics());
        badgeBackgroundColor = Color.RED;
        badgeTextColor = Color.WHITE;
        badgeTextSize = -1.0F;
        badgeMinSize = -1.0F;
        indicatorType = IndicatorType.NONE;
        // Copies accentColor as it is now. Changing accentColor later does not change
        // indicatorColor.
        indicatorColor = accentColor;
        indicatorPaddingLeft = 0.0F;
        indicatorPaddingTop = 0.0F;
        indicatorPaddingRight = 0.0F;
        gradientEnabled = false;
        backgroundShape = 1;
        gradientStartColor = 0;
        gradientCenterColor = 0;
        gradientEndColor = 0;
        gradientAngle = 0;
        animationsEnabled = true;
        animationDuration = 250;
        itemLayoutMode = 6;
        notchEnabled = true;
        notchRadius = dpToPx(36.0F);
        notchDepth = dpToPx(16.0F);
        centerButtonSize = dpToPx(64.0F);
        centerButtonPosition = CenterButtonPosition.CENTER;
        centerButtonIconColor = Color.WHITE;
        centerButtonColor = Color.BLUE;
        centerButtonBorderColor = Color.WHITE;
        centerButtonBorderWidth = 0.0F;
        centerButtonElevation = dpToPx(8.0F);
        centerButtonShadowColor = Color.parseColor("#59000000");
        // With layoutDirty true and the last-bounds values set to impossible sizes, the first
        // onLayout and dispatchDraw always build the shadow bitmap.
        layoutDirty = true;
        lastLayoutLeft = Integer.MIN_VALUE;
        lastLayoutTop = Integer.MIN_VALUE;
        lastLayoutWidth = -1;
        lastLayoutHeight = -1;
        fitSystemWindowsBottom = true;
        // Without this, the center button would be cut off where it rises above or hangs below the
        // bar.
        setClipToPadding(false);
        setClipChildren(false);
        barContainer = new FrameLayout(getContext());
        barContainer.setClipToPadding(false);
        barContainer.setClipChildren(false);
        barContainer.setOutlineProvider(new BarOutlineProvider(1, this));
        // The outline is set but not used for clipping, so item content is not cut to the bar's
        // rounded shape.
        barContainer.setClipToOutline(false);
        addView(barContainer);
        // Default center button state and its image, text and badge child views.
        CenterButton button = new CenterButton(getContext());
        button.contentType = CenterButtonContentType.ICON;
        button.buttonColor = Color.BLUE;
        button.borderColor = Color.WHITE;
        button.borderWidth = 0.0F;
        button.rippleColor = Color.parseColor("#33FFFFFF");
        button.shadowColor = Color.parseColor("#59000000");
        button.badgeText = null;
        button.badgeBackgroundColor = Color.parseColor("#FF2D55");
        button.badgeTextColor = Color.WHITE;
        button.badgeBorderColor = Color.WHITE;
        button.badgeBorderWidth = 1.5F;
        button.badgeTextSize = -1.0F;
        button.badgeMinSize = -1.0F;
        button.animationsEnabled = true;
        button.pressedScale = 0.9F;
        button.setClipToPadding(false);
        button.setClipChildren(false);
        button.setOutlineProvider(new CenterButtonOutlineProvider());
        button.setClipToOutline(false);
        // The outline shadow color setters exist only from API 28. On older versions the button's
        // shadow keeps the platform default color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            button.setOutlineSpotShadowColor(button.shadowColor);
            button.setOutlineAmbientShadowColor(button.shadowColor);
        }
        button.imageView = new ImageView(button.getContext());
        button.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        // The image, text and badge views are stacked in the order they are added, so the badge,
        // added last and given its own elevation, draws above both.
        button.addView(button.imageView, imageParams);
        button.textView = new TextView(button.getContext());
        button.textView.setGravity(Gravity.CENTER);
        button.textView.setTextColor(Color.WHITE);
        // The text view starts hidden because the default content type is ICON.
        button.textView.setVisibility(GONE);
        FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        button.addView(button.textView, textParams);
        button.badgeView = new TextView(button.getContext());
        button.badgeView.setGravity(Gravity.CENTER);
        button.badgeView.setIncludeFontPadding(false);
        button.badgeView.setTypeface(Typeface.DEFAULT_BOLD);
        button.badgeView.setVisibility(GONE);
        button.badgeView.setElevation(button.dpToPx(4.0F));
        FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
        button.addView(button.badgeView, badgeParams);
        // Applies the fields assigned above to the button's drawing before it is added to this
        // view.
        button.updateAppearance();
        // The touch listener is built around the button itself. Click and long-click listeners are
        // attached later, in updateCenterButton.
        button.setOnTouchListener(new TouchAction(1, button));
        centerButton = button;
        addView(centerButton);
        // attrs is null when the view is created from code. In that case the defaults set above
        // stay in place.
        if (attrs != null) {
            TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.FloatingBottomNavigation);
            // A styleVariant of 1 selects PILL. Any other value, including the default 0, selects
            // CURVED.
            int style = array.getInt(R.styleable.FloatingBottomNavigation_styleVariant, 0);
            navigationStyle = style == 1 ? NavigationStyle.PILL : NavigationStyle.CURVED;
            barHeight = array.getDimension(R.styleable.FloatingBottomNavigation_heightBar, dpToPx(56.0F));
            cornerRadius = array.getDimension(R.styleable.FloatingBottomNavigation_cornerRounding, dpToPx(24.0F));
            horizontalMargin = array.getDimension(R.styleable.FloatingBottomNavigation_horizontalMargin, 0.0F);
            bottomMargin = array.getDimension(R.styleable.FloatingBottomNavigation_bottomMargin, 0.0F);
            barElevation = array.getDimension(R.styleable.FloatingBottomNavigation_barElevation, dpToPx(6.0F));
            barShadowColor = array.getColor(R.styleable.FloatingBottomNavigation_shadowColor, Color.parseColor("#33000000"));
            navigationBackgroundColor = array.getColor(R.styleable.FloatingBottomNavigation_backdropColor, Color.WHITE);
            barBorderWidth = array.getDimension(R.styleable.FloatingBottomNavigation_barStrokeWidth, 0.0F);
            barBorderColor = array.getColor(R.styleable.FloatingBottomNavigation_barStrokeColor, 0);
            gradientEnabled = array.getBoolean(R.styleable.FloatingBottomNavigation_gradientEnabled, false);
            int shape = array.getInt(R.styleable.FloatingBottomNavigation_gradientType, 0);
            // The attribute value is used as an index into the array returned by
            // EnumValues.ordinals(3), so it must be a valid index there or an
            // ArrayIndexOutOfBoundsException is thrown.
            backgroundShape = EnumValues.ordinals(3)[shape];
            gradientStartColor = array.getColor(R.styleable.FloatingBottomNavigation_gradientStartColor, 0);
            gradientCenterColor = array.getColor(R.styleable.FloatingBottomNavigation_gradientCenterColor, 0);
            gradientEndColor = array.getColor(R.styleable.FloatingBottomNavigation_gradientEndColor, 0);
            gradientAngle = array.getInteger(R.styleable.FloatingBottomNavigation_gradientAngle, 0);
            accentColor = array.getColor(R.styleable.FloatingBottomNavigation_selectedAccentColor, Color.BLUE);
            unselectedColor = array.getColor(R.styleable.FloatingBottomNavigation_unselectedColor, Color.GRAY);
            // The four selected and unselected color fallbacks use accentColor and unselectedColor
            // as just read, so these reads must come after those two. With attributes present, the
            // selected icon color defaults to the accent color rather than to the code default.
            selectedIconColor = array.getColor(R.styleable.FloatingBottomNavigation_selectedIconColor, accentColor);
            unselectedIconColor = array.getColor(R.styleable.FloatingBottomNavigation_unselectedIconColor, unselectedColor);
            selectedTextColor = array.getColor(R.styleable.FloatingBottomNavigation_selectedTextColor, accentColor);
            unselectedTextColor = array.getColor(R.styleable.FloatingBottomNavigation_unselectedTextColor, unselectedColor);
            showLabels = array.getBoolean(R.styleable.FloatingBottomNavigation_showLabels, true);
            iconSize = array.getDimension(R.styleable.FloatingBottomNavigation_iconDimension, dpToPx(24.0F));
            labelTextSize = array.getDimension(R.styleable.FloatingBottomNavigation_labelTextSize, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12.0F, getResources().getDisplayMetrics()));
            array.getColor(R.styleable.FloatingBottomNavigation_pressedColor, Color.parseColor("#1F000000"));
            int indType = array.getInt(R.styleable.FloatingBottomNavigation_indicatorType, 0);
            // The attribute is read as an ordinal of IndicatorType, so it must be within
            // values().length.
            indicatorType = IndicatorType.values()[indType];
            // When the indicator fill attribute is missing, the indicator uses the accent color
            // read above.
            indicatorColor = array.hasValue(R.styleable.FloatingBottomNavigation_indicatorFill) ? array.getColor(R.styleable.FloatingBottomNavigation_indicatorFill, accentColor) : accentColor;
            indicatorPaddingLeft = array.getDimension(R.styleable.FloatingBottomNavigation_itemIndicatorPaddingLeft, 0.0F);
            indicatorPaddingTop = array.getDimension(R.styleable.FloatingBottomNavigation_indicatorPaddingTop, 0.0F);
            indicatorPaddingRight = array.getDimension(R.styleable.FloatingBottomNavigation_indicatorRightPadding, 0.0F);
            animationsEnabled = array.getBoolean(R.styleable.FloatingBottomNavigation_animationsEnabled, true);
            animationDuration = array.getInteger(R.styleable.FloatingBottomNavigation_animationDuration, 250);
            int layoutMode = array.getInt(R.styleable.FloatingBottomNavigation_appearanceMode, 5);
            // The appearance mode attribute is mapped through EnumValues.ordinals(6) in the same
            // way as the gradient type above, with the same index precondition.
            itemLayoutMode = EnumValues.ordinals(6)[layoutMode];
            notchEnabled = array.getBoolean(R.styleable.FloatingBottomNavigation_notchEnabled, true);
            notchRadius = array.getDimension(R.styleable.FloatingBottomNavigation_notchRadius, dpToPx(36.0F));
            notchDepth = array.getDimension(R.styleable.FloatingBottomNavigation_notchDepth, dpToPx(16.0F));
            centerButtonEnabled = array.getBoolean(R.styleable.FloatingBottomNavigation_centerButtonEnabled, true);
            centerButtonSize = array.getDimension(R.styleable.FloatingBottomNavigation_centerButtonSize, dpToPx(64.0F));
            // With attributes present, the button color defaults to accentColor. Without
            // attributes it stays at the code default.
            centerButtonColor = array.getColor(R.styleable.FloatingBottomNavigation_centerButtonColor, accentColor);
            centerButtonIconColor = array.getColor(R.styleable.FloatingBottomNavigation_centerButtonIconColor, Color.WHITE);
            centerButtonBorderWidth = array.getDimension(R.styleable.FloatingBottomNavigation_centerButtonBorderWidth, 0.0F);
            centerButtonBorderColor = array.getColor(R.styleable.FloatingBottomNavigation_centerButtonBorderColor, Color.WHITE);
            centerButtonElevation = array.getDimension(R.styleable.FloatingBottomNavigation_centerButtonElevation, dpToPx(8.0F));
            centerButtonShadowColor = array.getColor(R.styleable.FloatingBottomNavigation_centerButtonShadowColor, Color.parseColor("#59000000"));
            // The image and text attributes are applied to the button right away rather than
            // stored in fields. updateCenterButton, called at the end of the constructor, then
            // tints the image based on the content type that results.
            if (array.hasValue(R.styleable.FloatingBottomNavigation_centerButtonImage)) {
                centerButton.setImage(array.getResourceId(R.styleable.FloatingBottomNavigation_centerButtonImage, 0));
            }
            if (array.hasValue(R.styleable.FloatingBottomNavigation_centerButtonText)) {
                centerButton.setText(array.getString(R.styleable.FloatingBottomNavigation_centerButtonText));
            }
            int pos = array.getInt(R.styleable.FloatingBottomNavigation_centerButtonPosition, 0);
            // The attribute is read as an ordinal of CenterButtonPosition, with the same range
            // precondition.
            centerButtonPosition = CenterButtonPosition.values()[pos];
            centerButtonOffsetX = array.getDimension(R.styleable.FloatingBottomNavigation_centerButtonOffsetX, 0.0F);
            centerButtonOffsetY = array.getDimension(R.styleable.FloatingBottomNavigation_centerButtonOffsetY, 0.0F);
            int tint = array.getColor(R.styleable.FloatingBottomNavigation_badgeColor, Color.RED);
            // Two levels of fallback: badgeBackgroundColor falls back to badgeColor, and
            // badgeColor falls back to red.
            badgeBackgroundColor = array.getColor(R.styleable.FloatingBottomNavigation_badgeBackgroundColor, tint);
            badgeTextColor = array.getColor(R.styleable.FloatingBottomNavigation_badgeNumberColor, Color.WHITE);
            badgeTextSize = array.getDimension(R.styleable.FloatingBottomNavigation_badgeTextSize, -1.0F);
            badgeMinSize = array.getDimension(R.styleable.FloatingBottomNavigation_badgeMinSize, -1.0F);
            fitSystemWindowsBottom = array.getBoolean(R.styleable.FloatingBottomNavigation_fitSystemWindowsBottom, true);
            // Defaults to the iconSize read just above, so when attributes are present this field
            // holds a positive size unless the attribute sets something else.
            selectedIconSize = array.getDimension(R.styleable.FloatingBottomNavigation_selectedIconSize, iconSize);
            minBarHeight = array.getDimension(R.styleable.FloatingBottomNavigation_minBarHeight, 0.0F);
            pillBackgroundColor = array.getColor(R.styleable.FloatingBottomNavigation_pillBackgroundColor, -1);
            curvedBackgroundColor = array.getColor(R.styleable.FloatingBottomNavigation_curvedBackgroundColor, -1);
            // The TypedArray must not be used after recycle(), so every attribute read has to
            // happen before this call.
            array.recycle();
        }
        // Pushes the final field values into the drawable and the button. The listener then reacts
        // to window insets for the life of the view.
        updateBackground();
        updateCenterButton();
        ViewCompat.setOnApplyWindowInsetsListener(this, new InsetsListener(this));
    }

    /**
     * Builds a new drawable on every call, so any notch geometry set in onLayout is lost until the
     * next layout pass. It chooses the style-specific color when one is set: for example, PILL
     * with pillBackgroundColor -1 uses navigationBackgroundColor. The bar's own elevation is set
     * to zero because its shadow is the bitmap from dispatchDraw. Setting layoutDirty makes that
     * bitmap rebuild, which is why the elevation and shadow color setters go through this method.
     */
    public final void updateBackground() {
        navBackground = (navigationStyle == NavigationStyle.CURVED) ? new CurvedBackground() : new PillBackground();
        int bgColor = navigationBackgroundColor;
        if (navigationStyle == NavigationStyle.PILL && pillBackgroundColor != -1) {
            bgColor = pillBackgroundColor;
        } else if (navigationStyle != NavigationStyle.PILL && curvedBackgroundColor != -1) {
            bgColor = curvedBackgroundColor;
        }
        navBackground.color = bgColor;
        navBackground.invalidateSelf();
        navBackground.borderColor = barBorderColor;
        navBackground.borderWidth = barBorderWidth;
        navBackground.invalidateSelf();
        navBackground.cornerRadius = cornerRadius;
        navBackground.invalidateSelf();
        navBackground.gradientEnabled = gradientEnabled;
        navBackground.backgroundShape = backgroundShape;
        navBackground.gradientStartColor = gradientStartColor;
        navBackground.gradientCenterColor = gradientCenterColor;
        navBackground.gradientEndColor = gradientEndColor;
        navBackground.gradientAngle = gradientAngle;
        navBackground.updateBounds(navBackground.getBounds());
        navBackground.invalidateSelf();
        barContainer.setBackground(navBackground);
        // Zero elevation and cleared shadow colors stop the platform from drawing its own shadow
        // on top of the bitmap shadow.
        barContainer.setElevation(0.0F);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ShadowCompat.clearSpotShadowColor(barContainer);
            ShadowCompat.clearAmbientShadowColor(barContainer);
        }
        // Makes BarOutlineProvider recompute the outline for the new background and corner radius.
        barContainer.invalidateOutline();
        layoutDirty = true;
        invalidate();
    }

    public NavigationStyle getNavigationStyle() {
        return navigationStyle;
    }

    /**
     * requestLayout is needed because onLayout is the only place that writes notch geometry into a
     * CurvedBackground.
     */
    public void setNavigationStyle(NavigationStyle style) {
        navigationStyle = style;
        updateBackground();
        requestLayout();
    }

    /**
     * A null list clears every item. rebuildItems keeps the current selectedId when an item with
     * that id is present.
     */
    public void setItems(List<NavItem> list) {
        items.clear();
        if (list != null) {
            items.addAll(list);
        }
        rebuildItems();
        requestLayout();
    }

    /**
     * Returns null when nothing is selected or when selectedId matches no item.
     */
    public NavItem getSelectedItem() {
        int pos = getSelectedPosition();
        return pos != -1 ? items.get(pos) : null;
    }

    /**
     * A linear scan that returns the first item whose id equals selectedId. Every item id must be
     * non-null, because equals is called on each one.
     */
    public int getSelectedPosition() {
        if (selectedId != null) {
            for (int i = 0; i < items.size(); ++i) {
                if (items.get(i).id.equals(selectedId)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Only one listener is kept, and a new call replaces the old one. selectPosition and
     * selectById do not call it themselves.
     */
    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        onItemSelectedListener = listener;
    }

    public void setOnCenterButtonClickListener(OnCenterButtonClickListener listener) {
        onCenterButtonClickListener = listener;
    }

    /**
     * Wraps the Runnable in a click listener. This replaces any listener set earlier through any
     * of the three center-button listener setters.
     */
    public void setCenterButtonAction(Runnable action) {
        setOnCenterButtonClickListener(new RunnableAction(17, action));
    }

    /**
     * Wraps the Intent, together with this view, in a click listener, which replaces any earlier
     * one.
     */
    public void setCenterButtonActivity(Intent intent) {
        setOnCenterButtonClickListener(new IntentAction(8, this, intent));
    }

    /**
     * barElevation is read only when dispatchDraw builds the shadow. updateBackground sets
     * layoutDirty, so the next draw uses the new value.
     */
    public void setBarElevation(float dp) {
        barElevation = dpToPx(dp);
        updateBackground();
    }

    /**
     * Only requests a layout. The bar is still raised to the height its content needs, so a small
     * value may have no visible effect.
     */
    public void setBarHeight(float dp) {
        barHeight = dpToPx(dp);
        requestLayout();
    }

    public void setHorizontalMargin(float dp) {
        horizontalMargin = dpToPx(dp);
        requestLayout();
    }

    public void setBottomMargin(float dp) {
        bottomMargin = dpToPx(dp);
        requestLayout();
    }

    /**
     * Calling updateBackground marks the shadow dirty so that dispatchDraw repaints it in the new
     * color.
     */
    public void setShadowColor(int color) {
        barShadowColor = color;
        updateBackground();
    }

    public void setNavigationBackgroundColor(int color) {
        navigationBackgroundColor = color;
        updateBackground();
    }

    public void setPillBackgroundColor(int color) {
        pillBackgroundColor = color;
        updateBackground();
    }

    public void setCurvedBackgroundColor(int color) {
        curvedBackgroundColor = color;
        updateBackground();
    }

    public void setGradientEnabled(boolean enabled) {
        gradientEnabled = enabled;
        updateBackground();
    }

    public void setGradientStartColor(int color) {
        gradientStartColor = color;
        updateBackground();
    }

    public void setGradientCenterColor(int color) {
        gradientCenterColor = color;
        updateBackground();
    }

    public void setGradientEndColor(int color) {
        gradientEndColor = color;
        updateBackground();
    }

    public void setGradientAngle(int angle) {
        gradientAngle = angle;
        updateBackground();
    }

    /**
     * Affects both the drawable and LayoutMetrics.compute, which receives cornerRadius, so both a
     * new background and a new layout are needed.
     */
    public void setCornerRadius(float dp) {
        cornerRadius = dpToPx(dp);
        updateBackground();
        requestLayout();
    }

    /**
     * Label visibility is applied to each item view, and it changes the content height used in
     * measuring, so both a rebuild and a layout are needed.
     */
    public void setShowLabels(boolean show) {
        showLabels = show;
        rebuildItems();
        requestLayout();
    }

    /**
     * Passes the flag to the center button. deselectAll reads this field for its animate argument.
     */
    public void setAnimationsEnabled(boolean enabled) {
        animationsEnabled = enabled;
        updateCenterButton();
        rebuildItems();
    }

    /**
     * The notch values reach the CurvedBackground only in onLayout, so each notch setter needs
     * just a new layout.
     */
    public void setNotchEnabled(boolean enabled) {
        notchEnabled = enabled;
        requestLayout();
    }

    public void setNotchRadius(float dp) {
        notchRadius = dpToPx(dp);
        requestLayout();
    }

    public void setNotchDepth(float dp) {
        notchDepth = dpToPx(dp);
        requestLayout();
    }

    /**
     * The center button changes the measured height, through its overhang, and decides whether a
     * notch is cut, so a layout is requested as well as a button update.
     */
    public void setCenterButtonEnabled(boolean enabled) {
        centerButtonEnabled = enabled;
        updateCenterButton();
        requestLayout();
    }

    public void setCenterButtonColor(int color) {
        centerButtonColor = color;
        updateCenterButton();
    }

    public void setCenterButtonIconColor(int color) {
        centerButtonIconColor = color;
        updateCenterButton();
    }

    /**
     * The button is measured at exactly this size in onMeasure, and its overhang changes the outer
     * height.
     */
    public void setCenterButtonSize(float dp) {
        centerButtonSize = dpToPx(dp);
        updateCenterButton();
        requestLayout();
    }

    public void setCenterButtonPosition(CenterButtonPosition position) {
        centerButtonPosition = position;
        requestLayout();
    }

    public void setCenterButtonOffsetX(float dp) {
        centerButtonOffsetX = dpToPx(dp);
        requestLayout();
    }

    public void setCenterButtonOffsetY(float dp) {
        centerButtonOffsetY = dpToPx(dp);
        requestLayout();
    }

    public void setCenterButtonBorderColor(int color) {
        centerButtonBorderColor = color;
        updateCenterButton();
    }

    public void setCenterButtonBorderWidth(float dp) {
        centerButtonBorderWidth = dpToPx(dp);
        updateCenterButton();
    }

    public void setCenterButtonElevation(float dp) {
        centerButtonElevation = dpToPx(dp);
        updateCenterButton();
    }

    public void setCenterButtonShadowColor(int color) {
        centerButtonShadowColor = color;
        updateCenterButton();
    }

    /**
     * These four methods pass the content straight to the button without calling
     * updateCenterButton, so the icon tint is applied again only on the next call to
     * updateCenterButton.
     */
    public void setCenterButtonIcon(Object resId) {
        centerButton.setIcon(resId);
    }

    public void setCenterButtonImage(Object resId) {
        centerButton.setImage(resId);
    }

    public void setCenterButtonText(String text) {
        centerButton.setText(text);
    }

    public void setCenterButtonCustomView(View view) {
        centerButton.setCustomView(view);
    }

    /**
     * Item views keep their own copies of the badge settings, so every badge setter rebuilds all
     * the views from scratch.
     */
    public void setBadgeBackgroundColor(int color) {
        badgeBackgroundColor = color;
        rebuildItems();
    }

    public void setBadgeTextColor(int color) {
        badgeTextColor = color;
        rebuildItems();
    }

    /**
     * The argument is in sp. For example, 10 sp at a scaled density of 2 is stored as 20 px.
     */
    public void setBadgeTextSize(float textSize) {
        badgeTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize, getResources().getDisplayMetrics());
        rebuildItems();
    }

    public void setBadgeMinSize(float dp) {
        badgeMinSize = dpToPx(dp);
        rebuildItems();
    }

    /**
     * Turning this off clears any bottom padding right away. Turning it on only sets the flag
     * here.
     */
    public void setFitSystemWindowsBottom(boolean fit) {
        fitSystemWindowsBottom = fit;
        if (!fit && getPaddingBottom() != 0) {
            setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), 0);
            requestLayout();
        }
    }

    public void setIconSize(float dp) {
        iconSize = dpToPx(dp);
        rebuildItems();
        requestLayout();
    }

    public void setLabelSize(float sp) {
        labelTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getResources().getDisplayMetrics());
        rebuildItems();
        requestLayout();
    }

    /**
     * Same as setLabelSize, and the value is likewise in sp.
     */
    public void setLabelTextSize(float size) {
        setLabelSize(size);
    }

    public void setSelectedIconColor(int color) {
        selectedIconColor = color;
        rebuildItems();
    }

    public void setSelectedTextColor(int color) {
        selectedTextColor = color;
        rebuildItems();
    }

    public void setUnselectedIconColor(int color) {
        unselectedIconColor = color;
        rebuildItems();
    }

    public void setUnselectedTextColor(int color) {
        unselectedTextColor = color;
        rebuildItems();
    }

    public void setIndicatorType(IndicatorType type) {
        indicatorType = type;
        rebuildItems();
    }

    public void setIndicatorColor(int color) {
        indicatorColor = color;
        rebuildItems();
    }

    public int getIndicatorColor() {
        return indicatorColor;
    }

    public void setTypeface(Typeface typeface) {
        rebuildItems();
    }

    public void setTheme(NavigationTheme theme) {
        throw null;
    }

    /**
     * Tears down and rebuilds all item views from the current {@link #items} list
     * and restores the selection.
     */
    public final void rebuildItems() {
        // Clearing barContainer and itemViews together keeps the container's children, itemViews
        // and items aligned by index. Each view gets a new click listener that captures its
        // current position.
        barContainer.removeAllViews();
        itemViews.clear();
        for (int position = 0; position < items.size(); ++position) {
            NavItem item = items.get(position);
            NavItemView itemView = new NavItemView(getContext(), item);
            itemView.selectedIconColor = selectedIconColor;
            itemView.unselectedIconColor = unselectedIconColor;
            itemView.selectedTextColor = selectedTextColor;
            itemView.unselectedTextColor = unselectedTextColor;
            itemView.showLabel = showLabels;
            itemView.iconSize = iconSize;
            // A positive selectedIconSize sizes the selected icon; otherwise the plain icon size is
            // used. The default -1 gives iconSize.
            float selectedIconSize = this.selectedIconSize;
            if (!(selectedIconSize > 0.0F)) {
                selectedIconSize = iconSize;
            }
            itemView.selectedIconSize = selectedIconSize;
            // Uses the new view's own selected flag for its starting icon size. The real selection
            // is restored at the end of this method through selectById or selectPosition.
            float currentIconSize = itemView.selected ? selectedIconSize : iconSize;
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) itemView.iconView.getLayoutParams();
            layoutParams.width = (int) currentIconSize;
            layoutParams.height = (int) currentIconSize;
            itemView.iconView.setLayoutParams(layoutParams);
            itemView.labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, labelTextSize);
            itemView.labelView.setVisibility(showLabels ? VISIBLE : GONE);
            // Applied without animation, because the view is being created rather than changed by
            // the user.
            itemView.setSelectedState(itemView.selected, false);
            itemView.indicatorType = indicatorType;
            itemView.indicatorColor = indicatorColor;
            itemView.indicatorPaddingLeft = indicatorPaddingLeft;
            itemView.indicatorPaddingTop = indicatorPaddingTop;
            itemView.indicatorPaddingRight = indicatorPaddingRight;
            itemView.invalidate();
            itemView.layoutMode = itemLayoutMode;
            itemView.animationDuration = animationDuration;
            itemView.badgeBackgroundColor = badgeBackgroundColor;
            itemView.badgeTextColor = badgeTextColor;
            // updateBadge runs again after the sizes are set, so the badge reflects both its
            // colors and its sizes.
            itemView.updateBadge();
            itemView.badgeTextSize = badgeTextSize;
            itemView.badgeMinSize = badgeMinSize;
            itemView.updateBadge();
            itemView.setOnClickListener(new ItemClickAction(this, position, 2, item));
            // An item flagged as selected becomes the selection only when none exists yet. For
            // example, with selectedId null and items B and C both flagged, B wins, and an
            // existing selectedId always takes priority.
            if (item.selected && selectedId == null) {
                selectedId = item.id;
            }
            barContainer.addView(itemView);
            itemViews.add(itemView);
        }
        // Restores the selection without animation. With no selection and at least one item, the
        // first item is selected. With an empty list, nothing happens.
        if (selectedId != null) {
            selectById(selectedId, false);
        } else if (!items.isEmpty()) {
            selectPosition(0, false);
        }
    }

    /**
     * When the button is disabled it is only hidden, and the other settings are skipped.
     * setCenterButtonEnabled(true) calls this method again, so every setting is applied then.
     */
    public final void updateCenterButton() {
        centerButton.setVisibility(centerButtonEnabled ? VISIBLE : GONE);
        if (centerButtonEnabled) {
            centerButton.setButtonColor(centerButtonColor);
            if (centerButton.getImageView() != null) {
                // An icon is tinted with centerButtonIconColor. Any other content type has its
                // tint and color filter cleared so the image keeps its own colors.
                if (centerButton.getContentType() == CenterButtonContentType.ICON) {
                    centerButton.getImageView().setImageTintList(ColorStateList.valueOf(centerButtonIconColor));
                } else {
                    centerButton.getImageView().setImageTintList(null);
                    centerButton.getImageView().setColorFilter(null);
                }
            }
            centerButton.borderColor = centerButtonBorderColor;
            centerButton.borderWidth = centerButtonBorderWidth;
            centerButton.updateAppearance();
            centerButton.setElevation(centerButtonElevation);
            centerButton.setShadowColor(centerButtonShadowColor);
            centerButton.setAnimationsEnabled(animationsEnabled);
            // New click and long-click wrappers around this view are attached on every call,
            // replacing the previous ones.
            centerButton.setOnClickListener(new ClickAction(15, this));
            centerButton.setOnLongClickListener(new LongClickAction(1, this));
        }
    }

    /**
     * A position outside the items range is ignored, and selectedId stays as it was. Only views
     * whose state actually changes are updated, so an item that is already selected does not
     * animate again.
     */
    public final void selectPosition(int position, boolean animate) {
        if (position >= 0 && position < items.size()) {
            selectedId = items.get(position).id;
            for (int index = 0; index < itemViews.size(); ++index) {
                NavItemView iv = itemViews.get(index);
                boolean shouldBeSelected = (index == position);
                if (iv.selected != shouldBeSelected) {
                    iv.selected = shouldBeSelected;
                    iv.setSelectedState(shouldBeSelected, animate);
                }
            }
        }
    }

    /**
     * The animation follows animationsEnabled rather than a caller argument.
     */
    public final void deselectAll() {
        selectedId = null;
        for (int index = 0; index < itemViews.size(); index++) {
            final NavItemView iv = itemViews.get(index);
            if (iv.selected) {
                iv.selected = false;
                iv.setSelectedState(false, animationsEnabled);
            }
        }
    }

    /**
     * Selects the first item with a matching id. If no item matches, nothing changes. Every item
     * id must be non-null.
     */
    public final void selectById(String id, boolean animate) {
        for (int index = 0; index < items.size(); ++index) {
            if (items.get(index).id.equals(id)) {
                selectPosition(index, animate);
                return;
            }
        }
    }

    /**
     * Converts using the display density. For example, at density 2.0, 24 dp gives 48 px.
     */
    public final float dpToPx(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int measuredWidth = right - left;
        int measuredHeight = bottom - top;
        int effectiveBarHeight = (int) barHeight;
        // Must match the formula in onMeasure so measuring and layout agree. For example, at
        // density 2 with iconSize 48, label 24 and labels shown, the content needs 48+16+24+12 =
        // 100 px, and a 112 px barHeight wins.
        float measuredItemHeight = (iconSize + dpToPx(8.0F) + (showLabels ? labelTextSize + dpToPx(6.0F) : 0.0F));
        if (minBarHeight > 0.0F) {
            measuredItemHeight = Math.max(measuredItemHeight, minBarHeight);
        }
        effectiveBarHeight = (int) Math.max(effectiveBarHeight, measuredItemHeight);
        int effectiveBottomMargin = (int) bottomMargin;
        int effectiveHorizontalMarginPx = (int) horizontalMargin;
        int effectiveBottomPadding = getPaddingBottom();
        // The bar, button and notch positions below all come from the layoutMetrics fields filled
        // by this call. Here it gets the real size of the view. onMeasure calls it with the height
        // it computed.
        layoutMetrics.compute(measuredWidth, measuredHeight, effectiveBarHeight, effectiveBottomMargin, effectiveHorizontalMarginPx, effectiveBottomPadding, centerButtonEnabled, centerButtonSize, centerButtonPosition, centerButtonOffsetX, centerButtonOffsetY, notchRadius, notchDepth, cornerRadius, itemViews.size());
        // Only a real change of bar bounds marks the shadow dirty, so a layout pass with the same
        // bounds reuses the cached bitmap.
        boolean boundsChanged = layoutMetrics.left != lastLayoutLeft || layoutMetrics.top != lastLayoutTop || layoutMetrics.width != lastLayoutWidth || layoutMetrics.height != lastLayoutHeight;
        if (boundsChanged) {
            lastLayoutLeft = layoutMetrics.left;
            lastLayoutTop = layoutMetrics.top;
            lastLayoutWidth = layoutMetrics.width;
            lastLayoutHeight = layoutMetrics.height;
            layoutDirty = true;
        }
        barContainer.layout(layoutMetrics.left, layoutMetrics.top, layoutMetrics.left + layoutMetrics.width, layoutMetrics.bottom);
        if (centerButtonEnabled) {
            centerButton.layout(layoutMetrics.centerButtonBounds.left, layoutMetrics.centerButtonBounds.top, layoutMetrics.centerButtonBounds.right, layoutMetrics.centerButtonBounds.bottom);
        }
        // Pill backgrounds have no notch. The instanceof check guards against the style and the
        // drawable type disagreeing.
        if (navigationStyle == NavigationStyle.CURVED && (navBackground instanceof CurvedBackground)) {
            CurvedBackground cb = (CurvedBackground) navBackground;
            if (notchEnabled && centerButtonEnabled) {
                // The drawable paints in barContainer's coordinates, so the notch center is moved
                // relative to the bar's left edge. For example, a notch at 540 with the bar left
                // at 32 gives 508.
                float notchCxRelative = layoutMetrics.notchCenterX - layoutMetrics.left;
                cb.notchCenterX = notchCxRelative;
                cb.notchRadius = layoutMetrics.notchRadius;
                cb.notchDepth = layoutMetrics.notchDepth;
                cb.rebuildPath();
                cb.invalidateSelf();
            } else {
                // Zero notch values with a rebuilt path give a plain bar when the notch or the
                // button is disabled.
                cb.notchCenterX = 0.0F;
                cb.notchRadius = 0.0F;
                cb.notchDepth = 0.0F;
                cb.rebuildPath();
                cb.invalidateSelf();
            }
        }
        // Item views fill the slots in order; the slot at layoutMetrics.selectedIndex stays empty.
        int viewCount = itemViews.size();
        if (viewCount > 0 && layoutMetrics.itemCount > 0) {
            float slotWidthFloat = (float) layoutMetrics.slotWidth;
            int viewIndex = 0;
            // Slots are counted in order and the one at selectedIndex is skipped. For example,
            // with itemCount 5, selectedIndex 2 and 4 views, the views fill slots 0, 1, 3 and 4.
            // With fewer views than open slots, the rest stay empty. Coordinates are relative to
            // barContainer. For example, with slotWidth 216, slot 3 spans 648 to 864.
            for (int slotIndex = 0; slotIndex < layoutMetrics.itemCount && viewIndex < viewCount; ++slotIndex) {
                if (slotIndex != layoutMetrics.selectedIndex) {
                    int childLeft = (int) Math.round((double) (slotIndex * slotWidthFloat));
                    int childRight = (int) Math.round((double) ((slotIndex + 1) * slotWidthFloat));
                    itemViews.get(viewIndex).layout(childLeft, 0, childRight, layoutMetrics.height);
                    ++viewIndex;
                }
            }
        }
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int effectiveBarHeight = (int) barHeight;
        float measuredItemHeight = (iconSize + dpToPx(8.0F) + (showLabels ? labelTextSize + dpToPx(6.0F) : 0.0F));
        if (minBarHeight > 0.0F) {
            measuredItemHeight = Math.max(measuredItemHeight, minBarHeight);
        }
        effectiveBarHeight = (int) Math.max(effectiveBarHeight, measuredItemHeight);
        float extraTop = 0.0F;
        float extraBottom = 0.0F;
        if (centerButtonEnabled) {
            // For example, with bar 112, size 128 and offsetY -40, the top is 56 - 40 - 64 = -48.
            // That gives extraTop = 48 plus 4 dp when the button is elevated, and the bottom at 80
            // needs no extraBottom.
            float centerButtonTop = effectiveBarHeight / 2.0F + centerButtonOffsetY - centerButtonSize / 2.0F;
            if (centerButtonTop < 0.0F) {
                // The extra 4 dp leaves room for the raised button's shadow above it.
                extraTop = -centerButtonTop + (centerButtonElevation > 0.0F ? dpToPx(4.0F) : 0.0F);
            }
            float centerButtonBottom = effectiveBarHeight / 2.0F + centerButtonOffsetY + centerButtonSize / 2.0F;
            if (centerButtonBottom > effectiveBarHeight) {
                extraBottom = centerButtonBottom - effectiveBarHeight;
            }
        }
        // Rounding up keeps a fractional pixel of overhang or margin from being cut off.
        int barOuterHeight = (int) Math.ceil(extraTop + effectiveBarHeight + extraBottom + bottomMargin + getPaddingBottom());
        int effectiveBottomMargin = (int) bottomMargin;
        int effectiveHorizontalMarginPx = (int) horizontalMargin;
        int effectiveBottomPadding = getPaddingBottom();
        layoutMetrics.compute(measuredWidth, barOuterHeight, effectiveBarHeight, effectiveBottomMargin, effectiveHorizontalMarginPx, effectiveBottomPadding, centerButtonEnabled, centerButtonSize, centerButtonPosition, centerButtonOffsetX, centerButtonOffsetY, notchRadius, notchDepth, cornerRadius, itemViews.size());
        if (centerButtonEnabled) {
            centerButton.measure(MeasureSpec.makeMeasureSpec((int) centerButtonSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) centerButtonSize, MeasureSpec.EXACTLY));
        }
        // The bar and item views are measured exactly from LayoutMetrics. Items use itemWidth
        // here, while onLayout places them by slotWidth.
        barContainer.measure(MeasureSpec.makeMeasureSpec(layoutMetrics.width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(layoutMetrics.height, MeasureSpec.EXACTLY));
        if (itemViews.size() > 0) {
            for (NavItemView view : itemViews) {
                view.measure(MeasureSpec.makeMeasureSpec(layoutMetrics.itemWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(layoutMetrics.height, MeasureSpec.EXACTLY));
            }
        }
        setMeasuredDimension(measuredWidth, barOuterHeight);
    }

    /**
     * Draws the blurred bar shadow below the children. The shadow bitmap is
     * rebuilt only after the bar bounds or background settings changed.
     */
    @Override
    public final void dispatchDraw(Canvas canvas) {
        // The shadow is rebuilt only when layoutDirty is set. A rebuild needs a non-empty view and
        // bar, a shadow color with non-zero alpha, and a positive elevation. If any check fails,
        // the bitmap stays null and no shadow is drawn.
        if (layoutDirty) {
            layoutDirty = false;
            // Recycling the old bitmap releases its memory before a new one is allocated.
            if (shadowBitmap != null) {
                shadowBitmap.recycle();
                shadowBitmap = null;
            }
            int width = getWidth();
            int height = getHeight();
            if (width > 0 && height > 0) {
                if (layoutMetrics.width > 0 && layoutMetrics.height > 0 && Color.alpha(barShadowColor) != 0) {
                    // Written as a negation so that a NaN elevation is excluded along with zero or
                    // negative values.
                    if (!(barElevation <= 0.0F)) {
                        float radius = Math.max(1.0F, barElevation);
                        // The blur radius equals the elevation, with a minimum of 1, and the shape
                        // is moved down by 45% of it. For example, an elevation of 12 px gives
                        // radius 12 and offset 5.4.
                        float offset = barElevation * 0.45F;
                        // The radius is limited to half the smaller side of the bar. For example,
                        // a 1000 by 112 bar with cornerRadius 80 uses 56.
                        float effectiveCornerRadius = Math.min(cornerRadius, Math.min(layoutMetrics.width, layoutMetrics.height) / 2.0F);
                        // The bitmap covers the whole view, so the bar rectangle is drawn at its
                        // own view coordinates and the bitmap is drawn at 0,0.
                        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                        Canvas shadowCanvas = new Canvas(bitmap);
                        Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                        shadowPaint.setColor(barShadowColor);
                        shadowPaint.setMaskFilter(new BlurMaskFilter(radius, BlurMaskFilter.Blur.NORMAL));
                        int left = layoutMetrics.left;
                        RectF rect = new RectF(left, layoutMetrics.top + offset, left + layoutMetrics.width, layoutMetrics.bottom + offset);
                        shadowCanvas.drawRoundRect(rect, effectiveCornerRadius, effectiveCornerRadius, shadowPaint);
                        shadowBitmap = bitmap;
                    }
                }
            }
        }
        if (shadowBitmap != null && !shadowBitmap.isRecycled()) {
            canvas.drawBitmap(shadowBitmap, 0.0F, 0.0F, null);
        }
        // The children are drawn after the shadow so the bar and the button appear on top of it.
        super.dispatchDraw(canvas);
    }

    @Override
    public final Parcelable onSaveInstanceState() {
        // Only the super state and selectedId are saved. The items are not saved, so the host must
        // supply them again.
        Bundle bundle = new Bundle();
        bundle.putParcelable("state_super", super.onSaveInstanceState());
        bundle.putString("state_selected_id", selectedId);
        return bundle;
    }

    @Override
    public final void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            // If no items exist yet, selectById finds nothing, and the restored selectedId is
            // applied later when setItems runs rebuildItems.
            selectedId = bundle.getString("state_selected_id");
            super.onRestoreInstanceState(bundle.getParcelable("state_super"));
            if (selectedId != null) {
                selectById(selectedId, false);
            }
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    public String getCenterButtonBadge() {
        // Returns null when there is no center button, and otherwise whatever badge the button
        // holds.
        return centerButton != null ? centerButton.getBadge() : null;
    }

    public int getCenterButtonShadowColor() {
        return centerButtonShadowColor;
    }
}
