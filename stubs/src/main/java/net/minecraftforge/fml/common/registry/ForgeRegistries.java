// Stand-in for Forge 1.12.2's net.minecraftforge.fml.common.registry.ForgeRegistries (outside code, served by no registry): only what the mod calls.
package net.minecraftforge.fml.common.registry;

import net.minecraft.block.Block;
import net.minecraft.item.Item;
import net.minecraftforge.registries.ForgeRegistry;
import net.minecraftforge.registries.IForgeRegistry;

public final class ForgeRegistries {
    public static final IForgeRegistry<Block> BLOCKS = ForgeRegistry.of(Block.class);
    public static final IForgeRegistry<Item> ITEMS = ForgeRegistry.of(Item.class);

    private ForgeRegistries() {
    }
}
