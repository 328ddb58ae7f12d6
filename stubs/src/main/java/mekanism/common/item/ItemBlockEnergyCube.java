// Stand-in for Mekanism 1.12.2's mekanism.common.item.ItemBlockEnergyCube (outside code, served by no registry): the
// energy cube's item.
package mekanism.common.item;

import javax.annotation.Nullable;

import mekanism.common.tier.EnergyCubeTier;

import net.minecraft.block.Block;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraftforge.common.capabilities.ICapabilityProvider;

/** A tiered stack that holds up to its tier's energy, as the energy tablet holds its own. */
public class ItemBlockEnergyCube extends ItemBlockTier {

    public ItemBlockEnergyCube(Block block) {
        super(block);
        func_77625_d(1);
    }

    @Override
    public ICapabilityProvider initCapabilities(ItemStack stack, @Nullable NBTTagCompound nbt) {
        return ItemEnergized.energy(stack, () -> EnergyCubeTier.values()[getBaseTier(stack).ordinal()].getMaxEnergy());
    }
}
