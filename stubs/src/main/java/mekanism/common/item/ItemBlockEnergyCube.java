// Stand-in for Mekanism 1.12.2's mekanism.common.item.ItemBlockEnergyCube (outside code, served by no registry): the
// energy cube's item.
package mekanism.common.item;

import javax.annotation.Nullable;

import mekanism.common.tier.EnergyCubeTier;

import net.minecraft.block.Block;
import net.minecraft.creativetab.CreativeTabs;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.NonNullList;
import net.minecraftforge.common.capabilities.ICapabilityProvider;

/** A tiered stack that holds up to its tier's energy, as the energy tablet holds its own. */
public class ItemBlockEnergyCube extends ItemBlockTier {

    public ItemBlockEnergyCube(Block block) {
        super(block);
        func_77625_d(1);
    }

    /** getSubItems: per tier, an empty cube and one charged to the tier's maximum. */
    @Override
    public void func_150895_a(CreativeTabs tab, NonNullList<ItemStack> items) {
        if (func_194125_a(tab)) {
            for (EnergyCubeTier tier : EnergyCubeTier.values()) {
                ItemStack empty = new ItemStack(this);
                setBaseTier(empty, tier.getBaseTier());
                items.add(empty);
                items.add(ItemEnergized.charged(empty.func_77946_l(), tier.getMaxEnergy()));
            }
        }
    }

    @Override
    public ICapabilityProvider initCapabilities(ItemStack stack, @Nullable NBTTagCompound nbt) {
        return ItemEnergized.energy(stack, () -> EnergyCubeTier.values()[getBaseTier(stack).ordinal()].getMaxEnergy());
    }
}
