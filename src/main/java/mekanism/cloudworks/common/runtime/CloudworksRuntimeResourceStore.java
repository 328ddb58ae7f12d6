/*
 * Tracks per-inventory quantities of integer resource ids in parallel arrays, with a reserved part
 * per entry that take and move cannot touch. Entries are found through a hash map keyed on
 * inventory and resource, and are also chained per inventory through heads and next so callers can
 * walk them with first and next. Each mutation takes a new value from one global version counter,
 * stamps it on the entry and inventory, and queues the entry once in that inventory's changed list
 * until drainChanges empties it. Optional group totals, installed by registerGroups, are kept in
 * step by adjustGroups before amounts are written. Inventories must come from createInventory
 * before use; single entries are never unlinked, only zeroed by clearInventory or dropped all
 * together by clear.
 */
package mekanism.cloudworks.common.runtime;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.Arrays;

public final class CloudworksRuntimeResourceStore {
    /**
     * Maps key(inventory, resource) to an entry index; the -1 default set in the constructor marks
     * an absent pair.
     */
    private final Long2IntOpenHashMap indexes = new Long2IntOpenHashMap();
    private int inventoryCount;
    private int size;
    private long version;
    /**
     * Per-inventory arrays start at 32 slots and are doubled together in createInventory; heads
     * holds the newest entry of each inventory, or -1 when it has none.
     */
    private int[] heads = new int[32];
    private long[] totals = new long[32];
    private long[] inventoryVersions = new long[32];
    /**
     * Per-entry arrays are indexed by entry number and grown together in ensure; next links
     * entries of one inventory and ends at -1.
     */
    private int[] resourceId = new int[64];
    private int[] next = new int[64];
    private long[] amount = new long[64];
    private long[] reserved = new long[64];
    private long[] entryVersion = new long[64];
    private int[] entryInventory = new int[64];
    /**
     * Stops an entry being queued twice in changed between drains.
     */
    private boolean[] dirty = new boolean[64];
    private IntArrayList[] changed = new IntArrayList[32];
    /**
     * A null slot means no groups are registered for that inventory, so adjustGroups skips it;
     * resourceGroups[inventory][resource] lists the groups a resource counts toward.
     */
    private long[][] groupTotals = new long[32][];
    private int[][][] resourceGroups = new int[32][][];

    public CloudworksRuntimeResourceStore() {
        indexes.defaultReturnValue(-1);
        Arrays.fill(heads, -1);
    }

    public int inventoryCount() { return inventoryCount; }
    public int size() { return size; }
    public long version() { return version; }
    /**
     * Returns the version stamped by the last change to that inventory.
     */
    public long version(int inventory) { return inventoryVersions[checkInventory(inventory)]; }

    public int createInventory() {
        // New group slots stay null after the copy, so grown inventories start with no groups.
        if (inventoryCount == heads.length) {
            int old = heads.length;
            heads = Arrays.copyOf(heads, old * 2);
            totals = Arrays.copyOf(totals, old * 2);
            inventoryVersions = Arrays.copyOf(inventoryVersions, old * 2);
            changed = Arrays.copyOf(changed, old * 2);
            groupTotals = Arrays.copyOf(groupTotals, old * 2);
            resourceGroups = Arrays.copyOf(resourceGroups, old * 2);
            Arrays.fill(heads, old, heads.length, -1);
        }
        heads[inventoryCount] = -1;
        totals[inventoryCount] = 0;
        changed[inventoryCount] = new IntArrayList();
        // Creating an inventory takes a version of its own.
        inventoryVersions[inventoryCount] = ++version;
        return inventoryCount++;
    }

    public long total(int inventory) { return totals[checkInventory(inventory)]; }
    /**
     * A missing pair reads as zero without creating an entry.
     */
    public long amount(int inventory, int resource) {
        int index = find(inventory, resource);
        return index < 0 ? 0 : amount[index];
    }
    public long reserved(int inventory, int resource) {
        int index = find(inventory, resource);
        return index < 0 ? 0 : reserved[index];
    }
    public long available(int inventory, int resource) {
        int index = find(inventory, resource);
        return index < 0 ? 0 : amount[index] - reserved[index];
    }

    public void add(int inventory, int resource, long value) {
        nonnegative(value);
        if (value == 0) return;
        // Creates and queues the entry if the pair is new, even before the overflow checks below.
        int index = index(inventory, resource);
        // Both sums are checked before any write, so an ArithmeticException or a group underflow
        // leaves amount, total and group sums unchanged.
        long nextAmount = Math.addExact(amount[index], value);
        long nextTotal = Math.addExact(totals[inventory], value);
        adjustGroups(inventory, resource, value);
        amount[index] = nextAmount;
        totals[inventory] = nextTotal;
        entryVersion[index] = inventoryVersions[inventory] = ++version;
        markChanged(index);
    }

    /**
     * Only the unreserved part can be taken: with amount 10 and reserved 4, taking 7 throws while
     * taking 6 leaves amount 4, all reserved.
     */
    public void take(int inventory, int resource, long value) {
        nonnegative(value);
        if (value == 0) return;
        int index = find(inventory, resource);
        if (index < 0 || value > amount[index] - reserved[index])
            throw new IllegalArgumentException("Runtime inventory underflow");
        adjustGroups(inventory, resource, -value);
        amount[index] -= value;
        totals[inventory] -= value;
        entryVersion[index] = inventoryVersions[inventory] = ++version;
        markChanged(index);
    }

    public void move(int source, int target, int resource, long value) {
        nonnegative(value);
        // Moving within one inventory is a no-op.
        if (source == target || value == 0) return;
        // Checked before add so the target is not credited when the source lacks the quantity.
        if (available(source, resource) < value)
            throw new IllegalArgumentException("Runtime transfer underflow");
        add(target, resource, value);
        take(source, resource, value);
    }

    /**
     * Unlike take, a shortfall returns false instead of throwing.
     */
    public boolean reserve(int inventory, int resource, long value) {
        nonnegative(value);
        if (value == 0) return true;
        int index = find(inventory, resource);
        if (index < 0 || amount[index] - reserved[index] < value) return false;
        reserved[index] += value;
        entryVersion[index] = inventoryVersions[inventory] = ++version;
        markChanged(index);
        return true;
    }

    /**
     * Lowers only the reservation; amount, totals and group sums stay as they are.
     */
    public void release(int inventory, int resource, long value) {
        int index = find(inventory, resource);
        nonnegative(value);
        if (value == 0) return;
        if (index < 0 || value > reserved[index])
            throw new IllegalArgumentException("Runtime reservation underflow");
        reserved[index] -= value;
        entryVersion[index] = inventoryVersions[inventory] = ++version;
        markChanged(index);
    }

    /**
     * Removes units from both reserved and amount, so available is unchanged: amount 10, reserved
     * 4, consume 3 gives amount 7, reserved 1, available still 6.
     */
    public void consumeReserved(int inventory, int resource, long value) {
        int index = find(inventory, resource);
        nonnegative(value);
        if (value == 0) return;
        if (index < 0 || value > reserved[index])
            throw new IllegalArgumentException("Runtime reservation underflow");
        adjustGroups(inventory, resource, -value);
        reserved[index] -= value;
        amount[index] -= value;
        totals[inventory] -= value;
        entryVersion[index] = inventoryVersions[inventory] = ++version;
        markChanged(index);
    }

    /**
     * Walk with for (e = first(inv); e >= 0; e = next(e)), which visits newest entries first.
     */
    public int first(int inventory) { return heads[checkInventory(inventory)]; }
    public int next(int entry) { return next[checkEntry(entry)]; }
    public int resource(int entry) { return resourceId[checkEntry(entry)]; }
    public long amountAt(int entry) { return amount[checkEntry(entry)]; }
    public long reservedAt(int entry) { return reserved[checkEntry(entry)]; }
    public long availableAt(int entry) { return amountAt(entry) - reservedAt(entry); }
    public long entryVersion(int entry) { return entryVersion[checkEntry(entry)]; }

    /**
     * Returns each entry changed since the last drain once, then clears their dirty flags so later
     * changes queue them again.
     */
    public int[] drainChanges(int inventory) {
        IntArrayList entries = changed[checkInventory(inventory)];
        int[] result = entries.toIntArray();
        entries.clear();
        for (int entry : result) dirty[entry] = false;
        return result;
    }

    /**
     * Sums the full amount of each existing entry into every group its resource belongs to;
     * memberships is indexed by resource id and must cover each resource used in this inventory.
     */
    void registerGroups(int inventory, int groupCount, int[][] memberships) {
        checkInventory(inventory);
        long[] sums = new long[groupCount];
        for (int entry = first(inventory); entry >= 0; entry = next(entry)) {
            for (int group : memberships[resource(entry)])
                sums[group] = Math.addExact(sums[group], amountAt(entry));
        }
        groupTotals[inventory] = sums;
        // From here on add, take and consumeReserved keep these sums current.
        resourceGroups[inventory] = memberships;
    }

    long groupTotal(int inventory, int group) {
        return groupTotals[checkInventory(inventory)][group];
    }

    private void adjustGroups(int inventory, int resource, long delta) {
        long[] sums = groupTotals[inventory];
        if (sums == null) return;
        // A resource belonging to no groups needs an empty array here.
        int[] groups = resourceGroups[inventory][resource];
        // validate every group first so a failure leaves all sums untouched
        for (int group : groups)
            if (Math.addExact(sums[group], delta) < 0)
                throw new IllegalStateException("Runtime aggregate underflow");
        for (int group : groups) sums[group] += delta;
    }

    /**
     * The entry is queued on its own inventory's list, found through entryInventory.
     */
    private void markChanged(int entry) {
        if (!dirty[entry]) {
            dirty[entry] = true;
            changed[entryInventory[entry]].add(entry);
        }
    }

    public void clearInventory(int inventory) {
        // The inventory version moves only when it held a positive total.
        if (total(inventory) > 0) inventoryVersions[inventory] = ++version;
        for (int entry = first(inventory); entry >= 0; entry = next[entry]) {
            if (amount[entry] != 0 || reserved[entry] != 0) {
                // Entries that held an amount or a reservation take the current version and are
                // queued; all stay linked and indexed with zero values.
                entryVersion[entry] = version;
                markChanged(entry);
            }
            amount[entry] = 0;
            reserved[entry] = 0;
        }
        totals[inventory] = 0;
        if (groupTotals[inventory] != null) Arrays.fill(groupTotals[inventory], 0L);
    }

    /**
     * Drops every inventory and entry, so ids restart at 0 and versions restart from 1; array
     * capacity is kept.
     */
    public void clear() {
        indexes.clear();
        Arrays.fill(heads, 0, inventoryCount, -1);
        Arrays.fill(totals, 0, inventoryCount, 0);
        Arrays.fill(inventoryVersions, 0, inventoryCount, 0);
        Arrays.fill(amount, 0, size, 0);
        Arrays.fill(reserved, 0, size, 0);
        Arrays.fill(entryVersion, 0, size, 0);
        Arrays.fill(dirty, 0, size, false);
        Arrays.fill(changed, 0, inventoryCount, null);
        Arrays.fill(groupTotals, 0, inventoryCount, null);
        Arrays.fill(resourceGroups, 0, inventoryCount, null);
        inventoryCount = 0;
        size = 0;
        version = 0;
    }

    private int find(int inventory, int resource) {
        checkInventory(inventory);
        if (resource < 0) throw new IllegalArgumentException("Negative runtime resource id");
        return indexes.get(key(inventory, resource));
    }

    /**
     * A new entry is pushed at the head of its inventory's list, stamped and queued before it is
     * returned.
     */
    private int index(int inventory, int resource) {
        int current = find(inventory, resource);
        if (current >= 0) return current;
        ensure(size + 1);
        int index = size++;
        resourceId[index] = resource;
        entryInventory[index] = inventory;
        amount[index] = 0;
        reserved[index] = 0;
        entryVersion[index] = ++version;
        next[index] = heads[inventory];
        heads[inventory] = index;
        indexes.put(key(inventory, resource), index);
        markChanged(index);
        return index;
    }

    // inventory in the high 32 bits, resource in the low 32 bits
    private static long key(int inventory, int resource) {
        // The mask stops sign extension of resource from filling the inventory bits; inventory 1
        // with resource 5 gives 0x1_0000_0005.
        return (long) inventory << 32 | resource & 0xFFFF_FFFFL;
    }

    private static void nonnegative(long value) {
        if (value < 0) throw new IllegalArgumentException("Negative runtime quantity");
    }

    private int checkInventory(int inventory) {
        if (inventory < 0 || inventory >= inventoryCount) throw new IndexOutOfBoundsException("Runtime inventory index");
        return inventory;
    }

    private int checkEntry(int entry) {
        if (entry < 0 || entry >= size) throw new IndexOutOfBoundsException("Runtime resource entry");
        return entry;
    }

    /**
     * Grows to the larger of the required size and double the current capacity, keeping all
     * per-entry arrays the same length.
     */
    private void ensure(int required) {
        if (required <= resourceId.length) return;
        int capacity = Math.max(required, resourceId.length * 2);
        resourceId = Arrays.copyOf(resourceId, capacity);
        next = Arrays.copyOf(next, capacity);
        amount = Arrays.copyOf(amount, capacity);
        reserved = Arrays.copyOf(reserved, capacity);
        entryVersion = Arrays.copyOf(entryVersion, capacity);
        entryInventory = Arrays.copyOf(entryInventory, capacity);
        dirty = Arrays.copyOf(dirty, capacity);
    }

}
