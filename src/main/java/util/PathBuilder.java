/*
 * Thin wrappers over string concatenation and StringBuilder appends, so callers can build SQL text
 * and paths in small steps.
 */
package util;

/**
 * String joining helpers for SQL text, file paths and topic paths.
 */
public class PathBuilder {
    public static StringBuilder newBuilder(String start) {
        return new StringBuilder(start);
    }

    public static String concat(String first, String second) {
        return first + second;
    }

    /**
     * Appends to start itself, so the caller's builder still holds second and third after this
     * returns.
     */
    public static String concatThree(StringBuilder start, String second, String third) {
        return start.append(second).append(third).toString();
    }

    public static String joinWith(String first, String separator, String second) {
        return first + separator + second;
    }

    public static void appendAll(StringBuilder sb, String... parts) {
        for (String part : parts) {
            sb.append(part);
        }
    }
}
