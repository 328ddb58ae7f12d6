/*
 * Carries a read-only snapshot of a machine for the toolbox. It copies stacks and the slot layout
 * on the way in and again on the way out, so no caller shares mutable state with it. Unlike the
 * definition, it accepts missing data: null stacks, slots and category are allowed.
 */
package mekanism.cloudworks.api.machine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.item.ItemStack;

/** Immutable toolbox projection of a machine. */
public final class CloudworksMachineInfo {
    private final ItemStack machine;
    private final ItemStack aliasTarget;
    private final MachineExecutionProfile profile;
    private final MachineSlotLayout slots;
    private final List<String> recipeTypes;
    private final int adapterCount;
    private final boolean registered;
    private final boolean hasEnergyGenerator;
    private final CloudworksThermalPlan thermal;
    private final CloudworksMachineCategory category;

    public CloudworksMachineInfo(ItemStack machine, ItemStack aliasTarget, MachineExecutionProfile profile,
          MachineSlotLayout slots, List<String> recipeTypes,
          int adapterCount, boolean registered, boolean hasEnergyGenerator, CloudworksThermalPlan thermal) {
        this(machine, aliasTarget, profile, slots, recipeTypes, adapterCount, registered, hasEnergyGenerator,
              thermal, null);
    }

    public CloudworksMachineInfo(ItemStack machine, ItemStack aliasTarget, MachineExecutionProfile profile,
          MachineSlotLayout slots, List<String> recipeTypes, int adapterCount, boolean registered,
          boolean hasEnergyGenerator, CloudworksThermalPlan thermal, CloudworksMachineCategory category) {
        // A null stack becomes the shared empty stack; a non-null one is copied without changing
        // its count.
        this.machine = copy(machine);
        this.aliasTarget = copy(aliasTarget);
        this.profile = profile;
        this.slots = slots == null ? null : slots.frozenCopy();
        // The list is copied before being wrapped, so later edits to the argument are not seen; a
        // null list throws from the ArrayList constructor.
        this.recipeTypes = Collections.unmodifiableList(new ArrayList<>(recipeTypes));
        // Negative counts are clamped, so -3 is stored as 0.
        this.adapterCount = Math.max(0, adapterCount);
        this.registered = registered;
        this.hasEnergyGenerator = hasEnergyGenerator;
        this.thermal = thermal;
        this.category = category;
    }

    private static ItemStack copy(ItemStack stack) {
        return stack == null ? ItemStack.field_190927_a : stack.func_77946_l();
    }

    /**
     * Each call returns a fresh copy, so changing the result leaves the stored stack intact.
     */
    public ItemStack machine() { return copy(machine); }
    public ItemStack aliasTarget() { return copy(aliasTarget); }
    public MachineExecutionProfile profile() { return profile; }
    public MachineSlotLayout slots() { return slots == null ? null : slots.frozenCopy(); }
    public List<String> recipeTypes() { return recipeTypes; }
    public int adapterCount() { return adapterCount; }
    public boolean registered() { return registered; }
    public boolean hasEnergyGenerator() { return hasEnergyGenerator; }
    public CloudworksThermalPlan thermal() { return thermal; }
    public CloudworksMachineCategory category() { return category; }
}
