/*
 * Exposes the multiblock declarations to ZenScript as static methods under
 * mods.cloudworks.Multiblocks. Each declaring method passes the script item through
 * CloudworksMachines.stack at once, then hands CloudworksScriptAction a Runnable that calls the
 * matching CloudworksMultiblocks method with the same arguments. The multiblock is therefore
 * declared only when that queued Runnable runs, not during the script call, while getTypes answers
 * immediately.
 */
package mekanism.cloudworks.common.integration.crafttweaker;

import crafttweaker.annotations.ZenRegister;
import crafttweaker.api.item.IItemStack;

import mekanism.cloudworks.common.integration.CloudworksMultiblocks;

import net.minecraft.item.ItemStack;

import stanhebben.zenscript.annotations.ZenClass;
import stanhebben.zenscript.annotations.ZenMethod;

/**
 * CraftTweaker declaration of existing reference multiblocks.
 */
@ZenClass("mods.cloudworks.Multiblocks")
@ZenRegister
public final class CloudworksMultiblockTypes {

    /**
     * Private so the class is used only through its static script entry points.
     */
    private CloudworksMultiblockTypes() {
    }

    @ZenMethod
    public static String[] getTypes() {
        // Read directly rather than queued, so the result reflects CloudworksMultiblocks at the
        // moment the script calls it.
        return CloudworksMultiblocks.types();
    }

    @ZenMethod
    public static void evaporation(final IItemStack item, final int parallel, final int ticks,
          final int inputCapacity, final int outputCapacity) {
        // Resolved before submitting, so a failure here surfaces at the script call and escapes
        // the logging wrapper in CloudworksScriptAction; the lambda captures this stack.
        ItemStack machine = CloudworksMachines.stack(item);
        // The stack's string form becomes part of the description, which CraftTweaker reports for
        // this action and which prefixes any rethrown error message.
        CloudworksScriptAction.submit("Cloudworks evaporation tower " + machine,
              () -> CloudworksMultiblocks.evaporation(machine, parallel, ticks, inputCapacity, outputCapacity));
    }

    @ZenMethod
    public static void sps(final IItemStack item, final int ticks, final double energyCapacity) {
        ItemStack machine = CloudworksMachines.stack(item);
        CloudworksScriptAction.submit("Cloudworks SPS " + machine,
              () -> CloudworksMultiblocks.sps(machine, ticks, energyCapacity));
    }

    @ZenMethod
    public static void boiler(final IItemStack item, final int waterPerOperation, final int ticks,
          final int fluidCapacity, final int gasCapacity) {
        ItemStack machine = CloudworksMachines.stack(item);
        CloudworksScriptAction.submit("Cloudworks boiler " + machine,
              () -> CloudworksMultiblocks.boiler(machine, waterPerOperation, ticks, fluidCapacity, gasCapacity));
    }

    @ZenMethod
    public static void fission(final IItemStack item, final boolean sodiumCooling, final int ticks,
          final int fuelCapacity, final int coolantCapacity) {
        ItemStack machine = CloudworksMachines.stack(item);
        CloudworksScriptAction.submit("Cloudworks fission reactor " + machine,
              () -> CloudworksMultiblocks.fission(machine, sodiumCooling, ticks, fuelCapacity, coolantCapacity));
    }

    @ZenMethod
    public static void turbine(final IItemStack item, final int steamPerTick, final int blades,
          final int coils, final int condensers, final int steamCapacity, final int waterCapacity,
          final double energyCapacity) {
        ItemStack machine = CloudworksMachines.stack(item);
        CloudworksScriptAction.submit("Cloudworks industrial turbine " + machine,
              () -> CloudworksMultiblocks.turbine(machine, steamPerTick, blades, coils, condensers,
                    steamCapacity, waterCapacity, energyCapacity));
    }

    @ZenMethod
    public static void fusion(final IItemStack item, final int injectionRate, final boolean activelyCooled,
          final int gasCapacity, final int fluidCapacity, final double energyCapacity) {
        ItemStack machine = CloudworksMachines.stack(item);
        // Arguments are forwarded unchanged with no range checks here, so bad values reach
        // CloudworksMultiblocks.fusion only when the queued declaration runs.
        CloudworksScriptAction.submit("Cloudworks fusion reactor " + machine,
              () -> CloudworksMultiblocks.fusion(machine, injectionRate, activelyCooled,
                    gasCapacity, fluidCapacity, energyCapacity));
    }
}
