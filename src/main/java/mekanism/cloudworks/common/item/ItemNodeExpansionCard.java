/*
 * A card that applies node expansion through the shared card base, with the step size taken from
 * getNodeStep so that subclasses can change it.
 */
package mekanism.cloudworks.common.item;

import mekanism.cloudworks.common.card.CloudworksCardEffect;
import mekanism.cloudworks.common.card.CloudworksCardEffects;
import mekanism.cloudworks.common.item.prefab.ItemCloudworksCard;

public class ItemNodeExpansionCard extends ItemCloudworksCard {

    @Override
    public CloudworksCardEffect cardEffect() {
        int step = getNodeStep();
        // A step of 1 keeps the shared constant, while a step of 3, for example, becomes
        // NODE_EXPANSION.withAmount(3).
        return step == 1 ? CloudworksCardEffects.NODE_EXPANSION
              : CloudworksCardEffects.NODE_EXPANSION.withAmount(step);
    }

    /**
     * The base card steps by one.
     */
    public int getNodeStep() {
        return 1;
    }
}
