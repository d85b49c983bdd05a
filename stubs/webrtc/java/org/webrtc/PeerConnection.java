/*
 * Stand-in for the WebRTC library (org.webrtc), which is not served for this host: just the
 * members the worker-call engine and screen call. It carries no media: tracks, renderers and peer
 * connections are made, switched and ended, but no audio or video flows.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/** A call's connection to the other side: its local tracks, until it is closed. */
public class PeerConnection {
    private final List<MediaStreamTrack> tracks = new ArrayList<>();
    private boolean closed;

    PeerConnection() {
    }

    public void addTrack(MediaStreamTrack track) {
        if (closed) {
            throw new IllegalStateException("PeerConnection is closed");
        }
        tracks.add(track);
    }

    public void close() {
        closed = true;
        tracks.clear();
    }

}
