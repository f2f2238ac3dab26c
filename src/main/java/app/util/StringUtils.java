/*
 * Checks text for null, zero length or whitespace only.
 */
package app.util;

/**
 * Null-safe text checks.
 */
public abstract class StringUtils {

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence text) {
        return !isEmpty(text);
    }

    public static boolean isBlank(CharSequence text) {
        // Whitespace-only text such as "  " is blank but not empty.
        return text == null || text.toString().trim().isEmpty();
    }
}
