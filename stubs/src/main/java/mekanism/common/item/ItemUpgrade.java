// Stand-in for Mekanism 1.12.2's mekanism.common.item.ItemUpgrade (outside code, served by no registry): only what the mod calls.
package mekanism.common.item;

import mekanism.common.Upgrade;
import mekanism.common.base.IUpgradeItem;
import mekanism.common.base.IUpgradeTile;
import mekanism.common.tile.component.TileComponentUpgrade;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

/** The item of one upgrade kind; stacks up to the kind's item stack size. */
public class ItemUpgrade extends ItemMekanism implements IUpgradeItem {
    private final Upgrade upgrade;

    public ItemUpgrade(Upgrade upgrade) {
        this.upgrade = upgrade;
        func_77625_d(upgrade.getMaxItemStackSize());
    }

    @Override
    public Upgrade getUpgradeType(ItemStack stack) {
        return upgrade;
    }

    /** Whether this stack may go into the tile; any tile that supports the kind, unless a subclass says otherwise. */
    public boolean canInstallUpgrade(ItemStack stack, IUpgradeTile tile) {
        return true;
    }

    /** Used on a tile while sneaking: one upgrade goes in when the tile supports the kind, may take it and has room. */
    @Override
    public EnumActionResult onItemUseFirst(EntityPlayer player, World world, BlockPos pos, EnumFacing side, float hitX, float hitY, float hitZ, EnumHand hand) {
        TileEntity tile = world.func_175625_s(pos);
        ItemStack stack = player.func_184586_b(hand);
        if (!player.func_70093_af() || !(tile instanceof IUpgradeTile upgradeTile) || !upgradeTile.getComponent().supports(upgrade)
              || !canInstallUpgrade(stack, upgradeTile)) {
            return EnumActionResult.PASS;
        }
        TileComponentUpgrade component = upgradeTile.getComponent();
        if (!world.field_72995_K && component.getUpgrades(upgrade) < upgrade.getMaxInstalled()) {
            component.addUpgrade(upgrade);
            stack.func_190918_g(1);
        }
        return EnumActionResult.SUCCESS;
    }
}
