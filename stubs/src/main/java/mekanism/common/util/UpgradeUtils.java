// Stand-in for Mekanism 1.12.2's mekanism.common.util.UpgradeUtils (outside code, served by no registry): only what the mod calls.
package mekanism.common.util;

import mekanism.common.Upgrade;

import net.minecraft.item.ItemStack;

public final class UpgradeUtils {
    private UpgradeUtils() {
    }

    /** One item of the upgrade kind: as the kind makes it. */
    public static ItemStack getStack(Upgrade upgrade) {
        return getStack(upgrade, 1);
    }

    public static ItemStack getStack(Upgrade upgrade, int count) {
        return upgrade.getStack(count);
    }
}
