/*
 * A creative-menu tab labelled "tabCloudworks" whose icon is a stack of the portable terminal
 * item.
 */
package mekanism.cloudworks.common;

import mekanism.cloudworks.common.registries.CloudworksItems;

import net.minecraft.creativetab.CreativeTabs;
import net.minecraft.item.ItemStack;

public final class CreativeTabCloudworks extends CreativeTabs {

    public CreativeTabCloudworks() {
        super("tabCloudworks");
    }

    @Override
    public ItemStack func_78016_d() {
        // The icon stack is created anew on every call.
        return new ItemStack(CloudworksItems.PortableTerminal);
    }
}
