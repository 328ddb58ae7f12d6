/*
 * A script-facing facade that registers multiblock machines under an item stack, one method per
 * kind listed by types(). Most of the builders go through bind, which checks the duration,
 * parallelism and layout against the adapter before registering a single processing recipe mode
 * with exact-NBT identity. fission, turbine and fusion first require the generators mod and throw
 * IllegalStateException if it is absent. sps does not use bind: it checks only the duration and
 * skips the layout validation.
 */
package mekanism.cloudworks.common.integration;

import java.util.Collections;

import mekanism.api.qio.resource.QIOResourceCodecs;
import mekanism.cloudworks.api.CloudworksAPI;
import mekanism.cloudworks.api.machine.CloudworksMachineAdapter;
import mekanism.cloudworks.api.machine.CloudworksMachineDefinition;
import mekanism.cloudworks.api.machine.CloudworksThermalContracts;
import mekanism.cloudworks.api.machine.CloudworksThermalPlan;
import mekanism.cloudworks.api.machine.MachineExecutionProfile;
import mekanism.cloudworks.api.machine.MachineIdentityPolicy;
import mekanism.cloudworks.api.machine.MachineSlotLayout;
import mekanism.cloudworks.api.module.MachineUpgradePolicy;
import mekanism.cloudworks.api.recipe.CloudworksRecipeMode;
import mekanism.cloudworks.common.recipe.CloudworksBoilerRecipeAdapter;
import mekanism.cloudworks.common.recipe.CloudworksFissionReactorRecipeAdapter;
import mekanism.cloudworks.common.recipe.CloudworksFusionReactorRecipeAdapter;
import mekanism.cloudworks.common.recipe.CloudworksSPSRecipeAdapter;
import mekanism.cloudworks.common.recipe.CloudworksThermalEvaporationRecipeAdapter;
import mekanism.cloudworks.common.recipe.CloudworksTurbineRecipeAdapter;
import mekanism.common.recipe.RecipeHandler;

import net.minecraft.item.ItemStack;
import net.minecraftforge.fml.common.Loader;

/** 供脚本注册多方块机器的门面，注册前校验参数与依赖模组。 */
public final class CloudworksMultiblocks {
    private CloudworksMultiblocks() {
    }

    /**
     * A new array is built on each call, so a caller that changes it does not affect later calls.
     */
    public static String[] types() {
        return new String[]{"fusion", "turbine", "evaporation", "boiler", "fission_water", "fission_sodium", "sps"};
    }

    /**
     * This is the only builder whose parallelism is chosen by the caller. input and output size
     * the two fluid ports, and a parallelism below 1 is rejected in bind.
     */
    public static void evaporation(ItemStack machine, int parallel, int ticks, int input, int output) {
        bind(machine, parallel, ticks, 0,
                new MachineSlotLayout().add("fluid_input", QIOResourceCodecs.FLUID_STACK_ID, MachineSlotLayout.PortRole.INPUT, input)
                        .add("fluid_output", QIOResourceCodecs.FLUID_STACK_ID, MachineSlotLayout.PortRole.OUTPUT, output),
                new CloudworksThermalEvaporationRecipeAdapter(RecipeHandler.Recipe.THERMAL_EVAPORATION_PLANT.get()),
                CloudworksThermalContracts.evaporation());
    }

    /**
     * Defaults the SPS to exact-NBT identity, the same identity that bind uses.
     */
    public static void sps(ItemStack machine, int ticks, double capacity) {
        sps(machine, ticks, capacity, MachineIdentityPolicy.exactNbt());
    }

    public static void sps(ItemStack machine, int ticks, double capacity, MachineIdentityPolicy identity) {
        // The duration is checked before anything is built, so a tick count below 1 throws
        // IllegalArgumentException and registers nothing.
        positiveTicks(ticks);
        MachineSlotLayout layout = new MachineSlotLayout()
                .add("gas_input", QIOResourceCodecs.GAS_STACK_ID, MachineSlotLayout.PortRole.INPUT, 1_000)
                .add("gas_output", QIOResourceCodecs.GAS_STACK_ID, MachineSlotLayout.PortRole.OUTPUT, 1_000);
        CloudworksSPSRecipeAdapter adapter = new CloudworksSPSRecipeAdapter(ticks);
        // The SPS recipe mode carries a null layout. The energy capacity is the caller's value,
        // and there is no thermal plan.
        CloudworksAPI.registerMachine(new CloudworksMachineDefinition(machine,
                new MachineExecutionProfile(1, 0, capacity, 1, MachineUpgradePolicy.NONE), layout,
                identity, Collections.singletonList(new CloudworksRecipeMode(
                "cloudworks:processing", 0, null, adapter))));
    }

    /**
     * The boiler has water and steam ports sized by fluidCapacity and coolant ports sized by
     * gasCapacity. Its adapter and thermal contract both take the same water and ticks values.
     */
    public static void boiler(ItemStack machine, int water, int ticks, int fluidCapacity, int gasCapacity) {
        bind(machine, 1, ticks, 0,
                new MachineSlotLayout()
                        .add("water_input", QIOResourceCodecs.FLUID_STACK_ID, MachineSlotLayout.PortRole.INPUT, fluidCapacity)
                        .add("heated_coolant_input", QIOResourceCodecs.GAS_STACK_ID, MachineSlotLayout.PortRole.INPUT, gasCapacity)
                        .add("steam_output", QIOResourceCodecs.FLUID_STACK_ID, MachineSlotLayout.PortRole.OUTPUT, fluidCapacity)
                        .add("cooled_coolant_output", QIOResourceCodecs.GAS_STACK_ID, MachineSlotLayout.PortRole.OUTPUT, gasCapacity),
                new CloudworksBoilerRecipeAdapter(water, ticks), CloudworksThermalContracts.boiler(water, ticks));
    }

    /**
     * Fuel and waste share fuelCapacity. The coolant side is gas when sodium is true and water and
     * steam fluid otherwise, with both ports sized by coolantCapacity.
     */
    public static void fission(ItemStack machine, boolean sodium, int ticks, int fuelCapacity, int coolantCapacity) {
        generators();
        MachineSlotLayout layout = new MachineSlotLayout()
                .add("fuel_input", QIOResourceCodecs.GAS_STACK_ID, MachineSlotLayout.PortRole.INPUT, fuelCapacity)
                .add("waste_output", QIOResourceCodecs.GAS_STACK_ID, MachineSlotLayout.PortRole.OUTPUT, fuelCapacity);
        if (sodium) {
            layout.add("coolant_input", QIOResourceCodecs.GAS_STACK_ID, MachineSlotLayout.PortRole.INPUT, coolantCapacity)
                    .add("heated_coolant_output", QIOResourceCodecs.GAS_STACK_ID, MachineSlotLayout.PortRole.OUTPUT, coolantCapacity);
        } else {
            layout.add("water_input", QIOResourceCodecs.FLUID_STACK_ID, MachineSlotLayout.PortRole.INPUT, coolantCapacity)
                    .add("steam_output", QIOResourceCodecs.FLUID_STACK_ID, MachineSlotLayout.PortRole.OUTPUT, coolantCapacity);
        }
        bind(machine, 1, ticks, 0, layout, new CloudworksFissionReactorRecipeAdapter(sodium, ticks),
                CloudworksThermalContracts.fission(sodium, ticks));
    }

    /**
     * The turbine runs with a duration of 1 tick and no thermal plan. The steam, blade, coil and
     * condenser counts go only to the adapter.
     */
    public static void turbine(ItemStack machine, int steam, int blades, int coils, int condensers,
            int steamCapacity, int waterCapacity, double energyCapacity) {
        generators();
        bind(machine, 1, 1, energyCapacity,
                new MachineSlotLayout()
                        .add("steam_input", QIOResourceCodecs.FLUID_STACK_ID, MachineSlotLayout.PortRole.INPUT, steamCapacity)
                        .add("water_output", QIOResourceCodecs.FLUID_STACK_ID, MachineSlotLayout.PortRole.OUTPUT, waterCapacity),
                new CloudworksTurbineRecipeAdapter(steam, blades, coils, condensers));
    }

    public static void fusion(ItemStack machine, int injection, boolean cooled, int gasCapacity, int fluidCapacity,
            double energyCapacity) {
        // Checked first because fusionPlan reads Mekanism Generators classes and config.
        generators();
        MachineSlotLayout layout = new MachineSlotLayout()
                .add("fuel_input", QIOResourceCodecs.GAS_STACK_ID, MachineSlotLayout.PortRole.INPUT, gasCapacity)
                .add("deuterium_input", QIOResourceCodecs.GAS_STACK_ID, MachineSlotLayout.PortRole.INPUT, gasCapacity)
                .add("tritium_input", QIOResourceCodecs.GAS_STACK_ID, MachineSlotLayout.PortRole.INPUT, gasCapacity);
        // The fluid ports are added only for a cooled reactor. An uncooled one has just its three
        // gas inputs, and fluidCapacity is then ignored.
        if (cooled) {
            layout.add("fluid_input", QIOResourceCodecs.FLUID_STACK_ID, MachineSlotLayout.PortRole.INPUT, fluidCapacity)
                    .add("fluid_output", QIOResourceCodecs.FLUID_STACK_ID, MachineSlotLayout.PortRole.OUTPUT, fluidCapacity);
        }
        bind(machine, 1, 1, energyCapacity, layout, new CloudworksFusionReactorRecipeAdapter(injection, cooled),
                CloudworksGeneratorsIntegration.fusionPlan(injection, cooled));
    }

    /**
     * Registers with no thermal plan.
     */
    private static void bind(ItemStack machine, int parallel, int ticks, double capacity,
            MachineSlotLayout layout, CloudworksMachineAdapter adapter) {
        bind(machine, parallel, ticks, capacity, layout, adapter, null);
    }

    private static void bind(ItemStack machine, int parallel, int ticks, double capacity,
            MachineSlotLayout layout, CloudworksMachineAdapter adapter, CloudworksThermalPlan thermal) {
        // Both the duration and parallelism checks throw IllegalArgumentException before any
        // registration, so a bad call leaves the registry unchanged.
        positiveTicks(ticks);
        if (parallel < 1) {
            throw new IllegalArgumentException("Invalid multiblock parallelism");
        }
        // The layout is checked against the adapter before registration.
        CloudworksScriptMachines.validate(layout, adapter);
        // Every bound multiblock gets exactly one recipe mode, at index 0 with a null layout,
        // along with exact-NBT identity and no upgrade policy.
        CloudworksAPI.registerMachine(new CloudworksMachineDefinition(machine,
                new MachineExecutionProfile(parallel, 0, capacity, ticks, MachineUpgradePolicy.NONE), layout,
                MachineIdentityPolicy.exactNbt(), Collections.singletonList(new CloudworksRecipeMode(
                "cloudworks:processing", 0, null, adapter)), null, thermal));
    }

    private static void positiveTicks(int ticks) {
        if (ticks < 1) {
            throw new IllegalArgumentException("Invalid multiblock duration");
        }
    }

    /**
     * Checks at call time, not at class load, so the other builders stay usable without the
     * generators mod.
     */
    private static void generators() {
        if (!Loader.isModLoaded("mekanismgenerators")) {
            throw new IllegalStateException("This multiblock requires mekanismgenerators");
        }
    }
}
