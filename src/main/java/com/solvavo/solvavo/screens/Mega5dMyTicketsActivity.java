/*
 * Shows the user's Mega5D tickets under a balance header with four date tabs. onCreate binds the
 * views and click listeners, gives a TicketAdapter the filteredTickets list, and may hide the
 * content behind a rewarded ad. onResume refreshes the balance, the badge and the status, and
 * loads tickets only when the intent carries reward_verified or ads are off. setFilter restyles
 * the tabs, then applyFilter rebuilds filteredTickets from allTickets in place, so the adapter
 * always holds the same list object. Back presses go through navigateBackWithAd, which lets the
 * screen be left only once.
 */
package com.solvavo.solvavo.screens;

import components.AdDismissListener;
import components.TicketAdapter;
import common.CallEndReceiver;

import rewards.RewardLoadListener;
import rewards.RewardDismissListener;

import api.ApiClient;

import screenhelpers.ErrorResponseListener;
import screenhelpers.ViewClickListener;
import screenhelpers.ActivityCallback;
import handlers.StatusRequest;
import handlers.TicketsRequest;
import handlers.UserInfoRequest;

import utils.NotificationChannelFactory;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;
import com.solvavo.solvavo.MainActivity;
import com.solvavo.solvavo.ads.AhmAdManager;

import base.BaseActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class Mega5dMyTicketsActivity extends BaseActivity {

    /**
     * Holds every ticket. applyFilter only reads it and resetStats empties it, so switching tabs
     * re-filters this list without any new request.
     */
    public final ArrayList<JSONObject> allTickets = new ArrayList<>();
    /**
     * This list is handed to TicketAdapter in onCreate. It is final and is cleared and refilled in
     * place, so the adapter's reference never goes stale.
     */
    public final ArrayList<JSONObject> filteredTickets = new ArrayList<>();
    public ApiClient sessionManager;
    public RequestQueue requestQueue;
    public String authToken = "";

    public TextView filterAll, filterToday, filterWeek, filterMonth;

    public TextView balanceText, ticketCountText, totalAmountText, pendingCountText, hintText, infoText;
    public RecyclerView ticketList;
    public TicketAdapter ticketAdapter;
    public View backButton;
    public LinearLayout balanceContainer;


    /**
     * Current tab key: all, today, week or month. Any other value leaves every tab styled inactive
     * and makes applyFilter add no tickets.
     */
    public String filter = "all";
    /**
     * Snapshot of the unread count taken in onResume. updateBadge asks sessionManager for the
     * count directly instead of reading this field.
     */
    public int unreadCount = 0;

    /**
     * Registered in onResume and unregistered in onPause, so it only receives the count-refresh
     * broadcast while the screen is in the foreground.
     */
    public final CallEndReceiver countReceiver = new CallEndReceiver(7, this);

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131558441);

        sessionManager = new ApiClient(this);
        authToken = sessionManager.getAuthToken();


        // This activity owns the queue; onDestroy stops it.
        requestQueue = com.android.volley.toolbox.Volley.newRequestQueue(this, new com.android.volley.toolbox.InterceptingHurlStack(this));

        balanceText = findViewById(2131363225);
        hintText = findViewById(2131363127);
        infoText = findViewById(2131363124);
        ticketCountText = findViewById(2131363221);
        totalAmountText = findViewById(2131363218);
        pendingCountText = findViewById(2131363219);
        ticketList = findViewById(2131362876);
        backButton = findViewById(2131361973);
        balanceContainer = findViewById(2131361975);

        filterAll = findViewById(2131362984);
        filterToday = findViewById(2131362989);
        filterWeek = findViewById(2131362990);
        filterMonth = findViewById(2131362988);


        backButton.setOnClickListener(new ViewClickListener(this, 7));

        View btnHome = findViewById(2131362018);
        // The home and profile buttons may be missing from the layout, so they are null-checked,
        // unlike the other views bound above.
        if (btnHome != null) {
            btnHome.setOnClickListener(new ViewClickListener(this, 0));
        }

        View btnProfile = findViewById(2131362034);
        if (btnProfile != null) {
            btnProfile.setOnClickListener(new ViewClickListener(this, 1));
        }

        balanceContainer.setOnClickListener(new ViewClickListener(this, 2));

        // Filter tab clicks
        filterAll.setOnClickListener(new ViewClickListener(this, 3));
        filterToday.setOnClickListener(new ViewClickListener(this, 4));
        filterWeek.setOnClickListener(new ViewClickListener(this, 5));
        filterMonth.setOnClickListener(new ViewClickListener(this, 6));

        ticketList.setLayoutManager(new LinearLayoutManager(this));
        ticketAdapter = new TicketAdapter(4, filteredTickets, new ActivityCallback(this, 0));
        ticketList.setAdapter(ticketAdapter);

        // Runs the first tab styling and filtering before any tickets arrive, so the list starts
        // empty with the all tab highlighted.
        setFilter("all");

        boolean rewardVerified = getIntent().getBooleanExtra("reward_verified", false);
        
        AhmAdManager adManager = AhmAdManager.getInstance();
        // With ads on and no verified reward, the content is hidden while the rewarded ad runs.
        // adDismissAttempted is a one-element array so that both listeners share and can change
        // the same flag.
        if (!rewardVerified && adManager.isAdsEnabled()) {
            View content = findViewById(android.R.id.content);
            if (content != null) content.setVisibility(View.INVISIBLE);

            final boolean[] adDismissAttempted = {false};
            boolean shown = adManager.showRewarded(this, new RewardLoadListener(adDismissAttempted, 2),
                    new RewardDismissListener(this, adDismissAttempted, content, 3));

            // A false result means no ad will cover the screen, so the content is made visible
            // again at once. Otherwise it stays hidden, and the dismiss listener holds the content
            // view.
            if (!shown && content != null) {
                content.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        updateBalance();

        String statusUrl = sessionManager.buildUrl("mega5d/status");
        // Only absolute http or https URLs are queued. An empty or relative result from buildUrl
        // skips the status request without any message.
        if (!statusUrl.isEmpty() && (statusUrl.startsWith("http://") || statusUrl.startsWith("https://"))) {
            StatusRequest statusReq = new StatusRequest(this, statusUrl,
                    new ActivityCallback(this, 1), new ErrorResponseListener(3));
            // Volley grows the timeout by timeout times the multiplier on each retry. With 1f and
            // the default single retry, that gives 10 s and then 20 s.
            statusReq.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(
                    10000, com.android.volley.DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 1f));
            requestQueue.add(statusReq);
        }

        boolean rewardVerified = getIntent().getBooleanExtra("reward_verified", false);
        AhmAdManager adManager = AhmAdManager.getInstance();
        // Mirrors the gate in onCreate: when ads are enabled and the intent has no reward flag,
        // tickets are not loaded here.
        if (rewardVerified || !adManager.isAdsEnabled()) {
            loadTickets();
        }
        updateBadge();

        unreadCount = sessionManager.getUnreadCount();

        // From API 33 (TIRAMISU) registration goes through
        // NotificationChannelFactory.registerReceiver. Older versions call the plain
        // registerReceiver.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            NotificationChannelFactory.registerReceiver(this, countReceiver,
                    new android.content.IntentFilter("com.solvavo.solvavo.NOTIFICATION_COUNT_REFRESHED"));
        } else {
            registerReceiver(countReceiver,
                    new android.content.IntentFilter("com.solvavo.solvavo.NOTIFICATION_COUNT_REFRESHED"));
        }


        String userInfoUrl = sessionManager.buildUrl("user-info");
        if (!userInfoUrl.isEmpty() && (userInfoUrl.startsWith("http://") || userInfoUrl.startsWith("https://"))) {
            UserInfoRequest jsonObjectRequest = new UserInfoRequest(this, userInfoUrl,
                    new ActivityCallback(this, 4), new ErrorResponseListener(4));
            // Caching is off, so each resume fetches fresh user info rather than replaying a
            // cached response.
            jsonObjectRequest.setShouldCache(false);
            requestQueue.add(jsonObjectRequest);
        }
    }

    /**
     * Caps the badge text at 99+. A count of 150 shows "99+", 7 shows "7", and 0 or less hides the
     * badge. Does nothing if the layout has no badge view.
     */
    public final void updateBadge() {
        TextView badge = findViewById(2131362713);
        if (badge != null) {
            int count = sessionManager.getUnreadCount();
            if (count > 0) {
                badge.setText(count > 99 ? "99+" : String.valueOf(count));
                badge.setVisibility(View.VISIBLE);
            } else {
                badge.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Unregistering a receiver that is not registered throws IllegalArgumentException. That
        // exception, and any other, is swallowed here.
        try {
            unregisterReceiver(countReceiver);
        } catch (Exception ignored) {}
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        requestQueue.stop();
    }

    /**
     * One-way latch for navigateBackWithAd. Once it is true, later back presses do nothing.
     */
    public boolean adShown = false;


    public final void loadTickets() {
        String url = sessionManager.buildUrl("mega5d/tickets");

        // On a malformed URL the method logs and returns, leaving the list and stats as they were.
        if (url.isEmpty() || (!url.startsWith("http://") && !url.startsWith("https://"))) {
            android.util.Log.e("Mega5dMyTicketsActivity", "Invalid URL for loadTickets: " + url);
            return;
        }

        TicketsRequest request = new TicketsRequest(this, url,
                new ActivityCallback(this, 2),
                new ActivityCallback(this, 3));
        // Caching is off, so each load reflects the server's current tickets.
        request.setShouldCache(false);
        requestQueue.add(request);
    }

    /**
     * Clears allTickets and zeroes the summary labels, but leaves filteredTickets and the adapter
     * untouched. The visible list only empties once applyFilter runs.
     */
    public final void resetStats() {
        allTickets.clear();
        ticketCountText.setText("00");
        totalAmountText.setText("$0.00");
        pendingCountText.setText("00");
    }

    public final void setFilter(String f) {
        filter = f;
        // Reset all tabs to inactive
        styleFilterButton(filterAll, 2131230912, "#94A3B8", "#94A3B8");
        styleFilterButton(filterToday, 2131230912, "#94A3B8", "#94A3B8");
        styleFilterButton(filterWeek, 2131230912, "#94A3B8", "#94A3B8");
        styleFilterButton(filterMonth, 2131230912, "#94A3B8", "#94A3B8");

        // Activate selected tab
        if (f.equals("all")) {
            styleFilterButton(filterAll, 2131230913, "#F59E0B", "#F59E0B");
        } else if (f.equals("today")) {
            styleFilterButton(filterToday, 2131230913, "#F59E0B", "#F59E0B");
        } else if (f.equals("week")) {
            styleFilterButton(filterWeek, 2131230913, "#F59E0B", "#F59E0B");
        } else if (f.equals("month")) {
            styleFilterButton(filterMonth, 2131230913, "#F59E0B", "#F59E0B");
        }

        applyFilter();
    }

    /**
     * Tints both the absolute (left/top/right/bottom) and the relative (start/end) compound
     * drawables. SRC_IN keeps each icon's shape but replaces its colour. Null slots are skipped,
     * and a malformed hex string makes Color.parseColor throw IllegalArgumentException.
     */
    public static void styleFilterButton(TextView tv, int drawable, String textHex, String tintHex) {
        tv.setBackgroundResource(drawable);
        tv.setTextColor(Color.parseColor(textHex));
        int tintColor = Color.parseColor(tintHex);
        for (Drawable d : tv.getCompoundDrawables()) {
            if (d != null) d.setColorFilter(new PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_IN));
        }
        Drawable[] drawables = tv.getCompoundDrawablesRelative();
        for (Drawable d : drawables) {
            if (d != null) d.setColorFilter(new PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_IN));
        }
    }

    public final void applyFilter() {
        filteredTickets.clear();
        // ASCII digits, as in the tickets' dates, whatever the device's locale.
        DateFormat todayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        todayFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // today is the current UTC date as yyyy-MM-dd. The today tab compares it as a string with
        // each ticket's date prefix.
        String today = todayFormat.format(new Date());

        // Calculate Date Bounds
        Calendar cal = Calendar.getInstance();
        // Moves back to the locale's first weekday of the current week, at local midnight. For
        // example, if today is Wednesday and weeks start on Sunday, the bound is the Sunday three
        // days earlier at 00:00.
        cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        Date startOfWeek = cal.getTime();

        cal = Calendar.getInstance();
        // The month bound is midnight on day 1 of the current month, in the default time zone.
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        Date startOfMonth = cal.getTime();

        for (JSONObject ticket : allTickets) {
            try {
                // Filter by Date
                String createdAt = ticket.optString("created_at");
                // Handle ISO or simple date
                if (createdAt.contains("T")) createdAt = createdAt.substring(0, createdAt.indexOf("T"));
                // A missing created_at gives an empty string, and this parse then throws
                // ParseException, as it does for any malformed value. The parse runs before the
                // tab check, so even under the all tab, bad dates reach the catch block.
                Date ticketDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(createdAt);

                if (filter.equals("all")) {
                    filteredTickets.add(ticket);
                } else if (filter.equals("today")) {
                    // This tab compares strings only; it does not use ticketDate.
                    if (createdAt.equals(today)) { // Simple checking string vs today safely assumes ISO YYYY-MM-DD
                        filteredTickets.add(ticket);
                    }
                } else if (filter.equals("week")) {
                    // !before makes the bound inclusive: a ticket stamped exactly at the week
                    // start, or any later one, passes.
                    if (ticketDate != null && !ticketDate.before(startOfWeek)) {
                        filteredTickets.add(ticket);
                    }
                } else if (filter.equals("month")) {
                    if (ticketDate != null && !ticketDate.before(startOfMonth)) {
                        filteredTickets.add(ticket);
                    }
                }
            } catch (Exception e) {
                android.util.Log.e("Mega5dMyTicketsActivity", "Error filtering ticket", e);

                // Under the all tab a ticket with an unreadable date still appears. Under the date
                // tabs it is dropped.
                if (filter.equals("all")) filteredTickets.add(ticket); 
            }
        }
        // The whole list is redrawn, because filteredTickets may have changed in any position.
        ticketAdapter.notifyDataSetChanged();
    }

    public final void updateBalance() {
        SharedPreferences preferences = sessionManager.preferences;
        String bal = preferences.getString("user_balance", "0.00");
        // The balance is stored as a string. A null value, an empty value or the literal text
        // "null" falls back to 0.00.
        if (bal == null || bal.isEmpty() || bal.equalsIgnoreCase("null")) bal = "0.00";
        try {
            double valBal = Double.parseDouble(bal);
            // For example, "1234.5" becomes "$1,234.50". Non-numeric text is shown as it is after
            // a dollar sign.
            balanceText.setText(String.format(Locale.US, "$%,.2f", valBal));
        } catch (Exception e) {
            balanceText.setText("$" + bal);
        }
    }

    public final void handleBackNavigation() {
        // When this is the task's only activity, MainActivity is started first with extras that
        // point at the mega5d fragment, so finishing does not empty the task. Otherwise finish
        // simply returns to the previous screen.
        if (isTaskRoot()) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("type", "mega5d_home");
            intent.putExtra("target_fragment", "mega5d");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        finish();
    }

    // Leaves the screen once; an interstitial is shown first when ads are enabled
    public final void navigateBackWithAd() {
        // The latch is set before the ad is shown, so back presses during the ad cannot navigate
        // twice. If ads are off, showInterstitial is never called. If ads are off or it returns
        // false, navigation happens at once; if it returns true, leaving is left to
        // AdDismissListener.
        if (!adShown) {
            adShown = true;
            AhmAdManager adManager = AhmAdManager.getInstance();
            if (!adManager.isAdsEnabled() || !adManager.showInterstitial(this, true, new AdDismissListener(this, 3))) {
                handleBackNavigation();
            }
        }
    }

    @Override
    public final void onBackPressed() {
        navigateBackWithAd();
    }
}
