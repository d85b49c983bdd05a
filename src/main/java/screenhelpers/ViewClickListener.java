/*
 * Dispatches taps on the My tickets screen by the action code fixed at construction. Code 7 goes
 * back through the screen's ad navigation, and codes 3 to 6 index FILTERS. Codes 0 to 2 index
 * SECTIONS: MainActivity restarts with that section as target_fragment, then this screen closes.
 */
package screenhelpers;

import android.content.Intent;
import android.view.View;

import com.solvavo.solvavo.MainActivity;
import com.solvavo.solvavo.screens.Mega5dMyTicketsActivity;

/**
 * Taps of My tickets: home (0), profile (1) and balance (2) open those sections of the app, the
 * tabs all/today/week/month (3-6) filter the list, back (7) leaves through the interstitial.
 */
public final class ViewClickListener implements View.OnClickListener {
    /**
     * Indexed directly by action 0 to 2; the balance button (2) opens the withdraw section.
     */
    private static final String[] SECTIONS = {MainActivity.SECTION_HOME, MainActivity.SECTION_PROFILE,
            MainActivity.SECTION_WITHDRAW};
    /**
     * Indexed by action minus 3, so action 5 gives "week".
     */
    private static final String[] FILTERS = {"all", "today", "week", "month"};
    private final Mega5dMyTicketsActivity screen;
    private final int action;

    public ViewClickListener(Mega5dMyTicketsActivity screen, int action) {
        this.screen = screen;
        this.action = action;
    }

    @Override
    public void onClick(View v) {
        if (action == 7) {
            screen.navigateBackWithAd();
        } else if (action >= 3) {
            screen.setFilter(FILTERS[action - 3]);
        } else {
            Intent intent = new Intent(screen, MainActivity.class).putExtra("target_fragment", SECTIONS[action]);
            // With CLEAR_TOP and SINGLE_TOP, an existing MainActivity is reused and the activities
            // above it are cleared, instead of a new copy being stacked.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            screen.startActivity(intent);
            screen.finish();
        }
    }
}
