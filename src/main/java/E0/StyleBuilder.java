/*
 * Plain holder of optional style overrides with no logic, only public mutable fields. Boxed types
 * are used so that null can mark an override that was never set, which int, boolean or float
 * fields could not express, since every primitive value is also a real setting.
 */
package E0;

/** Collects the overrides of a ConverterStyle; unset fields stay null. */
public final class StyleBuilder {
    public Integer primaryColor;
    public Integer cardColor;
    public Integer surfaceColor;
    public Integer surfaceVariantColor;
    public Integer borderColor;
    public Integer borderActiveColor;
    public Integer textPrimaryColor;
    public Integer textSecondaryColor;
    public Integer textTertiaryColor;
    public Integer pickerCornerRadius;
    public Integer pickerHeight;
    public Integer pickerMaxHeight;
    public Integer pickerPadding;
    public Integer pickerItemHeight;
    public Integer pickerItemTextSize;
    public Integer pickerDividerColor;
    public Boolean showSearch;
    public Boolean showRateInfo;
    public String pickerTitleText;
    public String pickerSearchHint;
    public Float pickerTitleTextSize;
    public Float pickerHeaderTextSize;
    public Float pickerSearchTextSize;
}
