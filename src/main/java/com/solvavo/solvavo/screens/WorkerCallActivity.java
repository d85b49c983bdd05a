/*
 * Runs one call screen on top of a call session that lives in the ActiveCallManager singleton, not
 * in the activity. It reads call details from the intent and fills any gaps from a session that is
 * already running. Once microphone permission is granted, it either reattaches to that session or
 * sets up a fresh incoming or outgoing one. The manager reports changes through the
 * CallStateListener callbacks, and each one is forwarded to the UI thread as a small task. The
 * activity listens only between onStart and onStop, attaches video sinks in that same window, and
 * keeps a hangup broadcast receiver from onCreate until onDestroy.
 */
package com.solvavo.solvavo.screens;

import A1.DelayedTask;
import A1.InsetsListener;

import C3.BackPressedCallback;
import common.CallEndReceiver;
import common.CallUtils;
import C3.ToggleClickListener;

import F3.CallAudioController;

import notifications.CallNotificationHelper;

import api.ApiClient;

import network.UrlResolver;

import utils.NotificationChannelFactory;

import O3.BooleanUiTask;
import O3.ButtonClickListener;
import O3.DialogClickListener;
import O3.PulseEndAction;
import O3.StatusUpdateTask;
import O3.VideoSinkTask;

import voip.ActiveCallManager;
import R3.CallStateListener;

import android.Manifest;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.android.volley.toolbox.InterceptingHurlStack;
import com.android.volley.toolbox.Volley;

import com.solvavo.solvavo.R;

import de.hdodenhof.circleimageview.CircleImageView;

import base.BaseActivity;

import java.util.Locale;

import org.webrtc.EglBase;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoTrack;

public class WorkerCallActivity extends BaseActivity implements CallStateListener {

    /**
     * Static, so it outlives any one screen. It is written in onCreate (even when null) and again
     * when an incoming session is set up, but the outgoing path does not update it.
     */
    public static String activeCallId = null;

    public SurfaceViewRenderer remoteRenderer;
    public SurfaceViewRenderer localRenderer;
    public LinearLayout audioLayout;
    public CircleImageView avatarImage;
    public TextView contactNameText, statusText;
    public CardView videoCard;
    public ImageButton muteButton, speakerButton, videoButton, cameraSwitchButton, endCallButton;

    public boolean isIncoming;
    /**
     * The empty default never survives onCreate, which overwrites apiBaseUrl with the intent
     * extra; the extra may be null.
     */
    public String callId, callType, targetUserName, targetUserProfile, targetUserPhone, chatRoomId, apiBaseUrl = "";
    public int targetUserId;
    /**
     * Guards initRenderers so each renderer is initialized once per activity, and lets onDestroy
     * release the renderers only if they were initialized.
     */
    public boolean renderersInitialized = false;

    /**
     * Receives the hangup broadcast registered in onCreate and is unregistered in onDestroy. The 8
     * is passed through as is.
     */
    public final CallEndReceiver hangupReceiver = new CallEndReceiver(8, this);

    /**
     * Only video calls get sinks. initRenderers runs first because a SurfaceViewRenderer must be
     * initialized before frames reach it. An exception from addSink is swallowed, so a failing
     * track leaves the screen running without that picture.
     */
    public final void attachVideoSinks() {
        if ("video".equalsIgnoreCase(callType)) {
            initRenderers();
            ActiveCallManager mgr = ActiveCallManager.getInstance();
            if (mgr.localVideoTrack != null) {
                try { mgr.localVideoTrack.addSink(localRenderer); } catch (Exception ignored) {}
            }
            if (mgr.remoteVideoTrack != null) {
                try { mgr.remoteVideoTrack.addSink(remoteRenderer); } catch (Exception ignored) {}
            }
        }
    }

    public final void initRenderers() {
        // Both the flag and the call type must pass. A voice call therefore never touches the EGL
        // context, and a second call does nothing.
        if (!renderersInitialized && "video".equalsIgnoreCase(callType)) {
            ActiveCallManager mgr = ActiveCallManager.getInstance();
            // The shared EGL context is created on first need
            if (mgr.eglBase == null) {
                mgr.eglBase = EglBase.create();
            }
            // Both renderers bind to the manager's single EGL context, which is shared across
            // activity instances. The null argument registers no renderer event callbacks.
            localRenderer.init(mgr.eglBase.getEglBaseContext(), null);
            remoteRenderer.init(mgr.eglBase.getEglBaseContext(), null);
            // The local camera preview is shown mirrored. The remote view uses the hardware scaler
            // when the surface size differs from the frame size.
            localRenderer.setMirror(true);
            remoteRenderer.setEnableHardwareScaler(true);
            renderersInitialized = true;
        }
    }

    /**
     * Chooses one of three paths. An active session is only reattached to the UI. Otherwise a new
     * incoming or outgoing session is built inside the manager. It must run only after
     * RECORD_AUDIO is granted, which is why both onCreate and onRequestPermissionsResult gate it.
     */
    public final void startOrResumeCall() {
        ActiveCallManager callManager = ActiveCallManager.getInstance();
        // Reattach path: nothing in the session changes. The current state, duration, mute, video
        // and speaker values are pushed to the views, then sinks are attached.
        if (callManager.isCallActive()) {
            Log.d("WorkerCallActivity", "WORKER_CALL_UI_REATTACH call_id=" + callManager.callId + " state=" + CallUtils.stateName(callManager.callState));
            updateStatusText(callManager.callState);
            runOnUiThread(new StatusUpdateTask(this, callManager.callDurationSeconds, 0));
            runOnUiThread(new BooleanUiTask(this, callManager.isMuted, 1));
            runOnUiThread(new BooleanUiTask(this, callManager.isVideoCall, 2));
            runOnUiThread(new BooleanUiTask(this, callManager.isSpeakerOn, 0));
            attachVideoSinks();
        } else {
            if (isIncoming) {
                // Holds the manager's monitor while its session fields are rewritten, so other
                // code that synchronizes on the same instance sees either the old session or the
                // fully reset one.
                synchronized (callManager) {
                    // The application context and Volley queue are set once per process. Using the
                    // application context rather than the activity keeps the manager from holding
                    // a destroyed screen.
                    if (callManager.appContext == null) {
                        Context applicationContext = getApplicationContext();
                        callManager.appContext = applicationContext;
                        callManager.requestQueue = Volley.newRequestQueue(applicationContext, new InterceptingHurlStack(applicationContext));
                    }
                    // Each new session gets the next generation number, for example 3 becomes 4.
                    // That number is passed to resetSession and every setup call below it.
                    long generation = callManager.callGeneration + 1L;
                    callManager.callGeneration = generation;
                    callManager.resetSession(generation);
                    callManager.callerId = new ApiClient(callManager.appContext).getUserId();
                    callManager.isIncoming = true;
                    // A missing call id is stored as "", and activeCallId mirrors the stored
                    // value, so it is never null on this path.
                    callManager.callId = callId == null ? "" : callId;
                    activeCallId = callManager.callId;
                    callManager.receiverId = targetUserId;
                    callManager.targetUserName = targetUserName == null ? "Contact" : targetUserName;
                    callManager.targetUserProfile = targetUserProfile;
                    callManager.targetUserPhone = targetUserPhone;
                    callManager.chatRoomId = chatRoomId;
                    // A missing type falls back to voice. isVideoCall is then derived
                    // case-insensitively, so "VIDEO" counts as video and null counts as voice.
                    callManager.callType = callType == null ? "voice" : callType;
                    callManager.apiBaseUrl = apiBaseUrl == null ? "" : apiBaseUrl;
                    callManager.callDurationSeconds = 0;
                    callManager.isMuted = false;
                    callManager.isVideoCall = "video".equalsIgnoreCase(callManager.callType);
                    callManager.isSpeakerOn = true;
                    callManager.endHandled = false;
                    callManager.answerHandled = false;
                    // Any audio controller left from an earlier session is stopped before its
                    // replacement is created and given its listener.
                    CallAudioController previousController = callManager.audioController;
                    if (previousController != null) {
                        previousController.stop();
                    }
                    callManager.audioController = new CallAudioController(callManager.appContext);
                    callManager.audioController.listener = new InsetsListener(23, callManager);
                    // State 4 is what updateStatusText renders as "Connecting...". The timeout
                    // runnable is posted 20000 ms later on the manager's handler.
                    callManager.setCallState(4);
                    callManager.connectSignaling(generation);
                    callManager.initPeerConnection(generation);
                    callManager.timeoutHandler.postDelayed(callManager.timeoutRunnable, 20000L);
                    Log.e("WORKER_USER_CALL", "CALL_ACCEPT call_id=" + callManager.callId + " generation=" + generation);
                }
            } else {
                // The outgoing path mirrors the incoming one with these differences: the call id
                // is cleared to "", activeCallId is left alone, the state is 2 ("Calling..."), an
                // invite is sent, and a ringback tone starts.
                synchronized (callManager) {
                    if (callManager.appContext == null) {
                        Context applicationContext = getApplicationContext();
                        callManager.appContext = applicationContext;
                        callManager.requestQueue = Volley.newRequestQueue(applicationContext, new InterceptingHurlStack(applicationContext));
                    }
                    long generation = callManager.callGeneration + 1L;
                    callManager.callGeneration = generation;
                    callManager.resetSession(generation);
                    callManager.callerId = new ApiClient(callManager.appContext).getUserId();
                    callManager.isIncoming = false;
                    callManager.receiverId = targetUserId;
                    callManager.targetUserName = targetUserName == null ? "Contact" : targetUserName;
                    callManager.targetUserProfile = targetUserProfile;
                    callManager.targetUserPhone = targetUserPhone;
                    callManager.chatRoomId = chatRoomId;
                    callManager.callType = callType == null ? "voice" : callType;
                    callManager.apiBaseUrl = apiBaseUrl == null ? "" : apiBaseUrl;
                    callManager.callId = "";
                    callManager.callDurationSeconds = 0;
                    callManager.isMuted = false;
                    callManager.isVideoCall = "video".equalsIgnoreCase(callManager.callType);
                    callManager.isSpeakerOn = true;
                    callManager.endHandled = false;
                    callManager.answerHandled = false;
                    CallAudioController previousController = callManager.audioController;
                    if (previousController != null) {
                        previousController.stop();
                    }
                    callManager.audioController = new CallAudioController(callManager.appContext);
                    callManager.audioController.listener = new InsetsListener(23, callManager);
                    callManager.setCallState(2);
                    callManager.connectSignaling(generation);
                    callManager.initPeerConnection(generation);
                    callManager.timeoutHandler.postDelayed(callManager.timeoutRunnable, 20000L);
                    Log.e("WORKER_USER_CALL",
                            "CALL_OUTGOING_STARTED caller_id=" + callManager.callerId + " receiver_id=" + targetUserId + " generation=" + generation);
                    // The invite goes out after the signaling and peer connection setup calls,
                    // carrying the same generation.
                    callManager.sendCallInvite(generation);
                    try {
                        // Volume 80 of 100. A failure here is only logged and does not abort the
                        // call.
                        callManager.toneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 80);
                        callManager.toneGenerator.startTone(ToneGenerator.TONE_SUP_RINGTONE);
                    } catch (Exception e) {
                        Log.e("WorkerCallSessionMgr", "Tone generator error", e);
                    }
                }
            }
        }
    }

    /**
     * Plays one pulse: the view grows from 1.0 to 1.4 scale while fading from opaque to invisible
     * over 1800 ms, then PulseEndAction receives the view. The start values are reset each time,
     * so a repeated pulse begins at full size. Nothing is animated once the state is 5.
     */
    public final void pulseAndFadeView(View view) {
        ActiveCallManager callManager = ActiveCallManager.getInstance();
        if (callManager.callState == 5) {
            return;
        }
        view.setScaleX(1.0f);
        view.setScaleY(1.0f);
        view.setAlpha(1.0f);
        view.animate()
                .scaleX(1.4f)
                .scaleY(1.4f)
                .alpha(0.0f)
                .setDuration(1800)
                .withEndAction(new PulseEndAction(9, this, view))
                .start();
    }

    /**
     * When on, the button is filled white with a dark icon. When off, it is a faint translucent
     * white with a white icon. The icon resource is the same in both cases, and a missing button
     * is ignored.
     */
    public final void updateSpeakerButton(boolean isSpeakerOn) {
        if (speakerButton != null) {
            speakerButton.setImageResource(R.drawable.ic_volume);
            speakerButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(isSpeakerOn ? "#FFFFFF" : "#22FFFFFF")));
            speakerButton.setImageTintList(ColorStateList.valueOf(Color.parseColor(isSpeakerOn ? "#0B141B" : "#FFFFFF")));
        }
    }

    public final void updateStatusText(int state) {
        Log.d("WorkerCallActivity", "WORKER_CALL_UI_RENDER state=" + CallUtils.stateName(state));
        // State 5 hides the pulse overlay and shows the manager's duration as minutes:seconds. For
        // example, 125 s becomes "02:05", and 6000 s becomes "100:00", since minutes are not
        // capped.
        if (state == 5) {
            View overlay = findViewById(R.id.pulse_overlay);
            if (overlay != null) overlay.setVisibility(View.GONE);

            int dur = ActiveCallManager.getInstance().callDurationSeconds;
            statusText.setText(String.format(Locale.getDefault(), "%02d:%02d", dur / 60, dur % 60));
        } else if (state == 4) {
            statusText.setText("Connecting...");
        } else if (state == 2) {
            statusText.setText("Calling...");
        } else if (state == 6) {
            statusText.setText("Ending...");
        } else if (state == 7) {
            statusText.setText("Call ended");
            // In both end states, DelayedTask runs on the main looper one second after the text is
            // set. States not listed here leave the text unchanged.
            new Handler(Looper.getMainLooper()).postDelayed(new DelayedTask(25, this), 1000);
        } else if (state == 8) {
            statusText.setText("Call failed");
            new Handler(Looper.getMainLooper()).postDelayed(new DelayedTask(25, this), 1000);
        }
    }

    // The manager's changes, shown on the UI thread.
    @Override
    public final void onCallStateChanged(int state) {
        // StatusUpdateTask carries a state when given selector 1, and a duration in seconds when
        // given selector 0, as in onDurationChanged below.
        runOnUiThread(new StatusUpdateTask(this, state, 1));
    }

    @Override
    public final void onDurationChanged(int seconds) {
        runOnUiThread(new StatusUpdateTask(this, seconds, 0));
    }

    @Override
    public final void onMuteChanged(boolean muted) {
        // BooleanUiTask selectors as used here: 1 is mute, 0 is speaker, 2 is video.
        runOnUiThread(new BooleanUiTask(this, muted, 1));
    }

    @Override
    public final void onSpeakerChanged(boolean on) {
        runOnUiThread(new BooleanUiTask(this, on, 0));
    }

    @Override
    public final void onVideoChanged(boolean on) {
        runOnUiThread(new BooleanUiTask(this, on, 2));
    }

    @Override
    public final void onLocalVideoTrack(VideoTrack track) {
        // VideoSinkTask selector 1 is the local track and 0 is the remote track.
        runOnUiThread(new VideoSinkTask(this, track, 1));
    }

    @Override
    public final void onRemoteVideoTrack(VideoTrack track) {
        runOnUiThread(new VideoSinkTask(this, track, 0));
    }

    /**
     * Collects call details, builds the views for voice or video, registers the hangup receiver
     * and back handling, then starts or resumes the call only when the microphone permission is
     * already held.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        // Keeps the display on while this screen is showing.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The layout draws behind the status and navigation bars, which are made transparent
        // below.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);

        setContentView(R.layout.activity_call);

        isIncoming = getIntent().getBooleanExtra("is_incoming", false);
        callId = getIntent().getStringExtra("call_id");

        // -1 marks a missing user id. The <= 0 check below treats it, and any other non-positive
        // id, as absent.
        targetUserId = getIntent().getIntExtra("target_user_id", -1);
        targetUserName = getIntent().getStringExtra("target_user_name");
        targetUserProfile = getIntent().getStringExtra("target_user_profile");
        targetUserPhone = getIntent().getStringExtra("target_user_phone");
        callType = getIntent().getStringExtra("call_type");
        chatRoomId = getIntent().getStringExtra("chat_room_id");
        apiBaseUrl = getIntent().getStringExtra("api_url_base");

        // With a session already running, each extra that is null or empty is taken from the
        // manager. For example, an intent carrying only call_id keeps that id and takes the name,
        // type, room and URL from the manager.
        ActiveCallManager activeMgr = ActiveCallManager.getInstance();
        if (activeMgr.isCallActive()) {
            if (targetUserId <= 0) {
                targetUserId = activeMgr.receiverId;
            }
            if (targetUserName == null || targetUserName.isEmpty()) {
                targetUserName = activeMgr.targetUserName;
            }
            if (targetUserProfile == null || targetUserProfile.isEmpty()) {
                targetUserProfile = activeMgr.targetUserProfile;
            }
            if (targetUserPhone == null || targetUserPhone.isEmpty()) {
                targetUserPhone = activeMgr.targetUserPhone;
            }
            if (callType == null || callType.isEmpty()) {
                callType = activeMgr.callType;
            }
            if (chatRoomId == null || chatRoomId.isEmpty()) {
                chatRoomId = activeMgr.chatRoomId;
            }
            if (apiBaseUrl == null || apiBaseUrl.isEmpty()) {
                apiBaseUrl = activeMgr.apiBaseUrl;
            }
            if (callId == null || callId.isEmpty()) {
                callId = activeMgr.callId;
            }
        }

        activeCallId = callId;
        Log.e("WORKER_USER_CALL", "ACTIVE_CALL_SCREEN_SHOWN call_id=" + callId);

        // The notification is dismissed by call id, so nothing is dismissed when no id is known.
        if (callId != null && !callId.isEmpty()) {
            CallNotificationHelper.dismissNotification(this, callId);
        }

        // Without an API base from the intent, derive it from the native config string
        if (apiBaseUrl == null || apiBaseUrl.isEmpty()) {
            try {
                String nativeStr = support();
                String[] parts = nativeStr.split(":");
                if (parts.length == 3) {
                    String decrypted = UrlResolver.resolve(parts[0], parts[1]);
                    String fullUrl = decrypted + parts[2];
                    if (fullUrl.contains("/api")) {
                        apiBaseUrl = fullUrl.substring(0, fullUrl.indexOf("/api") + 5);
                    }
                }
            } catch (Exception e) {
                Log.e("WorkerCallActivity", "Dynamic API base URL resolution failed", e);
            }
        }

        remoteRenderer = findViewById(R.id.remote_video_renderer);
        localRenderer = findViewById(R.id.local_video_renderer);
        audioLayout = findViewById(R.id.audio_layout);
        avatarImage = findViewById(R.id.avatar_image);
        contactNameText = findViewById(R.id.contact_name_text);
        statusText = findViewById(R.id.status_text);
        videoCard = findViewById(R.id.video_card);

        muteButton = findViewById(R.id.mute_button);
        speakerButton = findViewById(R.id.speaker_button);
        videoButton = findViewById(R.id.video_button);
        cameraSwitchButton = findViewById(R.id.camera_switch_button);
        endCallButton = findViewById(R.id.end_call_button);

        // The back button is optional in the layout. The other views are used without null checks.
        View backBtn = findViewById(R.id.call_back_button);
        if (backBtn != null) {
            backBtn.setOnClickListener(new ButtonClickListener(this, 0));
        }

        // Mute starts in its off look. onStart later replays the manager's real mute flag.
        muteButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#22FFFFFF")));
        muteButton.setImageTintList(ColorStateList.valueOf(Color.parseColor("#FFFFFF")));

        // The initial speaker look follows the call type: on for video, off for voice. onStart
        // then pushes the manager's own isSpeakerOn, which a new session sets to true.
        updateSpeakerButton("video".equalsIgnoreCase(callType));

        contactNameText.setText(targetUserName != null ? targetUserName : "Contact");
        if (!TextUtils.isEmpty(targetUserProfile)) {
            com.bumptech.glide.Glide.with(this).load(targetUserProfile).placeholder(android.R.drawable.sym_def_app_icon)
                    .into(avatarImage);
        }

        // With no active session, the text depends only on direction, matching the state the new
        // session will enter (4 for incoming, 2 for outgoing).
        ActiveCallManager callMgr = ActiveCallManager.getInstance();
        if (callMgr.isCallActive()) {
            updateStatusText(callMgr.callState);
        } else if (isIncoming) {
            statusText.setText("Connecting...");
        } else {
            statusText.setText("Calling...");
        }

        View pulseOverlay = findViewById(R.id.pulse_overlay);
        // The pulse runs unless an active session is already in state 5.
        if (pulseOverlay != null && (!callMgr.isCallActive() || callMgr.callState != 5)) {
            pulseAndFadeView(pulseOverlay);
        }

        // The layout switches between the avatar view and the video views. initRenderers runs here
        // so the renderers are ready before onStart attaches sinks.
        if ("video".equalsIgnoreCase(callType)) {
            audioLayout.setVisibility(View.GONE);
            remoteRenderer.setVisibility(View.VISIBLE);
            videoCard.setVisibility(View.VISIBLE);
            videoButton.setVisibility(View.VISIBLE);
            cameraSwitchButton.setVisibility(View.VISIBLE);
            initRenderers();
        } else {
            audioLayout.setVisibility(View.VISIBLE);
            remoteRenderer.setVisibility(View.GONE);
            videoCard.setVisibility(View.GONE);
            videoButton.setVisibility(View.GONE);
            cameraSwitchButton.setVisibility(View.GONE);
        }

        // The toggle listeners receive only a code and no reference to this activity.
        muteButton.setOnClickListener(new ToggleClickListener(4));
        speakerButton.setOnClickListener(new ToggleClickListener(5));
        videoButton.setOnClickListener(new ToggleClickListener(6));
        cameraSwitchButton.setOnClickListener(new ToggleClickListener(7));
        endCallButton.setOnClickListener(new ButtonClickListener(this, 1));

        // Because the layout draws behind the system bars, the insets listener on the content root
        // is what keeps the content clear of them.
        View root = findViewById(android.R.id.content);
        ViewCompat.setOnApplyWindowInsetsListener(
                root,
                new InsetsListener(20, this)
        );

        IntentFilter filter = new IntentFilter("com.solvavo.solvavo.ACTION_HANGUP_WORKER");
        // From API 33, registration goes through
        // NotificationChannelFactory.registerReceiver; older releases use the plain call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            NotificationChannelFactory.registerReceiver(this, hangupReceiver, filter);
        } else {
            registerReceiver(hangupReceiver, filter);
        }

        // Back presses go to the registered callback, which is bound to this activity's lifecycle.
        getOnBackPressedDispatcher().addCallback(this, new BackPressedCallback(this, 1));

        // Without microphone permission no call is started or resumed until the request with code
        // 402 is answered.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            startOrResumeCall();
        } else {
            // Request code 402 is the one onRequestPermissionsResult matches.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 402);
        }
    }

    @Override
    public final void onDestroy() {
        Log.d("WorkerCallActivity", "WORKER_CALL_ACTIVITY_DESTROYED");
        ActiveCallManager.getInstance().listeners.remove(this);
        if (renderersInitialized) {
            try {
                localRenderer.release();
                remoteRenderer.release();
            } catch (Exception ignored) {}
            renderersInitialized = false;
        }
        try {
            unregisterReceiver(hangupReceiver);
        } catch (Exception ignored) {}
        super.onDestroy();
    }

    /**
     * Implemented in the native library loaded by the static block. Its only use here is the URL
     * derivation in onCreate.
     */
    public native String support();

    @Override
    public final void onPause() {
        super.onPause();
        Log.i("CALL_BACKGROUND", "CALL_BACKGROUND_ENTER worker_call call_id=" + callId);
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 402) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startOrResumeCall();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Microphone Permission Required");
                builder.setMessage("Microphone permission is required to transmit your voice during audio calls. Please grant the permission to proceed.");
                builder.setPositiveButton("Retry", new DialogClickListener(this, 0));
                builder.setNegativeButton("Cancel", new DialogClickListener(this, 1));
                builder.setCancelable(false);
                builder.show();
            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        Log.i("CALL_BACKGROUND", "CALL_FOREGROUND_RETURN worker_call call_id=" + callId);
        if (ActiveCallManager.getInstance().isCallActive()) {
            Log.i("CALL_AUDIO", "CALL_AUDIO_ACTIVE isConnected=" + (ActiveCallManager.getInstance().callState == 5));
            Log.i("CALL_MIC", "CALL_MIC_ACTIVE=" + !ActiveCallManager.getInstance().isMuted);
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        Log.d("WorkerCallActivity", "WORKER_CALL_ACTIVITY_STARTED");
        ActiveCallManager callStateMgr = ActiveCallManager.getInstance();
        callStateMgr.listeners.add(this);

        runOnUiThread(new StatusUpdateTask(this, callStateMgr.callState, 1));

        runOnUiThread(new StatusUpdateTask(this, callStateMgr.callDurationSeconds, 0));

        runOnUiThread(new BooleanUiTask(this, callStateMgr.isVideoCall, 2));

        runOnUiThread(new BooleanUiTask(this, callStateMgr.isMuted, 1));
        runOnUiThread(new BooleanUiTask(this, callStateMgr.isSpeakerOn, 0));

        if (callStateMgr.remoteAudioTrack != null) {
            Log.d("WorkerCallActivity", "Remote audio track received and enabled");
        }

        // Tracks that already exist are handed to the screen now, because their onLocalVideoTrack
        // and onRemoteVideoTrack callbacks may have fired while no listener was registered.
        VideoTrack localTrack = callStateMgr.localVideoTrack;
        if (localTrack != null) {
            runOnUiThread(new VideoSinkTask(this, localTrack, 1));
        }

        VideoTrack remoteTrack = callStateMgr.remoteVideoTrack;
        if (remoteTrack != null) {
            runOnUiThread(new VideoSinkTask(this, remoteTrack, 0));
        }

        attachVideoSinks();
    }

    @Override
    public final void onStop() {
        super.onStop();
        Log.d("WorkerCallActivity", "WORKER_CALL_ACTIVITY_STOPPED");

        if ("video".equalsIgnoreCase(callType)) {
            ActiveCallManager mgr = ActiveCallManager.getInstance();
            if (mgr.localVideoTrack != null) {
                try { mgr.localVideoTrack.removeSink(localRenderer); } catch (Exception ignored) {}
            }
            if (mgr.remoteVideoTrack != null) {
                try { mgr.remoteVideoTrack.removeSink(remoteRenderer); } catch (Exception ignored) {}
            }
        }

        ActiveCallManager.getInstance().listeners.remove(this);
    }

    static {
        // Loads the native library when the class is initialized, before any instance can call
        // support().
        System.loadLibrary("native-lib");
    }
}
