/*
 * Shows paged daily results with pull-to-refresh, a retry button and a back button. onCreate binds
 * the views and listeners, attaches an adapter over the results list and a scroll listener that is
 * given the layout manager, then requests page 1. loadResults uses the loading flag to refuse a
 * new request while one is marked in progress, shows the full-screen spinner only for a fresh
 * first page, and sends a tagged Volley request whose success listener is told the requested page.
 * showError swaps the content for the error view with a message.
 */
package com.solvavo.solvavo.screens;

import callbacks.CallbackListener;

import common.ResultsAdapter;

import api.ApiClient;

import listeners.DailyResultsListener;


import handlers.DailyResultsRequest;
import handlers.ResultsActionListener;
import handlers.ResultsClickListener;
import handlers.ResultsScrollListener;


import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.InterceptingHurlStack;
import com.android.volley.toolbox.Volley;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.util.ArrayList;

public class Mega5dDailyResultsActivity extends AppCompatActivity {

    public RecyclerView resultsList;
    public ProgressBar loadingIndicator;

    public View resultsView;
    public View errorView;

    public TextView errorText;

    public Button retryButton;

    public SwipeRefreshLayout swipeRefresh;

    public ApiClient apiClient;
    public RequestQueue requestQueue;

    public ResultsAdapter resultsAdapter;

    /**
     * Handed to the adapter in onCreate; being final, the reference never changes.
     */
    public final ArrayList results = new ArrayList();

    /**
     * Both page counters start at 1.
     */
    public int currentPage = 1;
    public int lastPage = 1;

    /**
     * Set by loadResults before each request; in this class it is cleared only on the invalid-URL
     * path.
     */
    public boolean loading = false;

    public View backButton;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EdgeToEdge.enable(this);
        Window window = getWindow();
        // Light status-bar icons over the dark screen.
        WindowInsetsControllerCompat insetsController = new WindowInsetsControllerCompat(window, window.getDecorView());
        insetsController.setAppearanceLightStatusBars(false);

        setContentView(2131558437);


        ViewCompat.setOnApplyWindowInsetsListener(findViewById(2131362610), new CallbackListener(29));

        apiClient = new ApiClient(this);
        requestQueue = Volley.newRequestQueue(this, new InterceptingHurlStack(this));

        backButton = findViewById(2131361973);

        swipeRefresh = findViewById(2131362982);

        resultsList = findViewById(2131362871);

        loadingIndicator = findViewById(2131362824);
        resultsView = findViewById(2131362316);
        errorView = findViewById(2131362323);
        errorText = findViewById(2131363117);
        retryButton = findViewById(2131362032);

        backButton.setOnClickListener(new ResultsClickListener(this, 0));

        swipeRefresh.setOnRefreshListener(new ResultsActionListener(this));

        retryButton.setOnClickListener(new ResultsClickListener(this, 1));

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        resultsList.setLayoutManager(linearLayoutManager);

        // The same listener class serves as the refresh listener, the adapter callback and the
        // request error listener, each as a separate instance.
        resultsAdapter = new ResultsAdapter(this.results, new ResultsActionListener(this));

        resultsList.setAdapter(resultsAdapter);
        resultsList.addOnScrollListener(new ResultsScrollListener(this, linearLayoutManager));

        currentPage = 1;

        // Starts with a fresh page 1, which shows the full-screen spinner.
        loadResults(currentPage, false);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();

        if (requestQueue != null) {
            // Cancels every request carrying the tag set in loadResults, so Volley delivers no
            // response to a destroyed activity, then stops the queue.
            requestQueue.cancelAll("Mega5dDailyResults");
            requestQueue.stop();
        }
    }

    public final void loadResults(int requestedPage, boolean appendMode) {
        if (loading) {
            return;
        }

        loading = true;

        // loadResults(1, false) shows the spinner and hides the list and the error view;
        // loadResults(3, true) leaves the current list on screen.
        if (requestedPage == 1 && !appendMode) {
            loadingIndicator.setVisibility(View.VISIBLE);
            errorView.setVisibility(View.GONE);
            resultsView.setVisibility(View.GONE);
        }

        // Page 2 becomes "mega5d/daily-results?page=2&per_page=20".
        String endpoint = "mega5d/daily-results?page=" + requestedPage + "&per_page=20";

        String url = apiClient.buildUrl(endpoint);

        if (url.isEmpty() || (!url.startsWith("http://") && !url.startsWith("https://"))) {
            Log.e("Mega5dDailyResults", "Invalid API URL for daily results: " + url);
            // Resets the flag before returning, otherwise every later load would be refused.
            loading = false;
            loadingIndicator.setVisibility(View.GONE);

            if (swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(false);
            }

            showError("Application configuration error: invalid API URL.");
            return;
        }

        DailyResultsRequest request = new DailyResultsRequest(
                this,
                url,
                new DailyResultsListener(this, requestedPage, 2),
                new ResultsActionListener(this)
        );

        // Must match the tag passed to cancelAll in onDestroy.
        request.setTag("Mega5dDailyResults");
        request.setShouldCache(false);
        // 12-second timeout with one retry at the same timeout.
        request.setRetryPolicy(new DefaultRetryPolicy(12000, 1, 1.0f));

        requestQueue.add(request);
    }

    public final void showError(String message) {
        // Ignored while the activity is finishing or destroyed, so a late error does not touch its
        // views.
        if (isFinishing() || isDestroyed()) {
            return;
        }

        errorView.setVisibility(View.VISIBLE);
        resultsView.setVisibility(View.GONE);
        resultsList.setVisibility(View.GONE);

        if (errorText != null) {
            errorText.setText(message);
        }
    }
}
