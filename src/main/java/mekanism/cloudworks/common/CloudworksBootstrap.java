/*
 * Performs the two bootstrap phases that the mod entry point calls. initBuiltins runs during init:
 * it binds the default speed and energy upgrade items, registers environment and Mekanism
 * built-ins, and applies queued API registrations. loadComplete runs once every mod is loaded: it
 * refreshes biome axes, installs hooks, applies pending registrations again, and then freezes each
 * registry in a fixed sequence. Validation steps sit after the freezes and script application they
 * depend on.
 */
package mekanism.cloudworks.common;

import mekanism.cloudworks.api.CloudworksAPI;
import mekanism.cloudworks.api.environment.BiomeAxes;
import mekanism.cloudworks.api.module.CloudworksUpgradeItems;
import mekanism.cloudworks.common.card.CloudworksCardEffects;
import mekanism.cloudworks.common.data.CloudworksExtensionRegistry;
import mekanism.cloudworks.common.integration.CloudworksEnvironmentModules;
import mekanism.cloudworks.common.integration.CloudworksHooks;
import mekanism.cloudworks.common.integration.CloudworksScriptRegistry;
import mekanism.cloudworks.common.item.ItemInfiniteResourceCard;
import mekanism.cloudworks.common.recipe.CloudworksAsyncRecipeAdmission;
import mekanism.cloudworks.common.registries.CloudworksItems;
import mekanism.cloudworks.common.registry.CloudworksApiRegistration;
import mekanism.cloudworks.common.registry.CloudworksAuxiliaryNodeRegistry;
import mekanism.cloudworks.common.registry.CloudworksMekanismBuiltins;
import mekanism.cloudworks.common.registry.CloudworksNodeMechanisms;
import mekanism.cloudworks.common.registry.CloudworksRegistries;
import mekanism.cloudworks.common.service.CloudworksLootInjections;
import mekanism.cloudworks.common.service.CloudworksNativeContracts;
import mekanism.cloudworks.common.service.CloudworksNodeEnvironment;
import mekanism.cloudworks.common.service.CloudworksSpawnTables;
import mekanism.cloudworks.common.special.CloudworksSpecialNodeArchetypes;
import mekanism.cloudworks.common.upgrade.CloudworksMachineModuleRegistry;
import mekanism.common.Upgrade;

import net.minecraft.item.ItemStack;

public final class CloudworksBootstrap {

    private CloudworksBootstrap() {
    }

    public static void initBuiltins() {
        CloudworksUpgradeItems.local().bindDefault(Upgrade.SPEED, new ItemStack(CloudworksItems.SpeedModule));
        CloudworksUpgradeItems.local().bindDefault(Upgrade.ENERGY, new ItemStack(CloudworksItems.EnergyModule));
        CloudworksEnvironmentModules.register();
        CloudworksMekanismBuiltins.register();
        CloudworksApiRegistration.applyPending();
    }

    public static void loadComplete() {
        BiomeAxes.refresh();
        CloudworksHooks.register();
        // This second call comes after the hooks are registered, so entries queued since init are
        // included before the freezes that follow.
        CloudworksApiRegistration.applyPending();
        CloudworksExtensionRegistry.freezeAndRegister();
        CloudworksMachineModuleRegistry.freezeAndRegister();
        CloudworksScriptRegistry.apply();
        // Upgrade item bindings are checked only after the module registry is frozen and scripts
        // have run, and before those bindings themselves are frozen below.
        CloudworksMachineModuleRegistry.validateUpgradeItemBindings();
        CloudworksSpecialNodeArchetypes.freezeAndRegister();
        // Auxiliary nodes queued through the API are drained into the registry, and only then is
        // the registry frozen.
        CloudworksAPI.freezeAndDrainAuxiliaryNodes(CloudworksAuxiliaryNodeRegistry::register);
        CloudworksAuxiliaryNodeRegistry.freeze();
        CloudworksLootInjections.freezeAndDrain();
        CloudworksApiRegistration.freezeAndRegister();
        CloudworksAsyncRecipeAdmission.freezeRegisteredAdapters();
        // Contracts are validated only after the API registrations and async recipe adapters are
        // frozen.
        CloudworksApiRegistration.validateRegisteredContracts();
        CloudworksNodeMechanisms.freeze();
        CloudworksNodeEnvironment.freeze();
        CloudworksSpawnTables.freeze();
        ((ItemInfiniteResourceCard) CloudworksItems.InfiniteResourceCard).refreshCreativeCards();
        CloudworksCardEffects.freeze();
        CloudworksUpgradeItems.local().freeze();
        CloudworksRegistries.freeze();
        CloudworksNativeContracts.refresh();
    }
}
