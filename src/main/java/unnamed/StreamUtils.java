/*
 * Copies all remaining bytes from one stream to another, closing neither.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamUtils {

    public static void copy(InputStream in, OutputStream out) throws IOException {
        in.transferTo(out);
    }
}
