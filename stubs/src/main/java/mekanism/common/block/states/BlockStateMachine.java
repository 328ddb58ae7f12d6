// Stand-in for Mekanism 1.12.2's mekanism.common.block.states.BlockStateMachine (outside code, served by no registry): only what the mod calls.
package mekanism.common.block.states;

import mekanism.common.MekanismBlocks;

import net.minecraft.block.Block;
import net.minecraft.item.ItemStack;

/** Mekanism's machines: which machine block and metadata each is, with its energy use per tick and energy buffer. */
public final class BlockStateMachine {
    private BlockStateMachine() {
    }

    public enum MachineType {
        ENRICHMENT_CHAMBER("MachineBlock", 0, 50D, 20000D),
        OSMIUM_COMPRESSOR("MachineBlock", 1, 100D, 80000D),
        COMBINER("MachineBlock", 2, 50D, 40000D),
        CRUSHER("MachineBlock", 3, 50D, 20000D),
        DIGITAL_MINER("MachineBlock", 4, 100D, 100000D),
        METALLURGIC_INFUSER("MachineBlock", 8, 50D, 20000D),
        PURIFICATION_CHAMBER("MachineBlock", 9, 200D, 80000D),
        ENERGIZED_SMELTER("MachineBlock", 10, 50D, 20000D),
        TELEPORTER("MachineBlock", 11, 0D, 5000000D),
        ELECTRIC_PUMP("MachineBlock", 12, 100D, 40000D),
        PERSONAL_CHEST("MachineBlock", 13, 30D, 12000D),
        CHARGEPAD("MachineBlock", 14, 0D, 10000D),
        LOGISTICAL_SORTER("MachineBlock", 15, 0D, 0D),
        ROTARY_CONDENSENTRATOR("MachineBlock2", 0, 50D, 20000D),
        CHEMICAL_OXIDIZER("MachineBlock2", 1, 200D, 80000D),
        CHEMICAL_INFUSER("MachineBlock2", 2, 200D, 80000D),
        CHEMICAL_INJECTION_CHAMBER("MachineBlock2", 3, 400D, 160000D),
        ELECTROLYTIC_SEPARATOR("MachineBlock2", 4, 0D, 160000D),
        PRECISION_SAWMILL("MachineBlock2", 5, 50D, 20000D),
        CHEMICAL_DISSOLUTION_CHAMBER("MachineBlock2", 6, 400D, 160000D),
        CHEMICAL_WASHER("MachineBlock2", 7, 200D, 80000D),
        CHEMICAL_CRYSTALLIZER("MachineBlock2", 8, 400D, 160000D),
        SEISMIC_VIBRATOR("MachineBlock2", 9, 50D, 20000D),
        PRESSURIZED_REACTION_CHAMBER("MachineBlock2", 10, 100D, 40000D),
        FLUID_TANK("MachineBlock2", 11, 0D, 0D),
        FLUIDIC_PLENISHER("MachineBlock2", 12, 100D, 40000D),
        LASER("MachineBlock2", 13, 5000D, 2000000D),
        LASER_AMPLIFIER("MachineBlock2", 14, 0D, 5000000000D),
        LASER_TRACTOR_BEAM("MachineBlock2", 15, 0D, 5000000000D),
        QUANTUM_ENTANGLOPORTER("MachineBlock3", 0, 0D, 0D),
        SOLAR_NEUTRON_ACTIVATOR("MachineBlock3", 1, 0D, 0D),
        AMBIENT_ACCUMULATOR("MachineBlock3", 2, 0D, 0D),
        OREDICTIONIFICATOR("MachineBlock3", 3, 0D, 0D),
        RESISTIVE_HEATER("MachineBlock3", 4, 100D, 100000D),
        FORMULAIC_ASSEMBLICATOR("MachineBlock3", 5, 100D, 40000D),
        FUELWOOD_HEATER("MachineBlock3", 6, 0D, 0D),
        ISOTOPIC_CENTRIFUGE("MachineBlock3", 7, 200D, 80000D),
        NUTRITIONAL_LIQUIFIER("MachineBlock3", 8, 200D, 40000D),
        ANTIPROTONIC_NUCLEOSYNTHESIZER("MachineBlock3", 9, 100000D, 1000000000D),
        RADIOACTIVE_WASTE_BARREL("MachineBlock3", 10, 0D, 0D),
        AMBIENT_ACCUMULATOR_ENERGY("MachineBlock3", 11, 1000D, 100000D),
        ORGANIC_FARM("MachineBlock3", 12, 200D, 80000D),
        HYBRID_STORAGE("MachineBlock3", 13, 0D, 0D),
        SPS("MachineBlock3", 14, 0D, 1000000000D),
        CELL_EXTRACTOR("MachineBlock3", 15, 50D, 20000D),
        CELL_SEPARATOR("MachineBlock4", 0, 50D, 20000D),
        RECYCLER("MachineBlock4", 1, 50D, 20000D),
        ALLOY("MachineBlock4", 2, 50D, 20000D),
        STAMPING("MachineBlock4", 3, 50D, 20000D),
        ROLLING("MachineBlock4", 4, 50D, 20000D),
        BRUSHED("MachineBlock4", 5, 50D, 20000D),
        TURNING("MachineBlock4", 6, 50D, 20000D);

        private final String blockName;
        public final int meta;
        /**
         * Usage and storage are fixed numbers here. In Mekanism 1.12.2, getUsage and getStorage
         * read each machine's values from its config, so config changes have no effect in this
         * stub.
         */
        private final double usage;
        private final double storage;

        MachineType(String blockName, int meta, double usage, double storage) {
            this.blockName = blockName;
            this.meta = meta;
            this.usage = usage;
            this.storage = storage;
        }

        public Block getBlock() {
            switch (blockName) {
                case "MachineBlock":
                    return MekanismBlocks.MachineBlock;
                case "MachineBlock2":
                    return MekanismBlocks.MachineBlock2;
                case "MachineBlock3":
                    return MekanismBlocks.MachineBlock3;
                default:
                    return MekanismBlocks.MachineBlock4;
            }
        }

        public ItemStack getStack() {
            return new ItemStack(getBlock(), 1, meta);
        }

        /** Energy per tick. */
        public double getUsage() {
            return usage;
        }

        /** Energy buffer. */
        public double getStorage() {
            return storage;
        }
    }
}
