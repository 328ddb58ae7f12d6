/*
 * Keeps a count for each upgrade id, where every stored count is above zero, and remembers the
 * order in which ids were first inserted. A version counter increases only when the contents
 * actually change, so a holder can compare versions to see whether the set changed. Mutators
 * reject ids longer than MAX_ID_CHARS and reject negative counts, and a count of zero removes the
 * id. read is lenient and skips bad entries. write leaves the key out when the set is empty, so
 * reading that tag back gives an empty set.
 */
package mekanism.cloudworks.common.data;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;

import net.minecraft.nbt.NBTBase;
import net.minecraft.nbt.NBTPrimitive;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.ResourceLocation;

public final class CloudworksUpgradeSet {

    public static final int MAX_ID_CHARS = 128;
    /**
     * Because this is a LinkedHashMap, write and ids() give ids in the order they were first
     * inserted.
     */
    private final Map<ResourceLocation, Long> counts = new LinkedHashMap<>();
    private long version;

    public long version() { return version; }
    public boolean isEmpty() { return counts.isEmpty(); }
    public int size() { return counts.size(); }
    /**
     * An id that isn't stored reads as 0, which is also what set(id, 0) leaves behind.
     */
    public long count(ResourceLocation id) { Long value = counts.get(Objects.requireNonNull(id, "id")); return value == null ? 0L : value; }

    public void set(ResourceLocation id, long count) {
        Objects.requireNonNull(id, "id");
        if (id.toString().length() > MAX_ID_CHARS) throw new IllegalArgumentException("Upgrade id too long");
        if (count < 0L) throw new IllegalArgumentException("Negative upgrade count");
        // Setting zero removes the id, and the version increases only if the id was present. For a
        // non-zero count the version increases only when the value is new or different, so
        // repeating the same set is a no-op.
        if (count == 0L) { if (counts.remove(id) != null) version++; }
        else { Long previous = counts.put(id, count); if (previous == null || previous != count) version++; }
    }

    public void add(ResourceLocation id, long delta) {
        long current = count(id);
        // Only a positive delta can overflow. A negative delta that would go below zero reaches
        // set and fails its negative check; for example, current 3 plus delta -5 gives set(-2),
        // which throws.
        if (delta > 0L && current > Long.MAX_VALUE - delta) throw new IllegalArgumentException("Upgrade count overflow");
        set(id, current + delta);
    }

    /**
     * The whole replacement is checked into a new map before counts is touched, so one bad entry
     * leaves the set unchanged. Unlike set, a zero count here is an error rather than a removal.
     */
    public void setAll(Map<ResourceLocation, Long> replacement) {
        LinkedHashMap<ResourceLocation, Long> next = new LinkedHashMap<>();
        for (Map.Entry<ResourceLocation, Long> entry : replacement.entrySet()) {
            long value = entry.getValue();
            if (entry.getKey() != null && entry.getKey().toString().length() > MAX_ID_CHARS) throw new IllegalArgumentException("Upgrade id too long");
            if (entry.getKey() == null || value <= 0L) throw new IllegalArgumentException("Invalid upgrade count");
            next.put(entry.getKey(), value);
        }
        // Map.equals ignores order, so a replacement that only reorders the same entries keeps the
        // old order and does not increase the version.
        if (!counts.equals(next)) { counts.clear(); counts.putAll(next); version++; }
    }

    public long total() {
        long sum = 0L;
        // Every value is positive, so a negative running sum can only mean wraparound; for
        // example, Long.MAX_VALUE + 1 wraps negative, and the result is clamped to Long.MAX_VALUE.
        for (long value : counts.values()) { sum += value; if (sum < 0L) return Long.MAX_VALUE; }
        return sum;
    }

    /**
     * Returns a read-only copy of the ids, so later changes to the set do not show through the
     * returned view.
     */
    public Iterable<ResourceLocation> ids() { return Collections.unmodifiableSet(new LinkedHashSet<>(counts.keySet())); }

    public static CloudworksUpgradeSet read(NBTTagCompound tag, String key) {
        CloudworksUpgradeSet set = new CloudworksUpgradeSet();
        // A null tag, or a key that is missing or not a compound (type 10), gives an empty set
        // instead of an error.
        if (tag == null || !tag.func_150297_b(key, 10)) return set;
        NBTTagCompound container = tag.func_74775_l(key);
        for (String name : container.func_150296_c()) {
            ResourceLocation id;
            // A name without a namespace gets the cloudworks prefix. Any name whose
            // ResourceLocation construction throws is skipped.
            try { id = new ResourceLocation(name.contains(":") ? name : "cloudworks:" + name); } catch (Exception invalid) { continue; }
            if (id.toString().length() > MAX_ID_CHARS) continue;
            NBTBase raw = container.func_74781_a(name);
            // Only numeric tags count. Strings, lists and compounds under this key are ignored.
            if (!(raw instanceof NBTPrimitive)) continue;
            long count = ((NBTPrimitive) raw).func_150291_c();
            // Counts of zero or below are dropped so the positive-count rule holds. Entries go
            // straight into the map, so the version stays at 0 after a read.
            if (count > 0L) set.counts.put(id, count);
        }
        return set;
    }

    public void write(NBTTagCompound tag, String key) {
        Objects.requireNonNull(tag, "tag");
        // Writing nothing for an empty set round-trips, because read returns an empty set when the
        // key is absent.
        if (counts.isEmpty()) return;
        NBTTagCompound container = new NBTTagCompound();
        for (Map.Entry<ResourceLocation, Long> entry : counts.entrySet()) container.func_74772_a(entry.getKey().toString(), entry.getValue());
        tag.func_74782_a(key, container);
    }

    public CloudworksUpgradeSet copy() {
        // The entries go into a new map, so later changes to either set do not affect the other.
        // The version is carried over, so the copy starts out equal to the original.
        CloudworksUpgradeSet set = new CloudworksUpgradeSet(); set.counts.putAll(counts); set.version = version; return set;
    }
}
