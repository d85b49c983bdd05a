/*
 * Holds a converter's optional appearance settings, copied field by field from a StyleBuilder.
 * Every field uses a boxed type, so null can mean "not set" instead of colliding with a real 0 or
 * false. All the fields are final, so a built style does not change even if the builder is changed
 * afterwards.
 */
package E0;

/** A converter's colours and picker settings; null fields are not overridden. */
public final class ConverterStyle {
    public final Integer primaryColor;
    public final Integer cardColor;
    public final Integer surfaceColor;
    public final Integer surfaceVariantColor;
    public final Integer borderColor;
    public final Integer borderActiveColor;
    public final Integer textPrimaryColor;
    public final Integer textSecondaryColor;
    public final Integer textTertiaryColor;
    public final Integer pickerCornerRadius;
    public final Integer pickerHeight;
    public final Integer pickerMaxHeight;
    public final Integer pickerPadding;
    public final Integer pickerItemHeight;
    public final Integer pickerItemTextSize;
    public final Integer pickerDividerColor;
    /**
     * Boolean rather than boolean, so a style can leave the search box and rate info as they
     * already are instead of forcing them off.
     */
    public final Boolean showSearch;
    public final Boolean showRateInfo;
    /**
     * A null title or hint means the picker keeps its existing text.
     */
    public final String pickerTitleText;
    public final String pickerSearchHint;
    /**
     * The three text sizes are Float, so fractional sizes can be given.
     */
    public final Float pickerTitleTextSize;
    public final Float pickerHeaderTextSize;
    public final Float pickerSearchTextSize;

    /**
     * Each of the 23 builder fields is copied once, and any field left null in the builder stays
     * null here.
     */
    public ConverterStyle(StyleBuilder builder) {
        primaryColor = builder.primaryColor;
        cardColor = builder.cardColor;
        surfaceColor = builder.surfaceColor;
        surfaceVariantColor = builder.surfaceVariantColor;
        borderColor = builder.borderColor;
        borderActiveColor = builder.borderActiveColor;
        textPrimaryColor = builder.textPrimaryColor;
        textSecondaryColor = builder.textSecondaryColor;
        textTertiaryColor = builder.textTertiaryColor;
        pickerCornerRadius = builder.pickerCornerRadius;
        pickerHeight = builder.pickerHeight;
        pickerMaxHeight = builder.pickerMaxHeight;
        pickerPadding = builder.pickerPadding;
        pickerItemHeight = builder.pickerItemHeight;
        pickerItemTextSize = builder.pickerItemTextSize;
        pickerDividerColor = builder.pickerDividerColor;
        showSearch = builder.showSearch;
        showRateInfo = builder.showRateInfo;
        pickerTitleText = builder.pickerTitleText;
        pickerSearchHint = builder.pickerSearchHint;
        pickerTitleTextSize = builder.pickerTitleTextSize;
        pickerHeaderTextSize = builder.pickerHeaderTextSize;
        pickerSearchTextSize = builder.pickerSearchTextSize;
    }
}
