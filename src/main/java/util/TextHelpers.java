/*
 * Maps an upper-case draw status string to its numeric code.
 */
package util;

/** Draw status codes: 1 waiting, 2 live, 3 completed. */
public final class TextHelpers {
    private TextHelpers() {
    }

    public static int parseDrawStatus(String upperStatus) {
        // Matching is exact and case-sensitive, so lower-case "waiting" falls to the default and
        // counts as live (2), like any unknown text.
        switch (upperStatus) {
            case "":
            case "WAITING":
            case "SCHEDULED":
                return 1;
            case "COMPLETED":
                return 3;
            default:
                return 2;
        }
    }
}
