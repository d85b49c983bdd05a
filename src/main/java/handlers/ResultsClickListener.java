package handlers;

import android.view.View;

import com.solvavo.solvavo.screens.Mega5dDailyResultsActivity;

/** Buttons of the daily results: back (0) and retry (1), which reloads the first page. */
public final class ResultsClickListener implements View.OnClickListener {
    private final Mega5dDailyResultsActivity screen;
    private final int action;

    public ResultsClickListener(Mega5dDailyResultsActivity screen, int action) {
        this.screen = screen;
        this.action = action;
    }

    @Override
    public void onClick(View v) {
        if (action == 0) {
            screen.finish();
        } else {
            screen.loadResults(1, false);
        }
    }
}
