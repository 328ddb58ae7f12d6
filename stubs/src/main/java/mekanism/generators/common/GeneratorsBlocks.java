// Stand-in for Mekanism Generators 1.12.2's mekanism.generators.common.GeneratorsBlocks (outside code, served by no registry): only what the mod calls.
package mekanism.generators.common;

import mekanism.common.block.BlockMekanismStandIn;

import net.minecraft.block.Block;

/** Mekanism Generators' blocks, under their registry names. */
public final class GeneratorsBlocks {
    public static final Block Generator = new BlockMekanismStandIn("mekanismgenerators", "generator");
    public static final Block Reactor = new BlockMekanismStandIn("mekanismgenerators", "reactor");

    private GeneratorsBlocks() {
    }
}
