/*
 * Builds a currency converter widget as a vertical LinearLayout. It shows an amount input, a
 * converted result, source and target currency badges, a rate label and a footer. The constructor
 * inflates the card layout, caches its child views, and reads XML attributes into nullable
 * override fields, where null means "use the resource default". It then wires listeners, runs
 * applyVisibility, applyStyles and refreshCurrencyLabels in that order, and starts a rate fetch.
 * Conversion, formatting, currency lookup and the picker's global settings all come from
 * CurrencyServices.getInstance(). The style and visibility setters change a field and then re-run
 * the matching apply pass, so each pass rebuilds its views from the current fields.
 */
package com.ralrovik.currencyflow.ui;

import A1.InsetsListener;

import common.CallUtils;

import E0.AmountFocusListener;
import E0.AmountTextWatcher;
import E0.ConverterClickListener;
import E0.ConverterStyle;
import E0.PickerHeightListener;
import E0.PickerSearchWatcher;
import E0.PickerSession;
import E0.CurrencyListAdapter;
import E0.StyleBuilder;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrovik.currencyflow.R;
import com.ralrovik.currencyflow.model.ConversionResult;
import com.ralrovik.currencyflow.model.Currency;
import com.ralrovik.currencyflow.model.ExchangeRate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import z0.ConverterHost;
import z0.CurrencyServices;

/**
 * CurrencyConverterView — a currency converter widget.
 *
 * <p>Features:</p>
 * <ul>
 *   <li>Currency selector with search and filtering</li>
 *   <li>Exchange rate display</li>
 *   <li>Swap currencies button</li>
 *   <li>Result update on amount change</li>
 *   <li>Last updated information</li>
 *   <li>XML styling support for text, colors and layout</li>
 * </ul>
 */
public class CurrencyConverterView extends LinearLayout implements ConverterHost {

    /**
     * Default source code; the constructor puts "USD" back when the XML attribute is absent. XML
     * values are stored exactly as written, but setFromCurrency upper-cases its argument with
     * Locale.US.
     */
    public String fromCurrency = "USD";
    /**
     * Default target code, handled the same way as fromCurrency: XML values are kept as given, and
     * setToCurrency upper-cases them.
     */
    public String toCurrency = "BDT";
    /**
     * Rate used by updateConversion; while it is null, updateConversion returns at once and the
     * result view keeps its current text.
     */
    public ExchangeRate exchangeRate;
    public boolean showSwapButton = true;
    public boolean showRate = true;
    public boolean showLastUpdated = true;
    /**
     * Master switch for picking currencies; a side's chevron shows only when this flag and that
     * side's own flag are both true.
     */
    public boolean currencySelectionEnabled = true;
    public boolean fromCurrencySelectionEnabled = true;
    public boolean toCurrencySelectionEnabled = true;
    public boolean showAmountField = true;
    public boolean showFlags = true;
    /**
     * Not used by applyVisibility; getEffectiveStyle copies it into the picker style, so it only
     * takes effect the next time showCurrencyPicker opens.
     */
    public boolean showSearch = true;
    /**
     * Drives the visibility of both footerRow and footerText in applyVisibility, and is also
     * copied into the picker style.
     */
    public boolean showRateInfo = true;
    /**
     * Number of decimals for the rate in rateLabel, passed to the formatter; for example, 4 gives
     * "1 USD = 121.4500 BDT" for a rate of 121.45. It does not affect the result amount, which
     * uses the target currency's own digits.
     */
    public int rateDecimals = 2;
    /**
     * Passed unchanged to converter.convert together with includeFees; this class never reads
     * either flag itself.
     */
    public boolean roundHalfUp = false;
    public boolean includeFees = false;
    /**
     * Re-entry guard for startRateFetch: while it is true, further fetch requests return at once.
     * In this file it is reset only in the IllegalStateException branch.
     */
    public boolean fetchingRate = false;

    // UI references
    public final View cardView;
    /**
     * Looked up once in the constructor. findViewById returns null when an id is missing from the
     * layout, which is why many later uses are null-checked. Views used without a check, such as
     * amountInput, swapButton and loadingIndicator, must exist in the inflated layout.
     */
    public final TextView titleView;
    public final LinearLayout fromSection;
    public final EditText amountInput;
    public final View fromCurrencyCard;
    public final ImageView fromFlag;
    public final TextView fromFlagText;
    public final TextView fromCode;
    public final TextView fromName;
    public final ImageView fromChevron;
    public final FrameLayout swapButton;
    public final ImageView swapIcon;
    public final LinearLayout toSection;
    public final TextView resultAmount;
    public final View toCurrencyCard;
    public final ImageView toFlag;
    public final TextView toFlagText;
    public final TextView toCode;
    public final TextView toName;
    public final ImageView toChevron;
    public final TextView rateLabel;
    public final TextView infoText;
    public final TextView lastUpdatedText;
    public final ProgressBar loadingIndicator;
    public final View footerRow;
    public final TextView equivalentFrom;
    public final TextView equivalentTo;
    public final LinearLayout errorContainer;
    public final TextView errorText;
    public final View rateInfoRow;
    public final TextView fromLabel;
    public final TextView toLabel;
    public final TextView footerText;
    /**
     * The three pulsing dots of the loading state; startRateFetch and hideLoadingState act on them
     * only when all three are present.
     */
    public final View loadingDotOne;
    public final View loadingDotTwo;
    public final View loadingDotThree;

    // Style values — null means use the default resources
    public Integer primaryColor;
    /**
     * Every style override below is a boxed value. Dimensions are stored in pixels, because XML
     * reads use getDimensionPixelSize or getDimension and the sp setters multiply by
     * scaledDensity.
     */
    public Integer surfaceColor;
    public Integer surfaceVariantColor;
    public Integer textPrimaryColor;
    public Integer textSecondaryColor;
    public Integer textTertiaryColor;
    public Integer borderColor;
    public Integer borderActiveColor;
    public Integer errorColor;
    public Integer successColor;
    public Integer warningColor;
    /**
     * Base radius: the input sections fall back to it when inputCornerRadius is null, and the
     * outer card uses it plus 4dp.
     */
    public Integer cornerRadius;
    /**
     * Text size in pixels, shared by amountInput and resultAmount. applyStyles ignores values of
     * zero or less.
     */
    public Float amountTextSize;
    public Integer titleTextAppearance;
    public Integer inputTextAppearance;
    public Integer codeTextAppearance;
    public Integer nameTextAppearance;
    public Integer rateTextAppearance;
    public Integer lastUpdatedTextAppearance;
    /**
     * Overrides only the two input sections; when null they use cornerRadius, or the resource
     * default when that is null too.
     */
    public Integer inputCornerRadius;
    public Integer selectorCornerRadius;
    /**
     * Stroke width of the input sections; defaults to 1.5dp converted to pixels in applyStyles.
     */
    public Integer borderWidth;
    /**
     * Uniform card padding; when set, it wins over contentPaddingStart and contentPaddingTop in
     * applyStyles.
     */
    public Integer contentPadding;
    public Integer contentPaddingStart;
    public Integer contentPaddingTop;
    public Integer selectorPadding;
    public Integer cardColor;
    /**
     * Top margin of toSection in pixels, also used to place the swap button; defaults to 16dp.
     */
    public Integer sendReceiveGap;
    /**
     * Read only by onMeasure, where a value of zero or less leaves the width unconstrained;
     * maxHeight behaves the same for height.
     */
    public Integer maxWidth;
    public Integer maxHeight;
    public Float titleTextSize;
    /**
     * Applied to the title's parent view rather than the title itself; see applyStyles.
     */
    public Integer titleMarginStart;
    public Integer titleMarginEnd;
    public Integer titleMarginTop;
    public Integer titleMarginBottom;
    /**
     * Despite the name, applyStyles applies this as the padding of fromSection and toSection, not
     * of cardView.
     */
    public Integer cardPadding;
    public Integer sectionMarginStart;
    public Integer sectionMarginEnd;
    public Float labelTextSize;
    public Integer amountMarginTop;
    public Integer amountMarginBottom;
    public Integer selectorInternalSpacing;
    public Integer swapButtonSize;
    public Integer swapIconSize;
    public Integer swapButtonCornerRadius;
    public Integer chevronSize;
    public Float currencyCodeTextSize;
    public Float currencyNameTextSize;
    public Float rateTextSize;
    public Float metadataTextSize;
    public Integer flagWidth;
    public Integer flagHeight;
    public Integer flagCornerRadius;
    public Float flagTextSize;
    public Integer footerPaddingStart;
    public Integer footerPaddingEnd;
    public Integer footerPaddingTop;
    public Integer footerPaddingBottom;
    public Integer footerMarginStart;
    public Integer footerMarginEnd;
    public Integer footerMarginBottom;
    public Float footerTextSize;
    public Integer footerTextMarginTop;
    public Integer footerTextMarginBottom;
    /**
     * The picker fields are never applied to this view directly; getEffectiveStyle copies the
     * non-null ones into the ConverterStyle handed to the picker.
     */
    public String pickerTitleText;
    public Float pickerTitleTextSize;
    public String pickerSearchHint;
    public Integer pickerCornerRadius;
    public Integer pickerHeight;
    public Integer pickerMaxHeight;
    public Integer pickerPadding;
    public Integer pickerItemHeight;
    /**
     * Stored as an Integer pixel size, unlike the other text sizes, which are Float pixels.
     */
    public Integer pickerItemTextSize;
    public Integer pickerDividerColor;
    public Float pickerHeaderTextSize;
    public Float pickerSearchTextSize;

    // Text values — null means use default text
    public String titleText;
    /**
     * Read from the sourceLabelText attribute; like the other text overrides, null leaves the
     * layout's own text in place.
     */
    public String fromLabelText;
    public String toLabelText;
    public String footerLabelText;

    /**
     * Order matters: views must be found before any listener or style pass touches them, and the
     * attributes must be read before applyVisibility and applyStyles use the fields.
     */
    public CurrencyConverterView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The inflated layout becomes this view's children, so the orientation decides how they
        // stack.
        setOrientation(VERTICAL);

        // Inflates with attachToRoot true, so the layout's views become children of this view and
        // findViewById on this works immediately afterwards.
        LayoutInflater.from(context).inflate(2131558461, this, true);

        // Each lookup searches this view's subtree and returns null when the id is absent, leaving
        // the matching final field null.
        cardView = findViewById(2131362125);
        titleView = findViewById(2131362156);
        fromSection = findViewById(2131362123);
        amountInput = findViewById(2131362111);
        fromCurrencyCard = findViewById(2131362107);
        fromFlag = findViewById(2131362113);
        fromFlagText = findViewById(2131362154);
        fromCode = findViewById(2131362153);
        fromName = findViewById(2131362155);
        fromChevron = findViewById(2131362152);
        swapButton = findViewById(2131362109);
        swapIcon = findViewById(2131362114);
        toSection = findViewById(2131362124);
        resultAmount = findViewById(2131362148);
        toCurrencyCard = findViewById(2131362110);
        toFlag = findViewById(2131362115);
        toFlagText = findViewById(2131362164);
        toCode = findViewById(2131362163);
        toName = findViewById(2131362165);
        toChevron = findViewById(2131362162);
        rateLabel = findViewById(2131362151);
        infoText = findViewById(2131362160);
        lastUpdatedText = findViewById(2131362157);
        loadingIndicator = findViewById(2131362141);
        footerRow = findViewById(2131362122);
        equivalentFrom = findViewById(2131362146);
        equivalentTo = findViewById(2131362147);
        errorContainer = findViewById(2131362121);
        errorText = findViewById(2131362150);
        rateInfoRow = findViewById(2131362108);
        fromLabel = findViewById(2131362159);
        toLabel = findViewById(2131362161);
        footerText = findViewById(2131362158);
        loadingDotOne = findViewById(2131362143);
        loadingDotTwo = findViewById(2131362144);
        loadingDotThree = findViewById(2131362145);

        // Read XML attributes
        if (attrs != null) {
            // TypedArray has to be released with recycle once reading is finished; that call sits
            // at the end of this block.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CurrencyConverterView);
            // getString returns null when the attribute is absent, so the next line restores the
            // field default that the read just overwrote.
            fromCurrency = a.getString(R.styleable.CurrencyConverterView_fromCurrency);
            if (fromCurrency == null) fromCurrency = "USD";
            toCurrency = a.getString(R.styleable.CurrencyConverterView_toCurrency);
            if (toCurrency == null) toCurrency = "BDT";
            showSwapButton = a.getBoolean(R.styleable.CurrencyConverterView_showSwapButton, true);
            showRate = a.getBoolean(R.styleable.CurrencyConverterView_showRate, true);
            showLastUpdated = a.getBoolean(R.styleable.CurrencyConverterView_showLastUpdated, true);
            currencySelectionEnabled = a.getBoolean(R.styleable.CurrencyConverterView_currencySelectionEnabled, true);
            fromCurrencySelectionEnabled = a.getBoolean(R.styleable.CurrencyConverterView_fromCurrencySelectionEnabled, true);
            toCurrencySelectionEnabled = a.getBoolean(R.styleable.CurrencyConverterView_toCurrencySelectionEnabled, true);
            // The attribute is named amountVisible, but it feeds showAmountField.
            showAmountField = a.getBoolean(R.styleable.CurrencyConverterView_amountVisible, true);

            // Colors
            if (a.hasValue(R.styleable.CurrencyConverterView_primaryColor))
                primaryColor = a.getColor(R.styleable.CurrencyConverterView_primaryColor, 0);
            // Each color is stored only when hasValue reports the attribute, so an absent
            // attribute leaves the field null and applyStyles picks the resource color. The 0
            // fallback passed to getColor is therefore never used.
            if (a.hasValue(R.styleable.CurrencyConverterView_surfaceColor))
                surfaceColor = a.getColor(R.styleable.CurrencyConverterView_surfaceColor, 0);
            if (a.hasValue(R.styleable.CurrencyConverterView_surfaceVariantColor))
                surfaceVariantColor = a.getColor(R.styleable.CurrencyConverterView_surfaceVariantColor, 0);
            if (a.hasValue(R.styleable.CurrencyConverterView_textPrimaryColor))
                textPrimaryColor = a.getColor(R.styleable.CurrencyConverterView_textPrimaryColor, 0);
            if (a.hasValue(R.styleable.CurrencyConverterView_textSecondaryColor))
                textSecondaryColor = a.getColor(R.styleable.CurrencyConverterView_textSecondaryColor, 0);
            if (a.hasValue(R.styleable.CurrencyConverterView_textTertiaryColor))
                textTertiaryColor = a.getColor(R.styleable.CurrencyConverterView_textTertiaryColor, 0);
            if (a.hasValue(R.styleable.CurrencyConverterView_borderColor))
                borderColor = a.getColor(R.styleable.CurrencyConverterView_borderColor, 0);
            if (a.hasValue(R.styleable.CurrencyConverterView_borderActiveColor))
                borderActiveColor = a.getColor(R.styleable.CurrencyConverterView_borderActiveColor, 0);
            if (a.hasValue(R.styleable.CurrencyConverterView_errorColor))
                errorColor = a.getColor(R.styleable.CurrencyConverterView_errorColor, 0);
            if (a.hasValue(R.styleable.CurrencyConverterView_successColor))
                successColor = a.getColor(R.styleable.CurrencyConverterView_successColor, 0);
            if (a.hasValue(R.styleable.CurrencyConverterView_warningColor))
                warningColor = a.getColor(R.styleable.CurrencyConverterView_warningColor, 0);

            // Corner radius
            if (a.hasValue(R.styleable.CurrencyConverterView_cornerRounding))
                cornerRadius = a.getDimensionPixelSize(R.styleable.CurrencyConverterView_cornerRounding, 0);

            // Text sizes
            if (a.hasValue(R.styleable.CurrencyConverterView_amountTextSize))
                amountTextSize = a.getDimension(R.styleable.CurrencyConverterView_amountTextSize, 0f);

            // Visibility
            showFlags = a.getBoolean(R.styleable.CurrencyConverterView_showFlags, true);
            // Boolean flags have no null state; an absent attribute yields the default of true.
            showSearch = a.getBoolean(R.styleable.CurrencyConverterView_showSearch, true);
            showRateInfo = a.getBoolean(R.styleable.CurrencyConverterView_showRateInfo, true);

            // Display settings
            rateDecimals = a.getInt(R.styleable.CurrencyConverterView_rateDecimals, 2);

            // Text values
            titleText = a.getString(R.styleable.CurrencyConverterView_titleText);
            // Absent text attributes give null, which applyStyles treats as "keep the layout
            // text".
            fromLabelText = a.getString(R.styleable.CurrencyConverterView_sourceLabelText);
            toLabelText = a.getString(R.styleable.CurrencyConverterView_targetLabelText);
            footerLabelText = a.getString(R.styleable.CurrencyConverterView_resultFooterText);

            // Appearance
            if (a.hasValue(R.styleable.CurrencyConverterView_titleTextAppearanceRes))
                titleTextAppearance = a.getResourceId(R.styleable.CurrencyConverterView_titleTextAppearanceRes, 0);
            // Text appearances are stored as style resource ids; applyStyles also skips an id of
            // 0.
            if (a.hasValue(R.styleable.CurrencyConverterView_amountTextAppearance))
                inputTextAppearance = a.getResourceId(R.styleable.CurrencyConverterView_amountTextAppearance, 0);
            if (a.hasValue(R.styleable.CurrencyConverterView_currencyCodeTextAppearance))
                codeTextAppearance = a.getResourceId(R.styleable.CurrencyConverterView_currencyCodeTextAppearance, 0);
            if (a.hasValue(R.styleable.CurrencyConverterView_currencyNameTextAppearance))
                nameTextAppearance = a.getResourceId(R.styleable.CurrencyConverterView_currencyNameTextAppearance, 0);
            if (a.hasValue(R.styleable.CurrencyConverterView_rateTextAppearance))
                rateTextAppearance = a.getResourceId(R.styleable.CurrencyConverterView_rateTextAppearance, 0);
            if (a.hasValue(R.styleable.CurrencyConverterView_metadataTextAppearance))
                lastUpdatedTextAppearance = a.getResourceId(R.styleable.CurrencyConverterView_metadataTextAppearance, 0);

            // Dimension overrides use getDimensionPixelSize, which converts dp or sp to whole
            // pixels.
            if (a.hasValue(R.styleable.CurrencyConverterView_inputCornerRadius))
                inputCornerRadius = a.getDimensionPixelSize(R.styleable.CurrencyConverterView_inputCornerRadius, 0);
            if (a.hasValue(R.styleable.CurrencyConverterView_selectorCornerRadius))
                selectorCornerRadius = a.getDimensionPixelSize(R.styleable.CurrencyConverterView_selectorCornerRadius, 0);
            if (a.hasValue(R.styleable.CurrencyConverterView_borderStrokeWidth))
                borderWidth = a.getDimensionPixelSize(R.styleable.CurrencyConverterView_borderStrokeWidth, 0);
            if (a.hasValue(R.styleable.CurrencyConverterView_contentInnerPadding))
                contentPadding = a.getDimensionPixelSize(R.styleable.CurrencyConverterView_contentInnerPadding, 0);
            if (a.hasValue(R.styleable.CurrencyConverterView_innerPaddingStart))
                contentPaddingStart = a.getDimensionPixelSize(R.styleable.CurrencyConverterView_innerPaddingStart, 0);
            if (a.hasValue(R.styleable.CurrencyConverterView_topContentPadding))
                contentPaddingTop = a.getDimensionPixelSize(R.styleable.CurrencyConverterView_topContentPadding, 0);
            if (a.hasValue(R.styleable.CurrencyConverterView_currencySelectorPadding))
                selectorPadding = a.getDimensionPixelSize(R.styleable.CurrencyConverterView_currencySelectorPadding, 0);
            if (a.hasValue(R.styleable.CurrencyConverterView_backgroundCardColor))
                cardColor = a.getColor(R.styleable.CurrencyConverterView_backgroundCardColor, 0);
            a.getBoolean(R.styleable.CurrencyConverterView_showAnimations, false);
            // The dpToPx(16) fallback only matters if the attribute is present but unreadable as a
            // dimension; an absent attribute leaves the field null, and updateCardHeight then uses
            // 16dp itself.
            if (a.hasValue(R.styleable.CurrencyConverterView_sendReceiveGap))
                sendReceiveGap = a.getDimensionPixelSize(R.styleable.CurrencyConverterView_sendReceiveGap, dpToPx(16));
            // The maxViewWidth and maxViewHeight attributes end up in onMeasure.
            if (a.hasValue(R.styleable.CurrencyConverterView_maxViewWidth))
                maxWidth = a.getDimensionPixelSize(R.styleable.CurrencyConverterView_maxViewWidth, 0);
            if (a.hasValue(R.styleable.CurrencyConverterView_maxViewHeight))
                maxHeight = a.getDimensionPixelSize(R.styleable.CurrencyConverterView_maxViewHeight, 0);

            // Text sizes
            if (a.hasValue(R.styleable.CurrencyConverterView_titleTextSize))
                titleTextSize = a.getDimension(R.styleable.CurrencyConverterView_titleTextSize, 0f);

            // Margins
            if (a.hasValue(R.styleable.CurrencyConverterView_headerMarginTop))
                titleMarginTop = a.getDimensionPixelSize(R.styleable.CurrencyConverterView_headerMarginTop, 0);
            // The header margin attributes are named Left and Right but feed titleMarginStart and
            // titleMarginEnd, which applyStyles writes as absolute left and right margins.
            if (a.hasValue(R.styleable.CurrencyConverterView_headerMarginBottom))
                titleMarginBottom = a.getDimensionPixelSize(R.styleable.CurrencyConverterView_headerMarginBottom, 0);
            if (a.hasValue(R.styleable.CurrencyConverterView_headerMarginLeft))
                titleMarginStart = a.getDimensionPixelSize(R.styleable.CurrencyConverterView_headerMarginLeft, 0);
            if (a.hasValue(R.styleable.CurrencyConverterView_headerMarginRight))
                titleMarginEnd = a.getDimensionPixelSize(R.styleable.CurrencyConverterView_headerMarginRight, 0);

            // Card padding
            if (a.hasValue(R.styleable.CurrencyConverterView_cardPadding))
                cardPadding = a.getDimensionPixelSize(R.styleable.CurrencyConverterView_cardPadding, 0);

            // Section margins
            if (a.hasValue(R.styleable.CurrencyConverterView_boxMarginLeft))
                sectionMarginStart = a.getDimensionPixelSize(R.styleable.CurrencyConverterView_boxMarginLeft, 0);
            // The boxMargin attributes are stored as section margins for fromSection and
            // toSection.
            if (a.hasValue(R.styleable.CurrencyConverterView_boxMarginRight))
                sectionMarginEnd = a.getDimensionPixelSize(R.styleable.CurrencyConverterView_boxMarginRight, 0);

            // Text sizes
            if (a.hasValue(R.styleable.CurrencyConverterView_labelTextSize))
                labelTextSize = a.getDimension(R.styleable.CurrencyConverterView_labelTextSize, 0f);

            // Amount margins
            if (a.hasValue(R.styleable.CurrencyConverterView_amountMarginTop))
                amountMarginTop = a.getDimensionPixelSize(R.styleable.CurrencyConverterView_amountMarginTop, 0);
            // The amount margins go to amountInput's layout params, not its padding.
            if (a.hasValue(R.styleable.CurrencyConverterView_amountMarginBottom))
                amountMarginBottom = a.getDimensionPixelSize(R.styleable.CurrencyConverterView_amountMarginBottom, 0);

            // Spacing
            if (a.hasValue(R.styleable.CurrencyConverterView_selectorInternalSpacing))
                selectorInternalSpacing = a.getDimensionPixelSize(R.styleable.CurrencyConverterView_selectorInternalSpacing, 0);

            // Swap button
            if (a.hasValue(R.styleable.CurrencyConverterView_swapButtonSize))
                swapButtonSize = a.getDimensionPixelSize(R.styleable.CurrencyConverterView_swapButtonSize, 0);
            // Swap sizes are in pixels and are applied only when greater than zero.
            if (a.hasValue(R.styleable.CurrencyConverterView_swapIconSize))
                swapIconSize = a.getDimensionPixelSize(R.styleable.CurrencyConverterView_swapIconSize, 0);
            if (a.hasValue(R.styleable.CurrencyConverterView_swapButtonCornerRadius))
                swapButtonCornerRadius = a.getDimensionPixelSize(R.styleable.CurrencyConverterView_swapButtonCornerRadius, 0);

            // Chevron
            if (a.hasValue(R.styleable.CurrencyConverterView_chevronSize))
                chevronSize = a.getDimensionPixelSize(R.styleable.CurrencyConverterView_chevronSize, 0);

            // Flag
            if (a.hasValue(R.styleable.CurrencyConverterView_flagWidth))
                flagWidth = a.getDimensionPixelSize(R.styleable.CurrencyConverterView_flagWidth, 0);
            // Flag sizes act on the parent view of each flag text view, not on the flag views
            // themselves.
            if (a.hasValue(R.styleable.CurrencyConverterView_flagHeight))
                flagHeight = a.getDimensionPixelSize(R.styleable.CurrencyConverterView_flagHeight, 0);
            if (a.hasValue(R.styleable.CurrencyConverterView_flagCornerRadius))
                flagCornerRadius = a.getDimensionPixelSize(R.styleable.CurrencyConverterView_flagCornerRadius, 0);
            if (a.hasValue(R.styleable.CurrencyConverterView_flagTextSize))
                flagTextSize = a.getDimension(R.styleable.CurrencyConverterView_flagTextSize, 0f);

            // Text sizes
            if (a.hasValue(R.styleable.CurrencyConverterView_metadataTextSize))
                metadataTextSize = a.getDimension(R.styleable.CurrencyConverterView_metadataTextSize, 0f);

            // Footer padding
            if (a.hasValue(R.styleable.CurrencyConverterView_metadataPaddingTop))
                footerPaddingTop = a.getDimensionPixelSize(R.styleable.CurrencyConverterView_metadataPaddingTop, 0);
            // The metadata padding attributes feed footerRow's padding; each side left null keeps
            // that side's current padding.
            if (a.hasValue(R.styleable.CurrencyConverterView_metadataPaddingBottom))
                footerPaddingBottom = a.getDimensionPixelSize(R.styleable.CurrencyConverterView_metadataPaddingBottom, 0);
            if (a.hasValue(R.styleable.CurrencyConverterView_metadataPaddingLeft))
                footerPaddingStart = a.getDimensionPixelSize(R.styleable.CurrencyConverterView_metadataPaddingLeft, 0);
            if (a.hasValue(R.styleable.CurrencyConverterView_metadataPaddingRight))
                footerPaddingEnd = a.getDimensionPixelSize(R.styleable.CurrencyConverterView_metadataPaddingRight, 0);

            // Footer margins
            if (a.hasValue(R.styleable.CurrencyConverterView_metadataMarginLeft))
                footerMarginStart = a.getDimensionPixelSize(R.styleable.CurrencyConverterView_metadataMarginLeft, 0);
            // The metadata margin attributes feed footerRow's margins; footerMarginStart and
            // footerMarginEnd are written as relative margins.
            if (a.hasValue(R.styleable.CurrencyConverterView_metadataMarginRight))
                footerMarginEnd = a.getDimensionPixelSize(R.styleable.CurrencyConverterView_metadataMarginRight, 0);
            if (a.hasValue(R.styleable.CurrencyConverterView_metadataMarginBottom))
                footerMarginBottom = a.getDimensionPixelSize(R.styleable.CurrencyConverterView_metadataMarginBottom, 0);

            // Text sizes
            if (a.hasValue(R.styleable.CurrencyConverterView_footerTextSize))
                footerTextSize = a.getDimension(R.styleable.CurrencyConverterView_footerTextSize, 0f);

            // Footer text margins
            if (a.hasValue(R.styleable.CurrencyConverterView_footerTextMarginTop))
                footerTextMarginTop = a.getDimensionPixelSize(R.styleable.CurrencyConverterView_footerTextMarginTop, 0);
            // Margins of footerText itself, separate from the footerRow margins above.
            if (a.hasValue(R.styleable.CurrencyConverterView_footerTextMarginBottom))
                footerTextMarginBottom = a.getDimensionPixelSize(R.styleable.CurrencyConverterView_footerTextMarginBottom, 0);

            // Picker
            if (a.hasValue(R.styleable.CurrencyConverterView_pickerTitleText))
                pickerTitleText = a.getString(R.styleable.CurrencyConverterView_pickerTitleText);
            // Picker settings are kept only for getEffectiveStyle; nothing in this view displays
            // them.
            if (a.hasValue(R.styleable.CurrencyConverterView_pickerTitleTextSize))
                pickerTitleTextSize = a.getDimension(R.styleable.CurrencyConverterView_pickerTitleTextSize, 0f);
            if (a.hasValue(R.styleable.CurrencyConverterView_pickerTextHint))
                pickerSearchHint = a.getString(R.styleable.CurrencyConverterView_pickerTextHint);
            if (a.hasValue(R.styleable.CurrencyConverterView_pickerCornerRadius))
                pickerCornerRadius = a.getDimensionPixelSize(R.styleable.CurrencyConverterView_pickerCornerRadius, 0);
            if (a.hasValue(R.styleable.CurrencyConverterView_pickerListHeight))
                pickerHeight = a.getDimensionPixelSize(R.styleable.CurrencyConverterView_pickerListHeight, 0);
            if (a.hasValue(R.styleable.CurrencyConverterView_pickerMaxHeight))
                pickerMaxHeight = a.getDimensionPixelSize(R.styleable.CurrencyConverterView_pickerMaxHeight, 0);
            if (a.hasValue(R.styleable.CurrencyConverterView_pickerSpacing))
                pickerPadding = a.getDimensionPixelSize(R.styleable.CurrencyConverterView_pickerSpacing, 0);
            if (a.hasValue(R.styleable.CurrencyConverterView_pickerItemHeight))
                pickerItemHeight = a.getDimensionPixelSize(R.styleable.CurrencyConverterView_pickerItemHeight, 0);
            // Read with getDimensionPixelSize, so it is stored as whole pixels in an Integer.
            if (a.hasValue(R.styleable.CurrencyConverterView_pickerItemFontSize))
                pickerItemTextSize = a.getDimensionPixelSize(R.styleable.CurrencyConverterView_pickerItemFontSize, 0);
            if (a.hasValue(R.styleable.CurrencyConverterView_pickerDividerColor))
                pickerDividerColor = a.getColor(R.styleable.CurrencyConverterView_pickerDividerColor, 0);
            if (a.hasValue(R.styleable.CurrencyConverterView_pickerCaptionTextSize))
                pickerHeaderTextSize = a.getDimension(R.styleable.CurrencyConverterView_pickerCaptionTextSize, 0f);
            if (a.hasValue(R.styleable.CurrencyConverterView_pickerSearchTextSize))
                pickerSearchTextSize = a.getDimension(R.styleable.CurrencyConverterView_pickerSearchTextSize, 0f);

            // Text sizes
            if (a.hasValue(R.styleable.CurrencyConverterView_currencyCodeTextSize))
                currencyCodeTextSize = a.getDimension(R.styleable.CurrencyConverterView_currencyCodeTextSize, 0f);
            // Code and name text sizes are Float pixels from getDimension, applied with
            // COMPLEX_UNIT_PX.
            if (a.hasValue(R.styleable.CurrencyConverterView_currencyNameTextSize))
                currencyNameTextSize = a.getDimension(R.styleable.CurrencyConverterView_currencyNameTextSize, 0f);
            if (a.hasValue(R.styleable.CurrencyConverterView_rateTextSize))
                rateTextSize = a.getDimension(R.styleable.CurrencyConverterView_rateTextSize, 0f);

            // Releases the TypedArray; no attribute may be read from a after this line.
            a.recycle();
        }

        // Setup swap button
        swapButton.setOnClickListener(new ConverterClickListener(this, 0));

        // Setup currency code click listeners
        fromCurrencyCard.setOnClickListener(new ConverterClickListener(this, 1));
        // The three clickable regions share ConverterClickListener and are told apart by the
        // integer tag passed with this view: 1 for the source card, 2 for the target card, 0 for
        // the swap button, 3 for the rate row.
        toCurrencyCard.setOnClickListener(new ConverterClickListener(this, 2));

        // Setup amount listener
        amountInput.addTextChangedListener(new AmountTextWatcher(0, this));
        // The text watcher and the focus listener both get tag 0 and this view.
        amountInput.setOnFocusChangeListener(new AmountFocusListener(0, this));

        // Tag 3 routes rate-row clicks through the same ConverterClickListener type.
        rateInfoRow.setOnClickListener(new ConverterClickListener(this, 3));

        // Visibility runs first, then styles, then labels, because refreshCurrencyLabels draws the
        // badges that depend on showFlags.
        applyVisibility();
        applyStyles();
        refreshCurrencyLabels();

        // isInEditMode is true inside the layout editor, where no services exist, so the fetch is
        // skipped and fixed sample text is shown instead.
        if (!isInEditMode()) {
            startRateFetch();
        } else {
            // Repeats what refreshCurrencyLabels already did, so the preview shows both codes and
            // badges.
            fromCode.setText(fromCurrency);
            bindCurrencyBadge(fromCurrency, fromFlag, fromFlagText);

            toCode.setText(toCurrency);
            bindCurrencyBadge(toCurrency, toFlag, toFlagText);

            // Fixed preview values for the editor; real values come from updateConversion once a
            // rate is present.
            resultAmount.setText("121.45");
            rateLabel.setText("1 " + fromCurrency + " = 121.45 " + toCurrency);
            // updateCurrencyNames returns at once in edit mode, so this call changes nothing
            // there.
            updateCurrencyNames();
        }
    }

    /**
     * Get the effective ConverterStyle for this view.
     * Returns a new ConverterStyle built from current view state.
     */
    private ConverterStyle getEffectiveStyle() {
        // Starts from StyleBuilder's defaults and copies only the view overrides that are
        // non-null, so unset fields keep the builder's values. The result is what
        // showCurrencyPicker uses as the picker style.
        StyleBuilder builder = new StyleBuilder();
        if (primaryColor != null) builder.primaryColor = primaryColor;
        if (cardColor != null) builder.cardColor = cardColor;
        if (surfaceColor != null) builder.surfaceColor = surfaceColor;
        if (surfaceVariantColor != null) builder.surfaceVariantColor = surfaceVariantColor;
        if (borderColor != null) builder.borderColor = borderColor;
        if (borderActiveColor != null) builder.borderActiveColor = borderActiveColor;
        if (textPrimaryColor != null) builder.textPrimaryColor = textPrimaryColor;
        if (textSecondaryColor != null) builder.textSecondaryColor = textSecondaryColor;
        if (textTertiaryColor != null) builder.textTertiaryColor = textTertiaryColor;
        // These two are plain booleans, so they are always copied and always override the
        // builder's defaults.
        builder.showSearch = showSearch;
        builder.showRateInfo = showRateInfo;
        if (pickerTitleText != null) builder.pickerTitleText = pickerTitleText;
        if (pickerTitleTextSize != null) builder.pickerTitleTextSize = pickerTitleTextSize;
        if (pickerSearchHint != null) builder.pickerSearchHint = pickerSearchHint;
        if (pickerCornerRadius != null) builder.pickerCornerRadius = pickerCornerRadius;
        if (pickerHeight != null) builder.pickerHeight = pickerHeight;
        if (pickerMaxHeight != null) builder.pickerMaxHeight = pickerMaxHeight;
        if (pickerPadding != null) builder.pickerPadding = pickerPadding;
        if (pickerItemHeight != null) builder.pickerItemHeight = pickerItemHeight;
        if (pickerItemTextSize != null) builder.pickerItemTextSize = pickerItemTextSize;
        if (pickerDividerColor != null) builder.pickerDividerColor = pickerDividerColor;
        if (pickerHeaderTextSize != null) builder.pickerHeaderTextSize = pickerHeaderTextSize;
        if (pickerSearchTextSize != null) builder.pickerSearchTextSize = pickerSearchTextSize;
        return new ConverterStyle(builder);
    }

    /**
     * Maps each boolean flag straight to VISIBLE or GONE; GONE also removes the view's layout
     * space.
     */
    public final void applyVisibility() {
        swapButton.setVisibility(showSwapButton ? VISIBLE : GONE);
        rateLabel.setVisibility(showRate ? VISIBLE : GONE);
        amountInput.setVisibility(showAmountField ? VISIBLE : GONE);
        lastUpdatedText.setVisibility(showLastUpdated ? VISIBLE : GONE);
        // Requires both the master switch and the per-side flag; for example,
        // currencySelectionEnabled false hides both chevrons whatever the per-side flags say.
        fromChevron.setVisibility(currencySelectionEnabled && fromCurrencySelectionEnabled ? VISIBLE : GONE);
        toChevron.setVisibility(currencySelectionEnabled && toCurrencySelectionEnabled ? VISIBLE : GONE);

        // Currency name views are always hidden
        if (fromName != null) fromName.setVisibility(GONE);
        // The names are still filled in by updateCurrencyNames, but the views stay hidden.
        if (toName != null) toName.setVisibility(GONE);

        // One flag governs both footer views, so they appear and disappear together.
        int footerVisibility = showRateInfo ? VISIBLE : GONE;
        if (footerRow != null) footerRow.setVisibility(footerVisibility);
        if (footerText != null) footerText.setVisibility(footerVisibility);
    }

    /**
     * Rebuilds every styled property from the current fields, so it can run repeatedly, and each
     * setter that calls it overwrites any earlier pass. It finishes with updateCardHeight.
     */
    public final void applyStyles() {
        // Apply text content styling
        if (titleText != null && titleView != null) titleView.setText(titleText);
        // Text overrides are written only when set, so the layout's original text remains
        // otherwise.
        if (fromLabelText != null && fromLabel != null) fromLabel.setText(fromLabelText);
        if (toLabelText != null && toLabel != null) toLabel.setText(toLabelText);
        if (footerLabelText != null && footerText != null) footerText.setText(footerLabelText);

        // Text appearances are applied before the explicit colors and sizes further down, because
        // setTextAppearance resets text color and size from the style; the explicit overrides then
        // win.
        if (titleTextAppearance != null && titleTextAppearance != 0 && titleView != null) {
            titleView.setTextAppearance(titleTextAppearance);
        }
        // One appearance serves both the editable amount and the read-only result so the two
        // match.
        if (inputTextAppearance != null && inputTextAppearance != 0) {
            if (amountInput != null) amountInput.setTextAppearance(inputTextAppearance);
            if (resultAmount != null) resultAmount.setTextAppearance(inputTextAppearance);
        }
        if (codeTextAppearance != null && codeTextAppearance != 0) {
            if (fromCode != null) fromCode.setTextAppearance(codeTextAppearance);
            if (toCode != null) toCode.setTextAppearance(codeTextAppearance);
        }
        if (nameTextAppearance != null && nameTextAppearance != 0) {
            if (fromName != null) fromName.setTextAppearance(nameTextAppearance);
            if (toName != null) toName.setTextAppearance(nameTextAppearance);
        }
        if (rateTextAppearance != null && rateTextAppearance != 0 && rateLabel != null) {
            rateLabel.setTextAppearance(rateTextAppearance);
        }
        if (lastUpdatedTextAppearance != null && lastUpdatedTextAppearance != 0 && lastUpdatedText != null) {
            lastUpdatedText.setTextAppearance(lastUpdatedTextAppearance);
        }

        // Use local variables for effective values, falling back to resources when not set
        int effectiveCornerRadius = cornerRadius != null ? cornerRadius
                : getResources().getDimensionPixelSize(2131166032);
        // The input radius falls back to the effective base radius, not to a separate resource;
        // for example, cornerRadius 20 and no inputCornerRadius gives input corners of 20.
        int effectiveInputRadius = inputCornerRadius != null ? inputCornerRadius
                : effectiveCornerRadius;
        // The selector radius falls back to its own resource dimension, independent of
        // cornerRadius.
        int effectiveSelectorRadius = selectorCornerRadius != null ? selectorCornerRadius
                : getResources().getDimensionPixelSize(2131166034);
        // Default stroke is 1.5dp; at density 2.0, dpToPx gives (int)(3.0 + 0.5) = 3 pixels.
        int effectiveBorderWidth = borderWidth != null ? borderWidth
                : dpToPx(1.5f);
        // The effective border color is shared by the inputs, badges, card and flag strokes.
        int effectiveBorderColor = borderColor != null ? borderColor
                : getResources().getColor(2131099711);
        int effectiveSurfaceColor = surfaceColor != null ? surfaceColor
                : getResources().getColor(2131099717);

        // Input field backgrounds
        GradientDrawable inputBg = new GradientDrawable();
        // A fresh drawable is built on each pass, so changed fields replace the old background
        // completely.
        inputBg.setShape(GradientDrawable.RECTANGLE);
        inputBg.setCornerRadius(effectiveInputRadius);
        inputBg.setColor(effectiveSurfaceColor);
        inputBg.setStroke(effectiveBorderWidth, effectiveBorderColor);

        // The original drawable goes to fromSection, and toSection gets a copy from its constant
        // state.
        if (fromSection != null) fromSection.setBackground(inputBg);
        // Each section gets its own copy, since a drawable keeps one view's bounds and callback.
        if (toSection != null) toSection.setBackground(inputBg.getConstantState().newDrawable());

        // Currency badge backgrounds
        GradientDrawable badgeBg = new GradientDrawable();
        // The badge background uses the selector radius and the surface variant color, with a
        // fixed 1dp stroke.
        badgeBg.setShape(GradientDrawable.RECTANGLE);
        badgeBg.setCornerRadius(effectiveSelectorRadius);
        // A set surfaceVariantColor replaces the resource color for both badges.
        badgeBg.setColor(surfaceVariantColor != null ? surfaceVariantColor
                : getResources().getColor(2131099718));
        badgeBg.setStroke(dpToPx(1), effectiveBorderColor);

        // As with the sections, the second card gets its own copy of the drawable.
        if (fromCurrencyCard != null) fromCurrencyCard.setBackground(badgeBg);
        // Each card gets its own copy, since a drawable keeps one view's bounds and callback.
        if (toCurrencyCard != null) toCurrencyCard.setBackground(badgeBg.getConstantState().newDrawable());

        // Card background
        GradientDrawable cardBg = new GradientDrawable();
        // The outer card gets its own drawable, separate from the section and badge backgrounds.
        cardBg.setShape(GradientDrawable.RECTANGLE);
        // The card is rounded 4dp more than the base radius; at density 2.0 with a base of 12px
        // this gives 12 + 8 = 20px.
        cardBg.setCornerRadius(effectiveCornerRadius + dpToPx(4));
        // cardColor wins; otherwise the card shares the input sections' surface color.
        cardBg.setColor(cardColor != null ? cardColor : effectiveSurfaceColor);
        cardBg.setStroke(dpToPx(1), effectiveBorderColor);
        if (cardView != null) cardView.setBackground(cardBg);

        // Apply padding if set
        if (contentPadding != null && cardView != null) {
            // Uniform padding takes precedence over the separate start and top values below.
            cardView.setPaddingRelative(contentPadding, contentPadding, contentPadding, contentPadding);
        } else if (contentPaddingStart != null || contentPaddingTop != null) {
            // Start is used for both horizontal sides and top for both vertical sides; for
            // example, start 24 with existing top 8 gives (24, 8, 24, 8).
            if (cardView != null) {
                int start = contentPaddingStart != null ? contentPaddingStart : cardView.getPaddingStart();
                int top = contentPaddingTop != null ? contentPaddingTop : cardView.getPaddingTop();
                cardView.setPaddingRelative(start, top, start, top);
            }
        }

        // Apply selector padding if set
        if (selectorPadding != null) {
            // The same padding is applied on all four sides of each badge.
            if (fromCurrencyCard != null) {
                fromCurrencyCard.setPaddingRelative(selectorPadding, selectorPadding, selectorPadding, selectorPadding);
            }
            if (toCurrencyCard != null) {
                toCurrencyCard.setPaddingRelative(selectorPadding, selectorPadding, selectorPadding, selectorPadding);
            }
        }

        // Text colors
        int effectiveTextPrimary = textPrimaryColor != null ? textPrimaryColor
                : getResources().getColor(2131099719);
        // Each text color has its own resource fallback, chosen independently of the others.
        int effectiveTextSecondary = textSecondaryColor != null ? textSecondaryColor
                : getResources().getColor(2131099720);
        int effectiveTextTertiary = textTertiaryColor != null ? textTertiaryColor
                : getResources().getColor(2131099721);
        // The primary color tints the swap button and the loading indicator.
        int effectivePrimary = primaryColor != null ? primaryColor
                : getResources().getColor(2131099714);

        // Title, amount, result, both codes and the rate all use the primary text color.
        if (titleView != null) titleView.setTextColor(effectiveTextPrimary);
        if (amountInput != null) amountInput.setTextColor(effectiveTextPrimary);
        if (resultAmount != null) resultAmount.setTextColor(effectiveTextPrimary);
        if (fromCode != null) fromCode.setTextColor(effectiveTextPrimary);
        if (toCode != null) toCode.setTextColor(effectiveTextPrimary);
        if (rateLabel != null) rateLabel.setTextColor(effectiveTextPrimary);
        // Chevrons are image views, so the secondary color is applied as an image tint rather than
        // a text color.
        if (fromChevron != null) fromChevron.setImageTintList(ColorStateList.valueOf(effectiveTextSecondary));
        if (toChevron != null) toChevron.setImageTintList(ColorStateList.valueOf(effectiveTextSecondary));
        // The last-updated text alone uses the tertiary color.
        if (lastUpdatedText != null) lastUpdatedText.setTextColor(effectiveTextTertiary);

        // Apply amount text size if set
        if (amountTextSize != null && amountTextSize > 0) {
            // Sizes are stored in pixels, so COMPLEX_UNIT_PX keeps them from being scaled a second
            // time.
            if (amountInput != null) {
                amountInput.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, amountTextSize);
            }
            if (resultAmount != null) {
                resultAmount.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, amountTextSize);
            }
        }

        // Apply primary color to swap button and loading indicator
        if (swapButton != null) {
            // Tinting keeps the layout's background shape; the block further down replaces the
            // background outright when any swap override is set.
            swapButton.setBackgroundTintList(ColorStateList.valueOf(effectivePrimary));
        }
        if (loadingIndicator != null) {
            // Only the indeterminate spinner is tinted.
            loadingIndicator.setIndeterminateTintList(ColorStateList.valueOf(effectivePrimary));
        }

        // Apply title text size
        if (titleTextSize != null && titleTextSize > 0 && titleView != null) {
            // Every size override below is skipped when null or not positive, leaving the layout's
            // size.
            titleView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, titleTextSize);
        }
        // Apply label text size
        if (labelTextSize != null && labelTextSize > 0) {
            // Label sizes apply to the from and to labels together.
            if (fromLabel != null) fromLabel.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, labelTextSize);
            if (toLabel != null) toLabel.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, labelTextSize);
        }
        // Apply currency code text size
        if (currencyCodeTextSize != null && currencyCodeTextSize > 0) {
            if (fromCode != null) fromCode.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, currencyCodeTextSize);
            if (toCode != null) toCode.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, currencyCodeTextSize);
        }
        // Apply currency name text size
        if (currencyNameTextSize != null && currencyNameTextSize > 0) {
            if (fromName != null) fromName.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, currencyNameTextSize);
            if (toName != null) toName.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, currencyNameTextSize);
        }
        // Apply rate text size
        if (rateTextSize != null && rateTextSize > 0 && rateLabel != null) {
            rateLabel.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, rateTextSize);
        }
        // Apply metadata text size
        if (metadataTextSize != null && metadataTextSize > 0 && lastUpdatedText != null) {
            lastUpdatedText.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, metadataTextSize);
        }
        // Apply footer text size
        if (footerTextSize != null && footerTextSize > 0 && footerText != null) {
            footerText.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, footerTextSize);
        }

        // Apply title margins
        if (titleView != null && titleView.getParent() instanceof View) {
            // Title margins go to the title's parent container, so that whole header row moves.
            View parent = (View) titleView.getParent();
            // The cast requires the parent's layout params to support margins.
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) parent.getLayoutParams();
            if (lp != null) {
                if (titleMarginTop != null) lp.topMargin = titleMarginTop;
                if (titleMarginBottom != null) lp.bottomMargin = titleMarginBottom;
                // Start and end values are written as absolute left and right margins, so they are
                // not mirrored in right-to-left layouts.
                if (titleMarginStart != null) lp.leftMargin = titleMarginStart;
                if (titleMarginEnd != null) lp.rightMargin = titleMarginEnd;
                parent.setLayoutParams(lp);
            }
        }

        // Apply section margins
        if (fromSection != null) {
            // Both sections get the same horizontal margins; a null side keeps its current margin.
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) fromSection.getLayoutParams();
            if (lp != null) {
                // Written as absolute left and right, the same as the title margins.
                if (sectionMarginStart != null) lp.leftMargin = sectionMarginStart;
                if (sectionMarginEnd != null) lp.rightMargin = sectionMarginEnd;
                fromSection.setLayoutParams(lp);
            }
        }
        if (toSection != null) {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) toSection.getLayoutParams();
            if (lp != null) {
                if (sectionMarginStart != null) lp.leftMargin = sectionMarginStart;
                if (sectionMarginEnd != null) lp.rightMargin = sectionMarginEnd;
                toSection.setLayoutParams(lp);
            }
        }

        // Apply amount margins
        if (amountInput != null) {
            // Only the top and bottom margins of the amount field are touched.
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) amountInput.getLayoutParams();
            if (lp != null) {
                if (amountMarginTop != null) lp.topMargin = amountMarginTop;
                if (amountMarginBottom != null) lp.bottomMargin = amountMarginBottom;
                amountInput.setLayoutParams(lp);
            }
        }

        // Apply card padding to both sections
        if (cardPadding != null) {
            // Applies cardPadding to both input sections on all four sides.
            if (fromSection != null) {
                fromSection.setPaddingRelative(cardPadding, cardPadding, cardPadding, cardPadding);
            }
            if (toSection != null) {
                toSection.setPaddingRelative(cardPadding, cardPadding, cardPadding, cardPadding);
            }
        }

        // Apply selector internal spacing
        if (selectorInternalSpacing != null) {
            // The spacing is set as the end margin of two containers in each badge: the flag's
            // parent and the code's parent.
            if (fromCurrencyCard != null) {
                // Looks up the view inside the card with the same id used for fromFlagText, then
                // works on its parent.
                View fromFlag = fromCurrencyCard.findViewById(2131362154);
                if (fromFlag.getParent() instanceof View) {
                    View parent = (View) fromFlag.getParent();
                    ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) parent.getLayoutParams();
                    if (lp != null) {
                        // setMarginEnd is relative, so this spacing mirrors in right-to-left
                        // layouts, unlike the title margins.
                        lp.setMarginEnd(selectorInternalSpacing);
                        parent.setLayoutParams(lp);
                    }
                }
                if (fromCode != null && fromCode.getParent() instanceof View) {
                    View parent = (View) fromCode.getParent();
                    ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) parent.getLayoutParams();
                    if (lp != null) {
                        lp.setMarginEnd(selectorInternalSpacing);
                        parent.setLayoutParams(lp);
                    }
                }
            }
            if (toCurrencyCard != null) {
                // The target card uses the same id as toFlagText for its lookup.
                View toFlag = toCurrencyCard.findViewById(2131362164);
                if (toFlag.getParent() instanceof View) {
                    View parent = (View) toFlag.getParent();
                    ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) parent.getLayoutParams();
                    if (lp != null) {
                        lp.setMarginEnd(selectorInternalSpacing);
                        parent.setLayoutParams(lp);
                    }
                }
                if (toCode != null && toCode.getParent() instanceof View) {
                    View parent = (View) toCode.getParent();
                    ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) parent.getLayoutParams();
                    if (lp != null) {
                        lp.setMarginEnd(selectorInternalSpacing);
                        parent.setLayoutParams(lp);
                    }
                }
            }
        }

        // Apply swap button size
        if (swapButtonSize != null && swapButtonSize > 0) {
            // Width and height are both set to the given size, so the button is square.
            if (swapButton != null) {
                ViewGroup.LayoutParams lp = swapButton.getLayoutParams();
                if (lp != null) {
                    lp.width = swapButtonSize;
                    lp.height = swapButtonSize;
                    swapButton.setLayoutParams(lp);
                }
            }
        }
        // The icon is sized separately from the button, so it can be smaller than the button that
        // contains it.
        if (swapIconSize != null && swapIconSize > 0) {
            if (swapIcon != null) {
                ViewGroup.LayoutParams lp = swapIcon.getLayoutParams();
                if (lp != null) {
                    lp.width = swapIconSize;
                    lp.height = swapIconSize;
                    swapIcon.setLayoutParams(lp);
                }
            }
        }

        // Recreate swap button background
        if (swapButton != null && (swapButtonCornerRadius != null || swapButtonSize != null || primaryColor != null)) {
            // The radius falls back to half the button size, then to 22dp; for example,
            // swapButtonSize 96 with no explicit radius gives 48, which makes a circle.
            int cr = swapButtonCornerRadius != null ? swapButtonCornerRadius
                    : (swapButtonSize != null ? swapButtonSize / 2 : dpToPx(22));
            // A new solid background in the primary color replaces the layout's one; it is built
            // only when one of the three overrides is present.
            GradientDrawable swapBg = new GradientDrawable();
            swapBg.setShape(GradientDrawable.RECTANGLE);
            swapBg.setCornerRadius(cr);
            swapBg.setColor(effectivePrimary);
            swapButton.setBackground(swapBg);
        }

        // Apply chevron size
        if (chevronSize != null && chevronSize > 0) {
            // Chevrons are square at chevronSize and skipped when it is not positive.
            if (fromChevron != null) {
                ViewGroup.LayoutParams lp = fromChevron.getLayoutParams();
                if (lp != null) {
                    lp.width = chevronSize;
                    lp.height = chevronSize;
                    fromChevron.setLayoutParams(lp);
                }
            }
            if (toChevron != null) {
                ViewGroup.LayoutParams lp = toChevron.getLayoutParams();
                if (lp != null) {
                    lp.width = chevronSize;
                    lp.height = chevronSize;
                    toChevron.setLayoutParams(lp);
                }
            }
        }

        // Apply flag styling
        if (flagWidth != null || flagHeight != null || flagCornerRadius != null) {
            if (fromCurrencyCard != null) {
                // Flag sizing acts on the parent of the flag text view, looked up inside the card.
                View fromFlagView = fromCurrencyCard.findViewById(2131362154);
                if (fromFlagView.getParent() instanceof View) {
                    View parent = (View) fromFlagView.getParent();
                    ViewGroup.LayoutParams lp = parent.getLayoutParams();
                    if (lp != null) {
                        // Width and height are changed only for positive values, so setting just
                        // one keeps the other.
                        if (flagWidth != null && flagWidth > 0) lp.width = flagWidth;
                        if (flagHeight != null && flagHeight > 0) lp.height = flagHeight;
                        parent.setLayoutParams(lp);
                    }
                    // A flag radius gives the parent a transparent fill with a thin stroke, so
                    // only the rounded outline is drawn.
                    if (flagCornerRadius != null) {
                        GradientDrawable flagBg = new GradientDrawable();
                        flagBg.setShape(GradientDrawable.RECTANGLE);
                        flagBg.setCornerRadius(flagCornerRadius);
                        flagBg.setColor(android.graphics.Color.TRANSPARENT);
                        // At density 2.0, dpToPx(0.5f) is (int)(1.0 + 0.5) = 1 pixel.
                        flagBg.setStroke(dpToPx(0.5f), effectiveBorderColor);
                        parent.setBackground(flagBg);
                    }
                }
            }
            // The target badge repeats the same steps with its own view lookup.
            if (toCurrencyCard != null) {
                View toFlagView = toCurrencyCard.findViewById(2131362164);
                if (toFlagView.getParent() instanceof View) {
                    View parent = (View) toFlagView.getParent();
                    ViewGroup.LayoutParams lp = parent.getLayoutParams();
                    if (lp != null) {
                        if (flagWidth != null && flagWidth > 0) lp.width = flagWidth;
                        if (flagHeight != null && flagHeight > 0) lp.height = flagHeight;
                        parent.setLayoutParams(lp);
                    }
                    if (flagCornerRadius != null) {
                        GradientDrawable flagBg = new GradientDrawable();
                        flagBg.setShape(GradientDrawable.RECTANGLE);
                        flagBg.setCornerRadius(flagCornerRadius);
                        flagBg.setColor(android.graphics.Color.TRANSPARENT);
                        flagBg.setStroke(dpToPx(0.5f), effectiveBorderColor);
                        parent.setBackground(flagBg);
                    }
                }
            }
        }
        // Applied to both flag text views in pixels.
        if (flagTextSize != null && flagTextSize > 0) {
            if (fromFlagText != null) fromFlagText.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, flagTextSize);
            if (toFlagText != null) toFlagText.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, flagTextSize);
        }

        // Apply footer styling
        if (footerRow != null) {
            // Each footer padding side falls back to its current value, so one override leaves the
            // other three sides unchanged.
            int footerStart = footerPaddingStart != null ? footerPaddingStart : footerRow.getPaddingStart();
            int footerTop = footerPaddingTop != null ? footerPaddingTop : footerRow.getPaddingTop();
            int footerEnd = footerPaddingEnd != null ? footerPaddingEnd : footerRow.getPaddingEnd();
            int footerBottom = footerPaddingBottom != null ? footerPaddingBottom : footerRow.getPaddingBottom();
            // Relative padding, so start and end mirror in right-to-left layouts.
            footerRow.setPaddingRelative(footerStart, footerTop, footerEnd, footerBottom);

            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) footerRow.getLayoutParams();
            if (lp != null) {
                // Footer margins use relative start and end, unlike the title and section margins.
                if (footerMarginStart != null) lp.setMarginStart(footerMarginStart);
                if (footerMarginEnd != null) lp.setMarginEnd(footerMarginEnd);
                if (footerMarginBottom != null) lp.bottomMargin = footerMarginBottom;
                footerRow.setLayoutParams(lp);
            }
        }
        // Only the vertical margins of footerText are changed here.
        if (footerText != null) {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) footerText.getLayoutParams();
            if (lp != null) {
                if (footerTextMarginTop != null) lp.topMargin = footerTextMarginTop;
                if (footerTextMarginBottom != null) lp.bottomMargin = footerTextMarginBottom;
                footerText.setLayoutParams(lp);
            }
        }

        // Called last so the gap and the swap offset are reapplied after every styling pass.
        updateCardHeight();
    }

    /**
     * Places toSection below fromSection with a gap and pulls the swap button down so it straddles
     * that gap.
     */
    public final void updateCardHeight() {
        // A null gap means 16dp; setSendReceiveGap stores its value already converted to pixels.
        int gap = sendReceiveGap != null ? sendReceiveGap : dpToPx(16);

        if (toSection != null) {
            // The cast requires toSection, and below it swapButton, to be direct children of a
            // RelativeLayout.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) toSection.getLayoutParams();
            if (lp != null) {
                lp.topMargin = gap;
                toSection.setLayoutParams(lp);
            }
        }

        if (swapButton != null) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) swapButton.getLayoutParams();
            if (lp != null) {
                // 22dp is used as the swap offset here regardless of swapButtonSize.
                int swapHeight = dpToPx(22);
                // A negative bottom margin lets the button overlap the area below it; at density
                // 2.0 with the default gap, 32 / 2 = 16 and 22dp = 44, giving -60.
                lp.bottomMargin = -(gap / 2) - swapHeight;
                swapButton.setLayoutParams(lp);
            }
        }
    }

    /**
     * Always hides the image view and shows either an emoji flag or a two-letter text badge in
     * flagTextView.
     */
    public final void bindCurrencyBadge(String currencyCode, ImageView flagView, TextView flagTextView) {
        // The icon provider lookup is wrapped so that a failure here never stops the badge from
        // being drawn.
        try {
            CurrencyServices.getInstance().config.getIconProvider();
        } catch (Exception e) { /* IconProvider not available */ }

        // With flags off, both badge views are GONE and nothing else changes.
        if (!showFlags) {
            flagView.setVisibility(GONE);
            flagTextView.setVisibility(GONE);
            return;
        }

        // The image view stays hidden on the flag paths; only the text view is ever shown.
        flagView.setVisibility(GONE);

        // PickerSession.flagEmoji maps the currency code to a flag string.
        String countryFlag = PickerSession.flagEmoji(currencyCode);
        // A null result or the fixed sentinel string is treated as "no flag" and falls through to
        // the text badge.
        if (countryFlag != null && !countryFlag.equals("\uD83C\uDFF3\uFE0F")) {
            // The emoji needs no badge background, so any fallback background left from an earlier
            // bind is cleared.
            flagTextView.setBackgroundResource(android.R.color.transparent);
            flagTextView.setText(countryFlag);
            flagTextView.setTextSize(16);
            flagTextView.setVisibility(VISIBLE);
        } else {
            // The text badge gets a drawable background and a smaller size of 10 compared with 16
            // for emoji.
            flagTextView.setBackgroundResource(2131230984);
            // The first two letters are upper-cased with Locale.US, for example "eur" becomes
            // "EU"; a null or one-character code shows "??".
            String display = (currencyCode != null && currencyCode.length() >= 2)
                    ? currencyCode.substring(0, 2).toUpperCase(Locale.US) : "??";
            flagTextView.setText(display);
            flagTextView.setTextSize(10);
            // The badge text uses the default secondary text resource color, not the
            // textSecondaryColor override.
            flagTextView.setTextColor(flagTextView.getContext().getResources().getColor(2131099720));
            flagTextView.setVisibility(VISIBLE);
        }
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncation; for example, 16dp at density
     * 2.625 gives (int)(42.0 + 0.5) = 42.
     */
    public final int dpToPx(float dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    /** Start fetching the exchange rate. */
    public final void startRateFetch() {
        // Skips the fetch in the editor and while a fetch is already running.
        if (isInEditMode() || fetchingRate) return;
        // The flag is set before any work starts, so re-entrant calls during setup return early.
        fetchingRate = true;
        loadingIndicator.setVisibility(VISIBLE);

        // The loading state is used only when all three dots exist; otherwise only the spinner
        // shows.
        if (loadingDotOne != null && loadingDotTwo != null && loadingDotThree != null) {
            // INVISIBLE keeps each view's space, so the card does not resize while loading.
            amountInput.setVisibility(INVISIBLE);
            resultAmount.setVisibility(INVISIBLE);
            rateLabel.setVisibility(INVISIBLE);
            if (equivalentFrom != null) equivalentFrom.setVisibility(INVISIBLE);
            if (equivalentTo != null) equivalentTo.setVisibility(INVISIBLE);

            // The dots are shown in place of the hidden amount, result and rate views.
            loadingDotOne.setVisibility(VISIBLE);
            loadingDotTwo.setVisibility(VISIBLE);
            loadingDotThree.setVisibility(VISIBLE);

            // A single animation instance is shared by all three dots, so they pulse in step from
            // 30% to full opacity.
            Animation pulse = new AlphaAnimation(0.3f, 1.0f);
            pulse.setDuration(600);
            // REVERSE with INFINITE repeats fades back down each time, so one full pulse lasts 600
            // × 2 = 1200 ms.
            pulse.setRepeatMode(Animation.REVERSE);
            pulse.setRepeatCount(Animation.INFINITE);
            loadingDotOne.startAnimation(pulse);
            loadingDotTwo.startAnimation(pulse);
            loadingDotThree.startAnimation(pulse);
        }
        // All service and task setup sits in one try, so an IllegalStateException at any step
        // takes the error path below.
        try {
            D0.RateFetcher fetcher = CurrencyServices.getInstance().rateFetcher;
            // The rate is requested for the current source code only.
            String code = fromCurrency;
            int timeoutSeconds = CurrencyServices.getInstance().config.getTimeoutSeconds();
            // The callback gets this view, tagged 5.
            j3.RateCallback callback = new j3.RateCallback(5, this);
            // The task carries the fetcher, source code, callback, configured timeout in seconds
            // and the value 2.
            A1.RateFetchTask task = new A1.RateFetchTask(fetcher, code, callback, timeoutSeconds, 2);
            // The task runs on the fetcher's executor, off the calling thread.
            fetcher.executor.execute(task);
        } catch (IllegalStateException e) {
            // Resets the guard so that a later call can try again.
            fetchingRate = false;
            loadingIndicator.setVisibility(GONE);
            // Undoes the loading state before the error is shown, so hidden fields reappear behind
            // the message.
            hideLoadingState();
            errorContainer.setVisibility(VISIBLE);
            errorText.setText("SDK not initialized!");
        }
    }

    // ======================== Currency Selection ========================

    /** Open the currency picker for the source or target currency. */
    public final void showCurrencyPicker(boolean isFrom) {
        // Opens a picker for one side; isFrom selects the source or target code as the current
        // selection.
        String currentCode = isFrom ? fromCurrency : toCurrency;

        Context ctx = getContext();
        // The request carries the context, the current code, a selection listener and this view's
        // effective style.
        J0.PickerRequestBuilder typedBuilder = new J0.PickerRequestBuilder();
        typedBuilder.context = ctx;
        typedBuilder.selectedCode = currentCode;
        // The listener is given this view and the side, so it knows which currency to update.
        typedBuilder.selectionListener = new E0.PickerSelectionListener(this, isFrom);
        // A new style snapshot is built on every open, so setter changes take effect the next time
        // the picker opens.
        typedBuilder.style = getEffectiveStyle();

        // The session is built from the request; its context, style and selected code are used for
        // everything below.
        PickerSession session = new PickerSession(typedBuilder);
        // Inflation uses the session's context rather than getContext directly.
        Context sessionContext = session.context;

        // Inflated with no parent; the dialog's setContentView attaches it later.
        View pickerContentView = LayoutInflater.from(sessionContext).inflate(2131558459, null);

        // These ids are looked up in the picker layout, not in this view.
        EditText searchInput = pickerContentView.findViewById(2131362112);
        RecyclerView list = pickerContentView.findViewById(2131362142);
        TextView emptyText = pickerContentView.findViewById(2131362149);
        TextView title = pickerContentView.findViewById(2131362140);

        // Each picker setting resolves in order: this style, then the global config, then a
        // built-in default or null.
        ConverterStyle cs = session.style;

        // Apply picker title
        String effectiveTitle;
        // The assignment inside the condition takes the style's title; when that is null, the
        // config title is tried, then "Select currency", which is also used if the config throws.
        if (cs == null || (effectiveTitle = cs.pickerTitleText) == null) {
            try {
                if (CurrencyServices.getInstance().config != null
                        && CurrencyServices.getInstance().config.getPickerTitleText() != null) {
                    effectiveTitle = CurrencyServices.getInstance().config.getPickerTitleText();
                } else {
                    effectiveTitle = "Select currency";
                }
            } catch (Exception e) {
                effectiveTitle = "Select currency";
            }
        }
        // The null check covers a layout without a title view.
        if (title != null && effectiveTitle != null) title.setText(effectiveTitle);

        // Apply picker title text size
        Float effectivePickerTitleSize;
        // With no title size anywhere, the layout's own size stays, because null skips setTextSize
        // below.
        if (cs == null || (effectivePickerTitleSize = cs.pickerTitleTextSize) == null) {
            try {
                if (CurrencyServices.getInstance().config != null
                        && CurrencyServices.getInstance().config.getPickerTitleTextSize() != null) {
                    effectivePickerTitleSize = CurrencyServices.getInstance().config.getPickerTitleTextSize();
                } else {
                    effectivePickerTitleSize = null;
                }
            } catch (Exception e) {
                effectivePickerTitleSize = null;
            }
        }
        // Sizes of zero or less are ignored, matching the rule in applyStyles.
        if (title != null && effectivePickerTitleSize != null && effectivePickerTitleSize > 0) {
            title.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, effectivePickerTitleSize);
        }

        // Apply search hint
        String effectiveSearchHint;
        // The hint follows the same chain, ending at "Search currencies...".
        if (cs == null || (effectiveSearchHint = cs.pickerSearchHint) == null) {
            try {
                if (CurrencyServices.getInstance().config != null
                        && CurrencyServices.getInstance().config.getPickerSearchHint() != null) {
                    effectiveSearchHint = CurrencyServices.getInstance().config.getPickerSearchHint();
                } else {
                    effectiveSearchHint = "Search currencies...";
                }
            } catch (Exception e) {
                effectiveSearchHint = "Search currencies...";
            }
        }
        // Sets the hint only when the search input exists.
        if (searchInput != null && effectiveSearchHint != null) searchInput.setHint(effectiveSearchHint);

        // Apply showSearch
        if (searchInput != null) {
            // The style's boxed Boolean is read; null falls through to the config.
            Boolean showSearchVal;
            if (cs == null || (showSearchVal = cs.showSearch) == null) {
                // TRUE is the default if the config is missing or its read throws.
                showSearchVal = Boolean.TRUE;
                try {
                    if (CurrencyServices.getInstance().config != null) {
                        // The config overrides the default only when the config object exists.
                        showSearchVal = CurrencyServices.getInstance().config.isShowSearch();
                    }
                } catch (Exception e) {}
            }
            // GONE removes the search box from the layout entirely when search is off.
            searchInput.setVisibility(showSearchVal ? VISIBLE : GONE);
        }

        // A default LinearLayoutManager lays the list out vertically.
        list.setLayoutManager(new LinearLayoutManager(sessionContext)); // vertical

        // The currency list comes from the shared repository held by CurrencyServices.
        D0.CurrencyRepository allRepo = CurrencyServices.getInstance().currencies;
        // The empty query gives the session's unfiltered starting list.
        ArrayList<Currency> allowed = session.filterCurrencies(allRepo, "");
        // The item listener is an InsetsListener tagged 5 and bound to the session.
        InsetsListener itemListener = new InsetsListener(5, session);

        // The adapter receives the session's selected code so the current currency can be marked.
        CurrencyListAdapter adapter = new CurrencyListAdapter(allowed, session.selectedCode, session, itemListener);
        list.setAdapter(adapter);

        // Each search change re-filters through the session against the same repository and
        // updates the adapter and the empty-text view.
        searchInput.addTextChangedListener(new PickerSearchWatcher(session, allRepo, adapter, emptyText));

        // The dialog is stored on the session, which the selection path can reach.
        session.dialog = new BottomSheetDialog(sessionContext);
        session.dialog.setContentView(pickerContentView);

        // The root can only be found after setContentView, which is why it is looked up here.
        View pickerRoot = session.dialog.findViewById(2131362233);
        if (pickerRoot != null) {
            // Cleared so the rounded background set on the content view below shows through at the
            // corners.
            pickerRoot.setBackgroundResource(android.R.color.transparent);

            // The radius follows the style-then-config chain; null leaves the default sheet shape.
            Integer effectiveCornerRadius;
            if (cs == null || (effectiveCornerRadius = cs.pickerCornerRadius) == null) {
                try {
                    if (CurrencyServices.getInstance().config != null
                            && CurrencyServices.getInstance().config.getPickerCornerRadius() != null) {
                        effectiveCornerRadius = CurrencyServices.getInstance().config.getPickerCornerRadius();
                    } else {
                        effectiveCornerRadius = null;
                    }
                } catch (Exception e) {
                    effectiveCornerRadius = null;
                }
            }
            // A background is built only when a radius is resolved.
            if (effectiveCornerRadius != null) {
                GradientDrawable bg = new GradientDrawable();
                bg.setShape(GradientDrawable.RECTANGLE);
                // The eight values are x and y radii for the top-left, top-right, bottom-right and
                // bottom-left corners, so only the top two are rounded; for example, 24 gives
                // {24,24,24,24,0,0,0,0}.
                bg.setCornerRadii(new float[]{effectiveCornerRadius, effectiveCornerRadius,
                        effectiveCornerRadius, effectiveCornerRadius, 0, 0, 0, 0});
                int surface;
                // Surface color: style first, then config, then the default surface resource.
                if (cs != null && cs.surfaceColor != null) {
                    surface = cs.surfaceColor;
                } else {
                    Integer configSurface = null;
                    try {
                        if (CurrencyServices.getInstance().config != null
                                && CurrencyServices.getInstance().config.getSurfaceColor() != null) {
                            configSurface = CurrencyServices.getInstance().config.getSurfaceColor();
                        }
                    } catch (Exception e) {}
                    // The resource fallback is resolved with the session's context.
                    surface = configSurface != null ? configSurface
                            : sessionContext.getResources().getColor(2131099717);
                }
                bg.setColor(surface);
                // The background goes on the inflated content, not on the dialog root.
                pickerContentView.setBackground(bg);
            }

            // Apply picker height and max height
            Integer effectivePickerHeight;
            // A fixed height follows the same style-then-config chain.
            if (cs == null || (effectivePickerHeight = cs.pickerHeight) == null) {
                try {
                    if (CurrencyServices.getInstance().config != null
                            && CurrencyServices.getInstance().config.getPickerHeight() != null) {
                        effectivePickerHeight = CurrencyServices.getInstance().config.getPickerHeight();
                    } else {
                        effectivePickerHeight = null;
                    }
                } catch (Exception e) {
                    effectivePickerHeight = null;
                }
            }
            // The max height checks the style field first, then the config.
            Integer effectivePickerMaxHeight = null;
            if (cs != null && cs.pickerMaxHeight != null) {
                effectivePickerMaxHeight = cs.pickerMaxHeight;
            } else {
                try {
                    if (CurrencyServices.getInstance().config != null
                            && CurrencyServices.getInstance().config.getPickerMaxHeight() != null) {
                        effectivePickerMaxHeight = CurrencyServices.getInstance().config.getPickerMaxHeight();
                    }
                } catch (Exception e) {}
            }
            // A fixed height wins; the max height is used only when no fixed height is resolved.
            if (effectivePickerHeight != null || effectivePickerMaxHeight != null) {
                ViewGroup.LayoutParams lp = pickerRoot.getLayoutParams();
                if (lp != null) {
                    // Setting lp.height on the existing params object takes effect at the next
                    // layout pass.
                    if (effectivePickerHeight != null) {
                        lp.height = effectivePickerHeight;
                    } else if (effectivePickerMaxHeight != null) {
                        // The max height is enforced after layout through a PickerHeightListener
                        // given the limit and the root view.
                        pickerRoot.addOnLayoutChangeListener(
                                new PickerHeightListener(effectivePickerMaxHeight, pickerRoot, 0));
                    }
                }
            }
        }

        // The sheet appears only after the content, background and height are all configured.
        session.dialog.show();
    }

    // ======================== Conversion ========================

    public final void updateConversion() {
        // Without a rate there is nothing to convert, and the editor has no services.
        if (isInEditMode() || exchangeRate == null) return;

        // CallUtils.readText supplies the text; an empty string shows "0.00" without calling the
        // converter.
        String amountStr = CallUtils.readText(amountInput);
        if (amountStr.isEmpty()) {
            resultAmount.setText("0.00");
            return;
        }

        // Any failure in parsing, lookup, conversion or formatting lands in the outer catch, which
        // shows "Error".
        try {
            // new BigDecimal rejects text such as "." or "1,5" with a NumberFormatException, which
            // the outer catch handles.
            BigDecimal amount = new BigDecimal(amountStr);

            // Use target currency's decimal digits for display precision
            Currency targetCurrency = CurrencyServices.getInstance().currencies.findByCode(toCurrency);
            // The scale comes from the target currency, for example 0 digits for a currency with
            // no minor unit; an unknown code falls back to 2.
            int displayScale = targetCurrency != null ? targetCurrency.getDecimalDigits() : 2;

            // The amount, both codes, the rate, the scale and the two rounding and fee flags all
            // go to the shared converter.
            ConversionResult result = CurrencyServices.getInstance().converter.convert(
                    amount, fromCurrency, toCurrency, exchangeRate,
                    displayScale, roundHalfUp, includeFees);

            Currency targetCurrencyForDisplay = CurrencyServices.getInstance().currencies.findByCode(toCurrency);
            // An unknown target currency formats with no symbol.
            String currencySymbol = targetCurrencyForDisplay != null
                    ? targetCurrencyForDisplay.getSymbol() : "";

            // The converted amount is formatted at the target scale with the target symbol.
            String formatted = CurrencyServices.getInstance().formatter.format(
                    result.getConvertedAmount(), currencySymbol, displayScale);

            // The result text is replaced only after formatting succeeds.
            resultAmount.setText(formatted);

            // Show the exchange rate at the configured decimals
            BigDecimal displayRate = result.getRate();
            // The rate comes from the conversion result rather than the raw field, is formatted
            // with no symbol and uses rateDecimals.
            String rateStr = CurrencyServices.getInstance().formatter.format(
                    displayRate, "", rateDecimals);
            // Produces text such as "1 USD = 121.45 BDT".
            rateLabel.setText("1 " + fromCurrency + " = " + rateStr + " " + toCurrency);

            // Show equivalent amount in "from" currency
            try {
                // Reads amountInput's text again instead of reusing amountStr; its own try means a
                // failure here only hides equivalentFrom.
                String fromFormatted = F0.AmountFormatter.format(
                        new BigDecimal(amountInput.getText().toString()), fromCurrency);
                // A null or empty formatted string hides the view instead of showing blank text.
                if (fromFormatted != null && !fromFormatted.isEmpty() && equivalentFrom != null) {
                    equivalentFrom.setText(fromFormatted);
                    equivalentFrom.setVisibility(VISIBLE);
                } else if (equivalentFrom != null) {
                    equivalentFrom.setVisibility(GONE);
                }
            } catch (Exception e) {
                if (equivalentFrom != null) equivalentFrom.setVisibility(GONE);
            }

            // Show equivalent amount in "to" currency
            try {
                // The target equivalent uses the converted amount and its own try, so a failure
                // here only hides equivalentTo.
                String toFormatted = F0.AmountFormatter.format(
                        result.getConvertedAmount(), toCurrency);
                if (toFormatted != null && !toFormatted.isEmpty() && equivalentTo != null) {
                    equivalentTo.setText(toFormatted);
                    equivalentTo.setVisibility(VISIBLE);
                } else if (equivalentTo != null) {
                    equivalentTo.setVisibility(GONE);
                }
            } catch (Exception e) {
                if (equivalentTo != null) equivalentTo.setVisibility(GONE);
            }

        } catch (Exception e) {
            // Both views get fixed error text, and any earlier values are overwritten.
            resultAmount.setText("Error");
            if (rateLabel != null) rateLabel.setText("Rate unavailable");
        }
    }

    // ======================== Refresh ========================

    public final void refreshCurrencyLabels() {
        // Codes are written before the badges, and names come last.
        if (fromCode != null) fromCode.setText(fromCurrency);
        if (toCode != null) toCode.setText(toCurrency);
        // Both badge views must exist before bindCurrencyBadge is called.
        if (fromFlag != null && fromFlagText != null) {
            bindCurrencyBadge(fromCurrency, fromFlag, fromFlagText);
        }
        if (toFlag != null && toFlagText != null) {
            bindCurrencyBadge(toCurrency, toFlag, toFlagText);
        }
        // Names are filled in even though applyVisibility keeps the name views GONE.
        updateCurrencyNames();
    }

    /**
     * Reverses startRateFetch's dot state; it does nothing unless all three dots exist, which
     * matches the condition under which they were shown.
     */
    public final void hideLoadingState() {
        // This early return also skips restoring the fields, since startRateFetch hid them only
        // under the same condition.
        if (loadingDotOne == null || loadingDotTwo == null || loadingDotThree == null) return;

        // clearAnimation stops the shared infinite pulse on each dot.
        loadingDotOne.clearAnimation();
        loadingDotTwo.clearAnimation();
        loadingDotThree.clearAnimation();

        loadingDotOne.setVisibility(GONE);
        loadingDotTwo.setVisibility(GONE);
        loadingDotThree.setVisibility(GONE);

        // amountInput and rateLabel return to what their flags say, not unconditionally to
        // VISIBLE.
        amountInput.setVisibility(showAmountField ? VISIBLE : GONE);
        // The result is always shown again.
        resultAmount.setVisibility(VISIBLE);
        rateLabel.setVisibility(showRate ? VISIBLE : GONE);
        // The equivalent views are set VISIBLE here; updateConversion may hide them again if they
        // cannot be formatted.
        if (equivalentFrom != null) equivalentFrom.setVisibility(VISIBLE);
        if (equivalentTo != null) equivalentTo.setVisibility(VISIBLE);
    }

    /**
     * Looks up display names from the shared repository.
     */
    public final void updateCurrencyNames() {
        // The editor has no repository, so nothing is looked up.
        if (isInEditMode()) return;
        // Any lookup failure is ignored, and the names keep their previous text.
        try {
            Currency fromInfo = CurrencyServices.getInstance().currencies.findByCode(fromCurrency);
            if (fromInfo != null && fromName != null) {
                fromName.setText(fromInfo.getName());
            }

            Currency toInfo = CurrencyServices.getInstance().currencies.findByCode(toCurrency);
            if (toInfo != null && toName != null) {
                toName.setText(toInfo.getName());
            }
        } catch (Exception ignored) {}
    }

    /**
     * Registration with CurrencyServices is tied to the window attachment lifecycle.
     */
    @Override
    public final void onAttachedToWindow() {
        // The super call comes first so normal attach handling runs even if registration throws.
        super.onAttachedToWindow();
        // Errors are swallowed, so attaching never fails because of the services.
        try {
            CurrencyServices.register(this);
        } catch (Exception e) {}
    }

    /**
     * Unregisters on detach, pairing with the registration in onAttachedToWindow.
     */
    @Override
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        try {
            // Failures are ignored, as they are on attach.
            CurrencyServices.unregister(this);
        } catch (Exception e) {}
    }

    /**
     * Caps the measurement without changing the rest of the LinearLayout measuring.
     */
    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Cap the measured size at maxWidth / maxHeight when set
        if (maxWidth != null && maxWidth > 0) {
            // The cap applies when the parent gives no limit or a larger one.
            int size = View.MeasureSpec.getSize(widthMeasureSpec);
            // EXACTLY and AT_MOST specs above the cap, and any UNSPECIFIED spec, are replaced; for
            // example, EXACTLY 1200 with maxWidth 800 becomes AT_MOST 800.
            if (View.MeasureSpec.getMode(widthMeasureSpec) == View.MeasureSpec.UNSPECIFIED || size > maxWidth) {
                // AT_MOST lets content narrower than the cap stay narrower.
                widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST);
            }
        }
        if (maxHeight != null && maxHeight > 0) {
            int size = View.MeasureSpec.getSize(heightMeasureSpec);
            if (View.MeasureSpec.getMode(heightMeasureSpec) == View.MeasureSpec.UNSPECIFIED || size > maxHeight) {
                heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.AT_MOST);
            }
        }
        // The possibly rewritten specs are passed to LinearLayout's normal measuring.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Writes to the repository held by CurrencyServices.getInstance(), not to a field of this
     * view.
     */
    public void setAllowedCurrencies(List<String> list) {
        // Skipped in the editor, and failures are ignored.
        if (!isInEditMode()) {
            try {
                D0.CurrencyRepository repository = CurrencyServices.getInstance().currencies;
                // normalizeCodes turns the list into the repository's allowedCodes value.
                repository.allowedCodes = D0.CurrencyRepository.normalizeCodes(list);
            } catch (Exception e) {}
        }
    }

    /**
     * Changing the source requires a new rate, so this ends by starting a fetch.
     */
    public void setFromCurrency(String currencyCode) {
        // A null code is ignored and nothing changes.
        if (currencyCode == null) return;
        // Upper-cased with Locale.US, so a lowercase input such as "eur" is stored as "EUR".
        this.fromCurrency = currencyCode.toUpperCase(Locale.US);
        fromCode.setText(fromCurrency);
        bindCurrencyBadge(fromCurrency, fromFlag, fromFlagText);
        updateCurrencyNames();
        // If a fetch is already running, startRateFetch returns at once and no new fetch starts
        // for this code.
        startRateFetch();
    }

    /**
     * The per-side switch updates only chevron visibility through applyVisibility.
     */
    public void setFromCurrencySelectionEnabled(boolean enabled) {
        this.fromCurrencySelectionEnabled = enabled;
        applyVisibility();
    }

    /**
     * The master switch hides both chevrons when false.
     */
    public void setCurrencySelectionEnabled(boolean enabled) {
        this.currencySelectionEnabled = enabled;
        applyVisibility();
    }

    /**
     * The whole style pass reruns; applyStyles then rebuilds the swap background because
     * primaryColor is now set.
     */
    public void setPrimaryColor(int color) {
        this.primaryColor = color;
        applyStyles();
    }

    public int getRateDisplayDecimals() {
        return rateDecimals;
    }

    /**
     * Redraws the rate label at once when a rate is present.
     */
    public void setRateDisplayDecimals(int decimals) {
        this.rateDecimals = decimals;
        // updateConversion returns without changes while exchangeRate is null.
        updateConversion();
    }

    /**
     * Takes sp and stores pixels; for example, 14sp at scaledDensity 3.0 gives 42px.
     */
    public void setRateTextSize(float sp) {
        this.rateTextSize = sp * getResources().getDisplayMetrics().scaledDensity;
        applyStyles();
    }

    /**
     * Takes pixels directly, unlike the sp text setters.
     */
    public void setSelectorCornerRadius(int radiusPx) {
        this.selectorCornerRadius = radiusPx;
        applyStyles();
    }

    /**
     * Stored in pixels and applied as end margins inside both badges.
     */
    public void setSelectorInternalSpacing(int spacingPx) {
        this.selectorInternalSpacing = spacingPx;
        applyStyles();
    }

    /**
     * Unlike the other size setters, this one takes dp; for example, 12 at density 2.0 gives 24px.
     */
    public void setSendReceiveGap(int gapDp) {
        // Only the gap layout is redone; the full style pass does not run.
        this.sendReceiveGap = dpToPx(gapDp);
        updateCardHeight();
    }

    /**
     * Visibility setters rerun only applyVisibility, not the style pass.
     */
    public void setShowLastUpdated(boolean show) {
        this.showLastUpdated = show;
        applyVisibility();
    }

    public void setShowRate(boolean show) {
        this.showRate = show;
        applyVisibility();
    }

    public void setShowRateInfo(boolean show) {
        this.showRateInfo = show;
        applyVisibility();
    }

    /**
     * showSearch reaches the picker through getEffectiveStyle the next time it opens.
     */
    public void setShowSearch(boolean show) {
        this.showSearch = show;
        applyVisibility();
    }

    public void setShowSwapButton(boolean show) {
        this.showSwapButton = show;
        applyVisibility();
    }

    // ======================== Style Setter (Advanced) ========================

    /**
     * Apply a {@link ConverterStyle} to this view.
     * <p>
     * Only non-null fields in the style object will be applied.
     */
    public void setStyle(ConverterStyle style) {
        // A null style is ignored.
        if (style == null) return;

        // Colors
        if (style.primaryColor != null) primaryColor = style.primaryColor;
        // Only non-null style fields are copied, so this method can set overrides but cannot clear
        // one back to null.
        if (style.cardColor != null) cardColor = style.cardColor;
        if (style.surfaceColor != null) surfaceColor = style.surfaceColor;
        if (style.surfaceVariantColor != null) surfaceVariantColor = style.surfaceVariantColor;
        if (style.textPrimaryColor != null) textPrimaryColor = style.textPrimaryColor;
        if (style.textSecondaryColor != null) textSecondaryColor = style.textSecondaryColor;
        if (style.textTertiaryColor != null) textTertiaryColor = style.textTertiaryColor;
        if (style.borderColor != null) borderColor = style.borderColor;
        if (style.borderActiveColor != null) borderActiveColor = style.borderActiveColor;

        // Visibility
        if (style.showSearch != null) showSearch = style.showSearch;
        // The boxed visibility flags are copied only when present.
        if (style.showRateInfo != null) showRateInfo = style.showRateInfo;

        // Picker
        if (style.pickerTitleText != null) pickerTitleText = style.pickerTitleText;
        if (style.pickerTitleTextSize != null) pickerTitleTextSize = style.pickerTitleTextSize;
        if (style.pickerSearchHint != null) pickerSearchHint = style.pickerSearchHint;
        if (style.pickerCornerRadius != null) pickerCornerRadius = style.pickerCornerRadius;
        if (style.pickerHeight != null) pickerHeight = style.pickerHeight;
        if (style.pickerMaxHeight != null) pickerMaxHeight = style.pickerMaxHeight;
        if (style.pickerPadding != null) pickerPadding = style.pickerPadding;
        if (style.pickerItemHeight != null) pickerItemHeight = style.pickerItemHeight;
        if (style.pickerItemTextSize != null) pickerItemTextSize = style.pickerItemTextSize;
        if (style.pickerDividerColor != null) pickerDividerColor = style.pickerDividerColor;
        if (style.pickerHeaderTextSize != null) pickerHeaderTextSize = style.pickerHeaderTextSize;
        if (style.pickerSearchTextSize != null) pickerSearchTextSize = style.pickerSearchTextSize;

        // Apply and refresh
        applyVisibility();
        // Visibility, styles and labels are rerun in the same order as in the constructor.
        applyStyles();
        refreshCurrencyLabels();
        // The conversion is redrawn only when a rate exists.
        if (exchangeRate != null) {
            updateConversion();
        }
    }

    public void setSuccessColor(int color) {
        this.successColor = color;
        applyStyles();
    }

    public void setSurfaceColor(int color) {
        this.surfaceColor = color;
        applyStyles();
    }

    public void setSurfaceVariantColor(int color) {
        this.surfaceVariantColor = color;
        applyStyles();
    }

    public void setSwapButtonCornerRadius(int radiusPx) {
        this.swapButtonCornerRadius = radiusPx;
        applyStyles();
    }

    public void setSwapButtonSize(int sizePx) {
        this.swapButtonSize = sizePx;
        applyStyles();
    }

    public void setSwapIconSize(int sizePx) {
        this.swapIconSize = sizePx;
        applyStyles();
    }

    public void setTextPrimaryColor(int color) {
        this.textPrimaryColor = color;
        applyStyles();
    }

    public void setTextSecondaryColor(int color) {
        this.textSecondaryColor = color;
        applyStyles();
    }

    public void setTextTertiaryColor(int color) {
        this.textTertiaryColor = color;
        applyStyles();
    }

    public void setTitleTextSize(float sp) {
        this.titleTextSize = sp * getResources().getDisplayMetrics().scaledDensity;
        applyStyles();
    }

    /**
     * Unlike setFromCurrency, this starts no fetch and redraws with the current rate.
     */
    public void setToCurrency(String currencyCode) {
        if (currencyCode == null) return;
        // Upper-cased with Locale.US, the same as the source code.
        this.toCurrency = currencyCode.toUpperCase(Locale.US);
        toCode.setText(toCurrency);
        bindCurrencyBadge(toCurrency, toFlag, toFlagText);
        updateCurrencyNames();
        // Does nothing while exchangeRate is null.
        updateConversion();
    }

    public void setToCurrencySelectionEnabled(boolean enabled) {
        this.toCurrencySelectionEnabled = enabled;
        applyVisibility();
    }

    public void setWarningColor(int color) {
        this.warningColor = color;
        applyStyles();
    }

    /** Get the warning color override, or null if not set. */
    public Integer getWarningColor() {
        return warningColor;
    }

    /** Set the corner radius for the cards and inputs. */
    public void setCornerRadius(int radiusPx) {
        // Also moves the input radius, which falls back to this, and the card radius, which is
        // this plus 4dp.
        cornerRadius = radiusPx;
        applyStyles();
    }

    /** Get the surface variant color override, or null if not set. */
    public Integer getSurfaceVariantColor() {
        return surfaceVariantColor;
    }

    /** Get the border color override, or null if not set. */
    public Integer getBorderColor() {
        return borderColor;
    }

    /** Set the border color. */
    public void setBorderColor(int color) {
        borderColor = color;
        applyStyles();
    }

    /** Get the active border color override, or null if not set. */
    public Integer getBorderActiveColor() {
        return borderActiveColor;
    }

    /** Set the active border color. */
    public void setBorderActiveColor(int color) {
        borderActiveColor = color;
        applyStyles();
    }

    /** Get the primary text color override, or null if not set. */
    public Integer getTextPrimaryColor() {
        return textPrimaryColor;
    }

    /** Get the secondary text color override, or null if not set. */
    public Integer getTextSecondaryColor() {
        return textSecondaryColor;
    }

    /** Get the tertiary text color override, or null if not set. */
    public Integer getTextTertiaryColor() {
        return textTertiaryColor;
    }

    /** Get the error color override, or null if not set. */
    public Integer getErrorColor() {
        return errorColor;
    }

    /** Set the error color. */
    public void setErrorColor(int color) {
        errorColor = color;
        applyStyles();
    }

    /** Get the success color override, or null if not set. */
    public Integer getSuccessColor() {
        return successColor;
    }

    /** Get the input corner radius override in pixels, or null if not set. */
    public Integer getInputCornerRadius() {
        return inputCornerRadius;
    }

    /** Set the input corner radius. */
    public void setInputCornerRadius(int radiusPx) {
        inputCornerRadius = radiusPx;
        applyStyles();
    }

    /** Get the selector corner radius override in pixels, or null if not set. */
    public Integer getSelectorCornerRadius() {
        return selectorCornerRadius;
    }

    /** Get the border width override in pixels, or null if not set. */
    public Integer getBorderWidth() {
        return borderWidth;
    }

    /** Set the border width in pixels. */
    public void setBorderWidth(int widthPx) {
        borderWidth = widthPx;
        applyStyles();
    }

    // ======================== Typography Getters/Setters ========================

    /** Get the amount text size override in pixels, or null if not set. */
    public Float getAmountTextSize() {
        return amountTextSize;
    }

    /** Set the amount text size in scaled pixels (sp). */
    public void setAmountTextSize(float sp) {
        // Stored as pixels; for example, 20sp at scaledDensity 2.0 gives 40px.
        this.amountTextSize = sp * getResources().getDisplayMetrics().scaledDensity;
        applyStyles();
    }

    /** Get the title text size override in pixels, or null if not set. */
    public Float getTitleTextSize() {
        return titleTextSize;
    }

    /** Get the label text size override in pixels, or null if not set. */
    public Float getLabelTextSize() {
        return labelTextSize;
    }

    /** Set the label text size in sp. */
    public void setLabelTextSize(float sp) {
        this.labelTextSize = sp * getResources().getDisplayMetrics().scaledDensity;
        applyStyles();
    }

    /** Get the currency code text size override in pixels. */
    public Float getCurrencyCodeTextSize() {
        return currencyCodeTextSize;
    }

    public void setCurrencyCodeTextSize(float sp) {
        this.currencyCodeTextSize = sp * getResources().getDisplayMetrics().scaledDensity;
        applyStyles();
    }

    /** Get the currency name text size override. */
    public Float getCurrencyNameTextSize() {
        return currencyNameTextSize;
    }

    public void setCurrencyNameTextSize(float sp) {
        this.currencyNameTextSize = sp * getResources().getDisplayMetrics().scaledDensity;
        applyStyles();
    }

    /** Get the rate label text size override, or null if not set. */
    public Float getRateTextSize() {
        return rateTextSize;
    }

    /** Set the metadata (last updated) text size. */
    public void setMetadataTextSize(float sp) {
        this.metadataTextSize = sp * getResources().getDisplayMetrics().scaledDensity;
        applyStyles();
    }

    /** Set the footer text size. */
    public void setFooterTextSize(float sp) {
        this.footerTextSize = sp * getResources().getDisplayMetrics().scaledDensity;
        applyStyles();
    }

    // ======================== Padding / Size Getters/Setters ========================

    /** Get the card padding override in pixels, or null if not set. */
    public Integer getCardPadding() {
        return cardPadding;
    }

    /** Set the card padding on all sides in pixels. */
    public void setCardPadding(int paddingPx) {
        cardPadding = paddingPx;
        applyStyles();
    }

    /** Get the swap button size override in pixels, or null if not set. */
    public Integer getSwapButtonSize() {
        return swapButtonSize;
    }

    /** Get the swap icon size override in pixels, or null if not set. */
    public Integer getSwapIconSize() {
        return swapIconSize;
    }

    /** Get the swap button corner radius override in pixels, or null if not set. */
    public Integer getSwapButtonCornerRadius() {
        return swapButtonCornerRadius;
    }

    /** Get the chevron size override in pixels, or null if not set. */
    public Integer getChevronSize() {
        return chevronSize;
    }

    /** Set the chevron size in pixels. */
    public void setChevronSize(int sizePx) {
        chevronSize = sizePx;
        applyStyles();
    }

    // ======================== Flag Getters/Setters ========================

    /** Get the flag width override in pixels, or null if not set. */
    public Integer getFlagWidth() {
        return flagWidth;
    }

    /** Get the flag height override in pixels, or null if not set. */
    public Integer getFlagHeight() {
        return flagHeight;
    }

    /** Get the flag corner radius override in pixels, or null if not set. */
    public Integer getFlagCornerRadius() {
        return flagCornerRadius;
    }

    /** Get the flag text size override in pixels, or null if not set. */
    public Float getFlagTextSize() {
        return flagTextSize;
    }

    /** Set the flag text size in sp. */
    public void setFlagTextSize(float sp) {
        // The flag text size is converted from sp to pixels and applied to both badges by
        // applyStyles.
        this.flagTextSize = sp * getResources().getDisplayMetrics().scaledDensity;
        applyStyles();
    }

    // ======================== Other Getters/Setters ========================

    /** Get the max width override in pixels, or null if not set. */
    public Integer getMaxWidth() {
        return maxWidth;
    }

    /** Set the max width in pixels. */
    public void setMaxWidth(int widthPx) {
        // Only a new layout is requested, since onMeasure reads the cap; a value of zero or less
        // removes the cap.
        maxWidth = widthPx;
        // requestLayout triggers a new measure, which applies the new cap.
        requestLayout();
    }

    /** Get the max height override in pixels, or null if not set. */
    public Integer getMaxHeight() {
        return maxHeight;
    }

    /** Set the max height in pixels. */
    public void setMaxHeight(int heightPx) {
        // Same as setMaxWidth: onMeasure picks up the new height cap on the next measure.
        maxHeight = heightPx;
        requestLayout();
    }

}
