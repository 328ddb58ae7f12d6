/*
 * Captures one machine node as a fixed value: node id, machine stack, machine count, active flag,
 * recipe type and three resource amount maps. The constructor validates every argument and copies
 * it once, rebuilding each map through immutable and wrapping it read-only. machine() returns the
 * result of func_77946_l on the stored stack rather than the field itself.
 */
package mekanism.cloudworks.api.module;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import mekanism.api.qio.resource.QIOResourceDescriptor;

import net.minecraft.item.ItemStack;

/** Immutable snapshot of one machine node's identity, recipe type and resource amounts. */
public final class CloudworksMachineContext {

    private final UUID nodeId;
    private final ItemStack machine;
    private final long machineCount;
    private final boolean active;
    private final String recipeType;
    private final Map<QIOResourceDescriptor, Long> inputs;
    private final Map<QIOResourceDescriptor, Long> outputs;
    private final Map<QIOResourceDescriptor, Long> configuration;

    public CloudworksMachineContext(UUID nodeId, ItemStack machine, long machineCount, boolean active,
          String recipeType, Map<QIOResourceDescriptor, Long> inputs, Map<QIOResourceDescriptor, Long> outputs,
          Map<QIOResourceDescriptor, Long> configuration) {
        // A null node id throws NullPointerException here; a null machine stack throws on the next
        // line when it is dereferenced.
        this.nodeId = Objects.requireNonNull(nodeId);
        this.machine = machine.func_77946_l();
        this.machine.func_190920_e(1);
        // Runs after the stack is processed; a count of zero is accepted.
        if (machineCount < 0) {
            throw new IllegalArgumentException("Negative machine count");
        }
        this.machineCount = machineCount;
        this.active = active;
        // A null recipe type becomes the empty string, so recipeType() never returns null.
        this.recipeType = recipeType == null ? "" : recipeType;
        this.inputs = immutable(inputs);
        this.outputs = immutable(outputs);
        this.configuration = immutable(configuration);
    }

    /** Copies only positive amounts, merging duplicates; rejects unresolved or negative entries. */
    private static Map<QIOResourceDescriptor, Long> immutable(Map<QIOResourceDescriptor, Long> source) {
        Map<QIOResourceDescriptor, Long> copy = new LinkedHashMap<>();
        // A null source map throws NullPointerException. Any null, unresolved or negative entry
        // rejects the whole map. Zero amounts pass validation but are left out, and LinkedHashMap
        // keeps the source's iteration order. Example: {A=5, B=0} becomes {A=5}, while {A=-1}
        // throws.
        source.forEach((descriptor, amount) -> {
            if (descriptor == null || !descriptor.isResolved() || amount == null || amount < 0) {
                throw new IllegalArgumentException("Invalid machine context resource");
            }
            if (amount > 0) {
                copy.merge(descriptor, amount, Math::addExact);
            }
        });
        return Collections.unmodifiableMap(copy);
    }

    public UUID nodeId() {
        return nodeId;
    }

    public ItemStack machine() {
        return machine.func_77946_l();
    }

    /** Immutable count represented by this machine identity. */
    public long machineCount() {
        return machineCount;
    }

    public boolean active() {
        return active;
    }

    /** Recipe type, or empty when none was given. */
    public String recipeType() {
        return recipeType;
    }

    public Map<QIOResourceDescriptor, Long> inputs() {
        return inputs;
    }

    public Map<QIOResourceDescriptor, Long> outputs() {
        return outputs;
    }

    public Map<QIOResourceDescriptor, Long> configuration() {
        return configuration;
    }
}
