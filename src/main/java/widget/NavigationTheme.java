package widget;

/** Parameter type of FloatingBottomNavigation.setTheme. */
public final class NavigationTheme {
}
