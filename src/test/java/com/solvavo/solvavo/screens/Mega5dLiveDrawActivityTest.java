/*
 * Exercises the live draw screen, its replay screen, the header view and the digit parser against
 * draws scheduled on a StubServer through LiveDraw. The Choreographer is paused before each test,
 * so the endlessly animating header only moves when idle advances the main looper in 50 ms steps.
 * lateDraw builds a draw whose start lies in the past and whose phases each last 600 s, so opening
 * the screen at a chosen elapsed time lands it inside one phase, where it stays through every
 * assertion. One test also pushes a state event on the draw's public channel to move the screen
 * on.
 */
package com.solvavo.solvavo.screens;

import static com.solvavo.solvavo.AppTestSupport.server;
import static com.solvavo.solvavo.AppTestSupport.signIn;
import static com.solvavo.solvavo.AppTestSupport.waitFor;
import static com.solvavo.solvavo.AppTestSupport.waitForStopped;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Looper;
import android.view.View;

import com.ralrovik.spin.Mega5DHeaderView;
import com.ralrovik.spin.Mega5DSpinnerView;
import com.solvavo.solvavo.MainActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import header.HeaderMode;
import stubserver.LiveDraw;
import stubserver.StubServer;

/** The live draw and its replay, against a draw the stand-in server runs. */
@RunWith(RobolectricTestRunner.class)
public class Mega5dLiveDrawActivityTest {
    /**
     * Holds the StubServer created in start, signed in as user 1, for the tests and lateDraw to
     * configure.
     */
    private StubServer server;

    @Before
    public void start() {
        // The header animates without end, so frames come only as the clock moves.
        ShadowChoreographer.setPaused(true);
        server = server();
        signIn(server, 1);
    }

    /**
     * Steps the main looper 50 ms at a time so that work scheduled during the window also runs.
     * The total is rounded up to a multiple of 50; for example, 3_100 takes 62 steps.
     */
    private static void idle(long millis) {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Each phase of a late draw: long enough to last through any check. */
    private static final long PHASE_MS = 600_000;
    /** A spin, its ball reveal and the countdown after it. */
    private static final long CYCLE_MS = 3 * PHASE_MS;

    /** A draw that started the given time ago, with long phases. */
    private LiveDraw lateDraw(long elapsedMs) {
        // The start time is now minus elapsedMs, so from the server's view the draw is already
        // that far along when the screen opens.
        LiveDraw draw = new LiveDraw("77", "40916", 2, System.currentTimeMillis() - elapsedMs,
                1000, PHASE_MS, PHASE_MS, PHASE_MS, PHASE_MS);
        server.state.liveDraw = draw;
        return draw;
    }

    @Test
    public void drawWatchedFromItsStartWaitsForTheServerAndRevealsTheDigitsInStep() {
        // This draw starts 600 s from now, so the screen opens before the draw begins, in
        // entryMode 1 with "Waiting" shown.
        server.state.liveDraw = new LiveDraw("88", "40916", 2, System.currentTimeMillis() + 600_000, 1000, 400, 200, 300, 500);
        Mega5dLiveDrawActivity screen = Robolectric.buildActivity(Mega5dLiveDrawActivity.class).setup().get();
        // The channel name is "mega5d-live." followed by the draw id "88".
        waitFor("the channel", () -> server.reverb.subscribers("mega5d-live.88") == 1);
        idle(2_000);
        assertEquals(1, screen.entryMode);
        assertEquals("Waiting", screen.bottomInfoText.getText().toString());

        // The server starts the draw now; each digit may show only once the server's spin has ended.
        LiveDraw draw = new LiveDraw("88", "40916", 2, System.currentTimeMillis(), 1000, 400, 200, 300, 500);
        // This replaces the future draw with one starting now and using the short phases 1000,
        // 400, 200, 300 and 500 ms.
        server.state.liveDraw = draw;
        List<Integer> revealed = new ArrayList<>();
        Mega5DSpinnerView spinner = screen.spinnerView;
        // The loop runs inside the wait condition, so on each check it records every newly
        // revealed digit. For each one, it first asks the server's state at that moment whether
        // that index of results is non-negative.
        waitFor("the draw's end", () -> {
            while (revealed.size() < spinner.revealedCount) {
                int index = revealed.size();
                assertTrue("digit " + index + " shown before its spin ended on the server",
                        draw.state(System.currentTimeMillis()).optJSONArray("results").optInt(index) >= 0);
                revealed.add(spinner.displayedDigits[index]);
            }
            return screen.completionStarted;
        });
        // The five revealed digits must come in order and spell "40916", the draw's winning
        // number.
        assertEquals("[4, 0, 9, 1, 6]", revealed.toString());
        waitFor("the winner", () -> screen.finalWinnerSet);
        assertEquals("Winning number 40916", screen.centerTitleText.getText().toString());
        // About 3 s after the winner shows, the screen opens MainActivity with target_fragment
        // "mega5d" and finishes.
        idle(3_100);
        Intent home = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("mega5d", home.getStringExtra("target_fragment"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void lateJoinDuringTheLastCountdownTimesItBeforeTheFifthSpin() {
        // 1000 ms + 3 full cycles + a spin and reveal + 10 s places the join 10 s into the fourth
        // countdown. Four digits are shown and spin 5 is next, with about 590 s left, which
        // matches "Spin 5 in 5\d\d s".
        lateDraw(1000 + 3 * CYCLE_MS + 2 * PHASE_MS + 10_000);
        Mega5dLiveDrawActivity screen = Robolectric.buildActivity(Mega5dLiveDrawActivity.class).setup().get();
        waitFor("the digits", () -> screen.spinnerView.state == Mega5DSpinnerView.STATE_COUNTDOWN);
        assertEquals(3, screen.entryMode);
        assertEquals("COUNTDOWN", screen.currentPhase);
        assertEquals(4, screen.spinnerView.currentReel);
        assertEquals(4, screen.spinnerView.revealedCount);
        assertArrayEquals(new int[] {4, 0, 9, 1}, Arrays.copyOf(screen.spinnerView.displayedDigits, 4));
        String countdown = screen.bottomInfoText.getText().toString();
        assertTrue(countdown, countdown.matches("Spin 5 in 5\\d\\d s"));
        assertEquals(View.GONE, screen.loadingOverlay.getVisibility());
    }

    @Test
    public void lateJoinDuringTheFinalAnimationShowsIt() {
        // 1000 ms + 4 cycles + 2 phases + 4 s is past the fifth reveal, so all five digits are set
        // and the screen should be in its final animation.
        lateDraw(1000 + 4 * CYCLE_MS + 2 * PHASE_MS + 4_000);
        Mega5dLiveDrawActivity screen = Robolectric.buildActivity(Mega5dLiveDrawActivity.class).setup().get();
        // The screen's own final animation, made to outlast the check.
        screen.spinnerView.setFinalWinningAnimationDuration(PHASE_MS);
        waitFor("the final animation", () -> screen.spinnerView.state == Mega5DSpinnerView.STATE_FINAL);
        assertArrayEquals(new int[] {4, 0, 9, 1, 6}, screen.spinnerView.displayedDigits);
    }

    @Test
    public void drawEventOnTheChannelMovesTheScreenOn() throws Exception {
        // 1000 ms + one cycle + 10 s is 10 s into the second spin, so the spinner is spinning with
        // one digit revealed.
        LiveDraw draw = lateDraw(1000 + CYCLE_MS + 10_000);
        ActivityController<Mega5dLiveDrawActivity> controller = Robolectric.buildActivity(Mega5dLiveDrawActivity.class).setup();
        Mega5dLiveDrawActivity screen = controller.get();
        waitFor("the spinner", () -> screen.spinnerView.state == Mega5DSpinnerView.STATE_SPINNING);
        waitFor("the channel", () -> server.reverb.subscribers(draw.publicChannel()) == 1);

        // The pushed state is the server's current one with its phase forced to WINNING_ANIMATION
        // and state_version raised by one, so it is newer than the state the screen already holds.
        JSONObject next = draw.state(System.currentTimeMillis());
        next.put("current_phase", "WINNING_ANIMATION");
        next.put("state_version", next.getInt("state_version") + 1);
        server.reverb.trigger(draw.publicChannel(), LiveDraw.STATE_EVENT, next);
        waitFor("the next phase", () -> "WINNING_ANIMATION".equals(screen.currentPhase));
        // After 1.1 s the second digit is revealed: revealedCount becomes 2, and
        // displayedDigits[1] is 0, the second digit of 40916.
        idle(1_100);
        assertEquals(2, screen.spinnerView.revealedCount);
        assertEquals(0, screen.spinnerView.displayedDigits[1]);

        controller.pause().stop().destroy();
        waitForStopped(screen.requestQueue);
    }

    @Test
    public void replayRevealsTheWinningNumberOrRefusesAShortOne() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Mega5dPreviewActivity.class)
                .putExtra("winning_numbers", "73051");
        Mega5dPreviewActivity replay = Robolectric.buildActivity(Mega5dPreviewActivity.class, intent).setup().get();
        // At most 1200 steps of 50 ms, so 60 s, and the loop stops early once the replay reaches
        // STATE_COMPLETE.
        for (int step = 0; step < 1200 && replay.spinnerView.state != Mega5DSpinnerView.STATE_COMPLETE; step++) {
            idle(50);
        }
        assertArrayEquals(new int[] {7, 3, 0, 5, 1}, replay.spinnerView.displayedDigits);
        assertEquals(View.VISIBLE, replay.continueText.getVisibility());

        Intent shortNumber = new Intent(RuntimeEnvironment.getApplication(), Mega5dPreviewActivity.class)
                .putExtra("winning_numbers", "12");
        // A two-digit number makes the replay show a toast and finish instead of playing.
        Mega5dPreviewActivity refused = Robolectric.buildActivity(Mega5dPreviewActivity.class, shortNumber).setup().get();
        assertEquals("Winning number is not available yet.", ShadowToast.getTextOfLatestToast());
        assertTrue(refused.isFinishing());
    }

    @Test
    public void headerSwitchesModeAndResizesForItsCountdown() {
        Mega5DHeaderView header = new Mega5DHeaderView(RuntimeEnvironment.getApplication(), null);
        header.setHeaderMode(HeaderMode.PREVIEW);
        assertEquals(HeaderMode.PREVIEW, header.getHeaderMode());
        int spec = View.MeasureSpec.makeMeasureSpec(870, View.MeasureSpec.EXACTLY);
        header.measure(spec, spec);
        header.layout(0, 0, 870, header.getMeasuredHeight());
        // In PREVIEW mode the header measures 174 high at 870 wide, one fifth of the width.
        assertEquals(174, header.getMeasuredHeight());
        // A mode switch after layout puts the button where a layout in that mode would.
        header.setHeaderMode(HeaderMode.LIVE);
        assertEquals(new RectF(655, 26, 830, 127), header.buttonRect);

        // Setting a countdown requests a new layout, and the next measure at the same width gives
        // a height of 270 instead of 174.
        header.setCountdownTime(5_000);
        assertTrue(header.isLayoutRequested());
        header.measure(spec, spec);
        assertEquals(270, header.getMeasuredHeight());

        // Any number of title colours from two on.
        header.setTitleGradient(new int[] {Color.RED, Color.BLUE});
        header.layout(0, 0, 870, 270);
        // Drawing into an 870 × 270 bitmap runs the gradient path with two colours; the test
        // passes if nothing throws.
        header.draw(new Canvas(Bitmap.createBitmap(870, 270, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void winningNumbersParseToFiveCheckedDigits() {
        // parseDigits left-pads short input with zeros ("42" gives 00042), trims spaces and keeps
        // the first five digits (" 123456 " gives 12345), and returns null for "null".
        // isValidDigitSet rejects four digits, a negative digit and the result for "ab", and
        // accepts zeros and nines.
        assertArrayEquals(new int[] {0, 0, 0, 4, 2}, Mega5dLiveDrawActivity.parseDigits("42"));
        assertArrayEquals(new int[] {1, 2, 3, 4, 5}, Mega5dLiveDrawActivity.parseDigits(" 123456 "));
        assertNull(Mega5dLiveDrawActivity.parseDigits("null"));
        assertFalse(Mega5dLiveDrawActivity.isValidDigitSet(new int[] {1, 2, 3, 4}));
        assertFalse(Mega5dLiveDrawActivity.isValidDigitSet(new int[] {1, 2, -1, 4, 5}));
        assertFalse(Mega5dLiveDrawActivity.isValidDigitSet(Mega5dLiveDrawActivity.parseDigits("ab")));
        assertTrue(Mega5dLiveDrawActivity.isValidDigitSet(new int[] {0, 9, 0, 9, 0}));
    }
}
