/*
 * Defines the gas upgrade as a built-in machine module and computes its speed multiplier. type()
 * builds the module type, with its install cap taken from the gas upgrade's maximum installed
 * count, and attaches the gas upgrade item when it can. multiplier() reads the node's profile cap
 * and its installed count to scale a time value.
 */
package mekanism.cloudworks.common.integration;

import mekanism.cloudworks.api.module.ICustomMachineModule;
import mekanism.cloudworks.api.module.MachineModuleType;
import mekanism.cloudworks.common.data.MachineNodeData;
import mekanism.cloudworks.common.upgrade.CloudworksUpgradeEffects;
import mekanism.common.Upgrade;

import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;

/** Mek 气体升级：按单位机械折算后的升级数量削减倍率。 */
public final class CloudworksGasUpgrade implements ICustomMachineModule<CloudworksGasUpgrade> {
    public static final ResourceLocation ID = new ResourceLocation("cloudworks", "mek_gas");

    /** 注册气体模块，优先绑定 Mek 气体升级物品，物品不可用时返回未绑定物品的模块。 */
    public static MachineModuleType<CloudworksGasUpgrade> type() {
        MachineModuleType<CloudworksGasUpgrade> type = MachineModuleType.builtInModule(ID,
                Upgrade.GAS.getMaxInstalled(), "upgrade.gas", new CloudworksGasUpgrade());
        // The gas upgrade classes can be missing or incompatible at runtime, so the item lookup is
        // guarded.
        try {
            ItemStack item = Upgrade.GAS.getStack();
            // The item is bound only if the stack passes its first check and its item has a
            // registry name; otherwise the bare type is returned.
            return item.func_190926_b() || item.func_77973_b().getRegistryName() == null ? type : type.withItem(item);
        } catch (LinkageError unavailable) {
            return type;
        }
    }

    /** 按已安装升级占上限的比例计算倍率，再除以 time；未允许该升级时返回 1。 */
    public static double multiplier(MachineNodeData node, double time) {
        int maximum = node.capabilities().profile() == null ? 0
                : node.capabilities().profile().upgradePolicy().maxCustom(ID);
        if (maximum <= 0) {
            return 1.0;
        }
        // The installed count is shared out per machine, with a machine count of zero treated as
        // one, and capped at the profile maximum. With a maximum of 8 and 16 upgrades over 2
        // machines, count is 8.
        double count = Math.min(maximum, node.customUpgrades().count(ID) / Math.max(1L, node.machineCount()));
        // With B = settings()[1], a full count of 8 of 8 gives B^-1/time, and 4 of 8 gives
        // B^-0.5/time.
        return Math.pow(CloudworksUpgradeEffects.settings()[1], -count / maximum) / time;
    }
}
