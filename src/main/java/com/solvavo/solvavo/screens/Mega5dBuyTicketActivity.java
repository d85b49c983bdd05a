/*
 * Runs a five-digit pick screen: ten digit cells for 0–9 feed five pick slots held in
 * selectedNumbers. updateSelection redraws the slots, the counters and every animated border from
 * that array and selectedIndex. onCreate binds views, attaches click listeners and shows the
 * stored balance. onResume starts the border animations, queues status and user-info requests on
 * the shared Volley queue, refreshes the unread badge and registers the count-refresh receiver;
 * onPause unregisters it, stops the animations and cancels any timer. secondsBetween turns two
 * server timestamps into a non-negative number of seconds.
 */
package com.solvavo.solvavo.screens;

import callbacks.CallbackListener;

import common.CallEndReceiver;

import api.ApiClient;

import utils.NotificationChannelFactory;


import handlers.ActionClickListener;
import handlers.NumberClickListener;
import handlers.ResponseListener;
import handlers.StatusRequest;
import handlers.UserInfoRequest;


import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;


import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.InterceptingHurlStack;
import com.android.volley.toolbox.Volley;
import com.solvavo.solvavo.MainActivity;
import com.solvavo.solvavo.views.AnimatedBorderLayout;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Mega5dBuyTicketActivity extends AppCompatActivity {

    public TextView timerText, countText, statusText, priceText, dateText, loadingText;
    public TextView prizeText, jackpotText, endText, totalText, balanceText, selectionText;
    public TextView ticketText, drawText;

    /**
     * Entry i is the cell for digit i; updateSelection matches it against String.valueOf(i).
     */
    public TextView[] numberTexts;
    /**
     * Slot i shows selectedNumbers[i]; each text's parent is cast to AnimatedBorderLayout, so the
     * layout must nest it that way.
     */
    public TextView[] pickTexts;

    public View buyButton;
    public LinearLayout pickLayout;

    public ApiClient apiClient;
    /**
     * One queue is shared by status and user-info requests for the activity's whole life and is
     * stopped in onDestroy.
     */
    public RequestQueue requestQueue;
    public CountDownTimer countDownTimer;

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * An empty string marks an empty slot; for example {"3","","7","",""} counts as two picks and
     * shows "2/5 Selected".
     */
    public final String[] selectedNumbers = {"", "", "", "", ""};
    /**
     * Index of the slot that gets selectedColors in updateSelection; starts at the first slot.
     */
    public int selectedIndex = 0;
    public double price = 29.0;
    public boolean autoPick = true;
    public int unreadCount = 0;

    /**
     * Gradient for digit cells not in use and for filled slots other than the current one.
     */
    public final int[] activeColors = {
            Color.parseColor("#00D2FF"),
            Color.parseColor("#1677FF"),
            Color.parseColor("#00D2FF")
    };

    /**
     * Gradient for the current slot and for digits already picked.
     */
    public final int[] selectedColors = {
            Color.parseColor("#00D2FF"),
            Color.parseColor("#1677FF"),
            Color.parseColor("#F59E0B"),
            Color.parseColor("#00D2FF")
    };

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        Window window = getWindow();
        // Light status-bar icons over the dark screen.
        WindowInsetsControllerCompat insetsController = new WindowInsetsControllerCompat(window, window.getDecorView());
        insetsController.setAppearanceLightStatusBars(false);

        setContentView(2131558439);

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(2131362610), new CallbackListener(26));

        apiClient = new ApiClient(this);
        apiClient.initialize();

        // Every request goes through an InterceptingHurlStack bound to this activity.
        requestQueue = Volley.newRequestQueue(this, new InterceptingHurlStack(this));

        balanceText = findViewById(2131363225);
        selectionText = findViewById(2131363186);
        ticketText = findViewById(2131363184);

        timerText = findViewById(2131363218);
        drawText = findViewById(2131363200);
        countText = findViewById(2131363202);
        statusText = findViewById(2131363210);

        buyButton = findViewById(2131361973);
        pickLayout = findViewById(2131361987);

        priceText = findViewById(2131363237);
        dateText = findViewById(2131363203);
        loadingText = findViewById(2131363195);
        prizeText = findViewById(2131363197);
        jackpotText = findViewById(2131363198);
        endText = findViewById(2131363201);
        totalText = findViewById(2131363205);

        loadingText.setText("Loading...");

        numberTexts = new TextView[]{
                findViewById(2131362716),
                findViewById(2131362718),
                findViewById(2131362720),
                findViewById(2131362722),
                findViewById(2131362724),
                findViewById(2131362726),
                findViewById(2131362728),
                findViewById(2131362730),
                findViewById(2131362732),
                findViewById(2131362734)
        };

        pickTexts = new TextView[]{
                findViewById(2131362924),
                findViewById(2131362926),
                findViewById(2131362928),
                findViewById(2131362930),
                findViewById(2131362932)
        };

        // Every digit text must sit directly inside an AnimatedBorderLayout, or this cast throws
        // ClassCastException.
        for (int i = 0; i < 10; i++) {
            AnimatedBorderLayout animatedBorderLayout = (AnimatedBorderLayout) numberTexts[i].getParent();
            animatedBorderLayout.setGradientColors(activeColors);
        }

        buyButton.setOnClickListener(new ActionClickListener(this, 1));

        View backButton = findViewById(2131362018);
        if (backButton != null) {
            backButton.setOnClickListener(new ActionClickListener(this, 2));
        }

        // The slot text and its container each get a listener for the same index with a different
        // mode value, so a tap on either is handled.
        for (int i = 0; i < 5; i++) {
            pickTexts[i].setOnClickListener(new NumberClickListener(this, i, 1));

            View parent = (View) pickTexts[i].getParent();
            if (parent != null) {
                parent.setOnClickListener(new NumberClickListener(this, i, 2));
            }
        }

        for (int i = 0; i < 10; i++) {
            numberTexts[i].setOnClickListener(new NumberClickListener(this, i, 0));
        }

        pickLayout.setOnClickListener(new ActionClickListener(this, 0));

        // Shows the cached balance straight away, before any network reply.
        updateBalance();
    }

    @Override
    public final void onResume() {
        super.onResume();

        // Starts all border animations first; updateSelection then stops or restarts each slot and
        // digit border according to the current picks.
        animateBorders(getWindow().getDecorView().getRootView(), true);

        loadStatus();
        updateSelection();

        updateUnreadBadge();
        // Kept alongside the badge, which reads the same count.
        unreadCount = apiClient.getUnreadCount();

        // On API 33 and above registration goes through NotificationChannelFactory; older versions
        // use the two-argument registerReceiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            NotificationChannelFactory.registerReceiver(
                    this,
                    notificationReceiver,
                    new IntentFilter("com.solvavo.solvavo.NOTIFICATION_COUNT_REFRESHED")
            );
        } else {
            registerReceiver(
                    notificationReceiver,
                    new IntentFilter("com.solvavo.solvavo.NOTIFICATION_COUNT_REFRESHED")
            );
        }

        String url = apiClient.buildUrl("user-info");

        // User info is requested only for an http or https URL; anything else skips the request
        // silently.
        if (!url.isEmpty() && (url.startsWith("http://") || url.startsWith("https://"))) {
            UserInfoRequest request = new UserInfoRequest(
                    this,
                    url,
                    new ResponseListener(this, 2),
                    new CallbackListener(27)
            );

            // 15-second timeout, one retry, no caching, so each resume fetches fresh data.
            request.setRetryPolicy(new DefaultRetryPolicy(15000, 1, 1.0f));
            request.setShouldCache(false);
            requestQueue.add(request);
        }
    }

    /**
     * Field initializers run at construction, before onCreate, so the receiver exists by the time
     * onResume registers it.
     */
    public final CallEndReceiver notificationReceiver = new CallEndReceiver(6, this);

    @Override
    public final void onPause() {
        super.onPause();

        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; that exception is swallowed here.
            unregisterReceiver(notificationReceiver);
        } catch (Exception ignored) {
        }

        animateBorders(getWindow().getDecorView().getRootView(), false);

        if (countDownTimer != null) {
            // Cancels the timer if one has been assigned, so it does not keep ticking while the
            // screen is hidden.
            countDownTimer.cancel();
        }
    }

    public final void loadStatus() {
        String url = apiClient.buildUrl("mega5d/status");

        if (url.isEmpty() || (!url.startsWith("http://") && !url.startsWith("https://"))) {
            Log.e("Mega5dBuyTicketActivity", "Invalid URL for loadStatus: " + url);
            return;
        }

        StatusRequest request = new StatusRequest(
                this,
                url,
                new ResponseListener(this, 3),
                new CallbackListener(28)
        );

        request.setRetryPolicy(new DefaultRetryPolicy(15000, 1, 1.0f));
        request.setShouldCache(false);
        requestQueue.add(request);
    }

    /**
     * Walks the view tree depth first and starts or stops every AnimatedBorderLayout it meets. For
     * the five listed ids, an empty first TextView child keeps the border stopped even when
     * startAnimation is true. The walk continues into the children of border layouts too, since
     * they are also ViewGroups.
     */
    public static void animateBorders(View view, boolean startAnimation) {
        if (view == null) return;

        if (view instanceof AnimatedBorderLayout) {

            boolean shouldAnimate = startAnimation;

            if (view.getId() == 2131362925 ||
                    view.getId() == 2131362927 ||
                    view.getId() == 2131362929 ||
                    view.getId() == 2131362931 ||
                    view.getId() == 2131362933) {

                if (view instanceof ViewGroup) {
                    ViewGroup viewGroup = (ViewGroup) view;

                    if (viewGroup.getChildCount() > 0 &&
                            viewGroup.getChildAt(0) instanceof TextView) {

                        TextView textView = (TextView) viewGroup.getChildAt(0);

                        if (textView.getText().toString().isEmpty()) {
                            shouldAnimate = false;
                        }
                    }
                }
            }

            if (shouldAnimate) {
                ((AnimatedBorderLayout) view).startBorderAnimation();
            } else {
                ((AnimatedBorderLayout) view).stopBorderAnimation();
            }
        }

        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                animateBorders(viewGroup.getChildAt(i), startAnimation);
            }
        }
    }

    public final void updateBalance() {
        // Missing, empty or literal "null" values fall back to "0.00".
        String balance = apiClient.preferences.getString("user_balance", "0.00");

        if (balance == null || balance.isEmpty() || balance.equalsIgnoreCase("null")) {
            balance = "0.00";
        }

        try {
            double value = Double.parseDouble(balance);
            // US locale with grouping: "1234.5" shows as "$1,234.50"; an unparseable value such as
            // "abc" falls to the catch and shows "$abc".
            balanceText.setText(String.format(Locale.US, "$%,.2f", value));
        } catch (Exception e) {
            balanceText.setText("$" + balance);
        }
    }

    public final void updateUnreadBadge() {
        TextView notificationBadge = findViewById(2131362713);

        if (notificationBadge == null) {
            return;
        }

        int totalUnread = apiClient.getUnreadCount();

        // A count of 150 shows "99+" and 42 shows "42"; zero or below hides the badge.
        if (totalUnread > 0) {
            notificationBadge.setText(totalUnread > 99 ? "99+" : String.valueOf(totalUnread));
            notificationBadge.setVisibility(View.VISIBLE);
        } else {
            notificationBadge.setVisibility(View.GONE);
        }
    }

    public final void updateSelection() {
        int count = 0;

        for (String number : selectedNumbers) {
            if (!number.isEmpty()) {
                count++;
            }
        }

        // Uses the default locale for the digits, while the balance uses Locale.US.
        selectionText.setText(String.format(Locale.getDefault(), "%d/5 Selected", count));

        if (ticketText != null) {
            ticketText.setText(String.format(Locale.getDefault(), "%d / 5", count));
        }

        for (int i = 0; i < pickTexts.length; i++) {
            TextView textView = pickTexts[i];
            AnimatedBorderLayout borderLayout = (AnimatedBorderLayout) textView.getParent();
            String number = selectedNumbers[i];

            // A filled slot drops its own background and puts the drawable on its border layout;
            // an empty slot does the reverse.
            if (!number.isEmpty()) {
                textView.setText(number);
                textView.setBackgroundResource(android.R.color.transparent);
                textView.setTextColor(Color.WHITE);
                borderLayout.setBackgroundResource(2131230882);
            } else {
                textView.setText("");
                textView.setBackgroundResource(2131230954);
                textView.setTextColor(Color.WHITE);
                borderLayout.setBackgroundResource(android.R.color.transparent);
            }

            // The current slot wins over everything else, so even an empty current slot animates
            // with selectedColors; other filled slots use activeColors, and other empty slots
            // stop.
            if (i == selectedIndex) {
                borderLayout.setGradientColors(selectedColors);
                borderLayout.startBorderAnimation();
            } else if (!number.isEmpty()) {
                borderLayout.setGradientColors(activeColors);
                borderLayout.startBorderAnimation();
            } else {
                borderLayout.stopBorderAnimation();
            }
        }

        for (int i = 0; i < 10; i++) {
            AnimatedBorderLayout borderLayout = (AnimatedBorderLayout) numberTexts[i].getParent();
            String number = String.valueOf(i);

            // Empty slots never equal a digit string, so only real picks mark a digit as used.
            // With {"3","","","",""}, digit 3 animates with selectedColors and the other nine
            // stop.
            boolean used = false;
            for (String selectedNumber : selectedNumbers) {
                if (selectedNumber.equals(number)) {
                    used = true;
                    break;
                }
            }

            if (used) {
                borderLayout.setBackgroundResource(2131230882);
                borderLayout.setGradientColors(selectedColors);
                borderLayout.startBorderAnimation();
            } else {
                borderLayout.setBackgroundResource(2131230879);
                borderLayout.setGradientColors(activeColors);
                borderLayout.stopBorderAnimation();
            }
        }
    }

    public final void returnToHome() {
        // When no activity lies below this one in the task, it opens the main screen on the
        // lottery home target with NEW_TASK and CLEAR_TOP. Otherwise it just finishes and the
        // previous screen shows.
        if (isTaskRoot()) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("type", "mega5d_home");
            intent.putExtra("target_fragment", "mega5d");
            intent.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TOP
            );
            startActivity(intent);
        }

        finish();
    }

    @Override
    public final void onBackPressed() {
        // super is not called; returnToHome does the finishing, so back goes through the same home
        // routing.
        returnToHome();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();

        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

        // Passing null removes every pending callback and message on mainHandler, so nothing
        // posted earlier runs after destruction.
        mainHandler.removeCallbacksAndMessages(null);
        requestQueue.stop();
    }

    /**
     * Both arguments must be non-null, because trim is called on them; a blank value returns 0.
     * For example, a target of 10:05:30 and a game time of 10:00:00 on the same day and offset
     * gives 330.
     */
    public static long secondsBetween(String targetDate, String gameTime) {
        if (targetDate.trim().isEmpty() || gameTime.trim().isEmpty()) {
            return 0;
        }
        // SimpleDateFormat reads every S digit as milliseconds, so fractions past the third
        // digit (the API sends microseconds) are cut to milliseconds first.
        targetDate = targetDate.trim().replaceAll("(\\.\\d{3})\\d+", "$1");
        gameTime = gameTime.trim().replaceAll("(\\.\\d{3})\\d+", "$1");

        // Tried in order, and the first format that parses both strings decides the result.
        // parse(String) may stop before the end of the text, so the looser formats without a zone
        // come last.
        String[] formats = {
                "yyyy-MM-dd'T'HH:mm:ssXXX",
                "yyyy-MM-dd'T'HH:mm:ss.SSSSSSXXX",
                "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
                "yyyy-MM-dd'T'HH:mm:ss'Z'",
                "yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'",
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                "yyyy-MM-dd'T'HH:mm:ss",
                "yyyy-MM-dd HH:mm:ss"
        };

        for (String format : formats) {
            try {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format, Locale.US);

                Date targetTime = simpleDateFormat.parse(targetDate.trim());
                Date currentTime = simpleDateFormat.parse(gameTime.trim());

                if (targetTime == null || currentTime == null) {
                    continue;
                }

                // Negative gaps are clamped to 0, and integer division drops partial seconds:
                // 1,999 ms gives 1.
                return Math.max(0, (targetTime.getTime() - currentTime.getTime()) / 1000L);

            } catch (Exception ignored) {
            }
        }

        // Reached when no format parses both strings, so unreadable input counts as zero seconds.
        return 0;
    }
}
