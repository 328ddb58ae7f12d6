/*
 * Decides which part of an item's NBTTagCompound counts as a machine's identity, and writes that
 * identity back onto a stack. There are four policy shapes: none, exactNbt, key paths (optionally
 * with a byte default), and tierItem, which reads and writes the base tier through ITierItem.
 * select(ItemStack) sends tier policies to ITierItem and all others to select(NBTTagCompound).
 * apply restores an identity that select produced. Keys and defaults are copied into unmodifiable
 * insertion-ordered collections when the policy is built.
 */
package mekanism.cloudworks.api.machine;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import mekanism.common.base.ITierItem;
import mekanism.common.tier.BaseTier;

import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTBase;
import net.minecraft.nbt.NBTTagByte;
import net.minecraft.nbt.NBTTagCompound;

/** Declares which item state is kept as a machine's identity. */
public final class MachineIdentityPolicy {
    private final Set<String> keys;
    private final Map<String, NBTBase> defaults;
    private final boolean exact;
    private final boolean tierItem;

    private MachineIdentityPolicy(Set<String> keys, boolean exact, boolean tierItem) {
        this(keys, Collections.emptyMap(), exact, tierItem);
    }

    private MachineIdentityPolicy(Set<String> keys, Map<String, NBTBase> defaults, boolean exact,
            boolean tierItem) {
        // The LinkedHashSet copy fixes the order select visits keys in, and later changes to the
        // caller's set don't reach this policy.
        this.keys = Collections.unmodifiableSet(new LinkedHashSet<>(keys));
        Map<String, NBTBase> frozen = new LinkedHashMap<>();
        defaults.forEach((key, value) -> frozen.put(key, value.func_74737_b()));
        this.defaults = Collections.unmodifiableMap(frozen);
        this.exact = exact;
        this.tierItem = tierItem;
    }

    public static MachineIdentityPolicy none() { return new MachineIdentityPolicy(Collections.emptySet(), false, false); }
    public static MachineIdentityPolicy exactNbt() { return new MachineIdentityPolicy(Collections.emptySet(), true, false); }
    /** Preserves only the Mekanism base tier. */
    public static MachineIdentityPolicy tierItem() { return new MachineIdentityPolicy(Collections.emptySet(), false, true); }

    /**
     * For tier policies, a null stack, a stack reported empty by func_190926_b, or an item that
     * isn't ITierItem all throw. Otherwise the result holds a single "nativeTier" string
     * containing the enum name.
     */
    public NBTTagCompound select(ItemStack stack) {
        if (tierItem) {
            if (stack != null && !stack.func_190926_b()) {
                Item item = stack.func_77973_b();
                if (item instanceof ITierItem) {
                    ITierItem tiered = (ITierItem) item;
                    NBTTagCompound selected = new NBTTagCompound();
                    selected.func_74778_a("nativeTier", tiered.getBaseTier(stack).name());
                    return selected;
                }
            }
            throw new IllegalArgumentException("Tier identity requires Mekanism's ITierItem API");
        }
        // A null stack passes a null source, so a key policy then yields an empty compound and
        // exactNbt yields a new empty compound.
        return select(stack == null ? null : stack.func_77978_p());
    }

    /**
     * Rejects a null array, blank keys and repeats, so keys("a", "a") throws. A dotted key such as
     * "x.y" addresses nested compounds in select.
     */
    public static MachineIdentityPolicy keys(String... keys) {
        Set<String> copy = new LinkedHashSet<>();
        if (keys == null) throw new IllegalArgumentException("Identity keys cannot be null");
        for (String key : keys) {
            if (key == null || key.trim().isEmpty() || !copy.add(key))
                throw new IllegalArgumentException("Empty or duplicate identity key");
        }
        return new MachineIdentityPolicy(copy, false, false);
    }

    /** Single key whose value falls back to the given byte when absent. */
    public static MachineIdentityPolicy keysWithDefaultByte(String key, byte defaultValue) {
        if (key == null || key.trim().isEmpty()) throw new IllegalArgumentException("Empty identity key");
        Set<String> keys = new LinkedHashSet<>();
        keys.add(key);
        Map<String, NBTBase> defaults = new LinkedHashMap<>();
        // Only single-part keys fall back to a default in select, so a dotted key given here never
        // uses its default byte.
        defaults.put(key, new NBTTagByte(defaultValue));
        return new MachineIdentityPolicy(keys, defaults, false, false);
    }

    /**
     * Compares all four fields, with keys and defaults compared by content.
     */
    public boolean sameDefinition(MachineIdentityPolicy other) {
        return other != null && exact == other.exact && tierItem == other.tierItem
                && keys.equals(other.keys) && defaults.equals(other.defaults);
    }

    @Override
    public int hashCode() { return Objects.hash(keys, defaults, exact, tierItem); }

    /** Selected-state read; null means no identity-bearing tag. */
    public NBTTagCompound select(NBTTagCompound source) {
        // Tier policies must go through the ItemStack overload.
        if (tierItem) throw new IllegalStateException("Tier identity must be read through ITierItem");
        // exactNbt never returns null: a null source gives a new empty compound.
        if (exact) return source == null ? new NBTTagCompound() : source.func_74737_b();
        NBTTagCompound selected = new NBTTagCompound();
        for (String path : keys) {
            String[] parts = path.split("\\.");
            NBTTagCompound parent = source;
            int parentIndex = 0;
            // For "a.b.c", this descends into "a" and then "b" only while each level passes the
            // type-10 check. Any missing level sets parent to null, and the key is skipped.
            while (parent != null && parentIndex < parts.length - 1)
                parent = parent.func_150297_b(parts[parentIndex++], 10) ? parent.func_74775_l(parts[parentIndex - 1]) : null;
            NBTBase value = parent == null ? null : parent.func_74781_a(parts[parts.length - 1]);
            // A default applies only when a top-level key is absent.
            if (value == null && parts.length == 1) value = defaults.get(path);
            if (value == null) continue;
            NBTTagCompound target = selected;
            // Rebuilds the same nesting in the result and reuses intermediate compounds, so keys
            // "a.b" and "a.c" both end up under one "a".
            for (int i = 0; i < parts.length - 1; i++) {
                if (!target.func_150297_b(parts[i], 10)) target.func_74782_a(parts[i], new NBTTagCompound());
                target = target.func_74775_l(parts[i]);
            }
            target.func_74782_a(parts[parts.length - 1], value.func_74737_b());
        }
        return selected;
    }

    /**
     * A tier policy needs an ITierItem stack and a type-8 "nativeTier" entry, and an unknown tier
     * name is rethrown with a clearer message. For other policies, an empty identity leaves the
     * stack untouched, and any other identity is set on the stack through func_77982_d.
     */
    public void apply(ItemStack stack, NBTTagCompound identity) {
        if (tierItem) {
            if (stack.func_77973_b() instanceof ITierItem
                    && identity.func_150297_b("nativeTier", 8)) {
                BaseTier tier;
                try { tier = BaseTier.valueOf(identity.func_74779_i("nativeTier")); }
                catch (IllegalArgumentException invalid) {
                    throw new IllegalArgumentException("Invalid Mekanism tier", invalid);
                }
                ((ITierItem) stack.func_77973_b()).setBaseTier(stack, tier);
                return;
            }
            throw new IllegalArgumentException("Invalid Mekanism tier identity");
        }
        if (!identity.func_150296_c().isEmpty()) stack.func_77982_d(identity.func_74737_b());
    }
}
