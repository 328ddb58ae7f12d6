// Stand-in for Mekanism Multiblock Machine 1.12.2's mekanism.multiblockmachine.common.registries.MultiblockMachineBlocks (outside code, served by no registry): only what the mod calls.
package mekanism.multiblockmachine.common.registries;

import mekanism.common.block.BlockMekanismStandIn;

import net.minecraft.block.Block;

public final class MultiblockMachineBlocks {
    private static final String MODID = "mekanismmultiblockmachine";

    /**
     * Each is a new block from mod id and name alone, not the real mod's registered machine block.
     */
    public static final Block LargeChemicalInfuser = new BlockMekanismStandIn(MODID, "large_chemical_infuser");
    public static final Block LargeChemicalWasher = new BlockMekanismStandIn(MODID, "large_chemical_washer");
    public static final Block LargeElectrolyticSeparator = new BlockMekanismStandIn(MODID, "large_electrolytic_separator");
    public static final Block LargeSolarNeutronActivator = new BlockMekanismStandIn(MODID, "large_solar_neutron_activator");
    public static final Block LargeWindGenerator = new BlockMekanismStandIn(MODID, "large_wind_generator");
    public static final Block LargeGasGenerator = new BlockMekanismStandIn(MODID, "large_gas_generator");

    private MultiblockMachineBlocks() {
    }
}
