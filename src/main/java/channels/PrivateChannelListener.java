package channels;

import android.util.Log;

import com.pusher.client.channel.PrivateChannelEventListener;
import com.pusher.client.channel.PusherEvent;
import com.solvavo.solvavo.screens.Mega5dLiveDrawActivity;

import org.json.JSONException;
import org.json.JSONObject;

/** The draw's private worker channel (selector 1): its digits event sets the spinner's target. */
public final class PrivateChannelListener implements PrivateChannelEventListener {
    public static final String WORKER_EVENT = "mega5d.worker";
    private final String channelName;
    private final Mega5dLiveDrawActivity screen;

    public PrivateChannelListener(String channelName, int selector, Mega5dLiveDrawActivity screen) {
        this.channelName = channelName;
        this.screen = screen;
    }

    @Override
    public void onSubscriptionSucceeded(String name) {
        // Bound to WORKER_EVENT when subscribed.
    }

    @Override
    public void onAuthenticationFailure(String message, Exception e) {
        Log.w("Mega5DLive", "Worker channel " + channelName + " refused: " + message);
    }

    @Override
    public void onEvent(PusherEvent event) {
        try {
            JSONObject data = new JSONObject(event.getData());
            int[] digits = Mega5dLiveDrawActivity.parseDigits(data.optString("digits", ""));
            if (!Mega5dLiveDrawActivity.isValidDigitSet(digits)) {
                return;
            }
            screen.runOnUiThread(() -> {
                screen.targetDigits = digits;
                screen.applyDigitsToSpinner(digits);
                if (screen.entryMode == 2) {
                    screen.beginStartVideo(screen.drawId);
                }
            });
        } catch (JSONException e) {
            Log.w("Mega5DLive", "Unreadable worker event: " + event.getData());
        }
    }
}
