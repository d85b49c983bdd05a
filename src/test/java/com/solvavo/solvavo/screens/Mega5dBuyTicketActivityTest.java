/*
 * Tests the five-digit ticket purchase screen against the test server. It covers picking digits
 * into five slots, refusing a short pick, and a purchase that lowers the balance and opens the
 * ticket's detail screen. It also covers emptying a slot, parsing timestamps for the countdown,
 * and capping the unread badge.
 */
package com.solvavo.solvavo.screens;

import static com.solvavo.solvavo.AppTestSupport.server;
import static com.solvavo.solvavo.AppTestSupport.signIn;
import static com.solvavo.solvavo.AppTestSupport.waitFor;
import static com.solvavo.solvavo.AppTestSupport.waitForStopped;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.solvavo.solvavo.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class Mega5dBuyTicketActivityTest {

    /**
     * Clicks the number buttons for the given digits in order; each click fills the next slot.
     */
    private static void pick(Mega5dBuyTicketActivity screen, int... digits) {
        for (int digit : digits) {
            screen.numberTexts[digit].performClick();
        }
    }

    @Test
    public void fiveDigitsBuyATicketAndLowerTheBalance() throws Exception {
        StubServer server = server();
        signIn(server, 1);
        ActivityController<Mega5dBuyTicketActivity> controller = Robolectric.buildActivity(Mega5dBuyTicketActivity.class).setup();
        Mega5dBuyTicketActivity screen = controller.get();
        // The draw status loads in the background, so the test waits for the loading text to hide
        // before reading the timer and the $29.00 price.
        waitFor("the draw status", () -> screen.loadingText.getVisibility() == View.GONE);
        assertTrue(screen.timerText.getText().toString().matches("\\d\\d:\\d\\d:\\d\\d"));
        assertEquals("$29.00", screen.priceText.getText().toString());

        pick(screen, 1, 2, 3, 4);
        assertEquals("4/5 Selected", screen.selectionText.getText().toString());
        // Buying with only four digits shows a toast, leaves the selection on slot 4 and creates
        // no ticket.
        screen.findViewById(R.id.btn_buy).performClick();
        assertEquals("Pick all five digits first.", ShadowToast.getTextOfLatestToast());
        assertEquals(4, screen.selectedIndex);
        assertTrue(server.state.tickets.isEmpty());

        // With the fifth digit the purchase goes through. The balance drops to $221.00, the detail
        // screen gets ticket JSON with the numbers 12345, and the selection resets to 0/5.
        pick(screen, 5);
        screen.findViewById(R.id.btn_buy).performClick();
        waitFor("the purchase", () -> screen.balanceText.getText().toString().equals("$221.00"));
        Intent detail = shadowOf(screen).getNextStartedActivity();
        assertEquals(Mega5dTicketDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("12345", new JSONObject(detail.getStringExtra("ticket_data")).getString("numbers"));
        assertEquals("0/5 Selected", screen.selectionText.getText().toString());
        assertEquals(1, server.state.tickets.size());

        // After destroy the test waits for the screen's request queue to stop, so no request
        // thread outlives the test.
        controller.pause().stop().destroy();
        waitForStopped(screen.requestQueue);
    }

    @Test
    public void tappingTheSelectedSlotAgainEmptiesIt() {
        signIn(server(), 1);
        Mega5dBuyTicketActivity screen = Robolectric.buildActivity(Mega5dBuyTicketActivity.class).setup().get();
        pick(screen, 7, 8);
        // Tapping a filled slot first selects it, and tapping it again empties it while the other
        // slot keeps its digit.
        screen.pickTexts[0].performClick();
        assertEquals(0, screen.selectedIndex);
        screen.pickTexts[0].performClick();
        assertEquals("", screen.selectedNumbers[0]);
        assertEquals("8", screen.selectedNumbers[1]);
    }

    @Test
    public void secondsBetweenReadsEachFormatItAccepts() {
        // Returns the later time minus the earlier in whole seconds. Offsets and Z times both
        // parse, and fractions truncate, so 30 minus 0.123456 gives 29. A space-separated form
        // also parses, while a negative gap, unparsable text or blank input gives 0.
        assertEquals(30, Mega5dBuyTicketActivity.secondsBetween("2026-12-16T12:00:30+06:00", "2026-12-16T12:00:00+06:00"));
        assertEquals(29, Mega5dBuyTicketActivity.secondsBetween("2026-12-16T20:00:00.000000Z", "2026-12-16T19:59:30.123456Z"));
        assertEquals(90, Mega5dBuyTicketActivity.secondsBetween("2026-12-16 12:01:30", "2026-12-16 12:00:00"));
        assertEquals(0, Mega5dBuyTicketActivity.secondsBetween("2026-12-16 12:00:00", "2026-12-16 12:01:30"));
        assertEquals(0, Mega5dBuyTicketActivity.secondsBetween("tomorrow", "today"));
        assertEquals(0, Mega5dBuyTicketActivity.secondsBetween(" ", "2026-12-16 12:00:00"));
    }

    @Test
    public void unreadBadgeCapsAt99AndHidesAtZero() {
        signIn(server(), 1);
        Mega5dBuyTicketActivity screen = Robolectric.buildActivity(Mega5dBuyTicketActivity.class).setup().get();
        TextView badge = screen.findViewById(R.id.notification_badge);
        // 150 unread shows as 99+ and 0 hides the badge; updating the badge opens no screen.
        screen.apiClient.setUnreadCount(150);
        screen.updateUnreadBadge();
        assertEquals("99+", badge.getText().toString());
        screen.apiClient.setUnreadCount(0);
        screen.updateUnreadBadge();
        assertEquals(View.GONE, badge.getVisibility());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
