/*
 * Stand-in for the WebRTC library (org.webrtc), which is not served for this host: just the
 * members the worker-call engine and screen call. It carries no media: tracks, renderers and peer
 * connections are made, switched and ended, but no audio or video flows.
 */
package org.webrtc;

/** Makes peer connections and local tracks. */
public class PeerConnectionFactory {
    public PeerConnection createPeerConnection() {
        return new PeerConnection();
    }

    public AudioTrack createAudioTrack(String id) {
        return new AudioTrack(id);
    }

    public VideoTrack createVideoTrack(String id) {
        return new VideoTrack(id);
    }

    public void dispose() {
    }
}
