/*
 * Applies a live draw state to the live draw screen and also listens to the spinner's ticks and
 * spin completions. A state with no draw_id shows WAITING, and a lower state_version for a draw
 * already entered is dropped; otherwise the phase, timing and result fields are copied onto the
 * screen. A draw not yet entered (new id or entryMode 1) is routed by phase to wait, complete,
 * start normally or join late, and only a new draw or a missing connection connects and fetches
 * tickets. An entered draw just sets its phase and resyncs the spinner.
 */
package livedraw;

import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralrovik.spin.Mega5DSpinnerView;
import com.solvavo.solvavo.screens.Mega5dLiveDrawActivity;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The live draw's state, from the live-state request or a channel event: it sets the fields the
 * sync reads (draw, phase, spin, draw status, version, clock offset, timings, digits, winner) and,
 * for a draw not entered yet, waits while it has not started, starts it from its beginning or joins
 * it late, and connects to its channels; a later state moves the screen on. Also the spinner's
 * countdown-tick and spin-complete listener.
 */
public final class ActivityCallback implements Response.Listener<JSONObject>, Response.ErrorListener,
        Mega5DSpinnerView.OnCountdownTickListener, Mega5DSpinnerView.OnSpinCompleteListener {
    private final Mega5dLiveDrawActivity screen;

    public ActivityCallback(Mega5dLiveDrawActivity screen) {
        this.screen = screen;
    }

    @Override
    public void onResponse(JSONObject state) {
        // Responses can arrive while the activity is closing; its views are then left alone.
        if (screen.isFinishing() || screen.isDestroyed()) {
            return;
        }
        String incomingDraw = state.optString("draw_id", "");
        if (incomingDraw.isEmpty()) {
            screen.setPhase("WAITING", 0, 0);
            return;
        }
        boolean sameDraw = incomingDraw.equals(screen.drawId);
        // With entryMode 1 even the same draw id takes the entry path below.
        boolean entered = sameDraw && screen.entryMode != 1;
        int version = state.optInt("state_version", -1);
        // Stale states are dropped only for an entered draw; a missing state_version reads as -1
        // and is dropped whenever the stored version is 0 or more.
        if (entered && version < screen.stateVersion) {
            return;
        }
        // For a draw not yet entered the version is taken as given, even when lower than the
        // stored one.
        screen.drawId = incomingDraw;
        screen.stateVersion = version;
        long serverTime = state.optLong("server_time", System.currentTimeMillis());
        // Offset is server time minus device time, e.g. a server 10,000 ms ahead gives +10,000;
        // without server_time it comes out near 0.
        screen.serverClock.offsetMs = serverTime - System.currentTimeMillis();
        screen.currentPhase = state.optString("current_phase", "WAITING").toUpperCase(Locale.US);
        screen.currentSpin = state.optInt("current_spin", 0);
        // draw_status is kept in pendingPhase as sent, without case change.
        screen.pendingPhase = state.optString("draw_status", "");
        screen.spinStartMs = state.optLong("phase_started_at", 0);
        screen.winnerStartMs = state.optLong("winner_started_at", 0);
        // Missing timing lengths keep their previous values, whereas the phase start times above
        // fall back to 0.
        screen.initialDelayMs = state.optLong("initial_delay_ms", screen.initialDelayMs);
        screen.spinDurationMs = state.optLong("spin_duration_ms", screen.spinDurationMs);
        screen.ballRevealDurationMs = state.optLong("ball_reveal_duration_ms", screen.ballRevealDurationMs);
        screen.countdownDurationMs = state.optLong("countdown_duration_ms", screen.countdownDurationMs);
        screen.finalAnimationMs = state.optLong("final_animation_ms", screen.finalAnimationMs);
        screen.hasWinner = state.optBoolean("has_winner", screen.hasWinner);
        String ticket = state.optString("last_revealed_ticket", "");
        // An empty ticket keeps the last one revealed.
        if (!ticket.isEmpty()) {
            screen.lastRevealedTicket = ticket;
        }
        String winning = state.optString("winning_number", "");
        // A valid winning_number replaces winningNumber and the whole targetDigits array.
        // Otherwise results fills the existing array slot by slot, skipping entries outside 0..9;
        // e.g. [3, 12, 7] sets slots 0 and 2 and leaves the rest, so this branch needs
        // targetDigits to be non-null.
        int[] digits = winning.isEmpty() ? null : Mega5dLiveDrawActivity.parseDigits(winning);
        if (Mega5dLiveDrawActivity.isValidDigitSet(digits)) {
            screen.winningNumber = winning;
            screen.targetDigits = digits;
        } else {
            JSONArray results = state.optJSONArray("results");
            for (int i = 0; results != null && i < Math.min(5, results.length()); i++) {
                int digit = results.optInt(i, -1);
                if (digit >= 0 && digit <= 9) {
                    screen.targetDigits[i] = digit;
                }
            }
        }

        // session_id falls back to the draw id.
        String sessionId = state.optString("session_id", incomingDraw);
        if (!entered) {
            if ("WAITING".equals(screen.currentPhase)) {
                screen.setPhase("WAITING", 0, 0);
            } else if ("COMPLETED".equals(screen.currentPhase)) {
                // Receives the raw winning_number text, empty when the state had none.
                screen.completeDraw(winning);
            } else if ("START_VIDEO".equals(screen.currentPhase)) {
                screen.startNormalSequence(serverTime, incomingDraw, sessionId);
            } else {
                // Any other phase joins mid-draw using the server's remaining timer; if the digits
                // are still not a valid set afterwards, the worker state for the current spin is
                // fetched.
                screen.handleLateJoin(incomingDraw, sessionId, screen.currentSpin, screen.currentPhase,
                        state.optLong("timer_remaining_ms", 0), serverTime);
                if (!Mega5dLiveDrawActivity.isValidDigitSet(screen.targetDigits)) {
                    screen.fetchWorkerState(screen.currentSpin, incomingDraw);
                }
            }
            // A known draw that already has a connection keeps it, so repeated states neither
            // reconnect nor refetch tickets.
            if (!sameDraw || screen.pusher == null) {
                screen.connectPusher(incomingDraw);
                screen.fetchTickets(incomingDraw);
            }
            return;
        }
        // Only COUNTDOWN gets a remaining time: phase start plus countdown length minus server
        // time, floored at 0; e.g. 1,000,000 + 10,000 − 1,004,000 gives 6,000 ms.
        long phaseLeft = "COUNTDOWN".equals(screen.currentPhase)
                ? Math.max(0, screen.spinStartMs + screen.countdownDurationMs - serverTime) : 0;
        // setPhase receives currentSpin + 1, while handleLateJoin above receives currentSpin
        // unchanged.
        screen.setPhase(screen.currentPhase, screen.currentSpin + 1, phaseLeft);
        screen.syncSpinnerWithAdapter();
        // An entered draw reaching COMPLETED is both set as its phase and completed.
        if ("COMPLETED".equals(screen.currentPhase)) {
            screen.completeDraw(winning);
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Log.w("Mega5DLive", "Live state request failed: " + error);
        // The text is set only when topInfoText exists.
        if (screen.topInfoText != null) {
            screen.topInfoText.setText("Could not load the live draw.");
        }
    }

    @Override
    public void onCountdownTick(long remainingMs) {
        // Ticks arriving while headerView is null are ignored, as is the completion below.
        if (screen.headerView != null) {
            screen.headerView.setCountdownTime(remainingMs);
        }
    }

    @Override
    public void onSpinComplete(String sessionId) {
        if (screen.headerView != null) {
            screen.headerView.setCountdownTime(0);
        }
    }
}
