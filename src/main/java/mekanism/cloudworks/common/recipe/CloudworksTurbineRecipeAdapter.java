/*
 * Describes one fixed turbine setup as a single "turbine" contract whose batch consumes steam and
 * yields energy, plus condensed water when condensers exist.
 */
package mekanism.cloudworks.common.recipe;

import java.util.Collections;
import java.util.Objects;

import mekanism.common.config.MekanismConfig;

import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;

public final class CloudworksTurbineRecipeAdapter extends CloudworksMultiblockRecipeAdapter {
    public CloudworksTurbineRecipeAdapter(int steam, int blades, int coils, int condensers) {
        super(Collections.singletonList(new CloudworksContractRecipeAdapter.Contract("turbine", batch(steam, blades, coils, condensers), 1)));
    }

    private static CloudworksRecipeBatch batch(int steam, int blades, int coils, int condensers) {
        // Blades must be 1 to 28, matching the divisor of 28 used for energy below.
        if (steam < 1 || blades < 1 || blades > 28 || coils < 1 || condensers < 0) {
            throw new IllegalArgumentException("Invalid turbine geometry or throughput");
        }
        // Blades beyond what the coils support add nothing, for example 20 blades, 2 coils and 4
        // blades per coil give 8. The long cast keeps the product from overflowing int.
        long supportedBlades = Math.min(blades, (long) coils * MekanismConfig.current().generators.turbineBladesPerCoil.val());
        // With 8 supported blades, each unit of steam yields 8/28 of maxEnergyPerSteam.
        double energy = steam * (MekanismConfig.current().general.maxEnergyPerSteam.val() / 28D) * supportedBlades;
        CloudworksRecipeBatch batch = new CloudworksRecipeBatch().fluid(new FluidStack(Objects.requireNonNull(FluidRegistry.getFluid("steam"), "steam"), steam))
              .energy(energy);
        // Water is capped at the steam consumed, and with zero condensers it is zero, so no water
        // output is added.
        int water = (int) Math.min(steam, (long) condensers * MekanismConfig.current().generators.condenserRate.val());
        if (water > 0) {
            batch.output(new FluidStack(FluidRegistry.WATER, water), "water_output");
        }
        return batch;
    }
}
