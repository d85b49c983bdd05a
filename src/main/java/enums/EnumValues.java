package enums;

/** Values of an enum stored as ordinal + 1: ordinals(3) is {1, 2, 3}. */
public final class EnumValues {
    private EnumValues() {
    }

    public static int[] ordinals(int count) {
        int[] values = new int[count];
        for (int i = 0; i < count; i++) {
            values[i] = i + 1;
        }
        return values;
    }
}
