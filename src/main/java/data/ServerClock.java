package data;

/** The server's clock as seen here, and the countdown of a draw phase in whole seconds. */
public final class ServerClock {
    public long offsetMs;
    public int lastSpin;
    public String lastDrawId;
    public String lastPhase;
    public int lastSeconds;

    /** Server time now: local time plus the offset. */
    public long now() {
        return System.currentTimeMillis() + offsetMs;
    }

    /**
     * Seconds left, rounded up, from timerMs or else defaultMs; for the same draw, spin and
     * phase it never goes up again, so late or repeated updates cannot make it jump back.
     */
    public long countdownSeconds(String drawId, int spin, String phase, long timerMs, long defaultMs) {
        long seconds = ((timerMs > 0 ? timerMs : defaultMs) + 999) / 1000;
        boolean same = spin == lastSpin && phase.equals(lastPhase) && drawId.equals(lastDrawId);
        if (same) {
            seconds = Math.min(seconds, lastSeconds);
        }
        lastDrawId = drawId;
        lastSpin = spin;
        lastPhase = phase;
        lastSeconds = (int) seconds;
        return seconds;
    }
}
