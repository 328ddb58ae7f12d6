// Stand-in for Mekanism Multiblock Machine 1.12.2's mekanism.multiblockmachine.common.MultiblockMachineUpgrades (outside code, served by no registry): only what the mod calls.
package mekanism.multiblockmachine.common;

import mekanism.api.EnumColor;
import mekanism.common.Upgrade;
import mekanism.common.item.ItemUpgrade;

import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;

/** The thread upgrade of Mekanism Multiblock Machine, with its item. */
public final class MultiblockMachineUpgrades {
    private static Item threadItem;

    public static final Upgrade THREAD = Upgrade.builder("mekanismmultiblockmachine", "thread")
          .maxInstalled(8)
          .color(EnumColor.AQUA)
          .stack(count -> new ItemStack(threadItem(), count))
          .register();

    private MultiblockMachineUpgrades() {
    }

    public static synchronized Item threadItem() {
        if (threadItem == null) {
            threadItem = new ItemUpgrade(THREAD);
            threadItem.setRegistryName("mekanismmultiblockmachine", "threadupgrade");
        }
        return threadItem;
    }
}
