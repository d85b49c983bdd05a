package actions;

import android.view.View;

import com.example.floatingbottomnavigation.FloatingBottomNavigation;

import widget.NavItem;

/** Item click (selector 2): selects the item's position and tells the item listener. */
public final class ItemClickAction implements View.OnClickListener {
    private final FloatingBottomNavigation nav;
    private final int position;
    private final NavItem item;

    public ItemClickAction(FloatingBottomNavigation nav, int position, int selector, NavItem item) {
        this.nav = nav;
        this.position = position;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        nav.selectPosition(position, nav.animationsEnabled);
        if (nav.onItemSelectedListener != null) {
            nav.onItemSelectedListener.onItemSelected(item, position);
        }
    }
}
