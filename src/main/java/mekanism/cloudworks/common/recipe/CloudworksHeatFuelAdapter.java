/*
 * Gives a heat fuel machine with no recipes a lifecycle that can never begin. Starting is always
 * refused, and the other hooks return success, null or nothing. Its frozen view is built from an
 * empty recipe list.
 */
package mekanism.cloudworks.common.recipe;

import java.util.Collections;
import java.util.Optional;

import mekanism.cloudworks.common.data.MachineNodeData;

/** Heat fuel adapter without recipes; it never starts and its frozen view is empty. */
public final class CloudworksHeatFuelAdapter implements SpecialMachineAdapter,
      CloudworksAsyncRecipeAdmission.FreezableView {

    @Override
    public Optional<CloudworksFrozenRecipeView> captureFrozenView() {
        // Whatever capture gives back for the empty list is returned as it is.
        return CloudworksFrozenRecipeView.capture(Collections::emptyList);
    }

    @Override public Object preview(final MachineNodeData node) { return null; }
    @Override public boolean canStart(final MachineNodeData node) { return false; }
    @Override public boolean reserve(final MachineNodeData node) { return true; }
    @Override public void advance(final MachineNodeData node, final int operations) { }
    @Override public boolean complete(final MachineNodeData node) { return true; }
    @Override public void cancel(final MachineNodeData node) { }
    @Override public void restore(final MachineNodeData node) { }
}
