/*
 * Runs a timed state machine on a main-thread Handler. Each phase sets state and calls after(),
 * which posts the phase's end as phaseEnd and restarts the tick loop that animates a spinning reel
 * and reports countdowns. The chain goes startSession, start video, spinReel, revealReel,
 * afterReveal, then a countdown into the next spinReel; after the last reel it goes runFinal, end
 * video, complete. applySyncEvent stops all timers and re-enters the chain at the event's phase,
 * and once lastSyncKey is set, unlessServerPaced drops the self-timed reveal and next-spin steps.
 */
package com.ralrovik.spin;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import spinner.DigitAngles;
import spinner.MediaConfig;
import spinner.SpinSyncEvent;
import spinner.VideoSource;

/**
 * The Mega 5D draw: five reels that spin in turn to a SpinSession's digits. Each spin lasts the
 * spin duration, then its digit is revealed as a ball for the ball-reveal duration; a countdown
 * separates the spins, and the last reveal is followed by the final winning animation. The
 * SpinListener hears every step in order, the tick listener the countdown, the result listener
 * the five digits and the complete listener the end. applySyncEvent jumps to where a live draw
 * stands on the server; from the first such event on, the server paces the session: a spin's digit
 * is revealed, and the next spin begins, only when an event moves the draw on. The optional media
 * (start and end videos, background, reveal and final sounds) play while sound is on.
 */
public class Mega5DSpinnerView extends View {
    /**
     * Values of state. The view starts in STATE_IDLE, and tick animates only in STATE_SPINNING and
     * STATE_COUNTDOWN.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_REVEALED = 1;
    public static final int STATE_START_VIDEO = 2;
    public static final int STATE_SPINNING = 3;
    public static final int STATE_BALL_REVEAL = 4;
    public static final int STATE_COUNTDOWN = 5;
    public static final int STATE_FINAL = 6;
    public static final int STATE_END_VIDEO = 7;
    public static final int STATE_COMPLETE = 8;
    public static final int STATE_CANCELLED = 9;

    /** Hears the time left before the next spin, about once a second. */
    public interface OnCountdownTickListener {
        void onCountdownTick(long remainingMs);
    }

    /** Hears the five digits once they are all revealed. */
    public interface OnResultListener {
        void onResult(int[] digits);
    }

    /** Hears the end of a session, after the final animation and end video. */
    public interface OnSpinCompleteListener {
        void onSpinComplete(String sessionId);
    }

    /**
     * Null until startSession runs or the first sync event builds one from the event's draw id and
     * digits.
     */
    public SpinSession session;
    /**
     * Reels in play, at most 5. The digit arrays are always 5 long, so only their first reelCount
     * slots are used.
     */
    public int reelCount = 5;
    /**
     * How many leading reels show their digit; only revealUpTo sets it.
     */
    public int revealedCount;
    public int[] displayedDigits = new int[5];
    public int[] targetDigits = new int[5];
    /**
     * Spin fraction of each reel, from 0 to 1. tick raises the current reel's value, and
     * revealUpTo sets revealed reels to 1 and the rest to 0.
     */
    public float[] reelProgress = new float[5];
    public int state = STATE_IDLE;
    public float currentDigitAngle;
    /** The reel that is spinning, or that spins next. */
    public int currentReel;

    private long spinDurationMs = 3000;
    private long countdownDurationMs = 3000;
    private long finalAnimationMs = 10000;
    private long ballRevealMs = 800;
    /**
     * 0 by default, so with no start video the first spin begins at once.
     */
    private long startVideoMs;
    private boolean soundEnabled;
    private MediaConfig mediaConfig;
    private SpinListener spinListener;
    private OnCountdownTickListener tickListener;
    private OnResultListener resultListener;
    private OnSpinCompleteListener completeListener;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The pending end of the current phase, posted by after(). It is null when no timed phase is
     * waiting, and pause and resume check that.
     */
    private Runnable phaseEnd;
    /**
     * Uptime at which phaseEnd fires; the countdown and the spin progress are measured against it.
     */
    private long phaseEndsAt;
    /**
     * Time that phaseEnd still had when it was paused; -1 means not paused.
     */
    private long pausedRemaining = -1;
    /**
     * Key of the last applied sync event. Non-null means the server paces the session.
     */
    private String lastSyncKey;
    private MediaPlayer backgroundPlayer;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF reelRect = new RectF();
    /**
     * Every after() call posts this. It then reposts itself every 100 ms while spinning and every
     * 1000 ms in countdown, and stops in any other state. Example: with a 3000 ms spin and 1200 ms
     * left, progress is 1 - 1200/3000 = 0.6.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (state == STATE_COUNTDOWN && tickListener != null) {
                tickListener.onCountdownTick(Math.max(0, phaseEndsAt - SystemClock.uptimeMillis()));
            }
            // If phaseEnd passes without starting a new phase, as under server pacing, remaining
            // goes negative. Progress then holds at 1 and the countdown reports 0 until the next
            // event.
            if (state == STATE_SPINNING || state == STATE_COUNTDOWN) {
                long remaining = phaseEndsAt - SystemClock.uptimeMillis();
                if (state == STATE_SPINNING && currentReel < reelCount) {
                    reelProgress[currentReel] = 1f - Math.max(0, remaining) / (float) Math.max(1, spinDurationMs);
                }
                invalidate();
                handler.postDelayed(this, state == STATE_COUNTDOWN ? 1000 : 100);
            }
        }
    };

    public Mega5DSpinnerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Mega5DSpinnerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Turning sound off stops only the looping background. Turning it on starts nothing until the
     * next playBackground.
     */
    public void setSoundEnabled(boolean enabled) {
        soundEnabled = enabled;
        if (!enabled) {
            stopBackground();
        }
    }

    public void setSpinDuration(long ms) {
        spinDurationMs = ms;
    }

    public void setCountdownDuration(long ms) {
        countdownDurationMs = ms;
    }

    public void setFinalWinningAnimationDuration(long ms) {
        finalAnimationMs = ms;
    }

    public void setBallRevealDuration(long ms) {
        ballRevealMs = ms;
    }

    /** How long the start video lasts when there is none to play: the first spin waits that long. */
    public void setStartVideoDuration(long ms) {
        // A negative value becomes 0, which skips the wait.
        startVideoMs = Math.max(0, ms);
    }

    public void setSpinListener(SpinListener listener) {
        spinListener = listener;
    }

    public void setOnCountdownTickListener(OnCountdownTickListener listener) {
        tickListener = listener;
    }

    public void setOnResultListener(OnResultListener listener) {
        resultListener = listener;
    }

    public void setOnSpinCompleteListener(OnSpinCompleteListener listener) {
        completeListener = listener;
    }

    public void setMediaConfig(MediaConfig config) {
        mediaConfig = config;
    }

    /** Plays a session from its start: the start video, then the five spins. */
    public void startSession(SpinSession newSession) {
        // Clears any pending phase and tick from an earlier session before the fields are
        // replaced.
        stopTimers();
        session = newSession;
        // digitValues must hold at least reelCount values for the copy below.
        reelCount = Math.min(5, newSession.size());
        targetDigits = new int[5];
        System.arraycopy(newSession.digitValues, 0, targetDigits, 0, reelCount);
        displayedDigits = new int[5];
        reelProgress = new float[5];
        revealedCount = 0;
        currentReel = 0;
        // A cleared sync key puts the session back on its own clock.
        lastSyncKey = null;
        if (spinListener != null) {
            spinListener.onSpinStarted(newSession);
        }
        state = STATE_START_VIDEO;
        // With sound off or no start video, spinReel(0) waits startVideoMs, or runs at once when
        // that is 0.
        playVideo(mediaConfig != null ? mediaConfig.startVideo : null, startVideoMs, () -> spinReel(0));
        invalidate();
    }

    /**
     * Moves the reels to where a live draw stands, also back to a phase the reels ran ahead of; the
     * same spin and phase again changes nothing. A countdown's spin is the one it follows (mode 1,
     * a draw not started yet: the first spin's countdown).
     */
    public void applySyncEvent(SpinSyncEvent event) {
        if (event == null) {
            return;
        }
        // Durations and digits are taken before the duplicate check, so even a repeated event
        // updates them. Non-positive durations and digits outside 0 to 9 are ignored.
        if (event.spinDurationMs > 0) {
            spinDurationMs = event.spinDurationMs;
        }
        if (event.countdownDurationMs > 0) {
            countdownDurationMs = event.countdownDurationMs;
        }
        for (int i = 0; event.digits != null && i < Math.min(5, event.digits.length); i++) {
            if (event.digits[i] >= 0 && event.digits[i] <= 9) {
                targetDigits[i] = event.digits[i];
            }
        }
        // Example: draw d, spin 3, phase 2 gives the key "d:3:2". An identical key returns without
        // touching the timers.
        String key = event.drawId + ":" + event.spin + ":" + event.phase;
        if (key.equals(lastSyncKey)) {
            return;
        }
        lastSyncKey = key;
        if (session == null) {
            // A sync into a view with no session builds one, so complete() has an id to report.
            session = new SpinSession(event.drawId, targetDigits.clone(), 1, new long[5], "LIVE");
        }
        stopTimers();
        // spin counts from 1: spin 3 is reel 2, clamped into 0 to reelCount - 1.
        int reel = Math.max(0, Math.min(reelCount - 1, event.spin - 1));
        // Event start times are compared with wall-clock time, not with the uptime clock the local
        // timers use.
        long now = System.currentTimeMillis();
        // These jumps call no onDigitSpinStarted or onDigitRevealed, and play no background or
        // reveal sound.
        switch (event.phase) {
            case 1:
                // Phase 1 shows no digits and sets no timer, so the view waits for the next event.
                revealUpTo(0);
                state = STATE_START_VIDEO;
                break;
            case 2:
                revealUpTo(reel);
                // Example: a 3000 ms spin that started 1200 ms ago runs 1800 ms more. clamp keeps
                // the time between 0 and the full duration when the clocks disagree.
                runSpin(reel, clamp(spinDurationMs - (now - event.spinStartMs), spinDurationMs));
                break;
            case 3:
            case 4:
            case 5:
                revealUpTo(reel + 1);
                state = STATE_BALL_REVEAL;
                // The ball reveal still ends on the local clock, so afterReveal starts its
                // countdown or the final; the next spin then waits for an event.
                after(ballRevealMs, () -> afterReveal(reel));
                break;
            case 6:
                // Example: spin 2 in any mode but 1 counts down to reel 2 with two digits shown;
                // mode 1 counts down to reel 0.
                int next = event.mode == 1 ? 0 : Math.min(reelCount - 1, reel + 1);
                revealUpTo(next);
                runCountdown(next, clamp(countdownDurationMs - (now - event.spinStartMs), countdownDurationMs));
                break;
            case 7:
                revealUpTo(reelCount);
                long finalMs = event.finalAnimationMs > 0 ? event.finalAnimationMs : finalAnimationMs;
                // The final animation is timed from event.winnerStartMs, using the event's own
                // duration when it gives one.
                runFinal(clamp(finalMs - (now - event.winnerStartMs), finalMs));
                break;
            case 8:
                revealUpTo(reelCount);
                // Phase 8 fires the completion listeners. Unknown phases only show all the digits.
                complete();
                break;
            default:
                revealUpTo(reelCount);
                state = STATE_COMPLETE;
                break;
        }
        invalidate();
    }

    /**
     * Stops the timers and the background but calls no listener; a later startSession starts over.
     */
    public void cancel() {
        stopTimers();
        stopBackground();
        state = STATE_CANCELLED;
    }

    public void pauseAnimation() {
        // Only a phase timed by after() can pause. A playing video is not paused, and a second
        // pause keeps the first remaining time.
        if (phaseEnd != null && pausedRemaining < 0) {
            pausedRemaining = Math.max(0, phaseEndsAt - SystemClock.uptimeMillis());
            handler.removeCallbacks(phaseEnd);
            handler.removeCallbacks(tick);
        }
    }

    public void resumeAnimation() {
        if (phaseEnd != null && pausedRemaining >= 0) {
            Runnable next = phaseEnd;
            long remaining = pausedRemaining;
            pausedRemaining = -1;
            // Reposts the same phase end for the saved time, which also restarts tick.
            after(remaining, next);
        }
    }

    /**
     * Bounds remaining to the range 0 to max. Example: -500 gives 0, and 4000 with max 3000 gives
     * 3000.
     */
    private static long clamp(long remaining, long max) {
        return Math.max(0, Math.min(max, remaining));
    }

    /**
     * Example: count 3 shows the digits of reels 0 to 2 at full progress, zeroes the other reels
     * and makes reel 3 current. Count 0 leaves currentDigitAngle unchanged.
     */
    private void revealUpTo(int count) {
        revealedCount = count;
        for (int i = 0; i < reelCount; i++) {
            if (i < count) {
                displayedDigits[i] = targetDigits[i];
                reelProgress[i] = 1f;
            } else {
                reelProgress[i] = 0f;
            }
        }
        if (count > 0) {
            currentDigitAngle = DigitAngles.forDigit(targetDigits[count - 1]);
        }
        currentReel = Math.min(count, reelCount);
    }

    private void spinReel(int reel) {
        if (spinListener != null) {
            spinListener.onDigitSpinStarted(reel, targetDigits[reel]);
        }
        playBackground();
        runSpin(reel, spinDurationMs);
    }

    private void runSpin(int reel, long durationMs) {
        state = STATE_SPINNING;
        currentReel = reel;
        // Under server pacing the reveal is skipped, and the reel stays in STATE_SPINNING until an
        // event moves the draw on.
        after(durationMs, unlessServerPaced(() -> revealReel(reel)));
    }

    private void revealReel(int reel) {
        revealUpTo(reel + 1);
        state = STATE_BALL_REVEAL;
        stopBackground();
        playSound(mediaConfig != null ? mediaConfig.revealSound : null);
        if (spinListener != null) {
            spinListener.onDigitRevealed(reel, targetDigits[reel]);
        }
        // afterReveal runs ballRevealMs later, even under server pacing.
        after(ballRevealMs, () -> afterReveal(reel));
    }

    private void afterReveal(int reel) {
        state = STATE_REVEALED;
        if (spinListener != null) {
            spinListener.onBallRevealed(reel, targetDigits[reel]);
        }
        // With reels left, counts down to the next one. After the last, reports a copy of the
        // first reelCount digits and starts the final.
        if (reel + 1 < reelCount) {
            runCountdown(reel + 1, countdownDurationMs);
            return;
        }
        int[] digits = java.util.Arrays.copyOf(targetDigits, reelCount);
        if (spinListener != null) {
            spinListener.onAllDigitsRevealed(digits);
        }
        if (resultListener != null) {
            resultListener.onResult(digits);
        }
        runFinal(finalAnimationMs);
    }

    private void runCountdown(int nextReel, long durationMs) {
        state = STATE_COUNTDOWN;
        currentReel = nextReel;
        after(durationMs, unlessServerPaced(() -> spinReel(nextReel)));
    }

    private void runFinal(long durationMs) {
        state = STATE_FINAL;
        playSound(mediaConfig != null ? mediaConfig.finalSound : null);
        // The end video has no fallback wait, so with none, complete runs straight after the
        // final.
        after(durationMs, () -> {
            state = STATE_END_VIDEO;
            playVideo(mediaConfig != null ? mediaConfig.endVideo : null, 0, this::complete);
        });
    }

    private void complete() {
        state = STATE_COMPLETE;
        stopBackground();
        // Empty id when no session exists.
        String id = session != null ? session.sessionId : "";
        int[] digits = java.util.Arrays.copyOf(targetDigits, reelCount);
        if (spinListener != null) {
            spinListener.onSpinCompleted(id);
            // The SpinListener hears both the id and a copy of the digits.
            spinListener.onSpinComplete(digits);
        }
        if (completeListener != null) {
            completeListener.onSpinComplete(id);
        }
        invalidate();
    }

    /** A step the session takes on its own clock only until a sync event hands it to the server. */
    private Runnable unlessServerPaced(Runnable step) {
        // Checked when the step runs, not when it is scheduled, so a sync event that arrives
        // during the wait stops the step.
        return () -> {
            if (lastSyncKey == null) {
                step.run();
            }
        };
    }

    /** Runs next after delayMs on the main thread, as the current phase's end. */
    private void after(long delayMs, Runnable next) {
        // Removing tick first keeps just one tick loop running.
        handler.removeCallbacks(tick);
        phaseEnd = () -> {
            // Cleared before next runs, so next may schedule a new phase through after().
            phaseEnd = null;
            next.run();
        };
        phaseEndsAt = SystemClock.uptimeMillis() + delayMs;
        handler.postDelayed(phaseEnd, delayMs);
        handler.post(tick);
    }

    private void stopTimers() {
        // Removes every runnable on this handler, the phase end and tick alike.
        handler.removeCallbacksAndMessages(null);
        phaseEnd = null;
        pausedRemaining = -1;
    }

    /** Plays a video's media, then runs next; with none, or when it fails, next runs after noMediaMs. */
    private void playVideo(VideoSource source, long noMediaMs, Runnable next) {
        MediaPlayer player = soundEnabled ? create(source) : null;
        if (player == null) {
            if (noMediaMs > 0) {
                after(noMediaMs, next);
            } else {
                next.run();
            }
            return;
        }
        // When playback ends, the player is released and next runs.
        player.setOnCompletionListener(mp -> {
            mp.release();
            next.run();
        });
        player.start();
    }

    private void playSound(VideoSource source) {
        MediaPlayer player = soundEnabled ? create(source) : null;
        if (player != null) {
            // Each one-shot sound releases its player when it finishes.
            player.setOnCompletionListener(MediaPlayer::release);
            player.start();
        }
    }

    private void playBackground() {
        // Stops any earlier loop, so only one background player exists.
        stopBackground();
        backgroundPlayer = soundEnabled ? create(mediaConfig != null ? mediaConfig.backgroundSound : null) : null;
        if (backgroundPlayer != null) {
            backgroundPlayer.setLooping(true);
            backgroundPlayer.start();
        }
    }

    private void stopBackground() {
        if (backgroundPlayer != null) {
            try {
                // stop or release may throw on a player that is already released; the reference is
                // dropped either way.
                backgroundPlayer.stop();
                backgroundPlayer.release();
            } catch (Exception ignored) {
                // Already released.
            }
            backgroundPlayer = null;
        }
    }

    private MediaPlayer create(VideoSource source) {
        if (source == null || source.uri == null) {
            return null;
        }
        try {
            // MediaPlayer.create returns null when the media can't be prepared, and exceptions are
            // turned into null too.
            return MediaPlayer.create(getContext(), source.uri);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Example: a 1000 px wide view with 5 reels has a 20 px gap and reels (1000 - 6 × 20) / 5
        // = 176 px wide.
        float gap = getWidth() * 0.02f;
        float reelWidth = (getWidth() - gap * (reelCount + 1)) / Math.max(1, reelCount);
        float top = getHeight() * 0.15f;
        float bottom = getHeight() * 0.85f;
        paint.setTextAlign(Paint.Align.CENTER);
        // Digits are half the reel height, and the reel spans the middle 70% of the view's height.
        paint.setTextSize((bottom - top) * 0.5f);
        long now = SystemClock.uptimeMillis();
        for (int i = 0; i < reelCount; i++) {
            float left = gap + i * (reelWidth + gap);
            reelRect.set(left, top, left + reelWidth, bottom);
            // Revealed reels are filled amber, the others dark.
            paint.setColor(i < revealedCount ? Color.rgb(245, 158, 11) : Color.rgb(30, 41, 59));
            canvas.drawRoundRect(reelRect, reelWidth * 0.2f, reelWidth * 0.2f, paint);
            // The spinning reel cycles its digit every 80 ms of uptime. Other unrevealed reels
            // show "?".
            int shown = i < revealedCount ? displayedDigits[i]
                    : state == STATE_SPINNING && i == currentReel ? (int) (now / 80 % 10) : -1;
            paint.setColor(Color.WHITE);
            // Subtracting half of descent + ascent centres the glyphs vertically.
            canvas.drawText(shown >= 0 ? String.valueOf(shown) : "?", reelRect.centerX(),
                    reelRect.centerY() - (paint.descent() + paint.ascent()) / 2, paint);
        }
    }
}
