/*
 * Callback interface for ad lifecycle events, with empty defaults so implementers override only
 * the events they need.
 */
package com.ralrovik.adsdk.listener;

public interface AhmAdListener {
    default void onAdClicked() {
    }

    default void onAdClosed() {
    }

    default void onAdFailedToLoad(String errorMessage) {
    }

    default void onAdLoaded() {
    }

    default void onAdShown() {
    }

    default void onConsoleLog(String log) {
    }
}
