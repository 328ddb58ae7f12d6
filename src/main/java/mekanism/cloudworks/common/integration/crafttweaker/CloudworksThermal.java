/*
 * Script actions that change the thermal behaviour of machines already registered with Cloudworks,
 * or register new heater machines. capacitor and solarPanels convert the script stack straight
 * away. The deferred action then looks up the machine's current thermal plan through require,
 * derives a changed plan and registers it again. resistive and fuelwood each register a complete
 * machine definition with a fixed execution profile, exact-NBT identity and a thermal contract.
 * Each action is handed to CloudworksScriptAction.submit along with a description that includes
 * the stack.
 */
package mekanism.cloudworks.common.integration.crafttweaker;

import crafttweaker.annotations.ZenRegister;
import crafttweaker.api.item.IItemStack;

import java.util.Collections;

import mekanism.api.qio.resource.QIOResourceCodecs;
import mekanism.cloudworks.api.CloudworksAPI;
import mekanism.cloudworks.api.machine.CloudworksMachineDefinition;
import mekanism.cloudworks.api.machine.CloudworksMachineInfo;
import mekanism.cloudworks.api.machine.CloudworksThermalContracts;
import mekanism.cloudworks.api.machine.CloudworksThermalPlan;
import mekanism.cloudworks.api.machine.MachineExecutionProfile;
import mekanism.cloudworks.api.machine.MachineIdentityPolicy;
import mekanism.cloudworks.api.machine.MachineSlotLayout;
import mekanism.cloudworks.api.module.MachineUpgradePolicy;

import net.minecraft.item.ItemStack;

import stanhebben.zenscript.annotations.ZenClass;
import stanhebben.zenscript.annotations.ZenMethod;

@ZenClass("mods.cloudworks.Thermal")
@ZenRegister
public final class CloudworksThermal {

    private CloudworksThermal() {}

    @ZenMethod
    public static void capacitor(final IItemStack machine, final double heatCapacity,
          final double inverseHeatConductionCoefficient, final double inverseInsulationCoefficient) {
        // Converted at script-call time, outside the deferred action.
        final ItemStack stack = CloudworksMachines.stack(machine);
        CloudworksScriptAction.submit("Cloudworks thermal capacitor on " + stack, () -> {
            // The plan is looked up when the action runs, not when the script line is read.
            final CloudworksThermalPlan current = require(stack);
            CloudworksAPI.registerThermalPlan(stack, current.withCapacitor(heatCapacity, inverseHeatConductionCoefficient, inverseInsulationCoefficient));
        }, true);
    }

    @ZenMethod
    public static void solarPanels(final IItemStack machine, final int panels) {
        final ItemStack stack = CloudworksMachines.stack(machine);
        CloudworksScriptAction.submit("Cloudworks evaporation solar panels on " + stack, () -> {
            final CloudworksThermalPlan current = require(stack);
            // Only EVAPORATION plans accept panels. The lava and nether environment heat values
            // are carried over unchanged, and only the panel count is replaced.
            if (current.kind != CloudworksThermalPlan.Kind.EVAPORATION) {
                throw new IllegalArgumentException("Solar panels require an evaporation tower");
            }
            CloudworksAPI.registerThermalPlan(stack, current.withEnvironment(current.lavaEnvironmentHeat, current.netherEnvironmentHeat, panels));
        }, true);
    }

    @ZenMethod
    public static void resistive(final IItemStack machine, final double consumptionRate, final double energyCapacity) {
        final ItemStack stack = CloudworksMachines.stack(machine);
        // Declares no slots at all. Only the consumption rate and energy capacity come from the
        // script, and the resistive contract supplies the thermal behaviour.
        CloudworksScriptAction.submit("Cloudworks resistive heater " + stack, () -> CloudworksAPI.registerMachine(new CloudworksMachineDefinition(stack,
              new MachineExecutionProfile(1, consumptionRate, energyCapacity, 1, MachineUpgradePolicy.NONE), new MachineSlotLayout(),
              MachineIdentityPolicy.exactNbt(), Collections.emptyList(), null, CloudworksThermalContracts.resistive())));
    }

    @ZenMethod
    public static void fuelwood(final IItemStack machine, final int itemCapacity) {
        final ItemStack stack = CloudworksMachines.stack(machine);
        // The energy values in the profile are zero. A single itemCapacity sizes both the item
        // input and the item output slot, so fuelwood(x, 16) gives each slot a capacity of 16.
        CloudworksScriptAction.submit("Cloudworks fuelwood heater " + stack, () -> CloudworksAPI.registerMachine(new CloudworksMachineDefinition(stack,
              new MachineExecutionProfile(1, 0.0, 0.0, 1, MachineUpgradePolicy.NONE),
              new MachineSlotLayout()
                    .add("item_input", QIOResourceCodecs.ITEM_STACK_ID, MachineSlotLayout.PortRole.INPUT, itemCapacity)
                    .add("item_output", QIOResourceCodecs.ITEM_STACK_ID, MachineSlotLayout.PortRole.OUTPUT, itemCapacity),
              MachineIdentityPolicy.exactNbt(), Collections.emptyList(), null, CloudworksThermalContracts.fuelwood())));
    }

    /**
     * Throws IllegalArgumentException unless the machine is registered, has a thermal plan and its
     * aliasTarget passes func_190926_b. All three conditions must hold before the plan is
     * returned.
     */
    private static CloudworksThermalPlan require(final ItemStack stack) {
        final CloudworksMachineInfo info = CloudworksAPI.machineInfo(stack);
        final CloudworksThermalPlan plan = info.thermal();
        if (!info.registered() || plan == null || !info.aliasTarget().func_190926_b()) {
            throw new IllegalArgumentException("A registered non-alias thermal machine is required");
        }
        return plan;
    }
}
