package rewards;

import com.ralrovik.adsdk.listener.AhmRewardListener;

/** The rewarded gate of My tickets (selector 2): marks that the reward was earned. */
public final class RewardLoadListener implements AhmRewardListener {
    private final boolean[] rewardEarned;

    public RewardLoadListener(boolean[] rewardEarned, int selector) {
        this.rewardEarned = rewardEarned;
    }

    @Override
    public void onUserEarnedReward(String type, int amount) {
        rewardEarned[0] = true;
    }
}
