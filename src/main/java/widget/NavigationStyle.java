package widget;

/** Bar shape: curved with a notch for the center button, or a pill. */
public enum NavigationStyle {
    CURVED, PILL
}
