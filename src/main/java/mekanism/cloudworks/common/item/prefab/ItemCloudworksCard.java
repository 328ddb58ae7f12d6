/*
 * A base class for upgrade cards used in the world. On the server it picks an owner id, asks
 * CloudworksPlayerDataManager to apply the card's effect to that owner, and reports the outcome in
 * chat. A subclass either passes an effect id, which CloudworksCardEffects resolves on each use,
 * or uses the protected constructor and overrides cardEffect. The domain and domainRequiredMessage
 * hooks change whose data is upgraded and what a null owner reports. One item is consumed only
 * when the result says the effect was applied.
 */
package mekanism.cloudworks.common.item.prefab;

import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nonnull;

import mekanism.cloudworks.common.card.CloudworksCardEffect;
import mekanism.cloudworks.common.card.CloudworksCardEffects;
import mekanism.cloudworks.common.service.CloudworksPlayerDataManager;
import mekanism.common.item.ItemMekanism;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ActionResult;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumHand;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.text.TextComponentTranslation;
import net.minecraft.world.World;

public class ItemCloudworksCard extends ItemMekanism {

    /**
     * This is null only for cards built through the protected constructor. The public constructor
     * rejects null with a NullPointerException.
     */
    private final ResourceLocation effectId;

    /** Subclass hook: no effect id is stored, so {@link #cardEffect()} must be overridden. */
    protected ItemCloudworksCard() {
        this.effectId = null;
    }

    /** Data-driven card: the upgrade resolves the named effect from {@link CloudworksCardEffects}. */
    public ItemCloudworksCard(ResourceLocation effectId) {
        this.effectId = Objects.requireNonNull(effectId, "effectId");
    }

    public CloudworksCardEffect cardEffect() {
        // The effect is looked up on every call, so it is resolved at use time rather than at
        // construction.
        return CloudworksCardEffects.get(effectId);
    }

    /** The domain the card upgrades when used in the world: the player. */
    protected UUID domain(EntityPlayer player) {
        return player.func_110124_au();
    }

    /** The chat message when {@link #domain} is null. */
    protected String domainRequiredMessage() {
        return "cloudworks.error.storage";
    }

    @Nonnull
    @Override
    public ActionResult<ItemStack> func_77659_a(World world, EntityPlayer player, @Nonnull EnumHand hand) {
        ItemStack stack = player.func_184586_b(hand);
        // The client only answers SUCCESS, and every check and change runs on the server.
        if (world.field_72995_K) {
            return new ActionResult<>(EnumActionResult.SUCCESS, stack);
        }
        // An empty held stack fails before any owner lookup or storage call is made.
        if (stack.func_190926_b()) {
            return new ActionResult<>(EnumActionResult.FAIL, stack);
        }
        UUID owner = domain(player);
        if (owner == null) {
            player.func_145747_a(new TextComponentTranslation(domainRequiredMessage()));
            return new ActionResult<>(EnumActionResult.FAIL, stack);
        }
        CloudworksCardEffect.Result result;
        try {
            // Because cardEffect() is evaluated inside the try, a runtime failure from resolving
            // the effect or from the data manager is reported as a storage error and leaves the
            // stack untouched.
            result = CloudworksPlayerDataManager.INSTANCE.applyCardEffect(owner, cardEffect());
        } catch (RuntimeException unavailable) {
            player.func_145747_a(new TextComponentTranslation("cloudworks.error.storage"));
            return new ActionResult<>(EnumActionResult.FAIL, stack);
        }
        if (result.applied()) {
            stack.func_190918_g(1);
        }
        // The message key and arguments come from the result, so this same chat line serves both
        // an applied effect and a refusal.
        player.func_145747_a(new TextComponentTranslation(result.messageKey(), result.messageArguments()));
        return new ActionResult<>(result.applied() ? EnumActionResult.SUCCESS : EnumActionResult.FAIL, stack);
    }
}
