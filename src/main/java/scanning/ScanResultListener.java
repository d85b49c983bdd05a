/*
 * Verifies a scanned QR code with the server. The first readable scan pauses the camera, shows
 * progress and posts its text as "code" to mega5d/tickets/verify. The reply or error then opens
 * the verification page or the ticket detail, or shows the error dialog. The screen's verifying
 * flag is checked first and set here, so later scans are dropped while it is set; nothing in this
 * class clears it.
 */
package scanning;

import android.view.View;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.solvavo.solvavo.screens.Mega5dQrScannerActivity;

import handlers.AuthorizedRequest;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Scans of the QR scanner (selector 4): one code at a time is verified with the server; a valid
 * ticket opens its verification page when it has one, else its detail; anything else shows the
 * error dialog.
 */
public final class ScanResultListener implements BarcodeCallback {
    private final Mega5dQrScannerActivity screen;

    public ScanResultListener(int selector, Mega5dQrScannerActivity screen) {
        this.screen = screen;
    }

    @Override
    public void barcodeResult(BarcodeResult result) {
        // Drops scans while a verification is running, and scans that carry no text.
        if (screen.verifying || result == null || result.getText() == null) {
            return;
        }
        screen.verifying = true;
        screen.barcodeScannerView.pause();
        screen.progressBar.setVisibility(View.VISIBLE);
        screen.statusLabel.setText("Verifying ticket...");
        JSONObject body = new JSONObject();
        try {
            body.put("code", result.getText());
        } catch (JSONException e) {
            // A put with a literal key is not expected to fail, so the checked exception is
            // rethrown unchecked rather than sending an empty body.
            throw new IllegalStateException(e);
        }
        screen.requestQueue.add(new AuthorizedRequest(screen, Request.Method.POST,
                screen.session.buildUrl("mega5d/tickets/verify"), body, this::verified, this::failed));
    }

    private void verified(JSONObject response) {
        screen.progressBar.setVisibility(View.GONE);
        JSONObject ticket = response.optJSONObject("ticket");
        String url = response.optString("verification_url", "");
        // When "valid" is absent, it defaults to whether a ticket object came back. Example:
        // {ticket:{…}} with no "valid" goes on, while {valid:true} with no ticket shows the error
        // dialog.
        if (!response.optBoolean("valid", ticket != null) || ticket == null) {
            screen.showErrorDialog("Invalid ticket", response.optString("message", "This ticket could not be verified."));
        } else if (url.startsWith("http://") || url.startsWith("https://")) {
            screen.openVerificationUrl(ticket, url);
        } else {
            screen.openTicketDetail(ticket);
        }
    }

    private void failed(VolleyError error) {
        screen.progressBar.setVisibility(View.GONE);
        String message = "This ticket could not be verified.";
        // The error body is read as UTF-8 JSON for its message. With no network response, or a
        // body with no data, the generic text stays.
        if (error.networkResponse != null && error.networkResponse.data != null) {
            try {
                message = new JSONObject(new String(error.networkResponse.data, StandardCharsets.UTF_8))
                        .optString("message", message);
            } catch (JSONException ignored) {
                // Not JSON: the generic message stays.
            }
        }
        screen.showErrorDialog("Invalid ticket", message);
    }
}
