/*
 * Drives a support call to the signed-in customer 1 through the ringtone service, the incoming and
 * in-call screens, the notification's answer, decline and speaker actions, and the call action
 * receiver. It checks the notifications posted and the signals the test server records. Each test
 * starts with user 1 signed in, the call manager ended and set to state 0, and frames paused so
 * that time moves only when a test idles the main looper. Signals go out on background request
 * queues, so tests wait on the server state and on those queues stopping before they assert.
 */
package com.solvavo.solvavo.notification;

import static com.solvavo.solvavo.AppTestSupport.queueThreads;
import static com.solvavo.solvavo.AppTestSupport.server;
import static com.solvavo.solvavo.AppTestSupport.signIn;
import static com.solvavo.solvavo.AppTestSupport.waitFor;
import static com.solvavo.solvavo.AppTestSupport.waitForNewQueuesToStop;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import com.solvavo.solvavo.CallActivity;
import com.solvavo.solvavo.IncomingCallActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;

import stubserver.StubServer;
import voip.CallManager;

/**
 * A support (help line) call from user 2 to the signed-in customer 1: ringing, answering, the
 * ongoing notification's buttons, declining and the receivers, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class SupportCallTest {
    /**
     * Taken from the environment; each ring and action intent passes it as api_url_base.
     */
    private static final String BASE = System.getenv("SOLVAVO_API_BASE_URL") + "api/";
    private StubServer server;
    private Application app;

    @Before
    public void start() {
        // With frames paused, timed work runs only when a test idles the main looper.
        ShadowChoreographer.setPaused(true);
        server = server();
        signIn(server, 1);
        app = RuntimeEnvironment.getApplication();
        // Ending any call and resetting the state to 0 keeps a call left over from an earlier test
        // from affecting the next one.
        CallManager.getInstance().endCall();
        CallManager.getInstance().setState(0);
    }

    /**
     * Builds the ringtone service's start intent as if user from were calling; ring(1) is the
     * signed-in user calling themselves.
     */
    private static Intent ring(int from) {
        return new Intent(RuntimeEnvironment.getApplication(), CallRingtoneService.class)
                .putExtra("target_user_id", from).putExtra("target_user_name", "Help Line Agent")
                .putExtra("api_url_base", BASE).putExtra("call_id", "c-1").putExtra("chat_room_id", "1");
    }

    /**
     * Advances the main looper in 100 ms steps, rounding millis up to a whole step, so timed work
     * runs as the clock passes each step.
     */
    private static void idle(long millis) {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /**
     * Lists every posted notification as title / text, so a test can look one up by both.
     */
    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            titles.add(n.extras.getString(Notification.EXTRA_TITLE) + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        return titles;
    }

    private static String text(Notification notification) {
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void incomingCallRingsAndEndsAsMissedAfterFortySeconds() {
        // A caller other than the signed-in user makes the service post a foreground call-style
        // notification on the incoming channel.
        ServiceController<CallRingtoneService> ringing = Robolectric.buildService(CallRingtoneService.class, ring(2))
                .create().startCommand(0, 1);
        Notification notification = shadowOf(ringing.get()).getLastForegroundNotification();
        // The call style shows the caller as the title.
        assertEquals("Northwind Help Line", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(Notification.CATEGORY_CALL, notification.category);
        assertEquals("call_notification_channel_incoming", notification.getChannelId());
        // The full-screen, answer and decline intents are unwrapped from their pending intents:
        // the full-screen intent and the answer open the incoming screen, the answer with
        // auto_accept set, and the decline carries the decline action.
        Intent full = shadowOf(notification.fullScreenIntent).getSavedIntent();
        assertEquals(IncomingCallActivity.class.getName(), full.getComponent().getClassName());
        Intent answer = shadowOf((PendingIntent) notification.extras.getParcelable(Notification.EXTRA_ANSWER_INTENT)).getSavedIntent();
        assertTrue(answer.getBooleanExtra("auto_accept", false));
        Intent decline = shadowOf((PendingIntent) notification.extras.getParcelable(Notification.EXTRA_DECLINE_INTENT)).getSavedIntent();
        assertEquals("com.solvavo.solvavo.ACTION_DECLINE", decline.getAction());
        // Ringing also starts the incoming-call screen directly.
        assertEquals(IncomingCallActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // At 39 seconds the service is still ringing. Another 1.1 seconds passes the 40-second
        // mark and it stops itself, and destroying it then leaves a missed-call notification.
        idle(39_000);
        assertFalse(shadowOf(ringing.get()).isStoppedBySelf());
        idle(1_100);
        assertTrue(shadowOf(ringing.get()).isStoppedBySelf());
        ringing.destroy();
        assertTrue(titles().toString(), titles().contains("Missed Call / You missed a call from Northwind Help Line"));
    }

    @Test
    public void selfCallDoesNotRing() {
        // A call from user 1 to the signed-in user 1 stops at once and opens no screen, and after
        // destroy it posts no missed call, though a generic foreground notification is still
        // expected.
        ServiceController<CallRingtoneService> service = Robolectric.buildService(CallRingtoneService.class, ring(1))
                .create().startCommand(0, 1);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("Call Service", shadowOf(service.get()).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        service.destroy();
        assertFalse(titles().toString().contains("Missed Call"));
    }

    @Test
    public void answeredCallTicksAndTheSpeakerButtonKeepsItsTime() throws Exception {
        ServiceController<CallRingtoneService> service = Robolectric.buildService(CallRingtoneService.class, ring(2))
                .create().startCommand(0, 1);
        Intent open = shadowOf(app).getNextStartedActivity();
        IncomingCallActivity incoming = Robolectric.buildActivity(IncomingCallActivity.class, open).setup().get();
        assertEquals("Help Line Agent", incoming.nameView.getText().toString());
        // Accepting sets the call manager to state 3 and closes the screen. The answer signal goes
        // out from a background queue, so the test waits for it to reach the server.
        incoming.acceptButton.performClick();
        assertEquals(3, CallManager.getInstance().callState);
        assertTrue(incoming.isFinishing());
        waitFor("the answer signal", () -> server.state.signals.size() == 1);
        assertEquals("answer", server.state.signals.get(0).getString("type"));

        // Accepting asks the service to switch to the ongoing notification. Feeding that intent
        // back as a second start command shows the timer at 00:00, adds End Call as the first
        // action and opens the in-call screen.
        Intent ongoing = shadowOf(app).getNextStartedService();
        assertEquals("com.solvavo.solvavo.ACTION_START_ONGOING", ongoing.getAction());
        service.withIntent(ongoing).startCommand(0, 2);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Active Voice Call • 00:00", text(notification));
        assertEquals("End Call", notification.actions[0].title.toString());
        assertEquals(CallActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Two seconds of idling move the timer text to 00:02.
        idle(2_000);
        assertEquals("Active Voice Call • 00:02", text(shadowOf(service.get()).getLastForegroundNotification()));

        // The speaker button: the speaker switches and the notification keeps counting.
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        boolean before = audio.isSpeakerphoneOn();
        notification = shadowOf(service.get()).getLastForegroundNotification();
        // Firing the second action's pending intent flips the speakerphone. The service is then
        // restarted with the intent it was sent, and the rebuilt notification must keep 00:02
        // rather than restart the clock.
        notification.actions[1].actionIntent.send();
        idle(100);
        assertEquals(!before, audio.isSpeakerphoneOn());
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
        assertEquals("Active Voice Call • 00:02", text(shadowOf(service.get()).getLastForegroundNotification()));
        // The label follows the speaker state before the tap: Speaker (Loud) if it had been on,
        // Speaker (Off) if not.
        assertEquals(before ? "Speaker (Loud)" : "Speaker (Off)",
                shadowOf(service.get()).getLastForegroundNotification().actions[1].title.toString());

        // The in-call screen that the notification opens, and its End Call.
        CallActivity inCall = Robolectric.buildActivity(CallActivity.class).setup().get();
        assertEquals("Help Line Agent", inCall.nameText.getText().toString());
        assertEquals("00:02", inCall.timerText.getText().toString());
        // Ending from the screen sends a second signal, hangup, returns the call manager to state
        // 0 and finishes the screen.
        inCall.findViewById(com.solvavo.solvavo.R.id.end_call_button).performClick();
        idle(100);
        waitFor("the hang-up signal", () -> server.state.signals.size() == 2);
        assertEquals("hangup", server.state.signals.get(1).getString("type"));
        assertEquals(0, CallManager.getInstance().callState);
        assertTrue(inCall.isFinishing());
    }

    @Test
    public void declinedCallHangsUpAndIsNotMissed() throws Exception {
        ServiceController<CallRingtoneService> service = Robolectric.buildService(CallRingtoneService.class, ring(2))
                .create().startCommand(0, 1);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        // Records the request-queue threads that exist now, so the test later waits only for the
        // queues that the decline creates.
        Set<Thread> queues = queueThreads();
        ((PendingIntent) notification.extras.getParcelable(Notification.EXTRA_DECLINE_INTENT)).send();
        idle(100);
        waitFor("the hang-up signal", () -> server.state.signals.size() == 1);
        waitForNewQueuesToStop(queues);
        assertEquals("hangup", server.state.signals.get(0).getString("type"));
        assertEquals(2, server.state.signals.get(0).getInt("to_user_id"));
        assertEquals("{}", server.state.signals.get(0).getString("payload"));
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "com.solvavo.solvavo.ACTION_HANGUP".equals(i.getAction())));
        assertEquals(CallRingtoneService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertFalse(titles().toString().contains("Missed Call"));
    }

    @Test
    public void actionReceiverAcceptsUnlessSelfAndRejectsWithAHangUp() throws Exception {
        // Accepting through the receiver opens the incoming-call screen with auto_accept set.
        Intent accept = new Intent(app, IncomingCallActionReceiver.class).setAction("com.solvavo.solvavo.ACTION_ACCEPT_CALL")
                .putExtra("target_user_id", 2).putExtra("call_id", "c-2").putExtra("api_url_base", BASE);
        app.sendBroadcast(accept);
        idle(100);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(IncomingCallActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("auto_accept", false));

        // The same accept with the signed-in user 1 as target opens nothing.
        app.sendBroadcast(new Intent(accept).putExtra("target_user_id", 1));
        idle(100);
        assertNull(shadowOf(app).getNextStartedActivity());

        Set<Thread> queues = queueThreads();
        // Rejecting still sends a hangup with an extra trailing slash on the base, and it stops
        // the ringtone service.
        app.sendBroadcast(new Intent(accept).setAction("com.solvavo.solvavo.ACTION_REJECT_CALL").putExtra("api_url_base", BASE + "/"));
        idle(100);
        waitFor("the hang-up signal", () -> server.state.signals.size() == 1);
        waitForNewQueuesToStop(queues);
        assertEquals("hangup", server.state.signals.get(0).getString("type"));
        assertEquals(CallRingtoneService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
