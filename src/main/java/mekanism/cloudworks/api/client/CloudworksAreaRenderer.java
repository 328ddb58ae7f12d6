/*
 * Turns area rectangles into render-ready overlays and draws them with immediate-mode OpenGL on
 * the client. compile merges all areas into one union and one target set, while compileIndependent
 * builds a separate overlay per area; both leave geometry and target selection to
 * CloudworksAreaGeometry. draw then fills the union's fill rectangles and, for a positive border
 * width, its edge rectangles, inside a pushed attribute block so GL state is restored afterward.
 */
package mekanism.cloudworks.api.client;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import mekanism.cloudworks.api.CloudworksAreaGeometry;

import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;

/** Compiler/batcher for independent or overlapping area-display regions. */
@SideOnly(Side.CLIENT)
public final class CloudworksAreaRenderer {

    private CloudworksAreaRenderer() {}

    /**
     * Passes all areas together to union and targets, yielding a single overlay for the whole set.
     */
    public static Overlay compile(Collection<CloudworksAreaGeometry.Rect> areas, Collection<CloudworksAreaGeometry.Target> candidates,
          double threshold) {
        Objects.requireNonNull(areas, "areas");
        Objects.requireNonNull(candidates, "candidates");
        return new Overlay(CloudworksAreaGeometry.union(areas), CloudworksAreaGeometry.targets(areas, candidates, threshold));
    }

    /** Builds one independent overlay per area. */
    public static List<Overlay> compileIndependent(Collection<CloudworksAreaGeometry.Rect> areas,
          Collection<CloudworksAreaGeometry.Target> candidates, double threshold) {
        Objects.requireNonNull(areas, "areas");
        Objects.requireNonNull(candidates, "candidates");
        List<Overlay> result = new ArrayList<>();
        for (CloudworksAreaGeometry.Rect area : areas) {
            // Each area is wrapped in a singleton list so union and targets see it alone;
            // overlapping areas therefore give overlapping overlays, listed in the areas'
            // iteration order.
            result.add(new Overlay(CloudworksAreaGeometry.union(Collections.singletonList(area)),
                  CloudworksAreaGeometry.targets(Collections.singletonList(area), candidates, threshold)));
        }
        return Collections.unmodifiableList(result);
    }

    /** Immutable render-only result. */
    public static final class Overlay {

        private final CloudworksAreaGeometry.Union union;
        private final Set<UUID> targets;

        /**
         * Targets are copied into a LinkedHashSet, keeping the source set's iteration order and
         * detaching the overlay from it; the union is stored as given.
         */
        private Overlay(CloudworksAreaGeometry.Union union, Set<UUID> targets) {
            this.union = union;
            this.targets = Collections.unmodifiableSet(new LinkedHashSet<>(targets));
        }

        public CloudworksAreaGeometry.Union union() {
            return union;
        }

        public Set<UUID> targets() {
            return targets;
        }
    }

    public static void draw(Overlay overlay, int fillArgb, int borderArgb, double borderWidth) {
        Objects.requireNonNull(overlay, "overlay");
        draw(overlay.union(), fillArgb, borderArgb, borderWidth);
    }

    public static void draw(CloudworksAreaGeometry.Union union, int fillArgb, int borderArgb, double borderWidth) {
        // NaN, infinite or negative widths are rejected before any GL state changes; zero is
        // allowed and only skips the border pass.
        if (!Double.isFinite(borderWidth) || borderWidth < 0) {
            throw new IllegalArgumentException("Invalid area border width");
        }
        // Saves colour-buffer, enable, depth and current state so the disables, depth mask and
        // blend setup below are undone by the pop in finally, even if batching throws.
        GL11.glPushAttrib(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_ENABLE_BIT | GL11.GL_DEPTH_BUFFER_BIT | GL11.GL_CURRENT_BIT);
        try {
            GL11.glDisable(GL11.GL_TEXTURE_2D);
            GL11.glDisable(GL11.GL_DEPTH_TEST);
            GL11.glDepthMask(false);
            GL11.glEnable(GL11.GL_BLEND);
            // Colour uses ordinary alpha blending, while destination alpha is replaced by the
            // source alpha.
            GL14.glBlendFuncSeparate(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ZERO);
            // Fill goes first with zero edge width, so borders drawn afterwards sit on top of it.
            batch(union.fill, fillArgb, 0);
            if (borderWidth > 0) {
                batch(union.edges, borderArgb, borderWidth);
            }
        } finally {
            GL11.glPopAttrib();
        }
    }

    private static void batch(List<CloudworksAreaGeometry.Rect> rectangles, int argb, double edgeWidth) {
        // Nothing is drawn for an empty list or a fully transparent colour; argb >>> 24 is the
        // alpha byte, so 0x00FF0000 gives 0.
        if (rectangles.isEmpty() || (argb >>> 24) == 0) {
            return;
        }
        Tessellator tessellator = Tessellator.func_178181_a();
        BufferBuilder buffer = tessellator.func_178180_c();
        buffer.func_181668_a(GL11.GL_QUADS, DefaultVertexFormats.field_181706_f);
        for (CloudworksAreaGeometry.Rect rectangle : rectangles) {
            double left = rectangle.left;
            double right = rectangle.right;
            double top = rectangle.top;
            double bottom = rectangle.bottom;
            // Zero-width or zero-height rectangles are lines and are widened by half the edge
            // width on each side. Example: a vertical edge at x 10 with width 2 becomes left 9,
            // right 11.
            if (left == right) {
                left -= edgeWidth / 2.0;
                right += edgeWidth / 2.0;
            }
            if (top == bottom) {
                top -= edgeWidth / 2.0;
                bottom += edgeWidth / 2.0;
            }
            // Corners go bottom-left, bottom-right, top-right, top-left, giving one quad per
            // rectangle.
            vertex(buffer, left, bottom, argb);
            vertex(buffer, right, bottom, argb);
            vertex(buffer, right, top, argb);
            vertex(buffer, left, top, argb);
        }
        tessellator.func_78381_a();
    }

    private static void vertex(BufferBuilder buffer, double x, double y, int argb) {
        // Unpacks ARGB into red, green, blue and alpha bytes at z 0; for example 0x80FF0000 gives
        // r 255, g 0, b 0, a 128.
        buffer.func_181662_b(x, y, 0.0).func_181669_b((argb >>> 16) & 0xFF, (argb >>> 8) & 0xFF, argb & 0xFF, argb >>> 24).func_181675_d();
    }
}
