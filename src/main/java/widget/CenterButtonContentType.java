package widget;

/** What the center button shows: a tinted icon, an image in its own colours, text or a view. */
public enum CenterButtonContentType {
    ICON, IMAGE, TEXT, CUSTOM
}
