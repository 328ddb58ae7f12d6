// Stand-in for Mekanism 1.12.2's mekanism.common.block.states.BlockStateQIOComponent (outside code, served by no registry): only what the mod calls.
package mekanism.common.block.states;

import net.minecraft.block.Block;
import net.minecraft.block.properties.PropertyBool;

/** Facing plus whether the QIO block is active. */
public class BlockStateQIOComponent extends BlockStateFacing {
    public static final PropertyBool activeProperty = PropertyBool.func_177716_a("active");

    public BlockStateQIOComponent(Block block) {
        super(block, activeProperty);
    }
}
