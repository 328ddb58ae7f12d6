/*
 * Keeps a queue of cloud clock readings from 1 to 24000, compressed into spans that each hold a
 * start clock, a step of 0 or 1 and a reading count. record appends at the tail, consume drops
 * acknowledged readings from the head, and snapshot gives a Cursor a copy of the spans to replay
 * readings in order.
 */
package mekanism.cloudworks.common.runtime;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.NoSuchElementException;

final class CloudworksRuntimeClock {
    private static final int CLOCK_TICKS = 24_000;
    private final Deque<Span> spans = new ArrayDeque<>();
    private long size;

    void record(int clock) {
        if (clock < 1 || clock > CLOCK_TICKS) {
            throw new IllegalArgumentException("Invalid cloud clock");
        }
        Span last = spans.peekLast();
        if (last != null) {
            // Consecutive clocks that advance by a constant step of 0 or 1 are folded into one span.
            int step = last.ticks == 1
                ? Math.floorMod(clock - last.clock, CLOCK_TICKS)
                : last.step;
            // A span with one reading has no fixed step yet, so the step is taken from the gap.
            // For example, after 24000, recording 1 gives floorMod(-23999, 24000) = 1 and
            // advance(24000, 1, 1) = 1, so the reading merges across the wrap.
            if (step <= 1 && clock == advance(last.clock, step, last.ticks)) {
                spans.removeLast();
                spans.addLast(new Span(last.clock, step, last.ticks + 1));
                size++;
                return;
            }
        }
        // The step given here is ignored while the span holds one reading.
        spans.addLast(new Span(clock, 1, 1));
        size++;
    }

    Cursor snapshot() {
        // The cursor gets its own array, so later record or consume calls do not move its
        // position.
        return new Cursor(spans.toArray(new Span[0]));
    }

    long size() {
        return size;
    }

    int segments() {
        return spans.size();
    }

    void consume(long ticks) {
        if (ticks < 0 || ticks > size) {
            throw new IllegalArgumentException("Invalid clock acknowledgement");
        }
        size -= ticks;
        while (ticks > 0) {
            Span first = spans.removeFirst();
            if (ticks >= first.ticks) {
                ticks -= first.ticks;
                continue;
            }
            // A partly consumed span restarts at its first unconsumed reading, so span (10, 1, 5)
            // with ticks 2 becomes (12, 1, 3).
            spans.addFirst(new Span(
                advance(first.clock, first.step, ticks),
                first.step,
                first.ticks - ticks
            ));
            return;
        }
    }

    private static int advance(int clock, int step, long ticks) {
        // Moves ticks steps around the 1..24000 ring, so advance(23999, 1, 3) = 2.
        return (int) ((((clock - 1L) + ticks % CLOCK_TICKS * step) % CLOCK_TICKS) + 1);
    }

    static final class Cursor {
        private final Span[] spans;
        private int index;
        private long offset;

        private Cursor(Span[] spans) {
            this.spans = spans;
        }

        int next() {
            if (index == spans.length) {
                throw new NoSuchElementException("Cloud clock snapshot exhausted");
            }
            Span span = spans[index];
            int clock = advance(span.clock, span.step, offset);
            offset++;
            if (offset == span.ticks) {
                index++;
                offset = 0;
            }
            return clock;
        }
    }

    private static final class Span {
        final int clock;
        final int step;
        final long ticks;

        Span(int clock, int step, long ticks) {
            this.clock = clock;
            this.step = step;
            this.ticks = ticks;
        }
    }
}
