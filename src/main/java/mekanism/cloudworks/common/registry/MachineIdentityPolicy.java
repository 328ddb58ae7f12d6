/*
 * Decides which parts of a machine's NBT data count as its identity and builds a compound holding
 * just those parts. A policy either copies the whole source (exact mode) or picks a fixed, ordered
 * set of dotted key paths, each with an optional fallback value. Policies are immutable: `keys`
 * starts one, and each `defaultInt` or `defaultBoolean` call returns a new policy with one more
 * default.
 */
package mekanism.cloudworks.common.registry;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.NBTBase;
import net.minecraft.nbt.NBTTagByte;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagInt;

/** Complete explicit identity inclusion set and logical default set. */
public final class MachineIdentityPolicy {
    /**
     * Insertion order is kept, so `select` visits keys in the order they were given to `keys`.
     */
    private final Set<String> keys;
    private final Map<String, NBTBase> defaults;
    /**
     * When set, `select` ignores `keys` and `defaults` and copies the whole source.
     */
    private final boolean exact;

    private MachineIdentityPolicy(Set<String> keys) { this(keys, Collections.<String, NBTBase>emptyMap()); }
    private MachineIdentityPolicy(Set<String> keys, Map<String, NBTBase> defaults) { this(keys, defaults, false); }
    /**
     * Copies both collections before wrapping them, so later changes to the caller's collections
     * do not reach the policy.
     */
    private MachineIdentityPolicy(Set<String> keys, Map<String, NBTBase> defaults, boolean exact) { this.keys = Collections.unmodifiableSet(new LinkedHashSet<String>(keys)); this.defaults = Collections.unmodifiableMap(new LinkedHashMap<String, NBTBase>(defaults)); this.exact = exact; }
    public static MachineIdentityPolicy none() { return new MachineIdentityPolicy(Collections.<String>emptySet()); }
    public static MachineIdentityPolicy exactNbt() { return new MachineIdentityPolicy(Collections.<String>emptySet(), Collections.<String, NBTBase>emptyMap(), true); }
    public boolean isExactNbt() { return this.exact; }

    /**
     * Rejects a null array, null or blank names, and repeats; `keys("a", "a")` throws because the
     * second add returns false.
     */
    public static MachineIdentityPolicy keys(String... names) {
        final Set<String> values = new LinkedHashSet<String>();
        if (names == null) {
            throw new IllegalArgumentException("Identity keys cannot be null");
        }
        for (final String name : names) {
            if (name == null || name.trim().isEmpty() || !values.add(name)) {
                throw new IllegalArgumentException("Empty or duplicate identity key");
            }
        }
        return new MachineIdentityPolicy(values);
    }

    public MachineIdentityPolicy defaultInt(String key, int value) { return withDefault(key, new NBTTagInt(value)); }
    public MachineIdentityPolicy defaultBoolean(String key, boolean value) { return withDefault(key, new NBTTagByte((byte) (value ? 1 : 0))); }

    /**
     * An exact policy has no keys, so calling this on one always throws; a second default for the
     * same key replaces the first.
     */
    private MachineIdentityPolicy withDefault(String key, NBTBase value) {
        if (!this.keys.contains(key)) {
            throw new IllegalArgumentException("Default for an unselected identity key");
        }
        final Map<String, NBTBase> values = new LinkedHashMap<String, NBTBase>(this.defaults);
        values.put(key, value);
        return new MachineIdentityPolicy(this.keys, values);
    }

    /**
     * Set and map equality ignore order, so two policies built from the same keys in different
     * order match.
     */
    public boolean sameDefinition(MachineIdentityPolicy other) {
        return other != null && this.exact == other.exact && this.keys.equals(other.keys) && this.defaults.equals(other.defaults);
    }

    public NBTTagCompound select(NBTTagCompound source) {
        if (this.exact) {
            return source == null ? new NBTTagCompound() : source.func_74737_b();
        }
        final NBTTagCompound selected = new NBTTagCompound();
        for (final String key : this.keys) {
            // A key such as "a.b" splits into ["a", "b"]: "a" must be a nested compound and "b" is
            // the leaf.
            final String[] path = key.split("\\.");
            NBTTagCompound current = source;
            // If any intermediate segment is missing or is not a compound, the walk stops with
            // `current` null, and only a default can supply the value.
            for (int index = 0; current != null && index < path.length - 1; index++) {
                current = current.func_150297_b(path[index], 10) ? current.func_74775_l(path[index]) : null;
            }
            NBTBase value = current == null ? null : current.func_74781_a(path[path.length - 1]);
            if (value == null) {
                value = this.defaults.get(key);
            }
            // A key with neither a source value nor a default is left out of the result entirely.
            if (value == null) {
                continue;
            }
            NBTTagCompound target = selected;
            // Rebuilds the same nesting in the result, reusing a compound that an earlier key
            // already created.
            for (int segment = 0; segment < path.length - 1; segment++) {
                if (!target.func_150297_b(path[segment], 10)) {
                    target.func_74782_a(path[segment], new NBTTagCompound());
                }
                target = target.func_74775_l(path[segment]);
            }
            target.func_74782_a(path[path.length - 1], value.func_74737_b());
        }
        return selected;
    }
}
