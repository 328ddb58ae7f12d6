/*
 * Declares the hooks a machine node provides outside the recipe adapters: preview, start checks,
 * reservation, ticking, completion, cancellation and restoration, each keyed on a MachineNodeData.
 */
package mekanism.cloudworks.common.recipe;

import mekanism.cloudworks.common.data.MachineNodeData;

public interface SpecialMachineAdapter {
    Object preview(MachineNodeData node);

    boolean canStart(MachineNodeData node);

    /** Batch-aware start check; by default ignores the operation count. */
    default boolean canStart(MachineNodeData node, int operations) {
        return canStart(node);
    }

    boolean reserve(MachineNodeData node);

    void advance(MachineNodeData node, int ticks);

    boolean complete(MachineNodeData node);

    void cancel(MachineNodeData node);

    void restore(MachineNodeData node);
}
