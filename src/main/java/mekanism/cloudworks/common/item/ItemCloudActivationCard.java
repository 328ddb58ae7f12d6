/*
 * Consumes one card on the server to turn on a player's cloud feature. It sets both the player's
 * ENABLED capability and the flag kept by CloudworksPlayerDataManager, and rolls the capability
 * back if the manager throws.
 */
package mekanism.cloudworks.common.item;

import javax.annotation.Nonnull;

import mekanism.cloudworks.api.CloudworksEnabled;
import mekanism.cloudworks.common.capability.CloudworksCapabilities;
import mekanism.cloudworks.common.service.CloudworksPlayerDataManager;
import mekanism.common.item.ItemMekanism;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ActionResult;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumHand;
import net.minecraft.util.text.TextComponentTranslation;
import net.minecraft.world.World;

public final class ItemCloudActivationCard extends ItemMekanism {

    @Nonnull
    @Override
    public ActionResult<ItemStack> func_77659_a(World world, EntityPlayer player, @Nonnull EnumHand hand) {
        ItemStack stack = player.func_184586_b(hand);
        // The client side only reports success; all state changes and the consumption happen on
        // the server.
        if (world.field_72995_K) {
            return new ActionResult<>(EnumActionResult.SUCCESS, stack);
        }
        CloudworksEnabled capability = player.getCapability(CloudworksCapabilities.ENABLED, null);
        CloudworksPlayerDataManager manager = CloudworksPlayerDataManager.INSTANCE;
        if (capability == null) {
            player.func_145747_a(new TextComponentTranslation("cloudworks.error.storage"));
            return new ActionResult<>(EnumActionResult.FAIL, stack);
        }
        boolean previous = capability.isEnabled();
        try {
            // Refused only when the capability and the manager record both say enabled. If either
            // is off, both are written again, so a mismatched pair gets repaired and still costs a
            // card.
            if (previous && manager.recordEnabled(player.func_110124_au())) {
                player.func_145747_a(new TextComponentTranslation("chat.cloudworks.already_activated"));
                return new ActionResult<>(EnumActionResult.FAIL, stack);
            }
            capability.setEnabled(true);
            manager.setCloudEnabled(player.func_110124_au(), true);
        } catch (RuntimeException failure) {
            // Restores the capability to its value before this use so it does not stay ahead of
            // the manager; the card is not consumed.
            capability.setEnabled(previous);
            player.func_145747_a(new TextComponentTranslation("cloudworks.error.storage"));
            return new ActionResult<>(EnumActionResult.FAIL, stack);
        }
        stack.func_190918_g(1);
        player.func_145747_a(new TextComponentTranslation("chat.cloudworks.activated"));
        return new ActionResult<>(EnumActionResult.SUCCESS, stack);
    }
}
