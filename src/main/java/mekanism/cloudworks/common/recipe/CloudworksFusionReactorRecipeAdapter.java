/*
 * Turns a fusion reactor running at one exact even injection rate into a fixed list of contracts
 * for the base multiblock adapter. Fuel mode 0 burns premixed fusion fuel and mode 1 burns
 * deuterium and tritium in halves. The heat per operation is split between the casing and the
 * coolant by config conductivities: the casing share becomes energy through thermocouple
 * efficiency, and in cooled mode the coolant share becomes a fluid amount applied to every fusion
 * cooling recipe.
 */
package mekanism.cloudworks.common.recipe;

import java.util.ArrayList;
import java.util.List;

import mekanism.api.gas.GasStack;
import mekanism.cloudworks.api.machine.CloudworksThermalPlan;
import mekanism.cloudworks.common.integration.CloudworksGeneratorsIntegration;
import mekanism.common.MekanismFluids;
import mekanism.common.config.MekanismConfig;
import mekanism.common.content.boiler.SynchronizedBoilerData;
import mekanism.common.recipe.RecipeHandler;
import mekanism.common.recipe.inputs.FluidInput;
import mekanism.common.recipe.machines.FusionCoolingRecipe;
import mekanism.common.recipe.outputs.FluidOutput;

import net.minecraftforge.fluids.FluidStack;

/** Mek Fusion production contracts for one exact injection rate. */
public final class CloudworksFusionReactorRecipeAdapter extends
      CloudworksMultiblockRecipeAdapter {

    private final CloudworksThermalPlan thermal;

    public CloudworksFusionReactorRecipeAdapter(int injection, boolean cooled) {
        super(contracts(injection, cooled));
        // The thermal plan comes from the generators integration after super has indexed the
        // contracts.
        thermal = CloudworksGeneratorsIntegration.fusionPlan(injection, cooled);
    }

    @Override
    public CloudworksThermalPlan thermalPlan() {
        return thermal;
    }

    private static List<CloudworksContractRecipeAdapter.Contract> contracts(int injection,
          boolean cooled) {
        // Rejects injection that is below 2, odd, or above the raw configured rate.
        if (injection < 2 || injection % 2 != 0
              || injection > MekanismConfig.current().generators.reactorGeneratorInjectionRate
              .val()) {
            throw new IllegalArgumentException(
                  "Fusion injection must be even and within Mek's configured limit");
        }
        double heat = injection
              * MekanismConfig.current().generators.energyPerFusionFuel.val();
        double air = MekanismConfig.current().generators.fusionCasingThermalConductivity.val();
        double water = cooled
              ? MekanismConfig.current().generators.fusionWaterHeatingRatio.val() : 0D;
        // When dry, water is 0 and the share is 0 for any nonzero air. For example, water 1 and
        // air 0.25 give a share of 0.8, so energy gets 0.2 of the heat times efficiency.
        double coolantShare = water / (water + air);
        double energy = heat * (1D - coolantShare)
              * MekanismConfig.current().generators.fusionThermocoupleEfficiency.val();
        List<CloudworksContractRecipeAdapter.Contract> result = new ArrayList<>();
        // A dry reactor adds just "fusion_0" and "fusion_1", one per fuel mode.
        for (int mode = 0; mode < 2; mode++) {
            if (!cooled) {
                result.add(new CloudworksContractRecipeAdapter.Contract("fusion_" + mode,
                      fuel(mode, injection).energy(energy), 1));
                continue;
            }
            // The coolant heat is converted to steam at boiler efficiency and enthalpy; the
            // quantity must be finite and between 1 and Integer.MAX_VALUE before the cast
            // truncates it.
            double quantity = heat * coolantShare * SynchronizedBoilerData.getSteamEnergyEfficiency()
                  / SynchronizedBoilerData.getHeatEnthalpy();
            if (!Double.isFinite(quantity) || quantity < 1 || quantity > Integer.MAX_VALUE) {
                throw new IllegalArgumentException("Invalid fusion coolant yield");
            }
            int fluidAmount = (int) quantity;
            int index = 0;
            // Each cooling recipe becomes "fusion_<mode>_<index>". Its input is set to fluidAmount
            // and its output is multiplied by the recipe's own output amount, so 500 with a
            // per-unit output of 2 gives 1000, and multiplyExact throws on overflow.
            for (Object value : RecipeHandler.Recipe.FUSION_COOLING.get().values()) {
                FusionCoolingRecipe recipe = (FusionCoolingRecipe) value;
                FluidStack input = recipe.getInput().ingredient.copy();
                FluidStack output = recipe.getOutput().output.copy();
                input.amount = fluidAmount;
                output.amount = Math.multiplyExact(fluidAmount, output.amount);
                result.add(new CloudworksContractRecipeAdapter.Contract("fusion_" + mode + "_"
                      + index++, fuel(mode, injection).fluid(input)
                      .output(output, "fluid_output").energy(energy), 1));
            }
            // With no cooling recipes, mode 0 leaves the list empty, which fails here.
            if (result.isEmpty()) {
                throw new IllegalArgumentException("Fusion cooling recipes are unavailable");
            }
        }
        return result;
    }

    private static CloudworksRecipeBatch fuel(int mode, int injection) {
        // Mode 0 takes injection units of fuel; mode 1 takes half of each, so injection 10 needs 5
        // deuterium and 5 tritium.
        if (mode == 0) {
            return new CloudworksRecipeBatch().gas(new GasStack(MekanismFluids.FusionFuel, 1),
                  injection, "fuel_input");
        }
        return new CloudworksRecipeBatch()
              .gas(new GasStack(MekanismFluids.Deuterium, 1), injection / 2,
                    "deuterium_input")
              .gas(new GasStack(MekanismFluids.Tritium, 1), injection / 2, "tritium_input");
    }
}
