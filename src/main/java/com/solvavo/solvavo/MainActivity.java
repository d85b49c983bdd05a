/*
 * Checks for a login first, then sets up the ad engine, a Volley queue and the bottom navigation.
 * Sections are plain views in one layout, and showSection shows one and hides the rest.
 * currentSection survives recreation, and a new intent picks the section through sectionFor. Each
 * resume fetches user info, and showUser fills home, profile and the balance, redrawing withdraw
 * when it is showing.
 */
package com.solvavo.solvavo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.InterceptingHurlStack;
import com.android.volley.toolbox.Volley;
import com.example.floatingbottomnavigation.FloatingBottomNavigation;
import com.solvavo.ads.SolvavoAdManager;
import com.solvavo.solvavo.auth.LoginActivity;
import com.solvavo.solvavo.screens.Mega5dBuyTicketActivity;
import com.solvavo.solvavo.screens.Mega5dDailyResultsActivity;
import com.solvavo.solvavo.screens.Mega5dLiveDrawActivity;
import com.solvavo.solvavo.screens.Mega5dMyTicketsActivity;
import com.solvavo.solvavo.screens.Mega5dQrScannerActivity;

import api.ApiClient;
import base.BaseActivity;
import handlers.UserInfoRequest;
import widget.NavItem;

import java.util.Arrays;

import org.json.JSONObject;

/**
 * The launcher: the app's sections (home, withdraw, profile, and Mega 5D behind the center button)
 * in a FloatingBottomNavigation. Without a session it opens sign-in instead.
 */
public class MainActivity extends BaseActivity {
    public static final String SECTION_HOME = "home";
    public static final String SECTION_MEGA5D = "mega5d";
    public static final String SECTION_WITHDRAW = "withdraw";
    public static final String SECTION_PROFILE = "profile";

    /**
     * Holds the login, the URLs and the stored balance and winnings that this screen reads.
     */
    public ApiClient apiClient;
    public RequestQueue requestQueue;
    public FloatingBottomNavigation bottomNav;
    /**
     * The section on show; onSaveInstanceState saves it.
     */
    public String currentSection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        apiClient = new ApiClient(this);
        apiClient.initialize();
        // Without a login the activity finishes before any view or queue exists, and onDestroy
        // allows for that.
        if (!apiClient.isLoggedIn()) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_main);
        // The ad engine starts from its cached settings, then takes the server's ad config.
        SolvavoAdManager ads = SolvavoAdManager.getInstance();
        ads.init(this);
        // Asks the server's ads/config URL for the ad config, passing the package name.
        ads.fetchRemoteConfig(apiClient.buildUrl("ads/config"), getPackageName(), null);
        // This activity owns the queue, and onDestroy stops it.
        requestQueue = Volley.newRequestQueue(this, new InterceptingHurlStack(this));
        bottomNav = findViewById(R.id.bottomNav);
        // Only three items, since Mega 5D has the center button instead.
        bottomNav.setItems(Arrays.asList(
                new NavItem(SECTION_HOME, getString(R.string.section_home), R.drawable.ic_nav_home),
                new NavItem(SECTION_WITHDRAW, getString(R.string.section_withdraw), R.drawable.ic_nav_withdraw),
                new NavItem(SECTION_PROFILE, getString(R.string.section_profile), R.drawable.ic_nav_profile)));
        bottomNav.setOnItemSelectedListener((item, position) -> showSection(item.id));
        bottomNav.setCenterButtonAction(() -> showSection(SECTION_MEGA5D));
        open(R.id.mega5dBuy, Mega5dBuyTicketActivity.class);
        open(R.id.mega5dTickets, Mega5dMyTicketsActivity.class);
        open(R.id.mega5dResults, Mega5dDailyResultsActivity.class);
        open(R.id.mega5dLive, Mega5dLiveDrawActivity.class);
        open(R.id.mega5dScan, Mega5dQrScannerActivity.class);
        // A recreated activity keeps its section; a fresh launch takes it from the intent.
        showSection(savedInstanceState != null
                ? savedInstanceState.getString("section", SECTION_HOME)
                : sectionFor(getIntent()));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent current for later reads.
        setIntent(intent);
        showSection(sectionFor(intent));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // User info is reloaded on every resume, so the balance and profile pick up changes made
        // on other screens.
        loadUserInfo();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("section", currentSection);
    }

    private void open(int buttonId, Class<?> screen) {
        // Each Mega 5D button starts its screen over this one.
        findViewById(buttonId).setOnClickListener(v -> startActivity(new Intent(this, screen)));
    }

    /**
     * Other screens return here with type "mega5d_home", or with target_fragment naming a
     * section ("mega5d", "home", "withdraw", "profile").
     */
    private static String sectionFor(Intent intent) {
        // Examples: type "mega5d_home" gives mega5d whatever the target; target "profile" gives
        // profile; a missing or unknown target gives home.
        String target = intent.getStringExtra("target_fragment");
        if ("mega5d_home".equals(intent.getStringExtra("type")) || SECTION_MEGA5D.equals(target)) {
            return SECTION_MEGA5D;
        }
        return SECTION_WITHDRAW.equals(target) || SECTION_PROFILE.equals(target) ? target : SECTION_HOME;
    }

    /** Shows one section; the Mega 5D section belongs to the center button, so no item is selected. */
    public void showSection(String section) {
        currentSection = section;
        // For the four known names, just one section view is visible.
        findViewById(R.id.sectionHome).setVisibility(SECTION_HOME.equals(section) ? View.VISIBLE : View.GONE);
        findViewById(R.id.sectionMega5d).setVisibility(SECTION_MEGA5D.equals(section) ? View.VISIBLE : View.GONE);
        findViewById(R.id.sectionWithdraw).setVisibility(SECTION_WITHDRAW.equals(section) ? View.VISIBLE : View.GONE);
        findViewById(R.id.sectionProfile).setVisibility(SECTION_PROFILE.equals(section) ? View.VISIBLE : View.GONE);
        if (SECTION_MEGA5D.equals(section)) {
            // No nav item stands for Mega 5D, so none is selected.
            bottomNav.deselectAll();
        } else {
            bottomNav.selectById(section, false);
        }
        if (SECTION_WITHDRAW.equals(section)) {
            // Example: an empty outstanding amount with balance 12.50 shows "Balance: $12.50";
            // otherwise the winnings amount is shown.
            String amount = apiClient.getWinnerOutstandingAmount();
            ((TextView) findViewById(R.id.withdrawAmount)).setText(amount.isEmpty()
                    ? "Balance: $" + apiClient.getBalance()
                    : "Winnings to withdraw: $" + amount);
        }
    }

    /** Opens the withdraw section, with the outstanding winner amount when there is one. */
    public void openWithdrawal() {
        showSection(SECTION_WITHDRAW);
    }

    private void loadUserInfo() {
        // Errors are ignored, so the screen keeps the values it had.
        UserInfoRequest request = new UserInfoRequest(this, apiClient.buildUrl("user-info"),
                this::showUser, error -> { });
        // Caching is off, so each resume gets fresh data.
        request.setShouldCache(false);
        requestQueue.add(request);
    }

    private void showUser(JSONObject user) {
        // A response without a balance keeps the stored one; a missing unread_count resets it to
        // 0.
        apiClient.setBalance(user.optString("balance", apiClient.getBalance()));
        apiClient.setUnreadCount(user.optInt("unread_count", 0));
        ((TextView) findViewById(R.id.homeWelcome)).setText("Welcome, " + user.optString("name"));
        ((TextView) findViewById(R.id.homeBalance)).setText("Balance: $" + apiClient.getBalance());
        ((TextView) findViewById(R.id.profileDetails)).setText(
                user.optString("name") + "\n" + user.optString("email") + "\n" + user.optString("role"));
        // Redraws the withdraw text so it shows the new balance.
        if (SECTION_WITHDRAW.equals(currentSection)) {
            showSection(SECTION_WITHDRAW);
        }
    }

    @Override
    protected void onDestroy() {
        // Null when onCreate finished early to open sign-in.
        if (requestQueue != null) {
            requestQueue.stop();
        }
        super.onDestroy();
    }
}
