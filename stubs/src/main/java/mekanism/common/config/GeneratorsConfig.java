// Stand-in for Mekanism 1.12.2's mekanism.common.config.GeneratorsConfig (outside code, served by no registry): only what the mod calls.
package mekanism.common.config;

import mekanism.common.config.options.DoubleOption;
import mekanism.common.config.options.IntOption;

/** Mekanism Generators' settings, with its default values. */
public class GeneratorsConfig extends BaseConfig {
    /**
     * Every comment string here only repeats the key, so the generated .cfg entries have no
     * explanation, unlike Mekanism Generators, whose options are described in the file.
     */
    public final IntOption FusionReactorsDeuteriumTank = new IntOption(this, "FusionReactorsDeuteriumTank", 1000, "FusionReactorsDeuteriumTank");
    public final IntOption FusionReactorsFuelTank = new IntOption(this, "FusionReactorsFuelTank", 1000, "FusionReactorsFuelTank");
    public final IntOption FusionReactorsSteamTank = new IntOption(this, "FusionReactorsSteamTank", 100000, "FusionReactorsSteamTank"); // per injection unit: a hundred times the water tank
    public final IntOption FusionReactorsTritiumTank = new IntOption(this, "FusionReactorsTritiumTank", 1000, "FusionReactorsTritiumTank");
    public final IntOption FusionReactorsWaterTank = new IntOption(this, "FusionReactorsWaterTank", 1000, "FusionReactorsWaterTank");
    public final DoubleOption advancedSolarGeneration = new DoubleOption(this, "advancedSolarGeneration", 300D, "advancedSolarGeneration");
    public final DoubleOption advancedSolarGeneratorStorage = new DoubleOption(this, "advancedSolarGeneratorStorage", 200000D, "advancedSolarGeneratorStorage");
    public final DoubleOption bioGeneration = new DoubleOption(this, "bioGeneration", 350D, "bioGeneration");
    public final DoubleOption bioGeneratorStorage = new DoubleOption(this, "bioGeneratorStorage", 160000D, "bioGeneratorStorage");
    public final IntOption condenserRate = new IntOption(this, "condenserRate", 32000, "condenserRate");
    public final DoubleOption energyPerFissionFuel = new DoubleOption(this, "energyPerFissionFuel", 1000000D, "energyPerFissionFuel");
    public final DoubleOption energyPerFusionFuel = new DoubleOption(this, "energyPerFusionFuel", 5000000D, "energyPerFusionFuel");
    public final DoubleOption fissionCasingHeatCapacity = new DoubleOption(this, "fissionCasingHeatCapacity", 1000D, "fissionCasingHeatCapacity");
    public final DoubleOption fissionSodiumConductivity = new DoubleOption(this, "fissionSodiumConductivity", 0.5D, "fissionSodiumConductivity");
    public final DoubleOption fissionSodiumThermalEnthalpy = new DoubleOption(this, "fissionSodiumThermalEnthalpy", 5D, "fissionSodiumThermalEnthalpy");
    public final DoubleOption fissionSteamEfficiency = new DoubleOption(this, "fissionSteamEfficiency", 0.2D, "fissionSteamEfficiency");
    public final DoubleOption fissionWaterConductivity = new DoubleOption(this, "fissionWaterConductivity", 0.5D, "fissionWaterConductivity");
    public final DoubleOption fusionCasingThermalConductivity = new DoubleOption(this, "fusionCasingThermalConductivity", 0.1D, "fusionCasingThermalConductivity");
    public final DoubleOption fusionThermocoupleEfficiency = new DoubleOption(this, "fusionThermocoupleEfficiency", 0.05D, "fusionThermocoupleEfficiency");
    public final DoubleOption fusionWaterHeatingRatio = new DoubleOption(this, "fusionWaterHeatingRatio", 0.3D, "fusionWaterHeatingRatio");
    public final DoubleOption heatGeneration = new DoubleOption(this, "heatGeneration", 200D, "heatGeneration");
    public final DoubleOption heatGenerationLava = new DoubleOption(this, "heatGenerationLava", 30D, "heatGenerationLava");
    public final DoubleOption heatGenerationNether = new DoubleOption(this, "heatGenerationNether", 100D, "heatGenerationNether");
    public final IntOption heatGenerationFluidRate = new IntOption(this, "heatGenerationFluidRate", 10, "heatGenerationFluidRate");
    public final DoubleOption heatGeneratorStorage = new DoubleOption(this, "heatGeneratorStorage", 160000D, "heatGeneratorStorage");
    public final IntOption heatTankCapacity = new IntOption(this, "heatTankCapacity", 24000, "heatTankCapacity");
    public final IntOption reactorGeneratorInjectionRate = new IntOption(this, "reactorGeneratorInjectionRate", 98, "reactorGeneratorInjectionRate");
    public final DoubleOption reactorGeneratorStorage = new DoubleOption(this, "reactorGeneratorStorage", 1000000000D, "reactorGeneratorStorage");
    public final DoubleOption solarGeneration = new DoubleOption(this, "solarGeneration", 50D, "solarGeneration");
    public final DoubleOption solarGeneratorStorage = new DoubleOption(this, "solarGeneratorStorage", 96000D, "solarGeneratorStorage");
    public final IntOption turbineBladesPerCoil = new IntOption(this, "turbineBladesPerCoil", 4, "turbineBladesPerCoil");
    public final DoubleOption windGenerationMax = new DoubleOption(this, "windGenerationMax", 480D, "windGenerationMax");
    public final IntOption windGenerationMaxY = new IntOption(this, "windGenerationMaxY", 255, "windGenerationMaxY");
    public final DoubleOption windGenerationMin = new DoubleOption(this, "windGenerationMin", 60D, "windGenerationMin");
    public final IntOption windGenerationMinY = new IntOption(this, "windGenerationMinY", 24, "windGenerationMinY");
    public final DoubleOption windGeneratorStorage = new DoubleOption(this, "windGeneratorStorage", 200000D, "windGeneratorStorage");

    @Override
    public String getCategory() {
        return "generators";
    }
}
