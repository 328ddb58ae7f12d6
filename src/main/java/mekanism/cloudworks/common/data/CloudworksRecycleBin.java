/*
 * Holds resource amounts per descriptor in first-deposit order, capped at MAX_TYPES descriptors
 * and at a configured amount per descriptor. deposit adds with capping and returns the overflow,
 * drain hands back the contents and empties the bin, and write and read convert the bin to and
 * from a tag holding a schema number and a list of descriptor and amount pairs. read rejects the
 * whole tag on any bad entry rather than skipping that entry.
 */
package mekanism.cloudworks.common.data;

import java.util.LinkedHashMap;
import java.util.Map;

import mekanism.api.qio.resource.QIOResourceDescriptor;
import mekanism.cloudworks.common.config.CloudworksConfig;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;

/** Ordered descriptor aggregation with strict resource-count and per-type capacity limits. */
public final class CloudworksRecycleBin {
    public static final int SCHEMA_VERSION = 1;
    public static final int MAX_TYPES = 128;

    /**
     * Insertion order is kept, so entries, drain and write list descriptors in the order they were
     * first deposited or read. Every stored amount is above zero.
     */
    private final Map<QIOResourceDescriptor, Long> entries = new LinkedHashMap<>();

    public static CloudworksRecycleBin read(NBTTagCompound data) {
        CloudworksDataChecks.schema(data, SCHEMA_VERSION);
        // Only version 1 is accepted, and any other value fails the load.
        if (data.func_74762_e("schema") != SCHEMA_VERSION) throw new IllegalArgumentException("Unknown recycle bin schema");
        CloudworksRecycleBin bin = new CloudworksRecycleBin();
        NBTTagList list = CloudworksDataChecks.list(data, "entries", 10);
        for (int i = 0; i < list.func_74745_c(); i++) {
            NBTTagCompound entry = list.func_150305_b(i);
            CloudworksDataChecks.fields(entry, 4, "amount");
            CloudworksDataChecks.fields(entry, 10, "descriptor");
            QIOResourceDescriptor descriptor = CloudworksDataChecks.descriptor(entry.func_74775_l("descriptor"));
            long amount = entry.func_74763_f("amount");
            // Evaluated left to right. An out-of-range amount fails before put. A put that returns
            // a prior value means a duplicate descriptor. The size check runs after the put, so it
            // catches a 129th distinct type.
            if (amount <= 0 || amount > 72057594037927935L || bin.entries.put(descriptor, amount) != null || bin.entries.size() > MAX_TYPES) {
                throw new IllegalArgumentException("Invalid recycle entry");
            }
        }
        return bin;
    }

    public long amount(QIOResourceDescriptor descriptor) {
        return entries.getOrDefault(descriptor, 0L);
    }

    public Map<QIOResourceDescriptor, Long> entries() {
        return new LinkedHashMap<>(entries);
    }

    public int typeCount() {
        return entries.size();
    }

    public long total() {
        long total = 0;
        // If the sum passes Long.MAX_VALUE, addExact throws ArithmeticException instead of
        // wrapping.
        for (long amount : entries.values()) total = Math.addExact(total, amount);
        return total;
    }

    /** Adds resources up to the configured per-descriptor cap and returns the discarded excess. */
    public long deposit(QIOResourceDescriptor descriptor, long amount) {
        if (descriptor == null || !descriptor.isResolved() || amount <= 0) {
            throw new IllegalArgumentException("Invalid recycle deposit");
        }
        long current = entries.getOrDefault(descriptor, 0L);
        // Once 128 types are held, a new descriptor is refused whole, but descriptors already
        // present can still grow.
        if (current == 0 && entries.size() >= MAX_TYPES) return amount;
        long capacity = CloudworksConfig.settings().recycleCapacityPerType;
        // For example, capacity 1000, current 900 and amount 250 give accepted 100 and discarded
        // 150. If current already exceeds capacity, max keeps accepted at 0 and the whole amount
        // is returned.
        long accepted = Math.min(amount, Math.max(0, capacity - current));
        long discarded = amount - accepted;
        // Skipping the put when accepted is zero keeps descriptors with no amount out of the map.
        if (accepted > 0) entries.put(descriptor, current + accepted);
        return discarded;
    }

    public Map<QIOResourceDescriptor, Long> drain() {
        // The copy is taken before clearing, so the caller gets the contents and later deposits
        // leave the returned map unchanged.
        Map<QIOResourceDescriptor, Long> drained = entries();
        entries.clear();
        return drained;
    }

    public void clear() {
        entries.clear();
    }

    public NBTTagCompound write() {
        NBTTagCompound data = new NBTTagCompound();
        data.func_74768_a("schema", SCHEMA_VERSION);
        NBTTagList list = new NBTTagList();
        entries.forEach((descriptor, amount) -> {
            NBTTagCompound entry = new NBTTagCompound();
            entry.func_74782_a("descriptor", descriptor.write());
            entry.func_74772_a("amount", amount);
            list.func_74742_a(entry);
        });
        data.func_74782_a("entries", list);
        return data;
    }
}
