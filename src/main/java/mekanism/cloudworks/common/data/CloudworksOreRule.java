/*
 * Holds one ore conversion rule, which maps an ore name to a single target item and carries an
 * enabled flag, and moves it to and from NBT. The target is stored as an NBT compound and turned
 * back into a new ItemStack each time target() is called. Both constructors end in the private
 * one, so a rule from a stack and a rule from read() pass the same checks. Equality and hashing
 * compare the full written NBT: two rules are equal only when the ore, the flag and the stored
 * target all match.
 */
package mekanism.cloudworks.common.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraftforge.common.util.Constants;

public final class CloudworksOreRule {

    public final String ore;
    public final boolean enabled;
    private final NBTTagCompound target;

    public CloudworksOreRule(String ore, ItemStack target, boolean enabled) {
        // Java needs the this(...) call first, so the NBT checks run before the checks on the
        // stack itself; a stack that fails either set throws IllegalArgumentException.
        this(ore, target.serializeNBT(), enabled);
        if (target.func_190926_b() || target.func_77942_o() || target.func_77960_j() == 32767) {
            throw new IllegalArgumentException("Invalid ore conversion target");
        }
    }

    private CloudworksOreRule(String ore, NBTTagCompound target, boolean enabled) {
        // The ore must be 1 to 128 characters from letters, digits and _:.- (so null and "" fail).
        // The target needs a string "id" that is not empty, and a "Damage" value that is neither
        // negative nor 32767.
        if (ore == null || !ore.matches("[A-Za-z0-9_:.-]{1,128}") || !target.func_150297_b("id", Constants.NBT.TAG_STRING)
              || target.func_74779_i("id").isEmpty() || target.func_74765_d("Damage") < 0
              || target.func_74765_d("Damage") == 32767) {
            throw new IllegalArgumentException("Invalid ore conversion rule");
        }
        this.ore = ore;
        this.enabled = enabled;
        this.target = target.func_74737_b();
        // "Count" is forced to 1, so the stored target does not depend on the source stack's size,
        // and equals/hashCode ignore that size.
        this.target.func_74774_a("Count", (byte) 1);
        // This runs after the copy so it also covers targets from read(), which skip the public
        // constructor's stack checks.
        if (this.target.func_74764_b("tag") || this.target.func_74764_b("ForgeCaps")) {
            throw new IllegalArgumentException("Stateful ore conversion target");
        }
    }

    public ItemStack target() {
        return new ItemStack(target.func_74737_b());
    }

    public CloudworksOreRule enabled(boolean value) {
        // Returns a new rule instead of changing this one; the private constructor checks the
        // stored target again.
        return new CloudworksOreRule(ore, target, value);
    }

    public NBTTagCompound write() {
        NBTTagCompound nbt = new NBTTagCompound();
        nbt.func_74778_a("ore", ore);
        nbt.func_74757_a("enabled", enabled);
        nbt.func_74782_a("target", target.func_74737_b());
        return nbt;
    }

    public static CloudworksOreRule read(NBTTagCompound nbt) {
        // Each field's NBT type is checked first, so the constructor only has to check the values.
        CloudworksDataChecks.fields(nbt, Constants.NBT.TAG_STRING, "ore");
        CloudworksDataChecks.fields(nbt, Constants.NBT.TAG_BYTE, "enabled");
        CloudworksDataChecks.fields(nbt, Constants.NBT.TAG_COMPOUND, "target");
        return new CloudworksOreRule(nbt.func_74779_i("ore"), nbt.func_74775_l("target"), nbt.func_74767_n("enabled"));
    }

    public static NBTTagList writeList(List<CloudworksOreRule> rules) {
        NBTTagList nbt = new NBTTagList();
        rules.forEach(rule -> nbt.func_74742_a(rule.write()));
        return nbt;
    }

    /**
     * Rejects the whole list when two entries name the same ore, even if their targets or flags
     * differ. An empty tag list gives an empty list, and the result is unmodifiable.
     */
    public static List<CloudworksOreRule> readList(NBTTagList nbt) {
        List<CloudworksOreRule> rules = new ArrayList<>();
        Set<String> ores = new HashSet<>();
        for (int i = 0; i < nbt.func_74745_c(); i++) {
            CloudworksOreRule rule = read(nbt.func_150305_b(i));
            if (!ores.add(rule.ore)) {
                throw new IllegalArgumentException("Duplicate ore conversion rule");
            }
            rules.add(rule);
        }
        return Collections.unmodifiableList(rules);
    }

    @Override
    public boolean equals(Object object) {
        return object instanceof CloudworksOreRule && write().equals(((CloudworksOreRule) object).write());
    }

    @Override
    public int hashCode() {
        return write().hashCode();
    }
}
