/*
 * Tests the my-tickets screen: its counts, its day, week and month filters at their edges, the
 * rewarded ad that gates the list, and the interstitial shown on back. open keeps the controller
 * in a static field so that a test can later drive the lifecycle, and shown reads the numbers of
 * filteredTickets. closeAd searches the latest dialog's views depth-first for the "✕" badge and
 * taps it. Ads are seen through RecordingWebViewShadow, whose finish call completes a recorded
 * load.
 */
package com.solvavo.solvavo.screens;

import static com.solvavo.solvavo.AppTestSupport.server;
import static com.solvavo.solvavo.AppTestSupport.signIn;
import static com.solvavo.solvavo.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.solvavo.solvavo.AppTestSupport;
import com.solvavo.solvavo.ads.AhmAdManager;
import com.solvavo.solvavo.ads.RecordingWebViewShadow;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.temporal.TemporalAdjusters;
import java.time.temporal.WeekFields;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubserver.State;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class Mega5dMyTicketsActivityTest {

    /**
     * Each call to open overwrites this, so it refers to the most recently opened screen.
     */
    private static ActivityController<Mega5dMyTicketsActivity> controller;

    /**
     * The reward_verified extra says whether the reward is already earned; false makes the screen
     * open with its content hidden behind the rewarded ad.
     */
    private static Mega5dMyTicketsActivity open(boolean rewardVerified) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Mega5dMyTicketsActivity.class)
                .putExtra("reward_verified", rewardVerified);
        controller = Robolectric.buildActivity(Mega5dMyTicketsActivity.class, intent).setup();
        return controller.get();
    }

    private static List<String> shown(Mega5dMyTicketsActivity screen) {
        List<String> numbers = new ArrayList<>();
        for (JSONObject ticket : screen.filteredTickets) {
            numbers.add(ticket.optString("numbers"));
        }
        return numbers;
    }

    /**
     * Advances the main looper 100 ms at a time, rounding up to a multiple of 100.
     */
    private static void idle(long millis) {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Taps the ad's close badge, which turns into "✕" when its countdown ends. */
    private static void closeAd() {
        View close = find(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        close.performClick();
        idle(100);
    }

    /**
     * Returns the first TextView, in child order, whose text is exactly "✕", or null if there is
     * none. contentEquals compares the CharSequence from getText without needing a String.
     */
    private static View find(View view) {
        if (view instanceof android.widget.TextView && "✕".contentEquals(((android.widget.TextView) view).getText())) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void ticketsAreCountedAndFilteredByTheirDayOnEachBoundary() throws Exception {
        StubServer server = server();
        State.User user = signIn(server, 1);
        // Today is taken in UTC for the first ticket at 10:00 UTC, while the week and month edges
        // use the system zone.
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        ZoneId local = ZoneId.systemDefault();
        // The week start follows the default locale's first day of the week, so ticket 11111 sits
        // at midnight on that day and 22222 sits one day before it.
        LocalDate weekStart = LocalDate.now(local).with(TemporalAdjusters.previousOrSame(WeekFields.of(Locale.getDefault()).getFirstDayOfWeek()));
        LocalDate monthStart = LocalDate.now(local).withDayOfMonth(1);
        server.state.addTicket(user, "00000", "pending", today.atTime(10, 0).toInstant(ZoneOffset.UTC));
        server.state.addTicket(user, "11111", "won", weekStart.atStartOfDay(local).toInstant());
        server.state.addTicket(user, "22222", "lost", weekStart.minusDays(1).atStartOfDay(local).toInstant());
        server.state.addTicket(user, "33333", "pending", monthStart.atStartOfDay(local).toInstant());
        server.state.addTicket(user, "44444", "lost", monthStart.minusDays(1).atStartOfDay(local).toInstant());

        Mega5dMyTicketsActivity screen = open(true);
        // The counts are two-digit, zero-padded: five tickets give "05", and the two pending
        // tickets, 00000 and 33333, give "02".
        waitFor("the tickets", () -> screen.ticketCountText.getText().toString().equals("05"));
        assertEquals("$145.00", screen.totalAmountText.getText().toString());
        assertEquals("02", screen.pendingCountText.getText().toString());
        assertEquals(5, screen.ticketAdapter.getItemCount());

        screen.filterToday.performClick();
        assertTrue(shown(screen).contains("00000"));
        // 22222 lies before the week start, and so before today, on both the today and week
        // filters.
        assertFalse(shown(screen).contains("22222"));
        screen.filterWeek.performClick();
        assertTrue(shown(screen).contains("11111"));
        assertFalse(shown(screen).contains("22222"));
        screen.filterMonth.performClick();
        assertTrue(shown(screen).contains("33333"));
        // 44444 lies one day before the month start, so the month filter drops it.
        assertFalse(shown(screen).contains("44444"));
        screen.filterAll.performClick();
        assertEquals(5, screen.ticketAdapter.getItemCount());

        // A locale with other digits still finds today's ticket.
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("fa"));
        try {
            screen.filterToday.performClick();
        } finally {
            // The default locale is restored in finally so a failure cannot leave "fa" set for
            // later tests.
            Locale.setDefault(locale);
        }
        assertTrue(shown(screen).contains("00000"));

        controller.pause().stop().destroy();
        AppTestSupport.waitForStopped(screen.requestQueue);
    }

    @Test
    public void rewardedGateShowsTheTicketsOnlyAfterTheReward() {
        StubServer server = server();
        server.state.addTicket(signIn(server, 1), "12345", "pending", Instant.now());
        AhmAdManager.getInstance().init(RuntimeEnvironment.getApplication());
        AhmAdManager.getInstance().setAdsEnabled(true);
        // Loads from earlier tests are cleared so that last() refers to this screen's ad.
        RecordingWebViewShadow.loaded.clear();

        Mega5dMyTicketsActivity screen = open(false);
        View content = screen.findViewById(android.R.id.content);
        // While the reward is not verified, the activity's content view stays INVISIBLE.
        assertEquals(View.INVISIBLE, content.getVisibility());
        RecordingWebViewShadow.finish(RecordingWebViewShadow.last());
        // 30 s lets the close badge's countdown end and turn into "✕" before closeAd looks for it.
        idle(30_000);
        closeAd();
        waitFor("the tickets", () -> screen.ticketCountText.getText().toString().equals("01"));
        assertEquals(View.VISIBLE, content.getVisibility());
    }

    @Test
    public void backShowsTheInterstitialOnceThenLeaves() {
        signIn(server(), 1);
        AhmAdManager.getInstance().init(RuntimeEnvironment.getApplication());
        AhmAdManager.getInstance().setAdsEnabled(true);
        Mega5dMyTicketsActivity screen = open(true);
        // Cleared after the screen opens so only loads caused by the back presses are counted.
        RecordingWebViewShadow.loaded.clear();

        screen.onBackPressed();
        screen.onBackPressed();
        // Two back presses lead to a single interstitial load.
        assertEquals(1, RecordingWebViewShadow.loaded.size());
        RecordingWebViewShadow.finish(RecordingWebViewShadow.last());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The screen stays open while the interstitial shows and finishes only once it is closed
        // after its 6 s wait.
        assertFalse(screen.isFinishing());
        idle(6_000);
        closeAd();
        assertTrue(screen.isFinishing());
    }
}
