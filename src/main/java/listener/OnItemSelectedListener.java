package listener;

import widget.NavItem;

/** Told when the user picks an item of FloatingBottomNavigation. */
public interface OnItemSelectedListener {
    void onItemSelected(NavItem item, int position);
}
