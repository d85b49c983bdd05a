/*
 * Unit tests of SpinSession's factories. create and fromString build sessions from digits and
 * reject bad input with IllegalArgumentException.
 */
package com.ralrovik.spin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class SpinSessionTest {

    @Test
    public void createValidatesAndCopiesTheDigits() {
        int[] digits = {3, 7, 1, 4, 0};
        SpinSession session = SpinSession.create("draw-1", digits, 2, "LIVE");
        // Changing the caller's array after create leaves the session as it was, so create keeps
        // its own copy of the digits.
        digits[0] = 9;
        assertEquals("37140", session.asString());
        assertEquals(5, session.size());
        // Each of the five digits gets a duration of 420.
        assertArrayEquals(new long[] {420, 420, 420, 420, 420}, session.durations);

        // An empty array is refused, and so is the value 10, which is not a single digit.
        assertThrows(IllegalArgumentException.class, () -> SpinSession.create("x", new int[0], 1, "NEW"));
        assertThrows(IllegalArgumentException.class, () -> SpinSession.create("x", new int[] {1, 10}, 1, "NEW"));
    }

    @Test
    public void fromStringTrimsAndRejectsNonDigits() {
        SpinSession session = SpinSession.fromString("  42 ");
        assertArrayEquals(new int[] {4, 2}, session.digits());
        // fromString gives the new session the status NEW.
        assertEquals("NEW", session.status);

        assertThrows(IllegalArgumentException.class, () -> SpinSession.fromString("   "));
        assertThrows(IllegalArgumentException.class, () -> SpinSession.fromString("4a2"));
    }
}
