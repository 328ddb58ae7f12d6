/*
 * Minecraft item that, when used, hands its fixed card id to CloudworksAPI.useCard on the server
 * side and reports the outcome to the player. On the client it returns success at once without
 * calling the API. On the server it sends the result's translated message and arguments as a chat
 * message, then maps an applied result to SUCCESS and any other status to FAIL, returning the held
 * stack in both cases.
 */
package mekanism.cloudworks.api.card;

import java.util.Objects;

import mekanism.cloudworks.api.CloudworksAPI;
import mekanism.common.item.ItemMekanism;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ActionResult;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumHand;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.text.TextComponentTranslation;
import net.minecraft.world.World;

/** Base item that submits a declared Cloudworks card to the shared engine when used. */
public class CloudworksCardItem extends ItemMekanism {

    /**
     * Card id given at construction; never null, and it is the only per-item data passed to the
     * engine.
     */
    private final ResourceLocation card;

    public CloudworksCardItem(ResourceLocation card) {
        this.card = Objects.requireNonNull(card);
    }

    public final ResourceLocation cardId() {
        return card;
    }

    @Override
    public ActionResult<ItemStack> func_77659_a(World world, EntityPlayer player, EnumHand hand) {
        ItemStack stack = player.func_184586_b(hand);
        // On the client world the use is only acknowledged, so the card is submitted solely by the
        // server-side call below.
        if (world.field_72995_K) {
            return new ActionResult<>(EnumActionResult.SUCCESS, stack);
        }
        CloudworksCardResult result = CloudworksAPI.useCard(player, hand, card);
        player.func_145747_a(new TextComponentTranslation(result.messageKey, result.messageArguments()));
        return new ActionResult<>(result.applied() ? EnumActionResult.SUCCESS : EnumActionResult.FAIL, stack);
    }
}
