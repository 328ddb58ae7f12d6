// Stand-in for Mekanism 1.12.2's mekanism.common.block.states.BlockStateFacing (outside code, served by no registry): only what the mod calls.
package mekanism.common.block.states;

import net.minecraft.block.Block;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.properties.PropertyDirection;
import net.minecraft.block.state.BlockStateContainer;

/** The block state of a block that only has a facing. */
public class BlockStateFacing extends BlockStateContainer {
    public static final PropertyDirection facingProperty = PropertyDirection.func_177714_a("facing");

    public BlockStateFacing(Block block, IProperty<?>... properties) {
        super(block, join(properties));
    }

    public BlockStateFacing(Block block) {
        super(block, facingProperty);
    }

    private static IProperty<?>[] join(IProperty<?>[] properties) {
        IProperty<?>[] all = new IProperty<?>[properties.length + 1];
        all[0] = facingProperty;
        System.arraycopy(properties, 0, all, 1, properties.length);
        return all;
    }
}
