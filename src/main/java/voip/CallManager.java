package voip;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import api.ApiClient;

import calls.AuthenticatedJsonRequest;

import com.android.volley.toolbox.InterceptingHurlStack;
import com.android.volley.toolbox.Volley;

import common.CallUtils;

import F3.CallAudioController;

import org.json.JSONObject;
import org.webrtc.AudioTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;

/**
 * The support (help line) call: its state (0 idle, 1 ringing, 3 in the call, 7 ended), kept in
 * step with callsupport.CallStateMirror.callState for the notification service; answering
 * makes the peer connection with this side's audio, routes the call audio and tells the caller
 * (POST <base>/call/signal type "answer"); ending closes it.
 */
public final class CallManager {
    private static CallManager instance;

    public CallAudioController audioController;
    public int callState;
    public int targetUserId;
    public String targetUserName;
    public String apiUrlBase;
    public String callId;
    /** When the call was answered (SystemClock.elapsedRealtime), for the in-call timer. */
    public long answeredAt;
    private PeerConnection peerConnection;
    private AudioTrack localAudioTrack;

    private CallManager() {
    }

    public static synchronized CallManager getInstance() {
        if (instance == null) {
            instance = new CallManager();
        }
        return instance;
    }

    public void setState(int state) {
        Log.d("CallManager", "State " + CallUtils.stateName(callState) + " -> " + CallUtils.stateName(state));
        callState = state;
        synchronized (callsupport.CallStateMirror.class) {
            callsupport.CallStateMirror.callState = state;
        }
    }

    /** Answers the ringing call from targetUserId. */
    public synchronized void answer(Context context, int targetUserId, String targetUserName, String apiUrlBase,
                                    String callId) {
        Context app = context.getApplicationContext();
        this.targetUserId = targetUserId;
        this.targetUserName = targetUserName;
        this.apiUrlBase = apiUrlBase;
        this.callId = callId;
        PeerConnectionFactory factory = new PeerConnectionFactory();
        peerConnection = factory.createPeerConnection();
        localAudioTrack = factory.createAudioTrack("support-audio");
        peerConnection.addTrack(localAudioTrack);
        if (audioController != null) {
            audioController.stop();
        }
        audioController = new CallAudioController(app);
        answeredAt = SystemClock.elapsedRealtime();
        setState(3);
        if (targetUserId != 0 && apiUrlBase != null && !apiUrlBase.isEmpty()) {
            JSONObject body = new JSONObject();
            try {
                body.put("to_user_id", targetUserId).put("type", "answer").put("payload", new JSONObject().toString());
            } catch (Exception ignored) {
                // Plain keys and values.
            }
            String base = apiUrlBase.endsWith("/") ? apiUrlBase.substring(0, apiUrlBase.length() - 1) : apiUrlBase;
            Volley.newRequestQueue(app, new InterceptingHurlStack(app)).add(new AuthenticatedJsonRequest(
                    base + "/call/signal", body,
                    response -> Log.d("CallManager", "Answer sent"),
                    error -> Log.w("CallManager", "Answer signal failed: " + error),
                    new ApiClient(app).getAuthToken(), app));
        }
    }

    /** Hangs up: the connection closes, the audio goes back to normal and the call is ended. */
    public synchronized void endCall() {
        if (peerConnection != null) {
            peerConnection.close();
            peerConnection = null;
        }
        if (localAudioTrack != null) {
            localAudioTrack.dispose();
            localAudioTrack = null;
        }
        if (audioController != null) {
            audioController.stop();
            audioController = null;
        }
        setState(7);
    }
}
