/*
 * Null-aware equality through Objects.equals, so two nulls count as equal.
 */
package unnamed;

import java.util.Objects;

public final class ObjectEquals {

    /** Null-safe equals. */
    public static boolean areEqual(Object a, Object b) {
        return Objects.equals(a, b);
    }
}
