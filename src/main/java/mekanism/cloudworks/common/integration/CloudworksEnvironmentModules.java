/*
 * Registers the lava heat and height machine modules, each bound to its simulation card item.
 */
package mekanism.cloudworks.common.integration;

import mekanism.cloudworks.api.CloudworksAPI;
import mekanism.cloudworks.api.module.MachineModuleType;
import mekanism.cloudworks.common.registries.CloudworksItems;

import net.minecraft.item.ItemStack;

/** 注册熔岩热量与高度模拟卡对应的环境模块。 */
public final class CloudworksEnvironmentModules {
    private CloudworksEnvironmentModules() {
    }

    /** 注册熔岩热量与高度模块，并绑定各自的模拟卡物品。 */
    public static void register() {
        // Each call registers the type returned by withItem, so the card item is bound before the
        // module is registered.
        CloudworksAPI.registerMachineModule(MachineModuleType.lavaHeat()
                .withItem(new ItemStack(CloudworksItems.LavaHeatSimulationCard)));
        CloudworksAPI.registerMachineModule(MachineModuleType.height()
                .withItem(new ItemStack(CloudworksItems.HeightSimulationCard)));
    }
}
