/*
 * Single-stack terminal item whose use opens the cloud terminal through CloudworksEntry.open on
 * the server, while both sides report success without consuming the stack.
 */
package mekanism.cloudworks.common.item;

import mekanism.cloudworks.common.CloudworksEntry;
import mekanism.common.item.ItemMekanism;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ActionResult;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumHand;
import net.minecraft.world.World;

public class ItemCloudworksTerminal extends ItemMekanism {

    public ItemCloudworksTerminal() {
        func_77625_d(1);
    }

    @Override
    public ActionResult<ItemStack> func_77659_a(World world, EntityPlayer player, EnumHand hand) {
        // The client does nothing here; opening is left to the server side.
        if (!world.field_72995_K) {
            CloudworksEntry.open(player);
        }
        return new ActionResult<>(EnumActionResult.SUCCESS, player.func_184586_b(hand));
    }
}
