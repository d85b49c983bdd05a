/*
 * Robolectric tests that drive WorkerChatActivity for room 1 against a local StubServer. Each test
 * signs a user in and opens the screen through open(), which waits until the screen has subscribed
 * to the room's channel. Events then arrive either through the server's API (api, post), which
 * broadcasts them on that channel, or by triggering channel events directly. The tests then wait
 * for the adapter, the messages list and the views to show them. The controller field is shared by
 * open() and close(): close() tears the activity down and waits for the subscription to drop, so a
 * test that opens a second screen calls close() first.
 */
package com.solvavo.solvavo.screens;

import static com.solvavo.solvavo.AppTestSupport.api;
import static com.solvavo.solvavo.AppTestSupport.server;
import static com.solvavo.solvavo.AppTestSupport.signIn;
import static com.solvavo.solvavo.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.core.util.Consumer;
import androidx.emoji2.emojipicker.EmojiViewItem;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.solvavo.solvavo.AppTestSupport;
import com.solvavo.solvavo.R;
import com.solvavo.solvavo.extras.VoiceWaveformView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import stubserver.State;
import stubserver.StubServer;

/**
 * The worker chat of room 1 (customer 1, worker 2) against the stand-in server's channel. The
 * chat's own requests have no base here (the hidden support() endpoint is not decoded), so they
 * take the screen's failure paths.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkerChatActivityTest {
    /**
     * Channel the screen subscribes to for room 1; open() and close() watch its subscriber count
     * to know when the screen's socket is connected or gone.
     */
    private static final String CHANNEL = "private-worker-user-chat.1";
    /**
     * Created fresh for every test in start().
     */
    private StubServer server;
    /**
     * Set only by open(); it stays null in a test that never opens the screen, so close() skips
     * the teardown.
     */
    private ActivityController<WorkerChatActivity> controller;

    @Before
    public void start() {
        // Each test gets its own server, so users, messages and channel subscribers do not carry
        // over between tests.
        server = server();
    }

    @After
    public void close() {
        // close() runs as the @After step and is also called mid-test before reopening; open()
        // then replaces the controller with the new screen's.
        if (controller != null) {
            controller.pause().stop().destroy();
            // Waiting for zero subscribers lets the next open() count exactly one subscriber, its
            // own.
            waitFor("the channel to close", () -> server.reverb.subscribers(CHANNEL) == 0);
        }
    }

    /**
     * The users are 1 (customer) and 2 (worker), so the target is 3 - userId: open(1, ...) chats
     * with user 2 and open(2, ...) with user 1.
     */
    private WorkerChatActivity open(int userId, String agentName) {
        signIn(server, userId);
        // agent_name is passed as a plain string, so a test can pass the text "null" to reach the
        // screen's fallback title.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WorkerChatActivity.class)
                .putExtra("room_id", "1").putExtra("target_user_id", 3 - userId)
                .putExtra("agent_name", agentName).putExtra("target_user_phone", "+15550100");
        // setup() runs create, start and resume, so the views are built and the channel connection
        // is started before this returns.
        controller = Robolectric.buildActivity(WorkerChatActivity.class, intent).setup();
        // The screen is only usable for channel events once the server counts its subscription.
        waitFor("the chat channel", () -> server.reverb.subscribers(CHANNEL) == 1);
        return controller.get();
    }

    /**
     * Posts as the given user through the server's API; the server then broadcasts the message on
     * the channel, which is how the open screen receives it. The returned "data" object carries
     * the server's id, which a later delete uses.
     */
    private JSONObject post(int userId, String text) throws Exception {
        return api(server, userId, "worker-connects/conversations/1/messages",
                new JSONObject().put("message_text", text).toString()).getJSONObject("data");
    }

    /**
     * Runs every task queued on the main looper, such as UI updates posted by network or channel
     * callbacks.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Under Robolectric the list has no size of its own, so it is measured and laid out at 480x800
     * before the holder is looked up. Re-laying out on each call picks up rows added since the
     * last call. A position outside the 800 px window has no holder and fails the assertion.
     */
    private static View row(WorkerChatActivity screen, int position) {
        screen.messageList.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.messageList.layout(0, 0, 480, 800);
        RecyclerView.ViewHolder holder = screen.messageList.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position + " shown", holder);
        return holder.itemView;
    }

    /**
     * Reads the text of the TextView with the given id inside one row.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void openingARoomShowsTheAgentOrTheContactNumber() throws Exception {
        WorkerChatActivity screen = open(1, "Support Worker");
        assertEquals("Support Worker", screen.contactNameText.getText().toString());
        // No hidden base here: the history request fails and the list stays empty.
        assertEquals("", screen.apiBaseUrl);
        idle();
        // With an empty base the history request fails, so nothing is added.
        assertEquals(0, screen.messageAdapter.getItemCount());
        close();
        // Waits until the first screen's request queue has stopped, so the second screen starts
        // with no requests of the first one still running.
        AppTestSupport.waitForStopped(screen.requestQueue);

        // The text "null" as the agent name makes the title fall back to "Contact #" plus the
        // target id, here 2.
        WorkerChatActivity unnamed = open(1, "null");
        assertEquals("Contact #2", unnamed.contactNameText.getText().toString());
    }

    @Test
    public void messagesReceiptsTypingDeletesPresenceAndBlocksFromTheChannelReachTheScreen() throws Exception {
        WorkerChatActivity screen = open(1, "Support Worker");
        State.User worker = server.state.users.get(2);

        // A typing event from the worker must reach the subtitle before any message arrives.
        api(server, worker.id, "worker-connects/conversations/1/typing", "{\"is_typing\":true}");
        waitFor("typing", () -> "typing…".equals(screen.subtitleText.getText().toString()));

        JSONObject hello = post(2, "Hello from support");
        waitFor("the message", () -> screen.messageAdapter.getItemCount() == 1);
        assertEquals("Hello from support", text(row(screen, 0), R.id.messageText));
        // Delivery status is hidden on the other party's messages.
        assertEquals(View.GONE, row(screen, 0).findViewById(R.id.messageStatus).getVisibility());
        // An incoming message from the typing user clears the typing subtitle.
        assertEquals("", screen.subtitleText.getText().toString());

        // The customer's own message from another device, then read by the worker.
        post(1, "Thanks");
        waitFor("the own message", () -> screen.messageAdapter.getItemCount() == 2);
        // The customer's own message shows a single check while it is sent but not yet read.
        assertEquals("✓", text(row(screen, 1), R.id.messageStatus));
        api(server, worker.id, "worker-connects/conversations/1/read", "{}");
        waitFor("the read receipt", () -> "read".equals(screen.messages.get(1).optString("status")));
        assertEquals("✓✓", text(row(screen, 1), R.id.messageStatus));
        // The worker's read event changes only the customer's own message; the worker's message at
        // index 0 stays "sent".
        assertEquals("sent", screen.messages.get(0).optString("status"));

        // A null body on the message's path makes the server remove it; the channel's delete event
        // then drops the worker's row, leaving "Thanks" at index 0.
        api(server, worker.id, "worker-connects/conversations/1/messages/" + hello.getInt("id"), null);
        waitFor("the delete", () -> screen.messageAdapter.getItemCount() == 1);
        assertEquals("Thanks", screen.messages.get(0).optString("message_text"));
        // A presence change for user 2, the target, sets the subtitle to "Online".
        server.reverb.trigger(CHANNEL, "WorkerUserPresenceChanged", new JSONObject().put("user_id", 2).put("is_online", true));
        waitFor("the presence", () -> "Online".equals(screen.subtitleText.getText().toString()));
        // A block event disables the message input.
        server.reverb.trigger(CHANNEL, "App\\Events\\WorkerUserBlocked", new JSONObject().put("blocked", true));
        waitFor("the block", () -> !screen.messageInput.isEnabled());
    }

    @Test
    public void typedMessageShowsAtOnceAsSendingThenFailsWithoutTheHiddenBase() {
        WorkerChatActivity screen = open(1, "Support Worker");
        // A draft of only spaces is not sent, so no row is added.
        screen.messageInput.setText("   ");
        screen.sendButton.performClick();
        assertEquals(0, screen.messageAdapter.getItemCount());

        screen.messageInput.setText("Is my ticket valid?");
        // With text in the draft the send button replaces the mic; once the draft is cleared after
        // sending, the mic returns.
        assertEquals(View.VISIBLE, screen.sendButton.getVisibility());
        assertEquals(View.GONE, screen.micButton.getVisibility());
        screen.sendButton.performClick();
        assertEquals(1, screen.messageAdapter.getItemCount());
        JSONObject sent = screen.messages.get(0);
        assertEquals("sending", sent.optString("status"));
        // The row is added at once with a "temp_" id and status "sending", before any server
        // reply.
        assertTrue(sent.optString("id").startsWith("temp_"));
        assertEquals("", screen.messageInput.getText().toString());
        assertEquals(View.VISIBLE, screen.micButton.getVisibility());

        // With no base the send request fails; the row stays in the list, marked "failed", and is
        // drawn with a warning.
        waitFor("the send failure", () -> "failed".equals(screen.messages.get(0).optString("status")));
        assertEquals("⚠ Not sent", text(row(screen, 0), R.id.messageStatus));
    }

    @Test
    public void withABaseTheHistoryLoadsAndASentMessageTakesItsServerRow() throws Exception {
        // Posted before the screen opens, so this message can only come from the history request,
        // not from the channel.
        post(2, "Earlier message");
        WorkerChatActivity screen = open(1, "Support Worker");
        // What a decoded support() base would give: the stand-in server's API.
        screen.apiBaseUrl = System.getenv("SOLVAVO_API_BASE_URL") + "api/";
        // The history is loaded again by hand because the base was set after the screen had
        // opened.
        screen.loadMessages();
        waitFor("the history", () -> screen.messageAdapter.getItemCount() == 1);
        assertEquals("Earlier message", screen.messages.get(0).optString("message_text"));

        screen.messageInput.setText("New one");
        screen.sendButton.performClick();
        // The temporary row is replaced in place by the server's row, whose id is an Integer
        // instead of a "temp_" string.
        waitFor("the server's row", () -> screen.messages.get(1).opt("id") instanceof Integer);
        assertEquals(2, screen.messageAdapter.getItemCount());
        assertEquals("sent", screen.messages.get(1).optString("status"));
    }

    @Test
    public void swipingARowRepliesToItAndAReplyToAnUnsentRowIsSentWithoutALink() throws Exception {
        WorkerChatActivity screen = open(1, "Support Worker");
        post(2, "Your ticket is valid");
        waitFor("the message", () -> screen.messageAdapter.getItemCount() == 1);

        // The ItemTouchHelper is the list's first item decoration; its private mCallback is read
        // by reflection so onSwiped can be called without a touch gesture.
        ItemTouchHelper.Callback swipe = (ItemTouchHelper.Callback) field(
                screen.messageList.getItemDecorationAt(0), "mCallback");
        swipe.onSwiped(screen.messageList.getChildViewHolder(row(screen, 0)), ItemTouchHelper.RIGHT);
        assertEquals(View.VISIBLE, screen.replyPreviewLayout.getVisibility());
        // The label names the agent when the swiped row is the other party's message.
        assertEquals("Replying to Support Worker", screen.replyingToLabel.getText().toString());
        assertEquals("Your ticket is valid", screen.replyPreviewText.getText().toString());

        screen.messageInput.setText("Great");
        screen.sendButton.performClick();
        JSONObject reply = screen.messages.get(1);
        // The reply row carries a copy of the quoted message as reply_to_message, so it can be
        // drawn before the server answers.
        assertEquals("Your ticket is valid", reply.getJSONObject("reply_to_message").getString("message_text"));
        assertEquals(View.GONE, screen.replyPreviewLayout.getVisibility());
        // Sending closes the reply preview and draws the quoted sender's name in the new row.
        assertEquals("Support Worker", text(row(screen, 1), R.id.replySender));

        // A reply to the row still being sent: no server id to link yet, and no crash.
        swipe.onSwiped(screen.messageList.getChildViewHolder(row(screen, 1)), ItemTouchHelper.RIGHT);
        // A swipe on the customer's own row is labelled "You".
        assertEquals("Replying to You", screen.replyingToLabel.getText().toString());
        screen.messageInput.setText("And another");
        screen.sendButton.performClick();
        assertEquals(3, screen.messageAdapter.getItemCount());
        // The row being replied to still has its temporary id, and the new row's
        // reply_to_message_id holds that same temporary id.
        assertEquals(reply.getString("id"), screen.messages.get(2).getString("reply_to_message_id"));
    }

    /**
     * getDeclaredField searches only the target's own runtime class, not its superclasses, so the
     * field must be declared on that exact class.
     */
    private static Object field(Object target, String name) throws Exception {
        java.lang.reflect.Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    /**
     * A long press starts selection, the more-options button then opens the sheet, and
     * ShadowDialog returns the most recently shown dialog.
     */
    private Dialog optionsFor(WorkerChatActivity screen, int position) {
        row(screen, position).performLongClick();
        screen.moreOptionsButton.performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        return sheet;
    }

    @Test
    public void messageOptionsCopyDeleteAndOfferTheProfileOnlyOnAWorkersOwnMessages() throws Exception {
        // Opened as the worker (user 2), with the customer as the target.
        WorkerChatActivity screen = open(2, "Demo Customer");
        post(1, "Where is my prize?");
        post(2, "On its way");
        waitFor("both messages", () -> screen.messageAdapter.getItemCount() == 2);

        // Row 1 is the worker's own message; once its sheet opens, the selection toolbar is
        // hidden.
        Dialog own = optionsFor(screen, 1);
        assertEquals(View.GONE, screen.selectionToolbar.getVisibility());
        assertEquals(View.VISIBLE, own.findViewById(R.id.optViewProfile).getVisibility());
        // Copy puts the message text on the clipboard and dismisses the sheet.
        own.findViewById(R.id.optCopyMessage).performClick();
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("On its way", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertFalse(own.isShowing());
        // The profile dialog shows the target phone passed in the intent.
        optionsFor(screen, 1).findViewById(R.id.optViewProfile).performClick();
        assertEquals("Phone: +15550100", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());

        Dialog other = optionsFor(screen, 0);
        assertEquals(View.GONE, other.findViewById(R.id.optViewProfile).getVisibility());
        // With no base the delete request fails: a toast appears and both rows stay.
        other.findViewById(R.id.optDeleteMessage).performClick();
        waitFor("the delete failure", () -> "Could not delete the message.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, screen.messageAdapter.getItemCount());

        // A customer is never offered the profile, even on their own message.
        close();
        WorkerChatActivity customer = open(1, "Support Worker");
        post(1, "Hello?");
        waitFor("the message", () -> customer.messageAdapter.getItemCount() == 1);
        Dialog sheet = optionsFor(customer, 0);
        assertEquals(View.GONE, sheet.findViewById(R.id.optViewProfile).getVisibility());
        // The delete is clicked only to exercise the customer's sheet; its failure is not awaited.
        sheet.findViewById(R.id.optDeleteMessage).performClick();
    }

    @Test
    public void selectingMessagesCountsThemAndBackLeavesSelectionFirst() throws Exception {
        WorkerChatActivity screen = open(1, "Support Worker");
        post(2, "One");
        post(2, "Two");
        waitFor("both messages", () -> screen.messageAdapter.getItemCount() == 2);

        // A long press enters selection mode with that row counted as selected.
        row(screen, 0).performLongClick();
        assertEquals(View.VISIBLE, screen.selectionToolbar.getVisibility());
        assertEquals(View.GONE, screen.normalToolbarHeader.getVisibility());
        assertEquals("1 selected", screen.selectionCountText.getText().toString());
        // In selection mode a click toggles a row in or out of the selection instead of acting on
        // it, taking the count from 1 to 2 and back to 1.
        row(screen, 1).performClick();
        assertEquals("2 selected", screen.selectionCountText.getText().toString());
        row(screen, 1).performClick();
        assertEquals("1 selected", screen.selectionCountText.getText().toString());

        // Back with a selection open leaves selection mode instead of finishing the screen.
        screen.onBackPressed();
        assertFalse(screen.messageAdapter.selectionMode);
        assertEquals(View.VISIBLE, screen.normalToolbarHeader.getVisibility());
        assertFalse(screen.isFinishing());
        // Deselecting the only selected row leaves selection mode too.
        row(screen, 0).performLongClick();
        row(screen, 0).performClick();
        assertFalse(screen.messageAdapter.selectionMode);
        assertEquals(View.GONE, screen.selectionToolbar.getVisibility());

        // The toolbar back button, outside selection mode, finishes the screen.
        screen.backButton.performClick();
        assertTrue(screen.isFinishing());
    }

    @SuppressWarnings("unchecked")
    @Test
    public void pickedEmojiGoesIntoTheDraftAtTheCursor() throws Exception {
        WorkerChatActivity screen = open(1, "Support Worker");
        // The toggle shows the emoji picker.
        screen.emojiToggleButton.performClick();
        assertEquals(View.VISIBLE, screen.emojiPicker.getVisibility());

        screen.messageInput.setText("Hi!");
        // The cursor sits between "Hi" and "!".
        screen.messageInput.setSelection(2);
        // The picker's private listener is read by reflection, and feeding it an EmojiViewItem
        // acts like a user's pick.
        Consumer<EmojiViewItem> picked = (Consumer<EmojiViewItem>) field(screen.emojiPicker, "onEmojiPickedListener");
        picked.accept(new EmojiViewItem("😀", Collections.emptyList()));
        // The emoji is inserted at the cursor, not appended: "Hi" + emoji + "!".
        assertEquals("Hi😀!", screen.messageInput.getText().toString());

        // Tapping the input hides the picker again.
        screen.messageInput.performClick();
        assertEquals(View.GONE, screen.emojiPicker.getVisibility());
    }

    @Test
    public void voiceMessageRowPlaysAndSeeksThroughItsWaveform() throws Exception {
        WorkerChatActivity screen = open(1, "Support Worker");
        String url = System.getenv("SOLVAVO_API_BASE_URL") + "api/chat-files/9-voice.aac";
        // Registers a 4000 ms duration with no prepare delay for this URL, so the shadow player
        // can prepare and report it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(4000, 0));
        JSONObject voice = new JSONObject().put("id", 9).put("sender_id", 2).put("message_text", "")
                .put("status", "sent").put("created_at", "2026-12-16T10:00:00Z")
                .put("metadata", new JSONObject().put("type", "voice_message").put("voice_message_url", url).put("duration", 4));
        // The message is triggered straight on the channel, so it never passes through the
        // server's API.
        server.reverb.trigger(CHANNEL, "App\\Events\\WorkerUserMessageSent", new JSONObject().put("message", voice));
        waitFor("the voice row", () -> screen.messageAdapter.getItemCount() == 1);

        View row = row(screen, 0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.voiceLayout).getVisibility());
        // The duration of 4 seconds is shown as minutes and seconds, "0:04".
        assertEquals("0:04", text(row, R.id.voiceDuration));
        TextView play = row.findViewById(R.id.voicePlayButton);
        play.performClick();
        // After 1 s of simulated playback the progress should be about 1000 ms; the range allows
        // for the update interval.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("Pause", play.getText().toString());
        VoiceWaveformView waveform = row.findViewById(R.id.voiceWaveform);
        assertEquals(4000, waveform.getMax());
        assertTrue(waveform.getProgress() >= 800 && waveform.getProgress() < 1500);

        long now = SystemClock.uptimeMillis();
        // A tap at three quarters of the width seeks to about three quarters of 4000, i.e. 3000
        // ms.
        waveform.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
                waveform.getWidth() * 3 / 4f, 5, 0));
        // Lets the posted progress updates run so getProgress reflects the seek.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue("seeked to 3 s: " + waveform.getProgress(), waveform.getProgress() >= 3000);
        // Any listener of the interface hears the seek.
        int[] heard = {-1};
        // The listener interface has a single method that takes the progress, so a lambda can
        // replace the screen's listener.
        waveform.setOnSeekBarChangeListener(progress -> heard[0] = progress);
        // A tap at one quarter of the width seeks to about 1000 ms, and the listener must hear the
        // same value the view now reports.
        waveform.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, waveform.getWidth() / 4f, 5, 0));
        assertEquals(waveform.getProgress(), heard[0]);

        // A second click pauses playback and restores the "Play" label.
        play.performClick();
        assertEquals("Play", play.getText().toString());
    }

    @Test
    public void recordedVoiceMessageIsSentAsAVoiceRow() throws Exception {
        WorkerChatActivity screen = open(1, "Support Worker");
        screen.micButton.performClick();
        // Without RECORD_AUDIO the mic asks for it with request code 101, and recording does not
        // start.
        assertEquals(101, shadowOf(screen).getLastRequestedPermission().requestCode);
        assertEquals(View.GONE, screen.recordingLayout.getVisibility());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        screen.micButton.performClick();
        assertEquals(View.VISIBLE, screen.recordingLayout.getVisibility());
        assertEquals(View.GONE, screen.textInputLayout.getVisibility());
        // After 2.1 s the timer shows whole seconds, "0:02".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("Recording 0:02", screen.statusText.getText().toString());

        // The recorder writes no audio under test: the file stands in for what it recorded.
        Files.write(new File(screen.getCacheDir(), "voice_message.aac").toPath(), new byte[] {1, 2, 3});
        // Stopping sends the recording as a voice row whose duration, 2, comes from the elapsed
        // timer.
        screen.voiceRecordButton.performClick();
        assertEquals(View.GONE, screen.recordingLayout.getVisibility());
        assertEquals(View.VISIBLE, screen.textInputLayout.getVisibility());
        JSONObject voice = screen.messages.get(0);
        assertEquals("voice_message", voice.getJSONObject("metadata").getString("type"));
        assertEquals(2, voice.getJSONObject("metadata").getInt("duration"));
        // With no base the upload fails and the voice row is marked "failed".
        waitFor("the upload failure", () -> "failed".equals(screen.messages.get(0).optString("status")));
    }

    @Test
    public void galleryAndCameraPhotosAreUploadedAsImageRows() throws Exception {
        WorkerChatActivity screen = open(1, "Support Worker");
        screen.attachButton.performClick();
        assertEquals(View.VISIBLE, screen.attachmentPanel.getVisibility());
        screen.galleryButton.performClick();
        // The gallery button starts a GET_CONTENT picker for images.
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());

        Uri photo = Uri.parse("content://media/external/images/1");
        // Wrapping the picked content in ClosingStream lets the test check that the screen closes
        // the stream after reading it.
        ClosingStream photoStream = new ClosingStream(new byte[] {9, 8, 7});
        shadowOf(screen.getContentResolver()).registerInputStream(photo, photoStream);
        // The result is delivered synchronously, so the image row already exists when the next
        // lines run.
        shadowOf(screen).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(photo));
        assertTrue(photoStream.closed);
        assertEquals(1, screen.messageAdapter.getItemCount());
        assertEquals("image", screen.messages.get(0).optJSONObject("metadata").optString("type"));
        assertEquals(View.VISIBLE, row(screen, 0).findViewById(R.id.messageImage).getVisibility());
        waitFor("the upload failure", () -> "failed".equals(screen.messages.get(0).optString("status")));

        // The camera writes to a file the app shares through its FileProvider.
        android.content.ComponentName camera = new android.content.ComponentName("com.example.camera", "com.example.camera.Capture");
        // Registers an activity that resolves the image-capture intent, so the camera button has a
        // handler to start.
        shadowOf(screen.getPackageManager()).addActivityIfNotPresent(camera);
        android.content.IntentFilter filter = new android.content.IntentFilter("android.media.action.IMAGE_CAPTURE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(screen.getPackageManager()).addIntentFilterForActivity(camera, filter);
        screen.cameraButton.performClick();
        // Without CAMERA the button asks for it with request code 201.
        assertEquals(201, shadowOf(screen).getLastRequestedPermission().requestCode);
        // Clears the queue of started activities, so the next read returns the capture intent
        // started after the grant.
        shadowOf(screen).getNextStartedActivityForResult();
        // Granted: the capture starts at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // A result of 0 is PERMISSION_GRANTED, so the screen starts the capture at once.
        screen.onRequestPermissionsResult(201, new String[] {Manifest.permission.CAMERA}, new int[] {0});
        Intent capture = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The capture writes to the "output" extra, a content Uri from the app's FileProvider
        // authority.
        Uri output = capture.getParcelableExtra("output");
        assertEquals("com.solvavo.solvavo.provider", output.getAuthority());
        // Writes 2 bytes to the screen's camera path, as if the camera had saved a photo there.
        Files.write(new File(screen.cameraPhotoPath).toPath(), new byte[] {5, 6});
        // With a base (what a decoded support() would give) the multipart upload reaches the server.
        screen.apiBaseUrl = System.getenv("SOLVAVO_API_BASE_URL") + "api/";
        // The camera result carries no data Intent; the screen reads the photo from
        // cameraPhotoPath.
        shadowOf(screen).receiveResult(capture, android.app.Activity.RESULT_OK, null);
        assertEquals(2, screen.messageAdapter.getItemCount());
        assertEquals("image", screen.messages.get(1).optJSONObject("metadata").optString("type"));
        waitFor("the server's row", () -> screen.messages.get(1).opt("id") instanceof Integer);
        String url = screen.messages.get(1).getJSONObject("metadata").getString("image_url");
        // The server stores the upload under a name ending in "-camera_photo.jpg", and downloading
        // it returns the 2 bytes written above.
        assertTrue(url, url.endsWith("-camera_photo.jpg"));
        try (InputStream in = new URL(url).openStream()) {
            assertEquals(2, in.readAllBytes().length);
        }

        screen.videoButton.performClick();
        Intent pickVideo = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("video/*", pickVideo.getType());
        Uri clip = Uri.parse("content://media/external/video/1");
        ClosingStream clipStream = new ClosingStream(new byte[] {4, 3});
        shadowOf(screen.getContentResolver()).registerInputStream(clip, clipStream);
        shadowOf(screen).receiveResult(pickVideo, android.app.Activity.RESULT_OK, new Intent().setData(clip));
        // The picked video is read and closed, like the photo, and is added as a third row of type
        // "video".
        assertTrue(clipStream.closed);
        assertEquals("video", screen.messages.get(2).optJSONObject("metadata").optString("type"));
    }

    /** A picked file's content, which records that the screen closed it. */
    private static final class ClosingStream extends ByteArrayInputStream {
        /**
         * Set by close(), so a test can check the screen closed the stream.
         */
        boolean closed;

        ClosingStream(byte[] bytes) {
            super(bytes);
        }

        @Override
        public void close() {
            closed = true;
        }
    }
}
