/*
 * Handles the three call-notification button actions: speaker toggle, accept and decline. A
 * speaker toggle flips audio on the CallManager singleton and sends CallRingtoneService the
 * ongoing-call action again so the notification is redrawn. Accept cancels notification 101, stops
 * if the caller id equals the logged-in user id, writes several trace logs, then opens
 * IncomingCallActivity with the call extras and auto_accept set. Decline ends the call, stops the
 * ringtone service, resets call state and cancels the notification. It then posts a hangup signal
 * to the server when a target and base URL are known, and finally broadcasts ACTION_HANGUP inside
 * the app's own package.
 */
package com.solvavo.solvavo.notification;

import androidx.core.app.NotificationManagerCompat;

import common.CallUtils;

import api.ApiClient;

import calls.AuthenticatedJsonRequest;
import callsupport.CallStateReset;

import voip.CallManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.InterceptingHurlStack;
import com.android.volley.toolbox.Volley;
import com.solvavo.solvavo.IncomingCallActivity;

import org.json.JSONObject;

public class CallNotificationReceiver extends BroadcastReceiver {
    private static final String TAG = "CallNotificationReceiver";
    /**
     * Fallback when the target_user_id extra is missing; a target of 0 skips the hangup request on
     * decline and can never match the self-call check, which also needs a positive id.
     */
    public static final int DEFAULT_USER_ID = 0;

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d(TAG, "onReceive action: " + action);

        // This branch returns early, so it never reads the call extras below and leaves
        // notification 101 in place.
        if ("com.solvavo.solvavo.ACTION_TOGGLE_SPEAKER".equals(action)) {
            CallManager cm = CallManager.getInstance();
            // With no active audio controller the toggle is skipped, but the notification refresh
            // still runs.
            if (cm.audioController != null) {
                cm.audioController.toggleSpeaker();
            }
            
            // Refresh the ongoing notification through CallRingtoneService
            Intent serviceIntent = new Intent(context, CallRingtoneService.class);
            serviceIntent.setAction("com.solvavo.solvavo.ACTION_START_ONGOING"); // Re-trigger ongoing logic
            // Only the id, name and base URL are passed on; other extras on the incoming intent
            // are not copied to the service.
            serviceIntent.putExtra("target_user_id", intent.getIntExtra("target_user_id", DEFAULT_USER_ID));
            serviceIntent.putExtra("target_user_name", intent.getStringExtra("target_user_name"));
            serviceIntent.putExtra("api_url_base", intent.getStringExtra("api_url_base"));
            try {
                // startService can throw, for example when background service starts are
                // restricted, so a failure is only logged and the broadcast still completes.
                context.startService(serviceIntent);
            } catch (Exception e) {
                Log.e(TAG, "Error starting service for speaker toggle update: " + e.getMessage(), e);
            }
            return;
        }

        // Missing string extras come back as null and are passed through unchanged to the activity
        // intent.
        int targetUserId = intent.getIntExtra("target_user_id", DEFAULT_USER_ID);
        String targetUserName = intent.getStringExtra("target_user_name");
        String callerRole = intent.getStringExtra("caller_role");
        String offerPayload = intent.getStringExtra("offer_payload");
        String apiUrlBase = intent.getStringExtra("api_url_base");
        String callId = intent.getStringExtra("call_id");
        String chatRoomId = intent.getStringExtra("chat_room_id");
        String targetUserProfile = intent.getStringExtra("target_user_profile");
        String targetUserPhone = intent.getStringExtra("target_user_phone");

        if ("com.solvavo.solvavo.ACTION_ACCEPT".equals(action)) {
            Log.d(TAG, "NOTIFICATION_CALL_ACCEPTED");
            System.out.println("NOTIFICATION_CALL_ACCEPTED");
            
            // The null tag and id 101 must match how the call notification was posted, or the
            // notification stays visible.
            NotificationManagerCompat.from(context).cancel(null, 101);
            
            ApiClient client = new ApiClient(context);
            // The local user id is compared with the caller id to catch calls this same account
            // placed.
            int userId = client.getUserId();
            String callerId = String.valueOf(targetUserId);
            String currentUserId = String.valueOf(userId);
            
            // A call placed by this same user must not open the incoming UI
            if (targetUserId == userId && targetUserId > 0) {
                Log.w(TAG, "[USER_INCOMING_UI]\n" +
                        "source=CallNotificationReceiver\n" +
                        "callId=" + callId + "\n" +
                        "callerId=" + callerId + "\n" +
                        "calleeId=" + currentUserId + "\n" +
                        "localUserId=" + userId + "\n" +
                        "direction=OUTGOING\n" +
                        "action=BLOCK\n" +
                        "reason=Self-originated call");
                return;
            }
            
            Log.i(TAG, "[USER_INCOMING_UI]\n" +
                    "source=CallNotificationReceiver\n" +
                    "callId=" + callId + "\n" +
                    "callerId=" + callerId + "\n" +
                    "calleeId=" + currentUserId + "\n" +
                    "localUserId=" + userId + "\n" +
                    "direction=INCOMING\n" +
                    "action=LAUNCH\n" +
                    "reason=User accepted notification");

            Log.i(TAG, "[INCOMING_UI_LAUNCH_TRACE]\n" +
                    "source=CallNotificationReceiver\n" +
                    "callId=" + callId + "\n" +
                    "signalType=notification_accept\n" +
                    "localUserId=" + userId + "\n" +
                    "callerId=" + callerId + "\n" +
                    "calleeId=" + currentUserId + "\n" +
                    "direction=INCOMING\n" +
                    "currentCallState=" + CallUtils.stateName(CallManager.getInstance().callState) + "\n" +
                    "isIncoming=true\n" +
                    "reason=User accepted notification");

            Log.i("USER_INCOMING_LAUNCH",
                    "[USER_INCOMING_LAUNCH]\n" +
                            "SOURCE=CallNotificationReceiver.onReceive_ACTION_ACCEPT\n" +
                            "callId=" + callId + "\n" +
                            "fromUserId=" + targetUserId + "\n" +
                            "toUserId=" + userId + "\n" +
                            "localUserId=" + userId + "\n" +
                            "type=notification_accept\n" +
                            "direction=INCOMING"
            );
            // The RuntimeException is only created, not thrown, so the log records the stack that
            // led to this launch.
            Log.e("USER_INCOMING_LAUNCH", "SOURCE_STACK", new RuntimeException("INCOMING_UI_LAUNCH"));

            Log.e("INCOMING_UI_TRACE", "IncomingCallActivity launch source=CallNotificationReceiver",
                    new RuntimeException("INCOMING_UI_LAUNCH_STACK"));

            StringBuilder traceBuilder = new StringBuilder();
            traceBuilder.append("[INCOMING_UI_TRACE]\n");
            traceBuilder.append("STEP=LAUNCH_ATTEMPT\n");
            traceBuilder.append("source=CallNotificationReceiver\n");
            traceBuilder.append("method=onReceive_ACTION_ACCEPT\n");
            traceBuilder.append("callId=").append(callId).append("\n");
            traceBuilder.append("callerId=").append(callerId).append("\n");
            traceBuilder.append("calleeId=").append(currentUserId).append("\n");
            traceBuilder.append("localUserId=").append(userId).append("\n");
            traceBuilder.append("direction=INCOMING\n");
            traceBuilder.append("isIncoming=true\n");
            // The call state is read when this line runs, so it shows the state before the
            // activity starts.
            traceBuilder.append("currentCallState=").append(CallUtils.stateName(CallManager.getInstance().callState));
            Log.i(TAG, traceBuilder.toString());

            // When user taps "Accept Call" button
            Intent activityIntent = new Intent(context, IncomingCallActivity.class);
            activityIntent.putExtra("is_incoming", true);
            activityIntent.putExtra("target_user_id", targetUserId);
            activityIntent.putExtra("target_user_name", targetUserName);
            activityIntent.putExtra("target_user_profile", targetUserProfile);
            activityIntent.putExtra("caller_role", callerRole);
            activityIntent.putExtra("offer_payload", offerPayload);
            activityIntent.putExtra("api_url_base", apiUrlBase);
            activityIntent.putExtra("call_id", callId);
            activityIntent.putExtra("chat_room_id", chatRoomId);
            activityIntent.putExtra("target_user_phone", targetUserPhone);
            // auto_accept tells the activity that the user has already accepted from the
            // notification.
            activityIntent.putExtra("auto_accept", true);
            // NEW_TASK is required because a receiver's context is not an activity. SINGLE_TOP
            // with CLEAR_TOP reuses an existing IncomingCallActivity instead of stacking a second
            // one.
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            
            context.startActivity(activityIntent);

        } else if ("com.solvavo.solvavo.ACTION_DECLINE".equals(action)) {
            // End the call, stop the ringtone service and clear the notification
            CallManager.getInstance().endCall();

            // stopService matches by component, so this stops the ringtone service whatever action
            // started it.
            Intent serviceIntent = new Intent(context, CallRingtoneService.class);
            context.stopService(serviceIntent);

            CallStateReset.reset(context);

            // Cancelled after the state reset, so the notification is gone even if the hangup
            // request below is skipped.
            NotificationManagerCompat.from(context).cancel(null, 101);

            // The hangup is only sent when both a real target id and a non-empty base URL came
            // with the intent; otherwise the other side gets no signal from here.
            if (targetUserId != DEFAULT_USER_ID && apiUrlBase != null && !apiUrlBase.isEmpty()) {
                String baseUrl = apiUrlBase;
                // Strip trailing slashes before appending the signal path
                while (baseUrl.endsWith("/")) {
                    baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
                }
                String signalUrl = baseUrl + "/call/signal";
                JSONObject bodyParams = new JSONObject();
                try {
                    bodyParams.put("to_user_id", targetUserId);
                    bodyParams.put("type", "hangup");
                    JSONObject payloadObj = new JSONObject();
                    // The payload is sent as the string "{}" rather than as a nested JSON object.
                    bodyParams.put("payload", payloadObj.toString());
                } catch (Exception ignored) {}

                ApiClient apiClient = new ApiClient(context);
                String sendToken = apiClient.getAuthToken();

                // Both listeners are empty, so a failed hangup is neither retried nor reported.
                AuthenticatedJsonRequest jsonRequest = new AuthenticatedJsonRequest(
                        signalUrl,
                        bodyParams,
                        response -> {},
                        error -> {},
                        sendToken,
                        context
                );
                // A new queue is built for every decline; its threads end once its request is
                // through.
                RequestQueue requestQueue = Volley.newRequestQueue(context, new InterceptingHurlStack(context));
                // The finished listener fires on success and on error alike, so the queue is
                // stopped in both cases.
                requestQueue.addRequestFinishedListener(finished -> requestQueue.stop());
                requestQueue.add(jsonRequest);
            }

            // setPackage limits delivery to this app's receivers. The broadcast is sent whether or
            // not the hangup request was made.
            Intent uiIntent = new Intent("com.solvavo.solvavo.ACTION_HANGUP");
            uiIntent.setPackage(context.getPackageName());
            context.sendBroadcast(uiIntent);
        }
    }
}
