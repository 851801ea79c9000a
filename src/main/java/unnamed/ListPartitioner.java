package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class ListPartitioner {

    /** How many servers one pingBatch call measures. */
    private static final int CHUNK_SIZE = 8;

    /** Splits the list into consecutive chunks of CHUNK_SIZE, the last one shorter. */
    public static <T> List<List<T>> partition(List<T> list) {
        List<List<T>> chunks = new ArrayList<>();
        for (int i = 0; i < list.size(); i += CHUNK_SIZE) {
            chunks.add(list.subList(i, Math.min(i + CHUNK_SIZE, list.size())));
        }
        return chunks;
    }
}
