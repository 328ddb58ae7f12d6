/*
 * Exposes the IC2 overclocker and energy storage upgrades as Cloudworks machine modules, each
 * allowing up to 256 per machine. The two factories build a fresh module type on every call and
 * pass the EU-to-Forge-Energy ratio into the module's handler, so register and accept each use
 * their own instances built from the same ids.
 */
package mekanism.cloudworks.common.integration.ic2;

import ic2.core.item.upgrade.ItemUpgradeModule;
import ic2.core.ref.ItemName;

import mekanism.cloudworks.api.CloudworksAPI;
import mekanism.cloudworks.api.module.MachineModuleType;
import mekanism.cloudworks.api.module.UpgradeAxis;

import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;

public final class CloudworksIc2UpgradeModules {

    public static final ResourceLocation OVERCLOCKER = new ResourceLocation("ic2", "overclocker");
    public static final ResourceLocation STORAGE = new ResourceLocation("ic2", "energy_storage");

    private CloudworksIc2UpgradeModules() {
    }

    public static void register(double euToForgeEnergy) {
        CloudworksAPI.registerMachineModule(overclocker(euToForgeEnergy));
        CloudworksAPI.registerMachineModule(storage(euToForgeEnergy));
    }

    public static MachineModuleType<CloudworksIc2Overclocker> overclocker(double euToForgeEnergy) {
        // Only the overclocker declares the speed upgrade axis; the storage module below declares
        // none.
        MachineModuleType<CloudworksIc2Overclocker> module = MachineModuleType.custom(
                OVERCLOCKER,
                256,
                "ic2.upgrade.overclocker",
                new CloudworksIc2Overclocker(euToForgeEnergy)
        ).withUpgradeAxes(UpgradeAxis.SPEED);
        // When the IC2 upgrade item has no instance the stack falls back to empty, and the next
        // line then returns the module with no item attached.
        ItemStack stack = ItemName.upgrade.hasInstance() ? ItemName.upgrade.getItemStack(ItemUpgradeModule.UpgradeType.overclocker) : ItemStack.field_190927_a;
        return stack.func_190926_b() ? module : module.withItem(stack);
    }

    public static MachineModuleType<CloudworksIc2StorageUpgrade> storage(double euToForgeEnergy) {
        MachineModuleType<CloudworksIc2StorageUpgrade> module = MachineModuleType.custom(
                STORAGE,
                256,
                "ic2.upgrade.energy_storage",
                new CloudworksIc2StorageUpgrade(euToForgeEnergy)
        );
        ItemStack stack = ItemName.upgrade.hasInstance() ? ItemName.upgrade.getItemStack(ItemUpgradeModule.UpgradeType.energy_storage) : ItemStack.field_190927_a;
        return stack.func_190926_b() ? module : module.withItem(stack);
    }

    /**
     * Lets the given machine accept up to 256 of each upgrade; it does not register the module
     * types, which is left to register.
     */
    public static void accept(ItemStack machine, double euToForgeEnergy) {
        CloudworksAPI.acceptMachineUpgrade(
                machine,
                overclocker(euToForgeEnergy),
                256
        );
        CloudworksAPI.acceptMachineUpgrade(
                machine,
                storage(euToForgeEnergy),
                256
        );
    }
}
