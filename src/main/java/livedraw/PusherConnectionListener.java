/*
 * Watches the realtime connection for one draw id. Each change to CONNECTED asks the screen to
 * subscribe that draw's channels on its UI thread, and connection errors are only logged.
 */
package livedraw;

import android.util.Log;

import com.pusher.client.connection.ConnectionEventListener;
import com.pusher.client.connection.ConnectionState;
import com.pusher.client.connection.ConnectionStateChange;
import com.solvavo.solvavo.screens.Mega5dLiveDrawActivity;

/** Subscribes to the draw's channel once the realtime connection is up. */
public final class PusherConnectionListener implements ConnectionEventListener {
    private final Mega5dLiveDrawActivity screen;
    private final String drawId;

    public PusherConnectionListener(Mega5dLiveDrawActivity screen, String drawId) {
        this.screen = screen;
        this.drawId = drawId;
    }

    @Override
    public void onConnectionStateChange(ConnectionStateChange change) {
        if (change.getCurrentState() == ConnectionState.CONNECTED) {
            // The runOnUiThread hop runs the subscription on the UI thread whichever thread
            // reports the change, and each new arrival at CONNECTED subscribes again.
            screen.runOnUiThread(() -> screen.subscribeChannels(drawId, null));
        }
    }

    @Override
    public void onError(String message, String code, Exception e) {
        Log.w("Mega5DLive", "Realtime connection error " + code + ": " + message);
    }
}
