/*
 * Builds a single-contract multiblock adapter for a fission reactor cooled by sodium or by water.
 * In its batch, one unit of fissile fuel yields one unit of waste plus a coolant amount derived
 * from the current configuration when the adapter is constructed.
 */
package mekanism.cloudworks.common.recipe;

import java.util.Collections;
import java.util.Objects;

import mekanism.api.gas.GasStack;
import mekanism.common.MekanismFluids;
import mekanism.common.config.MekanismConfig;

import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;

public final class CloudworksFissionReactorRecipeAdapter extends CloudworksMultiblockRecipeAdapter {

    public CloudworksFissionReactorRecipeAdapter(boolean sodium, int ticks) {
        super(Collections.singletonList(new CloudworksContractRecipeAdapter.Contract(
              sodium ? "fission_sodium" : "fission_water", batch(sodium), ticks)));
    }

    /**
     * Sodium yield is fission heat divided by sodium enthalpy. Water yield is heat times steam
     * efficiency divided by energy per steam, for example 1000 × 0.5 / 10 = 50 water in and 50
     * steam out.
     */
    private static CloudworksRecipeBatch batch(boolean sodium) {
        double heat = MekanismConfig.current().generators.energyPerFissionFuel.val();
        double amount = sodium
              ? heat / MekanismConfig.current().generators.fissionSodiumThermalEnthalpy.val()
              : heat * MekanismConfig.current().generators.fissionSteamEfficiency.val()
                    / MekanismConfig.current().general.maxEnergyPerSteam.val();
        // NaN and infinity, as a zero divisor gives, and yields outside 1 to Integer.MAX_VALUE are
        // refused, so the floor below fits an int and is at least one.
        if (!Double.isFinite(amount) || amount < 1d || amount > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Invalid fission coolant yield");
        }
        int coolant = (int) Math.floor(amount);
        CloudworksRecipeBatch batch = new CloudworksRecipeBatch().unscaledOutputs()
              .gas(new GasStack(MekanismFluids.FissileFuel, 1), 1L, "fuel_input")
              .output(new GasStack(MekanismFluids.NuclearWaste, 1), "waste_output");
        if (sodium) {
            return batch.gas(new GasStack(MekanismFluids.Sodium, 1), coolant,
                          "coolant_input")
                  .output(new GasStack(MekanismFluids.SuperheatedSodium, coolant),
                        "heated_coolant_output");
        }
        // Steam is looked up by name; requireNonNull throws with the message "steam" when no such
        // fluid is registered.
        return batch.fluid(new FluidStack(FluidRegistry.WATER, coolant))
              .output(new FluidStack(Objects.requireNonNull(FluidRegistry.getFluid("steam"), "steam"), coolant),
                    "steam_output");
    }
}
