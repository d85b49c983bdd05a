/*
 * Reads the caller's name, avatar URL, user id, API base and call id from the launching intent,
 * and both accept and decline pass them on. accept hands the call to CallManager, starts the
 * ongoing-call service and replaces this screen with CallActivity; a flag makes it run only once.
 * onNewIntent swaps in the new intent, so a later auto_accept answers with that intent's extras.
 * endReceiver closes the screen on hang-up or call-ended broadcasts.
 */
package com.solvavo.solvavo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageButton;
import android.widget.TextView;

import base.BaseActivity;

import C3.WindowHelper;

import com.bumptech.glide.Glide;
import com.solvavo.solvavo.notification.CallNotificationReceiver;
import com.solvavo.solvavo.notification.CallRingtoneService;

import de.hdodenhof.circleimageview.CircleImageView;

import utils.NotificationChannelFactory;

import voip.CallManager;

/**
 * The ringing support call (opened by its notification, the notification's answer action and the
 * receivers): answer starts the call and its ongoing notification and opens CallActivity; decline
 * takes the notification's decline path. An "auto_accept" launch answers at once. It closes when
 * the call is hung up or ends elsewhere.
 */
public class IncomingCallActivity extends BaseActivity {
    public TextView nameView;
    public ImageButton acceptButton;
    public ImageButton declineButton;
    /**
     * Set by the first accept, so the button and an auto_accept intent can't both answer.
     */
    public boolean answered;

    public final BroadcastReceiver endReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the screen show over the lock screen and wakes the display for the ring.
        WindowHelper.showWhenLocked(this);
        WindowHelper.turnScreenOn(this);
        setContentView(R.layout.activity_incoming);
        nameView = findViewById(R.id.incomingCallerName);
        acceptButton = findViewById(R.id.acceptButton);
        declineButton = findViewById(R.id.declineButton);
        String name = getIntent().getStringExtra("target_user_name");
        // A missing or empty name falls back to the help line title.
        nameView.setText(TextUtils.isEmpty(name) ? "Northwind Help Line" : name);
        ((TextView) findViewById(R.id.incomingSubtitle)).setText("Incoming call");
        String profile = getIntent().getStringExtra("target_user_profile");
        // The avatar loads only when a URL is given; the placeholder shows while it loads.
        if (!TextUtils.isEmpty(profile)) {
            Glide.with(this).load(profile).placeholder(android.R.drawable.sym_def_app_icon)
                    .into((CircleImageView) findViewById(R.id.incomingAvatar));
        }
        acceptButton.setOnClickListener(v -> accept());
        declineButton.setOnClickListener(v -> decline());
        IntentFilter filter = new IntentFilter("com.solvavo.solvavo.ACTION_HANGUP");
        filter.addAction("com.solvavo.solvavo.ACTION_CALL_ENDED");
        NotificationChannelFactory.registerReceiver(this, endReceiver, filter);
        // An auto_accept launch answers at once, and the screen then finishes.
        if (getIntent().getBooleanExtra("auto_accept", false)) {
            accept();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes accept read this intent's extras instead of the first launch's.
        setIntent(intent);
        if (intent.getBooleanExtra("auto_accept", false)) {
            accept();
        }
    }

    public final void accept() {
        // A second call returns at once.
        if (answered) {
            return;
        }
        answered = true;
        Intent call = getIntent();
        // A missing user id is passed as 0.
        CallManager.getInstance().answer(this, call.getIntExtra("target_user_id", 0),
                call.getStringExtra("target_user_name"), call.getStringExtra("api_url_base"), call.getStringExtra("call_id"));
        // The service gets the id, name and API base, but not the call id.
        startService(new Intent(this, CallRingtoneService.class)
                .setAction("com.solvavo.solvavo.ACTION_START_ONGOING")
                .putExtra("target_user_id", call.getIntExtra("target_user_id", 0))
                .putExtra("target_user_name", call.getStringExtra("target_user_name"))
                .putExtra("api_url_base", call.getStringExtra("api_url_base")));
        startActivity(new Intent(this, CallActivity.class));
        finish();
    }

    public final void decline() {
        sendBroadcast(new Intent(this, CallNotificationReceiver.class)
                .setAction("com.solvavo.solvavo.ACTION_DECLINE")
                .putExtras(getIntent()));
        finish();
    }

    @Override
    public void onDestroy() {
        try {
            // Throws when the receiver was never registered.
            unregisterReceiver(endReceiver);
        } catch (Exception ignored) {
            // Not registered.
        }
        super.onDestroy();
    }
}
