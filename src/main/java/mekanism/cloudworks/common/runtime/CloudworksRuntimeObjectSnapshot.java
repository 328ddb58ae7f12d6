/*
 * Captures a paged, read-only copy of size values read through an IntFunction, in pages of 256
 * entries. When a previous snapshot is given, a page of the same length whose entries are all the
 * identical objects is reused as-is, so unchanged regions share arrays between snapshots. A page
 * is copied only at its first differing entry, and get maps an index to its page by shift and
 * mask.
 */
package mekanism.cloudworks.common.runtime;

import java.util.Arrays;
import java.util.function.IntFunction;

final class CloudworksRuntimeObjectSnapshot<T> {
    private static final int SHIFT = 8, PAGE = 1 << SHIFT;
    private final int size;
    private final Object[][] pages;

    private CloudworksRuntimeObjectSnapshot(int size, Object[][] pages) {
        this.size = size;
        this.pages = pages;
    }

    static <T> CloudworksRuntimeObjectSnapshot<T> capture(int size, IntFunction<T> reader, CloudworksRuntimeObjectSnapshot<T> previous) {
        // Page count rounds up: size 300 gives (300 + 255) >>> 8 = 2 pages, the second holding 44
        // entries; size 0 gives none.
        Object[][] pages = new Object[(size + PAGE - 1) >>> SHIFT][];
        for (int page = 0; page < pages.length; page++) {
            int start = page << SHIFT, count = Math.min(PAGE, size - start);
            Object[] captured = previous == null || page >= previous.pages.length || previous.pages[page].length != count ? null : previous.pages[page], target = captured;
            for (int offset = 0; offset < count; offset++) {
                T value = reader.apply(start + offset);
                // Compares by reference, not equals, so an equal but distinct object still forces
                // a copy.
                if (captured == null || value != captured[offset]) {
                    // Copies on the first difference only; until then target is the shared
                    // previous page.
                    if (target == captured) {
                        target = captured == null ? new Object[count] : Arrays.copyOf(captured, count);
                    }
                    target[offset] = value;
                }
            }
            pages[page] = target;
        }
        return new CloudworksRuntimeObjectSnapshot<>(size, pages);
    }

    @SuppressWarnings("unchecked")
    T get(int index) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException();
        }
        // Index 300 maps to page 1, offset 300 & 255 = 44.
        return (T) pages[index >>> SHIFT][index & (PAGE - 1)];
    }

    int size() {
        return size;
    }
}
