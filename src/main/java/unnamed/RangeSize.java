package unnamed;

public final class RangeSize {

    /** How many elements the range holds. */
    public static int sizeOrDefault(IntRange range) {
        return range.first > range.last ? 0 : (range.last - range.first) / range.step + 1;
    }
}
