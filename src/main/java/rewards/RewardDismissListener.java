package rewards;

import android.view.View;

import com.ralrovik.adsdk.listener.AhmAdListener;
import com.solvavo.solvavo.screens.Mega5dMyTicketsActivity;

/**
 * The end of the rewarded gate of My tickets (selector 3): with the reward earned, or no ad to
 * watch, the hidden screen shows and loads the tickets; an ad closed before its reward leaves
 * the screen. Only the first end counts.
 */
public final class RewardDismissListener implements AhmAdListener {
    private final Mega5dMyTicketsActivity screen;
    private final boolean[] rewardEarned;
    private final View content;
    private boolean handled;

    public RewardDismissListener(Mega5dMyTicketsActivity screen, boolean[] rewardEarned, View content, int selector) {
        this.screen = screen;
        this.rewardEarned = rewardEarned;
        this.content = content;
    }

    @Override
    public void onAdClosed() {
        finish(rewardEarned[0]);
    }

    @Override
    public void onAdFailedToLoad(String error) {
        finish(true);
    }

    private void finish(boolean open) {
        if (handled) {
            return;
        }
        handled = true;
        if (!open) {
            screen.handleBackNavigation();
            return;
        }
        if (content != null) {
            content.setVisibility(View.VISIBLE);
        }
        screen.loadTickets();
    }
}
