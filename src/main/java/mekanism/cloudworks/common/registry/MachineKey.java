/*
 * Identifies a machine stack by its item, metadata and the identity data its policy selects, so
 * stacks differing only in data the policy leaves out share one key.
 */
package mekanism.cloudworks.common.registry;

import mekanism.cloudworks.api.machine.MachineIdentityPolicy;

import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;

public final class MachineKey {
    private final Item item;
    private final int metadata;
    private final NBTTagCompound identityNbt;
    private final MachineIdentityPolicy identityPolicy;

    private MachineKey(Item item, int metadata, NBTTagCompound identityNbt, MachineIdentityPolicy identityPolicy) {
        this.item = item;
        this.metadata = metadata;
        this.identityNbt = identityNbt;
        this.identityPolicy = identityPolicy;
    }

    public static MachineKey of(ItemStack stack, MachineIdentityPolicy identityPolicy) {
        if (stack == null || stack.func_190926_b()) {
            throw new IllegalArgumentException("Machine stack cannot be empty");
        }

        // The policy picks the identity data; it is kept only for displayStack and takes no part
        // in equals or hashCode.
        return new MachineKey(stack.func_77973_b(), stack.func_77960_j(), identityPolicy.select(stack), identityPolicy);
    }

    public static MachineKey serialized(MachineKey reference, NBTTagCompound identityNbt, MachineIdentityPolicy identityPolicy) {
        // Rebuilds a one-item stack and runs it through the policy again, so stored data is
        // reduced the same way of() reduces a live stack; null or func_150296_c-empty data leaves
        // it untagged.
        var stack = new ItemStack(reference.item, 1, reference.metadata);
        if (identityNbt != null && !identityNbt.func_150296_c().isEmpty()) {
            stack.func_77982_d(identityNbt.func_74737_b());
        }
        return new MachineKey(reference.item, reference.metadata, identityPolicy.select(stack), identityPolicy);
    }

    @Override
    public boolean equals(Object object) {
        if (object instanceof MachineKey key) {
            // Items compare by reference, matching identityHashCode in hashCode.
            return item == key.item && metadata == key.metadata && identityNbt.equals(key.identityNbt);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return 31 * (31 * System.identityHashCode(item) + metadata) + identityNbt.hashCode();
    }

    public ItemStack displayStack() {
        var stack = new ItemStack(item, 1, metadata);
        identityPolicy.apply(stack, identityNbt);
        return stack;
    }
}
