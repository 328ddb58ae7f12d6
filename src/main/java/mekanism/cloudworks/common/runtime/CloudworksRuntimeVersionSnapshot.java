/*
 * Takes a paged copy of a long sequence that is read through a callback. Pages whose values all
 * match the previous capture reuse that capture's array, so only changed pages allocate. get reads
 * a value back by index, and sharedPages counts the pages two snapshots hold by reference.
 */
package mekanism.cloudworks.common.runtime;

import java.util.Arrays;
import java.util.function.IntToLongFunction;

/** Immutable fixed-size paged copy of version values; unchanged pages are shared with the previous snapshot. */
final class CloudworksRuntimeVersionSnapshot {
    private static final int SHIFT = 8;
    private static final int PAGE = 1 << SHIFT;

    private final long[][] pages;
    private final int size;

    private CloudworksRuntimeVersionSnapshot(int size, long[][] pages) {
        this.size = size;
        this.pages = pages;
    }

    static CloudworksRuntimeVersionSnapshot capture(int size, IntToLongFunction reader,
                                                    CloudworksRuntimeVersionSnapshot previous) {
        // This is ceiling division by the page size: a size of 600 gives (600 + 255) >>> 8 = 3
        // pages, and the last page holds 88 values.
        long[][] pages = new long[(size + PAGE - 1) >>> SHIFT][];
        for (int page = 0; page < pages.length; page++) {
            int start = page << SHIFT;
            int count = Math.min(PAGE, size - start);
            // An old page is reused only when its length equals count, so a page whose size
            // changed, such as the last page after growth, is rebuilt.
            long[] old = previous != null && page < previous.pages.length
                    && previous.pages[page].length == count ? previous.pages[page] : null;
            long[] next = old;
            for (int offset = 0; offset < count; offset++) {
                long value = reader.applyAsLong(start + offset);
                if (old == null || value != old[offset]) {
                    // The first differing value clones the old page, or allocates a new one when
                    // there is no old page, and later differences write into that clone. The
                    // previous snapshot's arrays are never written.
                    if (next == old) {
                        next = old == null ? new long[count] : Arrays.copyOf(old, count);
                    }
                    next[offset] = value;
                }
            }
            pages[page] = next;
        }
        return new CloudworksRuntimeVersionSnapshot(size, pages);
    }

    long get(int index) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException();
        }
        // Index 300 resolves to page 300 >>> 8 = 1 and offset 300 & 255 = 44.
        return pages[index >>> SHIFT][index & PAGE - 1];
    }

    int sharedPages(CloudworksRuntimeVersionSnapshot other) {
        int shared = 0;
        for (int page = 0; page < Math.min(pages.length, other.pages.length); page++) {
            if (pages[page] == other.pages[page]) {
                shared++;
            }
        }
        return shared;
    }
}
