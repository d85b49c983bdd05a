/*
 * Steps the loading view's endless animation with a paused frame clock and checks that its start
 * and end dot indices move back and forth across three dots. It then checks that detaching the
 * view clears its animator and freezes the indices.
 */
package com.solvavo.solvavo.loading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.FrameLayout;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
public class PillDotLoadingViewTest {

    @Test
    public void pillMovesBackAndForthBetweenTheDotsWhileAttached() {
        // Frames then come one frame delay apart as the clock moves, so an endless animation
        // can be stepped through.
        ShadowChoreographer.setPaused(true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        PillDotLoadingView view = new PillDotLoadingView(activity, null);
        root.addView(view);

        int[] ends = new int[4];
        for (int i = 0; i < ends.length; i++) {
            int before = view.endIndex;
            // Advances the main looper in 50 ms steps until endIndex changes, giving up after 100
            // steps (5 seconds) so that a stuck animation fails the assertion instead of hanging.
            for (int t = 0; t < 100 && view.endIndex == before; t++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            }
            // Packs each pair into one number as start times ten plus end, so start 2 and end 1
            // gives 21; a start of 0 leaves a single digit, hence 1 for the 0->1 pair.
            ends[i] = view.startIndex * 10 + view.endIndex;
        }
        // start,end pairs after each run: 2->1, 1->0, 0->1, 1->2
        assertEquals("[21, 10, 1, 12]", java.util.Arrays.toString(ends));

        // Removing the view detaches it, and two more seconds of frames must leave endIndex
        // unchanged.
        root.removeView(view);
        assertNull(view.animator);
        int end = view.endIndex;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(end, view.endIndex);
    }
}
