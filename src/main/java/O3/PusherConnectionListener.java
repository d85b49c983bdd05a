/*
 * Logs each state change of the realtime connection as previous and current state at debug level.
 * Errors are logged at warning level with their code, message and exception, under the same tag.
 */
package O3;

import android.util.Log;

import com.pusher.client.connection.ConnectionEventListener;
import com.pusher.client.connection.ConnectionStateChange;

/** Logs the realtime connection of a worker screen (selector 1: the chat). */
public final class PusherConnectionListener implements ConnectionEventListener {
    public PusherConnectionListener(Object screen, int selector) {
    }

    @Override
    public void onConnectionStateChange(ConnectionStateChange change) {
        Log.d("CONNECTS-WS", "STATE " + change.getPreviousState() + " -> " + change.getCurrentState());
    }

    @Override
    public void onError(String message, String code, Exception e) {
        Log.w("CONNECTS-WS", "ERROR " + code + ": " + message, e);
    }
}
