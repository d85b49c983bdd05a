/*
 * A Mega 5D draw that the stand-in server runs itself (see StubServer): from its start time it
 * goes through the start video, five spins (spin, ball reveal, countdown between spins), the final
 * animation and the end video, then completes. Each phase change is announced on the draw's
 * public channel and, with the digits, on its worker's private channel.
 */
package stubserver;

import static stubserver.StubServer.json;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LiveDraw {
    /** The public channel event, with the draw's live state. */
    public static final String STATE_EVENT = "mega5d.state";
    /** The private worker channel event, with the draw's digits. */
    public static final String WORKER_EVENT = "mega5d.worker";
    static final long END_VIDEO_MS = 5000;

    public final String drawId;
    public final String digits;
    public final int workerId;
    public final long startAt;
    public final long initialDelayMs;
    public final long spinMs;
    public final long ballRevealMs;
    public final long countdownMs;
    public final long finalMs;
    int announcedVersion = -1;

    public LiveDraw(String drawId, String digits, int workerId, long startAt, long initialDelayMs, long spinMs,
                    long ballRevealMs, long countdownMs, long finalMs) {
        this.drawId = drawId;
        this.digits = digits;
        this.workerId = workerId;
        this.startAt = startAt;
        this.initialDelayMs = initialDelayMs;
        this.spinMs = spinMs;
        this.ballRevealMs = ballRevealMs;
        this.countdownMs = countdownMs;
        this.finalMs = finalMs;
    }

    public String publicChannel() {
        return "mega5d-live." + drawId;
    }

    public String workerChannel() {
        return "private-mega5d-live." + drawId + ".worker." + workerId;
    }

    /** Where the draw stands at the given server time. */
    public JSONObject state(long now) {
        long elapsed = now - startAt;
        String status = elapsed < 0 ? "WAITING" : "LIVE";
        String phase;
        int spin = 0;
        int version;
        long phaseStart;
        long cycle = spinMs + ballRevealMs + countdownMs;
        long spinsEnd = initialDelayMs + 4 * cycle + spinMs + ballRevealMs;
        if (elapsed < 0) {
            phase = "WAITING";
            version = 0;
            phaseStart = now;
        } else if (elapsed < initialDelayMs) {
            phase = "START_VIDEO";
            version = 1;
            phaseStart = startAt;
        } else if (elapsed < spinsEnd) {
            long inSpins = elapsed - initialDelayMs;
            spin = (int) Math.min(4, inSpins / cycle);
            long inCycle = inSpins - spin * cycle;
            long cycleStart = startAt + initialDelayMs + spin * cycle;
            if (inCycle < spinMs) {
                phase = "SPINNING";
                phaseStart = cycleStart;
                version = 2 + spin * 3;
            } else if (inCycle < spinMs + ballRevealMs) {
                phase = "WINNING_ANIMATION";
                phaseStart = cycleStart + spinMs;
                version = 3 + spin * 3;
            } else {
                // The countdown belongs to the spin it follows.
                phase = "COUNTDOWN";
                phaseStart = cycleStart + spinMs + ballRevealMs;
                version = 4 + spin * 3;
            }
        } else if (elapsed < spinsEnd + finalMs) {
            phase = "FINAL_WINNING_ANIMATION";
            spin = 4;
            phaseStart = startAt + spinsEnd;
            version = 20;
        } else if (elapsed < spinsEnd + finalMs + END_VIDEO_MS) {
            phase = "END_VIDEO";
            spin = 4;
            phaseStart = startAt + spinsEnd + finalMs;
            version = 21;
        } else {
            phase = "COMPLETED";
            status = "COMPLETED";
            spin = 4;
            phaseStart = startAt + spinsEnd + finalMs + END_VIDEO_MS;
            version = 22;
        }
        // A spin's digit counts as revealed once that spin has stopped.
        int revealed = elapsed < initialDelayMs + spinMs ? 0 : (int) Math.min(5, (elapsed - initialDelayMs - spinMs) / cycle + 1);
        JSONArray results = new JSONArray();
        for (int i = 0; i < 5; i++) {
            results.put(i < revealed ? digits.charAt(i) - '0' : -1);
        }
        boolean done = "COMPLETED".equals(status) || "END_VIDEO".equals(phase) || phase.startsWith("FINAL");
        return json("draw_id", drawId, "session_id", "draw-" + drawId, "draw_status", status,
                "current_phase", phase, "current_spin", spin, "state_version", version,
                "server_time", now, "timer_remaining_ms", Math.max(0, elapsed),
                "phase_started_at", phaseStart, "winner_started_at", startAt + spinsEnd,
                "initial_delay_ms", initialDelayMs, "spin_duration_ms", spinMs,
                "ball_reveal_duration_ms", ballRevealMs, "countdown_duration_ms", countdownMs,
                "final_animation_ms", finalMs, "has_winner", done,
                "winning_number", done ? digits : "", "results", results, "worker_id", workerId);
    }
}
