/*
 * Describes one staged change to a machine as an immutable value: a kind plus whichever payload
 * that kind uses, with unused payloads left null or zero. The constructor requires a kind and a
 * non-empty machine stack. It stores both stacks as count-1 copies, and the getters hand out
 * copies again.
 */
package mekanism.cloudworks.api.machine;

import java.util.Objects;

import mekanism.cloudworks.api.module.MachineModuleType;

import net.minecraft.item.ItemStack;

/** Immutable staged machine change. */
public final class CloudworksMachineMutation {
    public enum Kind {
        ALIAS,
        PROFILE,
        TEMPLATE,
        ADD_ADAPTER,
        CLEAR_ADAPTERS,
        GENERATOR,
        THERMAL,
        ACCEPT_UPGRADE
    }

    /**
     * Public and final, so callers can switch on the kind directly without a getter.
     */
    public final Kind kind;
    private final ItemStack machine;
    private final ItemStack target;
    private final MachineExecutionProfile profile;
    private final CloudworksMachineAdapter adapter;
    private final CloudworksEnergyGenerator generator;
    private final CloudworksThermalPlan thermal;
    private final MachineModuleType upgrade;
    private final int upgradeLimit;

    /**
     * Builds a mutation without an upgrade, leaving the upgrade null and its limit 0.
     */
    public CloudworksMachineMutation(Kind kind, ItemStack machine, ItemStack target, MachineExecutionProfile profile,
          CloudworksMachineAdapter adapter, CloudworksEnergyGenerator generator, CloudworksThermalPlan thermal) {
        this(kind, machine, target, profile, adapter, generator, thermal, null, 0);
    }

    public CloudworksMachineMutation(Kind kind, ItemStack machine, ItemStack target, MachineExecutionProfile profile,
          CloudworksMachineAdapter adapter, CloudworksEnergyGenerator generator, CloudworksThermalPlan thermal,
          MachineModuleType upgrade, int upgradeLimit) {
        this.kind = Objects.requireNonNull(kind);
        this.machine = single(machine);
        // The target is optional: null becomes the empty stack, but a non-null empty stack still
        // throws through single.
        this.target = target == null ? ItemStack.field_190927_a : single(target);
        this.profile = profile;
        this.adapter = adapter;
        this.generator = generator;
        this.thermal = thermal;
        this.upgrade = upgrade;
        this.upgradeLimit = upgradeLimit;
    }

    /**
     * Rejects null or empty stacks and returns a copy trimmed to count 1; for example, a stack of
     * 64 becomes one item.
     */
    private static ItemStack single(ItemStack stack) {
        if (stack == null || stack.func_190926_b()) throw new IllegalArgumentException("Empty machine identity");
        ItemStack copy = stack.func_77946_l();
        copy.func_190920_e(1);
        return copy;
    }

    public ItemStack machine() { return machine.func_77946_l(); }
    public ItemStack target() { return target.func_77946_l(); }
    public MachineExecutionProfile profile() { return profile; }
    public CloudworksMachineAdapter adapter() { return adapter; }
    public CloudworksEnergyGenerator generator() { return generator; }
    public CloudworksThermalPlan thermal() { return thermal; }
    public MachineModuleType upgrade() { return upgrade; }
    public int upgradeLimit() { return upgradeLimit; }
}
