/*
 * Checks that AnimatedBorderLayout takes its border width and corner radius from XML attributes,
 * and that its rotation animation turns the gradient angle while started and holds it still once
 * stopped. With the choreographer paused, the main looper is stepped in 50 ms slices, so the
 * endless animator advances only as the test moves the clock.
 */
package com.solvavo.solvavo.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.solvavo.solvavo.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
public class AnimatedBorderLayoutTest {

    @Test
    public void readsItsAttributesAndRotatesTheGradientWhileStarted() {
        // Frames then come one frame delay apart as the clock moves, so an endless animation
        // can be stepped through.
        ShadowChoreographer.setPaused(true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The values are given in px, which are never scaled by screen density, so the assertions
        // below can expect exactly 3 and 20 with a zero tolerance.
        AnimatedBorderLayout border = new AnimatedBorderLayout(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.borderWidth, "3px")
                .addAttribute(R.attr.cornerRadius, "20px")
                .build());
        assertEquals(3f, border.borderWidth, 0);
        assertEquals(20f, border.cornerRadius, 0);

        activity.setContentView(border);
        border.startBorderAnimation();
        // Twenty steps of 50 ms move the clock by one second; the check after it only bounds the
        // angle loosely, between 45 and 135 degrees.
        for (int frame = 0; frame < 20; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        float angle = border.rotationAngle;
        assertTrue("angle " + angle, angle > 45f && angle < 135f);
        // The 3 px stroke is centred half its width in, flush with the edges.
        assertEquals(1.5f, border.borderRect.left, 0);

        border.stopBorderAnimation();
        assertFalse(border.rotationAnimator.isRunning());
        // Another 250 ms after stopping must leave the angle exactly where it was; any change
        // would mean the animator was still sending updates.
        for (int frame = 0; frame < 5; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertEquals(angle, border.rotationAngle, 0);
    }
}
