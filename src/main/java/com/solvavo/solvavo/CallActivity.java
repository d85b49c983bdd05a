/*
 * Reads the call's state from the CallManager singleton: the caller name on create and answeredAt
 * on each tick. A Handler loop redraws the elapsed time every second until onDestroy removes it.
 * End Call hands the hang-up to CallNotificationReceiver by an explicit broadcast and closes the
 * screen. endReceiver closes it on hang-up or call-ended broadcasts.
 */
package com.solvavo.solvavo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import base.BaseActivity;

import com.solvavo.solvavo.notification.CallNotificationReceiver;

import java.util.Locale;

import utils.NotificationChannelFactory;

import voip.CallManager;

/**
 * The support call in progress (opened by its ongoing notification): the caller, the time since
 * the call was answered, the speaker and End Call, which takes the notification's hang-up path.
 * It closes when the call is hung up or ends.
 */
public class CallActivity extends BaseActivity {
    public TextView nameText;
    public TextView timerText;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // answeredAt must be on the elapsedRealtime clock. Example: 125 s gives "02:05";
            // minutes don't wrap at 60.
            long seconds = (SystemClock.elapsedRealtime() - CallManager.getInstance().answeredAt) / 1000;
            timerText.setText(String.format(Locale.getDefault(), "%02d:%02d", seconds / 60, seconds % 60));
            handler.postDelayed(this, 1000);
        }
    };
    public final BroadcastReceiver endReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call);
        CallManager call = CallManager.getInstance();
        nameText = findViewById(R.id.contact_name_text);
        timerText = findViewById(R.id.status_text);
        nameText.setText(TextUtils.isEmpty(call.targetUserName) ? "Northwind Help Line" : call.targetUserName);
        // Mute, video, camera switch and the pulse overlay are hidden.
        for (int id : new int[] {R.id.mute_button, R.id.video_button, R.id.camera_switch_button, R.id.pulse_overlay}) {
            findViewById(id).setVisibility(View.GONE);
        }
        // Back only closes the screen; the call goes on.
        findViewById(R.id.call_back_button).setOnClickListener(v -> finish());
        findViewById(R.id.speaker_button).setOnClickListener(v -> {
            if (call.audioController != null) {
                call.audioController.toggleSpeaker();
            }
        });
        findViewById(R.id.end_call_button).setOnClickListener(v -> {
            // The explicit broadcast gives CallNotificationReceiver the call's target id, name and
            // API base.
            sendBroadcast(new Intent(this, CallNotificationReceiver.class)
                    .setAction("com.solvavo.solvavo.ACTION_DECLINE")
                    .putExtra("target_user_id", call.targetUserId)
                    .putExtra("target_user_name", call.targetUserName)
                    .putExtra("api_url_base", call.apiUrlBase));
            finish();
        });
        IntentFilter filter = new IntentFilter("com.solvavo.solvavo.ACTION_HANGUP");
        filter.addAction("com.solvavo.solvavo.ACTION_CALL_ENDED");
        // Registered through NotificationChannelFactory; either action closes the screen.
        NotificationChannelFactory.registerReceiver(this, endReceiver, filter);
        // Calling tick directly shows the time at once, not a second later, and starts the loop.
        tick.run();
    }

    @Override
    public void onDestroy() {
        // Stops the loop, which would otherwise keep reposting itself and holding the activity.
        handler.removeCallbacks(tick);
        try {
            // Throws when the receiver was never registered, as when onCreate failed before
            // reaching it.
            unregisterReceiver(endReceiver);
        } catch (Exception ignored) {
            // Not registered.
        }
        super.onDestroy();
    }
}
