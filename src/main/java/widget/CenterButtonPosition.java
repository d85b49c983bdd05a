package widget;

/** Slot of the center button in the bar (attr centerButtonPosition, by ordinal). */
public enum CenterButtonPosition {
    CENTER, START, END
}
