/*
 * Holds versioned NBT payloads keyed by ResourceLocation in insertion order, bounded by nesting
 * depth, per-payload size and the sum of all sizes. put validates one payload and throws on any
 * violation, replacing an entry with the same id in place. mergeFrom and read take entries from a
 * compound and silently skip any that are malformed or over a limit, so loading never throws on
 * bad data. write and container encode each entry as a compound with "version" and "payload" under
 * its id string. Each entry stores the size measure computed for it, so budget checks sum stored
 * numbers instead of rescanning payloads.
 */
package mekanism.cloudworks.common.data;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.nbt.NBTBase;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.ResourceLocation;

/**
 * Carrier for namespaced extension payloads. Mutators validate and copy payloads; readers
 * receive unmodifiable views or defensive copies. Unknown identifiers are retained opaquely.
 */
public final class CloudworksExtensionSet {

    /**
     * Both byte limits are compared against the estimate from measure, not against an actual
     * serialized length.
     */
    public static final int MAX_PAYLOAD_BYTES = 16_384;
    public static final int MAX_TOTAL_BYTES = 65_536;
    /**
     * depth counts compound levels below the payload itself: a payload with no nested compound has
     * depth 0, so up to six levels of nested compounds pass.
     */
    public static final int MAX_DEPTH = 6;

    private final Map<ResourceLocation, Entry> entries = new LinkedHashMap<>();

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    public int size() {
        return entries.size();
    }

    /**
     * Callers cannot add or remove entries through this view; the values are the stored Entry
     * objects.
     */
    public Iterable<Map.Entry<ResourceLocation, Entry>> entries() {
        return Collections.unmodifiableMap(entries).entrySet();
    }

    public void put(ResourceLocation id, int version, NBTTagCompound payload) {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(payload, "payload");
        if (version <= 0) {
            throw new IllegalArgumentException("Extension version must be positive");
        }
        // The depth and size checks run on the value returned by func_74737_b, and that same value
        // is what gets stored, not the caller's payload.
        final NBTTagCompound copy = payload.func_74737_b();
        if (depth(copy) > MAX_DEPTH) {
            throw new IllegalArgumentException("Extension payload nesting exceeds " + MAX_DEPTH);
        }
        final int bytes = measure(copy);
        if (bytes > MAX_PAYLOAD_BYTES) {
            throw new IllegalArgumentException("Extension payload exceeds " + MAX_PAYLOAD_BYTES + " bytes");
        }
        // The entry being replaced is left out of the sum: with 60,000 bytes stored, of which
        // 10,000 belong to this id, a new 12,000-byte payload checks 50,000 + 12,000 = 62,000 and
        // passes.
        int total = bytes;
        for (Entry entry : entries.values()) {
            if (!entry.id.equals(id)) {
                total += entry.bytes;
            }
        }
        if (total > MAX_TOTAL_BYTES) {
            throw new IllegalArgumentException("Extension payload total exceeds " + MAX_TOTAL_BYTES + " bytes");
        }
        // Replacing an existing id keeps its original position in the LinkedHashMap.
        entries.put(id, new Entry(id, version, copy, bytes));
    }

    public Entry get(ResourceLocation id) {
        return entries.get(id);
    }

    /** Encodes all entries into one compound keyed by extension id. */
    public NBTTagCompound container() {
        final NBTTagCompound carrier = new NBTTagCompound();
        for (Map.Entry<ResourceLocation, Entry> entry : entries.entrySet()) {
            final NBTTagCompound encoded = new NBTTagCompound();
            encoded.func_74768_a("version", entry.getValue().version);
            encoded.func_74782_a("payload", entry.getValue().payload.func_74737_b());
            carrier.func_74782_a(entry.getKey().toString(), encoded);
        }
        return carrier;
    }

    /** Adds valid entries from a carrier compound without replacing entries already present. */
    public void mergeFrom(NBTTagCompound carrier) {
        if (carrier == null) {
            return;
        }
        for (String key : carrier.func_150296_c()) {
            final ResourceLocation id;
            try {
                // Keys without a colon are placed in the "cloudworks" namespace; a key the
                // constructor throws on is skipped.
                id = new ResourceLocation(key.contains(":") ? key : "cloudworks:" + key);
            } catch (Exception ignored) {
                continue;
            }
            // Entries already present win, so a key that collides with a stored id is ignored and
            // its bytes are never counted twice.
            if (entries.containsKey(id)) {
                continue;
            }
            final NBTBase raw = carrier.func_74781_a(key);
            if (!(raw instanceof NBTTagCompound)) {
                continue;
            }
            final NBTTagCompound entry = (NBTTagCompound) raw;
            // Entries lacking either field with the expected tag type are skipped rather than
            // partly read.
            if (!entry.func_150297_b("version", 3) || !entry.func_150297_b("payload", 10)) {
                continue;
            }
            final NBTTagCompound payload = entry.func_74775_l("payload");
            final int depth = depth(payload);
            final int bytes = measure(payload);
            // The sum is a long and includes every stored entry, including those accepted earlier
            // in this loop. Once the budget is full, later keys in iteration order are dropped.
            long total = bytes;
            for (Entry existing : entries.values()) {
                total += existing.bytes;
            }
            if (depth <= MAX_DEPTH && bytes <= MAX_PAYLOAD_BYTES && total <= MAX_TOTAL_BYTES) {
                final int version = entry.func_74762_e("version");
                // A non-positive version is checked only after the size checks pass, and the entry
                // is then skipped.
                if (version <= 0) {
                    continue;
                }
                entries.put(id, new Entry(id, version, payload.func_74737_b(), bytes));
            }
        }
    }

    /**
     * Returns an empty set when tag is null or has no "extensions" compound. Bad keys and entries
     * are skipped as in mergeFrom, and entries accepted earlier count toward the total budget for
     * later keys.
     */
    public static CloudworksExtensionSet read(NBTTagCompound tag) {
        final CloudworksExtensionSet set = new CloudworksExtensionSet();
        if (tag == null || !tag.func_150297_b("extensions", 10)) {
            return set;
        }
        final NBTTagCompound container = tag.func_74775_l("extensions");
        for (String key : container.func_150296_c()) {
            final ResourceLocation id;
            try {
                id = new ResourceLocation(key.contains(":") ? key : "cloudworks:" + key);
            } catch (Exception ignored) {
                continue;
            }
            final NBTBase raw = container.func_74781_a(key);
            if (!(raw instanceof NBTTagCompound)) {
                continue;
            }
            final NBTTagCompound entry = (NBTTagCompound) raw;
            if (!entry.func_150297_b("version", 3) || !entry.func_150297_b("payload", 10)) {
                continue;
            }
            final NBTTagCompound payload = entry.func_74775_l("payload");
            final int depth = depth(payload);
            final int bytes = measure(payload);
            if (depth <= MAX_DEPTH && bytes <= MAX_PAYLOAD_BYTES
                  && set.entries.values().stream().mapToLong(value -> value.bytes).sum() + bytes <= MAX_TOTAL_BYTES) {
                set.entries.put(id, new Entry(id, entry.func_74762_e("version"), payload.func_74737_b(), bytes));
            }
        }
        return set;
    }

    /**
     * An empty set writes no "extensions" key at all, and read on such a tag yields an empty set
     * again.
     */
    public void write(NBTTagCompound tag) {
        Objects.requireNonNull(tag, "tag");
        if (entries.isEmpty()) {
            return;
        }
        final NBTTagCompound container = new NBTTagCompound();
        for (Entry entry : entries.values()) {
            final NBTTagCompound encoded = new NBTTagCompound();
            encoded.func_74768_a("version", entry.version);
            encoded.func_74782_a("payload", entry.payload.func_74737_b());
            container.func_74782_a(entry.id.toString(), encoded);
        }
        tag.func_74782_a("extensions", container);
    }

    /** Deep copies all entries; their bounds were validated when they were added. */
    public CloudworksExtensionSet copy() {
        final CloudworksExtensionSet set = new CloudworksExtensionSet();
        for (Entry entry : entries.values()) {
            // Reuses the stored size measure instead of measuring the payload again.
            set.entries.put(entry.id, new Entry(entry.id, entry.version, entry.payload.func_74737_b(), entry.bytes));
        }
        return set;
    }

    /**
     * Only compound values recurse. For {a:{b:{}}}, the innermost compound is 0, b's level is 1 +
     * 0 = 1, and the outer is 1 + 1 = 2. Compounds held inside lists are not visited.
     */
    private static int depth(NBTTagCompound tag) {
        int max = 0;
        for (String key : tag.func_150296_c()) {
            final NBTBase value = tag.func_74781_a(key);
            if (value instanceof NBTTagCompound) {
                max = Math.max(max, 1 + depth((NBTTagCompound) value));
            }
        }
        return max;
    }

    /**
     * A compound costs 3, plus 2 + key length + 1 + the value's measure for each key. Any other
     * tag costs 4 plus the length of its toString. For example {a:{}} measures 3 + (2 + 1 + 1 + 3)
     * = 10.
     */
    private static int measure(NBTBase tag) {
        if (tag instanceof NBTTagCompound) {
            final NBTTagCompound compound = (NBTTagCompound) tag;
            int total = 3;
            for (String key : compound.func_150296_c()) {
                final NBTBase value = compound.func_74781_a(key);
                total += 2 + key.length() + 1 + measure(value);
            }
            return total;
        }
        return 4 + tag.toString().length();
    }

    /**
     * Entries are built only inside this class, so every stored Entry has passed the depth and
     * size limits for its own payload.
     */
    public static final class Entry {
        private final ResourceLocation id;
        private final int version;
        private final NBTTagCompound payload;
        private final int bytes;

        private Entry(ResourceLocation id, int version, NBTTagCompound payload, int bytes) {
            this.id = id;
            this.version = version;
            this.payload = payload;
            this.bytes = bytes;
        }

        public ResourceLocation id() {
            return id;
        }

        public int version() {
            return version;
        }

        public NBTTagCompound payload() {
            return payload.func_74737_b();
        }

        /**
         * Package-private, so only this package can read the measured size.
         */
        int bytes() {
            return bytes;
        }
    }
}
