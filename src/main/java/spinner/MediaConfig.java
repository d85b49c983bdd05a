/*
 * Holds the spinner's five optional media sources: the start and end videos, and the background,
 * reveal and final sounds. The sounds use the VideoSource type too. Every field is final and set
 * once, so callers check each one for null.
 */
package spinner;

/** The spinner's optional media; any of them may be null. */
public final class MediaConfig {
    public final VideoSource startVideo;
    public final VideoSource endVideo;
    public final VideoSource backgroundSound;
    public final VideoSource revealSound;
    public final VideoSource finalSound;

    public MediaConfig(VideoSource startVideo, VideoSource endVideo, VideoSource backgroundSound,
                       VideoSource revealSound, VideoSource finalSound) {
        this.startVideo = startVideo;
        this.endVideo = endVideo;
        this.backgroundSound = backgroundSound;
        this.revealSound = revealSound;
        this.finalSound = finalSound;
    }
}
