// Stand-in for Minecraft 1.12.2's net.minecraft.client.renderer.ItemMeshDefinition (outside code, served by no
// registry): picks the model location for a stack.
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.block.model.ModelResourceLocation;
import net.minecraft.item.ItemStack;

public interface ItemMeshDefinition {

    /** getModelLocation */
    ModelResourceLocation func_178113_a(ItemStack stack);
}
