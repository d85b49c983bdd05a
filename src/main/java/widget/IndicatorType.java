package widget;

/** Mark drawn on the selected item (attr indicatorType, by ordinal). */
public enum IndicatorType {
    NONE, DOT, LINE, PILL
}
