/*
 * Hooks that let a concrete machine take part in the cluster scheduler: preview a recipe, test and
 * reserve it for a number of operations, advance and complete it, and cancel or restore it. By
 * default createOperation returns null, and the three-argument canStart ignores the operation
 * count and calls the two-argument form.
 */
package mekanism.cloudworks.api;

import mekanism.cloudworks.common.data.CloudworksOperation;
import mekanism.cloudworks.common.data.MachineNodeData;

/**
 * Integrates concrete machine progress with the cluster scheduler.
 */
public interface CloudworksMachineAdapter {

	/** Optional operation for the given recipe; null by default. */
	default CloudworksOperation createOperation(
			final MachineNodeData node,
			final Object recipe,
			final int operations,
			final int duration
	) {
		return null;
	}

	Object preview(MachineNodeData node);

	boolean canStart(MachineNodeData node, Object recipe);

	default boolean canStart(final MachineNodeData node, final Object recipe, final int operations) {
		return canStart(node, recipe);
	}

	boolean reserve(MachineNodeData node, Object recipe, int operations);

	void advance(MachineNodeData node, Object recipe, int operations);

	boolean complete(MachineNodeData node, Object recipe, int operations);

	void cancel(MachineNodeData node, Object recipe);

	void restore(MachineNodeData node, Object recipe);
}
