/*
 * Holds the frozen registration of one machine: a single-item stack, execution profile, slot
 * layout, identity policy, recipe modes, and an optional generator, thermal plan and category.
 * Every public path ends in the private constructor, which copies and checks its inputs, and
 * category() returns a new instance instead of mutating this one. A definition must carry at least
 * one mode, a generator or a thermal plan unless it is deferred, and a deferred one starts with no
 * modes at all. resolvedCategory() supplies a palette group when none was set.
 */
package mekanism.cloudworks.api.machine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import mekanism.cloudworks.api.recipe.CloudworksRecipeMode;

import net.minecraft.item.ItemStack;

/** Immutable machine registration state. */
public final class CloudworksMachineDefinition {
    private final ItemStack machine;
    private final MachineExecutionProfile profile;
    private final MachineSlotLayout slots;
    private final MachineIdentityPolicy identity;
    private final List<CloudworksRecipeMode> modes;
    private final CloudworksEnergyGenerator generator;
    private final CloudworksThermalPlan thermal;
    private final CloudworksMachineCategory category;
    private final boolean deferred;

    /**
     * The public constructors all build non-deferred definitions, so each must pass the mode,
     * generator or thermal check.
     */
    public CloudworksMachineDefinition(ItemStack machine, MachineExecutionProfile profile, MachineSlotLayout slots,
          MachineIdentityPolicy identity, List<CloudworksRecipeMode> modes) {
        this(machine, profile, slots, identity, modes, null, null, false, null);
    }

    public CloudworksMachineDefinition(ItemStack machine, MachineExecutionProfile profile, MachineSlotLayout slots,
          MachineIdentityPolicy identity, List<CloudworksRecipeMode> modes, CloudworksEnergyGenerator generator,
          CloudworksThermalPlan thermal) {
        this(machine, profile, slots, identity, modes, generator, thermal, false, null);
    }

    public CloudworksMachineDefinition(ItemStack machine, MachineExecutionProfile profile, MachineSlotLayout slots,
          MachineIdentityPolicy identity, List<CloudworksRecipeMode> modes, CloudworksEnergyGenerator generator,
          CloudworksThermalPlan thermal, CloudworksMachineCategory category) {
        this(machine, profile, slots, identity, modes, generator, thermal, false, category);
    }

    /**
     * Builds a deferred definition with an empty mode list and no generator or thermal plan, which
     * the final check would otherwise reject.
     */
    public static CloudworksMachineDefinition deferred(ItemStack machine, MachineExecutionProfile profile,
          MachineSlotLayout slots, MachineIdentityPolicy identity) {
        return new CloudworksMachineDefinition(machine, profile, slots, identity, Collections.emptyList(), null,
              null, true, null);
    }

    private CloudworksMachineDefinition(ItemStack machine, MachineExecutionProfile profile, MachineSlotLayout slots,
          MachineIdentityPolicy identity, List<CloudworksRecipeMode> modes, CloudworksEnergyGenerator generator,
          CloudworksThermalPlan thermal, boolean deferred, CloudworksMachineCategory category) {
        if (machine == null || machine.func_190926_b()) throw new IllegalArgumentException("Empty machine definition");
        // Stores a copy with its count forced to 1, so later changes to the caller's stack, or to
        // its size, do not reach this definition.
        this.machine = machine.func_77946_l();
        this.machine.func_190920_e(1);
        this.profile = Objects.requireNonNull(profile);
        this.slots = Objects.requireNonNull(slots).frozenCopy();
        this.identity = Objects.requireNonNull(identity);
        // Copies the modes so later edits to the caller's list are not seen; a null entry and a
        // repeated mode id both throw the same duplicate error.
        List<CloudworksRecipeMode> copy = new ArrayList<>(Objects.requireNonNull(modes));
        Set<String> ids = new HashSet<>();
        for (CloudworksRecipeMode mode : copy) if (mode == null || !ids.add(mode.id()))
            throw new IllegalArgumentException("Duplicate recipe mode");
        this.modes = Collections.unmodifiableList(copy);
        this.generator = generator;
        this.thermal = thermal;
        this.category = category;
        this.deferred = deferred;
            if (copy.isEmpty() && generator == null && thermal == null && !deferred)
                throw new IllegalArgumentException("Machine definition has no modes, generator or thermal contract");
    }

    /**
     * Returns a new definition that keeps every other field, leaving this one unchanged; a null
     * category throws.
     */
    public CloudworksMachineDefinition category(CloudworksMachineCategory category) {
        return new CloudworksMachineDefinition(machine, profile, slots, identity, modes, generator, thermal,
              deferred, Objects.requireNonNull(category, "category"));
    }

    public CloudworksMachineDefinition category(String id, String translationKey) {
        return category(CloudworksMachineCategory.custom(id, translationKey));
    }

    /**
     * Hands out a copy so callers cannot alter the stored stack.
     */
    public ItemStack machine() { return machine.func_77946_l(); }
    public MachineExecutionProfile profile() { return profile; }
    public MachineSlotLayout slots() { return slots; }
    public MachineIdentityPolicy identity() { return identity; }
    public List<CloudworksRecipeMode> modes() { return modes; }
    public CloudworksEnergyGenerator generator() { return generator; }
    public CloudworksThermalPlan thermal() { return thermal; }
    public CloudworksMachineCategory category() { return category; }

    /**
     * An explicit category wins. Otherwise a generator gives GENERATION even if a thermal plan is
     * also set, a thermal plan alone gives OTHER, and anything else, including a deferred
     * definition, gives PROCESSING.
     */
    public CloudworksMachineCategory resolvedCategory() {
        if (category != null) return category;
        if (generator != null) return CloudworksMachineCategory.GENERATION;
        return thermal != null ? CloudworksMachineCategory.OTHER : CloudworksMachineCategory.PROCESSING;
    }
}
