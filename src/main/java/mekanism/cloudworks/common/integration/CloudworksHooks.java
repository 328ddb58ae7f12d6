/*
 * Decides which mod integrations to register, based on which other mods are loaded. register()
 * queries the Forge Loader and passes one flag per mod to the overload, which gates each
 * integration. Each integration method carries @Optional.Method, so Forge strips it when its mod
 * is absent; every call to one must therefore stay behind the matching flag.
 */
package mekanism.cloudworks.common.integration;

import mekanism.cloudworks.api.CloudworksAPI;
import mekanism.cloudworks.common.integration.ic2.CloudworksIc2Generators;
import mekanism.cloudworks.common.integration.ic2.CloudworksIc2Machines;
import mekanism.cloudworks.common.integration.moremachine.CloudworksMoreMachineIntegration;
import mekanism.cloudworks.common.integration.multiblockmachine.CloudworksMultiblockMachineIntegration;
import mekanism.cloudworks.common.integration.multiblockmachine.CloudworksThreadModule;
import mekanism.cloudworks.common.integration.te.CloudworksTeAuxiliaries;
import mekanism.cloudworks.common.integration.te.CloudworksTeDevices;
import mekanism.cloudworks.common.integration.te.CloudworksTeDynamos;
import mekanism.cloudworks.common.integration.te.CloudworksTeMachines;

import net.minecraftforge.fml.common.Loader;
import net.minecraftforge.fml.common.Optional;

public final class CloudworksHooks {

    public static final String MORE_MACHINE_MOD_ID = "mekceumoremachine";
    public static final String MULTIBLOCK_MACHINE_MOD_ID = "mekanismmultiblockmachine";
    public static final String CRAFTTWEAKER_MOD_ID = "crafttweaker";
    public static final String THERMAL_EXPANSION_MOD_ID = "thermalexpansion";
    public static final String IC2_MOD_ID = "ic2";

    private CloudworksHooks() {
    }

    public static void register() {
        // The generators id is written inline here and in its annotation below instead of using a
        // constant.
        register(Loader.isModLoaded(MORE_MACHINE_MOD_ID), Loader.isModLoaded(MULTIBLOCK_MACHINE_MOD_ID),
                Loader.isModLoaded("mekanismgenerators"), Loader.isModLoaded(THERMAL_EXPANSION_MOD_ID),
                Loader.isModLoaded(IC2_MOD_ID));
    }

    /** 按各模组的加载状态注册对应集成。 */
    static void register(boolean moreMachineLoaded, boolean multiblockMachineLoaded, boolean generatorsLoaded,
            boolean thermalExpansionLoaded, boolean industrialCraftLoaded) {
        // The thread module is registered only when the more machine mod is present and the
        // multiblock machine mod is not.
        if (moreMachineLoaded && !multiblockMachineLoaded) {
            CloudworksAPI.registerMachineModule(CloudworksThreadModule.type());
        }
        if (moreMachineLoaded) {
            registerMoreMachine();
        }
        // Generators are registered before the multiblock machine integration, and that
        // integration is told whether generators are loaded.
        if (generatorsLoaded) {
            registerGenerators();
        }
        if (multiblockMachineLoaded) {
            registerMultiblockMachine(generatorsLoaded);
        }
        if (thermalExpansionLoaded) {
            registerThermalExpansion();
        }
        if (industrialCraftLoaded) {
            registerIndustrialCraft2();
        }
    }

    @Optional.Method(modid = MORE_MACHINE_MOD_ID)
    private static void registerMoreMachine() {
        CloudworksMoreMachineIntegration.register();
    }

    @Optional.Method(modid = "mekanismgenerators")
    private static void registerGenerators() {
        CloudworksGeneratorsIntegration.register();
    }

    @Optional.Method(modid = MULTIBLOCK_MACHINE_MOD_ID)
    private static void registerMultiblockMachine(boolean generatorsLoaded) {
        CloudworksMultiblockMachineIntegration.register(generatorsLoaded);
    }

    @Optional.Method(modid = THERMAL_EXPANSION_MOD_ID)
    private static void registerThermalExpansion() {
        // The Thermal Expansion parts register in this order: auxiliaries, machines, dynamos,
        // devices. The IC2 machines likewise register before the IC2 generators.
        CloudworksTeAuxiliaries.register();
        CloudworksTeMachines.register();
        CloudworksTeDynamos.register();
        CloudworksTeDevices.register();
    }

    @Optional.Method(modid = IC2_MOD_ID)
    private static void registerIndustrialCraft2() {
        CloudworksIc2Machines.register();
        CloudworksIc2Generators.register();
    }
}
