/*
 * Exposes machine registration, aliasing, profile edits and read-only queries to scripts. Every
 * method first normalizes its item arguments through stack, which the other script classes in this
 * package reuse to turn a script item into a concrete ItemStack. Mutations validate their
 * arguments immediately and wrap the registry change in a lambda given to
 * CloudworksScriptAction.submit. Checks that depend on registry state, such as duplicate
 * registration or an existing profile, sit inside that lambda so they see the state at the moment
 * it runs. The getters query CloudworksAPI.machineInfo directly and report 0, an empty string,
 * null or an empty array when no profile, alias or layout is present.
 */
package mekanism.cloudworks.common.integration.crafttweaker;

import crafttweaker.CraftTweakerAPI;
import crafttweaker.annotations.ZenRegister;
import crafttweaker.api.item.IItemStack;
import crafttweaker.api.minecraft.CraftTweakerMC;

import java.util.Objects;

import mekanism.cloudworks.api.CloudworksAPI;
import mekanism.cloudworks.api.machine.CloudworksMachineDefinition;
import mekanism.cloudworks.api.machine.MachineExecutionProfile;
import mekanism.cloudworks.api.machine.MachineIdentityPolicy;
import mekanism.cloudworks.api.machine.MachineLineUpgradePolicy;
import mekanism.cloudworks.api.machine.MachineSlotLayout;

import net.minecraft.item.ItemStack;
import net.minecraftforge.oredict.OreDictionary;

import stanhebben.zenscript.annotations.ZenClass;
import stanhebben.zenscript.annotations.ZenMethod;

/**
 * CraftTweaker declarations for Cloudworks machines.
 */
@ZenClass("mods.cloudworks.Machines")
@ZenRegister
public final class CloudworksMachines {

    private CloudworksMachines() {
    }

    /**
     * Shared normalizer: a null argument, a null conversion result, a stack for which
     * func_190926_b is true, and wildcard metadata all throw IllegalArgumentException; otherwise
     * the func_77946_l result, after func_190920_e(1), is returned.
     */
    static ItemStack stack(IItemStack source) {
        if (source == null) {
            throw new IllegalArgumentException("Machine item cannot be null");
        }
        ItemStack stack = CraftTweakerMC.getItemStack(source);
        if (stack == null || stack.func_190926_b() || stack.func_77960_j() == OreDictionary.WILDCARD_VALUE) {
            throw new IllegalArgumentException("Machine identity requires a concrete item");
        }
        stack = stack.func_77946_l();
        stack.func_190920_e(1);
        return stack;
    }

    @ZenMethod
    public static void registerAlias(IItemStack alias, IItemStack target) {
        // Both stacks are normalized before submission, so an invalid alias or target fails at the
        // script line instead of when the action runs.
        ItemStack aliasStack = stack(alias);
        ItemStack targetStack = stack(target);
        CloudworksScriptAction.submit("Cloudworks alias " + aliasStack + " -> " + targetStack,
              () -> CloudworksAPI.registerMachineAlias(aliasStack, targetStack), true);
    }

    @ZenMethod
    public static void register(IItemStack machine, int parallel, double energyPerTick, double energyCapacity, int ticks,
          CloudworksSlots slots) {
        ItemStack stack = stack(machine);
        MachineExecutionProfile profile = profile(parallel, energyPerTick, energyCapacity, ticks);
        // The layout is taken with snapshot() at call time; a null slots argument fails here with
        // a NullPointerException naming slots.
        MachineSlotLayout layout = Objects.requireNonNull(slots, "slots").snapshot();
        CloudworksScriptAction.submit("Cloudworks register machine " + stack, () -> {
            // The duplicate check runs inside the action, against the registry as it stands when
            // the action executes, so two register lines for one item fail on the second.
            if (CloudworksAPI.machineInfo(stack).registered()) {
                throw new IllegalArgumentException("Machine already registered");
            }
            CloudworksAPI.registerMachine(CloudworksMachineDefinition
                  .deferred(stack, profile, layout, MachineIdentityPolicy.exactNbt()));
        });
    }

    @ZenMethod
    public static void setProfile(IItemStack machine, int parallel, double energyPerTick, double energyCapacity,
          int ticks) {
        ItemStack stack = stack(machine);
        // Only the profile values are checked here; whether the machine exists is left to
        // updateMachineProfile when the action runs.
        MachineExecutionProfile profile = profile(parallel, energyPerTick, energyCapacity, ticks);
        CloudworksScriptAction.submit("Cloudworks machine profile " + stack,
              () -> CloudworksAPI.updateMachineProfile(stack, profile));
    }

    @ZenMethod
    public static void registerFrom(IItemStack machine, IItemStack template, int parallel, double energyPerTick,
          double energyCapacity, int ticks) {
        ItemStack machineStack = stack(machine);
        ItemStack templateStack = stack(template);
        MachineExecutionProfile profile = profile(parallel, energyPerTick, energyCapacity, ticks);
        CloudworksScriptAction.submit("Cloudworks template " + machineStack + " from " + templateStack,
              () -> CloudworksAPI.registerMachineFrom(machineStack, templateStack, profile), true);
    }

    @ZenMethod
    public static void setLineUpgradePolicy(IItemStack machine, int speedUpgrades, int energyUpgrades) {
        ItemStack stack = stack(machine);
        // Negative counts are refused, and a count of 0 switches that upgrade kind off: (2, 0)
        // gives speed enabled with an allowance of 2 and energy disabled with 0.
        if (speedUpgrades < 0 || energyUpgrades < 0) {
            throw new IllegalArgumentException("Negative line upgrade allowance");
        }
        MachineLineUpgradePolicy policy = MachineLineUpgradePolicy.of(
              speedUpgrades > 0, energyUpgrades > 0, speedUpgrades, energyUpgrades);
        CloudworksScriptAction.submit("Cloudworks line upgrade policy " + stack, () -> {
            // The current profile is read inside the action, so the policy is applied to whatever
            // profile exists at that point, including one set by an earlier queued setProfile; a
            // null profile means the machine is not registered.
            MachineExecutionProfile current = CloudworksAPI.machineInfo(stack).profile();
            if (current == null) {
                throw new IllegalArgumentException("Machine is not registered");
            }
            CloudworksAPI.updateMachineProfile(stack, current.withLineUpgradePolicy(policy));
        });
    }

    /**
     * Only parallelism and ticks are range-checked here; the energy values are handed to the
     * MachineExecutionProfile constructor as given.
     */
    private static MachineExecutionProfile profile(int threads, double energyPerTick, double energyCapacity, int ticks) {
        if (threads < 1 || ticks < 1) {
            throw new IllegalArgumentException("Parallelism and ticks must be positive");
        }
        return new MachineExecutionProfile(threads, energyPerTick, energyCapacity, ticks);
    }

    @ZenMethod
    public static boolean isRegistered(IItemStack machine) {
        return CloudworksAPI.machineInfo(stack(machine)).registered();
    }

    @ZenMethod
    public static IItemStack getAliasTarget(IItemStack machine) {
        ItemStack target = CloudworksAPI.machineInfo(stack(machine)).aliasTarget();
        // An empty alias target is turned into null so a script can test for the absence of an
        // alias.
        return target.func_190926_b() ? null : CraftTweakerMC.getIItemStack(target);
    }

    @ZenMethod
    public static String[] getPorts(IItemStack machine) {
        MachineSlotLayout layout = CloudworksAPI.machineInfo(stack(machine)).slots();
        if (layout == null) {
            return new String[0];
        }
        // Each slot becomes id:role:codecId:capacity, e.g. id a, role r, codec c and capacity 64
        // give "a:r:c:64".
        return layout.slots().stream()
              .map(slot -> slot.id() + ":" + slot.role() + ":" + slot.codecId() + ":" + slot.capacity())
              .toArray(String[]::new);
    }

    @ZenMethod
    public static String getProfile(IItemStack machine) {
        MachineExecutionProfile profile = CloudworksAPI.machineInfo(stack(machine)).profile();
        // Same text as describe; a machine with no profile gives the empty string rather than
        // null.
        return profile == null ? "" : "parallel=" + profile.threads()
              + ", energyPerTick=" + profile.energyPerTick()
              + ", energyCapacity=" + profile.energyCapacity()
              + ", ticks=" + profile.totalTicks();
    }

    @ZenMethod
    public static int getParallel(IItemStack machine) {
        MachineExecutionProfile profile = CloudworksAPI.machineInfo(stack(machine)).profile();
        return profile == null ? 0 : profile.threads();
    }

    @ZenMethod
    public static double getEnergyPerTick(IItemStack machine) {
        MachineExecutionProfile profile = CloudworksAPI.machineInfo(stack(machine)).profile();
        return profile == null ? 0.0D : profile.energyPerTick();
    }

    @ZenMethod
    public static double getEnergyCapacity(IItemStack machine) {
        MachineExecutionProfile profile = CloudworksAPI.machineInfo(stack(machine)).profile();
        return profile == null ? 0.0D : profile.energyCapacity();
    }

    @ZenMethod
    public static int getTicks(IItemStack machine) {
        MachineExecutionProfile profile = CloudworksAPI.machineInfo(stack(machine)).profile();
        return profile == null ? 0 : profile.totalTicks();
    }

    @ZenMethod
    public static void dump() {
        // Logs one line per entry of machineInfos, as machine | profile text | adapters=n |
        // generator=flag; a machine without a profile leaves the middle field empty.
        CloudworksScriptAction.submit("Cloudworks registered machine diagnostics", () ->
              CloudworksAPI.machineInfos().forEach(machine -> CraftTweakerAPI.logInfo(
                    machine.machine() + " | " + describe(machine.profile())
                          + " | adapters=" + machine.adapterCount()
                          + " | generator=" + machine.hasEnergyGenerator())), true);
    }

    private static String describe(MachineExecutionProfile profile) {
        // Shared format for dump and getProfile; the field labelled ticks reports totalTicks.
        return profile == null ? "" : "parallel=" + profile.threads()
              + ", energyPerTick=" + profile.energyPerTick()
              + ", energyCapacity=" + profile.energyCapacity()
              + ", ticks=" + profile.totalTicks();
    }
}
