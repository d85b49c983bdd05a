/*
 * Runs the call lifecycle as a foreground service: it rings for an incoming call, shows a running
 * call with a live timer, and cleans up or reports a missed call when destroyed. onStartCommand
 * picks one of two paths: an incoming start builds a full-screen call-style notification, launches
 * IncomingCallActivity and arms a 40-second ring timeout. A start-ongoing action, or a mirrored
 * call state of 2 or 3, instead cancels that timeout, takes wake and Wi-Fi locks and begins a
 * one-second tick that rebuilds the ongoing notification. Where startForeground is called directly
 * it always uses NOTIFICATION_ID, so the placeholder, ringing and ongoing notifications replace
 * one another. The ringing and ongoing flags, the call id and the target fields persist across
 * starts and steer duplicate detection, timer resets and the missed-call check in onDestroy, which
 * also broadcasts the call-ended action and releases the locks.
 */
package com.solvavo.solvavo.notification;

import compat.ForegroundServiceCompat;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;

import common.CallUtils;

import api.ApiClient;

import callsupport.ChannelConfigurator;
import callsupport.CallStateReset;
import callsupport.CallStateMirror;

import voip.CallManager;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import com.solvavo.solvavo.CallActivity;
import com.solvavo.solvavo.IncomingCallActivity;
import com.solvavo.solvavo.MainActivity;
import com.solvavo.solvavo.R;

import java.util.Locale;

/**
 * The fields are public and mutable; onStartCommand's two branches and onDestroy read and write
 * them across separate starts of the same instance.
 */
public class CallRingtoneService extends Service {
    private static final String TAG = "CallRingtoneService";
    /**
     * Used by every direct startForeground call and cancelled in onDestroy, so the service's
     * notifications share one slot.
     */
    private static final int NOTIFICATION_ID = 101;
    /**
     * Delay before ringTimeoutRunnable fires, counted from the latest incoming start for a new
     * call; 40_000 ms is 40 seconds.
     */
    private static final int RING_TIMEOUT_MS = 40_000;
    /**
     * Sent to CallNotificationReceiver both by the decline button while ringing and by the End
     * Call button while ongoing.
     */
    private static final String ACTION_DECLINE = "com.solvavo.solvavo.ACTION_DECLINE";
    /**
     * An intent with this action always takes the ongoing branch, whatever the mirrored call
     * state.
     */
    private static final String ACTION_START_ONGOING = "com.solvavo.solvavo.ACTION_START_ONGOING";

    /**
     * Acquired in the ongoing branch only while null, and released in onDestroy.
     */
    public PowerManager.WakeLock wakeLock;
    public WifiManager.WifiLock wifiLock;

    /**
     * Both handlers use the main looper, so the timeout and the timer tick run on the same thread
     * as the service lifecycle callbacks.
     */
    public final Handler ringTimeoutHandler = new Handler(Looper.getMainLooper());
    /**
     * Posted on each incoming start for a new call and removed when the call turns ongoing or the
     * service is destroyed; stopSelf then leads to onDestroy, where an unanswered ring may be
     * reported as missed.
     */
    public final Runnable ringTimeoutRunnable = () -> {
        // Ring timeout: reset the call state and stop the service
        CallStateReset.resetCall(CallRingtoneService.this, CallRingtoneService.this.currentCallId);
        stopSelf();
    };
    public final Handler timerHandler = new Handler(Looper.getMainLooper());
    /**
     * Reset to 0 only when a call first turns ongoing, so a repeat ongoing start keeps the running
     * count.
     */
    public int elapsedSeconds = 0;
    public boolean isOngoing = false;
    /**
     * Set by each non-duplicate incoming start and not cleared anywhere in this class; with
     * isOngoing it tells onDestroy whether a ring went unanswered.
     */
    public boolean isRinging = false;
    public int targetUserId = 0;
    /**
     * Only the ongoing branch sets this and apiUrlBase; an incoming start leaves them as they
     * were.
     */
    public String targetUserName = null;
    public String apiUrlBase;
    /**
     * Each tick increments first and then rebuilds, so the first tick, 1000 ms after the call
     * turns ongoing, shows 00:01; once isOngoing is false nothing is reposted and the chain ends.
     */
    public final Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            elapsedSeconds++;
            if (isOngoing) {
                showOngoingCallNotification();
                timerHandler.postDelayed(this, 1000);
            }
        }
    };
    /**
     * Compared against a new incoming call_id to spot duplicate starts, and passed to
     * CallStateReset on timeout, on answer and on destroy.
     */
    public String currentCallId = null;

    /**
     * Registers the channel only on Android O and above and only when ChannelConfigurator finds
     * none, so an existing channel, with any settings the user changed, is left as it is.
     */
    public final void createIncomingCallChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                if (ChannelConfigurator.findIncomingChannel(manager) == null) {
                    NotificationChannel channel = ChannelConfigurator.createIncomingChannel();
                    ChannelConfigurator.applySound(channel);
                    ChannelConfigurator.applyVibration(channel);
                    ChannelConfigurator.applyLights(channel);
                    ChannelConfigurator.applyDnd(channel);
                    ChannelConfigurator.applyVisibility(channel);
                    // The apply calls have to come before registration, since Android ignores most
                    // changes an app makes to a channel after it is created.
                    manager.createNotificationChannel(channel);
                }
            }
        }
    }

    /**
     * Same create-once pattern as the incoming channel, with name, vibration, importance and
     * visibility applied before registration.
     */
    public final void createOngoingCallChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                if (ChannelConfigurator.findOngoingChannel(manager) == null) {
                    NotificationChannel channel = ChannelConfigurator.createOngoingChannel();
                    ChannelConfigurator.applyName(channel);
                    ChannelConfigurator.applyVibration(channel);
                    ChannelConfigurator.applyImportance(channel);
                    ChannelConfigurator.applyVisibility(channel);
                    manager.createNotificationChannel(channel);
                }
            }
        }
    }

    /**
     * Starts the service in the foreground with the given ringing notification.
     * On API 29+ uses ForegroundServiceCompat.startPhoneCall.
     * On older devices uses legacy startForeground.
     */
    public final void startForegroundSafely(Notification notification) {
        Log.i(TAG, "USER_RINGTON_BEFORE_FOREGROUND id=" + NOTIFICATION_ID + " state=RINGING");
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ForegroundServiceCompat.startPhoneCall(this, notification);
                Log.i(TAG, "CALL_FOREGROUND_SERVICE CALL_SERVICE_STARTED type=phoneCall");
            } else {
                startForeground(NOTIFICATION_ID, notification);
                Log.i(TAG, "CALL_FOREGROUND_SERVICE CALL_SERVICE_STARTED type=legacy");
            }
            Log.i(TAG, "USER_RINGTON_AFTER_FOREGROUND success");
        } catch (Exception e) {
            Log.e(TAG, "USER_RINGTON_EXCEPTION safeStartForegroundRinging failed: " + e.getMessage(), e);
            // One plain startForeground retry follows a failed first attempt; a failure there is
            // swallowed, so the caller continues either way.
            try {
                startForeground(NOTIFICATION_ID, notification);
            } catch (Exception e2) {}
        }
    }

    public final void showOngoingCallNotification() {
        // Minutes and seconds from elapsedSeconds, e.g. 125 becomes 02:05; minutes are not capped
        // at 59, so 6000 seconds shows 100:00.
        String timeText = String.format(Locale.getDefault(), "%02d:%02d", elapsedSeconds / 60, elapsedSeconds % 60);

        // Content Tap Intent
        Intent contentIntent = new Intent(this, CallActivity.class);
        // SINGLE_TOP lets a tap reuse a CallActivity already on top instead of stacking another.
        contentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_IMMUTABLE exists from API 23, hence the version check; with FLAG_UPDATE_CURRENT
        // each rebuild updates the extras of the matching existing PendingIntent instead of adding
        // one.
        int contentFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            contentFlags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent contentPendingIntent = PendingIntent.getActivity(this, 105, contentIntent, contentFlags);

        // Hangup Action Intent
        Intent hangupIntent = new Intent(this, CallNotificationReceiver.class);
        hangupIntent.setAction(ACTION_DECLINE);
        // Caller id, name and API base come from the fields, which the ongoing branch refreshes
        // before the first show.
        hangupIntent.putExtra("target_user_id", targetUserId);
        hangupIntent.putExtra("target_user_name", targetUserName);
        hangupIntent.putExtra("api_url_base", apiUrlBase);
        int hangupFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hangupFlags |= PendingIntent.FLAG_IMMUTABLE;
        }
        // Request codes 105, 106 and 107 keep the content, hangup and speaker PendingIntents
        // apart.
        PendingIntent hangupPendingIntent = PendingIntent.getBroadcast(this, 106, hangupIntent, hangupFlags);

        // Toggle Speaker Action Intent
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Read fresh on every rebuild, so the label follows a toggle within a second; with speaker
        // on the button reads Speaker (Off), and a missing AudioManager counts as off.
        boolean isSpeaker = audioManager != null && audioManager.isSpeakerphoneOn();
        String speakerLabel = isSpeaker ? "Speaker (Off)" : "Speaker (Loud)";

        // Same extras as the hangup intent, sent with the speaker toggle action.
        Intent muteIntent = new Intent(this, CallNotificationReceiver.class);
        muteIntent.setAction("com.solvavo.solvavo.ACTION_TOGGLE_SPEAKER");
        muteIntent.putExtra("target_user_id", targetUserId);
        muteIntent.putExtra("target_user_name", targetUserName);
        muteIntent.putExtra("api_url_base", apiUrlBase);
        int muteFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            muteFlags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent mutePendingIntent = PendingIntent.getBroadcast(this, 107, muteIntent, muteFlags);

        // On O and above a notification shows only if a channel with this literal id exists, so
        // the id must stay in step with the channel ChannelConfigurator registers.
        NotificationCompat.Builder builder =
            new NotificationCompat.Builder(this, "call_notification_channel_ongoing_v2");
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setContentTitle("Northwind Help Line");
        builder.setContentText("Active Voice Call • " + timeText);
        builder.setPriority(Notification.PRIORITY_HIGH);
        builder.setOngoing(true);
        // Ongoing keeps the user from swiping it away, and silent keeps the per-second rebuild
        // from sounding or vibrating each time.
        builder.setSilent(true);
        builder.setContentIntent(contentPendingIntent);

        builder.addAction(2131231352, "End Call", hangupPendingIntent);
        builder.addAction(2131231395, speakerLabel, mutePendingIntent);

        Notification notification = builder.build();

        Log.i(TAG, "USER_RINGTON_BEFORE_FOREGROUND id=" + NOTIFICATION_ID + " state=ONGOING");

        // Runs once a second from timerRunnable, re-entering the foreground with the freshly built
        // notification each time.
        try {
            // Tiered by API level: R and above use startPhoneCallMicrophone, Q uses
            // startPhoneCall, older releases the plain startForeground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                ForegroundServiceCompat.startPhoneCallMicrophone(this, notification);
                Log.i(TAG, "CALL_FOREGROUND_SERVICE ongoing started type=phoneCall|microphone");
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ForegroundServiceCompat.startPhoneCall(this, notification);
                Log.i(TAG, "CALL_FOREGROUND_SERVICE ongoing started type=phoneCall");
            } else {
                startForeground(NOTIFICATION_ID, notification);
                Log.i(TAG, "CALL_FOREGROUND_SERVICE ongoing started type=legacy");
            }
            Log.i(TAG, "USER_RINGTON_AFTER_FOREGROUND ongoing success");
        } catch (Exception e) {
            Log.e(TAG, "USER_RINGTON_EXCEPTION safeStartForegroundOngoing with TYPE_PHONE_CALL|MICROPHONE failed: " + e.getMessage(), e);
            // Fallback to compat helper with default type
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ForegroundServiceCompat.startPhoneCall(this, notification);
                } else {
                    startForeground(NOTIFICATION_ID, notification);
                }
                Log.i(TAG, "USER_RINGTON_AFTER_FOREGROUND fallback success");
            } catch (Exception e2) {
                Log.e(TAG, "USER_RINGTON_EXCEPTION safeStartForegroundOngoing fallback failed: " + e2.getMessage(), e2);
                // Absolute final fallback (no type parameter)
                try {
                    startForeground(NOTIFICATION_ID, notification);
                } catch (Exception e3) {}
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "USER_RINGTON_SERVICE_CREATED");
        try {
            // Channels are created before the placeholder is built so it has a channel to post to
            // on O and above.
            createIncomingCallChannel();
            createOngoingCallChannel();

            // A minimum-priority, silent placeholder puts the service in the foreground as soon as
            // it is created, before onStartCommand replaces it with the ringing or ongoing
            // notification.
            NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, "call_notification_channel_ongoing_v2");
            builder.setSmallIcon(R.mipmap.ic_launcher);
            builder.setContentTitle("Call Service");
            builder.setPriority(Notification.PRIORITY_MIN);
            builder.setSilent(true);

            startForegroundSafely(builder.build());
        } catch (Exception e) {
            // A failure is only logged, so creation finishes and onStartCommand still receives the
            // intent.
            Log.e(TAG, "USER_RINGTON_EXCEPTION onCreate: " + e.getMessage(), e);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service: binding returns null, so clients cannot bind.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is logged as the text null.
        String action = intent != null ? intent.getAction() : "null";
        Log.i(TAG, "USER_RINGTON_ON_START_COMMAND action=" + action);

        // Ensure channels exist
        createIncomingCallChannel();
        createOngoingCallChannel();

        // Android passes a null intent when it restarts a service whose onStartCommand returned
        // START_STICKY, which the ongoing branch does; with no call data the service enters the
        // foreground briefly, removes the notification and stops.
        if (intent == null) {
            // Start with a placeholder notification, then stop the service
            NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, "call_notification_channel_ongoing_v2");
            builder.setSmallIcon(R.mipmap.ic_launcher);
            builder.setContentTitle("Call Service");
            builder.setPriority(Notification.PRIORITY_MIN);
            builder.setSilent(true);
            startForegroundSafely(builder.build());
            stopForeground(true);
            stopSelf();
            // START_NOT_STICKY keeps the system from restarting it again after this.
            return START_NOT_STICKY;
        }

        // The ongoing branch runs for the explicit start-ongoing action or when
        // CallStateMirror.callState is 2 or 3. Any other intent in any other state is
        // handled as a new incoming call.
        boolean forceOngoing = ACTION_START_ONGOING.equals(action);
        boolean ringing = false;
        // The lock only orders this read against code that also synchronizes on
        // CallStateMirror.class.
        synchronized (CallStateMirror.class) {
            ringing = CallStateMirror.callState == 2 || CallStateMirror.callState == 3;
        }

        if (!forceOngoing && !ringing) {
            // ── INCOMING CALL ─────────────────────────────────
            int uid = intent.getIntExtra("target_user_id", 0);
            String uname = intent.getStringExtra("target_user_name");
            String uprofile = intent.getStringExtra("target_user_profile");
            String ucrole = intent.getStringExtra("caller_role");
            String usdp = intent.getStringExtra("offer_payload");
            String uapi = intent.getStringExtra("api_url_base");
            String ucallid = intent.getStringExtra("call_id");
            String uroom = intent.getStringExtra("chat_room_id");

            // The caller and callee strings built from the local id feed only the log records
            // below.
            int _runUserId = new ApiClient(this).getUserId();
            String _runCallerId = String.valueOf(uid);
            String _runCalleeId = String.valueOf(_runUserId);

            // Block calls that originate from the local user
            if (uid == _runUserId && uid > 0) {
                Log.w(TAG, "[USER_INCOMING_UI]\n" +
                    "source=CallRingtoneService\n" +
                    "callId=" + ucallid + "\n" +
                    "callerId=" + _runCallerId + "\n" +
                    "calleeId=" + _runCalleeId + "\n" +
                    "localUserId=" + _runUserId + "\n" +
                    "direction=OUTGOING\n" +
                    "action=BLOCK\n" +
                    "reason=Self-originated call");
                // Returns before any ringing notification, timeout or activity start for this
                // call.
                stopSelf();
                return START_NOT_STICKY;
            }

            // Serves both as the full-screen target and as the direct startActivity launch at the
            // end of the branch; CLEAR_TOP with SINGLE_TOP reuses an IncomingCallActivity already
            // in the task rather than stacking another.
            Intent callIntent = new Intent(this, IncomingCallActivity.class);
            callIntent.putExtra("is_incoming", true);
            callIntent.putExtra("target_user_id", uid);
            callIntent.putExtra("agent_id", uid);
            callIntent.putExtra("target_user_name", uname);
            callIntent.putExtra("target_user_profile", uprofile);
            callIntent.putExtra("caller_role", ucrole);
            callIntent.putExtra("offer_payload", usdp);
            callIntent.putExtra("api_url_base", uapi);
            callIntent.putExtra("call_id", ucallid);
            callIntent.putExtra("chat_room_id", uroom);
            callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            int fpFlags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                fpFlags |= PendingIntent.FLAG_IMMUTABLE;
            }

            // A second lookup of the local id, used only for the log record that follows.
            int _fLocalUserId = new ApiClient(this).getUserId();
            Log.i("USER_INCOMING_LAUNCH",
                "[USER_INCOMING_LAUNCH]\n" +
                "SOURCE=CallRingtoneService.createPendingIntent\n" +
                "callId=" + ucallid + "\n" +
                "fromUserId=" + uid + "\n" +
                "toUserId=" + _fLocalUserId + "\n" +
                "localUserId=" + _fLocalUserId + "\n" +
                "type=ringtone_service_pending_intent\n" +
                "direction=INCOMING");
            // A new, unthrown RuntimeException makes Log.e record the current call stack; nothing
            // is thrown.
            Log.e("USER_INCOMING_LAUNCH", "SOURCE_STACK", new RuntimeException("INCOMING_UI_LAUNCH"));
            // Request codes 101, 102 and 103 keep the full-screen, accept and decline
            // PendingIntents apart; this 101 is a PendingIntent request code, separate from
            // NOTIFICATION_ID.
            PendingIntent fullScreenIntent = PendingIntent.getActivity(this, 101, callIntent, fpFlags);

            // Accept action
            Intent acceptIntent = new Intent(this, IncomingCallActivity.class);
            acceptIntent.putExtra("is_incoming", true);
            acceptIntent.putExtra("target_user_id", uid);
            acceptIntent.putExtra("agent_id", uid);
            acceptIntent.putExtra("target_user_name", uname);
            acceptIntent.putExtra("target_user_profile", uprofile);
            acceptIntent.putExtra("caller_role", ucrole);
            acceptIntent.putExtra("offer_payload", usdp);
            acceptIntent.putExtra("api_url_base", uapi);
            acceptIntent.putExtra("call_id", ucallid);
            acceptIntent.putExtra("chat_room_id", uroom);
            acceptIntent.putExtra("auto_accept", true);
            acceptIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // Decline action
            Intent declineIntent = new Intent(this, CallNotificationReceiver.class);
            declineIntent.setAction(ACTION_DECLINE);
            declineIntent.putExtra("target_user_id", uid);
            declineIntent.putExtra("target_user_name", uname);
            declineIntent.putExtra("target_user_profile", uprofile);
            declineIntent.putExtra("caller_role", ucrole);
            declineIntent.putExtra("offer_payload", usdp);
            declineIntent.putExtra("api_url_base", uapi);

            int actFlags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                actFlags |= PendingIntent.FLAG_IMMUTABLE;
            }
            PendingIntent acceptPendingIntent = PendingIntent.getActivity(this, 102, acceptIntent, actFlags);
            PendingIntent declinePendingIntent = PendingIntent.getBroadcast(this, 103, declineIntent, actFlags);

            // The caller Person has only a fixed display name, with no icon, uri or key.
            Person caller = new Person.Builder()
                    .setName("Northwind Help Line")
                    .setIcon(null)
                    .setUri(null)
                    .setKey(null)
                    .setBot(false)
                    .setImportant(true)
                    .build();

            NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, "call_notification_channel_incoming");
            builder.setSmallIcon(R.mipmap.ic_launcher);
            builder.setContentTitle("Incoming call");
            builder.setContentText("Northwind Help Line");
            // Before O the priority, not channel importance, ranks the notification.
            builder.setPriority(Notification.PRIORITY_MAX);
            builder.setCategory(NotificationCompat.CATEGORY_CALL);

            builder.setFullScreenIntent(fullScreenIntent, true);
            builder.setAutoCancel(true);
            builder.setOngoing(true);
            // forIncomingCall takes the decline PendingIntent before the answer one, so this
            // argument order is what maps the two buttons.
            builder.setStyle(NotificationCompat.CallStyle.forIncomingCall(caller, declinePendingIntent, acceptPendingIntent));

            // The ringing notification is posted before the duplicate check, so a repeated start
            // for the same call still re-posts it.
            startForegroundSafely(builder.build());

            // A start repeating the call_id of a call still ringing and unanswered returns here,
            // so the timeout is not restarted and the activity not launched again; a new or null
            // call_id passes through.
            if (currentCallId != null && currentCallId.equals(ucallid) && isRinging && !isOngoing) {
                Log.d(TAG, "Duplicate start for same call_id: " + ucallid + ", ignoring duplicate ringtone/activity start");
                return START_NOT_STICKY;
            }

            isRinging = true;
            targetUserId = uid;
            currentCallId = ucallid;
            Log.i(TAG, "RINGTONE_FOREGROUND_STARTED call_id=" + currentCallId);
            CallStateReset.markRinging(this, ucallid);
            // Removing first keeps at most one pending timeout, so a second call restarts the full
            // 40 seconds from now.
            ringTimeoutHandler.removeCallbacks(ringTimeoutRunnable);
            ringTimeoutHandler.postDelayed(ringTimeoutRunnable, RING_TIMEOUT_MS);

            try {
                Log.i(TAG, "[USER_INCOMING_UI]\n" +
                    "source=CallRingtoneService\n" +
                    "callId=" + ucallid + "\n" +
                    "callerId=" + _runCallerId + "\n" +
                    "calleeId=" + _runCalleeId + "\n" +
                    "localUserId=" + _runUserId + "\n" +
                    "direction=INCOMING\n" +
                    "action=LAUNCH\n" +
                    "reason=Incoming call ringtone service starting full screen UI");

                Log.i(TAG, "[INCOMING_UI_LAUNCH_TRACE]\n" +
                        "source=CallRingtoneService\n" +
                        "callId=" + ucallid + "\n" +
                        "signalType=ringtone_service\n" +
                        "localUserId=" + _runUserId + "\n" +
                        "callerId=" + _runCallerId + "\n" +
                        "calleeId=" + _runCalleeId + "\n" +
                        "direction=INCOMING\n" +
                        "currentCallState=" + CallUtils.stateName(CallManager.getInstance().callState) + "\n" +
                        "isIncoming=true\n" +
                        "reason=Incoming call ringtone service");

                Log.i("USER_INCOMING_LAUNCH",
                    "[USER_INCOMING_LAUNCH]\n" +
                    "SOURCE=CallRingtoneService.onStartCommand\n" +
                    "callId=" + ucallid + "\n" +
                    "fromUserId=" + uid + "\n" +
                    "toUserId=" + _runUserId + "\n" +
                    "localUserId=" + _runUserId + "\n" +
                    "type=ringtone_service\n" +
                    "direction=INCOMING");
                Log.e("USER_INCOMING_LAUNCH", "SOURCE_STACK", new RuntimeException("INCOMING_UI_LAUNCH"));
                Log.e("INCOMING_UI_TRACE", "IncomingCallActivity launch source=CallRingtoneService",
                        new RuntimeException("INCOMING_UI_LAUNCH_STACK"));
                Log.i(TAG, "[INCOMING_UI_TRACE]\n" +
                        "STEP=LAUNCH_ATTEMPT\n" +
                        "source=CallRingtoneService\n" +
                        "method=onStartCommand\n" +
                        "callId=" + ucallid + "\n" +
                        "callerId=" + _runCallerId + "\n" +
                        "calleeId=" + _runCalleeId + "\n" +
                        "localUserId=" + _runUserId + "\n" +
                        "direction=INCOMING\n" +
                        "isIncoming=true\n" +
                        "currentCallState=" + CallUtils.stateName(CallManager.getInstance().callState));
                // If the direct launch throws, the error is logged and the notification's
                // full-screen intent remains the way into the call UI.
                startActivity(callIntent);
            } catch (Exception e) {
                Log.e(TAG, "Error starting IncomingCallActivity directly: " + e.getMessage(), e);
            }
            // A ringing service killed by the system is not restarted.
            return START_NOT_STICKY;

        } else {
            // ── ONGOING CALL ──────────────────────────────────
            boolean alreadyOngoing = isOngoing;
            isOngoing = true;

            // Stop timeout since call is now ongoing
            CallStateReset.resetCall(this, currentCallId);
            ringTimeoutHandler.removeCallbacks(ringTimeoutRunnable);

            try {
                PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                // The null checks acquire each lock once per instance; acquire without a timeout
                // holds it until onDestroy releases it.
                if (powerManager != null && wakeLock == null) {
                    wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Lumenway:VoIPWakeLock");
                    wakeLock.acquire();
                }
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wifiManager != null && wifiLock == null) {
                    wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "Lumenway:VoIPWifiLock");
                    wifiLock.acquire();
                }
            } catch (Exception e) {
                Log.e(TAG, "Error acquiring Locks for ongoing call: " + e.getMessage(), e);
            }

            // Update vars if provided
            int newUid = intent.getIntExtra("target_user_id", targetUserId);
            String newUname = intent.getStringExtra("target_user_name");
            if (newUname == null) {
                newUname = targetUserName;
            }
            String newUapi = intent.getStringExtra("api_url_base");
            if (newUapi == null) {
                newUapi = apiUrlBase;
            }
            targetUserId = newUid;
            targetUserName = newUname;
            apiUrlBase = newUapi;

            // A repeat start for the call in progress (the speaker toggle's refresh) keeps its time.
            if (!alreadyOngoing) {
                elapsedSeconds = 0;
            }
            // Clearing any pending tick before posting a new one keeps a single timer chain; two
            // chains would advance elapsedSeconds twice a second. A new call's notification
            // appears at once with 00:00, and the first tick lands after 1000 ms.
            timerHandler.removeCallbacks(timerRunnable);
            showOngoingCallNotification();
            timerHandler.postDelayed(timerRunnable, 1000);
            Log.i("CALL_FOREGROUND_SERVICE", "CALL_SERVICE_STARTED ongoing");
        }

        // Only the ongoing branch reaches this; START_STICKY asks the system to restart the
        // service after it is killed, which arrives as the null-intent case above.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Both callbacks are removed first so neither the timeout nor a tick runs after
        // destruction.
        ringTimeoutHandler.removeCallbacks(ringTimeoutRunnable);
        timerHandler.removeCallbacks(timerRunnable);

        // Reset the call state and clear the stored ring state
        CallStateReset.resetCall(this, currentCallId);
        CallStateReset.clearRingState(this);

        // Cancels whatever notification was posted under NOTIFICATION_ID.
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.cancel(NOTIFICATION_ID);
        }

        // isRinging is set by an incoming start and isOngoing by an answered one. This branch
        // therefore matches a call that rang but was never answered, including one ended by the
        // ring timeout; a declined call reset the call state, so it is not reported as missed.
        if (isRinging && !isOngoing && CallManager.getInstance().callState == 1) {
            // Call was never answered: post a missed call notification
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Created lazily, only the first time a missed call is reported on O and above.
                NotificationManager manager = getSystemService(NotificationManager.class);
                if (manager != null) {
                    if (ChannelConfigurator.findMissedChannel(manager) == null) {
                        manager.createNotificationChannel(ChannelConfigurator.createMissedChannel());
                    }
                }
            }

            Intent openAppIntent = new Intent(this, MainActivity.class);
            openAppIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }
            // Request code 201 keeps this PendingIntent apart from the call ones.
            PendingIntent openAppPendingIntent = PendingIntent.getActivity(this, 201, openAppIntent, flags);

            NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, "missed_call_channel");
            builder.setSmallIcon(R.mipmap.ic_launcher);
            builder.setContentTitle("Missed Call");
            builder.setContentText("You missed a call from Northwind Help Line");
            builder.setPriority(Notification.PRIORITY_DEFAULT);
            builder.setAutoCancel(true);
            builder.setContentIntent(openAppPendingIntent);

            if (nm != null) {
                // Casting the millisecond time to int keeps its low 32 bits, which in practice
                // gives each missed call its own id so earlier missed-call notifications are not
                // replaced.
                nm.notify((int) System.currentTimeMillis(), builder.build());
            }
        }

        isOngoing = false;

        // Broadcast that call has ended
        Intent broadcastIntent = new Intent("com.solvavo.solvavo.ACTION_CALL_ENDED");
        // setPackage limits delivery to receivers inside this app.
        broadcastIntent.setPackage(getPackageName());
        sendBroadcast(broadcastIntent);

        try {
            // Releasing a wake lock that is not held throws, so isHeld guards it, and any
            // exception is caught so the Wi-Fi lock is still released.
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
            wakeLock = null;
        } catch (Exception e) {}
        try {
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
            wifiLock = null;
        } catch (Exception e) {}
        // super.onDestroy runs after all cleanup.
        super.onDestroy();
        Log.d(TAG, "CallRingtoneService destroyed");
    }
}
