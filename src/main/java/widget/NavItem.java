package widget;

/** One destination of FloatingBottomNavigation: id, title, icon and an optional badge. */
public class NavItem {
    public final String id;
    public final String title;
    public final int iconResId;
    public String badge;
    public boolean selected;

    public NavItem(String id, String title, int iconResId) {
        this.id = id;
        this.title = title;
        this.iconResId = iconResId;
    }
}
