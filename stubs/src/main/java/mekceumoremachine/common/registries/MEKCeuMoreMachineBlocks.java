// Stand-in for MekCEu More Machine 1.12.2's mekceumoremachine.common.registries.MEKCeuMoreMachineBlocks (outside code, served by no registry): only what the mod calls.
package mekceumoremachine.common.registries;

import mekanism.common.block.BlockMekanismStandIn;

import net.minecraft.block.Block;

public final class MEKCeuMoreMachineBlocks {
    private static final String MODID = "mekceumoremachine";

    public static final Block TierElectricPump = block("tier_electric_pump");
    public static final Block TierChemicalInfuser = block("tier_chemical_infuser");
    public static final Block TierChemicalWasher = block("tier_chemical_washer");
    public static final Block TierElectrolyticSeparator = block("tier_electrolytic_separator");
    public static final Block TierIsotopicCentrifuge = block("tier_isotopic_centrifuge");
    public static final Block TierAmbientAccumulator = block("tier_ambient_accumulator");
    public static final Block TierSolarNeutronActivator = block("tier_solar_neutron_activator");
    public static final Block TierRotaryCondensentrator = block("tier_rotary_condensentrator");
    public static final Block VoidMineralGenerator = block("void_mineral_generator");
    public static final Block TierRadioactiveWasteBarrel = block("tier_radioactive_waste_barrel");
    public static final Block ReplicatorItemStack = block("replicator_itemstack");
    public static final Block ReplicatorGases = block("replicator_gases");
    public static final Block ReplicatorFluidStack = block("replicator_fluidstack");
    public static final Block TierGasGenerator = block("tier_gas_generator");
    public static final Block TierWindGenerator = block("tier_wind_generator");
    public static final Block TierSolarGenerator = block("tier_solar_generator");
    public static final Block TierAdvancedSolarGenerator = block("tier_advanced_solar_generator");
    public static final Block TierChemicalCrystallizer = block("tier_chemical_crystallizer");
    public static final Block TierChemicalDissolutionChamber = block("tier_chemical_dissolution_chamber");
    public static final Block TierChemicalOxidizer = block("tier_chemical_oxidizer");
    public static final Block TierNutritionalLiquifier = block("tier_nutritional_liquifier");
    public static final Block TierOrganicFarm = block("tier_organic_farm");

    private MEKCeuMoreMachineBlocks() {
    }

    private static Block block(String name) {
        return new BlockMekanismStandIn(MODID, name);
    }
}
