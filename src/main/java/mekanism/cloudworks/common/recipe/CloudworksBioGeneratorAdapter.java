/*
 * Describes a bio generator as two fixed one-tick specs, each producing the configured energy per
 * operation. One consumes one unit of bioethanol fluid. The other consumes one BioFuel item and
 * records 200 units of bioethanol as prepaid fuel. The fluid is looked up by name on every freeze,
 * and a missing fluid throws NullPointerException with the message "bioethanol".
 */
package mekanism.cloudworks.common.recipe;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import mekanism.api.qio.resource.QIOResourceCodecs;
import mekanism.api.qio.resource.QIOResourceDescriptor;
import mekanism.cloudworks.api.machine.CloudworksMachineAdapter;
import mekanism.cloudworks.api.machine.CloudworksMachineRegistration;
import mekanism.cloudworks.api.recipe.CloudworksRecipeSpec;
import mekanism.common.MekanismItems;

import net.minecraft.item.ItemStack;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;

public final class CloudworksBioGeneratorAdapter implements CloudworksMachineAdapter {

    private final double generation;

    public CloudworksBioGeneratorAdapter(final double generation) {
        this.generation = generation;
    }

    @Override
    public List<CloudworksRecipeSpec> freeze(final CloudworksMachineRegistration registration) {
        // The descriptor is built from a stack of quantity 1; the amounts actually consumed come
        // from the input and prepaidFuel arguments.
        final QIOResourceDescriptor ethanol = QIOResourceCodecs
                .fluid(new FluidStack(Objects.requireNonNull(FluidRegistry.getFluid("bioethanol"),
                        "bioethanol"), 1));
        // Arrays.asList returns a fixed-size list, so callers cannot add or remove specs.
        return Arrays.asList(
                CloudworksRecipeSpec.builder("cloudworks:bioethanol").duration(1)
                        .input(ethanol, 1L, "fluid_input")
                        .energyPerOperation(this.generation).build(),
                CloudworksRecipeSpec.builder("cloudworks:biofuel").duration(1)
                        .input(QIOResourceCodecs.item(new ItemStack(MekanismItems.BioFuel)), 1L,
                                "item_input")
                        .energyPerOperation(this.generation)
                        .prepaidFuel(ethanol, 200L).build());
    }
}
