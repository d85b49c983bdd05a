/*
 * Asks the daily results screen for the next page while the user scrolls down, one load at a time
 * as gated by the screen's loading flag, and never past lastPage.
 */
package handlers;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solvavo.solvavo.screens.Mega5dDailyResultsActivity;

/** Loads the next page of daily results when the list is scrolled near its end. */
public final class ResultsScrollListener extends RecyclerView.OnScrollListener {
    private final Mega5dDailyResultsActivity screen;
    private final LinearLayoutManager layoutManager;

    public ResultsScrollListener(Mega5dDailyResultsActivity screen, LinearLayoutManager layoutManager) {
        this.screen = screen;
        this.layoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        // Fires within the last three rows, e.g. with 20 items once position 17 is visible; dy > 0
        // ignores upward scrolls and layout passes, which report 0.
        if (dy > 0 && !screen.loading && screen.currentPage < screen.lastPage
                && layoutManager.findLastVisibleItemPosition() >= layoutManager.getItemCount() - 3) {
            screen.loadResults(screen.currentPage + 1, true);
        }
    }
}
