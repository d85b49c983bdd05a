package livedraw;

import android.util.Log;

import com.pusher.client.channel.ChannelEventListener;
import com.pusher.client.channel.PusherEvent;
import com.solvavo.solvavo.screens.Mega5dLiveDrawActivity;

import org.json.JSONException;
import org.json.JSONObject;

/** The draw's public channel: each state event moves the screen on, like a live-state response. */
public final class ChannelListener implements ChannelEventListener {
    public static final String STATE_EVENT = "mega5d.state";
    private final Mega5dLiveDrawActivity screen;

    public ChannelListener(Mega5dLiveDrawActivity screen) {
        this.screen = screen;
    }

    @Override
    public void onSubscriptionSucceeded(String channelName) {
        // Bound to STATE_EVENT when subscribed, so no event slips past before the subscription.
    }

    @Override
    public void onEvent(PusherEvent event) {
        try {
            JSONObject state = new JSONObject(event.getData());
            screen.runOnUiThread(() -> new ActivityCallback(screen).onResponse(state));
        } catch (JSONException e) {
            Log.w("Mega5DLive", "Unreadable draw event: " + event.getData());
        }
    }
}
