/*
 * Tests whether text contains part as a substring through String.contains.
 */
package unnamed;

public final class StringContains {

    public static boolean contains(String text, String part) {
        return text.contains(part);
    }
}
