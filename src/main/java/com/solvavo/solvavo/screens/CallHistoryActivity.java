/*
 * Shows a list of calls fetched from a remote endpoint. onCreate sets up the toolbar and insets
 * listener and binds the list to an adapter over the calls list. It then builds the endpoint URL
 * from a colon-separated string returned by a native method. If no URL results, it shows a toast
 * and stops; otherwise it shows the progress indicator, hides the empty view and sends a single
 * Volley request whose success and error listeners are each handed this activity.
 */
package com.solvavo.solvavo.screens;

import common.NavigationClickListener;

import adapters.CallHistoryAdapter;

import api.ApiClient;

import network.UrlResolver;

import utils.ToastHelper;

import handlers.CallHistoryListener;
import handlers.CallHistoryRequest;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.InterceptingHurlStack;
import com.android.volley.toolbox.Volley;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

public class CallHistoryActivity extends AppCompatActivity {
    // Supplies the colon-separated parts of the call history endpoint
    private native String callLogs();

    public RecyclerView historyList;
    public ProgressBar loadingIndicator;
    public View emptyView;
    public CallHistoryAdapter historyAdapter;
    /**
     * Passed to the adapter in onCreate; being final, this reference is fixed for the activity's
     * lifetime.
     */
    public final ArrayList calls = new ArrayList();
    public ApiClient apiClient;
    /**
     * Stays null unless the native string splits into exactly three parts.
     */
    public String apiUrl;

    static {
        // The static initializer runs when the class is initialized, so the library is loaded
        // before any onCreate can call callLogs.
        System.loadLibrary("native-lib");
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Log.e("CallHistoryActivity", "CALL_HISTORY_OPEN");
        EdgeToEdge.enable(this);
        setContentView(2131558431);
        View rootView = findViewById(2131362610);
        CallHistoryListener insetsListener = new CallHistoryListener(this);
        ViewCompat.setOnApplyWindowInsetsListener(rootView, insetsListener);
        Toolbar toolbar = findViewById(2131363049);
        // Install the toolbar as the support action bar. An action bar already supplied by the
        // window decor cannot coexist with a toolbar, so that case throws.
        setSupportActionBar(toolbar);
        // Guarded because getSupportActionBar is nullable; both flags show the up arrow on the
        // toolbar.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new NavigationClickListener(9, this));
        historyList = findViewById(2131362869);
        loadingIndicator = findViewById(2131362824);
        emptyView = findViewById(2131362525);
        historyList.setLayoutManager(new LinearLayoutManager(this));
        historyAdapter = new CallHistoryAdapter(this, calls, null);
        historyList.setAdapter(historyAdapter);
        apiClient = new ApiClient(this);
        String decodedKey = callLogs();
        String[] split = decodedKey.split(":");
        // String.split drops trailing empty parts, so "a:b:c" yields resolve("a","b") + "c", while
        // "a:b:" or "a:b" gives two parts and leaves apiUrl null.
        if (split.length == 3) {
            this.apiUrl = UrlResolver.resolve(split[0], split[1]) + split[2];
        }
        // On a missing URL the loading indicator is never shown and no request is made.
        if (apiUrl == null || apiUrl.isEmpty()) {
            ToastHelper.showToast(this, "Could not load call history. Please try again.");
            return;
        }
        Log.e("CallHistoryActivity", "CALL_HISTORY_API_STARTED");
        loadingIndicator.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
        RequestQueue requestQueue = Volley.newRequestQueue(this, new InterceptingHurlStack(this));
        // Success and error handling use separate instances of the same listener class.
        CallHistoryRequest historyRequest = new CallHistoryRequest(this, apiUrl,
                new CallHistoryListener(this),
                new CallHistoryListener(this)
        );
        // 10-second timeout and one retry; a backoff multiplier of 1.0 keeps the retry at 10
        // seconds.
        historyRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));

        // Each load has its own queue, whose threads end once its one request is through.
        requestQueue.addRequestFinishedListener(request -> requestQueue.stop());
        requestQueue.add(historyRequest);
    }

}
