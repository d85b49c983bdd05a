package spinner;

/** The wheel angle that shows a digit: 36 degrees a digit, 0 at the top. */
public final class DigitAngles {
    private DigitAngles() {
    }

    public static float forDigit(int digit) {
        return (((digit % 10) + 10) % 10) * 36f;
    }
}
