/*
 * Stand-in for the WebRTC library (org.webrtc), which is not served for this host: just the
 * members the worker-call engine and screen call. It carries no media: tracks, renderers and peer
 * connections are made, switched and ended, but no audio or video flows.
 */
package org.webrtc;

/** The shared drawing context of the video renderers. */
public class EglBase {
    /** A renderer's view of the shared context. */
    public interface Context {
    }

    private final Context context = new Context() {
    };

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }

    public void release() {
    }
}
