// Stand-in for Mekanism 1.12.2's mekanism.common.config.GeneralConfig (outside code, served by no registry): only what the mod calls.
package mekanism.common.config;

import mekanism.common.config.options.BooleanOption;
import mekanism.common.config.options.DoubleOption;
import mekanism.common.config.options.IntOption;

/** Mekanism's general settings, with Mekanism's default values. */
public class GeneralConfig extends BaseConfig {
    public final DoubleOption FROM_IC2 = new DoubleOption(this, "JoulesToEU", 10D, "Joules per EU.");
    public final DoubleOption FROM_RF = new DoubleOption(this, "JoulesToRF", 0.4D, "Joules per RF (also Forge Energy and Tesla).");
    public final DoubleOption FROM_H2 = new DoubleOption(this, "HydrogenEnergyDensity", 200D, "Joules per mB of hydrogen.");
    /**
     * Here and below, each comment string only repeats the key, so the .cfg file gives no
     * description for these settings, unlike Mekanism, whose options carry descriptive comments.
     */
    public final IntOption maxUpgradeMultiplier = new IntOption(this, "maxUpgradeMultiplier", 10, "maxUpgradeMultiplier");
    public final DoubleOption maxEnergyPerSteam = new DoubleOption(this, "maxEnergyPerSteam", 10D, "maxEnergyPerSteam");
    public final DoubleOption boilerWaterConductivity = new DoubleOption(this, "boilerWaterConductivity", 0.7D, "boilerWaterConductivity");
    public final IntOption evaporationFluidPerTank = new IntOption(this, "evaporationFluidPerTank", 64000, "evaporationFluidPerTank");
    public final DoubleOption evaporationHeatCapacity = new DoubleOption(this, "evaporationHeatCapacity", 100D, "evaporationHeatCapacity");
    public final DoubleOption evaporationHeatDissipation = new DoubleOption(this, "evaporationHeatDissipation", 0.02D, "evaporationHeatDissipation");
    public final DoubleOption evaporationMaxTemp = new DoubleOption(this, "evaporationMaxTemp", 3000D, "evaporationMaxTemp");
    public final IntOption evaporationOutputTankCapacity = new IntOption(this, "evaporationOutputTankCapacity", 10000, "evaporationOutputTankCapacity");
    public final DoubleOption evaporationSolarMultiplier = new DoubleOption(this, "evaporationSolarMultiplier", 0.2D, "evaporationSolarMultiplier");
    public final DoubleOption evaporationTempMultiplier = new DoubleOption(this, "evaporationTempMultiplier", 0.1D, "evaporationTempMultiplier");
    public final IntOption fuelwoodTickMultiplier = new IntOption(this, "fuelwoodTickMultiplier", 1, "fuelwoodTickMultiplier");
    public final DoubleOption heatPerFuelTick = new DoubleOption(this, "heatPerFuelTick", 4D, "heatPerFuelTick");
    public final BooleanOption pumpWaterSources = new BooleanOption(this, "pumpWaterSources", false, "pumpWaterSources");
    public final DoubleOption resistiveHeaterEfficiency = new DoubleOption(this, "resistiveHeaterEfficiency", 0.6D, "resistiveHeaterEfficiency");
    public final BooleanOption blacklistIC2 = new BooleanOption(this, "blacklistIC2", false, "blacklistIC2");
    public final BooleanOption blacklistRF = new BooleanOption(this, "blacklistRF", false, "blacklistRF");
    public final BooleanOption blacklistTesla = new BooleanOption(this, "blacklistTesla", false, "blacklistTesla");
    public final BooleanOption blacklistForge = new BooleanOption(this, "blacklistForge", false, "blacklistForge");

    @Override
    public String getCategory() {
        return "general";
    }
}
