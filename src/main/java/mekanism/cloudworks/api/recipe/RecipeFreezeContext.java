/*
 * Bundles a machine registration with an unmodifiable snapshot of its base recipes and a frozen
 * port layout, all fixed at construction.
 */
package mekanism.cloudworks.api.recipe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import mekanism.cloudworks.api.machine.CloudworksMachineRegistration;
import mekanism.cloudworks.api.machine.MachineSlotLayout;

/** A machine registration with its frozen base recipes and ports. */
public final class RecipeFreezeContext {

    private final CloudworksMachineRegistration machine;
    private final List<CloudworksRecipeSpec> baseRecipes;
    private final MachineSlotLayout basePorts;

    public RecipeFreezeContext(
          CloudworksMachineRegistration machine,
          List<CloudworksRecipeSpec> recipes,
          MachineSlotLayout ports
    ) {
        this.machine = Objects.requireNonNull(machine);
        // The recipes are copied into an unmodifiable list, so later edits to the caller's list
        // are not seen; a null list throws NullPointerException.
        this.baseRecipes = Collections.unmodifiableList(new ArrayList<>(recipes));
        // Null ports become an empty layout passed through frozenCopy, so the stored layout is
        // never null.
        this.basePorts = ports == null ? new MachineSlotLayout().frozenCopy() : ports.frozenCopy();
    }

    public CloudworksMachineRegistration machine() { return machine; }
    public List<CloudworksRecipeSpec> baseRecipes() { return baseRecipes; }
    /**
     * Calls frozenCopy on every request instead of returning the stored field.
     */
    public MachineSlotLayout basePorts() { return basePorts.frozenCopy(); }
}
