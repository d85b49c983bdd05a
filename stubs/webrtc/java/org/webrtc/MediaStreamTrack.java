/*
 * Stand-in for the WebRTC library (org.webrtc), which is not served for this host: just the
 * members the worker-call engine and screen call. It carries no media: tracks, renderers and peer
 * connections are made, switched and ended, but no audio or video flows.
 */
package org.webrtc;

/** An audio or video track: its id and whether it is enabled. */
public class MediaStreamTrack {
    private final String id;
    private boolean enabled = true;
    private boolean disposed;

    MediaStreamTrack(String id) {
        this.id = id;
    }

    public boolean enabled() {
        return enabled;
    }

    public boolean setEnabled(boolean enabled) {
        this.enabled = enabled;
        return !disposed;
    }

    public void dispose() {
        disposed = true;
    }
}
