/*
 * Tracks a long amount for each QIOResourceDescriptor across 256 pages chosen by descriptor hash.
 * Each page maps a descriptor to an immutable Value holding its amount and insertion order. In
 * aggregate mode a long total is kept with overflow checks. In per-resource mode a BigInteger sum
 * is kept, since many amounts each bounded by capacity can add past the long range. Every mutation
 * passes through put, which clones a page that is marked shared before changing it. That makes
 * copy() cheap and lets collectChanges find edited pages by reference comparison against the copy
 * they came from.
 */
package mekanism.cloudworks.common.data;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mekanism.api.qio.resource.QIOResourceDescriptor;
import mekanism.cloudworks.api.transfer.CloudworksWarehouseCaps;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;

/**
 * A warehouse's stored resources, bounded either by one aggregate capacity or, when created with
 * per-resource capacity, by a capacity for each distinct resource. Entries keep first-insertion
 * order and are removed when they reach zero. Storage is split into pages that copies share
 * copy-on-write.
 */
public final class CloudworksInventory {
    /**
     * Must match the 0xFF mask in page(); changing one without the other breaks indexing.
     */
    private static final int PAGE_COUNT = 256;
    private final Page[] pages;
    private final boolean perResourceCapacity;
    /**
     * resourceTotal is updated only in per-resource mode and total only in aggregate mode; the
     * other one stays at its initial zero.
     */
    private BigInteger resourceTotal = BigInteger.ZERO;
    /**
     * nextOrder grows for every newly added descriptor and is never reused, so a resource that is
     * emptied and then added again moves to the end of the snapshot order.
     */
    private long capacity, total, nextOrder;

    public CloudworksInventory(long capacity) {
        this(capacity, false);
    }

    private CloudworksInventory(long capacity, boolean perResourceCapacity) {
        if (capacity < 0) {
            throw new IllegalArgumentException("Negative inventory capacity");
        }
        this.capacity = capacity;
        this.perResourceCapacity = perResourceCapacity;
        pages = new Page[PAGE_COUNT];
    }

    /** A warehouse whose {@code capacity} bounds each distinct resource instead of the total. */
    public static CloudworksInventory perResourceCapacity(long capacity) {
        return new CloudworksInventory(capacity, true);
    }

    public boolean hasPerResourceCapacity() {
        return perResourceCapacity;
    }

    private CloudworksInventory(CloudworksInventory source) {
        capacity = source.capacity;
        perResourceCapacity = source.perResourceCapacity;
        resourceTotal = source.resourceTotal;
        total = source.total;
        nextOrder = source.nextOrder;
        // The array is cloned so that replacing a slot in one inventory leaves the other
        // untouched. The Page objects themselves are shared and flagged, so whichever inventory
        // writes to a page first, the source or the copy, clones it.
        pages = source.pages.clone();
        for (Page page : pages) {
            if (page != null) {
                page.shared = true;
            }
        }
    }

    /** Copy-on-write fork: shared pages are cloned by the inventory that next mutates them. */
    public CloudworksInventory copy() {
        return new CloudworksInventory(this);
    }

    public static CloudworksInventory read(NBTTagCompound tag) {
        // Field and schema validation are delegated to CloudworksDataChecks before any entry is
        // read.
        CloudworksDataChecks.fields(tag, 4, "capacity");
        CloudworksDataChecks.schema(tag, 1);
        CloudworksInventory inventory = new CloudworksInventory(
              tag.func_74763_f("capacity"), tag.func_74767_n("perResourceCapacity"));
        NBTTagList entries = CloudworksDataChecks.list(tag, "contents", 10);
        long total = 0;
        for (int i = 0; i < entries.func_74745_c(); i++) {
            NBTTagCompound value = entries.func_150305_b(i);
            CloudworksDataChecks.fields(value, 4, "amount");
            CloudworksDataChecks.fields(value, 10, "descriptor");
            long amount = value.func_74763_f("amount");
            if (amount <= 0) {
                throw new IllegalArgumentException("Invalid inventory entry");
            }
            QIOResourceDescriptor descriptor = CloudworksDataChecks.descriptor(value.func_74775_l("descriptor"));
            // A nonzero amount means the descriptor was already read, because amounts of zero or
            // less were rejected above.
            if (inventory.amount(descriptor) != 0) {
                throw new IllegalArgumentException("Invalid duplicate inventory entry");
            }
            // Per-resource mode bounds each amount on its own. Aggregate mode sums with addExact,
            // which throws ArithmeticException on overflow, and compares the sum to capacity after
            // the loop.
            if (inventory.perResourceCapacity) {
                if (amount > inventory.capacity) {
                    throw new IllegalArgumentException("Inventory exceeds per-resource capacity");
                }
                inventory.resourceTotal = inventory.resourceTotal.add(BigInteger.valueOf(amount));
            } else {
                total = Math.addExact(total, amount);
            }
            // put assigns orders in list order, so snapshot and write reproduce the saved order.
            inventory.put(descriptor, amount);
        }
        if (total > inventory.capacity) {
            throw new IllegalArgumentException("Inventory exceeds capacity");
        }
        // The total is set only here because put never updates the totals; in per-resource mode it
        // stays 0.
        inventory.total = total;
        return inventory;
    }

    public long capacity() {
        return capacity;
    }

    public long amount(QIOResourceDescriptor descriptor) {
        if (descriptor == null) {
            return 0;
        }
        Page page = pages[page(descriptor)];
        Value value = page == null ? null : page.values.get(descriptor);
        return value == null ? 0 : value.amount;
    }

    public Map<QIOResourceDescriptor, Long> snapshot() {
        List<Map.Entry<QIOResourceDescriptor, Value>> ordered = new ArrayList<>();
        for (Page page : pages) if (page != null) ordered.addAll(page.values.entrySet());
        // Pages are laid out by hash, so entries are sorted by their recorded order to restore
        // first-insertion order.
        ordered.sort(Comparator.comparingLong(entry -> entry.getValue().order));
        Map<QIOResourceDescriptor, Long> snapshot = new LinkedHashMap<>();
        for (Map.Entry<QIOResourceDescriptor, Value> entry : ordered) {
            snapshot.put(entry.getKey(), entry.getValue().amount);
        }
        return Collections.unmodifiableMap(snapshot);
    }

    public long total() {
        if (perResourceCapacity) {
            // The BigInteger sum is capped at Long.MAX_VALUE: two resources of Long.MAX_VALUE each
            // report Long.MAX_VALUE.
            return resourceTotal.min(BigInteger.valueOf(Long.MAX_VALUE)).longValue();
        }
        return total;
    }

    /**
     * Remaining capacity: the aggregate room, or with per-resource capacity the full allowance
     * of a resource not yet stored.
     */
    public long room() {
        if (perResourceCapacity) {
            return capacity;
        }
        return capacity - total();
    }

    /** Units a single resource may still receive: its own allowance, or the aggregate room any kind shares. */
    public long room(QIOResourceDescriptor descriptor) {
        // With per-resource capacity 100 and 30 of X stored, X may take 70 more. With aggregate
        // capacity 100 and a total of 30, any descriptor gets 70.
        return perResourceCapacity ? capacity - amount(descriptor) : room();
    }

    /** Changes the capacity; rejects a capacity below what is already stored. */
    public void setCapacity(long capacity) {
        if (capacity < 0) {
            throw new IllegalArgumentException("Negative inventory capacity");
        }
        if (perResourceCapacity) {
            // Every stored amount must fit: amounts 40 and 70 make capacity 60 fail.
            for (long amount : snapshot().values()) {
                if (capacity < amount) {
                    throw new IllegalArgumentException("Capacity below stored amount");
                }
            }
        } else if (capacity < total()) {
            throw new IllegalArgumentException("Capacity below stored amount");
        }
        this.capacity = capacity;
    }

    /**
     * How much of an insertion fits, limited by the room and by the per-kind cap of the
     * descriptor's family (see {@link CloudworksWarehouseCaps}). Never negative.
     */
    public long insertable(QIOResourceDescriptor descriptor, long amount) {
        // Supplies CloudworksWarehouseCaps.capOf("item") as the itemTypeCap argument.
        return insertable(descriptor, amount, CloudworksWarehouseCaps.capOf("item"));
    }

    public long insertable(QIOResourceDescriptor descriptor, long amount, long itemTypeCap) {
        if (descriptor == null || amount < 0) {
            throw new IllegalArgumentException("Invalid insertable query");
        }
        // perTypeRoom can be negative when more is stored than the cap allows, for example a cap
        // of 64 with 80 stored gives -16. The outer max clamps the result to 0.
        long perTypeRoom = CloudworksWarehouseCaps.capOf(descriptor.getFamily(), itemTypeCap) - amount(descriptor);
        return Math.max(0, Math.min(amount, Math.min(room(descriptor), perTypeRoom)));
    }

    public long insert(QIOResourceDescriptor descriptor, long amount) {
        return insert(descriptor, amount, CloudworksWarehouseCaps.capOf("item"));
    }

    public long insert(QIOResourceDescriptor descriptor, long amount, long itemTypeCap) {
        if (descriptor == null || amount < 0) {
            throw new IllegalArgumentException("Invalid insert");
        }
        long accepted = insertable(descriptor, amount, itemTypeCap);
        // A zero acceptance skips put, so no empty entry is created and no shared page is cloned.
        if (accepted > 0) {
            put(descriptor, Math.addExact(amount(descriptor), accepted));
            addTotal(accepted);
        }
        return accepted;
    }

    /**
     * Inserts up to the available room without applying the per-kind cap; the amount stored for
     * one resource never exceeds {@code Long.MAX_VALUE}.
     */
    public long insertIgnoringTypeCap(QIOResourceDescriptor descriptor, long amount) {
        if (descriptor == null || amount < 0) {
            throw new IllegalArgumentException("Invalid restore");
        }
        // Bounding by Long.MAX_VALUE minus the stored amount keeps the addExact in the next line
        // from overflowing.
        long accepted = Math.min(amount, Math.min(room(descriptor), Long.MAX_VALUE - amount(descriptor)));
        if (accepted > 0) {
            put(descriptor, Math.addExact(amount(descriptor), accepted));
            addTotal(accepted);
        }
        return accepted;
    }

    public long extract(QIOResourceDescriptor descriptor, long amount) {
        if (descriptor == null || amount < 0) {
            throw new IllegalArgumentException("Invalid extract");
        }
        // When everything is taken, put removes the entry, so a later insert of the same resource
        // gets a new order.
        long taken = Math.min(amount, amount(descriptor));
        if (taken > 0) {
            long left = amount(descriptor) - taken;
            put(descriptor, left);
            addTotal(-taken);
        }
        return taken;
    }

    /**
     * The first pass checks every request before anything is taken, so either all extractions
     * happen or none do. A null key or value, a negative value or a shortfall returns false with
     * the inventory unchanged.
     */
    public boolean takeBatch(Map<QIOResourceDescriptor, Long> requested) {
        for (Map.Entry<QIOResourceDescriptor, Long> entry : requested.entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null || entry.getValue() < 0
                  || amount(entry.getKey()) < entry.getValue()) {
                return false;
            }
        }
        for (Map.Entry<QIOResourceDescriptor, Long> entry : requested.entrySet()) {
            extract(entry.getKey(), entry.getValue());
        }
        return true;
    }

    public NBTTagCompound write() {
        NBTTagCompound tag = new NBTTagCompound();
        tag.func_74768_a("schema", 1);
        tag.func_74772_a("capacity", capacity);
        // The flag is written only when set, so aggregate inventories save without the key.
        if (perResourceCapacity) {
            tag.func_74757_a("perResourceCapacity", true);
        }
        NBTTagList entries = new NBTTagList();
        for (Map.Entry<QIOResourceDescriptor, Long> entry : snapshot().entrySet()) {
            NBTTagCompound value = new NBTTagCompound();
            value.func_74782_a("descriptor", entry.getKey().write());
            value.func_74772_a("amount", entry.getValue());
            entries.func_74742_a(value);
        }
        tag.func_74782_a("contents", entries);
        return tag;
    }

    /**
     * change is negative for extraction. In per-resource mode the BigInteger sum cannot overflow.
     */
    private void addTotal(long change) {
        if (perResourceCapacity) {
            resourceTotal = resourceTotal.add(BigInteger.valueOf(change));
        } else {
            total = Math.addExact(total, change);
        }
    }

    /** Records amounts changed since {@code previous}; pages still shared by identity are skipped. */
    public void collectChanges(CloudworksInventory previous, String warehouse, CloudworksWarehouseDelta delta) {
        // Works when this inventory descends from previous through copy: a page still identical by
        // reference was never written. In changed pages, the first loop records resources whose
        // amount differs, including removed ones reported as 0, and the second loop records
        // resources that previous lacked.
        for (int index = 0; index < PAGE_COUNT; index++) {
            Page before = previous.pages[index], after = pages[index];
            if (before == after) {
                continue;
            }
            if (before != null) {
                for (QIOResourceDescriptor resource : before.values.keySet()) {
                    if (amount(resource) != previous.amount(resource)) {
                        delta.set(warehouse, resource, amount(resource));
                    }
                }
            }
            if (after != null) {
                for (QIOResourceDescriptor resource : after.values.keySet()) {
                    if (previous.amount(resource) == 0) {
                        delta.set(warehouse, resource, amount(resource));
                    }
                }
            }
        }
    }

    private static int page(QIOResourceDescriptor descriptor) {
        int hash = descriptor.hashCode();
        // Folds the high hash bits into the low ones before masking to a page index from 0 to 255.
        return (hash ^ (hash >>> 16)) & 0xFF;
    }

    /**
     * Sets an absolute amount rather than adding a delta; callers adjust the totals separately
     * through addTotal.
     */
    private void put(QIOResourceDescriptor descriptor, long amount) {
        int index = page(descriptor);
        Page page = pages[index];
        if (page == null) {
            pages[index] = page = new Page();
        } else if (page.shared) {
            // The clone is a new, unshared Page, and the other inventory keeps the original.
            // Values are immutable, so copying only the map is enough.
            pages[index] = page = new Page(page);
        }
        Value previous = page.values.get(descriptor);
        if (amount == 0) {
            page.values.remove(descriptor);
        } else {
            // An existing descriptor keeps its order, so changing its amount does not move it in
            // the snapshot.
            page.values.put(descriptor, new Value(amount, previous == null ? nextOrder++ : previous.order));
        }
    }

    private static final class Page {
        final Map<QIOResourceDescriptor, Value> values = new LinkedHashMap<>();
        /** Set once the page is shared between copies; it is then cloned before any mutation. */
        volatile boolean shared;

        Page() { }

        Page(Page source) {
            values.putAll(source.values);
        }
    }

    /**
     * Immutable, so a cloned page and its source can hold the same Value objects without either
     * seeing the other's updates.
     */
    private static final class Value {
        final long amount;
        final long order;

        Value(long amount, long order) {
            this.amount = amount;
            this.order = order;
        }
    }
}
