/*
 * Listens on a private push channel and closes the incoming-call screen when its call ends
 * elsewhere. onEvent parses the event data as JSON and ignores events for another call_id or any
 * other status. For a match, it posts three steps to the UI thread: stop the ringer, dismiss the
 * call notification, and finish the screen. Subscription success and authentication failure are
 * only logged.
 */
package C3;

import android.util.Log;

import com.pusher.client.channel.PrivateChannelEventListener;
import com.pusher.client.channel.PusherEvent;
import com.solvavo.solvavo.screens.WorkerIncomingCallActivity;

import notifications.CallNotificationHelper;

import org.json.JSONObject;

/**
 * Selector 1: worker_call_state_changed on the user's call channel. When the ringing call is
 * ended, cancelled, missed or rejected elsewhere, the ring screen stops and closes.
 */
public final class ChannelEventListener implements PrivateChannelEventListener {
    private final WorkerIncomingCallActivity screen;

    public ChannelEventListener(WorkerIncomingCallActivity screen, int selector) {
        this.screen = screen;
    }

    @Override
    public void onEvent(PusherEvent event) {
        try {
            JSONObject data = new JSONObject(event.getData());
            String status = data.optString("status");
            // optString returns an empty string for an absent key, so an event without a status
            // never matches any of the four statuses and is skipped.
            if (!data.optString("call_id").equals(screen.callId)
                    || !(status.equals("ended") || status.equals("cancelled") || status.equals("missed") || status.equals("rejected"))) {
                return;
            }
            // onEvent may run off the main thread, so the ringer, notification and finish work is
            // posted to the UI thread.
            screen.runOnUiThread(() -> {
                // The reason is the status upper-cased, for example "cancelled" gives
                // REMOTE_CANCELLED.
                screen.stopRinger("REMOTE_" + status.toUpperCase());
                CallNotificationHelper.dismissNotification(screen, screen.callId);
                screen.finish();
            });
        } catch (Exception e) {
            // Data that isn't a JSON object only gets logged here, and the screen keeps ringing.
            Log.w("WorkerIncomingCall", "Unreadable call event", e);
        }
    }

    @Override
    public void onSubscriptionSucceeded(String channelName) {
        Log.d("WorkerIncomingCall", "Subscribed to " + channelName);
    }

    @Override
    public void onAuthenticationFailure(String message, Exception e) {
        Log.w("WorkerIncomingCall", "Call channel refused: " + message, e);
    }
}
