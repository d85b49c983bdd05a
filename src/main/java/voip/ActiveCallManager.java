/*
 * Runs the app's single worker call through a lazily created singleton. Every state change goes
 * through setCallState: state 5 starts the one-second duration tick and the foreground service,
 * and states 7 and 8 release every resource and stop that service. Listeners hear each change.
 * Async work captures a generation, and results whose generation no longer equals callGeneration
 * are dropped. appContext and requestQueue must be set before signaling, the invite or the
 * connected state are used, since those paths dereference them unchecked.
 */
package voip;

import android.content.Context;
import android.content.Intent;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import api.ApiClient;

import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.pusher.client.Pusher;
import com.pusher.client.PusherOptions;
import com.pusher.client.channel.PrivateChannelEventListener;
import com.pusher.client.channel.PusherEvent;
import com.pusher.client.connection.ConnectionEventListener;
import com.pusher.client.connection.ConnectionState;
import com.pusher.client.connection.ConnectionStateChange;
import com.solvavo.solvavo.config.NativeConfig;
import com.solvavo.solvavo.notification.WorkerCallForegroundService;

import F3.CallAudioController;

import R3.CallStateListener;

import common.CallUtils;

import handlers.AuthorizedRequest;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.webrtc.AudioTrack;
import org.webrtc.EglBase;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.VideoTrack;

/**
 * The one worker call of the app (voice or video): its state (2 calling, 4 connecting,
 * 5 connected, 6 ending, 7 ended, 8 failed), duration, mute, speaker and camera, the peer
 * connection with its local tracks, and the signaling over the API (invite, end) and the user's
 * private-worker-user-call.<id> channel, whose worker_call_state_changed events tell when the
 * other side answers ("connected"), rejects or ends. Each session has a generation; work of an
 * older session is dropped. Listeners hear every change. While connected, the call's foreground
 * service keeps it alive with its ongoing notification.
 */
public final class ActiveCallManager {
    /**
     * Created on first use; getInstance is synchronized so only one instance is ever made.
     */
    private static ActiveCallManager instance;

    public VideoTrack localVideoTrack;
    public VideoTrack remoteVideoTrack;
    public AudioTrack remoteAudioTrack;
    public EglBase eglBase;
    /**
     * Stays empty until the invite response supplies an id. reportEnd sends nothing while it is
     * empty, and signaling events must carry this same id.
     */
    public String callId = "";
    public String targetUserName;
    public String targetUserProfile;
    public String targetUserPhone;
    public String chatRoomId;
    public String callType = "voice";
    public String apiBaseUrl = "";
    /**
     * Starts at 0, which resetSession restores; isCallActive counts only 2, 4 and 5.
     */
    public int callState;
    /**
     * Counted up by durationTick while connected, and sent as the duration when the end is
     * reported.
     */
    public int callDurationSeconds;
    /**
     * callerId names the private channel: 42 gives private-worker-user-call.42. receiverId goes
     * into the invite body and the service intent.
     */
    public int callerId;
    public int receiverId;
    /**
     * Each callback compares its captured generation with this one, and a mismatch marks the
     * result as belonging to an older session.
     */
    public long callGeneration;
    public boolean isMuted;
    public boolean isVideoCall;
    public boolean isSpeakerOn;
    public boolean isIncoming;
    /**
     * These flags keep the end and the answer transitions to one each, whether a server event, the
     * subscription or endCall triggers them.
     */
    public boolean endHandled;
    public boolean answerHandled;
    public boolean frontCamera = true;
    public Context appContext;
    public RequestQueue requestQueue;
    public CallAudioController audioController;
    public ToneGenerator toneGenerator;
    /**
     * Copy-on-write, so listeners can be added or removed while a notification loop is iterating.
     */
    public final List<CallStateListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Runs on the main thread. timeoutRunnable must be removed through this same handler, as
     * release and setCallState(5) do.
     */
    public final Handler timeoutHandler = new Handler(Looper.getMainLooper());
    /** No answer in time: the call fails. */
    public final Runnable timeoutRunnable = () -> {
        // Only a call still ringing (2) or connecting (4) times out; in any other state the
        // runnable does nothing.
        if (callState == 2 || callState == 4) {
            Log.w("WorkerCallSessionMgr", "Call " + callId + " not answered in time");
            reportEnd();
            setCallState(8);
        }
    };

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Self-rescheduling tick: each run adds a second, tells listeners and posts itself again one
     * second later, so three runs give callDurationSeconds 3.
     */
    private final Runnable durationTick = new Runnable() {
        @Override
        public void run() {
            // Stops the chain when the state left 5 between posting and running.
            if (callState != 5) {
                return;
            }
            callDurationSeconds++;
            for (CallStateListener listener : listeners) {
                listener.onDurationChanged(callDurationSeconds);
            }
            mainHandler.postDelayed(this, 1000);
        }
    };
    private PeerConnectionFactory factory;
    private PeerConnection peerConnection;
    private AudioTrack localAudioTrack;
    private Pusher pusher;
    /**
     * Records whether this manager started the foreground service, so a stop intent is sent only
     * after a start.
     */
    private boolean serviceRunning;

    private ActiveCallManager() {
    }

    public static synchronized ActiveCallManager getInstance() {
        if (instance == null) {
            instance = new ActiveCallManager();
        }
        return instance;
    }

    /** A call is being placed, answered or held. */
    public boolean isCallActive() {
        return callState == 2 || callState == 4 || callState == 5;
    }

    /** Ends what is left of an earlier session before a new one starts. */
    public synchronized void resetSession(long generation) {
        // Tears down timers, tone, signaling, peer connection and tracks first, then returns
        // state, duration and callId to their initial values.
        release();
        callState = 0;
        callDurationSeconds = 0;
        callId = "";
        Log.d("WorkerCallSessionMgr", "Session reset, generation " + generation);
    }

    private void release() {
        // Timers are removed first so no timeout or tick runs against a half-released session.
        timeoutHandler.removeCallbacks(timeoutRunnable);
        mainHandler.removeCallbacks(durationTick);
        stopTone();
        if (pusher != null) {
            pusher.disconnect();
            pusher = null;
        }
        // The peer connection closes before its tracks and factory are disposed, reversing the
        // creation order in initPeerConnection.
        if (peerConnection != null) {
            peerConnection.close();
            peerConnection = null;
        }
        if (localAudioTrack != null) {
            localAudioTrack.dispose();
            localAudioTrack = null;
        }
        if (localVideoTrack != null) {
            localVideoTrack.dispose();
            localVideoTrack = null;
        }
        // Remote tracks are only dropped here, not disposed.
        remoteVideoTrack = null;
        remoteAudioTrack = null;
        if (factory != null) {
            factory.dispose();
            factory = null;
        }
    }

    /**
     * Nulls the generator after release, so calling this again does nothing.
     */
    private void stopTone() {
        if (toneGenerator != null) {
            toneGenerator.stopTone();
            toneGenerator.release();
            toneGenerator = null;
        }
    }

    public synchronized void setCallState(int state) {
        // Logs the old and the new state names before callState is overwritten.
        Log.d("WorkerCallSessionMgr", "State " + CallUtils.stateName(callState) + " -> " + CallUtils.stateName(state));
        callState = state;
        if (state == 5) {
            // On connect, the no-answer timeout is cancelled and the tone stops. The tick is
            // removed before it is posted again, so only one one-second chain runs.
            timeoutHandler.removeCallbacks(timeoutRunnable);
            stopTone();
            mainHandler.removeCallbacks(durationTick);
            mainHandler.postDelayed(durationTick, 1000);
            serviceRunning = true;
            // The service receives the call details, and initial_seconds carries the current count
            // so its timer starts from there.
            ContextCompat.startForegroundService(appContext, new Intent(appContext, WorkerCallForegroundService.class)
                    .setAction("com.solvavo.solvavo.ACTION_START_CALL")
                    .putExtra("call_id", callId).putExtra("target_user_id", receiverId)
                    .putExtra("target_user_name", targetUserName).putExtra("target_user_profile", targetUserProfile)
                    .putExtra("chat_room_id", chatRoomId).putExtra("call_type", callType)
                    .putExtra("api_url_base", apiBaseUrl).putExtra("initial_seconds", callDurationSeconds));
        } else if (state == 7 || state == 8) {
            // On end or failure, everything is released and call audio stops. The service is
            // stopped only if this manager started it.
            release();
            if (audioController != null) {
                audioController.stop();
            }
            if (serviceRunning) {
                serviceRunning = false;
                appContext.startService(new Intent(appContext, WorkerCallForegroundService.class)
                        .setAction("com.solvavo.solvavo.ACTION_STOP_CALL"));
            }
        }
        // Listeners are told after all side effects, so they see the new state with resources
        // already handled.
        for (CallStateListener listener : listeners) {
            listener.onCallStateChanged(state);
        }
    }

    /** The speakerphone was switched (F3.CallAudioController's listener). */
    public void onSpeakerRouteChanged(boolean on) {
        // Only records and broadcasts the route; toggleSpeaker never sets isSpeakerOn itself, so
        // the field changes only when this runs.
        isSpeakerOn = on;
        for (CallStateListener listener : listeners) {
            listener.onSpeakerChanged(on);
        }
    }

    /** Listens on the user's call channel for the other side's answer, rejection or end. */
    public void connectSignaling(long generation) {
        // The options carry the API auth token so the private channel can be authorized.
        PusherOptions options = NativeConfig.createAuthenticatedPusherOptions(
                new ApiClient(appContext).getAuthToken(), appContext.getPackageName());
        Pusher client = new Pusher(NativeConfig.getAppKey(), options);
        // The field always points at the newest client; the connection listener compares against
        // it.
        pusher = client;
        // A session ended while its connection was still being made closes it once it is up.
        client.connect(new ConnectionEventListener() {
            @Override
            public void onConnectionStateChange(ConnectionStateChange change) {
                // A client that finishes connecting after it has been replaced or released
                // disconnects itself instead of staying open.
                if (change.getCurrentState() == ConnectionState.CONNECTED && pusher != client) {
                    client.disconnect();
                }
            }

            @Override
            public void onError(String message, String code, Exception e) {
                Log.w("WorkerCallSessionMgr", "Signaling connection error " + code + ": " + message);
            }
        }, ConnectionState.CONNECTED);
        String channel = "private-worker-user-call." + callerId;
        PrivateChannelEventListener listener = new PrivateChannelEventListener() {
            @Override
            public void onEvent(PusherEvent event) {
                try {
                    JSONObject data = new JSONObject(event.getData());
                    // Handling is posted to the main thread with the generation captured when
                    // signaling was connected.
                    mainHandler.post(() -> onCallEvent(generation, data));
                } catch (Exception e) {
                    // Event data that cannot be parsed is logged and dropped.
                    Log.w("WorkerCallSessionMgr", "Unreadable call event", e);
                }
            }

            @Override
            public void onSubscriptionSucceeded(String channelName) {
                // An answered incoming call is connected once its signaling is up.
                mainHandler.post(() -> {
                    // An answered incoming call waits in state 4. The first successful
                    // subscription moves it to 5, and answerHandled stops a later "connected"
                    // event from repeating that.
                    if (generation == callGeneration && isIncoming && callState == 4 && !answerHandled) {
                        answerHandled = true;
                        setCallState(5);
                    }
                });
            }

            @Override
            public void onAuthenticationFailure(String message, Exception e) {
                Log.w("WorkerCallSessionMgr", "Call channel refused: " + message, e);
            }
        };
        // Only worker_call_state_changed is bound on this channel.
        client.subscribePrivate(channel, listener, "worker_call_state_changed");
    }

    private void onCallEvent(long generation, JSONObject data) {
        // Stale generations and events naming another call id are ignored: an event for call "12"
        // is dropped while callId is "15".
        if (generation != callGeneration || !data.optString("call_id").equals(callId)) {
            return;
        }
        String status = data.optString("status");
        // "connected" connects once while active; "rejected", "ended" and "missed" each end the
        // call as 7, also only once.
        if ("connected".equals(status) && !answerHandled && isCallActive()) {
            answerHandled = true;
            setCallState(5);
        } else if (("rejected".equals(status) || "ended".equals(status) || "missed".equals(status))
                && !endHandled && isCallActive()) {
            endHandled = true;
            setCallState(7);
        }
    }

    /** The peer connection with this side's tracks: audio, and the camera for a video call. */
    public void initPeerConnection(long generation) {
        // A new factory for each session; release disposes it.
        factory = new PeerConnectionFactory();
        peerConnection = factory.createPeerConnection();
        // Track ids carry the generation, so generation 3 gives audio-3 and video-3.
        localAudioTrack = factory.createAudioTrack("audio-" + generation);
        peerConnection.addTrack(localAudioTrack);
        if (isVideoCall) {
            localVideoTrack = factory.createVideoTrack("video-" + generation);
            peerConnection.addTrack(localVideoTrack);
            // Listeners receive the local camera track of a video call so they can render a
            // preview.
            for (CallStateListener listener : listeners) {
                listener.onLocalVideoTrack(localVideoTrack);
            }
        }
        // Applies the current speaker choice to the controller at setup.
        if (audioController != null) {
            audioController.setSpeakerOn(isSpeakerOn);
        }
    }

    /** Rings the other side: POST worker-connects/calls, which answers with the call's id. */
    public void sendCallInvite(long generation) {
        JSONObject body = new JSONObject();
        try {
            body.put("receiver_id", receiverId).put("call_type", callType).put("chat_room_id", chatRoomId);
        } catch (Exception ignored) {
            // Plain keys and values.
        }
        // The response's data.id becomes callId, but only while the generation still matches.
        requestQueue.add(new AuthorizedRequest(appContext, Request.Method.POST, apiBaseUrl + "worker-connects/calls", body,
                response -> {
                    JSONObject call = response.optJSONObject("data");
                    if (generation == callGeneration && call != null) {
                        callId = call.optString("id");
                    }
                },
                error -> {
                    Log.e("WorkerCallSessionMgr", "Call invite failed: " + error);
                    // A failed invite fails the call (8) only if it is the current session and
                    // still active.
                    if (generation == callGeneration && isCallActive()) {
                        setCallState(8);
                    }
                }));
    }

    private void reportEnd() {
        // Nothing is sent before the invite returned an id or without a request queue.
        if (callId.isEmpty() || requestQueue == null) {
            return;
        }
        JSONObject body = new JSONObject();
        try {
            // Sends the seconds counted by durationTick.
            body.put("duration", callDurationSeconds);
        } catch (Exception ignored) {
            // A plain key.
        }
        // The result is only logged; a failed report does not change the call state.
        requestQueue.add(new AuthorizedRequest(appContext, Request.Method.POST,
                apiBaseUrl + "worker-connects/calls/" + callId + "/end", body,
                response -> Log.d("WorkerCallSessionMgr", "Call end reported"),
                error -> Log.w("WorkerCallSessionMgr", "Call end report failed: " + error)));
    }

    /** Hangs up this side: the server hears of it and the call ends. */
    public synchronized void endCall() {
        // Only an active call that has not already been ended goes on, so repeated calls return
        // early.
        if (!isCallActive() || endHandled) {
            return;
        }
        endHandled = true;
        // Passes through 6 so listeners see the ending state before 7 releases resources.
        setCallState(6);
        reportEnd();
        setCallState(7);
    }

    public void toggleMute() {
        isMuted = !isMuted;
        // Muting disables the local audio track instead of removing it.
        if (localAudioTrack != null) {
            localAudioTrack.setEnabled(!isMuted);
        }
        for (CallStateListener listener : listeners) {
            listener.onMuteChanged(isMuted);
        }
    }

    public void toggleSpeaker() {
        // Asks the controller for the opposite route; nothing happens without a controller.
        if (audioController != null) {
            audioController.setSpeakerOn(!isSpeakerOn);
        }
    }

    /** Turns this side's camera off or on again. */
    public void toggleVideo() {
        // isVideoCall doubles as the camera-on flag, so turning the camera off also sets it to
        // false.
        isVideoCall = !isVideoCall;
        if (localVideoTrack != null) {
            localVideoTrack.setEnabled(isVideoCall);
        }
        for (CallStateListener listener : listeners) {
            listener.onVideoChanged(isVideoCall);
        }
    }

    /** Front or back camera; the capture follows it (no camera in the stand-in WebRTC). */
    public void switchCamera() {
        // Only the flag flips here.
        frontCamera = !frontCamera;
    }
}
