/*
 * Stand-in for the WebRTC library (org.webrtc), which is not served for this host: just the
 * members the worker-call engine and screen call. It carries no media: tracks, renderers and peer
 * connections are made, switched and ended, but no audio or video flows.
 */
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id);
    }
}
