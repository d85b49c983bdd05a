/*
 * Tests worker calls between user 1 and user 2 on a StubServer, with the test playing the other
 * side through AppTestSupport.api. start resets the ActiveCallManager singleton and both screens'
 * static activeCallId fields, and end ends any call left open. placeCall signs in as user 1,
 * grants the microphone, opens the outgoing call screen and waits until the call has an id and
 * user 1's call channel has one subscriber. ring builds the intent the incoming call screen
 * receives from user 1. The tests cover the connected call and its timer, rejection and no answer,
 * the mute, speaker and camera toggles, microphone denial, and answering, declining, cancelling
 * and missing an incoming call.
 */
package com.solvavo.solvavo.screens;

import static com.solvavo.solvavo.AppTestSupport.server;
import static com.solvavo.solvavo.AppTestSupport.signIn;
import static com.solvavo.solvavo.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.solvavo.solvavo.AppTestSupport;
import com.solvavo.solvavo.notification.WorkerCallActionReceiver;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import stubserver.StubServer;
import voip.ActiveCallManager;

/**
 * Worker calls between the customer (1) and the worker (2) through the stand-in server: the test
 * plays the other side over the API.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkerCallActivityTest {
    /**
     * The environment value has "api/" appended directly, so it has to end with a slash.
     */
    private static final String BASE = System.getenv("SOLVAVO_API_BASE_URL") + "api/";
    private StubServer server;
    private ActiveCallManager call;

    @Before
    public void start() {
        // The pulses animate without end, so frames come only as the clock moves.
        ShadowChoreographer.setPaused(true);
        server = server();
        // A new process's engine: the one of an earlier test holds that test's application.
        call = ActiveCallManager.getInstance();
        // The call is ended before appContext and the listeners are cleared, so the end step still
        // has the context it needs.
        call.endCall();
        call.appContext = null;
        call.listeners.clear();
        // These statics mark a call as already on screen; left over from a test, they would make a
        // new screen treat its call as a duplicate.
        WorkerCallActivity.activeCallId = null;
        WorkerIncomingCallActivity.activeCallId = null;
    }

    @After
    public void end() {
        call.endCall();
    }

    private JSONObject api(int userId, String path, String body) throws Exception {
        // Returns only the "data" object of the API reply.
        return AppTestSupport.api(server, userId, path, body).getJSONObject("data");
    }

    private static void idle(long millis) {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private static void grantMicrophone() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    private WorkerCallActivity placeCall(String type) {
        signIn(server, 1);
        grantMicrophone();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WorkerCallActivity.class)
                .putExtra("target_user_id", 2).putExtra("target_user_name", "Support Worker")
                .putExtra("call_type", type).putExtra("api_url_base", BASE);
        WorkerCallActivity screen = Robolectric.buildActivity(WorkerCallActivity.class, intent).setup().get();
        waitFor("the invite", () -> !call.callId.isEmpty());
        // The outgoing screen listens on the caller's own channel, "private-worker-user-call.1".
        waitFor("the call channel", () -> server.reverb.subscribers("private-worker-user-call.1") == 1);
        return screen;
    }

    @Test
    public void placedVoiceCallRingsConnectsWhenAnsweredCountsAndEnds() throws Exception {
        WorkerCallActivity screen = placeCall("voice");
        assertEquals("Support Worker", screen.contactNameText.getText().toString());
        assertEquals("Calling...", screen.statusText.getText().toString());
        // Calls are numbered from 1 on the server, so this test's only call is calls.get(1).
        assertEquals("ringing", server.state.calls.get(1).getString("status"));

        api(2, "worker-connects/calls/" + call.callId + "/respond", "{\"status\":\"connected\"}");
        // The worker's "connected" response is what moves callState to 5.
        waitFor("the answer", () -> call.callState == 5);
        // The call's foreground service keeps it alive while connected.
        assertEquals("com.solvavo.solvavo.ACTION_START_CALL",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
        idle(2100);
        // 2.1 s after connecting, the timer shows "00:02".
        assertEquals("00:02", screen.statusText.getText().toString());

        screen.endCallButton.performClick();
        assertEquals("Call ended", screen.statusText.getText().toString());
        waitFor("the end on the server", () -> "ended".equals(server.state.calls.get(1).optString("status")));
        // The duration sent on hang-up matches the 2 s on the timer.
        assertEquals(2, server.state.calls.get(1).getInt("duration"));
        assertEquals("com.solvavo.solvavo.ACTION_STOP_CALL",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
        // "End Call" in the notification sends its own end with 0 s; the call keeps its duration.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(RuntimeEnvironment.getApplication(), WorkerCallActionReceiver.class)
                        .setAction("com.solvavo.solvavo.ACTION_END_WORKER_CALL")
                        .putExtra("call_id", "1").putExtra("api_url_base", BASE));
        waitFor("the notification's end", () -> ShadowLog.getLogsForTag("CallbackListener").stream()
                .anyMatch(log -> log.msg.equals("Worker call end sent")));
        // The later end from the notification reports 0 s, yet the stored duration stays at 2.
        assertEquals(2, server.state.calls.get(1).getInt("duration"));
        idle(1100);
        // About 1 s after the end, the screen finishes.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void callRejectedOrUnansweredEnds() throws Exception {
        WorkerCallActivity screen = placeCall("voice");
        api(2, "worker-connects/calls/" + call.callId + "/respond", "{\"status\":\"rejected\"}");
        waitFor("the rejection", () -> "Call ended".equals(screen.statusText.getText().toString()));

        // A second call in the same test, so it is calls.get(2).
        WorkerCallActivity unanswered = placeCall("voice");
        idle(20_100);
        // After 20.1 s with no answer, the status reads "Call failed" and the call is ended on the
        // server.
        assertEquals("Call failed", unanswered.statusText.getText().toString());
        waitFor("the end on the server", () -> "ended".equals(server.state.calls.get(2).optString("status")));
    }

    @Test
    public void muteSpeakerAndCameraToggle() throws Exception {
        WorkerCallActivity screen = placeCall("video");
        assertTrue(screen.renderersInitialized);
        assertTrue(call.localVideoTrack.hasSink(screen.localRenderer));
        AudioManager audio = (AudioManager) screen.getSystemService(Context.AUDIO_SERVICE);
        // A video call starts with the speakerphone on; the speaker tap below turns it off.
        assertTrue(audio.isSpeakerphoneOn());

        screen.muteButton.performClick();
        assertTrue(call.isMuted);
        assertTrue(screen.muteButton.isActivated());
        screen.speakerButton.performClick();
        assertFalse(call.isSpeakerOn);
        assertFalse(audio.isSpeakerphoneOn());
        screen.videoButton.performClick();
        assertFalse(call.localVideoTrack.enabled());
        assertFalse(screen.videoButton.isActivated());
        screen.muteButton.performClick();
        assertFalse(call.isMuted);

        call.endCall();
        // Ending the call puts the audio mode back to MODE_NORMAL.
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    }

    @Test
    public void deniedMicrophoneAsksAgainOrLeaves() {
        signIn(server, 1);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WorkerCallActivity.class)
                .putExtra("target_user_id", 2).putExtra("api_url_base", BASE);
        WorkerCallActivity screen = Robolectric.buildActivity(WorkerCallActivity.class, intent).setup().get();
        // Without the microphone permission, the screen asks for it with request code 402 and
        // starts no call.
        assertEquals(402, shadowOf(screen).getLastRequestedPermission().requestCode);
        assertFalse(call.isCallActive());

        // -1 is PackageManager.PERMISSION_DENIED, which brings up the explanation dialog; its
        // positive button asks again.
        screen.onRequestPermissionsResult(402, new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {-1});
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Microphone Permission Required",
                ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals(402, shadowOf(screen).getLastRequestedPermission().requestCode);
        grantMicrophone();
        screen.onRequestPermissionsResult(402, new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {0});
        // Once permission is granted, the call starts and callState reaches 2.
        assertEquals(2, call.callState);

        call.endCall();
        // An empty grant array counts as a denial, and the dialog's negative button closes the
        // screen.
        screen.onRequestPermissionsResult(402, new String[] {Manifest.permission.RECORD_AUDIO}, new int[0]);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(100);
        assertTrue(screen.isFinishing());
    }

    private Intent ring(String callId) {
        return new Intent(RuntimeEnvironment.getApplication(), WorkerIncomingCallActivity.class)
                .putExtra("call_id", callId).putExtra("from_user_id", "1").putExtra("from_user_name", "Demo Customer")
                .putExtra("call_type", "voice").putExtra("room_id", "1").putExtra("api_url_base", BASE);
    }

    private static boolean vibrating() {
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        return shadowOf(vibrator).isVibrating();
    }

    @Test
    public void answeredIncomingCallOpensTheCallScreenAndASecondLaunchChangesNothing() throws Exception {
        // User 1 creates the call through the API, and then the test signs in as the receiver,
        // user 2.
        String id = api(1, "worker-connects/calls", "{\"receiver_id\":2,\"call_type\":\"voice\"}").getString("id");
        signIn(server, 2);
        grantMicrophone();
        WorkerIncomingCallActivity ringing = Robolectric.buildActivity(WorkerIncomingCallActivity.class, ring(id)).setup().get();
        assertEquals("Demo Customer", ringing.nameView.getText().toString());
        assertEquals("Incoming audio call", ringing.subtitleView.getText().toString());
        assertTrue(vibrating());

        ActivityController<WorkerIncomingCallActivity> again =
                Robolectric.buildActivity(WorkerIncomingCallActivity.class, ring(id)).setup();
        // A second launch with the same call id finishes at once, and leaves activeCallId and the
        // vibration as they were.
        assertTrue(again.get().isFinishing());
        again.destroy();
        AppTestSupport.waitForStopped(again.get().requestQueue);
        assertEquals(id, WorkerIncomingCallActivity.activeCallId);
        assertTrue(vibrating());

        ringing.acceptButton.performClick();
        assertFalse(vibrating());
        // A decline tapped after the answer sends nothing.
        ringing.declineButton.performClick();
        // The WORKER_USER_CALL log must show no DECLINING state after the answer.
        assertTrue(ShadowLog.getLogsForTag("WORKER_USER_CALL").stream().noneMatch(log -> log.msg.contains("state=DECLINING")));
        waitFor("the accept", ringing::isFinishing);
        assertEquals("connected", server.state.calls.get(1).getString("status"));
        Intent open = shadowOf(ringing).getNextStartedActivity();
        assertTrue(open.getBooleanExtra("is_incoming", false));
        // The call screen's intent is marked incoming, with the caller, user 1, as the target.
        assertEquals(1, open.getIntExtra("target_user_id", 0));

        WorkerCallActivity screen = Robolectric.buildActivity(WorkerCallActivity.class, open).setup().get();
        // "Connecting..." until its signaling is up, then connected.
        assertTrue(call.isIncoming);
        waitFor("the connection", () -> call.callState == 5);
        assertEquals(id, WorkerCallActivity.activeCallId);
        idle(1100);
        // 1.1 s after connecting, the incoming side's timer shows "00:01".
        assertEquals("00:01", screen.statusText.getText().toString());
        // The caller hangs up.
        api(1, "worker-connects/calls/" + id + "/end", "{\"duration\":1}");
        waitFor("the remote end", () -> "Call ended".equals(screen.statusText.getText().toString()));
    }

    @Test
    public void declinedCancelledOrUnansweredRingingStops() throws Exception {
        String first = api(1, "worker-connects/calls", "{\"receiver_id\":2}").getString("id");
        signIn(server, 2);
        ActivityController<WorkerIncomingCallActivity> declined =
                Robolectric.buildActivity(WorkerIncomingCallActivity.class, ring(first)).setup();
        declined.get().declineButton.performClick();
        waitFor("the decline", declined.get()::isFinishing);
        assertEquals("rejected", server.state.calls.get(1).getString("status"));
        declined.pause().stop().destroy();
        // The declined screen is torn down and its queue stopped before the next call starts.
        AppTestSupport.waitForStopped(declined.get().requestQueue);

        String second = api(1, "worker-connects/calls", "{\"receiver_id\":2}").getString("id");
        // The channel's subscriber count is read before the screen opens, so a new subscription
        // shows up as a rise above it.
        int listening = server.reverb.subscribers("private-worker-user-call.2");
        WorkerIncomingCallActivity cancelled = Robolectric.buildActivity(WorkerIncomingCallActivity.class, ring(second)).setup().get();
        waitFor("the call channel", () -> server.reverb.subscribers("private-worker-user-call.2") > listening);
        // The caller ending the call with 0 s closes the ringing screen and stops the vibration.
        api(1, "worker-connects/calls/" + second + "/end", "{\"duration\":0}");
        waitFor("the caller's cancel", cancelled::isFinishing);
        assertFalse(vibrating());

        String third = api(1, "worker-connects/calls", "{\"receiver_id\":2}").getString("id");
        WorkerIncomingCallActivity missed = Robolectric.buildActivity(WorkerIncomingCallActivity.class, ring(third)).setup().get();
        idle(29_000);
        assertFalse(missed.isFinishing());
        idle(1_100);
        // The missed call is still ringing at 29 s and has finished by 30.1 s, without opening any
        // other screen.
        assertTrue(missed.isFinishing());
        assertNull(shadowOf(missed).getNextStartedActivity());
    }
}
