/*
 * Robolectric tests that sign a user in on the stub server, change that user's server-side state
 * and launch MainActivity. They then check the dialog that its user-info call leads to.
 * waitForDialog idles the main looper until Robolectric's latest dialog is showing. Each test then
 * checks the dialog's texts, the session stored on the device as read by a fresh ApiClient, and
 * what the dialog's button does.
 */
package com.android.volley.toolbox;

import static com.solvavo.solvavo.AppTestSupport.server;
import static com.solvavo.solvavo.AppTestSupport.signIn;
import static com.solvavo.solvavo.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.solvavo.solvavo.MainActivity;
import com.solvavo.solvavo.R;
import com.solvavo.solvavo.auth.LoginActivity;

import api.ApiClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.State;
import stubserver.StubServer;

/** The HTTP stack's answers to 401 and 403, as MainActivity's user-info call meets them. */
@RunWith(RobolectricTestRunner.class)
public class InterceptingHurlStackTest {

    private static Dialog waitForDialog() {
        // waitFor idles the main looper between checks, so the network reply can reach the
        // activity and open the dialog; a dialog that never shows fails the test at waitFor's time
        // limit.
        waitFor("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void expiredSessionIsClearedAndTheNoticeLeadsToSignIn() {
        StubServer server = server();
        State.User user = signIn(server, 1);
        // Revoking the user's tokens makes the server refuse the one stored by signIn, so the
        // user-info call meets the expired-session answer.
        server.state.revokeTokens(user);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        Dialog dialog = waitForDialog();
        assertEquals("Notice", text(dialog, R.id.noticeTitle));
        assertEquals("Your session has expired. Please sign in again.", text(dialog, R.id.noticeMessage));
        // The expired-session notice offers one button only; the second is hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.btnNotice2).getVisibility());
        // A new ApiClient reads the stored session, which shows it was cleared by the time the
        // dialog is showing.
        assertFalse(new ApiClient(activity).isLoggedIn());

        dialog.findViewById(R.id.btnNotice1).performClick();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void winnerWithdrawalLocksAndOpensTheWithdrawSection() {
        StubServer server = server();
        // A pending winner amount on the server makes the app lock withdrawals and store that same
        // amount string.
        signIn(server, 1).winnerOutstandingAmount = "12.50";
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        AlertDialog dialog = (AlertDialog) waitForDialog();
        ApiClient session = new ApiClient(activity);
        assertTrue(session.isWinnerWithdrawalLocked());
        assertEquals("12.50", session.getWinnerOutstandingAmount());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the button click posted to the main looper before the section and
        // its text are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.SECTION_WITHDRAW, activity.currentSection);
        assertEquals("Winnings to withdraw: $12.50",
                ((TextView) activity.findViewById(R.id.withdrawAmount)).getText().toString());
    }

    @Test
    public void frozenAccountShowsTheNoticeAndKeepsTheSession() {
        StubServer server = server();
        // A frozen account only brings a notice: its button closes the dialog, the session is kept
        // and withdrawals stay unlocked.
        signIn(server, 1).frozen = true;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        Dialog dialog = waitForDialog();
        assertEquals("🔒 Account Frozen", text(dialog, R.id.noticeTitle));
        dialog.findViewById(R.id.btnNotice1).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(new ApiClient(activity).isLoggedIn());
        assertFalse(new ApiClient(activity).isWinnerWithdrawalLocked());
    }
}
