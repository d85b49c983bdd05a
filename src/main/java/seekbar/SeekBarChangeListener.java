package seekbar;

/** Told when the user drags VoiceWaveformView to a new position. */
public interface SeekBarChangeListener {
    void onProgressChanged(int progress);
}
