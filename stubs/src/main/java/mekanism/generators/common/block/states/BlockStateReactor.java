// Stand-in for Mekanism Generators 1.12.2's mekanism.generators.common.block.states.BlockStateReactor (outside code, served by no registry): only what the mod calls.
package mekanism.generators.common.block.states;

import mekanism.generators.common.GeneratorsBlocks;

import net.minecraft.item.ItemStack;

public final class BlockStateReactor {
    private BlockStateReactor() {
    }

    public enum ReactorBlockType {
        REACTOR_CONTROLLER(0),
        REACTOR_FRAME(1),
        REACTOR_PORT(2),
        REACTOR_LOGIC_ADAPTER(3);

        public final int meta;

        ReactorBlockType(int meta) {
            this.meta = meta;
        }

        public ItemStack getStack(int amount) {
            return new ItemStack(GeneratorsBlocks.Reactor, amount, meta);
        }
    }
}
