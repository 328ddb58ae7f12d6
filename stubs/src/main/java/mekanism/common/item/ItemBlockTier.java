// Stand-in for the item blocks of Mekanism 1.12.2's tiered blocks (outside code, served by no registry): the energy
// cube's, and the tiered machines' of its add-ons (MoreMachine).
package mekanism.common.item;

import mekanism.common.base.ITierItem;
import mekanism.common.tier.BaseTier;

import net.minecraft.block.Block;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;

/** Its stacks carry their tier in the tag (basic when none is set). */
public class ItemBlockTier extends ItemBlock implements ITierItem {

    public ItemBlockTier(Block block) {
        super(block);
    }

    @Override
    public BaseTier getBaseTier(ItemStack stack) {
        return stack.func_77942_o() && stack.func_77978_p().func_74764_b("tier") ? BaseTier.values()[stack.func_77978_p().func_74762_e("tier")] : BaseTier.BASIC;
    }

    @Override
    public void setBaseTier(ItemStack stack, BaseTier tier) {
        if (!stack.func_77942_o()) {
            stack.func_77982_d(new NBTTagCompound());
        }
        stack.func_77978_p().func_74768_a("tier", tier.ordinal());
    }
}
