package mekanism.cloudworks.api.client;

import net.minecraft.item.ItemStack;

/** Display-only snapshot of an installed custom upgrade. */
public interface CloudworksClientCustomUpgrade {

    String id();

    String displayKey();

    /**
     * A long, matching customUpgradeCount.
     */
    long count();

    /**
     * The stack shown for the upgrade.
     */
    ItemStack item();
}
