/*
 * Serves the daily results screen as its pull-to-refresh and error listener, and onResultClick
 * opens a result's replay. Refresh and error both write the screen's paging and loading fields,
 * which the scroll listener and loadResults also use.
 */
package handlers;

import android.content.Intent;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.solvavo.solvavo.screens.Mega5dDailyResultsActivity;
import com.solvavo.solvavo.screens.Mega5dPreviewActivity;

import org.json.JSONObject;

/**
 * Daily results: pull-to-refresh reloads page 1, a failed page shows the error view, and a result
 * row opens the replay of its winning number.
 */
public final class ResultsActionListener implements SwipeRefreshLayout.OnRefreshListener, Response.ErrorListener {
    private final Mega5dDailyResultsActivity screen;

    public ResultsActionListener(Mega5dDailyResultsActivity screen) {
        this.screen = screen;
    }

    @Override
    public void onRefresh() {
        screen.currentPage = 1;
        screen.loadResults(1, true);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Clearing loading lets the scroll listener request a page again after a failure, and
        // stopping refresh takes down the pull spinner.
        screen.loading = false;
        screen.loadingIndicator.setVisibility(View.GONE);
        screen.swipeRefresh.setRefreshing(false);
        screen.showError("Could not load the results. Check your connection and try again.");
    }

    public void onResultClick(JSONObject result) {
        // The replay receives the row's winning_number text as winning_numbers; a row without it
        // passes an empty string.
        screen.startActivity(new Intent(screen, Mega5dPreviewActivity.class)
                .putExtra("winning_numbers", result.optString("winning_number")));
    }
}
