// Stand-in for Thermal Expansion's cofh.thermalexpansion.init.TEItems (outside code, served by no registry): only what the mod uses.
package cofh.thermalexpansion.init;

import net.minecraft.item.Item;

/** Thermal Expansion's items; whoever registers them (the host) stores them here. */
public final class TEItems {

    public static Item itemAugment;

    private TEItems() {
    }
}
