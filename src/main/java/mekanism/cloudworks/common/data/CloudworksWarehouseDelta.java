/*
 * Collects pending per-descriptor amounts and integer cursors under warehouse names, then writes
 * them as one schema-1 tag. set and cursor record values and replace any earlier value for the
 * same key. merge folds another delta in, and the other delta's values win. write emits a sub-tag
 * only for receiving, transfer and sending, in that order, so data stored under any other name
 * stays in memory but is not written.
 */
package mekanism.cloudworks.common.data;

import java.util.LinkedHashMap;
import java.util.Map;

import mekanism.api.qio.resource.QIOResourceDescriptor;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;

/** Pending warehouse amounts and transfer cursors, keyed by warehouse name. */
public final class CloudworksWarehouseDelta {
    /**
     * Maps each warehouse to its descriptors and their latest amounts. Zero is allowed.
     */
    private final Map<String, Map<QIOResourceDescriptor, Long>> amounts = new LinkedHashMap<>();
    private final Map<String, Integer> cursors = new LinkedHashMap<>();

    public void set(String warehouse, QIOResourceDescriptor descriptor, long amount) {
        if (descriptor == null || amount < 0) throw new IllegalArgumentException("Invalid warehouse delta");
        amounts.computeIfAbsent(warehouse, key -> new LinkedHashMap<>()).put(descriptor, amount);
    }

    public void cursor(String warehouse, int cursor) {
        if (cursor < 0) throw new IllegalArgumentException("Invalid warehouse cursor");
        cursors.put(warehouse, cursor);
    }

    public void merge(CloudworksWarehouseDelta other) {
        // For each descriptor, the other delta's amount replaces this one instead of being added
        // to it. Cursors are replaced the same way.
        other.amounts.forEach((warehouse, entries) -> amounts.computeIfAbsent(warehouse, key -> new LinkedHashMap<>()).putAll(entries));
        cursors.putAll(other.cursors);
    }

    public NBTTagCompound write() {
        NBTTagCompound data = new NBTTagCompound();
        data.func_74768_a("schema", 1);
        for (String warehouse : new String[]{"receiving", "transfer", "sending"}) {
            Map<QIOResourceDescriptor, Long> entries = amounts.get(warehouse);
            // A warehouse with neither amounts nor a cursor gets no sub-tag at all.
            if (entries == null && !cursors.containsKey(warehouse)) continue;
            NBTTagCompound tag = new NBTTagCompound();
            NBTTagList list = new NBTTagList();
            // A warehouse that only has a cursor still gets an empty entries list.
            if (entries != null) entries.forEach((descriptor, amount) -> {
                NBTTagCompound entry = new NBTTagCompound();
                entry.func_74782_a("descriptor", descriptor.write());
                entry.func_74772_a("amount", amount);
                list.func_74742_a(entry);
            });
            tag.func_74782_a("entries", list);
            // The cursor key is left out when no cursor was set.
            if (cursors.containsKey(warehouse)) tag.func_74768_a("cursor", cursors.get(warehouse));
            data.func_74782_a(warehouse, tag);
        }
        return data;
    }
}
