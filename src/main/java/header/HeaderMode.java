package header;

/** Chip of the draw header: a live draw or a replay. */
public enum HeaderMode {
    LIVE, PREVIEW
}
