/*
 * Turns current configuration values and fixed constants into thermal plans, with one public
 * factory per machine kind. Each factory reads the configuration afresh when called, clamps or
 * combines a few values, and passes all seventeen settings by position to the private plan helper.
 * That helper constructs a new plan each time.
 */
package mekanism.cloudworks.common.integration;

import mekanism.cloudworks.api.CloudworksThermalPlan;
import mekanism.common.config.MekanismConfig;
import mekanism.common.content.boiler.SynchronizedBoilerData;
import mekanism.generators.common.FusionReactor;

/**
 * Builds the thermal plans of the supported heat machines from the current configuration.
 */
public final class CloudworksThermalContracts {

    /**
     * Only static factories are exposed, so the class is never instantiated.
     */
    private CloudworksThermalContracts() {
    }

    public static CloudworksThermalPlan resistive() {
        // Efficiency is clamped to 0..1, so a configured 1.4 becomes 1 and -0.2 becomes 0.
        return plan(CloudworksThermalPlan.Kind.RESISTIVE, 100, 5, 10, 0D,
              Math.max(0D, Math.min(1D, MekanismConfig.current().general.resistiveHeaterEfficiency.val())),
              0D, 0D, 0D, 0D, 0D, 0D, 0D, 3_000D, 1D, 1, false);
    }

    public static CloudworksThermalPlan fuelwood() {
        // The quota is the tick multiplier raised to at least 1, so a configured 0 or negative
        // value yields 1.
        return plan(CloudworksThermalPlan.Kind.FUELWOOD, 100, 5, 10,
              MekanismConfig.current().general.heatPerFuelTick.val(), 0D, 0D, 0D, 0D, 0D, 0D, 0D, 0D, 3_000D, 1D,
              Math.max(1, MekanismConfig.current().general.fuelwoodTickMultiplier.val()), false);
    }

    public static CloudworksThermalPlan heatGenerator() {
        // The rate is base generation plus six times the lava value plus the nether value: 200, 30
        // and 100 give 480. The lava and nether values also go to withEnvironment, with 0 as the
        // third argument.
        return plan(CloudworksThermalPlan.Kind.HEAT_GENERATOR, 10, 5, 100,
              MekanismConfig.current().generators.heatGeneration.val(), 0.5D, 300D, 0D, 0D, 0D, 0D,
              MekanismConfig.current().generators.heatGeneration.val()
                    + 6D * MekanismConfig.current().generators.heatGenerationLava.val()
                    + MekanismConfig.current().generators.heatGenerationNether.val(), 0D, 1_000_000_000_000D, 1D, 1, false)
              .withEnvironment(MekanismConfig.current().generators.heatGenerationLava.val(),
                    MekanismConfig.current().generators.heatGenerationNether.val(), 0);
    }

    public static CloudworksThermalPlan fusion(final int injection, final boolean cooled) {
        // Conduction is the inverse of casing conductivity, with conductivity floored at 0.001 and
        // the result floored at 1. So 0.5 gives 2, 0 gives 1000, and 2 gives 0.5, which is raised
        // to 1.
        return plan(CloudworksThermalPlan.Kind.FUSION, Math.max(1D, FusionReactor.caseHeatCapacity),
              Math.max(1D, 1D / Math.max(0.001D, MekanismConfig.current().generators.fusionCasingThermalConductivity.val())), 100_000D,
              MekanismConfig.current().generators.energyPerFusionFuel.val(), MekanismConfig.current().generators.fusionThermocoupleEfficiency.val(),
              FusionReactor.burnTemperature, FusionReactor.plasmaCaseConductivity,
              SynchronizedBoilerData.getHeatEnthalpy() / SynchronizedBoilerData.getSteamEnergyEfficiency(), 0D, 0D,
              MekanismConfig.current().generators.fusionWaterHeatingRatio.val(), 0D, 1_000_000_000_000D,
              Math.max(1D, FusionReactor.plasmaHeatCapacity), injection, cooled);
    }

    public static CloudworksThermalPlan fission(final boolean sodium, final int ticks) {
        // The sodium flag selects both the process heat and the rate. Sodium uses its enthalpy and
        // conductivity, while water uses maximum energy per steam divided by steam efficiency,
        // plus the water conductivity.
        return plan(CloudworksThermalPlan.Kind.FISSION, MekanismConfig.current().generators.fissionCasingHeatCapacity.val(),
              10D, 10_000D, MekanismConfig.current().generators.energyPerFissionFuel.val(), 0D, 373.15D, 0D,
              sodium ? MekanismConfig.current().generators.fissionSodiumThermalEnthalpy.val()
                    : MekanismConfig.current().general.maxEnergyPerSteam.val() / MekanismConfig.current().generators.fissionSteamEfficiency.val(),
              0D, 0D, sodium ? MekanismConfig.current().generators.fissionSodiumConductivity.val()
                    : MekanismConfig.current().generators.fissionWaterConductivity.val(), 0D, 1_000_000_000_000D, 1D, ticks, sodium);
    }

    public static CloudworksThermalPlan boiler(final int water, final int ticks) {
        // A period below one tick is rejected before any plan is built.
        if (ticks < 1) {
            throw new IllegalArgumentException("Invalid boiler period");
        }
        // The water amount becomes the quota, and process heat is the same
        // enthalpy-over-efficiency quantity the fusion plan uses.
        return plan(CloudworksThermalPlan.Kind.BOILER, 50D, 1D, 100_000D, 0D, 0D,
              SynchronizedBoilerData.BASE_BOIL_TEMP, SynchronizedBoilerData.getSuperheatingTransfer(),
              SynchronizedBoilerData.getHeatEnthalpy() / SynchronizedBoilerData.getSteamEnergyEfficiency(), 5D, 0.4D,
              MekanismConfig.current().general.boilerWaterConductivity.val(), 0D, 1_000_000_000_000D, 1D, water, false);
    }

    public static CloudworksThermalPlan evaporation() {
        return plan(CloudworksThermalPlan.Kind.EVAPORATION, MekanismConfig.current().general.evaporationHeatCapacity.val(), 1D, 100_000D,
              0D, 0D, 300D, MekanismConfig.current().general.evaporationHeatDissipation.val(), 0D, 0D, 0D,
              MekanismConfig.current().general.evaporationTempMultiplier.val(),
              MekanismConfig.current().general.evaporationSolarMultiplier.val(),
              MekanismConfig.current().general.evaporationMaxTemp.val(), 1D, 1, false);
    }

    private static CloudworksThermalPlan plan(final CloudworksThermalPlan.Kind kind, final double capacity,
          final double conduction, final double insulation, final double heat, final double efficiency,
          final double threshold, final double transfer, final double processHeat, final double coolantHeat,
          final double coolantEfficiency, final double rate, final double solar, final double maximum,
          final double plasmaCapacity, final int quota, final boolean cooled) {
        // Arguments are forwarded strictly by position, and most are doubles, so swapping two of
        // them still compiles but silently changes the plan.
        return new CloudworksThermalPlan(kind, capacity, conduction, insulation, heat, efficiency, threshold, transfer,
              processHeat, coolantHeat, coolantEfficiency, rate, solar, maximum, plasmaCapacity, quota, cooled);
    }
}
