/*
 * Applies one page of daily results to the screen's shared list and paging fields, then shows the
 * list and hides the loading, error and refresh indicators. The page this listener was built for
 * decides whether the list is replaced or appended to. The response's current_page and last_page
 * then set what ResultsScrollListener asks for next, and clearing loading allows that request.
 */
package listeners;

import android.view.View;

import com.android.volley.Response;
import com.solvavo.solvavo.screens.Mega5dDailyResultsActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A page of daily results (selector 2): page 1 replaces the list, later pages are appended, and
 * the paging position is taken from the response.
 */
public final class DailyResultsListener implements Response.Listener<JSONObject> {
    private final Mega5dDailyResultsActivity screen;
    /**
     * The requested page, also the fallback when the response lacks current_page.
     */
    private final int page;

    public DailyResultsListener(Mega5dDailyResultsActivity screen, int page, int selector) {
        this.screen = screen;
        this.page = page;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onResponse(JSONObject response) {
        if (page == 1) {
            screen.results.clear();
        }
        JSONArray data = response.optJSONArray("data");
        for (int i = 0; data != null && i < data.length(); i++) {
            screen.results.add(data.optJSONObject(i));
        }
        screen.currentPage = response.optInt("current_page", page);
        // Without last_page the current page counts as the last, which stops scroll loading, e.g.
        // current_page 2 alone gives lastPage 2.
        screen.lastPage = response.optInt("last_page", screen.currentPage);
        screen.loading = false;
        screen.loadingIndicator.setVisibility(View.GONE);
        screen.errorView.setVisibility(View.GONE);
        screen.resultsView.setVisibility(View.VISIBLE);
        screen.resultsList.setVisibility(View.VISIBLE);
        screen.swipeRefresh.setRefreshing(false);
        screen.resultsAdapter.notifyDataSetChanged();
    }
}
