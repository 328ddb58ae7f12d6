/*
 * Freezes the declarative inputs of a machine registration: a count-1 copy of the machine stack,
 * the required profile and identity policy, a frozen copy of the slot layout, and an optional
 * recipe type.
 */
package mekanism.cloudworks.api.machine;

import java.util.Objects;

import net.minecraft.item.ItemStack;

/** Frozen declarative machine registration. */
public final class CloudworksMachineRegistration {
    private final ItemStack machine;
    private final MachineExecutionProfile profile;
    private final MachineIdentityPolicy identity;
    private final MachineSlotLayout slots;
    private final String recipeType;

    public CloudworksMachineRegistration(ItemStack machine, MachineExecutionProfile profile,
          MachineIdentityPolicy identity, MachineSlotLayout slots, String recipeType) {
        // A null or empty machine stack is refused before anything is copied.
        if (machine == null || machine.func_190926_b()) throw new IllegalArgumentException("Empty machine registration");
        this.machine = machine.func_77946_l();
        this.machine.func_190920_e(1);
        this.profile = Objects.requireNonNull(profile);
        this.identity = Objects.requireNonNull(identity);
        this.slots = Objects.requireNonNull(slots).frozenCopy();
        // A null recipe type is stored as the empty string, so recipeType() never returns null.
        this.recipeType = recipeType == null ? "" : recipeType;
    }

    public ItemStack machine() { return machine.func_77946_l(); }
    public MachineExecutionProfile profile() { return profile; }
    public MachineIdentityPolicy identity() { return identity; }
    public MachineSlotLayout slots() { return slots; }
    public String recipeType() { return recipeType; }
}
