/*
 * Using this item asks the shared player data manager to unlock a nether environment for the
 * player's UUID. On success one card is used up and the player gets a chat message; on refusal the
 * stack is kept and the player is told why.
 */
package mekanism.cloudworks.common.item;

import javax.annotation.Nonnull;

import mekanism.cloudworks.common.service.CloudworksPlayerDataManager;
import mekanism.common.item.ItemMekanism;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ActionResult;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumHand;
import net.minecraft.util.text.TextComponentTranslation;
import net.minecraft.world.World;

public final class ItemNetherEnvironmentCard extends ItemMekanism {

    @Nonnull
    @Override
    public ActionResult<ItemStack> func_77659_a(World world, EntityPlayer player, @Nonnull EnumHand hand) {
        ItemStack stack = player.func_184586_b(hand);
        // On the client this returns success without touching player data, so unlocking and using
        // up the card happen only on the server.
        if (world.field_72995_K) {
            return new ActionResult<>(EnumActionResult.SUCCESS, stack);
        }
        // When the unlock is refused, the enabledForTransfer check picks the message: already
        // installed if the player is enabled, otherwise not enabled.
        if (!CloudworksPlayerDataManager.INSTANCE.unlockNetherEnvironment(player.func_110124_au())) {
            boolean enabled = CloudworksPlayerDataManager.INSTANCE.enabledForTransfer(player.func_110124_au());
            player.func_145747_a(new TextComponentTranslation(enabled ? "chat.cloudworks.nether_environment_installed"
                  : "chat.cloudworks.not_enabled"));
            return new ActionResult<>(EnumActionResult.FAIL, stack);
        }
        // The card is used up only after the unlock has succeeded.
        stack.func_190918_g(1);
        player.func_145747_a(new TextComponentTranslation("chat.cloudworks.nether_environment_unlocked"));
        return new ActionResult<>(EnumActionResult.SUCCESS, stack);
    }
}
