/*
 * Models a boiler as a single contract named "boiler". Each operation turns the given amount of
 * water into the same amount of steam. It also consumes superheated sodium, which comes back as
 * the same quantity of sodium. The coolant amount is derived from the boiler's enthalpy and
 * efficiency and rounded up, and the tick count passes through unchanged.
 */
package mekanism.cloudworks.common.recipe;

import java.util.Collections;
import java.util.Objects;

import mekanism.api.gas.GasStack;
import mekanism.common.MekanismFluids;
import mekanism.common.content.boiler.SynchronizedBoilerData;

import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;

public final class CloudworksBoilerRecipeAdapter extends CloudworksMultiblockRecipeAdapter {

    public CloudworksBoilerRecipeAdapter(final int waterPerOperation, final int ticks) {
        super(Collections.singletonList(new CloudworksContractRecipeAdapter.Contract("boiler",
                batch(waterPerOperation), ticks)));
    }

    private static CloudworksRecipeBatch batch(final int water) {
        if (water < 1) {
            throw new IllegalArgumentException("Invalid boiler throughput");
        }
        // Required coolant is water times heat enthalpy, divided by steam energy efficiency and
        // then by 5. The result is kept in double so an overflow can be caught before the int
        // cast.
        final double required = water * SynchronizedBoilerData.getHeatEnthalpy()
                / SynchronizedBoilerData.getSteamEnergyEfficiency() / 5D;
        // NaN, infinity and any value above Integer.MAX_VALUE are rejected, so the int cast below
        // cannot wrap.
        if (!Double.isFinite(required) || required > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Boiler coolant quantity overflow");
        }
        // Rounds up and keeps at least 1; for example, 2.3 becomes 3 and 0.4 becomes 1.
        final int coolant = Math.max(1, (int) Math.ceil(required));
        return new CloudworksRecipeBatch().unscaledOutputs()
                .fluid(new FluidStack(FluidRegistry.WATER, water))
                .gas(new GasStack(MekanismFluids.SuperheatedSodium, 1), coolant,
                        "heated_coolant_input")
                .output(new FluidStack(Objects.requireNonNull(FluidRegistry.getFluid("steam"),
                        "steam"), water), "steam_output")
                .output(new GasStack(MekanismFluids.Sodium, coolant), "cooled_coolant_output");
    }
}
