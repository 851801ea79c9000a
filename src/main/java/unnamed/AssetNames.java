/*
 * Wraps an array of names in an immutable List through List.of.
 */
package unnamed;

import java.util.List;

public final class AssetNames {

    public static List<String> listOf(String[] names) {
        return List.of(names);
    }
}
