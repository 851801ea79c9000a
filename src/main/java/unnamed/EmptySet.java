package unnamed;

import java.util.Collections;
import java.util.Set;

public final class EmptySet {

    /** The empty immutable set. */
    public static final Set INSTANCE = Collections.EMPTY_SET;
}
