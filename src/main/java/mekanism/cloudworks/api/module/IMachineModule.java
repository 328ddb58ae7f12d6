package mekanism.cloudworks.api.module;

import java.util.Map;
import java.util.UUID;

import mekanism.cloudworks.api.environment.CloudworksGenerationContext;

import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;

/**
 * A read-only view of one installed machine module.
 */
public interface IMachineModule<MODULE extends ICustomMachineModule<MODULE>> {

    /**
     * The MODULE parameter ties this type, the custom instance and this view to one module class.
     */
    MachineModuleType<MODULE> getData();

    MODULE getCustomInstance();

    int getInstalledCount();

    /** Effective installed count. */
    int getEffectiveInstalledCount();

    /** Where this module view comes from. */
    MachineModuleSource getSource();

    UUID getSourceNodeId();

    UUID getMachineNodeId();

    UUID getLineId();

    String getBranchId();

    /** Machine identity this module is installed on. */
    ItemStack getMachineIdentity();

    long getMachineCount();

    String getRecipeId();

    long getInstalledCount(ResourceLocation moduleId);

    Map<ResourceLocation, Long> getAllInstalledCounts();

    /** Environment data for this module. */
    CloudworksGenerationContext getEnvironment();

    /** Snapshot of the machine context. */
    MachineContextSnapshot getMachineContext();
}
