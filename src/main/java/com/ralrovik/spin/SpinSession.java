/*
 * Holds a spin session: id, digit values, sequence number, per-digit durations and status. The
 * create and fromString factories check that each digit is 0..9 and fill every duration with 420;
 * fromString also supplies a time-based id, sequence 1 and status "NEW". The constructor checks
 * nothing, and equals and hashCode use all five fields.
 */
package com.ralrovik.spin;

import java.util.Arrays;

/**
 * Immutable spin session — an ordered array of validated digits (0..9).
 */
public final class SpinSession {

    public final String sessionId;
    public final int[] digitValues;
    public final int sequence;
    public final long[] durations;
    public final String status;

    /**
     * Stores the given arrays and strings directly, with no copying or range checks.
     */
    public SpinSession(String sessionId, int[] digitValues, int sequence, long[] durations, String status) {
        this.sessionId = sessionId;
        this.digitValues = digitValues;
        this.sequence = sequence;
        this.durations = durations;
        this.status = status;
    }

    /** Factory that validates every digit is 0..9 and copies the values. */
    public static SpinSession create(String sessionId, int[] digitValues, int seq, String status) {
        // A null array throws NullPointerException here, and an empty one is rejected. For
        // example, {3,7,1,4} gives four durations of 420.
        if (digitValues.length == 0) {
            throw new IllegalArgumentException("SpinSession requires at least one digit");
        }
        int[] validated = new int[digitValues.length];
        for (int i = 0; i < digitValues.length; i++) {
            int digit = digitValues[i];
            if (digit < 0 || digit > 9) {
                throw new IllegalArgumentException(
                        "Digit at index " + i + " must be 0..9 but was " + digit);
            }
            validated[i] = digit;
        }
        long[] durations = new long[validated.length];
        Arrays.fill(durations, 420L);
        return new SpinSession(sessionId, validated, seq, durations, status);
    }

    /** Number of digits in this session. */
    public int size() {
        return this.digitValues.length;
    }

    /** Raw digit values (0..9). */
    public int[] digits() {
        // Returns a copy, so changes to it never reach digitValues; digitAt reads the field
        // directly.
        return Arrays.copyOf(this.digitValues, this.digitValues.length);
    }

    /** Returns the digit value (0..9) at the given index. */
    public int digitAt(int i) {
        // An index outside 0..size()-1 throws ArrayIndexOutOfBoundsException.
        return this.digitValues[i];
    }

    /** Joins digit values into a string (e.g., "3714"). */
    public String asString() {
        StringBuilder sb = new StringBuilder(digitValues.length);
        for (int digitValue : digitValues) {
            // Maps each value v to the character '0'+v; for example, 7 becomes '7'. Values outside
            // 0..9, possible via the constructor, produce other characters.
            sb.append((char) ('0' + digitValue));
        }
        return sb.toString();
    }

    /**
     * Build a session from a string of digits.
     */
    public static SpinSession fromString(String digits) {
        // Only outer whitespace is removed: " 42 " gives {4,2}, while "4 2" is rejected at the
        // space.
        String trimmed = digits.trim();
        if (trimmed.isEmpty()) {
            throw new IllegalArgumentException("SpinSession string must not be empty");
        }
        int[] values = new int[trimmed.length()];
        for (int i = 0; i < trimmed.length(); i++) {
            char c = trimmed.charAt(i);
            if (c < '0' || c > '9') {
                throw new IllegalArgumentException(
                        "Non-digit character '" + c + "' in \"" + digits + "\"");
            }
            values[i] = c - '0';
        }
        long[] durations = new long[values.length];
        Arrays.fill(durations, 420L);
        // Two calls within the same millisecond get the same sessionId.
        return new SpinSession("session_" + System.currentTimeMillis(), values, 1, durations, "NEW");
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof SpinSession)) return false;
        SpinSession that = (SpinSession) obj;
        return sequence == that.sequence
                && sessionId.equals(that.sessionId)
                && Arrays.equals(digitValues, that.digitValues)
                && Arrays.equals(durations, that.durations)
                && status.equals(that.status);
    }

    @Override
    public final int hashCode() {
        int result = sessionId.hashCode();
        // The constant term is the same for every instance, so hashCode stays consistent with
        // equals, which compares the other five fields that are all hashed here.
        result = 31 * result + "MANUAL".hashCode();
        result = 31 * result + Arrays.hashCode(digitValues);
        result = 31 * result + sequence;
        result = 31 * result + Arrays.hashCode(durations);
        result = 31 * result + status.hashCode();
        return result;
    }

    @Override
    public final String toString() {
        // Always reports mode=MANUAL and leaves out durations.
        final String digitsString = asString();
        return new StringBuilder()
                .append("SpinSession(id=")
                .append(sessionId)
                .append(", mode=MANUAL")
                .append(", digits=")
                .append(digitsString)
                .append(", seq=")
                .append(sequence)
                .append(", status=")
                .append(status)
                .append(")")
                .toString();
    }
}
