/*
 * Builds a compound widget that shows a currency pair: two flag slots, two code labels and an
 * arrow between them, inflated from a layout into this vertical LinearLayout. The constructor
 * reads XML attributes into nullable style fields. applyStyles then pushes whichever fields are
 * set onto the child views, and updateLabels writes the codes and flag emojis. Most runtime
 * setters either patch one child directly or store the value and rerun applyStyles or
 * updateLabels, so a later applyStyles run reuses what they stored. onMeasure caps the measured
 * size using maxWidth and maxHeight.
 */
package com.ralrovik.currencyflow.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import com.ralrovik.currencyflow.R;

import z0.CurrencyServices;

/**
 * Only the two-argument constructor exists, so the view is created from XML or with an
 * AttributeSet. Any id missing from widget_currency_pair leaves the matching field null, and each
 * method checks for that before use.
 */
public class CurrencyPairView extends LinearLayout {

    /**
     * Child views are bound once in the constructor and never reassigned. Callers may style them
     * directly, but a later applyStyles call can overwrite their visibility, size or background.
     */
    public final ImageView fromFlag;
    public final ImageView toFlag;
    public final TextView fromFlagText;
    public final TextView toFlagText;
    public final TextView fromCurrencyCode;
    public final TextView toCurrencyCode;
    public final ImageView pairArrow;
    public final FrameLayout fromFlagContainer;
    public final FrameLayout toFlagContainer;
    public final FrameLayout arrowContainer;
    public final View pairContainer;

    /**
     * updateLabels reads these fields, so assigning them directly, rather than through the
     * setters, needs a follow-up updateLabels call and skips the uppercasing.
     */
    public String fromCurrency = "USD";
    public String toCurrency = "BDT";

    /**
     * applyStyles and the two setShow setters turn these into VISIBLE or GONE for the flag
     * containers and the code labels, and updateLabels skips all flag work while showFlags is
     * false.
     */
    public boolean showFlags = true;
    public boolean showCurrencyCode = true;

    // Style attributes
    public Integer pairArrowSize;
    /**
     * Each style field stays null until an attribute or setter fills it, and null means
     * applyStyles leaves the layout's own value in place. Sizes are stored in pixels and colors as
     * ARGB ints.
     */
    public Integer pairArrowColor;
    public Integer pairArrowBackgroundColor;
    public Integer pairArrowCornerRadius;
    public Integer pairSpacing;
    /**
     * Stored in pixels, and applyStyles applies it only when it is greater than zero.
     */
    public Float currencyCodeTextSize;
    /**
     * Caps read by onMeasure; a null, zero or negative value means no cap.
     */
    public Integer maxWidth;
    public Integer maxHeight;
    /**
     * Setting any one of these four makes applyStyles replace the container background with a
     * rounded rectangle, and the unset ones are filled from defaults.
     */
    public Integer backgroundColorOverride;
    public Integer cornerRadiusOverride;
    public Integer borderWidthOverride;
    public Integer borderColorOverride;
    public Integer containerPadding;
    /**
     * Applied only when greater than zero, so a value of 0 keeps the size the layout gave.
     */
    public Integer flagWidth;
    public Integer flagHeight;
    /**
     * When set, each flag container gets a transparent rounded background with a thin border in
     * borderColorOverride or the border color resource.
     */
    public Integer flagCornerRadius;

    public CurrencyPairView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Set orientation to vertical
        setOrientation(VERTICAL);

        // Inflate layout
        LayoutInflater inflater = LayoutInflater.from(context);
        // attachToRoot true adds the inflated children straight into this view, which is why the
        // findViewById calls below find them.
        inflater.inflate(R.layout.widget_currency_pair, this, true);

        // Bind views
        pairContainer = findViewById(R.id.pair_container);
        fromFlagContainer = findViewById(R.id.from_flag_container);
        fromFlag = findViewById(R.id.from_flag);
        fromFlagText = findViewById(R.id.from_flag_text);
        fromCurrencyCode = findViewById(R.id.from_currency_code);
        arrowContainer = findViewById(R.id.arrow_container);
        pairArrow = findViewById(R.id.pair_arrow);
        toFlagContainer = findViewById(R.id.to_flag_container);
        toFlag = findViewById(R.id.to_flag);
        toFlagText = findViewById(R.id.to_flag_text);
        toCurrencyCode = findViewById(R.id.to_currency_code);

        // Load attributes
        if (attrs != null) {
            // Every read below is guarded by hasValue, so the fallback arguments are never used.
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.CurrencyPairView);

            // Basic attributes
            String from = ta.getString(R.styleable.CurrencyPairView_fromCurrency);
            // Uppercased with Locale.US so the result does not depend on the device locale; a
            // Turkish default locale, for instance, would turn a lowercase i into a dotted
            // capital.
            if (from != null)
                fromCurrency = from.toUpperCase(Locale.US);

            String to = ta.getString(R.styleable.CurrencyPairView_toCurrency);
            if (to != null)
                toCurrency = to.toUpperCase(Locale.US);

            // These two booleans are read without a hasValue check, so an absent attribute yields
            // true.
            showFlags = ta.getBoolean(R.styleable.CurrencyPairView_showFlags, true);
            showCurrencyCode = ta.getBoolean(R.styleable.CurrencyPairView_showCurrencyCode, true);

            // Style attributes
            if (ta.hasValue(R.styleable.CurrencyPairView_pairArrowSize)) {
                // getDimensionPixelSize converts the attribute to whole pixels, so 24dp at density
                // 2.75 becomes 66.
                pairArrowSize = ta.getDimensionPixelSize(R.styleable.CurrencyPairView_pairArrowSize, dpToPx(24));
            }
            if (ta.hasValue(R.styleable.CurrencyPairView_pairArrowColor)) {
                pairArrowColor = ta.getColor(R.styleable.CurrencyPairView_pairArrowColor, 0);
            }
            if (ta.hasValue(R.styleable.CurrencyPairView_pairArrowBackgroundColor)) {
                pairArrowBackgroundColor = ta.getColor(R.styleable.CurrencyPairView_pairArrowBackgroundColor, 0);
            }
            if (ta.hasValue(R.styleable.CurrencyPairView_pairArrowCornerRadius)) {
                pairArrowCornerRadius = ta.getDimensionPixelSize(R.styleable.CurrencyPairView_pairArrowCornerRadius, 0);
            }
            if (ta.hasValue(R.styleable.CurrencyPairView_pairSpacing)) {
                pairSpacing = ta.getDimensionPixelSize(R.styleable.CurrencyPairView_pairSpacing, dpToPx(12));
            }
            if (ta.hasValue(R.styleable.CurrencyPairView_currencyCodeTextSize)) {
                // getDimension keeps the fractional pixel value, which applyStyles then passes to
                // setTextSize with COMPLEX_UNIT_PX unchanged.
                currencyCodeTextSize = ta.getDimension(R.styleable.CurrencyPairView_currencyCodeTextSize, 0);
            }
            if (ta.hasValue(R.styleable.CurrencyPairView_maxViewWidth)) {
                maxWidth = ta.getDimensionPixelSize(R.styleable.CurrencyPairView_maxViewWidth, 0);
            }
            if (ta.hasValue(R.styleable.CurrencyPairView_maxViewHeight)) {
                maxHeight = ta.getDimensionPixelSize(R.styleable.CurrencyPairView_maxViewHeight, 0);
            }

            // Container style
            if (ta.hasValue(R.styleable.CurrencyPairView_backdropColor)) {
                backgroundColorOverride = ta.getColor(R.styleable.CurrencyPairView_backdropColor, 0);
            }
            if (ta.hasValue(R.styleable.CurrencyPairView_cornerRounding)) {
                cornerRadiusOverride = ta.getDimensionPixelSize(R.styleable.CurrencyPairView_cornerRounding, 0);
            }
            if (ta.hasValue(R.styleable.CurrencyPairView_borderStrokeWidth)) {
                borderWidthOverride = ta.getDimensionPixelSize(R.styleable.CurrencyPairView_borderStrokeWidth, 0);
            }
            if (ta.hasValue(R.styleable.CurrencyPairView_borderColor)) {
                borderColorOverride = ta.getColor(R.styleable.CurrencyPairView_borderColor, 0);
            }
            if (ta.hasValue(R.styleable.CurrencyPairView_containerPadding)) {
                containerPadding = ta.getDimensionPixelSize(R.styleable.CurrencyPairView_containerPadding, 0);
            }

            // Flag styles
            if (ta.hasValue(R.styleable.CurrencyPairView_flagWidth)) {
                flagWidth = ta.getDimensionPixelSize(R.styleable.CurrencyPairView_flagWidth, 0);
            }
            if (ta.hasValue(R.styleable.CurrencyPairView_flagHeight)) {
                flagHeight = ta.getDimensionPixelSize(R.styleable.CurrencyPairView_flagHeight, 0);
            }
            if (ta.hasValue(R.styleable.CurrencyPairView_flagCornerRadius)) {
                flagCornerRadius = ta.getDimensionPixelSize(R.styleable.CurrencyPairView_flagCornerRadius, 0);
            }

            // Recycling returns the TypedArray to the system pool. Every value is copied into a
            // field before this point, so no read may follow it.
            ta.recycle();
        }

        // Both calls run after the attribute block, so they see the parsed values, or the field
        // defaults when attrs is null. Styles set visibility from the show flags before the labels
        // are filled.
        applyStyles();
        updateLabels();
    }

    /**
     * Converts dp to pixels, rounding half up by adding 0.5 before truncation. For example, 24dp
     * at density 2.625 gives 63 + 0.5 = 63.5, which truncates to 63, and 0.5dp at density 1
     * becomes 1.
     */
    public final int dpToPx(float dp) {
        float density = getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    /**
     * Writes both codes into their labels and rebuilds both flags only while showFlags is true.
     * Hidden flags keep their old content until setShowFlags(true) calls this again.
     */
    public final void updateLabels() {
        if (fromCurrencyCode != null)
            fromCurrencyCode.setText(fromCurrency);
        if (toCurrencyCode != null)
            toCurrencyCode.setText(toCurrency);

        if (showFlags) {
            if (fromFlag != null && fromFlagText != null) {
                updateFlag(fromCurrency, fromFlag, fromFlagText);
            }
            if (toFlag != null && toFlagText != null) {
                updateFlag(toCurrency, toFlag, toFlagText);
            }
        }
    }

    /**
     * Shows either a flag emoji or a short text fallback in flagText, and the ImageView is hidden
     * on every path. In the layout preview it shows the first two letters of the code without
     * touching CurrencyServices.
     */
    public final void updateFlag(String currencyCode, ImageView flagView, TextView flagText) {
        if (isInEditMode()) {
            flagView.setVisibility(View.GONE);
            flagText.setVisibility(View.VISIBLE);
            flagText.setText(currencyCode.substring(0, Math.min(2, currencyCode.length())));
            return;
        }

        // Check for custom flag provider
        try {
            if (CurrencyServices.getInstance().config != null) {
                CurrencyServices.getInstance().config.getIconProvider();
            }
        } catch (Exception e) {
            // Ignore
        }

        String flagIdSuffix = null;
        // The flag comes from the first two letters of the code, which for ISO 4217 codes is
        // usually the country code, so USD gives US. EUR is mapped to EU instead. Codes shorter
        // than two characters leave the suffix null.
        if (currencyCode != null && currencyCode.length() >= 2) {
            if ("EUR".equalsIgnoreCase(currencyCode)) {
                flagIdSuffix = "EU";
            } else {
                flagIdSuffix = currencyCode.substring(0, 2);
            }
        }

        if (flagIdSuffix != null) {
            // Generate Unicode Flag Emoji logic
            String emoji = "";
            if (flagIdSuffix.length() == 2) {
                String countryCodeUpper = flagIdSuffix.toUpperCase(Locale.US);
                // Regional indicator symbols start at U+1F1E6 for A, so each letter is offset from
                // 'A' (0x41). U is 0x55, giving 0x1F1E6 + 0x14 = 0x1F1FA, and S gives 0x1F1F8;
                // where the font supports it, the pair renders as a flag.
                int firstLetter = Character.codePointAt(countryCodeUpper, 0) - 0x41 + 0x1F1E6;
                int secondLetter = Character.codePointAt(countryCodeUpper, 1) - 0x41 + 0x1F1E6;
                // Each code point lies above U+FFFF, so toChars returns a surrogate pair and the
                // emoji string is four chars long.
                emoji = new String(Character.toChars(firstLetter)) + new String(Character.toChars(secondLetter));
            }

            flagView.setVisibility(View.GONE);
            flagText.setVisibility(View.VISIBLE);
            flagText.setText(emoji);
            // The one-argument setTextSize is in sp: 16 for the emoji here, and 10 for the text
            // fallback below.
            flagText.setTextSize(16);
        } else {
            flagView.setVisibility(View.GONE);
            flagText.setVisibility(View.VISIBLE);
            // Reached when the code has fewer than two characters, so the substring is the whole
            // code; a code X, for example, shows X.
            flagText.setText(currencyCode.substring(0, Math.min(2, currencyCode.length())));
            flagText.setTextSize(10);
        }
    }

    /**
     * Pushes every non-null style field onto the child views and always resets visibility from the
     * two show flags. Each run builds new background drawables, replacing any set earlier,
     * including ones set directly on these views.
     */
    @SuppressWarnings("deprecation")
    public final void applyStyles() {
        // Apply pairArrowSize
        if (pairArrowSize != null && pairArrow != null) {
            // The cast requires the arrow's parent in the inflated layout to supply FrameLayout
            // params; otherwise it throws ClassCastException. Calling setLayoutParams again is
            // what makes the view re-measure with the new size.
            FrameLayout.LayoutParams flParams = (FrameLayout.LayoutParams) pairArrow.getLayoutParams();
            if (flParams != null) {
                flParams.width = pairArrowSize;
                flParams.height = pairArrowSize;
                pairArrow.setLayoutParams(flParams);
            }
        }

        // Apply pairArrowColor
        if (pairArrowColor != null && pairArrow != null) {
            pairArrow.setImageTintList(ColorStateList.valueOf(pairArrowColor));
        }

        // Apply arrowContainer background
        if (arrowContainer != null && (pairArrowBackgroundColor != null || pairArrowCornerRadius != null)) {
            // Either field alone triggers a new background, and the missing one defaults to an 8dp
            // radius or a transparent fill.
            GradientDrawable arrowBg = new GradientDrawable();
            arrowBg.setShape(GradientDrawable.RECTANGLE);
            arrowBg.setCornerRadius(pairArrowCornerRadius != null ? pairArrowCornerRadius : dpToPx(8));
            arrowBg.setColor(pairArrowBackgroundColor != null ? pairArrowBackgroundColor : Color.TRANSPARENT);
            arrowContainer.setBackground(arrowBg);
        }

        // Apply pairSpacing
        if (pairSpacing != null && arrowContainer != null) {
            // The cast requires arrowContainer's parent to be a LinearLayout. Start and end
            // margins follow layout direction, so the spacing sits on both sides of the arrow in
            // right-to-left layouts too.
            LinearLayout.LayoutParams llParams = (LinearLayout.LayoutParams) arrowContainer.getLayoutParams();
            if (llParams != null) {
                llParams.setMarginStart(pairSpacing);
                llParams.setMarginEnd(pairSpacing);
                arrowContainer.setLayoutParams(llParams);
            }
        }

        // Apply currencyCodeTextSize
        if (currencyCodeTextSize != null && currencyCodeTextSize > 0) {
            if (fromCurrencyCode != null) {
                fromCurrencyCode.setTextSize(TypedValue.COMPLEX_UNIT_PX, currencyCodeTextSize);
            }
            if (toCurrencyCode != null) {
                toCurrencyCode.setTextSize(TypedValue.COMPLEX_UNIT_PX, currencyCodeTextSize);
            }
        }

        // Apply showFlags / showCurrencyCode to containers
        int flagVisibility = showFlags ? VISIBLE : GONE;
        if (fromFlagContainer != null)
            fromFlagContainer.setVisibility(flagVisibility);
        if (toFlagContainer != null)
            toFlagContainer.setVisibility(flagVisibility);

        int codeVisibility = showCurrencyCode ? VISIBLE : GONE;
        if (fromCurrencyCode != null)
            fromCurrencyCode.setVisibility(codeVisibility);
        if (toCurrencyCode != null)
            toCurrencyCode.setVisibility(codeVisibility);

        // Apply container background styles
        if (pairContainer != null &&
                (backgroundColorOverride != null || cornerRadiusOverride != null ||
                        borderWidthOverride != null || borderColorOverride != null)) {

            // Unset parts fall back to a 12dp radius, the pair background color resource, a 1dp
            // stroke and the border color resource. Setting only borderColorOverride, for example,
            // still draws the default fill and radius.
            GradientDrawable containerBg = new GradientDrawable();
            containerBg.setShape(GradientDrawable.RECTANGLE);
            containerBg.setCornerRadius(cornerRadiusOverride != null ? cornerRadiusOverride : dpToPx(12));
            containerBg.setColor(backgroundColorOverride != null ? backgroundColorOverride
                    : getResources().getColor(R.color.currency_flow_pair_background));

            int strokeWidth = borderWidthOverride != null ? borderWidthOverride : dpToPx(1);
            int strokeColor = borderColorOverride != null ? borderColorOverride
                    : getResources().getColor(R.color.currency_flow_border);
            containerBg.setStroke(strokeWidth, strokeColor);

            pairContainer.setBackground(containerBg);
        }

        // Apply container padding
        if (containerPadding != null && pairContainer != null) {
            // Uses the same padding on all four sides, and setPaddingRelative maps start and end
            // by layout direction.
            pairContainer.setPaddingRelative(containerPadding, containerPadding, containerPadding, containerPadding);
        }

        // Apply flag styles to flag containers
        if (flagWidth != null || flagHeight != null || flagCornerRadius != null) {
            if (fromFlagContainer != null) {
                ViewGroup.LayoutParams params = fromFlagContainer.getLayoutParams();
                if (params != null) {
                    // Non-positive values are skipped, so 0 keeps whatever size the layout gave,
                    // including its wrap or match constants.
                    if (flagWidth != null && flagWidth > 0)
                        params.width = flagWidth;
                    if (flagHeight != null && flagHeight > 0)
                        params.height = flagHeight;
                    fromFlagContainer.setLayoutParams(params);
                }

                // Apply corner radius via background drawable
                if (flagCornerRadius != null) {
                    // The radius only shapes this background's outline and border; it does not
                    // clip the flag content drawn above it.
                    GradientDrawable flagBg = new GradientDrawable();
                    flagBg.setShape(GradientDrawable.RECTANGLE);
                    flagBg.setCornerRadius(flagCornerRadius);
                    flagBg.setColor(Color.TRANSPARENT);
                    int borderColor = borderColorOverride != null ? borderColorOverride
                            : getResources().getColor(R.color.currency_flow_border);
                    // Use 0.5dp stroke for thin border
                    flagBg.setStroke(dpToPx(0.5f), borderColor);
                    fromFlagContainer.setBackground(flagBg);
                }
            }
            // Repeats the from-container block with the same fields, so both flag containers get
            // identical size and background.
            if (toFlagContainer != null) {
                ViewGroup.LayoutParams params = toFlagContainer.getLayoutParams();
                if (params != null) {
                    if (flagWidth != null && flagWidth > 0)
                        params.width = flagWidth;
                    if (flagHeight != null && flagHeight > 0)
                        params.height = flagHeight;
                    toFlagContainer.setLayoutParams(params);
                }

                // Apply corner radius via background drawable
                if (flagCornerRadius != null) {
                    GradientDrawable flagBg = new GradientDrawable();
                    flagBg.setShape(GradientDrawable.RECTANGLE);
                    flagBg.setCornerRadius(flagCornerRadius);
                    flagBg.setColor(Color.TRANSPARENT);
                    int borderColor = borderColorOverride != null ? borderColorOverride
                            : getResources().getColor(R.color.currency_flow_border);
                    // Use 0.5dp stroke for thin border
                    flagBg.setStroke(dpToPx(0.5f), borderColor);
                    toFlagContainer.setBackground(flagBg);
                }
            }
        }
    }

    // ===== Runtime property setters =====

    public void setFromCurrency(String currency) {
        // A null currency is ignored and the current code is kept. Other values are uppercased
        // like the XML attribute, and the labels refresh at once.
        if (currency == null)
            return;
        this.fromCurrency = currency.toUpperCase(Locale.US);
        updateLabels();
    }

    public void setToCurrency(String currency) {
        if (currency == null)
            return;
        this.toCurrency = currency.toUpperCase(Locale.US);
        updateLabels();
    }

    /**
     * Sets container visibility directly instead of calling applyStyles, so no other style field
     * is reapplied. Labels refresh only when showing, because updateLabels skipped the flags while
     * they were hidden and the currencies may have changed meanwhile.
     */
    public void setShowFlags(boolean show) {
        this.showFlags = show;
        int visibility = show ? VISIBLE : GONE;
        if (fromFlagContainer != null)
            fromFlagContainer.setVisibility(visibility);
        if (toFlagContainer != null)
            toFlagContainer.setVisibility(visibility);
        if (show)
            updateLabels();
    }

    public void setShowCurrencyCode(boolean show) {
        this.showCurrencyCode = show;
        int visibility = show ? VISIBLE : GONE;
        if (fromCurrencyCode != null)
            fromCurrencyCode.setVisibility(visibility);
        if (toCurrencyCode != null)
            toCurrencyCode.setVisibility(visibility);
    }

    /**
     * Takes dp, unlike setPairArrowCornerRadius, which takes pixels. The converted pixel value is
     * stored, so a later applyStyles keeps it.
     */
    public void setPairArrowSize(int sizeDp) {
        this.pairArrowSize = dpToPx(sizeDp);
        if (pairArrow != null) {
            FrameLayout.LayoutParams flParams = (FrameLayout.LayoutParams) pairArrow.getLayoutParams();
            if (flParams != null) {
                flParams.width = pairArrowSize;
                flParams.height = pairArrowSize;
                pairArrow.setLayoutParams(flParams);
            }
        }
    }

    public void setPairArrowColor(int color) {
        this.pairArrowColor = color;
        if (pairArrow != null) {
            pairArrow.setImageTintList(ColorStateList.valueOf(color));
        }
    }

    /**
     * Neither overload stores the drawable, so it is not part of the state applyStyles reapplies.
     * This overload ignores a null drawable, while the int overload passes any resource id
     * straight through.
     */
    public void setPairArrowDrawable(Drawable d) {
        if (pairArrow != null && d != null) {
            pairArrow.setImageDrawable(d);
        }
    }

    public void setPairArrowDrawable(int resId) {
        if (pairArrow != null) {
            pairArrow.setImageResource(resId);
        }
    }

    public void setPairArrowBackgroundColor(int color) {
        this.pairArrowBackgroundColor = color;
        updateArrowBackground();
    }

    public void setPairArrowCornerRadius(int radiusPx) {
        this.pairArrowCornerRadius = radiusPx;
        updateArrowBackground();
    }

    /**
     * Unlike applyStyles, this builds the background even when both fields are null, giving a
     * transparent rectangle with an 8dp radius.
     */
    public final void updateArrowBackground() {
        if (arrowContainer != null) {
            GradientDrawable arrowBg = new GradientDrawable();
            arrowBg.setShape(GradientDrawable.RECTANGLE);
            arrowBg.setCornerRadius(pairArrowCornerRadius != null ? pairArrowCornerRadius : dpToPx(8));
            arrowBg.setColor(pairArrowBackgroundColor != null ? pairArrowBackgroundColor : Color.TRANSPARENT);
            arrowContainer.setBackground(arrowBg);
        }
    }

    /**
     * Takes dp but stores pixels, the same unit the XML attribute is stored in.
     */
    public void setPairSpacing(int spacingDp) {
        this.pairSpacing = dpToPx(spacingDp);
        if (arrowContainer != null) {
            LinearLayout.LayoutParams llParams = (LinearLayout.LayoutParams) arrowContainer.getLayoutParams();
            if (llParams != null) {
                llParams.setMarginStart(pairSpacing);
                llParams.setMarginEnd(pairSpacing);
                arrowContainer.setLayoutParams(llParams);
            }
        }
    }

    /**
     * The views get the sp value directly, while the field keeps its pixel equivalent; for
     * example, 14sp at scaled density 2 stores 28 pixels. A size of 0 or less is applied here but
     * skipped by later applyStyles runs.
     */
    public void setCurrencyCodeTextSize(float sizeSp) {
        // Kept in pixels, the unit applyStyles applies it in.
        this.currencyCodeTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sizeSp, getResources().getDisplayMetrics());
        if (fromCurrencyCode != null) {
            fromCurrencyCode.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        }
        if (toCurrencyCode != null) {
            toCurrencyCode.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        }
    }

    /**
     * Only stores the cap and requests layout, so onMeasure applies it on the next pass; a zero or
     * negative value disables it.
     */
    public void setMaxWidth(int maxWidthPx) {
        this.maxWidth = maxWidthPx;
        requestLayout();
    }

    public void setMaxHeight(int maxHeightPx) {
        this.maxHeight = maxHeightPx;
        requestLayout();
    }

    // ===== Style setters =====

    public void setBackgroundColorOverride(int color) {
        // Each style setter reruns the whole applyStyles, which also reapplies every other
        // non-null field and both visibility flags.
        this.backgroundColorOverride = color;
        applyStyles();
    }

    public void setCornerRadiusOverride(int radiusPx) {
        this.cornerRadiusOverride = radiusPx;
        applyStyles();
    }

    public void setBorderWidthOverride(int widthPx) {
        this.borderWidthOverride = widthPx;
        applyStyles();
    }

    public void setBorderColorOverride(int color) {
        this.borderColorOverride = color;
        applyStyles();
    }

    public void setContainerPadding(int paddingPx) {
        this.containerPadding = paddingPx;
        applyStyles();
    }

    // ===== Runtime property getters =====

    public String getFromCurrency() {
        return fromCurrency;
    }

    public String getToCurrency() {
        return toCurrency;
    }

    /**
     * These getters return the stored fields directly, null where nothing was set, with sizes in
     * pixels.
     */
    public Integer getMaxWidth() {
        return maxWidth;
    }

    public Integer getMaxHeight() {
        return maxHeight;
    }

    public Integer getContainerPadding() {
        return containerPadding;
    }

    public Integer getCornerRadiusOverride() {
        return cornerRadiusOverride;
    }

    public Integer getFlagWidth() {
        return flagWidth;
    }

    public Integer getFlagHeight() {
        return flagHeight;
    }

    public Integer getFlagCornerRadius() {
        return flagCornerRadius;
    }

    // Style getters
    public Integer getBackgroundColorOverride() {
        return backgroundColorOverride;
    }

    public Integer getBorderColorOverride() {
        return borderColorOverride;
    }

    public Integer getBorderWidthOverride() {
        return borderWidthOverride;
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Apply max dimensions if set
        if (maxWidth != null && maxWidth > 0) {
            int widthSize = MeasureSpec.getSize(widthMeasureSpec);
            int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            // Limits only when the parent offers more than the cap or no limit. With maxWidth 300,
            // EXACTLY 500 or UNSPECIFIED becomes AT_MOST 300, while AT_MOST 200 passes through
            // unchanged. An EXACTLY spec above the cap turns into AT_MOST, so the view may then
            // measure narrower than the cap.
            if (widthMode == MeasureSpec.UNSPECIFIED || widthSize > maxWidth) {
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST);
            }
        }
        if (maxHeight != null && maxHeight > 0) {
            int heightSize = MeasureSpec.getSize(heightMeasureSpec);
            int heightMode = MeasureSpec.getMode(heightMeasureSpec);
            if (heightMode == MeasureSpec.UNSPECIFIED || heightSize > maxHeight) {
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
            }
        }
        // Passing the adjusted specs to LinearLayout makes the children measure within the cap as
        // well.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
