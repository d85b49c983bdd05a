package com.ralrovik.spin;

/**
 * Callbacks for spin session events.
 *
 * <p>Every method except {@link #onDigitRevealed(int, int)} has a default no-op
 * implementation — override only what you need.
 */
public interface SpinListener {

    /**
     * Fired when a spin operation starts.
     *
     * @param session the session being played
     */
    default void onSpinStarted(SpinSession session) {}

    /**
     * Fired when a single digit starts spinning.
     *
     * @param digitIndex   0-based index of the digit
     * @param digitResId   value the digit is settling on
     */
    default void onDigitSpinStarted(int digitIndex, int digitResId) {}

    /**
     * Fired when a digit is revealed.
     *
     * @param digitIndex  0-based index of the digit that just stopped
     * @param digitResId  settled value
     */
    void onDigitRevealed(int digitIndex, int digitResId);

    /**
     * Fired when a ball is revealed.
     *
     * @param digitIndex  0-based index of the digit that just stopped
     * @param digitResId  settled value
     */
    default void onBallRevealed(int digitIndex, int digitResId) {}

    /**
     * Fired after all digits have been shown.
     *
     * @param digitResIds array of settled values
     */
    default void onAllDigitsRevealed(int[] digitResIds) {}

    /**
     * Fired when the session is complete.
     *
     * @param sessionId the session's ID
     */
    default void onSpinCompleted(String sessionId) {}

    /**
     * Fired when the session is complete, with all settled values.
     *
     * @param digitResIds array of settled values
     */
    default void onSpinComplete(int[] digitResIds) {}

    /**
     * Fired if an exception occurs during the spin.
     *
     * @param e the exception that was thrown
     */
    default void onSpinError(Exception e) {}

    /**
     * Fired with a human-readable error description.
     *
     * @param errorMessage description of what went wrong
     */
    default void onSpinError(String errorMessage) {}
}
