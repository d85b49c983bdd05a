package playback;

import E3.MessageAdapter;

import seekbar.SeekBarChangeListener;

/** Seeks a chat row's voice message to where its waveform was touched or dragged. */
public final class SeekBarListenerImpl implements SeekBarChangeListener {
    private final MessageAdapter adapter;
    private final String messageId;

    public SeekBarListenerImpl(MessageAdapter adapter, String messageId) {
        this.adapter = adapter;
        this.messageId = messageId;
    }

    @Override
    public void onProgressChanged(int progress) {
        adapter.seek(messageId, progress);
    }
}
