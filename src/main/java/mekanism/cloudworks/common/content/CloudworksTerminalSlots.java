/*
 * Builds the five terminal upload slots and the checks that decide what they accept. The three
 * input slots take an item only while the config has terminal uploads turned on and the item fits
 * the slot: a registered machine or auxiliary node, an energy item, or an upgrade or machine
 * module; taking items out of them is always allowed. The two output slots are plain output slots
 * that differ only in position.
 */
package mekanism.cloudworks.common.content;

import javax.annotation.Nullable;

import mekanism.api.IContentsListener;
import mekanism.cloudworks.api.CloudworksAPI;
import mekanism.cloudworks.api.module.CloudworksUpgradeItems;
import mekanism.cloudworks.common.config.CloudworksConfig;
import mekanism.cloudworks.common.registry.CloudworksAuxiliaryNodeRegistry;
import mekanism.cloudworks.common.registry.CloudworksRegistries;
import mekanism.cloudworks.common.upgrade.CloudworksMachineModuleRegistry;
import mekanism.common.inventory.slot.BasicInventorySlot;
import mekanism.common.inventory.slot.EnergyInventorySlot;
import mekanism.common.inventory.slot.InputInventorySlot;
import mekanism.common.inventory.slot.OutputInventorySlot;

import net.minecraft.item.ItemStack;

/** Upload slots for Cloudworks terminals. */
public final class CloudworksTerminalSlots {

    private CloudworksTerminalSlots() {
    }

    public static InputInventorySlot machineInput(@Nullable IContentsListener listener, int x, int y) {
        // The config is read on every check, so turning uploads off blocks new inserts but leaves
        // items already in the slot alone.
        return new InputInventorySlot(stack -> uploadsEnabled() && acceptsMachine(stack),
              BasicInventorySlot.alwaysTrue, listener, x, y) {};
    }

    public static InputInventorySlot energyInput(@Nullable IContentsListener listener, int x, int y) {
        return new InputInventorySlot(stack -> uploadsEnabled() && acceptsEnergy(stack), BasicInventorySlot.alwaysTrue,
              listener, x, y) {
            @Override
            public int getLimit(ItemStack stack) {
                // Energy items are held one at a time.
                return 1;
            }
        };
    }

    /**
     * Any energy container item or an item the API reports as an infinite energy source.
     */
    public static boolean acceptsEnergy(ItemStack stack) {
        try {
            // The infinite-energy check runs first; a RuntimeException or LinkageError thrown by
            // either check gives false.
            return CloudworksAPI.isInfiniteEnergyItem(stack) || EnergyInventorySlot.isEnergyContainerItem(stack);
        } catch (RuntimeException | LinkageError broken) {
            // A faulty item is treated as not accepted.
            return false;
        }
    }

    public static InputInventorySlot upgradeInput(@Nullable IContentsListener listener, int x, int y) {
        return new InputInventorySlot(stack -> uploadsEnabled() && acceptsUpgrade(stack), BasicInventorySlot.alwaysTrue,
              listener, x, y) {};
    }

    public static OutputInventorySlot machineOutput(@Nullable IContentsListener listener, int x, int y) {
        // Both output slots are built alike and differ only in the position given.
        return OutputInventorySlot.at(listener, x, y);
    }

    public static OutputInventorySlot upgradeOutput(@Nullable IContentsListener listener, int x, int y) {
        return OutputInventorySlot.at(listener, x, y);
    }

    public static boolean acceptsMachine(ItemStack stack) {
        // Empty stacks are turned away before either registry lookup.
        return !stack.func_190926_b() && (CloudworksRegistries.isRegistered(stack) || CloudworksAuxiliaryNodeRegistry.byItem(stack) != null);
    }

    public static boolean uploadsEnabled() {
        return CloudworksConfig.currentSettings().terminalItemUploadsEnabled;
    }

    public static boolean acceptsUpgrade(ItemStack stack) {
        return CloudworksUpgradeItems.accepts(stack) || CloudworksMachineModuleRegistry.typeForItem(stack) != null;
    }
}
