// Stand-in for Mekanism 1.12.2's mekanism.common.config.MultiblockMachineConfig (outside code, served by no registry): only what the mod calls.
package mekanism.common.config;

import mekanism.common.config.options.DoubleOption;
import mekanism.common.config.options.IntOption;

/** Mekanism Multiblock Machine's settings. */
public class MultiblockMachineConfig extends BaseConfig {
    public final IntOption LargeChemicalInfuserProcesses = new IntOption(this, "LargeChemicalInfuserProcesses", 32, "LargeChemicalInfuserProcesses");
    public final IntOption LargeChemicalWasherProcesses = new IntOption(this, "LargeChemicalWasherProcesses", 32, "LargeChemicalWasherProcesses");
    public final IntOption LargeElectrolyticSeparatorProcesses = new IntOption(this, "LargeElectrolyticSeparatorProcesses", 32, "LargeElectrolyticSeparatorProcesses");
    public final IntOption LargeGasGeneratorProcesses = new IntOption(this, "LargeGasGeneratorProcesses", 32, "LargeGasGeneratorProcesses");
    public final IntOption LargeSolarNeutronProcesses = new IntOption(this, "LargeSolarNeutronProcesses", 32, "LargeSolarNeutronProcesses");
    public final DoubleOption LargeWindGenerationMax = new DoubleOption(this, "LargeWindGenerationMax", 4800D, "LargeWindGenerationMax");
    public final IntOption LargeWindGenerationMaxY = new IntOption(this, "LargeWindGenerationMaxY", 255, "LargeWindGenerationMaxY");
    public final DoubleOption LargeWindGenerationMin = new DoubleOption(this, "LargeWindGenerationMin", 600D, "LargeWindGenerationMin");
    public final IntOption LargeWindGenerationMinY = new IntOption(this, "LargeWindGenerationMinY", 24, "LargeWindGenerationMinY");
    public final IntOption LargeWindGeneratorProcesses = new IntOption(this, "LargeWindGeneratorProcesses", 32, "LargeWindGeneratorProcesses");
    public final DoubleOption heatGenerationNether = new DoubleOption(this, "heatGenerationNether", 100D, "heatGenerationNether");

    @Override
    public String getCategory() {
        return "multiblock";
    }
}
