/*
 * Handles three worker-call notification buttons: answer, decline and end. Answer clears shared
 * call state, dismisses this call's notification and timeout, and opens WorkerIncomingCallActivity
 * with auto_accept=true. Decline and end first tear down locally. When a call_id and base URL are
 * present, they then post to the backend through a single-use Volley queue. Finally they broadcast
 * ACTION_HANGUP_WORKER with the call_id inside this app. End also ends the call in
 * ActiveCallManager and stops WorkerCallForegroundService.
 */
package com.solvavo.solvavo.notification;

import callbacks.CallbackListener;

import notifications.CallNotificationHelper;

import api.ApiClient;

import callsupport.CallStateReset;

import calls.RespondRequest;

import voip.ActiveCallManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.InterceptingHurlStack;
import com.android.volley.toolbox.Volley;
import com.solvavo.solvavo.screens.WorkerIncomingCallActivity;

import org.json.JSONObject;

public class WorkerCallActionReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.e("WORKER_USER_CALL", "WorkerCallActionReceiver onReceive action=" + action);

        String callId = intent.getStringExtra("call_id");
        // A missing from_user_id reads as 0. The End Call button built by
        // WorkerCallForegroundService sends only call_id and api_url_base, so on that path every
        // other extra here is null or 0.
        int fromUserId = intent.getIntExtra("from_user_id", 0);
        String fromUserName = intent.getStringExtra("from_user_name");
        String agentAvatar = intent.getStringExtra("agent_avatar");
        String callType = intent.getStringExtra("call_type");
        String roomId = intent.getStringExtra("room_id");
        String apiUrlBase = intent.getStringExtra("api_url_base");

        if ("com.solvavo.solvavo.ACTION_ACCEPT_WORKER_CALL".equals(action)) {
            Log.e("WORKER_USER_CALL", "WorkerCallActionReceiver: ACCEPT PRESSED");
            Log.e("WORKER_USER_CALL", "WORKER_CALL_ANSWER_PRESSED");
            Log.e("WORKER_USER_CALL", "WORKER_CALL_ANSWER_ACTION call_id=" + callId);
            Log.e("WORKER_USER_CALL", "WORKER_CALL_STATE_CHANGED call_id=" + callId + " state=ANSWERING");

            // 1. Reset call state
            CallStateReset.reset(context);

            // 2. Stop ringtone
            Log.e("WORKER_USER_CALL", "WORKER_CALL_RINGER_STOP call_id=" + callId + " reason=ANSWER");
            // Both helpers take the callId, so the dismissal and the timeout cancellation are tied
            // to this call's id.
            CallNotificationHelper.dismissNotification(context, callId);
            CallNotificationHelper.cancelTimeout(context, callId);

            // 3. Open WorkerIncomingCallActivity with auto_accept=true
            Intent activityIntent = new Intent(context, WorkerIncomingCallActivity.class);
            activityIntent.putExtra("call_id", callId);
            // The id arrives as an int but is passed on as a String. A missing id therefore
            // reaches the activity as "0", and the activity has to read it with getStringExtra.
            activityIntent.putExtra("from_user_id", String.valueOf(fromUserId));
            activityIntent.putExtra("from_user_name", fromUserName);
            activityIntent.putExtra("agent_avatar", agentAvatar);
            activityIntent.putExtra("call_type", callType);
            activityIntent.putExtra("room_id", roomId);
            activityIntent.putExtra("api_url_base", apiUrlBase);
            activityIntent.putExtra("auto_accept", true);
            
            // NEW_TASK is needed because a receiver's Context is not an Activity. CLEAR_TOP with
            // SINGLE_TOP reuses an existing instance at the top of the task, which then gets the
            // intent in onNewIntent instead of being recreated.
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK 
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP 
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            
            try {
                // A launch failure is only logged; the state reset and notification dismissal
                // above stay in effect.
                context.startActivity(activityIntent);
            } catch (Exception e) {
                Log.e("WorkerCallActionRcvr", "Error starting Activity from Receiver: " + e.getMessage(), e);
            }

        } else if ("com.solvavo.solvavo.ACTION_REJECT_WORKER_CALL".equals(action)) {
            Log.e("WORKER_USER_CALL", "WorkerCallActionReceiver: REJECT PRESSED");
            Log.e("WORKER_USER_CALL", "WORKER_CALL_DECLINE_ACTION call_id=" + callId);
            Log.e("WORKER_USER_CALL", "WORKER_CALL_STATE_CHANGED call_id=" + callId + " state=DECLINING");

            // 1. Stop the ringtone service immediately
            Intent serviceIntent = new Intent(context, CallRingtoneService.class);
            // Unlike the answer branch, decline stops CallRingtoneService directly before
            // resetting state.
            context.stopService(serviceIntent);

            // 2. Reset call state
            CallStateReset.reset(context);

            // 3. Stop ringtone and cancel active notification
            Log.e("WORKER_USER_CALL", "WORKER_CALL_RINGER_STOP call_id=" + callId + " reason=DECLINE");
            CallNotificationHelper.dismissNotification(context, callId);
            CallNotificationHelper.cancelTimeout(context, callId);

            // 4. Send "rejected" status to backend API
            if (callId != null && apiUrlBase != null && !apiUrlBase.isEmpty()) {
                // The path is appended without a separator, so the base must already end with "/":
                // base "B/" and call 42 give "B/worker-connects/calls/42/respond".
                String url = apiUrlBase + "worker-connects/calls/" + callId + "/respond";
                JSONObject body = new JSONObject();
                try {
                    body.put("status", "rejected");
                } catch (Exception ignored) {}

                ApiClient apiClient = new ApiClient(context);
                RespondRequest request = new RespondRequest(
                        url,
                        body,
                        new CallbackListener(16),
                        new CallbackListener(17),
                        apiClient, context
                );
                // The queue's threads end once its one request is through.
                RequestQueue requestQueue = Volley.newRequestQueue(context, new InterceptingHurlStack(context));
                requestQueue.addRequestFinishedListener(finished -> requestQueue.stop());
                requestQueue.add(request);
            }

            // 5. Broadcast hangup intent
            Intent hangupIntent = new Intent("com.solvavo.solvavo.ACTION_HANGUP_WORKER");
            hangupIntent.putExtra("call_id", callId);
            hangupIntent.setPackage(context.getPackageName());
            context.sendBroadcast(hangupIntent);

        } else if ("com.solvavo.solvavo.ACTION_END_WORKER_CALL".equals(action)) {
            Log.e("WORKER_USER_CALL", "WorkerCallActionReceiver: END CALL PRESSED");
            Log.e("WORKER_USER_CALL", "WORKER_CALL_STATE_CHANGED call_id=" + callId + " state=ENDED");

            // 1. End the active call
            try {
                // Any exception from ending the call is dropped, so the service stop, notification
                // dismissal and backend call below still happen.
                ActiveCallManager.getInstance().endCall();
            } catch (Exception ignored) {}

            // 2. Stop the ongoing call foreground service
            Intent stopServiceIntent = new Intent(context, WorkerCallForegroundService.class);
            // Stopping the service runs its onDestroy, which stops the timer, cancels the ongoing
            // notification and releases its wake and Wi-Fi locks.
            context.stopService(stopServiceIntent);

            // 3. Cancel notification
            CallNotificationHelper.dismissNotification(context, callId);

            // 4. Notify the backend API that the call ended
            if (callId != null && apiUrlBase != null && !apiUrlBase.isEmpty()) {
                String url = apiUrlBase + "worker-connects/calls/" + callId + "/end";
                JSONObject body = new JSONObject();
                try {
                    // From here the duration is always reported as 0, whatever the service's timer
                    // counted.
                    body.put("duration", 0);
                } catch (Exception ignored) {}

                ApiClient apiClient = new ApiClient(context);
                RespondRequest request = new RespondRequest(
                        url,
                        body,
                        new CallbackListener(14),
                        new CallbackListener(15),
                        apiClient, context
                );
                // The queue's threads end once its one request is through.
                RequestQueue requestQueue = Volley.newRequestQueue(context, new InterceptingHurlStack(context));
                requestQueue.addRequestFinishedListener(finished -> requestQueue.stop());
                requestQueue.add(request);
            }

            // 5. Broadcast hangup intent
            Intent hangupIntent = new Intent("com.solvavo.solvavo.ACTION_HANGUP_WORKER");
            hangupIntent.putExtra("call_id", callId);
            hangupIntent.setPackage(context.getPackageName());
            context.sendBroadcast(hangupIntent);
        }
    }
}
