/*
 * Computes node heights for a setup grid and does exact axis-aligned rectangle arithmetic: the
 * share of a machine's bounds covered by source areas, the choice of eligible targets whose
 * coverage passes a threshold, and a union of rectangles split into non-overlapping fill strips
 * and exposed edge segments. Rect validates its coordinates once at construction, so every method
 * that takes one can rely on right >= left and bottom >= top. union drives boundary and merge: it
 * sweeps x-coordinates to build the fill, then asks boundary for the uncovered parts of every
 * side, and merge collapses overlapping intervals in both stages.
 */
package mekanism.cloudworks.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

/** Shared area, setup-interface, and exact axis-aligned set arithmetic. */
public final class CloudworksAreaGeometry {

    public static final int NODE_WIDTH = 132;
    public static final int GRID = 24;
    public static final int NODE_BASE_HEIGHT = 57;
    public static final int PORT_ROW_HEIGHT = 12;

    private CloudworksAreaGeometry() {
    }

    /**
     * At least one port row is always counted, so 0 and 1 ports give the same height; 3 ports give
     * 57 + 3*12 = 93. The exact arithmetic throws ArithmeticException instead of wrapping on huge
     * counts.
     */
    public static int nodeHeight(int portCount) {
        if (portCount < 0) {
            throw new IllegalArgumentException("Negative port count");
        }
        return Math.addExact(NODE_BASE_HEIGHT, Math.multiplyExact(Math.max(1, portCount), PORT_ROW_HEIGHT));
    }

    public static final class Rect {

        public final double left;
        public final double top;
        public final double right;
        public final double bottom;

        public Rect(double left, double top, double right, double bottom) {
            // A NaN or infinite coordinate makes the sum non-finite, so it is rejected; zero-width
            // and zero-height rectangles are allowed.
            if (!Double.isFinite(left + top + right + bottom) || right < left || bottom < top) {
                throw new IllegalArgumentException("Invalid area rectangle");
            }
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }

        public double area() {
            return (right - left) * (bottom - top);
        }
    }

    /**
     * A size of 0 yields a point rectangle with zero area; centre (10,10) with size 4 gives left
     * and top 8, right and bottom 12.
     */
    public static Rect square(double centerX, double centerY, double size) {
        if (!Double.isFinite(size) || size < 0) {
            throw new IllegalArgumentException("Invalid area size");
        }
        return new Rect(centerX - size / 2, centerY - size / 2, centerX + size / 2, centerY + size / 2);
    }

    /**
     * Returns the fraction of the machine's area that lies inside source, with each axis clamped
     * at 0 when they do not overlap; a source square 0..10 and a machine square 5..15 give 5*5/100
     * = 0.25. A zero-area machine gives 0 instead of dividing by zero.
     */
    public static double intersectionRatio(Rect source, Rect machine) {
        double width = Math.max(0, Math.min(source.right, machine.right) - Math.max(source.left, machine.left));
        double height = Math.max(0, Math.min(source.bottom, machine.bottom) - Math.max(source.top, machine.top));
        return machine.area() == 0 ? 0 : width * height / machine.area();
    }

    /**
     * The comparison is strict, so a ratio equal to the threshold does not count, and a zero-area
     * machine never exceeds.
     */
    public static boolean exceeds(Rect source, Rect machine, double threshold) {
        if (!Double.isFinite(threshold) || threshold < 0 || threshold > 1) {
            throw new IllegalArgumentException("Invalid coverage threshold");
        }
        return machine.area() > 0 && intersectionRatio(source, machine) > threshold;
    }

    /**
     * More than half of the machine must be covered; exactly half returns false.
     */
    public static boolean majority(Rect source, Rect machine) {
        return exceeds(source, machine, .5);
    }

    /**
     * Each source is tested alone, not their union, so two sources covering 40% each do not count;
     * an empty collection gives false.
     */
    public static boolean covered(Collection<Rect> sources, Rect machine) {
        for (Rect source : sources) {
            if (majority(source, machine)) {
                return true;
            }
        }
        return false;
    }

    public static final class Target {

        public final UUID id;
        public final Rect bounds;
        public final boolean eligible;

        public Target(UUID id, Rect bounds, boolean eligible) {
            this.id = Objects.requireNonNull(id);
            this.bounds = Objects.requireNonNull(bounds);
            this.eligible = eligible;
        }
    }

    /**
     * The threshold is checked first, so a bad value throws even with no machines. Ineligible
     * machines are skipped untested; the inner loop stops at the first source that passes, and the
     * LinkedHashSet keeps machine order while dropping repeated ids.
     */
    public static Set<UUID> targets(Collection<Rect> sources, Collection<Target> machines, double threshold) {
        if (!Double.isFinite(threshold) || threshold < 0 || threshold > 1) {
            throw new IllegalArgumentException("Invalid coverage threshold");
        }
        Set<UUID> result = new LinkedHashSet<>();
        for (Target machine : machines) {
            if (machine.eligible) {
                for (Rect source : sources) {
                    if (exceeds(source, machine.bounds, threshold)) {
                        result.add(machine.id);
                        break;
                    }
                }
            }
        }
        return Collections.unmodifiableSet(result);
    }

    /**
     * fill holds disjoint rectangles that together equal the input union; edges holds
     * zero-thickness rectangles (left == right or top == bottom) along its outline.
     */
    public static final class Union {

        public final List<Rect> fill;
        public final List<Rect> edges;

        private Union(List<Rect> fill, List<Rect> edges) {
            this.fill = Collections.unmodifiableList(fill);
            this.edges = Collections.unmodifiableList(edges);
        }
    }

    /** Builds a nonoverlapping fill and exposed straight edges for the analytic set union. */
    public static Union union(Collection<Rect> inputs) {
        // Zero-area rectangles and exact coordinate duplicates are dropped before sweeping;
        // identity is the string of the four coordinates, so equal rectangles held by different
        // objects collapse to one.
        List<Rect> values = new ArrayList<>();
        Set<String> identities = new HashSet<>();
        SortedSet<Double> xs = new TreeSet<>();
        for (Rect value : inputs) {
            if (value.area() == 0 || !identities.add(value.left + ":" + value.top + ":" + value.right + ":" + value.bottom)) {
                continue;
            }
            values.add(value);
            xs.add(value.left);
            xs.add(value.right);
        }
        List<Rect> fill = new ArrayList<>();
        List<Rect> edges = new ArrayList<>();
        Map<Double, List<double[]>> horizontal = new TreeMap<>();
        Map<Double, List<double[]>> vertical = new TreeMap<>();
        Double previous = null;
        // Each pair of consecutive distinct x values forms a slab; every rectangle spanning it
        // adds its vertical interval, and the merged intervals become fill. With [0,0,2,2] and
        // [1,1,3,3], xs are 0,1,2,3 and slab 1..2 merges 0..2 and 1..3 into the rect (1,0,2,3).
        for (Double x : xs) {
            if (previous != null) {
                List<double[]> intervals = new ArrayList<>();
                for (Rect value : values) {
                    // Strict comparisons leave out rectangles that only touch the slab; since xs
                    // holds every left and right, any rectangle overlapping a slab spans it fully.
                    if (value.left < x && value.right > previous) {
                        intervals.add(new double[] {value.top, value.bottom});
                    }
                }
                for (double[] interval : merge(intervals)) {
                    fill.add(new Rect(previous, interval[0], x, interval[1]));
                }
            }
            previous = x;
        }
        // Left and right sides go to vertical keyed by x, top and bottom sides to horizontal keyed
        // by y.
        for (Rect value : values) {
            boundary(values, value, false, true, vertical);
            boundary(values, value, false, false, vertical);
            boundary(values, value, true, true, horizontal);
            boundary(values, value, true, false, horizontal);
        }
        // Pieces on one line from different rectangles are merged, so collinear edges that meet
        // end to end become one segment; the TreeMap yields lines in ascending order.
        horizontal.forEach((y, spans) -> merge(spans).forEach(span -> edges.add(new Rect(span[0], y, span[1], y))));
        vertical.forEach((x, spans) -> merge(spans).forEach(span -> edges.add(new Rect(x, span[0], x, span[1]))));
        return new Union(fill, edges);
    }

    /** Adds the parts of one side of a rectangle that no other rectangle covers. */
    private static void boundary(List<Rect> values, Rect value, boolean horizontal, boolean start, Map<Double, List<double[]>> result) {
        // line is the side's fixed coordinate and along..limit its extent.
        double line = horizontal ? start ? value.top : value.bottom : start ? value.left : value.right;
        double along = horizontal ? value.left : value.top;
        double limit = horizontal ? value.right : value.bottom;
        List<double[]> covered = new ArrayList<>();
        for (Rect other : values) {
            if (other == value) {
                continue;
            }
            double otherLine = horizontal ? other.top : other.left;
            double otherLimit = horizontal ? other.bottom : other.right;
            double from = horizontal ? other.left : other.top;
            double to = horizontal ? other.right : other.bottom;
            // A start side (top or left) is hidden only by a rectangle that begins strictly before
            // the line and reaches it; an end side needs one that begins at or before the line and
            // goes strictly past it. Abutting rectangles hide their shared side from both: with
            // x-ranges A 0..1 and B 1..2, A's right side is hidden by B and B's left side by A.
            // Rectangles that miss the side's extent produce empty or reversed spans, which merge
            // discards.
            boolean touches = start ? otherLine < line && otherLimit >= line : otherLine <= line && otherLimit > line;
            if (touches) {
                covered.add(new double[] {Math.max(along, from), Math.min(limit, to)});
            }
        }
        // The merged covered spans are walked in order; each gap before a span is emitted and
        // cursor moves past it, and any rest up to limit is emitted last.
        double cursor = along;
        for (double[] span : merge(covered)) {
            if (span[0] > cursor) {
                result.computeIfAbsent(line, ignored -> new ArrayList<>()).add(new double[] {cursor, span[0]});
            }
            cursor = Math.max(cursor, span[1]);
        }
        if (cursor < limit) {
            result.computeIfAbsent(line, ignored -> new ArrayList<>()).add(new double[] {cursor, limit});
        }
    }

    /**
     * Sorts the given list in place by start, drops empty or reversed spans, and joins spans that
     * overlap or touch; [0,2],[2,3],[5,6] gives [0,3],[5,6]. Spans are cloned so extending a
     * result never alters the caller's arrays.
     */
    private static List<double[]> merge(List<double[]> spans) {
        spans.sort(Comparator.comparingDouble(span -> span[0]));
        List<double[]> result = new ArrayList<>();
        for (double[] span : spans) {
            if (span[1] <= span[0]) {
                continue;
            }
            if (result.isEmpty() || result.get(result.size() - 1)[1] < span[0]) {
                result.add(span.clone());
            } else {
                result.get(result.size() - 1)[1] = Math.max(result.get(result.size() - 1)[1], span[1]);
            }
        }
        return result;
    }
}
