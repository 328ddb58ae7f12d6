// Stand-in for Mekanism 1.12.2's mekanism.common.util.MekanismPlacementData (outside code, served by no registry): only what the mod calls.
package mekanism.common.util;

import java.util.UUID;

import mekanism.common.base.ISustainedData;
import mekanism.common.item.interfaces.IItemBlockPlacementData;
import mekanism.common.item.interfaces.IItemSustainedInventory;
import mekanism.common.security.ISecurityItem;
import mekanism.common.security.ISecurityTile;
import mekanism.common.tile.prefab.TileEntityBasicBlock;
import mekanism.common.tile.prefab.TileEntityContainerBlock;

import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

/** Puts the data an item carries back onto the tile it placed. */
public final class MekanismPlacementData {
    private MekanismPlacementData() {
    }

    /** Asks the placing item (when it keeps placement data) to restore itself onto the tile at pos. */
    public static void apply(World world, BlockPos pos, EntityLivingBase placer, ItemStack stack) {
        if (world == null || stack == null || stack.func_190926_b()) {
            return;
        }
        TileEntity tile = world.func_175625_s(pos);
        if (tile != null && stack.func_77973_b() instanceof IItemBlockPlacementData data) {
            data.restorePlacementData(stack, placer, world, pos, tile);
        }
    }

    /** Owner, security mode, upgrades and sustained data from the item onto the tile. */
    public static void restoreCommon(ItemStack stack, EntityLivingBase player, TileEntity tile) {
        if (tile instanceof ISecurityTile security && security.getSecurity() != null) {
            UUID owner = null;
            if (stack.func_77973_b() instanceof ISecurityItem item) {
                owner = item.getOwnerUUID(stack);
                if (item.hasSecurity(stack)) {
                    security.getSecurity().setMode(item.getSecurity(stack));
                }
            }
            if (owner == null && security.getSecurity().getOwnerUUID() == null && player instanceof EntityPlayer placer) {
                owner = placer.func_110124_au();
            }
            if (owner != null) {
                security.getSecurity().setOwnerUUID(owner);
            }
        }
        if (tile instanceof TileEntityBasicBlock basic && ItemDataUtils.hasData(stack, "upgrades")) {
            basic.readUpgrades(ItemDataUtils.getDataMap(stack));
        }
        if (tile instanceof TileEntityContainerBlock container && stack.func_77973_b() instanceof IItemSustainedInventory item) {
            container.setInventory(item.getSustainedInventory(stack));
        }
        if (tile instanceof ISustainedData sustained) {
            sustained.readSustainedData(stack);
        }
        tile.func_70296_d();
    }
}
