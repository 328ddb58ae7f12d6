package mekanism.cloudworks.api;

import mekanism.cloudworks.common.data.MachineNodeData;

/**
 * Implemented by machines that produce energy rather than consume it.
 */
public interface CloudworksEnergyGenerator {

	/**
	 * Energy this node produces per tick.
	 *
	 * @param node the node backing the generator
	 * @param operations machine operations for this tick
	 *
	 * @return generated energy for this tick
	 */
	double generationPerTick(MachineNodeData node, int operations);

	/** Energy for this tick in the given context; defaults to the two-argument form. */
	default double generationPerTick(final MachineNodeData node, final int operations,
			final CloudworksGenerationContext context) {
		// Implementors that ignore the context get the same value here as from the two-argument
		// form, so context-free generators need only implement that one.
		return generationPerTick(node, operations);
	}

	/** Whether this node may generate; defaults to the node being active. */
	default boolean enabled(final MachineNodeData node) {
		// Only consulted through this default; a generator overriding it can run independently of
		// the node's active flag.
		return node.active();
	}

	/** Freeze this tick's generation; defaults to a constant plan. */
	default CloudworksGenerationPlan freezeGeneration(final MachineNodeData node, final int operations,
			final CloudworksGenerationContext context) {
		// A zero result shares the single ZERO plan; a negative or non-finite generation throws
		// IllegalArgumentException when the plan is built.
		return CloudworksGenerationPlan.constant(generationPerTick(node, operations, context));
	}
}
