/*
 * Returns 0 for non-machine nodes; for machines, it clamps the stored progress to the duration and
 * divides by it.
 */
package mekanism.cloudworks.client.gui.line;

import mekanism.cloudworks.common.network.data.node.MachineNode;
import mekanism.cloudworks.common.network.data.node.Node;

/** Smooth interpolation over synchronised crafting progress. Between
 * samples, only active running or decaying nodes extrapolate, bounded by
 * their duration. */
public final class CloudworksGuiProgress {

    private CloudworksGuiProgress() {}

    public static double fraction(Node node, long sampleTick, long worldTick, float partialTicks) {
        if (!(node instanceof MachineNode)) return 0;
        MachineNode machine = (MachineNode) node;
        // A zero or negative duration is treated as 1 to avoid dividing by zero.
        int duration = Math.max(1, machine.duration);
        double progress = Math.max(0, Math.min(duration, machine.progress));
        if (sampleTick >= 0 && worldTick >= sampleTick
              && node.active && ("RUNNING".equals(node.state) || "DECAYING".equals(node.state))) {
            double fraction = Float.isFinite(partialTicks) ? Math.max(0, Math.min(1, partialTicks)) : 0;
            double elapsed = Math.min(duration, worldTick - sampleTick + fraction);
            // With duration 100, progress 40, a sample at tick 10, world tick 12 and partialTicks
            // 0.5, elapsed is 2.5 and the result is 0.425; progress 99 with elapsed 5 caps at 100,
            // giving 1.0.
            progress += Math.min(duration - progress, elapsed);
        }
        return progress / duration;
    }
}
