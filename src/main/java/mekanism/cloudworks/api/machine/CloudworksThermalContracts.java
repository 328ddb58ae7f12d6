/*
 * Builds the thermal plan for each supported machine kind by reading the current Mekanism config
 * and boiler constants at call time, so each call reflects the live config values. Every factory
 * funnels through plan(), which only forwards its sixteen positional arguments to the
 * CloudworksThermalPlan constructor, so argument order decides which value lands in which field.
 */
package mekanism.cloudworks.api.machine;

import mekanism.common.config.MekanismConfig;
import mekanism.common.content.boiler.SynchronizedBoilerData;

/** Thermal plans built from Mekanism config values. */
public final class CloudworksThermalContracts {
    private CloudworksThermalContracts() {}

    /**
     * The configured efficiency is clamped into the range 0 to 1, so a config of 1.5 is stored as
     * 1.0 and -0.2 as 0.
     */
    public static CloudworksThermalPlan resistive() {
        return plan(CloudworksThermalPlan.Kind.RESISTIVE, 100, 5, 10, 0, Math.min(1.0D, Math.max(0.0D,
              MekanismConfig.current().general.resistiveHeaterEfficiency.val())), 0, 0, 0, 0, 0, 0, 0,
              3000, 1, 1, false);
    }

    /**
     * The tick multiplier is passed as the quota and floored at 1, so a config of 0 yields 1.
     */
    public static CloudworksThermalPlan fuelwood() {
        return plan(CloudworksThermalPlan.Kind.FUELWOOD, 100, 5, 10,
                MekanismConfig.current().general.heatPerFuelTick.val(), 0, 0, 0, 0, 0, 0, 0, 0,
                3000, 1,
                Math.max(1, MekanismConfig.current().general.fuelwoodTickMultiplier.val()), false);
    }

    /**
     * The process rate, which caps the output, is base heat plus seven lava contributions plus the
     * nether bonus. For example 200 + 7*30 + 100 = 510.
     */
    public static CloudworksThermalPlan heatGenerator() {
        // The lava and nether values are also handed to withEnvironment on their own, apart from
        // the rate sum, with 0 as the third argument.
        return plan(CloudworksThermalPlan.Kind.HEAT_GENERATOR, 10, 5, 100,
                MekanismConfig.current().generators.heatGeneration.val(), 0.5D, 300, 0, 0, 0, 0,
                MekanismConfig.current().generators.heatGeneration.val()
                        + 7 * MekanismConfig.current().generators.heatGenerationLava.val()
                        + MekanismConfig.current().generators.heatGenerationNether.val(), 0,
                1E12, 1, 1, false)
              .withEnvironment(MekanismConfig.current().generators.heatGenerationLava.val(),
                    MekanismConfig.current().generators.heatGenerationNether.val(), 0);
    }

    /**
     * The sodium flag picks the sodium enthalpy and conductivity over the water ones and is also
     * passed on as the cooled flag; ticks becomes the quota.
     */
    public static CloudworksThermalPlan fission(boolean sodium, int ticks) {
        // On the water path the coolant heat is the maximum energy per steam divided by the steam
        // efficiency, for example 10 / 0.5 = 20.
        return plan(CloudworksThermalPlan.Kind.FISSION,
              MekanismConfig.current().generators.fissionCasingHeatCapacity.val(), 10, 10_000,
                MekanismConfig.current().generators.energyPerFissionFuel.val(), 0, 373.15D, 0,
                sodium ? MekanismConfig.current().generators.fissionSodiumThermalEnthalpy.val()
                      : MekanismConfig.current().general.maxEnergyPerSteam.val()
                      / MekanismConfig.current().generators.fissionSteamEfficiency.val(), 0, 0,
              sodium ? MekanismConfig.current().generators.fissionSodiumConductivity.val()
                    : MekanismConfig.current().generators.fissionWaterConductivity.val(), 0,
              1E12, 1, ticks, sodium);
    }

    public static CloudworksThermalPlan boiler(int water, int ticks) {
        // A period below 1 is refused before the plan is built; the water amount is passed as the
        // quota.
        if (ticks < 1) throw new IllegalArgumentException("Invalid boiler period");
        return plan(CloudworksThermalPlan.Kind.BOILER, 50, 1, 100_000, 0, 0,
                SynchronizedBoilerData.BASE_BOIL_TEMP, SynchronizedBoilerData.getSuperheatingTransfer(),
                SynchronizedBoilerData.getHeatEnthalpy() / SynchronizedBoilerData.getSteamEnergyEfficiency(),
              5, 0.4D, MekanismConfig.current().general.boilerWaterConductivity.val(), 0,
              1E12, 1, water, false);
    }

    /**
     * The maximum temperature from the evaporation config becomes the plan's maximum, where the
     * other plans use fixed ceilings of 3000 or 1E12.
     */
    public static CloudworksThermalPlan evaporation() {
        return plan(CloudworksThermalPlan.Kind.EVAPORATION,
                MekanismConfig.current().general.evaporationHeatCapacity.val(), 1, 100_000, 0, 0,
                300, MekanismConfig.current().general.evaporationHeatDissipation.val(), 0, 0, 0,
                MekanismConfig.current().general.evaporationTempMultiplier.val(),
                MekanismConfig.current().general.evaporationSolarMultiplier.val(),
              MekanismConfig.current().general.evaporationMaxTemp.val(), 1, 1, false);
    }

    private static CloudworksThermalPlan plan(CloudworksThermalPlan.Kind kind, double capacity, double conduction,
          double insulation, double heat, double efficiency, double threshold, double transfer,
          double processHeat, double coolantHeat, double coolantEfficiency, double rate, double solar,
          double maximum, double plasmaCapacity, int quota, boolean cooled) {
        return new CloudworksThermalPlan(kind, capacity, conduction, insulation, heat, efficiency,
              threshold, transfer, processHeat, coolantHeat, coolantEfficiency, rate, solar, maximum,
              plasmaCapacity, quota, cooled);
    }
}
