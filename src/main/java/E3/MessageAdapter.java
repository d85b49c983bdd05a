/*
 * Binds a list of chat messages held as JSON objects to rows, reading the sender, text, metadata,
 * reply and status fields on each bind. One MediaPlayer is shared by every voice row. Playback
 * state (player, playingId, playingWaveform) is tied to a message id rather than to a row, so a
 * recycled view picks up the right progress when it is bound again. A main-thread Handler moves
 * the playing waveform every 200 ms. setActive pauses the player and release frees it, and each
 * waveform gets a SeekBarListenerImpl that holds this adapter and the message id.
 */
package E3;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import api.ApiClient;

import com.bumptech.glide.Glide;
import com.solvavo.solvavo.R;
import com.solvavo.solvavo.extras.VoiceWaveformView;
import com.solvavo.solvavo.screens.WorkerChatActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

import playback.SeekBarListenerImpl;

/**
 * The worker chat's rows: the user's own messages on the right, the other side's on the left, each
 * with its reply quote, text or media (image, video, voice message with its waveform, file), time
 * and, for own messages, the delivery status. Long-press starts selection; in selection mode a tap
 * toggles a row; outside it a tap picks the row to reply to. One voice message plays at a time.
 */
public final class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.Holder> {

    /** Told about one row: long-pressed, picked for a reply, selected or swiped. */
    public interface MessageListener {
        void onMessage(int position, JSONObject message);
    }

    /**
     * Listeners may be null. A long press is still consumed then, but nothing is reported.
     */
    public MessageListener longClickListener;
    public MessageListener replyListener;
    public MessageListener selectionListener;
    /**
     * While true, both taps and long presses toggle selection instead of reaching replyListener or
     * longClickListener.
     */
    public boolean selectionMode;
    /** Ids of the selected messages, in the order they were selected. */
    public final LinkedHashSet<String> selectedItems = new LinkedHashSet<>();

    private final WorkerChatActivity screen;
    /**
     * The caller's own list is kept by reference and rows are read from it by index, so whoever
     * changes it must notify the adapter of the change.
     */
    private final ArrayList<JSONObject> messages;
    private final String apiBaseUrl;
    /**
     * The user's id as text, read once here and compared with the sender_id strings to decide
     * which side a row goes on.
     */
    private final String myId;
    /**
     * Bound to the main looper, so progress ticks run on the UI thread, where the waveform may be
     * touched.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance, so removeCallbacks can cancel the tick that is pending.
     */
    private final Runnable progressTick = this::updatePlayback;
    /**
     * When false, a player that finishes preparing stays prepared but is not started.
     */
    private boolean active = true;
    private MediaPlayer player;
    private String playingId;
    /**
     * The waveform view showing the live progress. It is cleared when its holder is bound to
     * another message.
     */
    private VoiceWaveformView playingWaveform;
    /** Made once: rows are bound on the UI thread only. */
    private final SimpleDateFormat serverTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
    private final SimpleDateFormat shownTime = new SimpleDateFormat("HH:mm", Locale.getDefault());

    public MessageAdapter(WorkerChatActivity screen, ArrayList<JSONObject> messages, String targetProfile,
                          String apiBaseUrl) {
        this.screen = screen;
        this.messages = messages;
        this.apiBaseUrl = apiBaseUrl;
        this.myId = String.valueOf(new ApiClient(screen).getUserId());
        // Only the parser is set to UTC. shownTime keeps the device zone, so a time shown in a row
        // is converted to local time.
        serverTime.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    static final class Holder extends RecyclerView.ViewHolder {
        final LinearLayout row;
        final LinearLayout bubble;
        final View replyQuote;
        final TextView replySender;
        final TextView replyText;
        final ImageView image;
        final View voiceLayout;
        final Button playButton;
        final VoiceWaveformView waveform;
        final TextView voiceDuration;
        final TextView text;
        final TextView time;
        final TextView status;

        Holder(View view) {
            super(view);
            row = (LinearLayout) view;
            bubble = view.findViewById(R.id.messageBubble);
            replyQuote = view.findViewById(R.id.replyQuote);
            replySender = view.findViewById(R.id.replySender);
            replyText = view.findViewById(R.id.replyText);
            image = view.findViewById(R.id.messageImage);
            voiceLayout = view.findViewById(R.id.voiceLayout);
            playButton = view.findViewById(R.id.voicePlayButton);
            waveform = view.findViewById(R.id.voiceWaveform);
            voiceDuration = view.findViewById(R.id.voiceDuration);
            text = view.findViewById(R.id.messageText);
            time = view.findViewById(R.id.messageTime);
            status = view.findViewById(R.id.messageStatus);
        }
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    /** The row of the message with that id, or -1. */
    public int indexOf(String id) {
        for (int i = 0; i < messages.size(); i++) {
            // Scans every row on each call, and the first match wins if ids repeat.
            if (messages.get(i).optString("id").equals(id)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself.
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_message, parent, false));
    }

    /** The message's metadata, sent as an object or as a JSON string; null when absent. */
    public static JSONObject metadata(JSONObject message) {
        JSONObject meta = message.optJSONObject("metadata");
        // optJSONObject gives null for a string value, so the string form needs a parse of its
        // own.
        if (meta == null && message.opt("metadata") instanceof String) {
            try {
                meta = new JSONObject(message.optString("metadata"));
            } catch (Exception ignored) {
                // Not JSON: no metadata.
            }
        }
        return meta;
    }

    /** What a quote shows for a message: its text, or a label for its media. */
    private static String summary(JSONObject message) {
        JSONObject meta = metadata(message);
        // With no metadata the type is "", and the default case returns the plain message text.
        String type = meta == null ? "" : meta.optString("type");
        switch (type) {
            case "image":
                return "📷 Photo";
            case "video":
                return "🎥 Video";
            case "voice_message":
                return "🎤 Voice message";
            case "audio":
                return "📂 Audio File";
            case "file":
                return "📂 Attachment File";
            default:
                return message.optString("message_text");
        }
    }

    private String absolute(String url) {
        // An https URL also starts with "http" and is kept as it is. Otherwise one leading slash
        // is dropped before the path is appended to apiBaseUrl, so "/files/a.jpg" and
        // "files/a.jpg" give the same result.
        return url.startsWith("http") ? url : apiBaseUrl + (url.startsWith("/") ? url.substring(1) : url);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        JSONObject message = messages.get(position);
        String id = message.optString("id");
        // mine decides the side, the colours, and whether the status mark is shown.
        boolean mine = myId.equals(message.optString("sender_id"));
        int textColor = mine ? Color.WHITE : 0xFF0F172A;

        holder.row.setGravity(mine ? Gravity.END : Gravity.START);
        // The background is set on every bind, because a recycled view may still carry another
        // row's selection tint.
        holder.row.setBackgroundColor(selectedItems.contains(id) ? 0x331B74E4 : Color.TRANSPARENT);
        holder.bubble.setBackgroundColor(mine ? 0xFF1B74E4 : 0xFFE2E8F0);
        holder.text.setTextColor(textColor);
        holder.replySender.setTextColor(textColor);
        holder.replyText.setTextColor(textColor);
        holder.time.setTextColor(textColor);
        holder.voiceDuration.setTextColor(textColor);

        JSONObject reply = message.optJSONObject("reply_to_message");
        // Visibility is set on every bind so that a recycled row never keeps another message's
        // quote.
        holder.replyQuote.setVisibility(reply == null ? View.GONE : View.VISIBLE);
        if (reply != null) {
            holder.replySender.setText(myId.equals(reply.optString("sender_id")) ? "You" : reply.optString("sender_name", ""));
            holder.replyText.setText(summary(reply));
        }

        JSONObject meta = metadata(message);
        String type = meta == null ? "" : meta.optString("type");
        String text = message.optString("message_text", "");
        // The media views and click handlers are reset first, for the same recycling reason. Only
        // the branch for this message's type turns them back on.
        holder.image.setVisibility(View.GONE);
        holder.voiceLayout.setVisibility(View.GONE);
        holder.image.setOnClickListener(null);
        holder.text.setOnClickListener(null);
        // This holder showed the playing message but is now bound to another one, so it is
        // detached and the progress ticks no longer draw on the wrong row.
        if (holder.waveform == playingWaveform && !id.equals(playingId)) {
            playingWaveform = null;
        }
        if ("image".equals(type)) {
            String url = meta.optString("image_url");
            holder.image.setVisibility(View.VISIBLE);
            // A "loading" or empty URL gets no click handler. clear cancels any Glide load still
            // aimed at this recycled view before the placeholder is set.
            if ("loading".equals(url) || url.isEmpty()) {
                Glide.with(screen).clear(holder.image);
                holder.image.setImageResource(android.R.drawable.ic_menu_gallery);
            } else {
                Glide.with(screen).load(absolute(url)).placeholder(android.R.drawable.ic_menu_gallery).into(holder.image);
                holder.image.setOnClickListener(v -> open(absolute(url), "image/*"));
            }
        } else if ("voice_message".equals(type)) {
            bindVoice(holder, id, meta);
        } else if (meta != null && (type.equals("video") || type.equals("audio") || type.equals("file"))) {
            // Tries "<type>_url" (video_url, audio_url or file_url) and falls back to file_url, so
            // a video that carries only file_url still opens.
            String url = meta.optString(type + "_url", meta.optString("file_url"));
            // The media label goes first, with any caption on the next line, e.g. "🎥
            // Video\ncaption".
            text = summary(message) + (text.isEmpty() ? "" : "\n" + text);
            if (!url.isEmpty() && !"loading".equals(url)) {
                holder.text.setOnClickListener(v -> open(absolute(url), type.equals("file") ? "*/*" : type + "/*"));
            }
        }
        holder.text.setText(text);
        holder.text.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
        holder.time.setText(time(message.optString("created_at")));
        holder.status.setVisibility(mine ? View.VISIBLE : View.GONE);
        holder.status.setText(statusMark(message.optString("status")));
        // A failed message is marked in pale red and a read one in pale cyan. Every other status
        // uses the row's text colour.
        holder.status.setTextColor("failed".equals(message.optString("status")) ? 0xFFFECACA
                : "read".equals(message.optString("status")) ? 0xFFA5F3FC : textColor);

        holder.itemView.setOnLongClickListener(v -> {
            // The position is read when the gesture happens, not captured at bind time, because
            // rows may have moved since. NO_POSITION means the row is being removed.
            int at = holder.getBindingAdapterPosition();
            if (at == RecyclerView.NO_POSITION) {
                return false;
            }
            if (selectionMode) {
                toggle(at);
            } else if (longClickListener != null) {
                longClickListener.onMessage(at, messages.get(at));
            }
            // Returning true consumes the long press, so no click follows it.
            return true;
        });
        holder.itemView.setOnClickListener(v -> {
            int at = holder.getBindingAdapterPosition();
            if (at == RecyclerView.NO_POSITION) {
                return;
            }
            if (selectionMode) {
                toggle(at);
            } else if (replyListener != null) {
                replyListener.onMessage(at, messages.get(at));
            }
        });
    }

    private void toggle(int position) {
        String id = messages.get(position).optString("id");
        // remove returns false when the id was absent, so a single call both deselects and detects
        // the case that must add.
        if (!selectedItems.remove(id)) {
            selectedItems.add(id);
        }
        // Rebinds the row so its selection tint is redrawn.
        notifyItemChanged(position);
        // The listener is told after the set has changed, so it already sees the new selection.
        if (selectionListener != null) {
            selectionListener.onMessage(position, messages.get(position));
        }
    }

    private static String statusMark(String status) {
        // Any other value, including "" for a missing status, shows a single check.
        switch (status) {
            case "sending":
                return "🕓";
            case "read":
                return "✓✓";
            case "failed":
                return "⚠ Not sent";
            default:
                return "✓";
        }
    }

    /** "HH:mm" in this device's zone from the server's UTC "yyyy-MM-dd'T'HH:mm:ss..." time. */
    private String time(String createdAt) {
        // 19 is the length of the yyyy-MM-ddTHH:mm:ss prefix. Anything after it, such as
        // fractional seconds or a zone suffix, is cut off before parsing, and a shorter or
        // unparseable value shows no time.
        if (createdAt.length() < 19) {
            return "";
        }
        try {
            Date date = serverTime.parse(createdAt.substring(0, 19));
            return shownTime.format(date);
        } catch (Exception e) {
            return "";
        }
    }

    private void open(String url, String mimeType) {
        try {
            // With no app able to handle this URL and type, ActivityNotFoundException is caught
            // and a toast is shown instead.
            screen.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), mimeType));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(screen, "No app can open this file.", Toast.LENGTH_SHORT).show();
        }
    }

    private void bindVoice(Holder holder, String id, JSONObject meta) {
        String url = meta.optString("voice_message_url");
        // The duration is in seconds, and 0 when it is missing.
        int seconds = meta.optInt("duration");
        boolean ready = !url.isEmpty() && !"loading".equals(url);
        holder.voiceLayout.setVisibility(View.VISIBLE);
        // Seeded with id.hashCode(), which is the same number for the same id on every bind.
        holder.waveform.generateWaveform(id.hashCode());
        // For example, 75 seconds gives 75 / 60 = 1 and 75 % 60 = 15, shown as "1:15".
        holder.voiceDuration.setText(String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60));
        holder.playButton.setEnabled(ready);
        holder.waveform.setEnabled(ready);
        // Only the message that owns the player shows live progress and takes over
        // playingWaveform. Every other voice row shows its stored duration at zero.
        boolean current = id.equals(playingId) && player != null;
        if (current) {
            playingWaveform = holder.waveform;
            holder.waveform.setMax(player.getDuration());
            holder.waveform.setProgress(player.getCurrentPosition());
        } else {
            // Math.max keeps the range at least 1 when the duration is missing.
            holder.waveform.setMax(Math.max(seconds * 1000, 1));
            holder.waveform.setProgress(0);
        }
        // current is checked first, so player.isPlaying() is reached only when player is non-null.
        holder.playButton.setText(current && player.isPlaying() ? R.string.chat_pause : R.string.chat_play);
        holder.waveform.setOnSeekBarChangeListener(new SeekBarListenerImpl(this, id));
        // Each bind sets new listeners that carry this message's id, replacing those left from the
        // holder's previous message.
        holder.playButton.setOnClickListener(v -> togglePlayback(id, absolute(url), holder));
    }

    /** Plays, pauses or resumes the voice message of the row. */
    private void togglePlayback(String id, String url, Holder holder) {
        // The same message with a live player is only paused or resumed. The tick is cancelled on
        // pause and restarted on resume.
        if (id.equals(playingId) && player != null) {
            if (player.isPlaying()) {
                player.pause();
                handler.removeCallbacks(progressTick);
            } else {
                player.start();
                updatePlayback();
            }
            holder.playButton.setText(player.isPlaying() ? R.string.chat_pause : R.string.chat_play);
            return;
        }
        // A different message frees the old player first, so at most one player exists at a time.
        release();
        MediaPlayer media = new MediaPlayer();
        playingId = id;
        playingWaveform = holder.waveform;
        player = media;
        try {
            media.setDataSource(url);
            media.setOnPreparedListener(mp -> {
                // A position dragged on the waveform before preparing is kept. For example,
                // progress 3000 on a 10000 ms clip starts at 3 s, while 0 or a value at or past
                // the end starts from the beginning.
                int start = holder.waveform.getProgress();
                holder.waveform.setMax(mp.getDuration());
                if (start > 0 && start < mp.getDuration()) {
                    mp.seekTo(start);
                }
                // If the screen went inactive while the player was preparing, it stays prepared
                // but silent.
                if (active) {
                    mp.start();
                    holder.playButton.setText(R.string.chat_pause);
                    updatePlayback();
                }
            });
            media.setOnCompletionListener(mp -> {
                handler.removeCallbacks(progressTick);
                if (playingWaveform != null) {
                    playingWaveform.setProgress(0);
                }
                holder.playButton.setText(R.string.chat_play);
                // release clears playingId, so the next tap on this row prepares a new player.
                release();
            });
            // prepareAsync returns at once. Playback starts in the prepared listener above.
            media.prepareAsync();
        } catch (Exception e) {
            // A bad URL or a player in the wrong state frees the half-built player and tells the
            // user.
            Log.e("MessageAdapter", "Voice message playback failed", e);
            release();
            Toast.makeText(screen, "Could not play the voice message.", Toast.LENGTH_SHORT).show();
        }
    }

    private void updatePlayback() {
        // The tick loop ends by itself once playback stops.
        if (player == null || !player.isPlaying()) {
            return;
        }
        if (playingWaveform != null) {
            playingWaveform.setProgress(player.getCurrentPosition());
        }
        // Posts the same Runnable again, so progress is redrawn about five times a second while
        // playing.
        handler.postDelayed(progressTick, 200);
    }

    /** Moves the playing voice message of that id to the position (ms) the waveform was dragged to. */
    public void seek(String id, int positionMs) {
        // Seeks from the waveform of any other message are ignored.
        if (id.equals(playingId) && player != null) {
            player.seekTo(positionMs);
        }
    }

    /** Stops playback updates while the screen is inactive; playback pauses. */
    public void setActive(boolean active) {
        this.active = active;
        // The player is only paused here. Nothing resumes it when the screen becomes active again,
        // and the row shows Play on its next bind.
        if (!active && player != null && player.isPlaying()) {
            player.pause();
            handler.removeCallbacks(progressTick);
        }
    }

    /** Frees the player of the voice message that was playing. */
    public void release() {
        // With no player, this only clears the pending tick and the state fields.
        handler.removeCallbacks(progressTick);
        if (player != null) {
            player.release();
        }
        player = null;
        playingId = null;
        playingWaveform = null;
    }
}
