/*
 * Runs the live Mega5D draw screen. It sets up the header and spinner views, waits for media
 * settings, then fetches live state over Volley and can open a Pusher connection with public and
 * per-worker private channels. The activity's public fields hold the shared draw state: draw id,
 * phase, spin index, server times, durations and the five target digits. Helper objects that are
 * given `this` read and change those fields. syncSpinnerWithAdapter turns that state into a
 * SpinSyncEvent for the spinner view, and the entry paths (startNormalSequence for a fresh draw,
 * handleLateJoin for a draw already running) decide which checks apply. completeDraw asks the
 * server for the winner result, and onWinnerRevealed records the finished draw, releases media and
 * leaves the screen.
 */
package com.solvavo.solvavo.screens;

import callbacks.WorkerStateListener;

import responses.WinnerResultListener;

import util.TextHelpers;

import broadcast.ApiDefaults;

import spinner.DigitAngles;
import spinner.SpinSyncEvent;
import spinner.MediaConfig;
import spinner.VideoSource;
import header.HeaderMode;
import header.TitleMode;

import data.MediaSettings;
import data.ServerClock;
import api.ApiClient;
import data.DrawErrorListener;

import channels.PrivateChannelListener;


import livedraw.ActivityCallback;
import livedraw.IndexedListener;
import livedraw.UiTask;
import livedraw.DrawResponseListener;
import livedraw.DelayedStart;
import livedraw.CountdownTick;
import livedraw.ChannelListener;
import livedraw.MediaSettingsListener;
import livedraw.SyncRunnable;
import livedraw.SpinListener;
import livedraw.LiveStateRequest;
import livedraw.WorkerStateRequest;
import livedraw.WinnerResultRequest;
import handlers.TicketsRequest;
import livedraw.PusherConnectionListener;
import livedraw.SpinItemAdapter;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrovik.spin.Mega5DHeaderView;
import com.ralrovik.spin.Mega5DSpinnerView;
import com.ralrovik.spin.SpinSession;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.InterceptingHurlStack;
import com.android.volley.toolbox.Volley;
import com.solvavo.solvavo.MainActivity;
import com.solvavo.solvavo.R;
import com.solvavo.solvavo.config.NativeConfig;
import com.pusher.client.Pusher;
import com.pusher.client.PusherOptions;
import com.pusher.client.channel.Channel;
import com.pusher.client.channel.PrivateChannel;
import com.pusher.client.util.HttpAuthorizer;

import base.BaseActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class Mega5dLiveDrawActivity extends BaseActivity {

    /**
     * Application key handed to the Pusher constructor in connectPusher; host, port and TLS come
     * from the same ApiDefaults source.
     */
    public static final String pusherKey = ApiDefaults.appKey;

    /**
     * Builds request URLs, supplies the bearer token and exposes the preferences editor used to
     * record a completed draw. It is created in onCreate, and onResume dereferences it without a
     * null check.
     */
    public ApiClient prefs;
    /**
     * Built in onCreate on an InterceptingHurlStack and stopped in onDestroy. All four request
     * types in this class go through it with the same retry policy.
     */
    public RequestQueue requestQueue;
    /**
     * Replaced by every connectPusher call after the previous instance is disconnected. onDestroy
     * disconnects it and sets it to null.
     */
    public Pusher pusher;
    /**
     * Channel references kept by subscribeChannels. They are reused when Pusher already holds a
     * channel of the same name, so a repeat call does not subscribe twice.
     */
    public Channel channel;
    public PrivateChannel privateChannel;

    public Mega5DHeaderView headerView;
    public Mega5DSpinnerView spinnerView;

    public RecyclerView recyclerView;
    public SpinItemAdapter adapter;

    public TextView footerText;

    public View loadingOverlay;
    public ProgressBar progressBar;
    public TextView topInfoText;
    public TextView bottomInfoText;
    public View primaryPanel;
    public View secondaryPanel;
    public TextView qualifiedTabText;
    public TextView activeTabText;
    public TextView upcomingTabText;
    public TextView wonTabText;
    public TextView centerTitleText;
    public TextView centerSubtitleText;
    public TextView detailText1;
    public TextView detailText2;
    public Button actionButton;

    /**
     * Stopped, released and set to null in both onWinnerRevealed and onDestroy, so whichever runs
     * first leaves null for the other.
     */
    public MediaPlayer mediaPlayer;

    /**
     * Raw list shared by reference with SpinItemAdapter in onCreate, so changes to it show up in
     * the RecyclerView once the adapter is notified.
     */
    public final ArrayList spinItems = new ArrayList<>();

    /**
     * Empty string means no draw is known yet. fetchLiveState then omits the draw_id query, and
     * syncSpinnerWithAdapter returns without doing anything.
     */
    public String drawId = "";
    /**
     * Compared with drawId in syncSpinnerWithAdapter. When the two differ, the per-draw flags
     * below are reset once and this field takes the new id.
     */
    public String lastDrawId = "";

    /**
     * One-shot flags for the draw lifecycle. beginStartVideo, completeDraw and onWinnerRevealed
     * each check their own flag so that repeated callbacks do no work twice.
     */
    public boolean startVideoStarted = false;
    public boolean startVideoCompleted = false;
    public boolean spinStarted = false;
    public boolean drawCompleted = false;
    public boolean completionStarted = false;
    public boolean resultPending = false;
    public boolean revealComplete = false;
    public boolean winnerRequested = false;

    /**
     * True while the server's start video should be on screen. syncSpinnerWithAdapter forces phase
     * code 1 into the event whenever it is set and startVideoCompleted is false.
     */
    public boolean startVideoPlaying = false;

    public String pendingSessionId = "";

    /**
     * Version of the last state applied; -1 means none yet.
     */
    public int stateVersion = -1;

    /**
     * Highest version already logged. Phase logging in syncSpinnerWithAdapter runs only when
     * stateVersion exceeds it, so each version is logged at most once.
     */
    public int maxStateVersion = -1;

    public int entryMode = 1; // 1: initial, 2: NORMAL_START, 3: LATE_JOIN

    public boolean isPaused = false;

    public long lastLiveStateAt = -1L;
    public long lastSyncAt = -1L;

    public int lastSpinIndex = -1;

    /**
     * All three handlers post to the main looper. They are kept apart so onDestroy can clear
     * cleanupHandler and finishHandler entirely while removing only the two known sync tasks from
     * uiHandler and spinHandler.
     */
    public final Handler uiHandler = new Handler(Looper.getMainLooper());
    public final Handler cleanupHandler = new Handler(Looper.getMainLooper());
    public final Handler spinHandler = new Handler(Looper.getMainLooper());
    /**
     * Mode-1 sync task. onResume posts it 5 seconds after resume; it is removed on pause, on
     * destroy, after the winner reveal and when syncSpinnerWithAdapter reaches COMPLETED.
     */
    public final SyncRunnable winnerSyncTask = new SyncRunnable(this, 1);

    /**
     * A single instance is kept so the contains check in onCreate and the remove in onDestroy both
     * match the same object in the settings' listener list.
     */
    public final MediaSettingsListener mediaSettingsListener = new MediaSettingsListener(this);

    /**
     * Server-clock start of the spin. syncSpinnerWithAdapter converts it to device time by
     * subtracting serverClock.offsetMs, and beginStartVideo adds initialDelayMs to find when the
     * first spin begins.
     */
    public long spinStartMs = 0;

    /**
     * Cleared by setPhase on every non-countdown path. The countdown path returns before reaching
     * that line and leaves it as it was.
     */
    public boolean phaseChangePending = false;

    /**
     * Phase last given to setPhase, upper-cased, with WINNING_ANIMATION stored as WINNING.
     * setPhase falls back to it when called with a null or empty phase. It is a separate field
     * from currentPhase.
     */
    public String currentState = "WAITING";

    /**
     * Written only by handleLateJoin for a COUNTDOWN phase, as the server time at which the
     * countdown is taken to have begun.
     */
    public long countdownStartMs = 0L;

    /**
     * Spin whose countdown setPhase shows. It changes only when setPhase gets a positive spin
     * index, and the countdown timer runs only while it is below 5.
     */
    public int countdownSpin = 1;

    /**
     * Countdown length in ms. Wherever it is read, 20000 is used in its place when it is zero or
     * negative.
     */
    public long countdownDurationMs = 20000;

    public final Handler finishHandler = new Handler(Looper.getMainLooper());

    /**
     * Requires at least five entries and checks every entry, not just the first five. For example,
     * {1,2,3,4,5} passes, the initial {-1,-1,-1,-1,-1} fails, and {1,2,3,4,5,10} fails because of
     * its sixth entry.
     */
    public static boolean isValidDigitSet(int[] digits) {
        if (digits == null || digits.length < 5) {
            return false;
        }
        for (int digit : digits) {
            if (digit < 0 || digit > 9) {
                return false;
            }
        }
        return true;
    }

    /**
     * winningNumber must not be null, since trim is called before any check. Blank text or the
     * text null (in any case) gives null. Otherwise five digits are taken from the front of the
     * normalized string, so "1234567" gives {1,2,3,4,5}.
     */
    public static int[] parseDigits(String winningNumber) {

        if (winningNumber.trim().isEmpty() ||
                "null".equalsIgnoreCase(winningNumber.trim())) {
            return null;
        }

        String normalized = winningNumber.trim();

        // Mega5D must always resolve to 5 digits.
        // Preserve leading zeros when backend sends shorter values.
        if (normalized.length() < 5) {
            try {
                // A numeric string shorter than five characters is zero-padded through %05d: "42"
                // becomes "00042", which gives {0,0,0,4,2}. A negative value such as "-12" formats
                // as "-0012".
                long parsed = Long.parseLong(normalized);
                normalized = String.format("%05d", parsed);
            } catch (Exception e) {
                // Text that is not a number is padded with leading '0' characters instead: "ab"
                // becomes "000ab".
                while (normalized.length() < 5) {
                    normalized = "0" + normalized;
                }
            }
        }

        // Character.getNumericValue yields -1 for characters without a numeric value and 10 or
        // more for letters. The returned array can therefore fail isValidDigitSet.
        int[] digits = new int[5];

        for (int i = 0; i < 5; i++) {
            if (i < normalized.length()) {
                digits[i] = Character.getNumericValue(normalized.charAt(i));
            } else {
                digits[i] = 0;
            }
        }

        return digits;
    }

    /**
     * -1 marks a reel whose digit is not yet known. beginStartVideo, handleLateJoin and late-join
     * syncs all hold until isValidDigitSet accepts this array.
     */
    public int[] targetDigits = {-1, -1, -1, -1, -1};

    /**
     * Written outside this class and read here only for the late-join log lines.
     */
    public String winningNumber = null;
    public String lastRevealedTicket = null;

    /**
     * Starts empty and is read by syncSpinnerWithAdapter to choose the spinner phase code, and by
     * beginStartVideo to decide whether to wait for the start video. setPhase does not write it.
     */
    public String currentPhase = "";

    /**
     * -1 until a spin is known. syncSpinnerWithAdapter sends currentSpin + 1, so the initial value
     * maps to spin 0.
     */
    public int currentSpin = -1;

    /**
     * Shared clock whose offsetMs converts server timestamps to device time. setPhase also asks it
     * for the countdown length.
     */
    public final ServerClock serverClock = new ServerClock();

    /**
     * Defaults for the late-join timeline. Each is replaced by the same literal there when zero or
     * negative.
     */
    public long spinDurationMs = 60000;
    public long ballRevealDurationMs = 2000;
    public long initialDelayMs = 5000;

    /**
     * Server time at which the winning stage starts. It is converted to device time in
     * syncSpinnerWithAdapter, where 0 means device now.
     */
    public long winnerStartMs = 0;

    /**
     * Sent with draw-status-1 and COUNTDOWN events. handleLateJoin uses it to place
     * countdownStartMs, and as the timer when its own calculation gives 0.
     */
    public long finalAnimationMs = 0;

    public boolean hasWinner = false;
    public boolean finalWinnerSet = false;

    /**
     * Preferences key under which onWinnerRevealed records the id of the draw it finished.
     */
    private static final String PREF_MEGA5D_COMPLETED_DRAW_ID = "mega5d_completed_draw_id";

    /**
     * Mode-0 sync task. Every place that posts it first removes any pending copy, so spinHandler
     * never holds two.
     */
    public final SyncRunnable spinSyncTask = new SyncRunnable(this, 0);

    /**
     * Parsed by TextHelpers.parseDrawStatus to choose the draw status in syncSpinnerWithAdapter. A
     * value of COMPLETED also ends that method's normal path.
     */
    public String pendingPhase = "";

    /**
     * Gives the shared clock a known starting state before any server data: zero offset, spin 0,
     * empty draw and phase, and the largest int as lastSeconds.
     */
    public Mega5dLiveDrawActivity() {
        serverClock.offsetMs = 0L;
        serverClock.lastSpin = 0;
        serverClock.lastDrawId = "";
        serverClock.lastPhase = "";
        serverClock.lastSeconds = Integer.MAX_VALUE;
    }

    /**
     * Reads five URIs from the media settings and wraps each present one as a VideoSource; sounds
     * use the same wrapper. A missing URI becomes null in MediaConfig. spinnerView must already be
     * bound, since this method does not check it for null.
     */
    public final void applyLocalMediaConfig() {
        MediaSettings mediaSettings = MediaSettings.getInstance(this);

        Uri startVideo = mediaSettings.getUri("start_video_url");
        Uri endVideo = mediaSettings.getUri("end_video_url");
        Uri bgSound = mediaSettings.getUri("spin_background_sound_url");
        Uri revealSound = mediaSettings.getUri("spin_reveal_sound_url");
        Uri finalSound = mediaSettings.getUri("fireworks_sound_url");

        VideoSource startVideoSrc = startVideo != null ? new VideoSource(startVideo) : null;
        VideoSource endVideoSrc = endVideo != null ? new VideoSource(endVideo) : null;
        VideoSource bgSoundSrc = bgSound != null ? new VideoSource(bgSound) : null;
        VideoSource revealSoundSrc = revealSound != null ? new VideoSource(revealSound) : null;
        VideoSource finalSoundSrc = finalSound != null ? new VideoSource(finalSound) : null;

        MediaConfig config = new MediaConfig(
                startVideoSrc,
                endVideoSrc,
                bgSoundSrc,
                revealSoundSrc,
                finalSoundSrc);
        spinnerView.setMediaConfig(config);
        Log.d("Mega5DLive", "Local MediaConfig applied to spinnerView successfully.");
    }

    /**
     * Moves the draw to COMPLETED and requests the winner result. The completionStarted guard
     * makes every call after the first return at once. Setting drawCompleted makes later
     * syncSpinnerWithAdapter calls return before they build an event.
     */
    public final void completeDraw(String winningTicket) {
        if (completionStarted) {
            return;
        }
        completionStarted = true;
        drawCompleted = true;

        long serverNow = serverClock.now();

        // COMPLETED is not COUNTDOWN, so setPhase takes its general path and posts UiTask 1 with a
        // spin index of 5.
        setPhase("COMPLETED", 5, 0);

        Log.i("MEGA5D_END_VIDEO_COMPLETED", String.format("draw_id=%s, timestamp=%d", drawId, System.currentTimeMillis()));

        Log.i("MEGA5D_COMPLETED_RETURN_HOME", String.format("draw_id=%s, timestamp=%d", drawId, System.currentTimeMillis()));

        Log.i("MEGA5D_PHASE_CHANGED", String.format(
                "[SESSION_COMPLETED] draw_id=%s, current_spin=5, current_phase=COMPLETED, state_version=%d, server_time=%d",
                drawId, stateVersion, serverNow));

        Log.i("MEGA5D_END_VIDEO_COMPLETE", String.format("draw_id=%s, current_spin=5, current_phase=END_VIDEO, state_version=%d, server_time=%d", drawId, stateVersion, serverNow));
        Log.i("MEGA5D_DRAW_COMPLETE", String.format("draw_id=%s, current_spin=5, current_phase=COMPLETED, state_version=%d, server_time=%d", drawId, stateVersion, serverNow));

        // The request is skipped when one was already made and the reveal has finished or a result
        // is already pending.
        if ((winnerRequested && (revealComplete || resultPending))) {
            return;
        }

        winnerRequested = true;

        // When drawId is empty the winning ticket stands in as the draw id. If both are empty the
        // URL has no query at all. For example, drawId "" and ticket "abc" give
        // mega5d/winner-result?draw_id=abc.
        String resolvedDrawId = (drawId != null && !drawId.isEmpty())
                ? drawId
                : winningTicket;

        String url = prefs.buildUrl("mega5d/winner-result"
                + (resolvedDrawId != null && !resolvedDrawId.isEmpty()
                        ? "?draw_id=" + resolvedDrawId
                        : ""));

        WinnerResultRequest request = new WinnerResultRequest(
                this,
                url,
                new WinnerResultListener(this, resolvedDrawId, winningTicket, 5),
                new DrawResponseListener(this, winningTicket));

        // 15 s timeout with one retry. Volley adds timeout × multiplier before retrying, so the
        // second attempt waits 30 s. The same policy is used for the live-state, tickets and
        // worker-state requests.
        request.setRetryPolicy(
                new DefaultRetryPolicy(15000, 1, 1f));

        // Caching is off so every call reaches the server rather than returning an earlier copy of
        // the draw state.
        request.setShouldCache(false);

        requestQueue.add(request);
    }

    /**
     * Ends the screen once the winner is shown. revealComplete makes it one-shot. It records the
     * draw as completed, stops the winner sync, silences and cancels the spinner, releases the
     * media player, then hands over to MainActivity when needed and finishes.
     */
    public final void onWinnerRevealed(String winningTicket) {
        if (revealComplete) {
            return;
        }

        revealComplete = true;
        Log.i("MEGA5D_WINNER_REVEAL_COMPLETE", String.format("draw_id=%s, session_id=%s, phase=COMPLETED, timestamp=%d", drawId, winningTicket, System.currentTimeMillis()));
        Log.i("MEGA5D_TERMINAL_REACHED", String.format("draw_id=%s, session_id=%s, phase=COMPLETED, current_spin=5, state_version=%d, timestamp=%d", drawId, winningTicket, stateVersion, System.currentTimeMillis()));
        Log.i("MEGA5D_RETURN_HOME", String.format("draw_id=%s, session_id=%s, phase=COMPLETED, current_spin=5, state_version=%d, timestamp=%d", drawId, winningTicket, stateVersion, System.currentTimeMillis()));

        // Recorded only when there is a draw id. apply() writes the value in the background and
        // does not report errors.
        if (prefs != null && !drawId.isEmpty()) {
            SharedPreferences.Editor editor = prefs.editor;
            editor.putString(PREF_MEGA5D_COMPLETED_DRAW_ID, drawId);
            editor.apply();
        }

        // Removed before finish so the delayed winner sync cannot fire on a closing screen.
        uiHandler.removeCallbacks(winnerSyncTask);

        if (spinnerView != null) {
            spinnerView.setSoundEnabled(false);
            spinnerView.cancel();
        }

        // stop() throws IllegalStateException in some player states, so it is wrapped. Setting the
        // field to null keeps onDestroy from releasing the player a second time.
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
                mediaPlayer.release();
            } catch (Exception ignored) {
            }
            mediaPlayer = null;
        }

        // When no activity sits below this one in its task, finishing alone would close the app.
        // MainActivity is started first with extras that ask for the Mega5D home screen.
        if (isTaskRoot()) {
            Intent intent = new Intent(Mega5dLiveDrawActivity.this, MainActivity.class);
            intent.putExtra("type", "mega5d_home");
            intent.putExtra("target_fragment", "mega5d");
            // CLEAR_TOP reuses an existing MainActivity in the task and drops anything stacked
            // above it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        finish();

    }

    /**
     * Places a viewer who joins mid-draw on the draw timeline. timerRemaining is compared against
     * boundaries measured from the draw start, so it behaves as time elapsed. The timeline is an
     * initial delay, then four cycles of spin, ball reveal and countdown, then a fifth spin and
     * reveal, then 10 s and 15 s windows.
     */
    public final void handleLateJoin(String incomingDrawId, String incomingSessionId, int spinNumber, String phase,
            long timerRemaining, long serverTimeMs) {
        // Late join skips the start video, so the start-video checks in syncSpinnerWithAdapter no
        // longer hold it back.
        entryMode = 3; // LATE_JOIN
        startVideoCompleted = true;
        startVideoPlaying = false;

        Log.i("MEGA5D_ENTRY_MODE_LATE_JOIN", String.format(
                "draw_id=%s, current_phase=%s, current_spin=%d, state_version=%d, server_time=%d",
                incomingDrawId, phase, spinNumber, stateVersion, serverTimeMs));

        Log.i("MEGA5D_LATE_JOIN_INIT", String.format(
                "draw_id=%s, current_spin=%d, phase=%s, timestamp=%d",
                incomingDrawId, spinNumber, phase, System.currentTimeMillis()));

        Log.i("MEGA5D_LATE_JOIN_SYNC", String.format(
                "draw_id=%s, session_id=%s, current_spin=%d, phase=%s, state_version=%d, timestamp=%d",
                incomingDrawId, incomingSessionId, spinNumber, phase, stateVersion, System.currentTimeMillis()));

        // Stays 0 when timerRemaining is below the initial delay, in which case setPhase receives
        // finalAnimationMs instead.
        long calculatedRemaining = 0;

        long initDelay = initialDelayMs > 0 ? initialDelayMs : 5000;
        long totalSpinMs = spinDurationMs > 0 ? spinDurationMs : 60000;
        long ballRevealMs = ballRevealDurationMs > 0 ? ballRevealDurationMs : 2000;
        long countDownMs = countdownDurationMs > 0 ? countdownDurationMs : 20000;

        // With the defaults one cycle is 60000 + 2000 + 20000 = 82000 ms, so the four full cycles
        // end at 5000 + 4 × 82000 = 333000 ms.
        long cycleTotal = totalSpinMs + ballRevealMs + countDownMs;

        if (timerRemaining >= initDelay) {
            long afterInit = timerRemaining - initDelay;
            // Example: timerRemaining 100000 gives afterInit 95000 and spinIdx 1. That cycle's
            // spin runs from 87000 to 147000, so 47000 ms remain, which is 47 seconds.
            int spinIdx = (int) (afterInit / cycleTotal);

            if (spinIdx < 4) {
                long spinStart = initDelay + (spinIdx * cycleTotal);
                long spinEnd = spinStart + totalSpinMs;
                long revealEnd = spinEnd + ballRevealMs;

                // Each branch gives the time left in the current part of the cycle. At 148000 the
                // reveal has 149000 − 148000 = 1000 ms left. At 150000 the countdown has 87000 +
                // 82000 − 150000 = 19000 ms left.
                if (timerRemaining < spinEnd) {
                    calculatedRemaining = Math.max(0, spinEnd - timerRemaining);
                } else if (timerRemaining < revealEnd) {
                    calculatedRemaining = Math.max(0, revealEnd - timerRemaining);
                } else {
                    calculatedRemaining = Math.max(0, spinStart + cycleTotal - timerRemaining);
                }
            } else {
                // Final phase animation
                long finalStart = initDelay + (4 * cycleTotal) + totalSpinMs;
                // With the defaults the fifth spin ends at 5000 + 328000 + 60000 = 393000 and its
                // reveal at 395000. Between 333000 and 393000, the time left until 393000 is
                // returned.
                long finalRevealEnd = finalStart + ballRevealMs;

                if (timerRemaining < finalStart) {
                    calculatedRemaining = Math.max(0, finalStart - timerRemaining);
                } else if (timerRemaining < finalRevealEnd) {
                    calculatedRemaining = Math.max(0, finalRevealEnd - timerRemaining);
                } else {
                    long afterFinal = timerRemaining - finalRevealEnd;
                    // After the final reveal, the first 10000 ms match the final winning animation
                    // length given to the spinner. The next 5000 ms count down to the 15000 mark,
                    // and anything later gives 0.
                    if (afterFinal < 10000) {
                        calculatedRemaining = Math.max(0, 10000 - afterFinal);
                    } else if (afterFinal < 15000) {
                        calculatedRemaining = Math.max(0, 15000 - afterFinal);
                    } else {
                        calculatedRemaining = 0;
                    }
                }
            }
        }

        // Rounds up to whole seconds: 47000 gives 47 and 47001 gives 48. The result is used only
        // in the log.
        long secondsRemaining = (calculatedRemaining + 999) / 1000;

        // Uses the raw countdownDurationMs without the 20000 fallback. For example, a duration of
        // 20000 and finalAnimationMs of 5000 put the start 15000 ms before serverTimeMs.
        if ("COUNTDOWN".equalsIgnoreCase(phase)) {
            this.countdownStartMs = serverTimeMs - (countdownDurationMs - finalAnimationMs);
        }

        // The spin index sent on is one past the server's spin number. setPhase ignores indexes of
        // 0 or less, so a server spin of -1 leaves countdownSpin as it was.
        int nextSpin = spinNumber + 1;

        setPhase(phase, nextSpin, calculatedRemaining > 0 ? calculatedRemaining : this.finalAnimationMs);

        Log.i("MEGA5D_LATE_JOIN_TIMER_INIT", String.format(
                "draw_id=%s, current_spin=%d, current_phase=%s, server_time=%d, timer_remaining_ms=%d, timer_remaining_seconds=%d",
                incomingDrawId, nextSpin, phase, serverTimeMs, calculatedRemaining, secondsRemaining));

        // Removing before posting restarts the sync loop at once without leaving a second pending
        // copy.
        spinHandler.removeCallbacks(spinSyncTask);
        spinHandler.post(spinSyncTask);

        // Rendering happens only with all five digits known. Otherwise nothing is drawn and the
        // loading overlay stays as it was until a later call supplies digits.
        if (isValidDigitSet(targetDigits)) {
            logLateJoinState(nextSpin, incomingDrawId, incomingSessionId, phase);

            applyDigitsToSpinner(targetDigits);

            syncSpinnerWithAdapter();

            if (loadingOverlay != null) {
                loadingOverlay.setVisibility(View.GONE);
            }
        } else {
            // Wait for authoritative digits before rendering the spinner
            Log.i("MEGA5D_DIGIT_HOLD", "Late join waiting for authoritative digits before rendering spinner.");
        }
    }

    /**
     * Entry path for a viewer present at the start. It clears the start-video flags, sets
     * START_VIDEO at spin 0, starts the sync loop, asks for the worker state, and schedules
     * DelayedStart 600 ms later. While entryMode is 2 and startVideoCompleted is false,
     * syncSpinnerWithAdapter returns early, so the sync loop pushes nothing until the start video
     * is marked complete.
     */
    public final void startNormalSequence(long serverTimeMs, String resolvedDrawId, String activeSessionId) {
        entryMode = 2; // NORMAL_START
        startVideoCompleted = false;
        startVideoStarted = false;

        setPhase("START_VIDEO", 0, 0);

        Log.i("MEGA5D_START_SEQUENCE_BEGIN", String.format(
                "draw_id=%s, state_version=%d, server_time=%d",
                resolvedDrawId, stateVersion, serverTimeMs));

        Log.i("MEGA5D_PHASE_CHANGED", String.format(
                "[NORMAL_START] draw_id=%s, current_spin=0, state_version=%d, server_time=%d",
                resolvedDrawId, stateVersion, serverTimeMs));

        Log.i("MEGA5D_ENTRY_MODE_NORMAL_START", String.format(
                "draw_id=%s, current_phase=%s, current_spin=%d, state_version=%d, server_time=%d",
                resolvedDrawId, currentPhase, currentSpin, stateVersion, serverTimeMs));

        Log.i("MEGA5D_NORMAL_START_INIT", String.format(
                "draw_id=%s, session_id=%s, timestamp=%d",
                resolvedDrawId, activeSessionId, System.currentTimeMillis()));

        // Start background sync and fetch the worker state
        spinHandler.removeCallbacks(spinSyncTask);
        spinHandler.post(spinSyncTask);

        // Spin 0 is requested so the worker state, and with it the target digits, can arrive
        // before beginStartVideo checks them.
        fetchWorkerState(0, resolvedDrawId);

        // This delay is posted on a new Handler rather than one of the fields, so onDestroy's
        // cleanup does not remove it.
        new Handler(Looper.getMainLooper()).postDelayed(
                new DelayedStart(this, resolvedDrawId, 3),
                600);
    }

    /**
     * Both callbacks are separate ActivityCallback instances bound to this activity, one for the
     * response and one for the error. The draw_id query is added only once a draw id is known.
     */
    public final void fetchLiveState() {
        String url = prefs.buildUrl("mega5d/live-state" + (!drawId.isEmpty() ? "?draw_id=" + drawId : ""));

        LiveStateRequest request = new LiveStateRequest(
                this,
                url,
                new ActivityCallback(this),
                new ActivityCallback(this));
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 1, 1f));
        request.setShouldCache(false);
        requestQueue.add(request);
    }

    /**
     * The parameter hides the drawId field. It reaches only DrawResponseListener, and the tickets
     * URL carries no draw id.
     */
    public final void fetchTickets(String drawId) {
        String url = prefs.buildUrl("mega5d/tickets");

        TicketsRequest request = new TicketsRequest(
                this,
                url,
                new DrawResponseListener(this, drawId),
                new IndexedListener(2));
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 1, 1f));
        request.setShouldCache(false);
        requestQueue.add(request);
    }

    /**
     * Replaces the default back handling with the same navigation used after a winner reveal. It
     * does not record the draw as completed; onDestroy handles cleanup after finish.
     */
    @Override
    public final void onBackPressed() {
        if (isTaskRoot()) {
            Intent intent = new Intent(Mega5dLiveDrawActivity.this, MainActivity.class);
            intent.putExtra("type", "mega5d_home");
            intent.putExtra("target_fragment", "mega5d");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        finish();
    }

    /**
     * Setup order matters. Views and the request queue must exist before the first setPhase and
     * before any fetch. If media settings are already loaded, the config is applied and live state
     * fetched at once. Otherwise the overlay stays up and the listener is registered before load()
     * so a finished load is not missed.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EdgeToEdge.enable(this);

        Window window = getWindow();

        // Light status-bar icons over the dark screen.
        WindowInsetsControllerCompat controllerCompat = new WindowInsetsControllerCompat(window, window.getDecorView());
        // Passing false asks for light status-bar icons, which suits the dark layout under
        // edge-to-edge drawing.
        controllerCompat.setAppearanceLightStatusBars(false);

        setContentView(R.layout.activity_mega5d_live_draw);

        View root = findViewById(R.id.main);

        IndexedListener insetsListener = new IndexedListener(1);
        ViewCompat.setOnApplyWindowInsetsListener(root, insetsListener);
        // initialize() runs before anything reads the token or builds URLs.
        prefs = new ApiClient(this);
        prefs.initialize();
        // A custom HurlStack wraps the HTTP layer for every request this screen makes.
        requestQueue = Volley.newRequestQueue(this, new InterceptingHurlStack(this));

        loadingOverlay = findViewById(R.id.loadingOverlay);
        progressBar = findViewById(R.id.progressBar);
        topInfoText = findViewById(R.id.topInfoText);
        bottomInfoText = findViewById(R.id.bottomInfoText);
        headerView = findViewById(R.id.header);
        spinnerView = findViewById(R.id.spinner);
        recyclerView = findViewById(R.id.list);
        footerText = findViewById(R.id.footerText);
        primaryPanel = findViewById(R.id.primaryPanel);
        secondaryPanel = findViewById(R.id.secondaryPanel);
        qualifiedTabText = findViewById(R.id.qualifiedTabText);
        activeTabText = findViewById(R.id.activeTabText);
        upcomingTabText = findViewById(R.id.upcomingTabText);
        wonTabText = findViewById(R.id.wonTabText);
        centerTitleText = findViewById(R.id.centerTitleText);
        centerSubtitleText = findViewById(R.id.centerSubtitleText);
        detailText1 = findViewById(R.id.detailText1);
        detailText2 = findViewById(R.id.detailText2);
        actionButton = findViewById(R.id.actionButton);

        // Header settings are applied only when the layout contains the header view.
        if (headerView != null) {
            headerView.setHeaderMode(HeaderMode.LIVE);
            headerView.setHeaderTitleMode(TitleMode.TEXT);
            headerView.setHeaderTitle("MEGA 5D");
            headerView.setTitleTextSize(58f);
            headerView.setHeaderLiveText("LIVE");
            headerView.setHeaderLogo(R.drawable.ic_notfound);
        }

        if (spinnerView != null) {
            spinnerView.setSoundEnabled(true);

            // These defaults are replaced in beginStartVideo by the field values. The spinner's
            // ball reveal is 800 ms in both places, while handleLateJoin's timeline uses
            // ballRevealDurationMs (2000).
            spinnerView.setSpinDuration(60000);
            spinnerView.setCountdownDuration(20000);
            spinnerView.setFinalWinningAnimationDuration(10000);
            spinnerView.setBallRevealDuration(800);

            // Spin, countdown-tick, result and spin-complete events from the view go back into
            // this activity through these listener objects.
            spinnerView.setSpinListener(new SpinListener(this));

            spinnerView.setOnCountdownTickListener(new ActivityCallback(this));

            spinnerView.setOnResultListener(new IndexedListener(0));

            spinnerView.setOnSpinCompleteListener(new ActivityCallback(this));
        }

        // The adapter shares spinItems. recyclerView is used without a null check, so the layout
        // must contain the list view.
        adapter = new SpinItemAdapter(spinItems);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        // Starts in WAITING. This is not COUNTDOWN, so it takes the general path and posts UiTask
        // 1.
        setPhase("WAITING", 0, 0);

        MediaSettings mediaSettings = MediaSettings.getInstance(this);

        // When the settings are ready no listener is registered, and onDestroy's remove then does
        // nothing.
        if (mediaSettings.isReady()) {
            if (loadingOverlay != null)
                loadingOverlay.setVisibility(View.GONE);
            applyLocalMediaConfig();
            fetchLiveState();

            return;
        }
        if (loadingOverlay != null)
            loadingOverlay.setVisibility(View.VISIBLE);
        // The listener list is changed under the settings object's own lock, the same lock
        // onDestroy takes for the remove. The contains check keeps a recreated screen's listener
        // from being added twice.
        synchronized (mediaSettings) {
            if (!mediaSettings.listeners.contains(mediaSettingsListener)) {
                mediaSettings.listeners.add(mediaSettingsListener);
            }
        }
        mediaSettings.load();

    }

    /**
     * Undoes everything onCreate and onResume started: the settings listener, both sync tasks,
     * every message on the cleanup and finish handlers, the spinner animation, the media player,
     * the Pusher connection and the request queue.
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();
        // A destroyed screen no longer waits for the media settings.
        MediaSettings mediaSettings = MediaSettings.getInstance(this);
        synchronized (mediaSettings) {
            mediaSettings.listeners.remove(mediaSettingsListener);
        }
        uiHandler.removeCallbacks(winnerSyncTask);
        spinHandler.removeCallbacks(spinSyncTask);
        // A null token removes every callback and message on these two handlers.
        cleanupHandler.removeCallbacksAndMessages(null);
        finishHandler.removeCallbacksAndMessages(null);

        if (spinnerView != null)
            spinnerView.cancel();

        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
                mediaPlayer.release();
            } catch (Exception ignored) {
            }
            mediaPlayer = null;
        }

        // Disconnecting closes the socket, and setting the field to null leaves connectPusher
        // nothing to disconnect later.
        if (pusher != null) {
            pusher.disconnect();
            pusher = null;
        }
        // Stops the queue's dispatchers.
        requestQueue.stop();
    }

    /**
     * Removes both sync tasks and pauses the spinner, so nothing runs while the screen is hidden.
     * onResume restarts them.
     */
    @Override
    public final void onPause() {
        super.onPause();
        uiHandler.removeCallbacks(winnerSyncTask);
        spinHandler.removeCallbacks(spinSyncTask);
        if (spinnerView != null) {
            spinnerView.pauseAnimation();
        }
    }

    /**
     * Resyncs after returning to the screen. With a token present it refetches live state,
     * restarts the spin sync at once and the winner sync after 5 s. On first launch this runs
     * right after onCreate, so live state can be fetched twice when the media settings were
     * already ready.
     */
    @Override
    public final void onResume() {
        super.onResume();

        if (prefs.getAuthToken() != null && !prefs.getAuthToken().isEmpty()) {
            if (!isFinishing() && !isDestroyed()) {
                fetchLiveState();

                uiHandler.removeCallbacks(winnerSyncTask);

                long winnerDelay = 5000;

                uiHandler.postDelayed(winnerSyncTask, winnerDelay);

                spinHandler.removeCallbacks(spinSyncTask);
                spinHandler.post(spinSyncTask);
            }
        }

        // The animation resumes even without a token, because pause always stops it.
        if (spinnerView != null) {
            spinnerView.resumeAnimation();
        }
    }

    /**
     * The worker URL carries no draw id. The id travels in the two listeners, which receive the
     * target spin and a mode of 3 or 2.
     */
    public final void fetchWorkerState(int targetSpin, String requestDrawId) {
        String url = prefs.buildUrl("mega5d/live-state/worker");

        WorkerStateRequest request = new WorkerStateRequest(
                this,
                url,
                new WorkerStateListener(this, targetSpin, 3, requestDrawId),
                new DrawErrorListener(requestDrawId, 2));

        request.setRetryPolicy(new DefaultRetryPolicy(15000, 1, 1f));
        request.setShouldCache(false);
        requestQueue.add(request);
    }

    /**
     * Logging only. The drawId parameter hides the field. Digits print without spaces, as
     * [1,2,3,4,5], or as "null" until all five are known.
     */
    public final void logLateJoinState(int spinNumber, String drawId, String sessionId, String phase) {
        String resultString = (targetDigits != null && isValidDigitSet(targetDigits))
                ? Arrays.toString(targetDigits).replace(" ", "")
                : "null";

        Log.i("MEGA5D_LATE_JOIN_STATE", String.format(
                "draw_id=%s, session_id=%s, current_spin=%d, current_phase=%s, state_version=%d, has_winner=%b, winning_number=%s, results=%s, last_revealed_ticket=%s",
                drawId, sessionId, spinNumber, phase, stateVersion, hasWinner, String.valueOf(winningNumber),
                resultString, String.valueOf(lastRevealedTicket)));

        Log.i("MEGA5D_LATE_JOIN_INITIAL_STATE", String.format(
                "draw_id=%s, current_spin=%d, has_winner=%b, winning_number=%s, results=%s",
                drawId, spinNumber, hasWinner, String.valueOf(winningNumber), resultString));

        // Each known digit is kept and every other entry shows -1. When the array fails
        // isValidDigitSet, all five entries are -1.
        int[] resolvedResults = new int[5];
        if (targetDigits != null && targetDigits.length >= 5 && isValidDigitSet(targetDigits)) {
            for (int i = 0; i < 5; i++) {
                int val = targetDigits[i];
                resolvedResults[i] = (val >= 0 && val <= 9) ? val : -1;
            }
        } else {
            Arrays.fill(resolvedResults, -1);
        }

        Log.i("MEGA5D_LATE_JOIN_TARGET",
                String.format("current_spin=%d, target_digits=%s, resolvedResults=%s",
                        spinNumber,
                        Arrays.toString(resolvedResults).replace(" ", ""),
                        resultString));

        if (targetDigits != null && isValidDigitSet(targetDigits)) {
            String firstTargetVal = Arrays.toString(targetDigits).replace(" ", "");
            Log.i("MEGA5D_LATE_JOIN_FIRST_TARGET", "digits=" + firstTargetVal);
        }
    }

    /**
     * Normalizes the phase and routes the UI update. A null or empty phase reuses currentState.
     * The name is upper-cased, and WINNING_ANIMATION is stored as WINNING. The method is
     * synchronized because network callbacks and UI code can both call it.
     */
    public final synchronized void setPhase(String phase, int spinIndex, long timerMs) {
        if (phase == null || phase.isEmpty()) {
            phase = currentState;
        }

        phase = phase.toUpperCase();

        if ("WINNING_ANIMATION".equals(phase)) {
            phase = "WINNING";
        }

        currentState = phase;

        // Spin indexes of 0 or less, such as the 0 sent for WAITING and START_VIDEO, keep the
        // previous countdown spin.
        if (spinIndex > 0) {
            countdownSpin = spinIndex;
        }

        // The countdown timer runs only for spins 1 to 4. After completeDraw sets the spin to 5,
        // COUNTDOWN takes the general path. The clock receives the timer and the duration, with
        // the 20000 fallback.
        if ("COUNTDOWN".equals(currentState) && countdownSpin < 5) {
            long duration = serverClock.countdownSeconds(
                    drawId,
                    countdownSpin,
                    currentState,
                    timerMs,
                    countdownDurationMs > 0 ? countdownDurationMs : 20000);

            // A zero or negative countdown length shows the phase without a timer through the same
            // UiTask as other phases.
            if (duration <= 0) {
                runOnUiThread(new UiTask(this, 1));
                return;
            }

            // The clock returns seconds, so the tick receives milliseconds. For example, a result
            // of 15 becomes 15000 ms.
            runOnUiThread(new CountdownTick(this, 0, duration * 1000L));
            return;
        }

        phaseChangePending = false;

        runOnUiThread(new UiTask(this, 1));
    }

    /**
     * Opens a new Pusher connection for the draw after disconnecting any previous one, so only one
     * connection exists. The bearer token is read at this moment; a later token change needs
     * another call.
     */
    public final void connectPusher(String resolvedDrawId) {
        if (pusher != null) {
            pusher.disconnect();
            pusher = null;
        }

        String host = ApiDefaults.host;
        int port = ApiDefaults.port;

        // The authorizer is used for private channels. Pusher requires a server-signed
        // authorization for any channel whose name starts with private-, and these headers go with
        // that auth request.
        HttpAuthorizer authorizer = new HttpAuthorizer(NativeConfig.getBroadcastingAuthUrl());

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + prefs.getAuthToken());
        headers.put("code-key", getPackageName());
        headers.put("Accept", "application/json");
        authorizer.setHeaders(headers);

        boolean useTls = ApiDefaults.useTls;

        PusherOptions options = new PusherOptions();
        options.setHost(host);
        options.setUseTLS(useTls);
        // The same port is set for plain and TLS sockets, and useTls chooses which one is used.
        options.setWsPort(port);
        options.setWssPort(port);
        options.setAuthorizer(authorizer);
        // After 30 s without traffic the client pings the server, and it drops the connection if
        // no pong arrives within 10 s.
        options.setActivityTimeout(30000);
        options.setPongTimeout(10000);

        // The connection listener receives the draw id so it can subscribe once the socket is up.
        pusher = new Pusher(pusherKey, options);
        pusher.connect(new PusherConnectionListener(this, resolvedDrawId));
    }

    /**
     * Starts the start video and the native spin session for a normal entry. Finishing, destroyed,
     * completed or already-started screens return at once.
     */
    public final void beginStartVideo(String resolvedDrawId) {
        if (isFinishing() || isDestroyed() || drawCompleted || startVideoStarted) {
            return;
        }

        // Without all five digits the method asks for the worker state again and returns without
        // setting startVideoStarted, so a later call can still start the video.
        if (targetDigits == null || targetDigits.length < 5 || !isValidDigitSet(targetDigits)) {
            Log.w("MEGA5D_DIGIT_HOLD",
                    "Authoritative digits not yet resolved. Holding normal spin cycle until authoritative digits arrive.");
            fetchWorkerState(0, resolvedDrawId);
            return;
        }

        // The flag is set before any view work, so a second call during the same start returns at
        // the first check.
        startVideoStarted = true;

        if (loadingOverlay != null)
            loadingOverlay.setVisibility(View.GONE);

        // Sets START_VIDEO with spin index 0, so countdownSpin keeps its previous value.
        setPhase("START_VIDEO", 0, 0);

        Log.i("MEGA5D_START_VIDEO_BEGIN", String.format(
                "draw_id=%s, timestamp=%d", resolvedDrawId, System.currentTimeMillis()));

        Log.i("MEGA5D_NORMAL_START_VIDEO", String.format(
                "draw_id=%s, timestamp=%d", resolvedDrawId, System.currentTimeMillis()));

        Log.i("MEGA5D_PHASE_CHANGED", String.format(
                "[START_VIDEO_START] draw_id=%s, current_spin=0, current_phase=START_VIDEO, state_version=%d, server_time=%d",
                resolvedDrawId, stateVersion, serverClock.now()));

        // Set even when spinnerView is null. From here syncSpinnerWithAdapter forces the
        // start-video phase until startVideoCompleted becomes true.
        startVideoPlaying = true;

        // The session works on its own copy of the five digits, so later changes to targetDigits
        // do not change the running session.
        final int[] sessionDigits = new int[5];
        System.arraycopy(targetDigits, 0, sessionDigits, 0, 5);
        Log.i("MEGA5D_NATIVE_SESSION_TARGET", "sessionDigits=" + Arrays.toString(sessionDigits));

        // Start the native spin session
        if (spinnerView != null) {
            // Durations are reapplied from the fields with the usual fallbacks. For the
            // start-video wait, spinStartMs 100000, initialDelayMs 5000 and a clock reading of
            // 102000 give 3000 ms. Outside START_VIDEO the wait is 0.
            spinnerView.setSpinDuration(spinDurationMs > 0 ? spinDurationMs : 60000);
            spinnerView.setCountdownDuration(countdownDurationMs > 0 ? countdownDurationMs : 20000);
            spinnerView.setFinalWinningAnimationDuration(10000);
            spinnerView.setBallRevealDuration(800);
            // The first spin waits for the end of the server's start video.
            spinnerView.setStartVideoDuration("START_VIDEO".equals(currentPhase)
                    ? spinStartMs + initialDelayMs - serverClock.now() : 0);

            for (int i = 0; i < sessionDigits.length; i++) {
                int digit = sessionDigits[i];
                if (digit < 0 || digit > 9) {
                    throw new IllegalArgumentException("Digit at index " + i + " must be 0..9 but was " + digit);
                }
            }

            // Every reel waits 420 ms before stopping. The session id comes from the device clock
            // and the session starts as NEW, sequence 1.
            final int[] safeDigits = sessionDigits.clone();
            final int sequence = 1;
            final long[] reelStopDelaysMs = new long[5];
            Arrays.fill(reelStopDelaysMs, 420L);
            final String sessionId = "session_" + System.currentTimeMillis();
            SpinSession session = new SpinSession(
                    sessionId,
                    safeDigits,
                    sequence,
                    reelStopDelaysMs,
                    "NEW");
            spinnerView.startSession(session);
            // spinStarted becomes true only when the view exists and the session has been handed
            // to it.
            spinStarted = true;
        }
    }

    /**
     * Needs an existing connection and a draw id; otherwise it returns without subscribing.
     * Existing subscriptions are reused, so repeated calls keep one public and at most one private
     * channel. Synchronized so two callbacks cannot subscribe at the same time.
     */
    public final synchronized void subscribeChannels(String requestDrawId,
            String currentUserWorkerId) {
        if (pusher == null || requestDrawId == null || requestDrawId.isEmpty()) {
            return;
        }

        String publicChannelName = "mega5d-live." + requestDrawId;
        Channel existing = pusher.getChannel(publicChannelName);
        if (existing == null) {
            channel = pusher.subscribe(
                    publicChannelName,
                    new ChannelListener(this), ChannelListener.STATE_EVENT);
        } else {
            channel = existing;
        }

        // The worker channel is skipped for a null, empty or literal "null" worker id.
        if (currentUserWorkerId != null && !currentUserWorkerId.isEmpty()
                && !"null".equals(currentUserWorkerId)) {
            // For draw 77 and worker 12 the name is private-mega5d-live.77.worker.12. The private-
            // prefix makes the client authorize the channel through the authorizer.
            String privateChannelName = "private-mega5d-live." + requestDrawId + ".worker." + currentUserWorkerId;
            PrivateChannel existingPrivate = pusher.getPrivateChannel(privateChannelName);
            if (existingPrivate == null) {
                privateChannel = pusher.subscribePrivate(
                        privateChannelName,
                        new PrivateChannelListener(privateChannelName, 1, this), PrivateChannelListener.WORKER_EVENT);
            } else {
                privateChannel = existingPrivate;
            }
        }
    }

    /**
     * Builds a SpinSyncEvent from the shared draw fields and pushes it into the spinner. The
     * checks run in order: a view and draw id must exist, the draw must not be completed, a normal
     * start must be past its video, and a late join must have digits. The drawCompleted check
     * comes before the new-draw reset, so a completed screen pushes nothing even after drawId
     * changes.
     */
    public final void syncSpinnerWithAdapter() {
        if (spinnerView == null || drawId.isEmpty()) {
            return;
        }

        if (drawCompleted) {
            Log.i("MEGA5D_POST_COMPLETION_SYNC_BLOCKED", String.format(
                    "draw_id=%s, session_id=%s, phase=%s, current_spin=%d, state_version=%d, timestamp=%d",
                    drawId, drawId, currentPhase, currentSpin, stateVersion, System.currentTimeMillis()));
            return;
        }

        if (entryMode == 2 && !startVideoCompleted) {
            Log.i("MEGA5D_PREMATURE_SPIN_BLOCKED", String.format(
                    "source=syncSpinnerWithAdapter, phase=%s, entryMode=NORMAL_START, startVideoCompleted=false, currentSpin=%d, stateVersion=%d",
                    currentPhase, currentSpin, stateVersion));
            return;
        }

        if (entryMode == 3 && !isValidDigitSet(targetDigits)) {
            Log.w("MEGA5D_DIGIT_HOLD", "Holding syncSpinnerWithAdapter until authoritative digits are resolved.");
            return;
        }

        // --- RESET LOCK FOR NEW DRAW ---
        if (!drawId.equals(lastDrawId)) {
            // A new draw id clears every per-draw flag once, so the guards of the previous draw do
            // not block the new one.
            lastDrawId = drawId;
            spinStarted = false;
            startVideoPlaying = false;
            drawCompleted = false;
            completionStarted = false;
            revealComplete = false;
            winnerRequested = false;
            resultPending = false;
            finalWinnerSet = false;
        }

        // Keeps startVideoPlaying in step with currentPhase. Leaving START_VIDEO always clears it.
        if ("START_VIDEO".equalsIgnoreCase(currentPhase) && !startVideoCompleted) {
            startVideoPlaying = true;
        } else if (!"START_VIDEO".equalsIgnoreCase(currentPhase)) {
            startVideoPlaying = false;
        }

        // Build the spinner sync event from the draw status and the current phase
        int[] eventDigits = null;
        // Unlike isValidDigitSet, one known digit is enough to send digits. Unknown reels then
        // carry -1, so {3,-1,-1,-1,-1} is sent as it is. With no known digit the event carries
        // five -1 values.
        if (targetDigits != null && targetDigits.length >= 5) {
            for (int digit : targetDigits) {
                if (digit >= 0 && digit <= 9) {
                    eventDigits = new int[5];
                    for (int i = 0; i < 5; i++) {
                        int value = targetDigits[i];
                        eventDigits[i] = (value >= 0 && value <= 9) ? value : -1;
                    }
                    break;
                }
            }
        }
        if (eventDigits == null) {
            eventDigits = new int[]{-1, -1, -1, -1, -1};
        }

        // An unparsable pendingPhase leaves the draw status at 1 instead of ending the sync.
        int drawStatus = 1;
        try {
            drawStatus = TextHelpers.parseDrawStatus(pendingPhase.toUpperCase());
        } catch (Exception ignored) {
        }

        // Terminal phases always report spin 5, whatever currentSpin holds.
        int spinNumber = currentSpin + 1;
        if ("FINAL_FIREWORKS".equalsIgnoreCase(currentPhase) || "FINAL_WINNING_ANIMATION".equalsIgnoreCase(currentPhase)
                || "END_VIDEO".equalsIgnoreCase(currentPhase) || "COMPLETED".equalsIgnoreCase(currentPhase)) {
            spinNumber = 5;
        }

        // Server times become device times by subtracting the clock offset. A time of 0 means not
        // set and uses device now.
        long spinStartLocal = spinStartMs > 0L ? spinStartMs - serverClock.offsetMs : System.currentTimeMillis();
        long winnerStartLocal = winnerStartMs > 0L ? winnerStartMs - serverClock.offsetMs : System.currentTimeMillis();
        long spinDuration = spinDurationMs;
        long countdownDuration = countdownDurationMs;
        long finalAnimation = finalAnimationMs;

        SpinSyncEvent event;
        // Status 1 sends spin 1 with phase code 6 and keeps finalAnimationMs. Status 3 sends spin
        // 5 with phase code 9 and no final animation. Every other status is mode 2 and takes its
        // phase code from currentPhase.
        if (drawStatus == 1) {
            event = new SpinSyncEvent(drawId, 1, 1, 6, spinStartLocal, winnerStartLocal, spinDuration,
                    countdownDuration, eventDigits, finalAnimation);
        } else if (drawStatus == 3) {
            event = new SpinSyncEvent(drawId, 3, 5, 9, spinStartLocal, winnerStartLocal, spinDuration,
                    countdownDuration, eventDigits, 0L);
        } else {
            // The duration fallbacks apply only to mode-2 events; statuses 1 and 3 pass the raw
            // fields.
            if (spinDuration <= 0L) {
                spinDuration = 60000L;
            }
            if (countdownDuration <= 0L) {
                countdownDuration = 20000L;
            }
            int phaseCode;
            // Only COUNTDOWN keeps finalAnimationMs; every other phase sends 0. Unlisted phases,
            // including an empty one, map to code 2.
            switch (currentPhase.toUpperCase()) {
                case "COUNTDOWN":
                    phaseCode = 6;
                    break;
                case "FINAL_FIREWORKS":
                case "FINAL_WINNING_ANIMATION":
                    finalAnimation = 0L;
                    phaseCode = 7;
                    break;
                case "WINNING_ANIMATION":
                case "WINNING":
                    finalAnimation = 0L;
                    phaseCode = 4;
                    break;
                case "END_VIDEO":
                    finalAnimation = 0L;
                    phaseCode = 8;
                    break;
                case "COMPLETED":
                    phaseCode = 9;
                    finalAnimation = 0L;
                    break;
                case "START_VIDEO":
                    finalAnimation = 0L;
                    phaseCode = 1;
                    break;
                default:
                    finalAnimation = 0L;
                    phaseCode = 2;
                    break;
            }
            event = new SpinSyncEvent(drawId, 2, spinNumber, phaseCode, spinStartLocal, winnerStartLocal,
                    spinDuration, countdownDuration, eventDigits, finalAnimation);
        }

        // While the start video plays, the event is rebuilt with phase code 1 and a copy of the
        // digits, keeping every other field.
        if (startVideoPlaying && !startVideoCompleted) {
            event = new SpinSyncEvent(
                    event.drawId,
                    event.mode,
                    event.spin,
                    1,
                    event.spinStartMs,
                    event.winnerStartMs,
                    event.spinDurationMs,
                    event.countdownDurationMs,
                    Arrays.copyOf(event.digits, event.digits.length),
                    event.finalAnimationMs);
        }

        // The phase-code names used in the logs mirror the codes chosen above. Codes 1, 7, 8 and 9
        // log fixed spin numbers, and the rest build a tag from the event's spin.
        if (stateVersion > maxStateVersion) {
            maxStateVersion = stateVersion;
            String phaseStr;
            switch (event.phase) {
                case 1:
                    phaseStr = "START_VIDEO";
                    break;
                case 2:
                    phaseStr = "SPINNING";
                    break;
                case 3:
                    phaseStr = "RESULT_CONFIRMED";
                    break;
                case 4:
                    phaseStr = "WINNING_ANIMATION";
                    break;
                case 5:
                    phaseStr = "BALL_REVEAL";
                    break;
                case 6:
                    phaseStr = "COUNTDOWN";
                    break;
                case 7:
                    phaseStr = "FINAL_WINNING_ANIMATION";
                    break;
                case 8:
                    phaseStr = "END_VIDEO";
                    break;
                case 9:
                    phaseStr = "COMPLETED";
                    break;
                default:
                    phaseStr = "UNKNOWN";
                    break;
            }
            long serverTime = serverClock.now();

            if (event.phase == 1) {
                Log.i("MEGA5D_START_VIDEO_START", String.format("draw_id=%s, current_spin=%d, current_phase=START_VIDEO, state_version=%d, server_time=%d", drawId, 0, stateVersion, serverTime));
                Log.i("MEGA5D_PHASE", String.format("[START_VIDEO_START] draw_id=%s, current_spin=%d, current_phase=START_VIDEO, state_version=%d, server_time=%d", drawId, 0, stateVersion, serverTime));
            } else if (event.phase == 7) {
                Log.i("MEGA5D_PHASE", String.format("[WINNING_5_COMPLETE] draw_id=%s, current_spin=%d, current_phase=WINNING_ANIMATION, state_version=%d, server_time=%d", drawId, 4, stateVersion, serverTime));
                Log.i("MEGA5D_PHASE", String.format("[FINAL_FIREWORKS_START] draw_id=%s, current_spin=%d, current_phase=FINAL_WINNING_ANIMATION, state_version=%d, server_time=%d", drawId, 5, stateVersion, serverTime));
            } else if (event.phase == 8) {
                Log.i("MEGA5D_PHASE", String.format("[FINAL_FIREWORKS_COMPLETE] draw_id=%s, current_spin=%d, current_phase=FINAL_WINNING_ANIMATION, state_version=%d, server_time=%d", drawId, 5, stateVersion, serverTime));
                Log.i("MEGA5D_PHASE", String.format("[END_VIDEO_START] draw_id=%s, current_spin=%d, current_phase=END_VIDEO, state_version=%d, server_time=%d", drawId, 5, stateVersion, serverTime));
            } else if (event.phase == 9) {
                Log.i("MEGA5D_PHASE", String.format("[END_VIDEO_COMPLETE] draw_id=%s, current_spin=%d, current_phase=END_VIDEO, state_version=%d, server_time=%d", drawId, 5, stateVersion, serverTime));
                Log.i("MEGA5D_PHASE", String.format("[SESSION_COMPLETED] draw_id=%s, current_spin=%d, current_phase=COMPLETED, state_version=%d, server_time=%d", drawId, 5, stateVersion, serverTime));
            } else {
                int displaySpin = event.spin;
                String signalPhase = phaseStr;
                if (event.phase == 2) {
                    signalPhase = "SPIN_" + (displaySpin + 1) + "_START";
                } else if (event.phase == 4) {
                    signalPhase = "WINNING_" + (displaySpin + 1) + "_START";
                } else if (event.phase == 3) {
                    signalPhase = "RESULT_CONFIRMED_" + (displaySpin + 1) + "_START";
                } else if (event.phase == 6) {
                    signalPhase = "COUNTDOWN_" + (displaySpin + 1) + "_START";
                }

                Log.i("MEGA5D_PHASE", String.format(
                        "[%s] draw_id=%s, current_spin=%d, current_phase=%s, state_version=%d, server_time=%d",
                        signalPhase, drawId, displaySpin, phaseStr, stateVersion, serverTime));
            }
        }

        // Sound is enabled on every pass that gets this far, then turned off again in the terminal
        // branch below.
        spinnerView.setSoundEnabled(true);

        // Either field reaching COMPLETED ends the draw here. The event is applied once, then the
        // winner sync is stopped and sound is muted, and drawCompleted blocks every later call.
        if ("COMPLETED".equalsIgnoreCase(currentPhase) || "COMPLETED".equalsIgnoreCase(pendingPhase)) {
            Log.i("MEGA5D_TERMINAL_REACHED", String.format("draw_id=%s, session_id=%s, phase=COMPLETED, current_spin=%d, state_version=%d, timestamp=%d", drawId, drawId, event.spin, stateVersion, System.currentTimeMillis()));
            Log.i("MEGA5D_POST_COMPLETION_SPIN_BLOCKED", String.format("draw_id=%s, session_id=%s, phase=COMPLETED, current_spin=%d, state_version=%d, timestamp=%d", drawId, drawId, event.spin, stateVersion, System.currentTimeMillis()));
            drawCompleted = true;
            spinnerView.applySyncEvent(event);
            uiHandler.removeCallbacks(winnerSyncTask);
            spinnerView.setSoundEnabled(false);
            return;
        }

        if (spinStarted) {
            // Check if we are playing the start video (double check)
            if (startVideoPlaying && !startVideoCompleted) {
                // After the first mode-2 event, later syncs are skipped while the start video
                // plays or once END_VIDEO or COMPLETED is reached, so the spinner is not
                // restarted.
                Log.d("Mega5DLive", "Bypassing syncLiveState: Start Video is playing.");
                return;
            }

            // Prevent repeated calls if already in endVideo or completed
            if ("END_VIDEO".equalsIgnoreCase(currentPhase) || "COMPLETED".equalsIgnoreCase(currentPhase)) {
                Log.d("Mega5DLive", "Bypassing syncLiveState: phase is " + currentPhase);
                return;
            }
        }

        // Logging only; late joins reaching this point already passed the digit check above.
        if (entryMode == 3) {
            String digitsStr = (targetDigits != null && isValidDigitSet(targetDigits))
                    ? Arrays.toString(targetDigits).replace(" ", "")
                    : "unresolved";
            Log.i("MEGA5D_LATE_JOIN_RENDER",
                    String.format("current_spin=%d, digits=%s", event.spin, digitsStr));
        }

        spinnerView.applySyncEvent(event);

        // Only mode-2 events mark the spin as started, so the checks above apply only after the
        // spinner has received a mode-2 event.
        if (event.mode == 2) {
            this.spinStarted = true;
        }
    }

    /**
     * Puts known digits into a spinner that is already running, without restarting it. Invalid or
     * short arrays and a missing view return at once. The view's session and reel arrays are
     * written directly.
     */
    public final void applyDigitsToSpinner(int[] digits) {
        if (spinnerView == null || digits == null || digits.length < 5 || !isValidDigitSet(digits)) {
            return;
        }

        int[] safeDigits = new int[5];
        System.arraycopy(digits, 0, safeDigits, 0, 5);

        // Update the spinner's session target and the reels already revealed
        Mega5DSpinnerView spinner = spinnerView;
        int[] clampedDigits = new int[5];
        for (int i = 0; i < 5; i++) {
            int digit = safeDigits[i];
            if (digit < 0 || digit > 9) {
                digit = 0;
            }
            clampedDigits[i] = digit;
        }
        // The new session keeps the current session's id, sequence and status, or uses LIVE, 0 and
        // LIVE when there is none.
        SpinSession current = spinner.session;
        spinner.session = SpinSession.create(
                current != null ? current.sessionId : "LIVE",
                clampedDigits,
                current != null ? current.sequence : 0,
                current != null ? current.status : "LIVE");
        // Only reels already revealed are changed, up to the smaller of reelCount and 5. With
        // revealedCount 2 and digits {4,0,7,1,9}, reels 0 and 1 snap to 4 and 0 at full progress,
        // and reels 2 to 4 keep spinning.
        for (int i = 0; i < spinner.reelCount && i < 5; i++) {
            if (i < spinner.revealedCount) {
                spinner.displayedDigits[i] = clampedDigits[i];
                spinner.targetDigits[i] = clampedDigits[i];
                spinner.reelProgress[i] = 1.0f;
            }
        }
        int revealed = spinner.revealedCount;
        if (revealed > 0) {
            int spinnerState = spinner.state;
            // In the complete and revealed states, the angle follows the last revealed digit,
            // which is 0 in the example above.
            if (spinnerState == Mega5DSpinnerView.STATE_COMPLETE || spinnerState == Mega5DSpinnerView.STATE_REVEALED) {
                spinner.currentDigitAngle = DigitAngles.forDigit(clampedDigits[revealed - 1]);
            }
        }
        // The fields were written directly rather than through view setters, so a redraw is
        // requested here.
        spinner.invalidate();

        Log.i("MEGA5D_WINNER_SESSION_UPDATED",
                String.format("draw_id=%s, target_digits=[%d,%d,%d,%d,%d]",
                        drawId,
                        safeDigits[0], safeDigits[1], safeDigits[2], safeDigits[3], safeDigits[4]));
    }
}
