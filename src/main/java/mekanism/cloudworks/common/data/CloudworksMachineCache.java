/*
 * Keeps an ordered list of machine types, each holding variants told apart by their item NBT with
 * the ForgeCaps key removed, and a long count per variant. deposit merges items into the matching
 * type and variant, while withdraw and extractVariant take amounts out and drop variants and types
 * that reach zero. read and write turn the cache into and out of an NBT compound that carries a
 * schema number. Types are matched through identityKey, so one item with or without capability
 * data lands in one type. Entries whose item cannot be rebuilt are kept as raw NBT: write emits
 * them again, lookups skip them, and withdraw returns nothing for them.
 */
package mekanism.cloudworks.common.data;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.ToIntFunction;

import mekanism.cloudworks.common.registry.CloudworksRegistries;
import mekanism.cloudworks.common.registry.MachineKey;

import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraftforge.common.util.Constants.NBT;

public final class CloudworksMachineCache {

    /**
     * Only at this schema does read keep unbuildable entries as raw NBT and demand that each
     * variant's identity match the type declared by its entry.
     */
    public static final int SCHEMA_VERSION = 3;
    private static final int LEGACY_SCHEMA_VERSION = 1;
    private static final int PRE_FREEZE_SCHEMA_VERSION = 2;
    /**
     * Key stripped from item NBT before variants are compared or identity keys are built.
     */
    private static final String FORGE_CAPS = "ForgeCaps";
    /**
     * Insertion order is kept, and the indexes from typeIndex point into this list, so removing an
     * entry shifts every later index down by one.
     */
    private final List<Entry> entries = new ArrayList<>();

    /**
     * Compares the machine's normalized tag with each stored variant tag; a stack with no NBT
     * matches a variant holding an empty compound. The stack count plays no part, and null means
     * no variant matches.
     */
    public static Variant findVariant(Entry entry, ItemStack machine) {
        NBTTagCompound tag = normalizedTag(machine);
        for (Variant variant : entry.variants) {
            if (variant.tag.equals(tag)) {
                return variant;
            }
        }
        return null;
    }

    /**
     * Returns a fresh compound, never null, that callers may store; ForgeCaps is removed from the
     * copy only, so the stack itself is left unchanged.
     */
    private static NBTTagCompound normalizedTag(ItemStack stack) {
        NBTTagCompound tag = stack.func_77978_p();
        if (tag == null) {
            return new NBTTagCompound();
        }
        NBTTagCompound copy = tag.func_74737_b();
        copy.func_82580_o(FORGE_CAPS);
        return copy;
    }

    /**
     * Works on a copy of the stack; when removing ForgeCaps leaves no keys, the tag is cleared
     * entirely, so a stack carrying only capability data keys the same as a bare stack.
     */
    private static MachineKey identityKey(ItemStack machine) {
        ItemStack normalized = machine.func_77946_l();
        NBTTagCompound tag = normalized.func_77978_p();
        if (tag != null) {
            tag.func_82580_o(FORGE_CAPS);
            if (tag.func_150296_c().isEmpty()) {
                normalized.func_77982_d(null);
            }
        }
        return CloudworksRegistries.identityKey(normalized);
    }

    /**
     * Any malformed part fails the whole read with IllegalArgumentException rather than being
     * skipped. Each variant stack is the entry's template with the variant tag, and it is filed
     * under its own identity through findType, so at schemas 1 and 2 a variant whose identity
     * differs from its template joins or creates a different entry.
     */
    public static CloudworksMachineCache read(NBTTagCompound tag) {
        CloudworksDataChecks.field(tag, "schema", NBT.TAG_INT);
        int schema = tag.func_74762_e("schema");
        // Only schema 1, schema 2 and SCHEMA_VERSION are accepted; any other value is rejected.
        if (schema != LEGACY_SCHEMA_VERSION && schema != PRE_FREEZE_SCHEMA_VERSION && schema != SCHEMA_VERSION) {
            throw new IllegalArgumentException("Unknown machine cache schema");
        }
        CloudworksMachineCache cache = new CloudworksMachineCache();
        NBTTagList entryList = CloudworksDataChecks.list(tag, "entries", NBT.TAG_COMPOUND);
        Set<MachineKey> declaredTypes = new HashSet<>();
        for (int i = 0; i < entryList.func_74745_c(); i++) {
            NBTTagCompound entryTag = entryList.func_150305_b(i);
            CloudworksDataChecks.field(entryTag, "machine", NBT.TAG_COMPOUND);
            NBTTagCompound machineTag = entryTag.func_74775_l("machine");
            ItemStack template = new ItemStack(machineTag);
            // An empty template means the machine compound cannot become an item; unless the
            // schema is current and the id names an outside namespace, that fails the read.
            if (template.func_190926_b()) {
                // Entries of items from a missing external mod are kept verbatim
                if (schema < SCHEMA_VERSION || !hasExternalNamespace(machineTag)) {
                    throw new IllegalArgumentException("Invalid machine template");
                }
                // The raw entry tag is copied, so later edits to the input cannot change what
                // write emits for it.
                cache.entries.add(Entry.frozen(entryTag.func_74737_b()));
                continue;
            }
            MachineKey declaredType = identityKey(template);
            // Two entries whose templates resolve to the same identity are rejected at every
            // schema.
            if (!declaredTypes.add(declaredType)) {
                throw new IllegalArgumentException("Duplicate machine type");
            }
            NBTTagList variantList = CloudworksDataChecks.list(entryTag, "variants", NBT.TAG_COMPOUND);
            // Catches a repeated tag within this entry; the findVariant check below catches
            // repeats that fall into an entry created for an earlier one.
            Set<NBTTagCompound> seenTags = new HashSet<>();
            for (int v = 0; v < variantList.func_74745_c(); v++) {
                NBTTagCompound variantTag = variantList.func_150305_b(v);
                CloudworksDataChecks.field(variantTag, "count", NBT.TAG_LONG);
                if (variantTag.func_74764_b("tag")) {
                    CloudworksDataChecks.field(variantTag, "tag", NBT.TAG_COMPOUND);
                }
                long count = variantTag.func_74763_f("count");
                if (count <= 0) {
                    throw new IllegalArgumentException("Invalid variant count");
                }
                // A missing tag key means a variant with no NBT, stored as an empty compound.
                NBTTagCompound variantNbt = variantTag.func_150297_b("tag", NBT.TAG_COMPOUND) ? variantTag.func_74775_l("tag") : new NBTTagCompound();
                if (!seenTags.add(variantNbt)) {
                    throw new IllegalArgumentException("Duplicate machine variant");
                }
                ItemStack variantStack = template.func_77946_l();
                // The variant tag replaces the template's NBT entirely; an empty one clears it, so
                // the key matches a stack that has no NBT.
                variantStack.func_77982_d(variantNbt.func_150296_c().isEmpty() ? null : variantNbt.func_74737_b());
                MachineKey variantType = identityKey(variantStack);
                // Schemas 1 and 2 skip this check, so their variants may be regrouped under
                // another type just below.
                if (schema == SCHEMA_VERSION && !declaredType.equals(variantType)) {
                    throw new IllegalArgumentException("Machine variant identity does not match its type");
                }
                Entry entry = cache.findType(variantStack);
                if (entry == null) {
                    // A newly created entry takes its template from the key's display stack, not
                    // from the stored machine compound.
                    entry = new Entry(variantType.displayStack(), variantType);
                    cache.entries.add(entry);
                } else if (findVariant(entry, variantStack) != null) {
                    throw new IllegalArgumentException("Duplicate machine variant");
                }
                entry.variants.add(new Variant(variantNbt, count));
            }
            // An entry listing no variants is rejected rather than kept as an empty type.
            if (variantList.func_74745_c() == 0) {
                throw new IllegalArgumentException("Machine entry without variants");
            }
        }
        return cache;
    }

    /**
     * Copies only the list: callers may change it freely, but the Entry objects are still shared
     * with the cache.
     */
    public List<Entry> entries() {
        return new ArrayList<>(entries);
    }

    public int typeCount() {
        return entries.size();
    }

    public Entry findType(ItemStack machine) {
        return findType(identityKey(machine));
    }

    private Entry findType(MachineKey key) {
        for (Entry entry : entries) {
            if (!entry.frozen() && entry.identity.equals(key)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * The returned index is valid for withdraw only until some entry is removed; -1 when no entry
     * with this identity exists, apart from the raw-NBT ones.
     */
    public int typeIndex(ItemStack machine) {
        MachineKey key = identityKey(machine);
        for (int i = 0; i < entries.size(); i++) {
            if (!entries.get(i).frozen() && entries.get(i).identity.equals(key)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The stack's own count is the amount, and the stack is neither changed nor kept.
     */
    public void deposit(ItemStack stack) {
        if (stack == null || stack.func_190926_b() || stack.func_190916_E() <= 0) {
            throw new IllegalArgumentException("machine stack cannot be empty");
        }
        deposit(stack, stack.func_190916_E());
    }

    /**
     * Takes the count separately, so amounts larger than one stack can be added in a single call.
     */
    public void deposit(ItemStack stack, long count) {
        if (stack == null || stack.func_190926_b() || count <= 0) {
            throw new IllegalArgumentException("machine stack cannot be empty");
        }
        MachineKey key = identityKey(stack);
        Entry entry = findType(key);
        if (entry == null) {
            entry = new Entry(key.displayStack(), key);
            entries.add(entry);
        }
        NBTTagCompound tag = normalizedTag(stack);
        // The last variant is tried first as a shortcut for repeated deposits of one tag; the loop
        // below gives the same result at any position.
        if (!entry.variants.isEmpty() && entry.variants.get(entry.variants.size() - 1).tag.equals(tag)) {
            Variant tail = entry.variants.get(entry.variants.size() - 1);
            // addExact throws ArithmeticException on long overflow before assigning, so the count
            // stays unchanged.
            tail.count = Math.addExact(tail.count, count);
            return;
        }
        for (Variant variant : entry.variants) {
            if (variant.tag.equals(tag)) {
                variant.count = Math.addExact(variant.count, count);
                return;
            }
        }
        entry.variants.add(new Variant(tag, count));
    }

    /**
     * Walks the variants in stored order, taking from each at most its count capped by available
     * (negatives count as zero) until amount is met. The result may total less than amount.
     * Example: amount 100, a single variant with count 80 and available 70 gives 70 taken, leaves
     * 10 behind, and yields stacks of 64 and 6 if the item's maximum stack size is 64.
     */
    public List<ItemStack> withdraw(int typeIndex, long amount, ToIntFunction<Variant> available) {
        Entry entry = entries.get(typeIndex);
        if (entry.frozen()) {
            return new ArrayList<>();
        }
        List<ItemStack> result = new ArrayList<>();
        long remaining = amount;
        Iterator<Variant> iterator = entry.variants.iterator();
        while (remaining > 0 && iterator.hasNext()) {
            Variant variant = iterator.next();
            long free = Math.min(variant.count, Math.max(0, available.applyAsInt(variant)));
            long taken = Math.min(remaining, free);
            // A variant with nothing free is passed over but kept.
            if (taken <= 0) {
                continue;
            }
            variant.count -= taken;
            remaining -= taken;
            while (taken > 0) {
                // Each output stack starts from the template with a copy of the variant tag, so
                // stacks never share the stored compound.
                ItemStack stack = entry.template.func_77946_l();
                if (variant.tag.func_150296_c().isEmpty()) {
                    stack.func_77982_d(null);
                } else {
                    stack.func_77982_d(variant.tag.func_74737_b());
                }
                int batch = (int) Math.min(stack.func_77976_d(), taken);
                stack.func_190920_e(batch);
                result.add(stack);
                taken -= batch;
            }
            if (variant.count == 0) {
                iterator.remove();
            }
        }
        // Removing the entry shifts later indexes, so any type index a caller kept past this one
        // becomes stale.
        if (entry.variants.isEmpty()) {
            entries.remove(typeIndex);
        }
        return result;
    }

    /**
     * Takes up to amount from the single variant whose normalized tag and identity match the
     * template and returns the amount taken. It returns 0 when amount is zero or less or when
     * nothing matches; raw-NBT entries are never found.
     */
    public long extractVariant(ItemStack template, long amount) {
        if (amount <= 0) {
            return 0;
        }
        Entry entry = findType(template);
        if (entry == null) {
            return 0;
        }
        Variant variant = findVariant(entry, template);
        if (variant == null) {
            return 0;
        }
        long taken = Math.min(amount, variant.count);
        variant.count -= taken;
        if (variant.count == 0) {
            entry.variants.remove(variant);
        }
        if (entry.variants.isEmpty()) {
            entries.remove(entry);
        }
        return taken;
    }

    /**
     * Always writes SCHEMA_VERSION, so a cache read at schema 1 or 2 is upgraded when saved.
     * Variants with an empty tag omit the tag key, which read turns back into an empty compound.
     */
    public NBTTagCompound write() {
        NBTTagCompound tag = new NBTTagCompound();
        tag.func_74768_a("schema", SCHEMA_VERSION);
        NBTTagList entryList = new NBTTagList();
        for (Entry entry : entries) {
            NBTTagCompound entryTag = new NBTTagCompound();
            if (entry.frozen()) {
                entryList.func_74742_a(entry.frozenNbt.func_74737_b());
                continue;
            }
            entryTag.func_74782_a("machine", entry.template.func_77955_b(new NBTTagCompound()));
            NBTTagList variantList = new NBTTagList();
            for (Variant variant : entry.variants) {
                NBTTagCompound variantTag = new NBTTagCompound();
                if (!variant.tag.func_150296_c().isEmpty()) {
                    variantTag.func_74782_a("tag", variant.tag.func_74737_b());
                }
                variantTag.func_74772_a("count", variant.count);
                variantList.func_74742_a(variantTag);
            }
            entryTag.func_74782_a("variants", variantList);
            entryList.func_74742_a(entryTag);
        }
        tag.func_74782_a("entries", entryList);
        return tag;
    }

    /**
     * True only for a string id with a non-empty part before its first colon that is neither
     * minecraft nor cloudworks; an id lacking a colon, or starting with one, gives false.
     */
    static boolean hasExternalNamespace(NBTTagCompound machineTag) {
        if (!machineTag.func_150297_b("id", NBT.TAG_STRING)) {
            return false;
        }
        String id = machineTag.func_74779_i("id");
        int separator = id.indexOf(':');
        if (separator <= 0) {
            return false;
        }
        String namespace = id.substring(0, separator);
        return !"minecraft".equals(namespace) && !"cloudworks".equals(namespace);
    }

    /**
     * The tag is the normalized NBT, never null and empty when the item has none; the count stays
     * positive while the variant is listed, since variants that reach zero are removed.
     */
    public static final class Variant {

        private final NBTTagCompound tag;
        private long count;

        private Variant(NBTTagCompound tag, long count) {
            this.tag = tag;
            this.count = count;
        }

        /**
         * Returns a copy, so callers cannot alter the tag that identifies the variant.
         */
        public NBTTagCompound tag() {
            return tag.func_74737_b();
        }

        public long count() {
            return count;
        }
    }

    /**
     * Only raw-NBT entries carry frozenNbt; those have a null identity and no variants.
     */
    public static final class Entry {

        private final ItemStack template;
        private final MachineKey identity;
        private final NBTTagCompound frozenNbt;
        private final List<Variant> variants = new ArrayList<>();

        private Entry(ItemStack template, MachineKey identity) {
            this(template, identity, null);
        }

        private Entry(ItemStack template, MachineKey identity, NBTTagCompound frozenNbt) {
            this.template = template;
            this.identity = identity;
            this.frozenNbt = frozenNbt;
        }

        static Entry frozen(NBTTagCompound rawEntryTag) {
            return new Entry(ItemStack.field_190927_a, null, rawEntryTag);
        }

        public boolean frozen() {
            return frozenNbt != null;
        }

        public NBTTagCompound frozenNbt() {
            return frozenNbt == null ? null : frozenNbt.func_74737_b();
        }

        public ItemStack template() {
            return template.func_77946_l();
        }

        public List<Variant> variants() {
            return new ArrayList<>(variants);
        }

        /**
         * Sums with addExact, so a total beyond the long range throws ArithmeticException; an
         * entry with no variants gives 0.
         */
        public long count() {
            long total = 0;
            for (Variant variant : variants) {
                total = Math.addExact(total, variant.count());
            }
            return total;
        }
    }
}
