/*
 * Joins prefix and text by concatenation; a null argument shows as "null".
 */
package unnamed;

public final class StatusFormatter {

    public static String concat(String prefix, String text) {
        return prefix + text;
    }
}
