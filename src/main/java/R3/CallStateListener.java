package R3;

import org.webrtc.VideoTrack;

/** Told of a worker call's changes by ActiveCallManager; WorkerCallActivity shows them. */
public interface CallStateListener {
    void onCallStateChanged(int state);

    void onDurationChanged(int seconds);

    void onMuteChanged(boolean muted);

    void onSpeakerChanged(boolean on);

    void onVideoChanged(boolean on);

    void onLocalVideoTrack(VideoTrack track);

    void onRemoteVideoTrack(VideoTrack track);
}
