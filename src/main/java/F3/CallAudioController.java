package F3;

import android.content.Context;
import android.media.AudioManager;

/** Call audio: the communication mode while a call runs, and the speakerphone. */
public final class CallAudioController {
    /** Told when the speakerphone is switched. */
    public interface SpeakerListener {
        void onSpeakerChanged(boolean on);
    }

    public SpeakerListener listener;
    private final AudioManager audioManager;

    public CallAudioController(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
    }

    public void setSpeakerOn(boolean on) {
        audioManager.setSpeakerphoneOn(on);
        if (listener != null) {
            listener.onSpeakerChanged(on);
        }
    }

    public void toggleSpeaker() {
        setSpeakerOn(!audioManager.isSpeakerphoneOn());
    }

    /** Back to normal audio once the call is over. */
    public void stop() {
        audioManager.setSpeakerphoneOn(false);
        audioManager.setMode(AudioManager.MODE_NORMAL);
    }
}
