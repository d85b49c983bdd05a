/*
 * Runs a one-to-one chat screen for the conversation room named by the launching intent. On
 * creation it derives an API base URL from a native string, wires views to listener objects,
 * requests message history through a Volley queue and subscribes to a private Pusher channel for
 * live events. Outgoing text and media are added at once to the shared messages list as
 * placeholders with id "temp_<millis>" and status "sending". The same temp id is sent to the
 * server in metadata, and the send callbacks are built with that timestamp. Reply target, typing
 * flag and recording flags are public fields that the listener objects read and change.
 */
package com.solvavo.solvavo.screens;

import broadcast.ApiDefaults;
import D3.FilePart;
import D3.MultipartRequest;

import E0.AmountFocusListener;
import E0.AmountTextWatcher;

import E3.CopyActionListener;
import E3.MessageAdapter;

import api.ApiClient;
import I3.SwipeReplyCallback;

import J3.ChatEventListener;

import network.UrlResolver;

import O3.DefaultListener;
import O3.DelayedTask;
import O3.EmojiPickedListener;
import O3.ChatCallbacks;
import O3.LoadMessagesRequest;
import O3.MarkReadRequest;
import O3.MessageCallback;
import O3.MessageOptionListener;
import O3.PusherConnectionListener;
import O3.ScrollToBottomTask;
import O3.SendMessageRequest;
import O3.TypingRequest;
import O3.ButtonClickListener;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.emoji2.emojipicker.EmojiPickerView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.InterceptingHurlStack;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.solvavo.solvavo.R;
import com.solvavo.solvavo.config.NativeConfig;
import com.pusher.client.Pusher;
import com.pusher.client.PusherOptions;
import com.pusher.client.channel.PrivateChannel;
import com.pusher.client.util.HttpAuthorizer;

import de.hdodenhof.circleimageview.CircleImageView;

import base.BaseActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import androidx.recyclerview.widget.ItemTouchHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class WorkerChatActivity extends BaseActivity {
    static {
        // Runs when the class is first loaded, before any instance exists, so support() can be
        // called from onCreate.
        System.loadLibrary("native-lib");
    }
    /**
     * Returns a colon-separated string that onCreate splits into exactly three parts to build the
     * API base URL; nothing else reads it.
     */
    private native String support();

    public LinearLayout recordingLayout;
    public EmojiPickerView emojiPicker;
    public LinearLayout replyPreviewLayout;
    public TextView replyingToLabel;
    public TextView replyPreviewText;
    public ImageButton moreOptionsButton;
    public View selectionToolbar;
    public TextView selectionCountText;
    public ImageButton voiceRecordButton;
    public ImageButton attachButton;
    public LinearLayout textInputLayout;
    public ImageButton galleryButton;
    public TextView statusText;
    public LinearLayout attachmentPanel;
    public ImageButton cameraButton;
    public ImageButton videoButton;
    public View dividerView;

    /**
     * Built in onCreate around the same messages list instance, so adding to messages and then
     * notifying the adapter is all that is needed to show a row; this activity also sets its
     * selectionMode and selectedItems.
     */
    public MessageAdapter messageAdapter;
    /**
     * Created and connected in onCreate and disconnected in onDestroy, which also ends the channel
     * subscription.
     */
    public Pusher pusherClient;
    public PrivateChannel chatChannel;
    public MediaRecorder mediaRecorder;
    /**
     * Runnables posted on recordingTickHandler and recordingTimeoutHandler; resetRecordingState
     * removes both, and they are not assigned in this class.
     */
    public DelayedTask recordingTickTask;
    public DelayedTask recordingTimeoutTask;
    /**
     * Supplies the auth token, user id and user role used for request headers, placeholder sender
     * ids and "You" labels.
     */
    public ApiClient sessionStore;
    /**
     * Uses InterceptingHurlStack for every request this screen sends; onDestroy stops it.
     */
    public RequestQueue requestQueue;

    /**
     * Taken from the "room_id" extra and concatenated into every endpoint URL and the channel
     * name; a missing extra becomes the text "null" in those strings.
     */
    public String roomId;
    /**
     * Defaults to -1 when the intent has no "target_user_id", which the fallback title then shows
     * as "Contact #-1".
     */
    public int targetUserId;
    public String agentName;
    public String targetUserProfile;
    public String targetUserPhone;

    public View normalToolbarHeader;
    public CircleImageView avatarImage;
    public TextView contactNameText;
    public TextView subtitleText;
    public ImageButton backButton;
    public ImageButton micButton;
    public ImageButton closeReplyButton;
    public ImageButton emojiToggleButton;
    public ImageButton keyboardToggleButton;
    public ImageButton sendButton;
    public EditText messageInput;
    public RecyclerView messageList;

    /**
     * Stays empty if onCreate cannot resolve it, so endpoint URLs become relative paths such as
     * "worker-connects/conversations/...".
     */
    public String apiBaseUrl = "";
    public boolean isRecording = false;
    /**
     * Id of the message being answered, always held as a string; both send paths read it and then
     * reset it to null.
     */
    public String replyToMessageId = null;
    /**
     * Final so the adapter's reference stays valid; it is only appended to on the main thread by
     * the send paths shown here.
     */
    public final ArrayList<JSONObject> messages = new ArrayList<>();

    public String draftText = "";

    // Voice recording state
    public boolean isRecordingLocked = false;
    /**
     * Recording flags cleared together by resetRecordingState; isRecording is left unchanged
     * there.
     */
    public boolean isRecordingFlag = false;
    public int recordingDuration = 0;
    public final Handler recordingTickHandler = new Handler();
    public final Handler recordingTimeoutHandler = new Handler();

    /**
     * Set just before the camera is launched and read back when request code 103 returns; empty
     * means no capture was started.
     */
    public String cameraPhotoPath = "";

    // Typing event variables
    public boolean isTypingSent = false;
    public final Handler typingHandler = new Handler();
    /**
     * Posted on typingHandler; sendTextMessage and onPause remove it so a queued stop cannot fire
     * after the explicit false.
     */
    public final DelayedTask typingStopRunnable = new DelayedTask(this, 0);

    // Scrolls to the newest message when the list is already near its end
    public static void scrollToBottomIfNearEnd(WorkerChatActivity activity) {
        MessageAdapter adapter = activity.messageAdapter;
        if (adapter != null && adapter.getItemCount() != 0) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) activity.messageList.getLayoutManager();
            if (layoutManager != null && layoutManager.findLastVisibleItemPosition() >= activity.messageAdapter.getItemCount() - 3) {
                activity.scrollToBottom();
            }
        }
    }

    /**
     * Reads in 1024-byte chunks until read returns -1 and keeps the whole content in memory; the
     * stream is not closed here, which is why callers open it in try-with-resources.
     */
    public static byte[] readBytes(InputStream stream) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        while (true) {
            int read = stream.read(buffer);
            if (read == -1) {
                return output.toByteArray();
            }
            output.write(buffer, 0, read);
        }
    }

    /**
     * Clears the selection and rebinds every row, since any visible row may have shown a selected
     * state, then swaps the selection toolbar back to the normal header.
     */
    public final void exitSelectionMode() {
        MessageAdapter adapter = messageAdapter;
        if (adapter == null) {
            return;
        }
        adapter.selectionMode = false;
        adapter.selectedItems.clear();
        adapter.notifyDataSetChanged();
        selectionToolbar.setVisibility(View.GONE);
        normalToolbarHeader.setVisibility(View.VISIBLE);
    }

    /**
     * Truncates rather than rounds: 10 dp at density 2.75 gives 27.5, returned as 27.
     */
    public final int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return (int) (dp * density);
    }

    /**
     * Only acts when the picker is showing, restoring the toggle tint that marks it as closed.
     */
    public final void hideEmojiPicker() {
        if (emojiPicker.getVisibility() == View.VISIBLE) {
            emojiPicker.setVisibility(View.GONE);
            emojiToggleButton.setColorFilter(Color.parseColor("#64748B"));
        }
    }

    /**
     * If no app handles the capture intent, nothing happens. The temp file is created in the app's
     * external pictures directory and its path stored before launching, because the camera writes
     * to the FileProvider URI and onActivityResult reads the file back under request code 103. The
     * authority is the package name plus ".provider". If the file cannot be created, the error is
     * logged and the camera is not launched.
     */
    public final void launchCameraCapture() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (intent.resolveActivity(getPackageManager()) != null) {
            try {
                File file = File.createTempFile("camera_photo_", ".jpg",
                        getExternalFilesDir(Environment.DIRECTORY_PICTURES));
                cameraPhotoPath = file.getAbsolutePath();
                intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, getPackageName() + ".provider", file));
                startActivityForResult(intent, 103);
            } catch (IOException e) {
                Log.e("WorkerChatActivity", "Camera file creation error", e);
            }
        }
    }

    /**
     * Cancels both pending recording tasks and swaps the recording bar back to the text input; the
     * MediaRecorder itself is not touched here.
     */
    public final void resetRecordingState() {
        isRecordingLocked = false;
        isRecordingFlag = false;
        recordingTickHandler.removeCallbacks(recordingTickTask);
        recordingTimeoutHandler.removeCallbacks(recordingTimeoutTask);
        recordingLayout.setVisibility(View.GONE);
        textInputLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == 102 && data != null) {
            Uri uri = data.getData();
            if (uri != null) {
                try (InputStream stream = getContentResolver().openInputStream(uri)) {
                    byte[] bytes = readBytes(stream);
                    if (bytes != null) {
                        uploadMedia(bytes, "gallery_photo.jpg", "image", new HashMap<>());
                    }
                } catch (Exception e) {
                    Log.e("WorkerChatActivity", "Gallery attachment processing failed", e);
                }
            }
        } else if (requestCode == 103) {
            // Guards a camera result that arrives without a path recorded by launchCameraCapture.
            if (!cameraPhotoPath.isEmpty()) {
                File file = new File(cameraPhotoPath);
                if (file.exists()) {
                    try (InputStream stream = new FileInputStream(file)) {
                        byte[] bytes = readBytes(stream);
                        if (bytes != null) {
                            uploadMedia(bytes, "camera_photo.jpg", "image", new HashMap<>());
                        }
                    } catch (Exception e) {
                        Log.e("WorkerChatActivity", "Camera attachment processing failed", e);
                    }
                }
            }
        } else if (requestCode == 104 && data != null) {
            Uri uri = data.getData();
            if (uri != null) {
                try (InputStream stream = getContentResolver().openInputStream(uri)) {
                    byte[] bytes = readBytes(stream);
                    if (bytes != null) {
                        uploadMedia(bytes, "gallery_video.mp4", "video", new HashMap<>());
                    }
                } catch (Exception e) {
                    Log.e("WorkerChatActivity", "Video attachment processing failed", e);
                }
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Order matters here: the session store and queue must exist before requests, and
        // apiBaseUrl must be resolved before the adapter and request URLs are built from it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_worker_chat);

        sessionStore = new ApiClient(this);
        requestQueue = Volley.newRequestQueue(this, new InterceptingHurlStack(this));

        try {
            String s = support();
            String[] parts = s.split(":");
            if (parts.length == 3) {
                String url = UrlResolver.resolve(parts[0], parts[1]) + parts[2];
                if (url.contains("/api")) {
                    apiBaseUrl = url.substring(0, url.indexOf("/api") + 5);
                }
            }
        } catch (Exception e) {
            Log.e("WorkerChatActivity", "Dynamic API base URL resolution failed", e);
        }


        // Parse intent data
        roomId = getIntent().getStringExtra("room_id");
        targetUserId = getIntent().getIntExtra("target_user_id", -1);
        agentName = getIntent().getStringExtra("agent_name");
        targetUserProfile = getIntent().getStringExtra("target_user_profile");
        targetUserPhone = getIntent().getStringExtra("target_user_phone");

        // Extras that arrive empty or as the text "null" (case-insensitive, ignoring surrounding
        // spaces) become real nulls, so the TextUtils.isEmpty checks below treat them as absent; a
        // blank string of spaces is kept.
        if (agentName != null && (agentName.isEmpty() || agentName.trim().equalsIgnoreCase("null"))) {
            agentName = null;
        }
        if (targetUserProfile != null && (targetUserProfile.isEmpty() || targetUserProfile.trim().equalsIgnoreCase("null"))) {
            targetUserProfile = null;
        }
        if (targetUserPhone != null && (targetUserPhone.isEmpty() || targetUserPhone.trim().equalsIgnoreCase("null"))) {
            targetUserPhone = null;
        }

        // IDs
        normalToolbarHeader = findViewById(R.id.normalToolbarHeader);
        avatarImage = findViewById(R.id.avatarImage);
        contactNameText = findViewById(R.id.contactNameText);
        subtitleText = findViewById(R.id.subtitleText);
        backButton = findViewById(R.id.backButton);
        micButton = findViewById(R.id.micButton);
        closeReplyButton = findViewById(R.id.closeReplyButton);
        // Stays hidden until a reply target is chosen.
        closeReplyButton.setVisibility(View.GONE);
        emojiToggleButton = findViewById(R.id.emojiToggleButton);
        keyboardToggleButton = findViewById(R.id.keyboardToggleButton);
        sendButton = findViewById(R.id.sendButton);
        messageInput = findViewById(R.id.messageInput);
        messageList = findViewById(R.id.messageList);
        recordingLayout = findViewById(R.id.recordingLayout);
        emojiPicker = findViewById(R.id.emojiPicker);
        replyPreviewLayout = findViewById(R.id.replyPreviewLayout);
        replyingToLabel = findViewById(R.id.replyingToLabel);
        replyPreviewText = findViewById(R.id.replyPreviewText);
        moreOptionsButton = findViewById(R.id.moreOptionsButton);
        selectionToolbar = findViewById(R.id.selectionToolbar);
        selectionCountText = findViewById(R.id.selectionCountText);
        voiceRecordButton = findViewById(R.id.voiceRecordButton);
        attachButton = findViewById(R.id.attachButton);
        textInputLayout = findViewById(R.id.textInputLayout);
        galleryButton = findViewById(2131361994);
        statusText = findViewById(2131363168);
        attachmentPanel = findViewById(2131362573);
        cameraButton = findViewById(2131362019);
        videoButton = findViewById(2131362040);
        dividerView = findViewById(2131363353);

        // Configurations
        if (TextUtils.isEmpty(agentName)) {
            contactNameText.setText("Contact #" + targetUserId);
        } else {
            contactNameText.setText(agentName);
        }

        // With no profile URL Glide is not called, so the avatar keeps whatever the layout sets.
        if (!TextUtils.isEmpty(targetUserProfile)) {
            Glide.with(this)
                    .load(targetUserProfile)
                    .placeholder(android.R.drawable.sym_def_app_icon)
                    .into(avatarImage);
        }

        sendButton.setImageResource(R.drawable.logo_new);

        // Each ButtonClickListener gets this activity and an integer that selects its action; one
        // instance is shared by the name and the avatar so both act the same.
        backButton.setOnClickListener(new ButtonClickListener(this, 6));
        moreOptionsButton.setOnClickListener(new ButtonClickListener(this, 13));
        voiceRecordButton.setOnClickListener(new ButtonClickListener(this, 0));
        attachButton.setOnClickListener(new ButtonClickListener(this, 1));

        ButtonClickListener viewProfileListener = new ButtonClickListener(this, 2);
        contactNameText.setOnClickListener(viewProfileListener);
        avatarImage.setOnClickListener(viewProfileListener);

        micButton.setOnClickListener(new ButtonClickListener(this, 3));
        closeReplyButton.setOnClickListener(new ButtonClickListener(this, 4));
        emojiToggleButton.setOnClickListener(new ButtonClickListener(this, 5));

        // Emoji pick handler
        emojiPicker.setOnEmojiPickedListener(new EmojiPickedListener(this));

        // The input has three hooks: focus changes, taps and text changes, each with its own
        // integer code.
        messageInput.setOnFocusChangeListener(new AmountFocusListener(1, this));
        messageInput.setOnClickListener(new ButtonClickListener(this, 7));
        messageInput.addTextChangedListener(new AmountTextWatcher(7, this));

        sendButton.setOnClickListener(new ButtonClickListener(this, 8));

        // Media Action Handlers
        galleryButton.setOnClickListener(new ButtonClickListener(this, 9));
        cameraButton.setOnClickListener(new ButtonClickListener(this, 10));
        videoButton.setOnClickListener(new ButtonClickListener(this, 11));
        keyboardToggleButton.setOnClickListener(new ButtonClickListener(this, 12));

        // Initialize RecyclerView
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // Stacking from the end keeps a short history pinned to the bottom next to the input.
        layoutManager.setStackFromEnd(true);
        messageList.setLayoutManager(layoutManager);

        // The adapter gets the profile URL and base URL once at construction, so later changes to
        // those fields do not reach it.
        messageAdapter = new MessageAdapter(this, messages, targetUserProfile, apiBaseUrl);
        messageAdapter.longClickListener = new ChatCallbacks(this, 2);
        messageAdapter.replyListener = new ChatCallbacks(this, 3);
        messageAdapter.selectionListener = new ChatCallbacks(this, 4);
        messageList.setAdapter(messageAdapter);

        // Swipe gesture handling
        ChatCallbacks swipeCallback = new ChatCallbacks(this, 5);
        // Swiping a row is handled by SwipeReplyCallback, which is given a ChatCallbacks with code
        // 5.
        SwipeReplyCallback swipeReplyCallback = new SwipeReplyCallback(this, swipeCallback);
        new ItemTouchHelper(swipeReplyCallback).attachToRecyclerView(messageList);


        // Load initial messages
        String historyUrl = apiBaseUrl + "worker-connects/conversations/" + roomId + "/messages";
        LoadMessagesRequest historyRequest = new LoadMessagesRequest(
                this,
                historyUrl,
                new ChatCallbacks(this, 1),
                new DefaultListener(19)
        );
        requestQueue.add(historyRequest);

        // Connect Pusher WebSocket Channels
        String host = ApiDefaults.host;
        int port = ApiDefaults.port;
        String appKey = ApiDefaults.appKey;

        Log.d("CONNECTS-WS", "INIT");
        Log.d("CONNECTS-WS", "HOST=" + host);
        Log.d("CONNECTS-WS", "PORT=" + port);
        Log.d("CONNECTS-WS", "SCHEME=" + ApiDefaults.scheme);
        Log.d("CONNECTS-WS", "APP_KEY=" + appKey);

        // Pusher calls this URL to authorize private channel subscriptions; the bearer token is
        // read once here, so a token changed later is not picked up by this connection.
        String authUrl = NativeConfig.getBroadcastingAuthUrl();
        HttpAuthorizer authorizer = new HttpAuthorizer(authUrl);
        HashMap<String, String> authHeaders = new HashMap<>();
        authHeaders.put("Authorization", "Bearer " + sessionStore.getAuthToken());
        authHeaders.put("code-key", getPackageName());
        authHeaders.put("Accept", "application/json");
        authorizer.setHeaders(authHeaders);

        // The same port is used for plain and TLS sockets and the scheme depends on
        // ApiDefaults.useTls. Pusher pings after 30000 ms without activity and drops the
        // connection if no pong arrives within 10000 ms.
        PusherOptions options = new PusherOptions();
        options.setHost(host);
        options.setUseTLS(ApiDefaults.useTls);
        options.setWsPort(port);
        options.setWssPort(port);
        options.setAuthorizer(authorizer);
        options.setActivityTimeout(30000);
        options.setPongTimeout(10000);

        pusherClient = new Pusher(appKey, options);

        pusherClient.connect(new PusherConnectionListener(this, 1));

        // SUBSCRIPTION CHANNEL BINDING
        String channelName = "private-worker-user-chat." + roomId;
        Log.d("WorkerChatActivity", "[WEBSOCKET] Subscribing to: " + channelName);
        Log.d("CONNECTS-WS", "SUBSCRIBING channel=" + channelName);

        // One listener serves both subscription callbacks and every bound event, so it must tell
        // events apart by name.
        ChatEventListener eventListener = new ChatEventListener(channelName, 2, this);

        chatChannel = pusherClient.subscribePrivate(channelName, eventListener);
        // Each event is bound under its short name and its "App\\Events\\" name, so the listener
        // gets it whichever name the server broadcasts under.
        chatChannel.bind("WorkerUserMessageSent", eventListener);
        chatChannel.bind("App\\Events\\WorkerUserMessageSent", eventListener);
        chatChannel.bind("WorkerUserMessageRead", eventListener);
        chatChannel.bind("App\\Events\\WorkerUserMessageRead", eventListener);
        chatChannel.bind("WorkerUserTyping", eventListener);
        chatChannel.bind("App\\Events\\WorkerUserTyping", eventListener);
        chatChannel.bind("WorkerUserMessageDeleted", eventListener);
        chatChannel.bind("App\\Events\\WorkerUserMessageDeleted", eventListener);
        chatChannel.bind("WorkerUserBlocked", eventListener);
        chatChannel.bind("App\\Events\\WorkerUserBlocked", eventListener);
        chatChannel.bind("WorkerUserPresenceChanged", eventListener);
        chatChannel.bind("App\\Events\\WorkerUserPresenceChanged", eventListener);

    }

    @Override
    public final void onDestroy() {
        // Clears the remote typing indicator, disconnects the socket, deactivates and releases the
        // adapter, then stops the request queue.
        super.onDestroy();
        if (isTypingSent) {
            sendTypingStatus(false);
            isTypingSent = false;
        }
        if (pusherClient != null) {
            pusherClient.disconnect();
        }
        if (messageAdapter != null) {
            messageAdapter.setActive(false);
            messageAdapter.release();
        }
        requestQueue.stop();
    }

    @Override
    public final void onPause() {
        // Leaving the screen clears any "typing" state on the server and cancels the pending stop
        // task.
        super.onPause();
        if (isTypingSent) {
            sendTypingStatus(false);
            isTypingSent = false;
        }
        typingHandler.removeCallbacks(typingStopRunnable);
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 101 && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Audio Permission Granted. Try recording now.", Toast.LENGTH_SHORT).show();
                return;
            }
            Toast.makeText(this, "Audio recording permission denied.", Toast.LENGTH_SHORT).show();
            return;
        }
        if (requestCode == 201 && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                launchCameraCapture();
                return;
            }
            Toast.makeText(this, "Camera permission denied.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Deselecting the last item leaves selection mode instead of showing "0 selected".
     */
    public final void updateSelectionCount() {
        if (messageAdapter == null) return;
        int count = messageAdapter.selectedItems.size();
        if (count == 0) {
            exitSelectionMode();
            return;
        }
        selectionCountText.setText(count + " selected");
    }

    @Override
    public final void onBackPressed() {
        if (messageAdapter != null && messageAdapter.selectionMode) {
            exitSelectionMode();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        loadMessages();
    }

    /**
     * History reload with ChatCallbacks code 0 for results and DefaultListener code 18 for errors.
     */
    public final void loadMessages() {
        String url = apiBaseUrl + "worker-connects/conversations/" + roomId + "/messages";
        LoadMessagesRequest getRequest = new LoadMessagesRequest(
                this,
                url,
                new ChatCallbacks(this, 0),
                new DefaultListener(18)
        );
        requestQueue.add(getRequest);
    }

    /**
     * Posts to the conversation's "/read" endpoint; both listeners are DefaultListener instances,
     * so the result only goes to them.
     */
    public final void markConversationRead() {
        String markUrl = apiBaseUrl + "worker-connects/conversations/" + roomId + "/read";
        Log.d("WorkerUserChatDebug", "[READ_RECEIPT_EVENT_SENT] Marking conversation read: " + roomId);
        MarkReadRequest markRequest = new MarkReadRequest(
                this,
                markUrl,
                new DefaultListener(20),
                new DefaultListener(21)
        );
        requestQueue.add(markRequest);
    }

    public final void sendTextMessage(String messageText) {

        // The input is cleared and any typing state ended before the placeholder is built, so the
        // server sees typing stop before the message request is queued.
        messageInput.setText("");
        typingHandler.removeCallbacks(typingStopRunnable);
        if (isTypingSent) {
            sendTypingStatus(false);
            isTypingSent = false;
        }

        // Optimistically add message to the end of the list
        long timestamp = System.currentTimeMillis();
        // The placeholder id is "temp_" plus the millisecond timestamp, for example "temp_1234";
        // created_at is formatted in the device's default time zone followed by a literal "Z".
        JSONObject optimisticMsg = new JSONObject();
        try {
            optimisticMsg.put("id", "temp_" + timestamp);
            optimisticMsg.put("conversation_id", roomId);
            optimisticMsg.put("sender_id", String.valueOf(sessionStore.getUserId()));
            optimisticMsg.put("message_text", messageText);
            optimisticMsg.put("status", "sending");
            String isoDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).format(new Date());
            optimisticMsg.put("created_at", isoDate);

            if (replyToMessageId != null) {
                optimisticMsg.put("reply_to_message_id", replyToMessageId);
                // Optimistically attach a reply representation
                JSONObject parentMsg = null;
                // Linear search by string id; if the parent is not in the list, only
                // reply_to_message_id is kept. sender_name is "You" for the current user's
                // messages and agentName otherwise, and putting a null agentName leaves the key
                // out.
                for (JSONObject m : messages) {
                    if (m.optString("id").equals(replyToMessageId)) {
                        parentMsg = m;
                        break;
                    }
                }
                if (parentMsg != null) {
                    JSONObject replyObj = new JSONObject();
                    replyObj.put("id", parentMsg.optString("id"));
                    replyObj.put("sender_id", parentMsg.optString("sender_id"));
                    replyObj.put("sender_name", parentMsg.optString("sender_id").equals(String.valueOf(sessionStore.getUserId())) ? "You" : agentName);
                    replyObj.put("message_text", parentMsg.optString("message_text"));
                    replyObj.put("metadata", parentMsg.opt("metadata"));
                    optimisticMsg.put("reply_to_message", replyObj);
                }
            }

            messages.add(optimisticMsg);
            // Inserted at the last index so only the new row is bound.
            messageAdapter.notifyItemInserted(messages.size() - 1);
            scrollToBottom();
            Log.d("WorkerUserChatDebug", "OPTIMISTIC_INSERT: message_id=" + optimisticMsg.optString("id"));
            Log.d("WorkerUserChatDebug", "[MESSAGE_SEND] Sending text: " + messageText + " with temp_id: temp_" + timestamp);
        } catch (Exception e) {
            Log.e("WorkerChatActivity", "Failed to create optimistic message", e);
        }

        String sendUrl = apiBaseUrl + "worker-connects/conversations/" + roomId + "/messages";
        JSONObject payload = new JSONObject();
        try {
            payload.put("message_text", messageText);
            if (replyToMessageId != null && replyToMessageId.matches("\\d+")) {
                // The server expects a numeric reply id, while the optimistic copy keeps it as a
                // string. An unsent "temp_" row has no server id yet, so no link is sent for it.
                payload.put("reply_to_message_id", Integer.parseInt(replyToMessageId));
            }

            // Metadata JSON string carrying the temp_id
            JSONObject metadata = new JSONObject();
            metadata.put("temp_id", "temp_" + timestamp);
            // Metadata is sent as a JSON string rather than a nested object.
            payload.put("metadata", metadata.toString());
        } catch (JSONException ignored) {
        }

        // Cleared before the request is queued so the next message is not sent as a reply to the
        // same target.
        replyToMessageId = null;
        replyPreviewLayout.setVisibility(View.GONE);

        // Success uses MessageCallback code 2 and failure code 3, both given the same timestamp as
        // the placeholder's temp id.
        SendMessageRequest sendRequest = new SendMessageRequest(
                this,
                sendUrl,
                payload,
                new MessageCallback(
                        this, timestamp, 2),
                new MessageCallback(
                        this, timestamp, 3)
        );

        requestQueue.add(sendRequest);
    }

    public final void sendTypingStatus(boolean isTyping) {
        // Sends is_typing as a boolean; results only go to DefaultListener codes 16 and 17 and
        // nothing here waits for them.
        String typingUrl = apiBaseUrl + "worker-connects/conversations/" + roomId + "/typing";
        JSONObject payload = new JSONObject();
        try {
            payload.put("is_typing", isTyping);
        } catch (JSONException ignored) {
        }
        Log.d("WorkerUserChatDebug", "[TYPING_EVENT_SENT] Sending typing status is_typing=" + isTyping);
        TypingRequest typingRequest = new TypingRequest(
                this,
                typingUrl,
                payload,
                new DefaultListener(16),
                new DefaultListener(17)
        );
        requestQueue.add(typingRequest);
    }

    public final void showMessageOptions(JSONObject message) {
        // Ids are compared as strings, so a numeric user id matches a sender_id stored as text.
        String senderId = message.optString("sender_id");
        boolean isMe = String.valueOf(sessionStore.getUserId()).equals(senderId);

        BottomSheetDialog dialog = new BottomSheetDialog(this);
        View sheetView = getLayoutInflater().inflate(R.layout.layout_message_options_menu, null);
        dialog.setContentView(sheetView);

        View optDelete = sheetView.findViewById(R.id.optDeleteMessage);
        View optCopy = sheetView.findViewById(R.id.optCopyMessage);
        View optViewProfile = sheetView.findViewById(R.id.optViewProfile);

        String text = message.optString("message_text", "");

        // Media-only messages have no text, so there is nothing to copy.
        if (text.isEmpty()) {
            optCopy.setVisibility(View.GONE);
        }

        // Profile viewing is offered only when a user with role "worker" opens one of their own
        // messages; the delete row is shown for every message.
        if ("worker".equals(sessionStore.getUserRole()) && isMe) {
            optViewProfile.setVisibility(View.VISIBLE);
        } else {
            optViewProfile.setVisibility(View.GONE);
        }

        // Delete and view-profile share MessageOptionListener with codes 0 and 1; each listener
        // gets the dialog too.
        optDelete.setOnClickListener(new MessageOptionListener(this, dialog, message, 0));
        optCopy.setOnClickListener(new CopyActionListener(this, dialog, text, 4));
        optViewProfile.setOnClickListener(new MessageOptionListener(this, dialog, message, 1));

        dialog.show();
    }

    public final void setReplyTarget(JSONObject message) {
        // A null message is ignored and the current reply target stays as it was.
        if (message != null) {
            replyToMessageId = message.optString("id");

            // Format reply label
            String label = message.optString("sender_id").equals(String.valueOf(sessionStore.getUserId())) ? "You" : agentName;
            replyingToLabel.setText("Replying to " + label);

            // Extract preview content
            String previewText = message.optString("message_text");
            // Metadata may be a nested object or a JSON string; a string that fails to parse is
            // skipped and the plain text preview is kept.
            JSONObject meta = message.optJSONObject("metadata");
            if (meta == null && message.has("metadata")) {
                try {
                    Object val = message.get("metadata");
                    if (val instanceof String) {
                        meta = new JSONObject((String) val);
                    }
                } catch (Exception ignored) {}
            }
            // Known media types replace the preview with a label, for example type "voice_message"
            // shows "🎤 Voice message"; unknown types keep message_text.
            if (meta != null) {
                String type = meta.optString("type");
                if ("image".equals(type)) {
                    previewText = "📷 Photo";
                } else if ("video".equals(type)) {
                    previewText = "🎥 Video";
                } else if ("voice_message".equals(type)) {
                    previewText = "🎤 Voice message";
                } else if ("audio".equals(type)) {
                    previewText = "📂 Audio File";
                } else if ("file".equals(type)) {
                    previewText = "📂 Attachment File";
                }
            }
            replyPreviewText.setText(previewText);

            replyPreviewLayout.setVisibility(View.VISIBLE);
            messageInput.requestFocus();

            // Display keyboard automatically
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(messageInput, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }

    /**
     * Mutates the params map it is given, adding reply and metadata fields, so callers pass a new
     * map each time.
     */
    public final void uploadMedia(byte[] data, String fileName, String mediaType, HashMap<String, String> params) {
        String uploadUrl = apiBaseUrl + "worker-connects/conversations/" + roomId + "/messages";
        long timestamp = System.currentTimeMillis();
        JSONObject optimisticMsg = new JSONObject();
        try {
            optimisticMsg.put("id", "temp_" + timestamp);
            optimisticMsg.put("conversation_id", roomId);
            optimisticMsg.put("sender_id", String.valueOf(sessionStore.getUserId()));
            optimisticMsg.put("status", "sending");
            optimisticMsg.put("created_at",
                    new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).format(new Date()));

            // Placeholder metadata shown while the upload is running
            JSONObject metadata = new JSONObject();
            // "voice" is stored as "voice_message", the type setReplyTarget labels; the
            // placeholder URL "loading" goes into the key for its type and other types get no URL
            // key.
            metadata.put("type", mediaType.equals("voice") ? "voice_message" : mediaType);
            if (mediaType.equals("image")) {
                metadata.put("image_url", "loading");
            } else if (mediaType.equals("voice")) {
                metadata.put("voice_message_url", "loading");
                // A non-numeric duration throws NumberFormatException, caught below, so no
                // placeholder is shown though the upload still runs.
                metadata.put("duration",
                        params.containsKey("duration") ? Integer.parseInt(params.get("duration")) : 0);
            } else if (mediaType.equals("video")) {
                metadata.put("video_url", "loading");
            }
            optimisticMsg.put("metadata", metadata);

            if (replyToMessageId != null) {
                optimisticMsg.put("reply_to_message_id", replyToMessageId);
                JSONObject parentMsg = null;
                for (JSONObject m : messages) {
                    if (m.optString("id").equals(replyToMessageId)) {
                        parentMsg = m;
                        break;
                    }
                }
                if (parentMsg != null) {
                    JSONObject replyObj = new JSONObject();
                    replyObj.put("id", parentMsg.optString("id"));
                    replyObj.put("sender_id", parentMsg.optString("sender_id"));
                    replyObj.put("sender_name", parentMsg.optString("sender_id").equals(String.valueOf(sessionStore.getUserId())) ? "You" : agentName);
                    replyObj.put("message_text", parentMsg.optString("message_text"));
                    replyObj.put("metadata", parentMsg.opt("metadata"));
                    optimisticMsg.put("reply_to_message", replyObj);
                }
            }

            messages.add(optimisticMsg);
            messageAdapter.notifyItemInserted(messages.size() - 1);
            scrollToBottom();
            Log.d("WorkerUserChatDebug", "OPTIMISTIC_INSERT: message_id=" + optimisticMsg.optString("id"));
            Log.d("WorkerUserChatDebug", "[MEDIA_UPLOAD] Uploading " + mediaType + " with temp_id: temp_" + timestamp);
        } catch (Exception e) {
            Log.e("WorkerChatActivity", "Failed to create optimistic media message", e);
        }

        // Here the reply id is sent as a form field string without the digits-only check used in
        // sendTextMessage.
        if (replyToMessageId != null) {
            params.put("reply_to_message_id", replyToMessageId);
        }
        JSONObject tempMetadata = new JSONObject();
        try {
            tempMetadata.put("temp_id", "temp_" + timestamp);
            params.put("metadata", tempMetadata.toString());
        } catch (JSONException ignored) {
        }

        replyToMessageId = null;
        replyPreviewLayout.setVisibility(View.GONE);

        // Auth headers are set on the request itself from the current session token and package
        // name.
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + sessionStore.getAuthToken());
        headers.put("code-key", getPackageName());

        HashMap<String, FilePart> files = new HashMap<>();
        // The file part is named after the media type, for example "voice" is sent as part "voice"
        // with type "audio/aac"; unknown types fall back to "application/octet-stream".
        String mimeType = mediaType.equals("image") ? "image/jpeg"
                : mediaType.equals("voice") ? "audio/aac"
                : mediaType.equals("video") ? "video/mp4" : "application/octet-stream";
        files.put(mediaType, new FilePart(data, fileName, mimeType));

        // Success uses MessageCallback code 0 and failure code 1, both given the placeholder's
        // timestamp.
        Request request = new MultipartRequest(uploadUrl, headers, params, files,
                new MessageCallback(this, timestamp, 0),
                new MessageCallback(this, timestamp, 1));
        // One attempt with a 60000 ms timeout and no retries, so Volley never sends a slow upload
        // twice.
        request.setRetryPolicy(new DefaultRetryPolicy(60000, 0, 1.0F));
        requestQueue.add(request);
    }

    public final void scrollToBottom() {
        // Posted to the list so the scroll runs after the pending layout pass has created the new
        // last row.
        if (messageAdapter != null && messageAdapter.getItemCount() > 0) {
            messageList.post(new ScrollToBottomTask(this, 3));
        }
    }
}
