/*
 * Item form of the dashboard block that keeps an owner UUID and a security mode in the stack's
 * item data. On placement, shared data is restored only when the new tile is a
 * TileEntityCloudDashboard. Because setSecurity checks the owner, the owner must be set before a
 * non-public mode.
 */
package mekanism.cloudworks.common.item.itemBlock;

import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import mekanism.cloudworks.common.tile.TileEntityCloudDashboard;
import mekanism.common.item.interfaces.IItemBlockPlacementData;
import mekanism.common.item.interfaces.IItemSustainedInventory;
import mekanism.common.security.ISecurityItem;
import mekanism.common.security.ISecurityTile;
import mekanism.common.util.ItemDataUtils;
import mekanism.common.util.MekanismPlacementData;
import mekanism.common.util.MekanismUtils;

import net.minecraft.block.Block;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

public class ItemBlockCloudworksDashboard extends ItemBlock implements IItemBlockPlacementData, IItemSustainedInventory, ISecurityItem {

    public ItemBlockCloudworksDashboard(Block block) {
        super(block);
        func_77625_d(64);
    }

    /**
     * Other tile types get nothing restored from the stack.
     */
    public void restorePlacementData(@Nonnull ItemStack stack, @Nonnull EntityLivingBase player, @Nonnull World world, @Nonnull BlockPos pos, @Nonnull TileEntity tile) {
        if (tile instanceof TileEntityCloudDashboard) {
            MekanismPlacementData.restoreCommon(stack, player, tile);
        }
    }

    @Nullable
    public UUID getOwnerUUID(ItemStack stack) {
        return MekanismUtils.parseUUID(ItemDataUtils.getString(stack, "ownerUUID"));
    }

    @Override
    public void setOwnerUUID(ItemStack stack, @Nullable UUID uuid) {
        // A null owner deletes the key rather than storing text for it.
        if (uuid == null) {
            ItemDataUtils.removeData(stack, "ownerUUID");
        } else {
            ItemDataUtils.setString(stack, "ownerUUID", uuid.toString());
        }
    }

    /**
     * Returns true for every stack, even one with no owner UUID set.
     */
    public boolean hasOwner(ItemStack stack) {
        return true;
    }

    public ISecurityTile.SecurityMode getSecurity(ItemStack stack) {
        // The mode is stored as its ordinal.
        int value = ItemDataUtils.getInt(stack, "security");
        // An ordinal outside the enum's range, such as -1 or values().length, falls back to
        // PUBLIC.
        return value >= 0 && value < ISecurityTile.SecurityMode.values().length ? ISecurityTile.SecurityMode.values()[value] : ISecurityTile.SecurityMode.PUBLIC;
    }

    @Override
    public void setSecurity(ItemStack stack, ISecurityTile.SecurityMode mode) {
        // PUBLIC is never written, since a removed key reads back through the fallback above. A
        // stack with no owner keeps no mode.
        if (getOwnerUUID(stack) == null || mode == null || mode == ISecurityTile.SecurityMode.PUBLIC) {
            ItemDataUtils.removeData(stack, "security");
        } else {
            ItemDataUtils.setInt(stack, "security", mode.ordinal());
        }
    }

    @Override
    public boolean hasSecurity(ItemStack stack) {
        return true;
    }
}
