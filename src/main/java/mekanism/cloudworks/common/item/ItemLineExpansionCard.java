/*
 * A card whose use applies the line-expansion effect through the shared card base, which handles
 * the owner lookup, storage and consuming the stack.
 */
package mekanism.cloudworks.common.item;

import mekanism.cloudworks.common.card.CloudworksCardEffect;
import mekanism.cloudworks.common.card.CloudworksCardEffects;
import mekanism.cloudworks.common.item.prefab.ItemCloudworksCard;

public class ItemLineExpansionCard extends ItemCloudworksCard {

    @Override
    public CloudworksCardEffect cardEffect() {
        return CloudworksCardEffects.LINE_EXPANSION;
    }
}
