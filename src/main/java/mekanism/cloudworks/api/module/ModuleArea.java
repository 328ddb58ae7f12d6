/*
 * Holds an area module's radius, a threshold between 0 and 1, a merge mode and fill and border
 * ARGB colours, and turns the radius into a rectangle through CloudworksAreaGeometry.square.
 */
package mekanism.cloudworks.api.module;

import java.util.Objects;

import mekanism.cloudworks.api.CloudworksAreaGeometry;

/** Immutable visual/sampling description for a generic area module. */
public final class ModuleArea {
    public enum MergeMode { UNION, INDEPENDENT }
    private final int radius;
    private final double threshold;
    private final MergeMode merge;
    private final int fill;
    private final int border;
    public ModuleArea(final int radius, final double threshold, final MergeMode merge,
                      final int fill, final int border) {
        // The radius must not be negative and the threshold must be finite and between 0 and 1
        // inclusive; the colour ints are stored unchecked.
        if (radius < 0 || !Double.isFinite(threshold) || threshold < 0 || threshold > 1) {
            throw new IllegalArgumentException("Invalid module area");
        }
        this.radius = radius;
        this.threshold = threshold;
        this.merge = Objects.requireNonNull(merge);
        this.fill = fill;
        this.border = border;
    }
    public int radius() { return radius; }
    public double threshold() { return threshold; }
    public MergeMode mergeMode() { return merge; }
    public int fillArgb() { return fill; }
    public int borderArgb() { return border; }
    /**
     * A positive formulaRadius replaces the stored radius, and the size passed on is twice the
     * chosen radius: radius 390 with formulaRadius 0 gives 780, placed at x + 66 and at y plus
     * half of timelineDots.
     */
    public CloudworksAreaGeometry.Rect bounds(
            final int workspaceX, final int baseY, final int timelineDots,
            final int formulaRadius) {
        return CloudworksAreaGeometry.square(workspaceX + 66D,
                baseY + timelineDots / 2D,
                (formulaRadius > 0 ? formulaRadius : radius) * 2D);
    }
}
