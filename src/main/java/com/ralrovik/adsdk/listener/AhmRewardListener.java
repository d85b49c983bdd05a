/*
 * Reward callback where handling an earned reward is required and handling a reward failure is
 * optional.
 */
package com.ralrovik.adsdk.listener;

public interface AhmRewardListener {
    void onUserEarnedReward(String type, int amount);

    default void onRewardFailed(String error) {
    }
}
