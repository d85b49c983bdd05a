/*
 * Wraps Volley's HurlStack so every request is sent with an Accept: application/json header and
 * its response is checked before it is returned. A 401 on a URL that lacks the login, register and
 * validate-session substrings starts a session-expired flow at most once until resetRedirectState
 * clears the static flag that all instances share. A 403 body is buffered into bytes if needed and
 * searched for marker strings that trigger a withdrawal dialog or an account-frozen dialog. All UI
 * work is posted to the main looper. Each UI handler looks up the current activity through
 * ActivityHolder and falls back to the constructor's context if that context is an Activity.
 */
package com.android.volley.toolbox;

import common.ActivityHolder;
import common.NoticeDialog;
import api.ApiClient;

import helper.WithdrawalDialogHelper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.solvavo.solvavo.MainActivity;
import com.solvavo.solvavo.R;
import com.solvavo.solvavo.auth.LoginActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A centralized HurlStack that intercepts HTTP responses.
 * <p>
 * Handles:
 * - 401 Unauthorized: Session expired — wipe session, redirect to LoginActivity
 * - 403 WINNER_WITHDRAWAL_REQUIRED: Winner must withdraw — show withdrawal dialog
 * - 403 ACCOUNT_FROZEN: show account frozen dialog
 */
public class InterceptingHurlStack extends HurlStack {
    private static final String TAG = "Interceptor";
    /**
     * Kept exactly as passed so it can stand in for the current activity when ActivityHolder has
     * none.
     */
    private final Context originalContext;
    /**
     * The application context, used to clear the session and to launch LoginActivity when no
     * usable activity exists.
     */
    private final Context context;

    /**
     * Static, so one flag covers every instance; it is read and set only under the class monitor,
     * which resetRedirectState also holds because it is a static synchronized method.
     */
    private static boolean isRedirecting = false;

    public InterceptingHurlStack(Context context) {
        super();
        this.originalContext = context;
        this.context = context.getApplicationContext();
    }

    @Override
    public HttpResponse executeRequest(Request<?> request, Map<String, String> additionalHeaders) throws IOException, AuthFailureError {
        Log.e("Volley", "executeRequest started for: " + request.getUrl());
        // Copies the caller's map so it is not modified, and any caller-supplied Accept value is
        // replaced.
        Map<String, String> headers = new HashMap<>(additionalHeaders);
        headers.put("Accept", "application/json");

        HttpResponse response = null;

        try {
            response = super.executeRequest(request, headers);
        } catch (IOException | AuthFailureError e) {
            Log.e("Volley", "executeRequest threw exception for: " + request.getUrl(), e);
            // Failures are only logged and rethrown unchanged, so no interception runs without a
            // response.
            throw e;
        }

        int statusCode = response.getStatusCode();
        Log.e("Volley", "executeRequest returned status: " + statusCode + " for: " + request.getUrl());

        // ──────────────────────────────────────────
        // 401: Session Expired — auto-logout everywhere
        // ──────────────────────────────────────────
        if (statusCode == 401) {
            String url = request.getUrl();
            // A null URL is still treated as a session expiry; a 401 from any URL containing
            // "/login", "/register" or "/validate-session" passes through with no logout.
            if (url == null || (!url.contains("/login") && !url.contains("/register") && !url.contains("/validate-session"))) {
                synchronized (InterceptingHurlStack.class) {
                    // The check and set happen under one lock, so concurrent 401s from several
                    // dispatcher threads post only one dialog.
                    if (!isRedirecting) {
                        isRedirecting = true;
                        Log.d(TAG, "401 received - Killing Session and redirecting to Login");
                        new Handler(Looper.getMainLooper()).post(() -> showSessionExpiredDialog());
                    }
                }
            }
        }
        // ──────────────────────────────────────────
        // 403: Status-based access control
        // ──────────────────────────────────────────
        else if (statusCode == 403) {
            // If the body is exposed only as a stream, it is read fully here; the response is
            // rebuilt from those bytes because the stream is consumed and then closed by
            // try-with-resources.
            byte[] content = response.getContentBytes();
            if (content == null && response.getContent() != null) {
                try (InputStream in = response.getContent()) {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    int len;
                    while ((len = in.read(buffer)) > -1) {
                        bos.write(buffer, 0, len);
                    }
                    bos.flush();
                    content = bos.toByteArray();
                    response = new HttpResponse(response.getStatusCode(), response.getHeaders(), content);
                } catch (Exception e) {
                    // On failure, content stays null and both marker checks below are skipped.
                    Log.e("Volley", "Error buffering 403 content", e);
                }
            }

            if (content != null) {
                // The body is decoded as UTF-8 and matched by substring, not parsed. A marker
                // anywhere in the body matches, and a body holding both markers only gets the
                // withdrawal handling.
                String errorBody = new String(content, StandardCharsets.UTF_8);

                if (errorBody.contains("WINNER_WITHDRAWAL_REQUIRED")) {
                    String reqUrl = request.getUrl();
                    // Requests whose URL contains "upload-photo" get no withdrawal dialog.
                    if (reqUrl == null || !reqUrl.contains("upload-photo")) {
                        Log.w(TAG, "403 WINNER_WITHDRAWAL_REQUIRED intercepted: " + errorBody);
                        new Handler(Looper.getMainLooper()).post(() -> markWinnerWithdrawalRequired(errorBody));
                    }

                } else if (errorBody.contains("ACCOUNT_FROZEN")) {
                    Log.w(TAG, "403 ACCOUNT_FROZEN intercepted: " + errorBody);

                    new Handler(Looper.getMainLooper()).post(() -> showAccountFrozenDialog());
                }
            }
        }

        // The response is always returned, so interception only adds side effects and never
        // changes the status the caller sees.
        return response;
    }

    /**
     * Resets the redirect state so the next 401 is handled again.
     */
    public static synchronized void resetRedirectState() {
        // Until this runs, every later qualifying 401 is ignored; nothing else in this class
        // clears the flag.
        isRedirecting = false;
        Log.d(TAG, "Redirect state reset to false");
    }

    private void showSessionExpiredDialog() {
        // Runs on the main thread. The session is cleared before any UI work, so it is wiped even
        // when no activity can show the dialog.
        Activity currentAct = ActivityHolder.currentActivity.get();
        if (currentAct == null && originalContext instanceof Activity) {
            currentAct = (Activity) originalContext;
        }

        // Full session wipe
        new ApiClient(context).clearSession();

        if (currentAct != null && !currentAct.isFinishing() && !currentAct.isDestroyed()) {
            final Activity act = currentAct;
            NoticeDialog dialog = new NoticeDialog(currentAct);
            dialog.show();
            dialog.setTitleAndMessage("Notice", "Your session has expired. Please sign in again.");

            View btn2 = dialog.findViewById(R.id.btnNotice2);
            // Hides the second button so the only way out is the button that leads to login.
            if (btn2 != null) btn2.setVisibility(View.GONE);

            TextView btn1 = dialog.findViewById(R.id.btnNotice1);
            if (btn1 != null) {
                // A final copy of the activity is captured because currentAct is reassigned above,
                // and lambdas need an effectively final variable.
                btn1.setOnClickListener(v -> dismissAndOpenLogin(dialog, act, v));
            }
        } else {
            Intent intent = new Intent(context, LoginActivity.class);
            // NEW_TASK is required when starting an activity from the application context;
            // CLEAR_TASK removes the existing back stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Handler for WINNER_WITHDRAWAL_REQUIRED logic.
     * Sets restriction and shows the withdrawal dialog.
     */
    private void markWinnerWithdrawalRequired(String errorBody) {
        // Does nothing, not even setting the lock flag, when there is no usable activity.
        Activity currentAct = ActivityHolder.currentActivity.get();
        if (currentAct == null && originalContext instanceof Activity) {
            currentAct = (Activity) originalContext;
        }

        if (currentAct != null && !currentAct.isFinishing() && !currentAct.isDestroyed()) {
            String outstandingAmount = "";
            try {
                JSONObject json = new JSONObject(errorBody);
                // Prefers winner_outstanding_amount, then outstanding_amount, then "". For
                // example, {"outstanding_amount":"12.50"} yields "12.50".
                outstandingAmount = json.optString("winner_outstanding_amount",
                        json.optString("outstanding_amount", ""));

                ApiClient sessionManager = new ApiClient(currentAct);
                // Written only after the body parses as JSON. If parsing throws, the lock flag is
                // not set, but the dialog is still shown with an empty amount.
                sessionManager.editor.putBoolean("winner_withdrawal_locked", true).apply();


                if (!outstandingAmount.isEmpty()) {
                    sessionManager.setWinnerOutstandingAmount(outstandingAmount);
                }
            } catch (Exception e) {
                // Ignore parse errors — still show the dialog
            }

            // Show the withdrawal dialog
            final Activity act = currentAct;
            // The callback handed to the helper reopens the withdrawal screen only when the
            // activity is a MainActivity.
            WithdrawalDialogHelper.showWinnerWithdrawalDialog(currentAct, outstandingAmount, () -> refreshMainActivity(act));
        }
    }

    /**
     * Shows a dialog for ACCOUNT_FROZEN error.
     * User can log in and view their account, but actions are disabled.
     */
    private void showAccountFrozenDialog() {
        Activity currentAct = ActivityHolder.currentActivity.get();
        if (currentAct == null && originalContext instanceof Activity) {
            currentAct = (Activity) originalContext;
        }

        // A missing, finishing or destroyed activity means the frozen notice is skipped entirely;
        // no state is changed.
        if (currentAct == null || currentAct.isFinishing() || currentAct.isDestroyed()) {
            return;
        }

        try {
            NoticeDialog dialog = new NoticeDialog(currentAct);
            dialog.show();
            dialog.setTitleAndMessage("🔒 Account Frozen",
                    "Your account is currently frozen.\nYou can log in and view your account, but account activities are temporarily disabled.\n\nPlease contact support for assistance.");

            View btn2 = dialog.findViewById(R.id.btnNotice2);
            if (btn2 != null) btn2.setVisibility(View.GONE);

            // Closing the dialog only dismisses it; unlike the 401 flow, no session is cleared and
            // no login is started.
            dialog.okButton.setOnClickListener(v -> dialog.dismiss());
        } catch (Exception e) {
            // Any failure while building the dialog is logged and swallowed so it cannot crash the
            // posted task.
            Log.e("Helper", "Failed to show Account Frozen dialog: " + e.getMessage());
        }
    }

    /**
     * Starts login in a cleared task, then finishes the activity that showed the notice.
     */
    private static void dismissAndOpenLogin(NoticeDialog dialog, Activity act, View v) {
        dialog.dismiss();
        Intent intent = new Intent(act, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        act.startActivity(intent);
        act.finish();
    }

    private static void refreshMainActivity(Activity act) {
        if (act instanceof MainActivity) {
            ((MainActivity) act).openWithdrawal();
        }
    }
}
