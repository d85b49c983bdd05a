package header;

/** How the draw header shows its title: as styled text or as an image. */
public enum TitleMode {
    TEXT, IMAGE
}
