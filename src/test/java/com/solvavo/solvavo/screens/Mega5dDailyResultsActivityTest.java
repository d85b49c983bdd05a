/*
 * Drives the daily results screen under Robolectric against a StubServer with user 1 signed in,
 * checking paging, pull-to-refresh, row taps and the error path. The first test loads page 1 (20
 * rows, lastPage 2), scrolls to the end to load page 2 (10 more, 30 in all), fires the refresh
 * listener to go back to page 1, and taps a row to check the replay intent. The second test turns
 * the server's results off and then on again around a tap on the retry button.
 */
package com.solvavo.solvavo.screens;

import static com.solvavo.solvavo.AppTestSupport.server;
import static com.solvavo.solvavo.AppTestSupport.signIn;
import static com.solvavo.solvavo.AppTestSupport.waitFor;
import static com.solvavo.solvavo.AppTestSupport.waitForStopped;
import static org.junit.Assert.assertEquals;

import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class Mega5dDailyResultsActivityTest {

    @Test
    public void firstPageThenTheNextOnScrollAndAFreshOneOnPull() throws Exception {
        signIn(server(), 1);
        ActivityController<Mega5dDailyResultsActivity> controller = Robolectric.buildActivity(Mega5dDailyResultsActivity.class).setup();
        Mega5dDailyResultsActivity screen = controller.get();
        // With 20 rows on page 1 and lastPage 2, the page-2 check expects 10 more rows, so 30 in
        // all.
        waitFor("page 1", () -> screen.results.size() == 20);
        assertEquals(View.VISIBLE, screen.resultsView.getVisibility());
        assertEquals(2, screen.lastPage);

        // A distance far larger than any list scrolls it to its end whatever the row height, which
        // is what asks for the next page.
        screen.resultsList.scrollBy(0, 100_000);
        waitFor("page 2", () -> screen.results.size() == 30);
        assertEquals(2, screen.currentPage);

        // SwipeRefreshLayout has no public way to fire its listener, so reflection reads the
        // private mListener field and calls onRefresh as a pull gesture would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(screen.swipeRefresh)).onRefresh();
        // A refresh replaces the list instead of appending to it, so the count drops from 30 back
        // to 20 and currentPage returns to 1.
        waitFor("page 1 again", () -> screen.results.size() == 20);
        assertEquals(1, screen.currentPage);

        View row = screen.resultsList.getChildAt(0);
        row.performClick();
        android.content.Intent replay = org.robolectric.Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(Mega5dPreviewActivity.class.getName(), replay.getComponent().getClassName());
        // The first attached child need not sit at adapter position 0, so its position is looked
        // up before reading the matching result.
        int position = screen.resultsList.getChildAdapterPosition(row);
        // The row's JSON field is "winning_number", while the intent extra is "winning_numbers".
        assertEquals(((org.json.JSONObject) screen.results.get(position)).getString("winning_number"),
                replay.getStringExtra("winning_numbers"));

        // The activity is destroyed first so that its request queue can stop, and the test waits
        // for that before it ends.
        controller.pause().stop().destroy();
        waitForStopped(screen.requestQueue);
    }

    @Test
    public void failedLoadShowsTheErrorAndRetryLoadsAgain() {
        StubServer server = server();
        signIn(server, 1);
        // Turning results off before the screen opens makes its first load fail.
        server.state.resultsAvailable = false;
        Mega5dDailyResultsActivity screen = Robolectric.buildActivity(Mega5dDailyResultsActivity.class).setup().get();
        waitFor("the error", () -> screen.errorView.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, screen.resultsView.getVisibility());

        // The flag is turned back on before the retry tap, so the retried request finds results.
        server.state.resultsAvailable = true;
        screen.retryButton.performClick();
        waitFor("the results", () -> screen.results.size() == 20);
        assertEquals(View.GONE, screen.errorView.getVisibility());
        assertEquals(View.VISIBLE, screen.resultsList.getVisibility());
    }
}
