/*
 * Tests the worker side of a call, with user 2 signed in and a ringing voice call 1 from user 1
 * seeded in the test server. Broadcasts to the worker call action receiver either accept the call,
 * opening the worker ring screen, or reject it, which marks the call rejected and broadcasts a
 * worker hang-up. The ongoing-call foreground service posts a notification that counts up from a
 * given start. Its End Call button ends the call on the server and stops the service, and both a
 * stop action and a destroy remove that notification.
 */
package com.solvavo.solvavo.notification;

import static com.solvavo.solvavo.AppTestSupport.queueThreads;
import static com.solvavo.solvavo.AppTestSupport.server;
import static com.solvavo.solvavo.AppTestSupport.signIn;
import static com.solvavo.solvavo.AppTestSupport.waitFor;
import static com.solvavo.solvavo.AppTestSupport.waitForNewQueuesToStop;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.solvavo.solvavo.screens.WorkerIncomingCallActivity;

import java.time.Duration;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubserver.StubServer;

/** The worker call's notification buttons and its ongoing foreground service. */
@RunWith(RobolectricTestRunner.class)
public class WorkerCallNotificationTest {
    private static final String BASE = System.getenv("SOLVAVO_API_BASE_URL") + "api/";
    private StubServer server;
    private Application app;
    /**
     * The call id as a string; the server keys the same call by the number 1.
     */
    private String callId;

    @Before
    public void start() throws Exception {
        server = server();
        app = RuntimeEnvironment.getApplication();
        // A call from the customer ringing at the worker, who is signed in here.
        JSONObject call = StubServer.json("receiver_id", 2, "call_type", "voice");
        // The seed is written under the server state's lock, the same object other threads may
        // use.
        synchronized (server.state) {
            call.put("id", 1).put("caller_id", 1).put("status", "ringing");
            server.state.calls.put(1, call);
        }
        callId = "1";
        // Signs in as the worker, user 2, the call's receiver.
        signIn(server, 2);
    }

    /**
     * Builds a receiver broadcast for the named action, with the caller, call type, room and base
     * URL that both worker actions here carry.
     */
    private Intent action(String name) {
        return new Intent(app, WorkerCallActionReceiver.class).setAction("com.solvavo.solvavo." + name)
                .putExtra("call_id", callId).putExtra("from_user_id", 1).putExtra("from_user_name", "Demo Customer")
                .putExtra("call_type", "voice").putExtra("room_id", "1").putExtra("api_url_base", BASE);
    }

    /**
     * True once a worker hang-up broadcast for this call id has been sent.
     */
    private boolean hungUp() {
        return shadowOf(app).getBroadcastIntents().stream().anyMatch(i ->
                "com.solvavo.solvavo.ACTION_HANGUP_WORKER".equals(i.getAction()) && callId.equals(i.getStringExtra("call_id")));
    }

    /**
     * Advances the main looper by millis in a single step.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void acceptOpensTheRingScreenAnsweringAndRejectTellsTheServer() throws Exception {
        // Accepting opens the worker ring screen with the caller id as a string extra and
        // auto_accept set.
        app.sendBroadcast(action("ACTION_ACCEPT_WORKER_CALL"));
        idle(100);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(WorkerIncomingCallActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("1", open.getStringExtra("from_user_id"));
        assertTrue(open.getBooleanExtra("auto_accept", false));

        // Queue threads are recorded first, so that only the ones the reject starts are awaited.
        // The reject must set the server status to rejected and broadcast the hang-up.
        Set<Thread> queues = queueThreads();
        app.sendBroadcast(action("ACTION_REJECT_WORKER_CALL"));
        idle(100);
        waitFor("the rejection", () -> "rejected".equals(server.state.calls.get(1).optString("status")));
        assertTrue(hungUp());
        waitForNewQueuesToStop(queues);
    }

    @Test
    public void ongoingNotificationCountsFromItsStartAndItsEndButtonEndsTheCall() throws Exception {
        // An initial_seconds of 65 makes the first notification read 01:05, and one second of idle
        // brings it to 01:06.
        Intent start = new Intent(app, WorkerCallForegroundService.class).setAction("com.solvavo.solvavo.ACTION_START_CALL")
                .putExtra("call_id", callId).putExtra("target_user_id", 1).putExtra("target_user_name", "Demo Customer")
                .putExtra("api_url_base", BASE).putExtra("initial_seconds", 65);
        ServiceController<WorkerCallForegroundService> service =
                Robolectric.buildService(WorkerCallForegroundService.class, start).create().startCommand(0, 1);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Demo Customer", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Ongoing voice call • 01:05", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("worker_call_ongoing_channel", notification.getChannelId());
        idle(1000);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The service is expected to repost the ticking notification under id 10000 plus the call
        // id's hash code.
        Notification ticked = shadowOf(nm).getNotification(10000 + callId.hashCode());
        assertEquals("Ongoing voice call • 01:06", ticked.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        assertEquals("End Call", ticked.actions[0].title.toString());
        Set<Thread> queues = queueThreads();
        // Tapping End Call sets the server status to ended with duration 0, stops the service and
        // broadcasts the worker hang-up.
        ticked.actions[0].actionIntent.send();
        idle(100);
        waitFor("the end", () -> "ended".equals(server.state.calls.get(1).optString("status")));
        waitForNewQueuesToStop(queues);
        assertEquals(0, server.state.calls.get(1).getInt("duration"));
        assertEquals(WorkerCallForegroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(hungUp());

        // A stop action makes the service stop itself and cancel the notification.
        service.withIntent(new Intent(start).setAction("com.solvavo.solvavo.ACTION_STOP_CALL")).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(null, shadowOf(nm).getNotification(10000 + callId.hashCode()));

        // Stopped by stopService out of the foreground, after a tick has posted it again.
        ServiceController<WorkerCallForegroundService> again =
                Robolectric.buildService(WorkerCallForegroundService.class, start).create().startCommand(0, 3);
        // Detaching from the foreground leaves the notification posted and a tick still updates it
        // to 01:06, yet destroying the service must still remove it.
        again.get().stopForeground(Service.STOP_FOREGROUND_DETACH);
        idle(1000);
        assertEquals("Ongoing voice call • 01:06", shadowOf(nm).getNotification(10000 + callId.hashCode())
                .extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        again.destroy();
        assertEquals(null, shadowOf(nm).getNotification(10000 + callId.hashCode()));
    }
}
