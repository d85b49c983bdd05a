package spinner;

/**
 * Where a live draw stands, for the spinner to jump to: the draw status (mode 1 waiting, 2 live,
 * 3 completed), the one-based spin, the phase code (1 start video, 2 spinning, 3 result confirmed,
 * 4 winning animation, 5 ball reveal, 6 countdown, 7 final winning animation, 8 end video,
 * 9 completed), when the current phase and the final animation started (local ms), the durations
 * and the digits known so far (-1 unknown).
 */
public final class SpinSyncEvent {
    public final String drawId;
    public final int mode;
    public final int spin;
    public final int phase;
    public final long spinStartMs;
    public final long winnerStartMs;
    public final long spinDurationMs;
    public final long countdownDurationMs;
    public final int[] digits;
    public final long finalAnimationMs;

    public SpinSyncEvent(String drawId, int mode, int spin, int phase, long spinStartMs, long winnerStartMs,
                         long spinDurationMs, long countdownDurationMs, int[] digits, long finalAnimationMs) {
        this.drawId = drawId;
        this.mode = mode;
        this.spin = spin;
        this.phase = phase;
        this.spinStartMs = spinStartMs;
        this.winnerStartMs = winnerStartMs;
        this.spinDurationMs = spinDurationMs;
        this.countdownDurationMs = countdownDurationMs;
        this.digits = digits;
        this.finalAnimationMs = finalAnimationMs;
    }
}
