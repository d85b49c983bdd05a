/*
 * Tests the QR scanner screen by handing ZXing results straight to its scanCallback instead of
 * using the camera. scanner grants the CAMERA permission before building the activity and keeps
 * the controller in a static field for later teardown. The tests cover opening without a session,
 * which leads to sign-in; a pending ticket's code, which opens its detail; a won ticket's code,
 * which opens its claim URL; an unknown code, which shows an error dialog; and the detail screen's
 * fields.
 */
package com.solvavo.solvavo.screens;

import static com.solvavo.solvavo.AppTestSupport.server;
import static com.solvavo.solvavo.AppTestSupport.signIn;
import static com.solvavo.solvavo.AppTestSupport.waitFor;
import static com.solvavo.solvavo.AppTestSupport.waitForStopped;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.solvavo.solvavo.R;
import com.solvavo.solvavo.auth.LoginActivity;

import java.time.Instant;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.State;
import stubserver.StubServer;

/** The QR scanner, with scans handed to its callback as the camera would. */
@RunWith(RobolectricTestRunner.class)
public class Mega5dQrScannerActivityTest {

    /**
     * Overwritten by each scanner call, so it ends up holding only the last scanner opened.
     */
    private static ActivityController<Mega5dQrScannerActivity> controller;

    private static Mega5dQrScannerActivity scanner() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        controller = Robolectric.buildActivity(Mega5dQrScannerActivity.class).setup();
        return controller.get();
    }

    private static void scan(Mega5dQrScannerActivity screen, String text) {
        // The Result has no raw bytes or result points and the BarcodeResult has no source image;
        // only the text and the QR format are set.
        screen.scanCallback.barcodeResult(new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null));
    }

    @Test
    public void withoutASessionSignInOpens() {
        // A server with no user signed in, so the screen finds no session.
        server();
        Mega5dQrScannerActivity screen = scanner();
        assertEquals("Sign in required to verify tickets.", ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void scannedTicketOpensItsDetailOrVerificationPage() throws Exception {
        StubServer server = server();
        State.User user = signIn(server, 1);
        // addTicket returns the ticket as JSON, including the qr_code string the scan uses.
        JSONObject pending = server.state.addTicket(user, "24680", "pending", Instant.now());
        JSONObject won = server.state.addTicket(user, "13579", "won", Instant.now());

        Mega5dQrScannerActivity first = scanner();
        scan(first, pending.getString("qr_code"));
        waitFor("the detail", first::isFinishing);
        Intent detail = shadowOf(first).getNextStartedActivity();
        assertEquals(Mega5dTicketDetailActivity.class.getName(), detail.getComponent().getClassName());
        // A pending ticket opens Mega5dTicketDetailActivity with the ticket's JSON in the
        // ticket_data extra.
        assertEquals("24680", new JSONObject(detail.getStringExtra("ticket_data")).getString("numbers"));

        Mega5dQrScannerActivity second = scanner();
        scan(second, won.getString("qr_code"));
        waitFor("the verification page", second::isFinishing);
        Intent page = shadowOf(second).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // A won ticket instead opens an ACTION_VIEW intent whose URL ends in
        // /api/mega5d/tickets/<id>/claim.
        assertTrue(page.getDataString().endsWith("/api/mega5d/tickets/" + won.getInt("id") + "/claim"));

        // controller now refers to the second scanner only, so that is the one torn down here.
        controller.pause().stop().destroy();
        waitForStopped(second.requestQueue);
    }

    @Test
    public void unknownCodeShowsTheErrorAndScanAgainScansOn() {
        signIn(server(), 1);
        Mega5dQrScannerActivity screen = scanner();
        scan(screen, "not-a-ticket");
        waitFor("the dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("This ticket could not be verified.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // verifying stays true while the error dialog shows and drops back to false once Scan
        // Again is tapped and the looper has run.
        assertTrue(screen.verifying);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.verifying);
        assertFalse(screen.isFinishing());
    }

    @Test
    public void detailShowsTheTicketsFields() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Mega5dTicketDetailActivity.class)
                .putExtra("ticket_data", "{\"ticket_number\":\"T-000007\",\"numbers\":\"55555\",\"status\":\"pending\"}");
        Mega5dTicketDetailActivity detail = Robolectric.buildActivity(Mega5dTicketDetailActivity.class, intent).setup().get();
        // The title is "Ticket " plus ticket_number, and each JSON field is listed as "key:
        // value".
        assertEquals("Ticket T-000007", ((TextView) detail.findViewById(R.id.detail_title)).getText().toString());
        String fields = ((TextView) detail.findViewById(R.id.detail_fields)).getText().toString();
        assertTrue(fields, fields.contains("numbers: 55555") && fields.contains("status: pending"));
    }
}
