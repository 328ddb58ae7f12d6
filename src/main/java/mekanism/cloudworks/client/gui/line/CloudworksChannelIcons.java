/*
 * Picks the item stack shown as the icon for a Blueprint channel row. The three-argument overload
 * falls back to the two-argument one, which falls back to the mode-only one. Each step overrides
 * the icon only when it has more specific information: a concrete resource first, then an
 * archetype, then the lane mode.
 */
package mekanism.cloudworks.client.gui.line;

import mekanism.api.qio.resource.QIOResourceCodecs;
import mekanism.api.qio.resource.QIOResourceDescriptor;
import mekanism.cloudworks.api.environment.EnvironmentAxis;
import mekanism.cloudworks.api.environment.EnvironmentAxisRegistry;
import mekanism.cloudworks.common.data.CloudworksChannelNode;
import mekanism.cloudworks.common.item.ItemEnvironmentCard;
import mekanism.cloudworks.common.registries.CloudworksItems;
import mekanism.common.MekanismBlocks;
import mekanism.common.block.states.BlockStateMachine;

import net.minecraft.item.ItemStack;

/** Visual identity for a Blueprint channel row: importer/exporter blocks
 * for delivery lanes, storage machines for local transfer lanes, and a
 * card for infinite resource or environment archetypes. */
public final class CloudworksChannelIcons {

    private CloudworksChannelIcons() {}

    /**
     * Each of the four modes maps to a fixed block or machine stack; a null mode throws
     * NullPointerException from the enum switch, and any other constant reaches the default and
     * throws.
     */
    public static ItemStack stack(CloudworksChannelNode.Mode mode) {
        switch (mode) {
            case RECEIVE_INPUT:
                return new ItemStack(MekanismBlocks.QIO_IMPORTER);
            case SEND_OUTPUT:
                return new ItemStack(MekanismBlocks.QIO_EXPORTER);
            case TRANSFER_INPUT:
                return BlockStateMachine.MachineType.PERSONAL_CHEST.getStack();
            case TRANSFER_OUTPUT:
                return BlockStateMachine.MachineType.HYBRID_STORAGE.getStack();
            default:
                throw new IncompatibleClassChangeError();
        }
    }

    public static ItemStack stack(String archetype, CloudworksChannelNode.Mode mode) {
        if (archetype == null || archetype.isEmpty()) return stack(mode);
        if (archetype.equals("cloudworks:infinite_resources")) {
            return new ItemStack(CloudworksItems.InfiniteResourceCard);
        }
        // Environment archetype ids map to their bound environment card.
        EnvironmentAxis axis = EnvironmentAxisRegistry.byIdString(archetype);
        // The registry lookup returns null for ids that are not environment axes, and such
        // archetypes drop to the mode icon just like a missing archetype.
        if (axis != null) {
            return ItemEnvironmentCard.bound(ItemEnvironmentCard.cardFor(axis), axis.id());
        }
        return stack(mode);
    }

    public static ItemStack stack(String archetype, CloudworksChannelNode.Mode mode, QIOResourceDescriptor resource) {
        // Only infinite-resource channels with a resource show that resource's item; a resolved
        // stack that is null, or for which func_190926_b returns true, falls through and gives the
        // infinite resource card.
        if ("cloudworks:infinite_resources".equals(archetype) && resource != null) {
            ItemStack item = resource.resolve(QIOResourceCodecs.ITEM_STACK);
            if (item != null && !item.func_190926_b()) return item;
        }
        return stack(archetype, mode);
    }
}
