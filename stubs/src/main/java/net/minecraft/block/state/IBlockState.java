// Stand-in for Minecraft 1.12.2's net.minecraft.block.state.IBlockState (outside code, served by no registry): only what the mod calls.
package net.minecraft.block.state;

import com.google.common.collect.ImmutableMap;
import java.util.Collection;
import net.minecraft.block.Block;
import net.minecraft.block.material.Material;
import net.minecraft.block.properties.IProperty;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.IBlockAccess;

public interface IBlockState {
    /** getBlock */
    Block func_177230_c();

    /** withProperty: the state of the same block with one value changed. */
    <T extends Comparable<T>, V extends T> IBlockState func_177226_a(IProperty<T> property, V value);

    /** getValue */
    <T extends Comparable<T>> T func_177229_b(IProperty<T> property);

    /** cycleProperty */
    <T extends Comparable<T>> IBlockState func_177231_a(IProperty<T> property);

    /** getPropertyKeys */
    Collection<IProperty<?>> func_177227_a();

    /** getProperties */
    ImmutableMap<IProperty<?>, Comparable<?>> func_177228_b();

    /** getActualState: asks the block. */
    default IBlockState func_185899_b(IBlockAccess world, BlockPos pos) {
        return func_177230_c().func_176221_a(this, world, pos);
    }

    /** getMaterial */
    default Material func_185904_a() {
        return func_177230_c().func_149688_o(this);
    }

    /** isOpaqueCube */
    default boolean func_185914_p() {
        return func_177230_c().func_149662_c(this);
    }
}
