/*
 * Scans Mega5D ticket QR codes with a barcode view, after checking sign-in and camera permission.
 * Decoded results go to scanCallback. openTicketDetail hands the ticket JSON to
 * Mega5dTicketDetailActivity, and openVerificationUrl opens a URL in an external viewer, falling
 * back to the detail screen or an error dialog. Scanning resumes in onResume and pauses in onPause
 * and onDestroy. Without a token, the screen sends the user to LoginActivity and finishes.
 */
package com.solvavo.solvavo.screens;



import api.ApiClient;

import scanning.ScanResultListener;

import screenhelpers.ScannerClickListener;
import screenhelpers.ScanDialogListener;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.solvavo.solvavo.auth.LoginActivity;



import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import base.BaseActivity;

import org.json.JSONObject;

public class Mega5dQrScannerActivity extends BaseActivity {

    public ApiClient session;
    public DecoratedBarcodeView barcodeScannerView;
    public TextView statusLabel;
    public ProgressBar progressBar;
    public ImageView previewImage;
    public FrameLayout firstButtonContainer;
    public FrameLayout secondButtonContainer;
    public boolean verifying = false;
    public boolean cameraStarted = false;
    public RequestQueue requestQueue;

    public final ScanResultListener scanCallback = new ScanResultListener(4, this);

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131558443);

        session = new ApiClient(this);
        // Without a token, setup stops here: ensureSignedIn has already called finish, and the
        // queue and views stay unassigned.
        if (!ensureSignedIn()) return;
        requestQueue = com.android.volley.toolbox.Volley.newRequestQueue(this, new com.android.volley.toolbox.InterceptingHurlStack(this));

        barcodeScannerView = findViewById(2131361945);
        firstButtonContainer = findViewById(2131361973);
        secondButtonContainer = findViewById(2131362048);
        previewImage = findViewById(2131362488);
        statusLabel = findViewById(2131363182);
        progressBar = findViewById(2131362828);

        barcodeScannerView.setStatusText("");

        firstButtonContainer.setOnClickListener(new ScannerClickListener(this, 0));
        secondButtonContainer.setOnClickListener(new ScannerClickListener(this, 1));

        // With camera access already granted, continuous decoding starts at once. Otherwise
        // permission is requested, and onRequestPermissionsResult makes the same two calls if it
        // is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            barcodeScannerView.decodeContinuous(scanCallback);
            barcodeScannerView.resume();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 2026);
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 2026) {
            // An empty grantResults, as when the request is interrupted, counts as a denial and
            // closes the screen.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                barcodeScannerView.decodeContinuous(scanCallback);
                barcodeScannerView.resume();
            } else {
                Toast.makeText(this, "Camera permission is required to scan ticket QR codes", Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    /**
     * Treats a null session, a null token or a whitespace-only token as signed out. It then opens
     * LoginActivity with CLEAR_TOP and NEW_TASK, finishes this screen, and returns false so the
     * caller stops.
     */
    public final boolean ensureSignedIn() {
        String token = (session != null) ? session.getAuthToken() : null;
        if (token != null && !token.trim().isEmpty()) return true;

        Toast.makeText(this, "Sign in required to verify tickets.", Toast.LENGTH_LONG).show();
        android.content.Intent intent = new android.content.Intent(this, LoginActivity.class);
        intent.addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP | android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
        return false;
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (!ensureSignedIn()) return;

        // Permission is checked again on each resume; without it the scanner is not resumed.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            barcodeScannerView.resume();
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        barcodeScannerView.pause();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // The queue is null when onCreate stopped at the sign-in check.
        if (requestQueue != null) {
            requestQueue.stop();
        }
        try {
            barcodeScannerView.pause();
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns early once the activity is finishing or destroyed, so no dialog is shown on a window
     * that is going away. The dialog cannot be cancelled, so the user must choose Scan Again or
     * Cancel.
     */
    public final void showErrorDialog(String title, String message) {
        if (isFinishing() || isDestroyed()) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("Scan Again", new ScanDialogListener(this, 2));
        builder.setNegativeButton("Cancel", new ScanDialogListener(this, 3));
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * ticketObj must be non-null; it is passed as a string extra. Finishing means back from the
     * detail screen skips the scanner.
     */
    public final void openTicketDetail(JSONObject ticketObj) {
        Toast.makeText(this, "Ticket Verified Successfully", Toast.LENGTH_SHORT).show();
        android.content.Intent intent = new android.content.Intent(Mega5dQrScannerActivity.this, com.solvavo.solvavo.screens.Mega5dTicketDetailActivity.class);
        intent.putExtra("ticket_data", ticketObj.toString());
        startActivity(intent);
        finish();
    }

    public final void openVerificationUrl(JSONObject ticketObj, String url) {
        Toast.makeText(this, "Ticket Verified Successfully", Toast.LENGTH_SHORT).show();
        try {
            // Any failure while building or starting the intent, such as no app able to open the
            // URL, drops to the catch block. There, a ticket opens in the detail screen, and
            // otherwise an error dialog offers a rescan.
            android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(url));
            intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        } catch (Exception e) {
            android.util.Log.e("Mega5dQrScannerActivity", "Failed to launch browser intent for verification URL", e);
            if (ticketObj != null) {
                openTicketDetail(ticketObj);
            } else {
                showErrorDialog("Error", "Could not open verification page.");
            }
        }
    }
}
