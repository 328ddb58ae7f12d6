/*
 * Decides which item stacks count as cloud speed or energy upgrades, combining optional bound
 * template stacks with the native type that IUpgradeItem reports. The single LOCAL instance is
 * configured through bind, bindDefault and useNative until freeze. writeServer serialises its
 * state as a Snapshot, and readServer stores the decoded Snapshot in the static synced field.
 * currentStack and accepts consult synced when it is set and otherwise fall back to LOCAL;
 * resetClient clears synced. bind and useNative reject settings in which the speed and energy
 * items would overlap.
 */
package mekanism.cloudworks.api.module;

import io.netty.buffer.ByteBuf;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import mekanism.common.Upgrade;
import mekanism.common.base.IUpgradeItem;
import mekanism.common.util.UpgradeUtils;

import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraftforge.fml.common.network.ByteBufUtils;

/** Shared cloud meaning for item stacks carrying speed and energy upgrade data. */
public final class CloudworksUpgradeItems {

    private static final CloudworksUpgradeItems LOCAL = new CloudworksUpgradeItems();
    /**
     * Null until readServer runs and again after resetClient; volatile so a reader sees the latest
     * snapshot reference.
     */
    private static volatile Snapshot synced;

    /**
     * Replaced with a new unmodifiable map on each change instead of being mutated, so
     * unsynchronised readers such as typeOf and stack read one consistent map through the volatile
     * field.
     */
    private volatile Map<Upgrade, ItemStack> overrides = Collections.emptyMap();
    private boolean frozen;
    /**
     * Records the types set by bind or useNative so that bindDefault leaves them alone.
     * bindDefault itself goes through bind, so a default marks its type too, and a second
     * bindDefault for that type is ignored.
     */
    private final Set<Upgrade> explicitBindings = new HashSet<>();

    public static CloudworksUpgradeItems local() {
        return LOCAL;
    }

    public synchronized void bind(Upgrade type, ItemStack stack) {
        mutable();
        supported(type);
        ItemStack template = concrete(stack);
        // supported has already restricted type to SPEED or ENERGY, so other is the remaining one.
        Upgrade other = type == Upgrade.SPEED ? Upgrade.ENERGY : Upgrade.SPEED;
        ItemStack otherStack = overrides.get(other);
        // Rejects a template that matches the other type's bound stack, or one whose native type
        // is the other type while that type has no override. Example: with SPEED unbound, binding
        // ENERGY to a stack whose IUpgradeItem reports SPEED throws.
        if (same(template, otherStack) || !overrides.containsKey(other) && nativeType(template) == other) {
            throw new IllegalArgumentException("Cloud upgrade items must identify one type unambiguously");
        }
        Map<Upgrade, ItemStack> next = new LinkedHashMap<>(overrides);
        next.put(type, template);
        overrides = Collections.unmodifiableMap(next);
        explicitBindings.add(type);
    }

    public synchronized void bindDefault(Upgrade type, ItemStack stack) {
        mutable();
        if (!explicitBindings.contains(type)) {
            bind(type, stack);
        }
    }

    /**
     * Removing the override makes this type fall back to UpgradeUtils.getStack and native
     * detection. The call throws when the other type's bound stack natively reports this type.
     */
    public synchronized void useNative(Upgrade type) {
        mutable();
        supported(type);
        Upgrade other = type == Upgrade.SPEED ? Upgrade.ENERGY : Upgrade.SPEED;
        ItemStack otherStack = overrides.get(other);
        if (otherStack != null && nativeType(otherStack) == type) {
            throw new IllegalArgumentException("Native cloud upgrade item conflicts with the other type");
        }
        Map<Upgrade, ItemStack> next = new LinkedHashMap<>(overrides);
        next.remove(type);
        overrides = Collections.unmodifiableMap(next);
        // Still counts as explicit, so a later bindDefault for this type is ignored.
        explicitBindings.add(type);
    }

    /**
     * One-way: nothing resets frozen, and every mutator calls mutable first.
     */
    public synchronized void freeze() {
        frozen = true;
    }

    private void mutable() {
        if (frozen) {
            throw new IllegalStateException("Cloud upgrade item changes require a restart");
        }
    }

    @Nullable
    public Upgrade typeOf(ItemStack stack) {
        // Bound stacks are checked before native detection, and a native type is returned only
        // when that type has no override. Example: with SPEED bound to a custom stack, a native
        // speed item gives null, while a native energy item still gives ENERGY if energy is
        // unbound.
        if (stack == null || stack.func_190926_b()) {
            return null;
        }
        // The volatile field is read once, so the loop and the containsKey check see the same map.
        Map<Upgrade, ItemStack> current = overrides;
        for (Map.Entry<Upgrade, ItemStack> entry : current.entrySet()) {
            if (same(stack, entry.getValue())) {
                return entry.getKey();
            }
        }
        Upgrade nativeType = nativeType(stack);
        return nativeType == null || current.containsKey(nativeType) ? null : nativeType;
    }

    public ItemStack stack(Upgrade type) {
        supported(type);
        ItemStack custom = overrides.get(type);
        // Unbound types fall back to UpgradeUtils.getStack; a bound template is returned through
        // func_77946_l rather than directly.
        return custom == null ? UpgradeUtils.getStack(type) : custom.func_77946_l();
    }

    /** Immutable copy of the current speed and energy upgrade items. */
    public Snapshot snapshot() {
        Map<Upgrade, ItemStack> current = overrides;
        // The flags record which types are bound, so the reading side can tell a custom stack from
        // a default one.
        return new Snapshot(current.containsKey(Upgrade.SPEED) ? current.get(Upgrade.SPEED) : UpgradeUtils.getStack(Upgrade.SPEED),
              current.containsKey(Upgrade.ENERGY) ? current.get(Upgrade.ENERGY) : UpgradeUtils.getStack(Upgrade.ENERGY),
              current.containsKey(Upgrade.SPEED), current.containsKey(Upgrade.ENERGY));
    }

    public static ItemStack currentStack(Upgrade type) {
        Snapshot current = synced;
        // Uses the snapshot from readServer when present, otherwise this side's own LOCAL
        // configuration.
        return current == null ? LOCAL.stack(type) : current.stack(type);
    }

    public static boolean accepts(ItemStack stack) {
        Snapshot current = synced;
        return current == null ? LOCAL.typeOf(stack) != null : current.typeOf(stack) != null;
    }

    public static void writeServer(ByteBuf buffer) {
        LOCAL.snapshot().write(buffer);
    }

    public static void readServer(ByteBuf buffer) {
        synced = Snapshot.read(buffer);
    }

    public static void resetClient() {
        synced = null;
    }

    private static void supported(Upgrade type) {
        if (type != Upgrade.SPEED && type != Upgrade.ENERGY) {
            throw new IllegalArgumentException("Only cloud speed and energy upgrade items can be replaced");
        }
    }

    static ItemStack concrete(ItemStack stack) {
        // Rejects null, a stack for which func_190926_b holds, a func_77960_j value outside 0 to
        // Short.MAX_VALUE minus one, an item with no registry name, or an item that
        // Item.field_150901_e does not map back from that name.
        if (stack == null || stack.func_190926_b() || stack.func_77960_j() < 0 || stack.func_77960_j() >= Short.MAX_VALUE ||
            stack.func_77973_b().getRegistryName() == null ||
            Item.field_150901_e.func_82594_a(stack.func_77973_b().getRegistryName()) != stack.func_77973_b()) {
            throw new IllegalArgumentException("Cloud upgrade item requires a registered concrete ItemStack");
        }
        ItemStack result = stack.func_77946_l();
        result.func_190920_e(1);
        return result;
    }

    private static boolean same(ItemStack first, ItemStack second) {
        // Both stacks must be non-null, fail func_190926_b and pass func_179545_c and
        // func_77970_a. A null on either side, such as an unbound type from overrides.get, gives
        // false.
        return first != null && second != null && !first.func_190926_b() && !second.func_190926_b() &&
              ItemStack.func_179545_c(first, second) && ItemStack.func_77970_a(first, second);
    }

    @Nullable
    private static Upgrade nativeType(ItemStack stack) {
        Item item = stack.func_77973_b();
        if (item instanceof IUpgradeItem) {
            // Native types other than SPEED and ENERGY are mapped to null, so only these two are
            // ever reported.
            Upgrade type = ((IUpgradeItem) item).getUpgradeType(stack);
            return type == Upgrade.SPEED || type == Upgrade.ENERGY ? type : null;
        }
        return null;
    }

    public static final class Snapshot {

        private final ItemStack speed;
        private final ItemStack energy;
        private final boolean customSpeed;
        private final boolean customEnergy;

        private Snapshot(ItemStack speed, ItemStack energy, boolean customSpeed, boolean customEnergy) {
            // Also runs on snapshots decoded by read, so received data whose speed and energy
            // stacks match is refused.
            if (same(speed, energy)) {
                throw new IllegalArgumentException("Ambiguous cloud upgrade items");
            }
            // A custom flag paired with a stack for which func_190926_b holds is an error; without
            // the flag, such a stack is stored as ItemStack.field_190927_a.
            if ((customSpeed && speed.func_190926_b()) || (customEnergy && energy.func_190926_b())) {
                throw new IllegalArgumentException("Missing custom cloud upgrade item");
            }
            this.speed = speed.func_190926_b() ? ItemStack.field_190927_a : concrete(speed);
            this.energy = energy.func_190926_b() ? ItemStack.field_190927_a : concrete(energy);
            this.customSpeed = customSpeed;
            this.customEnergy = customEnergy;
        }

        public ItemStack stack(Upgrade type) {
            supported(type);
            return (type == Upgrade.SPEED ? speed : energy).func_77946_l();
        }

        @Nullable
        public Upgrade typeOf(ItemStack stack) {
            if (stack == null || stack.func_190926_b()) {
                return null;
            }
            if (customSpeed && same(stack, speed)) {
                return Upgrade.SPEED;
            }
            if (customEnergy && same(stack, energy)) {
                return Upgrade.ENERGY;
            }
            Upgrade type = nativeType(stack);
            // Native detection applies only to types without a custom stack, matching the rule in
            // the instance typeOf.
            return type == Upgrade.SPEED && !customSpeed || type == Upgrade.ENERGY && !customEnergy ? type : null;
        }

        public void write(ByteBuf buffer) {
            // Bit 1 marks custom speed and bit 2 custom energy. Both stacks follow as tags, speed
            // first and then energy, the order read expects.
            buffer.writeByte((customSpeed ? 1 : 0) | (customEnergy ? 2 : 0));
            ByteBufUtils.writeTag(buffer, speed.func_77955_b(new NBTTagCompound()));
            ByteBufUtils.writeTag(buffer, energy.func_77955_b(new NBTTagCompound()));
        }

        public static Snapshot read(ByteBuf buffer) {
            int flags = buffer.readUnsignedByte();
            // Only the two low bits are defined, so values above 3 are rejected; 0 means neither
            // type has a custom stack.
            if (flags > 3) {
                throw new IllegalArgumentException("Invalid cloud upgrade item flags");
            }
            return new Snapshot(new ItemStack(ByteBufUtils.readTag(buffer)), new ItemStack(ByteBufUtils.readTag(buffer)),
                  (flags & 1) != 0, (flags & 2) != 0);
        }
    }
}
