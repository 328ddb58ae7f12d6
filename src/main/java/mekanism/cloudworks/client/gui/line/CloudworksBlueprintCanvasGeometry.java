package mekanism.cloudworks.client.gui.line;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Bounds, interaction gating and group selection helpers for the
 * Cloudworks Blueprint Editor canvas. */
public final class CloudworksBlueprintCanvasGeometry {

    private CloudworksBlueprintCanvasGeometry() {}

    /** Include a node footprint in content-space bounds. Footprints with
     * a non-positive width or height leave bounds unchanged. */
    public static Bounds include(Bounds current, int x, int y, int width, int height) {
        if (width <= 0 || height <= 0) return current;
        // The first real footprint becomes the bounds. include(null, 10, 20, 30, 5) gives left 10,
        // top 20, right 40, bottom 25, and adding (0, 0, 5, 5) then widens it to left 0, top 0.
        if (current == null) return new Bounds(x, y, x + width, y + height);
        return new Bounds(
              Math.min(current.left, x),
              Math.min(current.top, y),
              Math.max(current.right, x + width),
              Math.max(current.bottom, y + height));
    }

    /** Canvas hit testing is disabled while waiting for a blueprint. */
    public static boolean interactive(boolean waitingForBlueprint) {
        return !waitingForBlueprint;
    }

    /** Select every node that belongs to the given group. */
    public static Set<UUID> group(UUID group, Map<UUID, UUID> nodeGroups) {
        Set<UUID> selected = new LinkedHashSet<>();
        // A null group selects nothing, and nodes with a null owner never match. The result keeps
        // the map's iteration order.
        if (group == null) return selected;
        nodeGroups.forEach((node, owner) -> {
            if (group.equals(owner)) selected.add(node);
        });
        return selected;
    }

    /**
     * Right and bottom are exclusive edges. Only include builds these, from footprints with a
     * positive width and height.
     */
    public static final class Bounds {

        public final int left;
        public final int top;
        public final int right;
        public final int bottom;

        private Bounds(int left, int top, int right, int bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }

        public int width() {
            return right - left;
        }

        public int height() {
            return bottom - top;
        }
    }
}
