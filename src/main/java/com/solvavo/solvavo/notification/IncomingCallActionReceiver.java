/*
 * Handles the Accept and Reject buttons of an incoming-call notification, reading the call's
 * details from the broadcast's extras. Accept opens IncomingCallActivity with those extras plus
 * auto_accept=true, unless the caller id matches the signed-in user, in which case nothing is
 * launched. Reject first cleans up locally: it stops CallRingtoneService, resets shared call state
 * through CallStateReset and cancels notification 101. It then posts a hangup signal to the
 * backend when it has a caller id and a base URL. In every case it broadcasts ACTION_HANGUP,
 * restricted to this app's package.
 */
package com.solvavo.solvavo.notification;

import androidx.core.app.NotificationManagerCompat;

import common.CallUtils;

import api.ApiClient;

import callsupport.CallStateReset;
import calls.AuthenticatedJsonRequest;

import callbacks.CallbackListener;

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

public class IncomingCallActionReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d("IncomingCallActionRcvr", "onReceive action: " + action);

        // A missing target_user_id reads as 0, and both branches treat 0 as no known caller:
        // Accept can never block on it and Reject skips the backend request.
        int targetUserId = intent.getIntExtra("target_user_id", 0);
        String targetUserName = intent.getStringExtra("target_user_name");
        String callerRole = intent.getStringExtra("caller_role");
        String offerPayload = intent.getStringExtra("offer_payload");
        String apiUrlBase = intent.getStringExtra("api_url_base");

        String targetUserProfile = intent.getStringExtra("target_user_profile");
        String callId = intent.getStringExtra("call_id");
        String chatRoomId = intent.getStringExtra("chat_room_id");

        if ("com.solvavo.solvavo.ACTION_ACCEPT_CALL".equals(action)) {

            Log.d("User", "NOTIFICATION_ACCEPT_RECEIVED");
            Log.d("IncomingCallActionRcvr", "NOTIFICATION_ACCEPT_RECEIVED");
            System.out.println("NOTIFICATION_ACCEPT_RECEIVED");
            Log.d("User", "CALL_DATA_FROM_NOTIFICATION: call_id=" + callId + ", agent_id=" + targetUserId
                    + ", agent_name=" + targetUserName + ", agent_avatar=" + targetUserProfile
                    + ", room_id=" + chatRoomId + ", target_user_id=" + targetUserId);
            Log.d("IncomingCallActionRcvr", "CALL_DATA_FROM_NOTIFICATION: call_id=" + callId + " room_id=" + chatRoomId);
            System.out.println("CALL_DATA_FROM_NOTIFICATION: call_id=" + callId + " room_id=" + chatRoomId);
            Log.d("User", "STARTING_INCOMING_CALL_ACTIVITY");
            Log.d("IncomingCallActionRcvr", "STARTING_INCOMING_CALL_ACTIVITY");
            System.out.println("STARTING_INCOMING_CALL_ACTIVITY");
            // callerId and calleeId below appear only in log lines; the self-call check compares
            // the raw int ids.
            int localUserId = new ApiClient(context).getUserId();
            String callerId = String.valueOf(targetUserId);
            String calleeId = String.valueOf(localUserId);
            // Blocks a notification for a call the local user placed. With local id 7, a target id
            // of 7 returns here without launching anything. Ids 0 and 0 pass, because the target
            // id must be positive.
            if (targetUserId == localUserId && targetUserId > 0) {
                Log.w("IncomingCallActionRcvr", "[USER_INCOMING_UI]\n"
                        + "source=IncomingCallActionReceiver\n"
                        + "callId=" + callId + "\n"
                        + "callerId=" + callerId + "\n"
                        + "calleeId=" + calleeId + "\n"
                        + "localUserId=" + localUserId + "\n"
                        + "direction=OUTGOING\n"
                        + "action=BLOCK\n"
                        + "reason=Self-originated call");
                return;
            }
            Log.i("IncomingCallActionRcvr", "[USER_INCOMING_UI]\n"
                    + "source=IncomingCallActionReceiver\n"
                    + "callId=" + callId + "\n"
                    + "callerId=" + callerId + "\n"
                    + "calleeId=" + calleeId + "\n"
                    + "localUserId=" + localUserId + "\n"
                    + "direction=INCOMING\n"
                    + "action=LAUNCH\n"
                    + "reason=User accepted incoming call");
            Log.i("IncomingCallActionRcvr", "[INCOMING_UI_LAUNCH_TRACE]\n"
                    + "source=IncomingCallActionReceiver\n"
                    + "callId=" + callId + "\n"
                    + "signalType=notification_accept_call\n"
                    + "localUserId=" + localUserId + "\n"
                    + "callerId=" + callerId + "\n"
                    + "calleeId=" + calleeId + "\n"
                    + "direction=INCOMING\n"
                    + "currentCallState=" + CallUtils.stateName(CallManager.getInstance().callState) + "\n"
                    + "isIncoming=true\n"
                    + "reason=User accepted incoming call");
            Log.i("USER_INCOMING_LAUNCH", "[USER_INCOMING_LAUNCH]\n"
                    + "SOURCE=IncomingCallActionReceiver.onReceive_ACTION_ACCEPT_CALL\n"
                    + "callId=" + callId + "\n"
                    + "fromUserId=" + targetUserId + "\n"
                    + "toUserId=" + localUserId + "\n"
                    + "localUserId=" + localUserId + "\n"
                    + "type=notification_action_accept\n"
                    + "direction=INCOMING");
            // Each of these logs a stack trace of the current call path under its tag; the
            // RuntimeExceptions are created only for their traces and are never thrown.
            Log.e("USER_INCOMING_LAUNCH", "SOURCE_STACK", new RuntimeException("INCOMING_UI_LAUNCH"));
            Log.e("INCOMING_UI_TRACE", "IncomingCallActivity launch source=IncomingCallActionReceiver", new RuntimeException("INCOMING_UI_LAUNCH_STACK"));
            Log.i("IncomingCallActionRcvr", "[INCOMING_UI_TRACE]\n"
                    + "STEP=LAUNCH_ATTEMPT\n"
                    + "source=IncomingCallActionReceiver\n"
                    + "method=onReceive_ACTION_ACCEPT_CALL\n"
                    + "callId=" + callId + "\n"
                    + "callerId=" + callerId + "\n"
                    + "calleeId=" + calleeId + "\n"
                    + "localUserId=" + localUserId + "\n"
                    + "direction=INCOMING\n"
                    + "isIncoming=true\n"
                    + "currentCallState=" + CallUtils.stateName(CallManager.getInstance().callState));
            // Every extra received is passed on unchanged, so the activity sees the same call_id,
            // chat_room_id and offer payload as the notification; is_incoming and auto_accept are
            // added as true for the activity to read.
            Intent activityIntent = new Intent(context, IncomingCallActivity.class);
            activityIntent.putExtra("is_incoming", true);
            activityIntent.putExtra("target_user_id", targetUserId);
            activityIntent.putExtra("target_user_name", targetUserName);
            activityIntent.putExtra("caller_role", callerRole);
            activityIntent.putExtra("offer_payload", offerPayload);
            activityIntent.putExtra("target_user_profile", targetUserProfile);
            activityIntent.putExtra("api_url_base", apiUrlBase);
            activityIntent.putExtra("call_id", callId);
            activityIntent.putExtra("chat_room_id", chatRoomId);
            activityIntent.putExtra("auto_accept", true);
            
            // Flags needed to start the Activity from a Receiver context
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK 
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP 
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            
            try {
                // A launch failure is only logged; the broadcast still finishes normally, and
                // nothing in this branch touches the notification.
                context.startActivity(activityIntent);
            } catch (Exception e) {
                Log.e("IncomingCallActionRcvr", "Error starting Activity from Receiver: " + e.getMessage(), e);
            }

        } else if ("com.solvavo.solvavo.ACTION_REJECT_CALL".equals(action)) {
            Log.d("IncomingCallActionRcvr", "RINGTONE_STOPPED");
            System.out.println("RINGTONE_STOPPED");
            
            // 1. Stop the ringtone service immediately
            Intent serviceIntent = new Intent(context, CallRingtoneService.class);
            // Stopping the service comes before the other steps, so the ringing has already ended
            // if a later step throws.
            context.stopService(serviceIntent);

            // 1.5 Reset call state
            CallStateReset.reset(context);

            // 2. Dismiss the call notification
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            // The cancel uses tag null and id 101, so it removes only a notification that was
            // posted with that exact id and no tag.
            notificationManager.cancel(null, 101);

            // 3. Send hangup to backend and notify UI
            if (targetUserId != 0 && apiUrlBase != null && !apiUrlBase.isEmpty()) {
                // Strip trailing slashes
                while (apiUrlBase.endsWith("/")) {
                    // Removing trailing slashes leaves exactly one separator before the path: a
                    // base of "B//" becomes "B", and the URL becomes "B/call/signal".
                    apiUrlBase = apiUrlBase.substring(0, apiUrlBase.length() - 1);
                }
                String url = apiUrlBase + "/call/signal";
                JSONObject msg = new JSONObject();
                try {
                    msg.put("to_user_id", targetUserId);
                    msg.put("type", "hangup");
                    // The payload is an empty JSON object sent as the string "{}", not as a nested
                    // object.
                    msg.put("payload", new JSONObject().toString());
                } catch (Exception ignored) {}
                String token = new ApiClient(context).getAuthToken();

                AuthenticatedJsonRequest request = new AuthenticatedJsonRequest(
                        url,
                        msg,
                        new CallbackListener(10),
                        new CallbackListener(11),
                        token,
                        context
                );
                // A new queue is built for each broadcast. The request completes after onReceive
                // has returned, and the queue's threads end with it.
                RequestQueue requestQueue = Volley.newRequestQueue(context, new InterceptingHurlStack(context));
                // The queue is stopped from the finished listener, which Volley calls on success,
                // error or cancellation alike, so the queue stops whatever the outcome.
                requestQueue.addRequestFinishedListener(finished -> requestQueue.stop());
                requestQueue.add(request);
            }

            // This is sent whether or not the backend request was made; setPackage limits delivery
            // to receivers in this app.
            Intent hangupIntent = new Intent("com.solvavo.solvavo.ACTION_HANGUP");
            hangupIntent.setPackage(context.getPackageName());
            context.sendBroadcast(hangupIntent);
        }
    }
}
