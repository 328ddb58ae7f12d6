/*
 * Computes a recursive difference between two NBT trees and replays it on a baseline to rebuild
 * the later tree. A patch is a compound in one of four shapes: empty for no change, a "value"
 * replacement, "fields" plus "removed" for compounds, or "length" plus "entries" for lists.
 * between produces these shapes and apply reads them in the same order of precedence, recursing
 * into each changed key or index.
 */
package mekanism.cloudworks.common.service;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.nbt.NBTBase;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.nbt.NBTTagString;

/** Builds and applies NBT deltas between two tag trees. */
final class CloudworksNbtPatch {
    /**
     * Returns an empty compound when nothing differs. For example, between({a:1,b:2}, {a:1,c:3})
     * gives fields {c:{value:3}} and removed ["b"].
     */
    static NBTTagCompound between(final NBTBase before, final NBTBase after) {
        final NBTTagCompound out = new NBTTagCompound();
        // Only the same instance short-circuits here; equal but distinct tags still pass through
        // the branches below and come out empty.
        if (after == before) {
            return out;
        }
        if (before instanceof NBTTagCompound old && after instanceof NBTTagCompound now) {
            final NBTTagCompound fields = new NBTTagCompound();
            final NBTTagList removed = new NBTTagList();
            // The loop walks the union of both key sets. Since it is a HashSet, the order of names
            // in "removed" is not fixed.
            final Set<String> keys = new HashSet<>(old.func_150296_c());
            keys.addAll(now.func_150296_c());
            for (final String key : keys) {
                final NBTBase value = now.func_74781_a(key);
                if (value == null) {
                    removed.func_74742_a(new NBTTagString(key));
                } else {
                    // A key that is new in after has no old tag, so the recursion falls through to
                    // the equals branch and yields a full value patch.
                    final NBTTagCompound difference = between(old.func_74781_a(key), value);
                    if (!difference.func_82582_d()) {
                        fields.func_74782_a(key, difference);
                    }
                }
            }
            // Both keys are written together and only when something changed, so apply can treat
            // an empty result as "keep the baseline".
            if (!fields.func_82582_d() || removed.func_74745_c() != 0) {
                out.func_74782_a("fields", fields);
                out.func_74782_a("removed", removed);
            }
        } else if (before instanceof NBTTagList old && after instanceof NBTTagList now
                && old.func_150303_d() == now.func_150303_d()) {
            // Elements are diffed by index only when both lists hold the same element type;
            // otherwise the final branch replaces the whole list. Entries are keyed by the decimal
            // index, e.g. "1".
            final NBTTagCompound entries = new NBTTagCompound();
            for (int i = 0; i < now.func_74745_c(); i++) {
                final NBTBase oldEntry = i < old.func_74745_c() ? old.func_179238_g(i) : null;
                final NBTTagCompound difference = between(oldEntry, now.func_179238_g(i));
                if (!difference.func_82582_d()) {
                    entries.func_74782_a(Integer.toString(i), difference);
                }
            }
            // A shrink with no changed elements still needs a patch. Going from [x,y,z] to [x,y]
            // writes length 2 with empty entries so apply truncates.
            if (!entries.func_82582_d() || old.func_74745_c() != now.func_74745_c()) {
                out.func_74768_a("length", now.func_74745_c());
                out.func_74782_a("entries", entries);
            }
        } else if (!after.equals(before)) {
            // A copy is stored so later changes to after do not alter the patch.
            out.func_74782_a("value", after.func_74737_b());
        }
        return out;
    }

    /**
     * "value" is checked first, then "fields", then "entries"; a patch with none of them returns a
     * copy of the baseline.
     */
    static NBTBase apply(final NBTBase before, final NBTTagCompound patch) {
        if (patch.func_74764_b("value")) {
            return patch.func_74781_a("value").func_74737_b();
        } else if (patch.func_150297_b("fields", 10)) {
            // Works on a copy so the baseline is left untouched; a non-compound baseline starts
            // from an empty compound.
            final NBTTagCompound out = before instanceof NBTTagCompound old ? old.func_74737_b() : new NBTTagCompound();
            final NBTTagList removed = patch.func_150295_c("removed", 8);
            for (int i = 0; i < removed.func_74745_c(); i++) {
                // Removals run before field patches, so a field patch for a removed key finds no
                // baseline and must carry a "value" or it throws.
                out.func_82580_o(removed.func_150307_f(i));
            }
            final NBTTagCompound fields = patch.func_74775_l("fields");
            for (final String key : fields.func_150296_c()) {
                out.func_74782_a(key, apply(out.func_74781_a(key), fields.func_74775_l(key)));
            }
            return out;
        } else if (patch.func_150297_b("entries", 10)) {
            // A baseline that is not a list is treated as empty, so every index then needs its own
            // patch entry.
            final NBTTagList old = before instanceof NBTTagList current ? current : new NBTTagList();
            final NBTTagList out = new NBTTagList();
            final NBTTagCompound entries = patch.func_74775_l("entries");
            final int length = patch.func_74762_e("length");
            if (length < 0) {
                throw new IllegalArgumentException("Negative patch list length");
            }
            for (int i = 0; i < length; i++) {
                final String key = Integer.toString(i);
                final NBTBase oldEntry = i < old.func_74745_c() ? old.func_179238_g(i) : null;
                // An index with no entry keeps its old element. An index past the old length with
                // no entry leaves null, which is rejected below.
                final NBTBase value = entries.func_150297_b(key, 10) ? apply(oldEntry, entries.func_74775_l(key)) : oldEntry;
                if (value == null) {
                    throw new IllegalArgumentException("Missing patch list value");
                }
                // Each element is copied so the result shares no tags with the baseline or the
                // patch.
                out.func_74742_a(value.func_74737_b());
            }
            return out;
        } else if (before == null) {
            // An empty patch needs a baseline to copy; a null one is an error rather than a null
            // result.
            throw new IllegalArgumentException("Missing patch baseline");
        } else {
            return before.func_74737_b();
        }
    }
}
