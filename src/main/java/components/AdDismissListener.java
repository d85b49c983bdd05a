package components;

import com.ralrovik.adsdk.listener.AhmAdListener;
import com.solvavo.solvavo.screens.Mega5dMyTicketsActivity;

/** The interstitial shown on leaving My tickets (selector 3): once it closes or fails, leave. */
public final class AdDismissListener implements AhmAdListener {
    private final Mega5dMyTicketsActivity screen;

    public AdDismissListener(Mega5dMyTicketsActivity screen, int selector) {
        this.screen = screen;
    }

    @Override
    public void onAdClosed() {
        screen.handleBackNavigation();
    }

    @Override
    public void onAdFailedToLoad(String error) {
        screen.handleBackNavigation();
    }
}
