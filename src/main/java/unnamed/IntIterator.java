package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Walks an {@link IntRange}. The fields are public because callers may advance it by hand:
 * nextValue is the element to take next, and hasNext goes false once finalElement is taken.
 */
public final class IntIterator implements Iterator<Integer> {

    public boolean hasNext;
    public int nextValue;
    public final int finalElement;
    public final int step;

    public IntIterator(int first, int last, int step) {
        this.step = step;
        this.hasNext = first <= last;
        this.nextValue = first;
        this.finalElement = hasNext ? last - (last - first) % step : first;
    }

    @Override
    public boolean hasNext() {
        return hasNext;
    }

    @Override
    public Integer next() {
        int value = nextValue;
        if (value == finalElement) {
            if (!hasNext) throw new NoSuchElementException();
            hasNext = false;
        } else {
            nextValue = value + step;
        }
        return value;
    }
}
