// Stand-in for Mekanism 1.12.2's mekanism.common.block.states.BlockStateBasic (outside code, served by no registry): only what the mod calls.
package mekanism.common.block.states;

import mekanism.common.MekanismBlocks;

import net.minecraft.block.Block;
import net.minecraft.item.ItemStack;

public final class BlockStateBasic {
    private BlockStateBasic() {
    }

    public enum BasicBlockType {
        THERMAL_EVAPORATION_CONTROLLER(MekanismBlocks.BasicBlock, 14),
        THERMAL_EVAPORATION_BLOCK(MekanismBlocks.BasicBlock2, 0);

        private final Block block;
        public final int meta;

        BasicBlockType(Block block, int meta) {
            this.block = block;
            this.meta = meta;
        }

        public ItemStack getStack(int amount) {
            return new ItemStack(block, amount, meta);
        }
    }
}
