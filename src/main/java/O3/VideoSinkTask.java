package O3;

import com.solvavo.solvavo.screens.WorkerCallActivity;

import org.webrtc.VideoTrack;

/** Shows a video track; the selector tells where: 1 the local preview, 0 the remote view. */
public final class VideoSinkTask implements Runnable {
    private final WorkerCallActivity screen;
    private final VideoTrack track;
    private final int selector;

    public VideoSinkTask(WorkerCallActivity screen, VideoTrack track, int selector) {
        this.screen = screen;
        this.track = track;
        this.selector = selector;
    }

    @Override
    public void run() {
        screen.initRenderers();
        if (screen.renderersInitialized) {
            track.addSink(selector == 1 ? screen.localRenderer : screen.remoteRenderer);
        }
    }
}
