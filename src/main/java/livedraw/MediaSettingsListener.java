package livedraw;

import android.view.View;

import com.solvavo.solvavo.screens.Mega5dLiveDrawActivity;

import data.MediaSettings;

/** Once the media settings are ready, the live draw applies them and fetches its state. */
public final class MediaSettingsListener implements MediaSettings.Listener {
    private final Mega5dLiveDrawActivity screen;

    public MediaSettingsListener(Mega5dLiveDrawActivity screen) {
        this.screen = screen;
    }

    @Override
    public void onMediaSettingsReady() {
        if (screen.isFinishing() || screen.isDestroyed()) {
            return;
        }
        if (screen.loadingOverlay != null) {
            screen.loadingOverlay.setVisibility(View.GONE);
        }
        screen.applyLocalMediaConfig();
        screen.fetchLiveState();
    }
}
