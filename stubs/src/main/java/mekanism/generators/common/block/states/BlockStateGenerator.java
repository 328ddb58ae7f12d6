// Stand-in for Mekanism Generators 1.12.2's mekanism.generators.common.block.states.BlockStateGenerator (outside code, served by no registry): only what the mod calls.
package mekanism.generators.common.block.states;

import mekanism.generators.common.GeneratorsBlocks;

import net.minecraft.item.ItemStack;

public final class BlockStateGenerator {
    private BlockStateGenerator() {
    }

    public enum GeneratorType {
        HEAT_GENERATOR(0),
        SOLAR_GENERATOR(1),
        GAS_GENERATOR(3),
        BIO_GENERATOR(4),
        ADVANCED_SOLAR_GENERATOR(5),
        WIND_GENERATOR(6);

        public final int meta;

        GeneratorType(int meta) {
            this.meta = meta;
        }

        public ItemStack getStack() {
            return new ItemStack(GeneratorsBlocks.Generator, 1, meta);
        }
    }
}
