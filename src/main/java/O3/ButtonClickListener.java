/*
 * Handles taps on the buttons of the worker call and chat screens, choosing the action from the
 * host's type and the selector given at construction. Chat taps go to onChatClick, which changes
 * the screen's fields and views directly or calls its methods. Voice messages take two steps.
 * startRecording starts a MediaRecorder and posts a one-second tick and a timeout. finishRecording
 * then stops and releases the recorder and uploads the cache file, whether it is called from the
 * stop button or from the timeout.
 */
package O3;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaRecorder;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.solvavo.solvavo.screens.WorkerCallActivity;
import com.solvavo.solvavo.screens.WorkerChatActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONObject;

import voip.ActiveCallManager;

/**
 * Click listener shared by the call and chat screens; the host and the selector tell which button.
 * Worker call: 0 back (the call goes on in the background), 1 end the call. Worker chat: 0 stop and send the voice recording, 1 attachment panel, 2 contact profile, 3 start
 * a voice recording, 4 cancel the reply, 5 emoji picker, 6 back, 7 message input, 8 send, 9 gallery
 * photo, 10 camera photo, 11 gallery video, 12 keyboard, 13 options of the selected message.
 */
public final class ButtonClickListener implements View.OnClickListener {
    /** Longest voice message; the recording stops and is sent then. */
    static final int MAX_RECORDING_MS = 60000;

    /**
     * The screen that owns the button; anything that is not a WorkerChatActivity is treated as a
     * WorkerCallActivity.
     */
    private final Object host;
    private final int selector;

    public ButtonClickListener(Object host, int selector) {
        this.host = host;
        this.selector = selector;
    }

    @Override
    public void onClick(View v) {
        if (host instanceof WorkerChatActivity) {
            onChatClick((WorkerChatActivity) host);
        } else if (selector == 0) {
            ((WorkerCallActivity) host).moveTaskToBack(true);
        } else {
            // On the call screen, every selector other than 0 ends the call through the shared
            // ActiveCallManager instance.
            ActiveCallManager.getInstance().endCall();
        }
    }

    private void onChatClick(WorkerChatActivity screen) {
        switch (selector) {
            case 0:
                finishRecording(screen);
                break;
            case 1:
                // Toggles the attachment panel: a visible panel becomes GONE, and any other state
                // becomes VISIBLE.
                screen.attachmentPanel.setVisibility(
                        screen.attachmentPanel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                break;
            case 2:
                showProfile(screen);
                break;
            case 3:
                startRecording(screen);
                break;
            case 4:
                // Clearing the id drops the reply target, and the preview and its close button are
                // hidden with it.
                screen.replyToMessageId = null;
                screen.replyPreviewLayout.setVisibility(View.GONE);
                screen.closeReplyButton.setVisibility(View.GONE);
                break;
            case 5:
                // When the picker is visible, the tap hides it and brings the keyboard back.
                // Otherwise the keyboard is hidden first, then the picker is shown and the toggle
                // is tinted blue.
                if (screen.emojiPicker.getVisibility() == View.VISIBLE) {
                    screen.hideEmojiPicker();
                    showKeyboard(screen);
                } else {
                    keyboard(screen).hideSoftInputFromWindow(screen.messageInput.getWindowToken(), 0);
                    screen.emojiPicker.setVisibility(View.VISIBLE);
                    screen.emojiToggleButton.setColorFilter(Color.parseColor("#1B74E4"));
                }
                break;
            case 6:
                screen.onBackPressed();
                break;
            case 7:
                screen.hideEmojiPicker();
                break;
            case 8:
                // The text is trimmed, so input made only of spaces or newlines sends nothing.
                String text = screen.messageInput.getText().toString().trim();
                if (!text.isEmpty()) {
                    screen.sendTextMessage(text);
                }
                break;
            case 9:
            case 11:
                screen.attachmentPanel.setVisibility(View.GONE);
                // Selectors 9 and 11 share one path: 9 asks for an image under request code 102
                // and 11 for a video under 104, and the panel closes first either way.
                Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType(selector == 9 ? "image/*" : "video/*");
                screen.startActivityForResult(pick, selector == 9 ? 102 : 104);
                break;
            case 10:
                screen.attachmentPanel.setVisibility(View.GONE);
                // Without camera permission the tap only requests it under code 201, and the
                // camera does not open.
                if (ContextCompat.checkSelfPermission(screen, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    screen.launchCameraCapture();
                } else {
                    ActivityCompat.requestPermissions(screen, new String[]{Manifest.permission.CAMERA}, 201);
                }
                break;
            case 12:
                screen.hideEmojiPicker();
                showKeyboard(screen);
                break;
            case 13:
                JSONObject selected = null;
                // The loop keeps the last matching message in list order, so when several are
                // selected only that one gets the options sheet.
                for (JSONObject message : screen.messages) {
                    if (screen.messageAdapter.selectedItems.contains(message.optString("id"))) {
                        selected = message;
                    }
                }
                // Selection mode ends whether or not a selected message was found.
                screen.exitSelectionMode();
                if (selected != null) {
                    screen.showMessageOptions(selected);
                }
                break;
            default:
                break;
        }
    }

    private static InputMethodManager keyboard(WorkerChatActivity screen) {
        return (InputMethodManager) screen.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    private static void showKeyboard(WorkerChatActivity screen) {
        screen.messageInput.requestFocus();
        keyboard(screen).showSoftInput(screen.messageInput, InputMethodManager.SHOW_IMPLICIT);
    }

    /** The contact's name and phone number. */
    static void showProfile(WorkerChatActivity screen) {
        new AlertDialog.Builder(screen)
                .setTitle(screen.contactNameText.getText())
                .setMessage(TextUtils.isEmpty(screen.targetUserPhone) ? "No phone number" : "Phone: " + screen.targetUserPhone)
                .setPositiveButton("OK", null)
                .show();
    }

    private static File recordingFile(WorkerChatActivity screen) {
        // There is one fixed cache file: each new recording overwrites the previous one, and
        // finishRecording reads the same path.
        return new File(screen.getCacheDir(), "voice_message.aac");
    }

    /** Records from the microphone (AAC) once RECORD_AUDIO is granted, showing the running time. */
    static void startRecording(WorkerChatActivity screen) {
        // A start while already recording is ignored.
        if (screen.isRecording) {
            return;
        }
        if (ContextCompat.checkSelfPermission(screen, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // Without the permission the call only requests it under code 101 and returns, so
            // nothing is recorded on this tap.
            ActivityCompat.requestPermissions(screen, new String[]{Manifest.permission.RECORD_AUDIO}, 101);
            return;
        }
        MediaRecorder recorder = new MediaRecorder();
        try {
            // MediaRecorder needs this order: source, output format, encoder and file, then
            // prepare before start.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(recordingFile(screen).getAbsolutePath());
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            Log.e("WorkerChatActivity", "Voice recording failed to start", e);
            // On failure the recorder is released and the screen's fields stay untouched, so
            // isRecording stays false.
            recorder.release();
            Toast.makeText(screen, "Could not start recording.", Toast.LENGTH_SHORT).show();
            return;
        }
        screen.mediaRecorder = recorder;
        screen.isRecording = true;
        screen.recordingDuration = 0;
        screen.statusText.setText("Recording 0:00");
        screen.textInputLayout.setVisibility(View.GONE);
        screen.recordingLayout.setVisibility(View.VISIBLE);
        // Task 1 adds a second to the counter and reposts itself every 1000 ms. Task 2 runs
        // finishRecording after MAX_RECORDING_MS, that is 60 seconds in.
        screen.recordingTickTask = new DelayedTask(screen, 1);
        screen.recordingTimeoutTask = new DelayedTask(screen, 2);
        screen.recordingTickHandler.postDelayed(screen.recordingTickTask, 1000);
        screen.recordingTimeoutHandler.postDelayed(screen.recordingTimeoutTask, MAX_RECORDING_MS);
    }

    /** Stops the recording and uploads it as a voice message with its length in seconds. */
    static void finishRecording(WorkerChatActivity screen) {
        // Returning early when nothing is recording means the stop button and the timeout cannot
        // both finish one recording.
        if (!screen.isRecording) {
            return;
        }
        screen.isRecording = false;
        try {
            // stop() throws a RuntimeException when no valid audio was captured; the recorder is
            // still released below.
            screen.mediaRecorder.stop();
        } catch (RuntimeException e) {
            // Stopped before any audio was captured: nothing to send.
            Log.w("WorkerChatActivity", "Voice recording too short", e);
        }
        screen.mediaRecorder.release();
        screen.mediaRecorder = null;
        screen.resetRecordingState();
        try (InputStream in = new FileInputStream(recordingFile(screen))) {
            byte[] bytes = WorkerChatActivity.readBytes(in);
            // An empty file raises an IOException, so it ends in the same toast as a failed read.
            if (bytes.length == 0) {
                throw new java.io.IOException("empty recording");
            }
            HashMap<String, String> params = new HashMap<>();
            params.put("duration", String.valueOf(screen.recordingDuration));
            screen.uploadMedia(bytes, "voice_message.aac", "voice", params);
        } catch (Exception e) {
            Log.e("WorkerChatActivity", "Voice recording could not be read", e);
            Toast.makeText(screen, "Could not send the voice message.", Toast.LENGTH_SHORT).show();
        }
    }
}
