/*
 * Keeps a worker call running as a foreground service with a live duration notification.
 * ACTION_START_CALL stores the call's extras in fields, takes a partial wake lock and a
 * high-performance Wi-Fi lock, and enters the foreground with an elapsed-time notification. It
 * then starts a main-thread ticker that rebuilds the notification every second. That notification
 * opens WorkerCallActivity and carries an End Call button that broadcasts ACTION_END_WORKER_CALL
 * to WorkerCallActionReceiver. ACTION_STOP_CALL stops the timer and removes the notification.
 * onDestroy, reached through that stop or through stopService, releases both locks.
 */
package com.solvavo.solvavo.notification;

import compat.ForegroundServiceCompat;

import androidx.core.app.NotificationCompat;

import callsupport.ChannelConfigurator;

import utils.NotificationChannelFactory;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import com.solvavo.solvavo.screens.WorkerCallActivity;

import java.util.Locale;

public class WorkerCallForegroundService extends Service {
    /**
     * These are set only by ACTION_START_CALL and read by buildNotification and notificationId, so
     * before the first start they are null or 0.
     */
    public String callId;
    public int targetUserId;
    public String targetUserName;
    public String targetUserProfile;
    public String chatRoomId;
    public String callType;
    public String apiUrlBase;

    public PowerManager.WakeLock wakeLock;
    public WifiManager.WifiLock wifiLock;

    /**
     * The handler is bound to the main looper, so ticks run on the main thread, in turn with the
     * service's lifecycle callbacks, and elapsedSeconds needs no locking.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public int elapsedSeconds = 0;
    /**
     * The ticker checks this flag on every run, so clearing it stops the timer even if a tick is
     * already posted.
     */
    public boolean timerActive = false;

    public final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            if (!timerActive) return;
            // Each tick adds one, so the shown time is initial_seconds plus the ticks since start.
            // Each tick is posted a second after the previous one ran, so a busy main thread makes
            // the display fall behind real time.
            elapsedSeconds++;
            
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) {
                // Posting with the same id replaces the notification in place instead of adding a
                // new one.
                nm.notify(notificationId(), buildNotification());
            }
            handler.postDelayed(this, 1000L);
        }
    };

    @Override
    public final void onCreate() {
        super.onCreate();
        // Notification channels exist only from Android O on. The channel is built and registered
        // here, before onStartCommand posts anything.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                NotificationChannel channel = NotificationChannelFactory.createChannel();
                NotificationChannelFactory.configureChannel(channel);
                ChannelConfigurator.configure(channel);
                manager.createNotificationChannel(channel);
            }
        }
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // With no intent there is no call data to show, so the service stops at once.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }

        String action = intent.getAction();
        Log.e("WORKER_USER_CALL", "WorkerCallForegroundService onStartCommand action=" + action);

        if ("com.solvavo.solvavo.ACTION_START_CALL".equals(action)) {
            callId = intent.getStringExtra("call_id");
            targetUserId = intent.getIntExtra("target_user_id", 0);
            targetUserName = intent.getStringExtra("target_user_name");
            targetUserProfile = intent.getStringExtra("target_user_profile");
            chatRoomId = intent.getStringExtra("chat_room_id");
            callType = intent.getStringExtra("call_type");
            apiUrlBase = intent.getStringExtra("api_url_base");

            // 1. Acquire locks
            try {
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                // The null checks mean a second START keeps the locks already held instead of
                // creating new lock objects and dropping the references to the old ones.
                if (pm != null && wakeLock == null) {
                    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ExampleApp:WorkerVoIPWakeLock");
                    wakeLock.acquire();
                }
                WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wm != null && wifiLock == null) {
                    wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "ExampleApp:WorkerVoIPWifiLock");
                    wifiLock.acquire();
                }
            } catch (Exception e) {
                Log.e("WorkerCallForegroundSvc", "Error acquiring locks for worker call: " + e.getMessage(), e);
            }

            // 2. Start foreground service immediately, showing the call's time so far
            elapsedSeconds = intent.getIntExtra("initial_seconds", 0);
            int id = notificationId();
            Notification notification = buildNotification();

            try {
                // Android R and later get both phone-call and microphone types, Q gets the
                // phone-call type only, and older versions use plain startForeground, since typed
                // foreground services start at Q.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    ForegroundServiceCompat.startWithPhoneMicrophone(this, id, notification);
                    Log.i("CALL_FOREGROUND_SERVICE", "WORKER_CALL_SERVICE_STARTED type=phoneCall|microphone");
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ForegroundServiceCompat.startWithPhoneCall(this, id, notification);
                    Log.i("CALL_FOREGROUND_SERVICE", "WORKER_CALL_SERVICE_STARTED type=phoneCall");
                } else {
                    startForeground(id, notification);
                    Log.i("CALL_FOREGROUND_SERVICE", "WORKER_CALL_SERVICE_STARTED type=legacy");
                }
            } catch (Exception e) {
                Log.e("WORKER_USER_CALL", "Failed starting foreground service with microphone: " + e.getMessage(), e);
                // Fallback
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        ForegroundServiceCompat.startWithPhoneCall(this, id, notification);
                    } else {
                        startForeground(id, notification);
                    }
                } catch (Exception ex) {
                    try {
                        startForeground(id, notification);
                    } catch (Exception last) {
                        // Not in the foreground, the service would run unprotected: it stops,
                        // and onDestroy releases the locks.
                        Log.e("WORKER_USER_CALL", "Foreground service could not start: " + last.getMessage(), last);
                        stopSelf();
                        return START_NOT_STICKY;
                    }
                }
            }
            Log.e("WORKER_USER_CALL", "WORKER_CALL_ACTIVE_NOTIFICATION_CREATED call_id=" + callId);
            Log.e("WORKER_USER_CALL", "WORKER_CALL_SERVICE_STARTED");

            // 3. Start timer: the first tick adds a second, one second from now
            timerActive = true;
            // Removing any queued tick first keeps a repeated START from running two tickers,
            // which would add two seconds every second.
            handler.removeCallbacks(ticker);
            handler.postDelayed(ticker, 1000L);

        } else if ("com.solvavo.solvavo.ACTION_STOP_CALL".equals(action)) {
            timerActive = false;
            handler.removeCallbacks(ticker);

            // stopForeground(true) removes the foreground notification. The explicit cancel also
            // removes one the ticker posted while the service was not in the foreground.
            stopForeground(true);
            int id = notificationId();
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.cancel(id);
            }
            Log.e("WORKER_USER_CALL", "WORKER_CALL_ACTIVE_NOTIFICATION_CANCELLED call_id=" + callId);
            stopSelf();
        }

        return START_NOT_STICKY;
    }

    public final Notification buildNotification() {
        // Minutes do not roll over into hours: 3725 seconds gives 62 minutes and 5 seconds, shown
        // as "62:05".
        int min = elapsedSeconds / 60;
        int sec = elapsedSeconds % 60;
        String durationStr = String.format(Locale.getDefault(), "%02d:%02d", min, sec);

        // Open WorkerCallActivity contentIntent
        Intent openIntent = new Intent(this, WorkerCallActivity.class);
        openIntent.putExtra("is_incoming", false);
        openIntent.putExtra("call_id", callId);
        openIntent.putExtra("target_user_id", targetUserId);
        openIntent.putExtra("target_user_name", targetUserName);
        openIntent.putExtra("target_user_profile", targetUserProfile);
        openIntent.putExtra("chat_room_id", chatRoomId);
        openIntent.putExtra("call_type", callType);
        openIntent.putExtra("api_url_base", apiUrlBase);
        openIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        
        // The fixed request codes 107 and 108 with FLAG_UPDATE_CURRENT make each rebuild refresh
        // the extras of the same two PendingIntents rather than create new ones.
        PendingIntent contentIntent = PendingIntent.getActivity(
                this,
                107,
                openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // End Call Intent button
        Intent endIntent = new Intent(this, WorkerCallActionReceiver.class);
        endIntent.setAction("com.solvavo.solvavo.ACTION_END_WORKER_CALL");
        endIntent.putExtra("call_id", callId);
        endIntent.putExtra("api_url_base", apiUrlBase);
        
        PendingIntent pendingEndIntent = PendingIntent.getBroadcast(
                this,
                108,
                endIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // setOngoing makes the notification ongoing, so it stays up until the service cancels it.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "worker_call_ongoing_channel")
                .setSmallIcon(2131689472)
                .setContentTitle(targetUserName != null ? targetUserName : "Worker Call")
                .setContentText("Ongoing voice call • " + durationStr)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOngoing(true)
                .setContentIntent(contentIntent)
                .addAction(2131231323, "End Call", pendingEndIntent);

        return builder.build();
    }

    public final int notificationId() {
        if (callId != null) {
            // Equal strings have equal hashCodes, so every rebuild for one call uses one id:
            // callId "a" (hashCode 97) gives 10097. The sum can be negative, and with no callId
            // the id is 106.
            return 10000 + callId.hashCode();
        }
        return 106;
    }

    @Override
    public final IBinder onBind(Intent intent) {
        // Returning null means clients can only start and stop this service, never bind to it.
        return null;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        timerActive = false;
        // The ticker is stopped before the cancel below, so no later tick can post the
        // notification again.
        handler.removeCallbacks(ticker);

        int id = notificationId();
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // stopService comes straight here: the ticker may have posted the notification while the
        // service was not in the foreground.
        if (manager != null) {
            manager.cancel(id);
        }

        try {
            // Each lock is released only while still held, and exceptions are dropped, so a
            // failure with the wake lock does not stop the Wi-Fi lock from being released.
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
            wakeLock = null;
        } catch (Exception ignored) {}

        try {
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
            wifiLock = null;
        } catch (Exception ignored) {}

        Log.e("WORKER_USER_CALL", "WORKER_CALL_ACTIVE_NOTIFICATION_CANCELLED call_id=" + callId);
        Log.i("CALL_FOREGROUND_SERVICE", "CALL_SERVICE_STOP worker_call call_id=" + callId);
    }
}
