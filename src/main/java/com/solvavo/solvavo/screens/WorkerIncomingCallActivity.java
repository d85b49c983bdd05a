/*
 * Full-screen incoming-call screen for a worker call: it wakes the device, shows over the lock
 * screen and rings. Accepting or declining posts a status to the call's respond endpoint through
 * Volley. The static activeCallId is checked together with WorkerCallActivity.activeCallId, so a
 * second launch for the same call finishes at once and is flagged duplicate, which makes onDestroy
 * skip the shared cleanup. While ringing, the screen listens for a hangup broadcast and, when the
 * caller id is positive, for call state events on a private Pusher channel; a 30 s timer closes it
 * as missed. Every exit except the duplicate one ends in onDestroy, which stops the ringer, clears
 * the notification and timeout, unregisters, disconnects Pusher and releases activeCallId.
 */
package com.solvavo.solvavo.screens;

import B1.EdgeInsetsListener;

import C3.BackPressedCallback;
import C3.ChannelEventListener;
import C3.WindowHelper;

import broadcast.ApiDefaults;

import common.CallEndReceiver;

import notifications.CallNotificationHelper;

import api.ApiClient;

import network.UrlResolver;

import M3.AudioService;
import M3.CompatHelper;

import O3.AcceptRequest;
import O3.PulseEndAction;
import O3.PusherConnectionListener;
import O3.ResponseListener;

import android.app.KeyguardManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.InterceptingHurlStack;
import com.android.volley.toolbox.Volley;
import com.solvavo.solvavo.R;
import com.pusher.client.Pusher;
import com.pusher.client.PusherOptions;
import com.pusher.client.channel.PrivateChannel;
import com.pusher.client.util.HttpAuthorizer;

import de.hdodenhof.circleimageview.CircleImageView;

import base.BaseActivity;

import utils.NotificationChannelFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class WorkerIncomingCallActivity extends BaseActivity {

    static {
        // Loads the native library when the class is initialised, so the native support() method
        // is bound before onCreate can call it.
        System.loadLibrary("native-lib");
    }

    /**
     * Supplies the bearer token for the Pusher auth headers and the user id that names the
     * signalling channel.
     */
    public ApiClient sessionManager;

    /**
     * Created before the duplicate check in onCreate, so it exists on every path that reaches
     * onDestroy.
     */
    public RequestQueue requestQueue;

    public String callId;
    /**
     * Must end with a slash, because accept and decline append worker-connects/calls/... directly
     * to it. onCreate overwrites the "" default with the intent extra, which can be null, and then
     * tries the native fallback.
     */
    public String apiBaseUrl = "";

    /**
     * Process-wide id of the call ringing on any instance of this screen; static, so every
     * instance in the process sees the same value.
     */
    public static String activeCallId;

    /**
     * Registered in onCreate after the duplicate check and unregistered in onDestroy.
     */
    public final CallEndReceiver hangupReceiver = new CallEndReceiver(9, this);

    public boolean answered = false; // Prevent duplicate tap handlers
    /** Set on a second launch for a call already ringing or held; it closes touching nothing. */
    public boolean duplicate = false;

    // --- Pusher ---
    public Pusher pusher;
    /**
     * This field and pusher are set only when fromUserId > 0 and stay null otherwise, which is why
     * onDestroy null-checks pusher.
     */
    public PrivateChannel channel;

    public int fromUserId;
    public String fromUserName;
    public String agentAvatar;
    public String callType;
    public String roomId;

    // --- UI ---
    public CircleImageView avatarView;
    public TextView nameView;
    public TextView subtitleView;
    public ImageButton acceptButton;
    public ImageButton declineButton;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On API 27 and above the helper calls run first; the four window flags below are added on
        // every version, so older devices rely on the flags alone.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
            WindowHelper.showWhenLocked(this);
            WindowHelper.turnScreenOn(this);
            KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            // getSystemService can return null, in which case the keyguard request is skipped.
            if (km != null) {
                CompatHelper.requestDismissKeyguard(km, this);
            }
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Make full screen (Edge-to-Edge)
        getWindow().getDecorView().setSystemUiVisibility(
                android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        // Transparent status and navigation bars
        getWindow().setStatusBarColor(android.graphics.Color.TRANSPARENT);
        getWindow().setNavigationBarColor(android.graphics.Color.TRANSPARENT);

        setContentView(R.layout.activity_incoming);

        requestQueue = Volley.newRequestQueue(this, new InterceptingHurlStack(this));
        sessionManager = new ApiClient(this);

        callId = getIntent().getStringExtra("call_id");
        android.util.Log.e("WORKER_USER_CALL", "WORKER_CALL_INCOMING_ACTIVITY");
        android.util.Log.e("WORKER_USER_CALL", "CALL_INCOMING call_id=" + callId);
        android.util.Log.e("WORKER_USER_CALL", "INCOMING_SCREEN_SHOWN call_id=" + callId);

        // Ignore duplicate call events (already ringing or already in the call)
        if ((activeCallId != null && activeCallId.equals(callId)) ||
                (WorkerCallActivity.activeCallId != null
                        && WorkerCallActivity.activeCallId.equals(callId))) {
            android.util.Log.d("WorkerIncomingCall", "Duplicate incoming call event ignored (already active call_id): "
                    + callId);
            // The flag stops onDestroy from stopping the ringer, dismissing the notification or
            // clearing activeCallId, all of which the first screen still owns. finish() plus
            // return skips every setup step below.
            duplicate = true;
            finish();
            return;
        }
        // Claimed only after the duplicate check, so the first launch for a call wins and any
        // later launch with the same id closes.
        activeCallId = callId;
        android.util.Log.e("WORKER_USER_CALL", "WORKER_CALL_STATE_CHANGED call_id=" + callId + " state=RINGING");

        String userIdStr = getIntent().getStringExtra("from_user_id");
        // The extra must hold a decimal integer; Integer.parseInt throws on null or other text,
        // and nothing here catches it.
        fromUserId = Integer.parseInt(userIdStr);
        fromUserName = getIntent().getStringExtra("from_user_name");
        agentAvatar = getIntent().getStringExtra("agent_avatar");
        callType = getIntent().getStringExtra("call_type");
        roomId = getIntent().getStringExtra("room_id");

        // API base URL from the intent, with a fallback resolved from native config
        apiBaseUrl = getIntent().getStringExtra("api_url_base");
        // A missing or empty extra triggers the native fallback. If the fallback also fails,
        // apiBaseUrl keeps the null or empty value from the intent.
        if (apiBaseUrl == null || apiBaseUrl.isEmpty()) {
            try {
                String[] rawUrls = support().split(":");
                // The native string is used only if it splits on ':' into exactly three parts: the
                // first two go to UrlResolver.resolve and the third is appended to its result.
                if (rawUrls.length == 3) {
                    String fullUrl = UrlResolver.resolve(rawUrls[0], rawUrls[1]) + rawUrls[2];
                    if (fullUrl.contains("/api")) {
                        // Keeps everything up to and including the slash after /api, so a result
                        // ending in …/api/v2 becomes …/api/ and the paths appended later join
                        // cleanly. If /api is the very end of the string, the end index overruns
                        // the string and the catch below logs the exception.
                        apiBaseUrl = fullUrl.substring(0, fullUrl.indexOf("/api") + 5);
                    }
                }
            } catch (Exception e) {
                android.util.Log.e("WorkerIncomingCall", "Dynamic API base URL resolution failed", e);
            }
        }

        // Handle safe area insets (top and bottom)
        final android.view.View bottomContainer = findViewById(R.id.incomingBottomContainer);
        final android.view.View topContainer = findViewById(R.id.incomingDetailsContainer);
        final android.view.View rootView = findViewById(android.R.id.content);

        ViewCompat.setOnApplyWindowInsetsListener(rootView, new EdgeInsetsListener(this, topContainer, bottomContainer, 7));

        // Dismiss the incoming screen if the call is not answered in time
        Handler timeoutHandler = new Handler(Looper.getMainLooper());
        // The runnable is never removed, so it still fires 30 s after creation even when the call
        // was accepted or declined. The isFinishing/isDestroyed check makes it do nothing then.
        timeoutHandler.postDelayed(() -> {
            if (!isFinishing() && !isDestroyed()) {
                android.util.Log.e("WORKER_USER_CALL", "MISSED_CALL_HANDLED call_id=" + callId);
                android.util.Log.e("WORKER_USER_CALL",
                        "WORKER_CALL_STATE_CHANGED call_id=" + callId + " state=MISSED");
                stopRinger("TIMEOUT");
                CallNotificationHelper.dismissNotification(this, callId);
                CallNotificationHelper.cancelTimeout(this, callId);
                finish();
            }
        }, 30000);

        // Register for hangup broadcasts
        IntentFilter hangupFilter = new IntentFilter("com.solvavo.solvavo.ACTION_HANGUP_WORKER");
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            NotificationChannelFactory.registerReceiver(this, hangupReceiver, hangupFilter);
        } else {
            registerReceiver(hangupReceiver, hangupFilter);
        }

        // Signalling is set up only for a positive caller id. With zero or a negative id, the
        // screen still rings and relies on the hangup broadcast and the timer.
        if (fromUserId > 0) {
            String host = ApiDefaults.host;
            int port = ApiDefaults.port;
            String key = ApiDefaults.appKey;

            // Pusher channel for call state changes
            HttpAuthorizer authorizer = new HttpAuthorizer(com.solvavo.solvavo.config.NativeConfig.getBroadcastingAuthUrl());
            // These headers go with the channel auth request: the session's bearer token, plus the
            // app's package name under code-key.
            java.util.Map<String, String> headers = new java.util.HashMap<>();
            headers.put("Authorization", "Bearer " + sessionManager.getAuthToken());
            headers.put("code-key", getPackageName());
            headers.put("Accept", "application/json");
            authorizer.setHeaders(headers);

            boolean useTLS = ApiDefaults.useTls;
            PusherOptions options = new PusherOptions();
            options.setHost(host);
            options.setUseTLS(useTLS);
            options.setWsPort(port);
            // One port serves both plain and TLS sockets; useTLS decides which kind is opened.
            options.setWssPort(port);
            options.setAuthorizer(authorizer);
            // 10000 ms (10 s) without messages before the client checks the connection with a
            // ping.
            options.setActivityTimeout(10000);

            pusher = new Pusher(key, options);
            pusher.connect(new PusherConnectionListener(this, 2));

            // The channel is keyed by the logged-in user's id from the session, not by the
            // caller's fromUserId.
            String channelName = "private-worker-user-call." + sessionManager.getUserId();
            android.util.Log.d("WorkerIncomingCall", "[WEBSOCKET] Incoming call subscribing to signaling: " + channelName);

            ChannelEventListener eventListener = new ChannelEventListener(this, 1);
            channel = pusher.subscribePrivate(channelName, eventListener);

            // One listener object receives both the subscription callbacks and the
            // worker_call_state_changed events.
            channel.bind("worker_call_state_changed", eventListener);
        }

        // Init views
        avatarView = findViewById(R.id.incomingAvatar);
        nameView = findViewById(R.id.incomingCallerName);
        subtitleView = findViewById(R.id.incomingSubtitle);
        acceptButton = findViewById(R.id.acceptButton);
        declineButton = findViewById(R.id.declineButton);

        nameView.setText(fromUserName != null ? fromUserName : "Contact");
        // Any call_type other than video (case-insensitive), including null, shows the audio
        // subtitle.
        subtitleView.setText("video".equalsIgnoreCase(callType) ? "Incoming video call" : "Incoming audio call");

        // The avatar loads only for a non-empty URL; otherwise the view keeps whatever image the
        // layout gives it.
        if (!android.text.TextUtils.isEmpty(agentAvatar)) {
            com.bumptech.glide.Glide.with(this)
                    .load(agentAvatar)
                    .placeholder(android.R.drawable.sym_def_app_icon)
                    .into(avatarView);
        }

        acceptButton.setOnClickListener(v -> acceptCall());
        declineButton.setOnClickListener(v -> declineCall());

        // Starting the ringer while holding the AudioService class monitor serialises it with any
        // other code that synchronises on that class.
        synchronized (AudioService.class) {
            AudioService.startRinging(this, null);
        }
        android.util.Log.e("WORKER_USER_CALL", "WORKER_CALL_RINGER_START call_id=" + callId);

        android.view.View pulseView = findViewById(R.id.pulseRing);
        if (pulseView != null) {
            animatePulse(pulseView);
        }

        // Auto-accept runs after the ringer has started, so acceptCall stops that ringer straight
        // away and sends the connected status.
        if (getIntent().getBooleanExtra("auto_accept", false)) {
            android.util.Log.e("WORKER_USER_CALL", "Auto-accepting call via PendingIntent call_id=" + callId);
            acceptCall();
        }

        BackPressedCallback backCallback = new BackPressedCallback(this, 2);

        // Registered with this activity as lifecycle owner, so the dispatcher drops the callback
        // once the activity is destroyed.
        getOnBackPressedDispatcher().addCallback(this, backCallback);
    }

    /**
     * Posts status connected to apiBaseUrl + worker-connects/calls/{callId}/respond; with a base
     * of …/api/ and id 42 this gives …/api/worker-connects/calls/42/respond. The ringer,
     * notification and timeout are stopped before the request is sent, so they end whether or not
     * the request succeeds.
     */
    public final void acceptCall() {
        // Prevent duplicate accept taps
        if (answered)
            return;
        // Set before any network work and shared with declineCall, so the first of accept, decline
        // or auto-accept wins and later taps return at once.
        answered = true;

        stopRinger("ANSWER");

        android.util.Log.e("WORKER_USER_CALL", "WORKER_CALL_STATE_CHANGED call_id=" + callId + " state=ANSWERING");

        // Dismiss notification & cancel timeout
        CallNotificationHelper.dismissNotification(this, callId);
        CallNotificationHelper.cancelTimeout(this, callId);

        android.util.Log.e("WORKER_USER_CALL", "CALL_ACCEPT_PRESSED call_id=" + callId);
        android.util.Log.e("WORKER_USER_CALL", "CALL_ACCEPT_API_STARTED call_id=" + callId);
        android.util.Log.e("WORKER_USER_CALL", "WORKER_CALL_ANSWER_PRESSED");
        android.util.Log.e("WORKER_USER_CALL", "WORKER_CALL_ANSWER_ACTION call_id=" + callId);
        android.util.Log.e("WORKER_USER_CALL", "WORKER_CALL_ACCEPT_API");

        String url = apiBaseUrl + "worker-connects/calls/" + callId + "/respond";
        JSONObject json = new JSONObject();
        // JSONObject.put with a non-null string key and a string value cannot throw here, so the
        // empty catch never runs.
        try {
            json.put("status", "connected");
        } catch (JSONException ignored) {
        }

        // This pair of listeners differs from declineCall's pair only by its codes: 2 and 3 here,
        // 0 and 1 there.
        AcceptRequest request = new AcceptRequest(
                this,
                url,
                json,
                new ResponseListener(this, 2),
                new ResponseListener(this, 3));

        requestQueue.add(request);
    }

    /**
     * Posts status "rejected" to the same endpoint that acceptCall uses, with its own request and
     * listener classes. It shares the answered flag, so a call already accepted or declined is
     * left alone.
     */
    public final void declineCall() {
        if (answered)
            return;
        answered = true;

        stopRinger("DECLINE");

        android.util.Log.e("WORKER_USER_CALL", "WORKER_CALL_STATE_CHANGED call_id=" + callId + " state=DECLINING");

        // Dismiss notification & cancel timeout
        CallNotificationHelper.dismissNotification(this, callId);
        CallNotificationHelper.cancelTimeout(this, callId);

        android.util.Log.e("WORKER_USER_CALL", "WORKER_CALL_DECLINE_ACTION call_id=" + callId);

        String url = apiBaseUrl + "worker-connects/calls/" + callId + "/respond";
        JSONObject json = new JSONObject();
        try {
            json.put("status", "rejected");
        } catch (JSONException ignored) {
        }

        AcceptRequest request = new AcceptRequest(
                this,
                url,
                json,
                new ResponseListener(this, 0),
                new ResponseListener(this, 1));

        requestQueue.add(request);
    }

    // ------------------------------------------------------------------
    // Pulse ripple animation
    // ------------------------------------------------------------------
    public final void animatePulse(android.view.View ripple) {
        // Resetting to full size and full opacity first means every call starts the ring from the
        // same state, even after an earlier run ended at 1.4x and transparent.
        ripple.setScaleX(1f);
        ripple.setScaleY(1f);
        ripple.setAlpha(1f);

        long duration = 1800;

        // Grows to 1.4 times its size while fading out over 1.8 s. The end action runs only if the
        // animation completes, not if it is cancelled.
        ripple.animate()
                .scaleX(1.4f)
                .scaleY(1.4f)
                .alpha(0f)
                .setDuration(duration)
                .withEndAction(new PulseEndAction(12, this, ripple))
                .start();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        requestQueue.stop();
        if (duplicate) {
            return;
        }
        android.util.Log.e("WORKER_USER_CALL", "INCOMING_SCREEN_FINISHED call_id=" + callId);
        // onDestroy runs on every exit path but a duplicate launch (timeout, accept, decline), so
        // this cleanup repeats work some paths already did.
        stopRinger("DESTROY");

        // Cancel notification and timeout
        CallNotificationHelper.dismissNotification(this, callId);
        CallNotificationHelper.cancelTimeout(this, callId);
        try {
            // Unregistering a receiver that is not registered fails; the error is swallowed.
            unregisterReceiver(hangupReceiver);
        } catch (Exception ignored) {
        }
        if (pusher != null) {
            pusher.disconnect();
        }
        // Cleared only while it still holds this screen's id, so a newer screen that has claimed a
        // different call keeps its claim.
        if (activeCallId != null && activeCallId.equals(callId)) {
            activeCallId = null;
        }
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent); // CRITICAL: Update the internal intent so getIntent() gets the new one
        // callId is not re-read from the new intent, so the accept goes to the call this screen
        // was created for; answered turns a repeat into a no-op.
        if (intent.getBooleanExtra("auto_accept", false)) {
            android.util.Log.e("WORKER_USER_CALL", "Auto-accepting call onNewIntent call_id=" + callId);
            acceptCall();
        }
    }

    /**
     * Called on timeout, accept, decline and destroy; the reason appears only in the log line.
     */
    public final void stopRinger(String actionName) {
        AudioService.stopRinging(this);
        android.util.Log.e("WORKER_USER_CALL", "WORKER_CALL_RINGER_STOP call_id=" + callId + " reason=" + actionName);
    }

    /**
     * Native string, read only for the fallback API URL in onCreate.
     */
    private native String support();
}
