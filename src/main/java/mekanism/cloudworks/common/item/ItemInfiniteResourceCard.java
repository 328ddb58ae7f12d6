/*
 * Defines a card item that, on the server, reads resource data stored on the held stack and
 * registers it as an infinite resource. The resource goes to the player, or to the team owner when
 * a team terminal is in the offhand. Creative-tab variants are built from configured presets the
 * first time the tab is listed, then cached until refreshCreativeCards runs again. Both the
 * display name and the use path go through CloudworksInfiniteResourceCardData.parse, which reports
 * a bad stack with IllegalArgumentException. One card is consumed only when the store returns
 * something other than DUPLICATE.
 */
package mekanism.cloudworks.common.item;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nonnull;

import mekanism.cloudworks.common.config.CloudworksInfiniteResourceConfig;
import mekanism.cloudworks.common.registries.CloudworksItems;
import mekanism.cloudworks.common.service.CloudworksPlayerDataManager;
import mekanism.cloudworks.common.special.CloudworksInfiniteResourceCardData;
import mekanism.cloudworks.common.special.CloudworksInfiniteResourcePresets;
import mekanism.cloudworks.common.special.CloudworksSpecialNodeStore;
import mekanism.cloudworks.common.special.CloudworksSpecialResourceNames;
import mekanism.cloudworks.common.team.CloudworksTeamContext;
import mekanism.common.Mekanism;
import mekanism.common.item.ItemMekanism;
import mekanism.common.util.LangUtils;

import net.minecraft.creativetab.CreativeTabs;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ActionResult;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumHand;
import net.minecraft.util.NonNullList;
import net.minecraft.util.text.TextComponentTranslation;
import net.minecraft.world.World;

public final class ItemInfiniteResourceCard extends ItemMekanism {

    /**
     * Cached preset stacks. This stays null until the first tab listing or an explicit refresh,
     * and listings only ever hand out copies of these stacks.
     */
    private List<ItemStack> creativeCards;

    /**
     * Rejects empty stacks and stacks of this card item itself, and accepts any other item.
     */
    public static boolean isAllowedResource(@Nonnull ItemStack stack) {
        return !stack.func_190926_b() && !(stack.func_77973_b() instanceof ItemInfiniteResourceCard);
    }

    /**
     * Rebuilds the cache from the local config's presets. Each preset the builder rejects is
     * passed to the callback with its error, and the callback only logs it.
     */
    public void refreshCreativeCards() {
        this.creativeCards = CloudworksInfiniteResourcePresets.cards(this,
              CloudworksInfiniteResourceConfig.local().presets(),
              (entry, error) -> {
                  // Mekanism.logger can be null here, and in that case a rejected preset produces
                  // no warning at all.
                  if (Mekanism.logger != null) {
                      Mekanism.logger.warn("Skipping invalid Cloudworks infinite-resource card preset '{}': {}",
                            entry, error.getMessage());
                  }
              });
    }

    @Override
    public void func_150895_a(@Nonnull CreativeTabs tab, @Nonnull NonNullList<ItemStack> subItems) {
        if (!func_194125_a(tab)) {
            return;
        }
        // Builds the cache lazily, so config changes made after the first listing only show up
        // once refreshCreativeCards is called.
        if (this.creativeCards == null) {
            refreshCreativeCards();
        }
        for (ItemStack card : this.creativeCards) {
            // Adds a copy so that whatever happens to the listed stack cannot alter the cached
            // preset.
            subItems.add(card.func_77946_l());
        }
    }

    @Nonnull
    @Override
    public String func_77653_i(@Nonnull ItemStack stack) {
        // A stack whose data does not parse still gets a name, the empty-card key, instead of
        // letting the exception escape.
        try {
            CloudworksInfiniteResourceCardData data = CloudworksInfiniteResourceCardData.parse(stack);
            return LangUtils.localizeWithFormat("item.cloud_infinite_resource_card.name",
                  CloudworksSpecialResourceNames.resource(data.descriptor));
        } catch (IllegalArgumentException invalid) {
            return LangUtils.localize("item.cloud_infinite_resource_card.name_empty");
        }
    }

    @Nonnull
    @Override
    public ActionResult<ItemStack> func_77659_a(World world, EntityPlayer player, @Nonnull EnumHand hand) {
        ItemStack stack = player.func_184586_b(hand);
        // The client only answers SUCCESS, while parsing, storage and consuming the card happen on
        // the server alone.
        if (world.field_72995_K) {
            return new ActionResult<>(EnumActionResult.SUCCESS, stack);
        }
        CloudworksInfiniteResourceCardData data;
        // Parsing happens before any owner lookup or storage call, so a corrupt card fails early
        // and is kept.
        try {
            data = CloudworksInfiniteResourceCardData.parse(stack);
        } catch (IllegalArgumentException corrupt) {
            player.func_145747_a(new TextComponentTranslation("chat.cloudworks.card_corrupt"));
            return new ActionResult<>(EnumActionResult.FAIL, stack);
        }
        try {
            // The target defaults to the player's own id. A team terminal in the offhand switches
            // it to the team owner, who must exist and be accessible, or the use fails and the
            // card is kept.
            UUID owner = player.func_110124_au();
            ItemStack offhand = player.func_184592_cb();
            if (offhand != null && !offhand.func_190926_b() && offhand.func_77973_b() == CloudworksItems.TeamTerminal) {
                owner = CloudworksTeamContext.owner(player);
                if (owner == null || !CloudworksTeamContext.canAccess(player, owner)) {
                    player.func_145747_a(new TextComponentTranslation("cloudworks.error.team_required"));
                    return new ActionResult<>(EnumActionResult.FAIL, stack);
                }
            }
            CloudworksSpecialNodeStore.AddResult result = CloudworksPlayerDataManager.INSTANCE.addInfiniteResourceCard(owner, data);
            // On DUPLICATE the card stays in hand with a not-improved message, and any other
            // result consumes one card.
            if (result == CloudworksSpecialNodeStore.AddResult.DUPLICATE) {
                player.func_145747_a(new TextComponentTranslation("chat.cloudworks.resource_not_improved"));
                return new ActionResult<>(EnumActionResult.FAIL, stack);
            }
            stack.func_190918_g(1);
            // INCREASED selects the upgraded message, and every other non-duplicate result is
            // reported as added.
            player.func_145747_a(new TextComponentTranslation(result == CloudworksSpecialNodeStore.AddResult.INCREASED
                  ? "chat.cloudworks.resource_upgraded" : "chat.cloudworks.resource_added"));
            return new ActionResult<>(EnumActionResult.SUCCESS, stack);
        } catch (RuntimeException failure) {
            String key = "cloudworks.error.disabled".equals(failure.getMessage()) ? "chat.cloudworks.not_enabled"
                  : "cloudworks.error.storage";
            player.func_145747_a(new TextComponentTranslation(key));
            return new ActionResult<>(EnumActionResult.FAIL, stack);
        }
    }
}
