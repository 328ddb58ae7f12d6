/*
 * Loads, validates and rebuilds two NBT files kept in one directory: a list of special-node
 * definitions, and infinite resources grouped by type and indexed by QIO descriptor. load reads
 * both files once through the injected reader and caches an immutable Snapshot. A file that fails
 * to read or validate is moved aside under a timestamped name and treated as absent; if that move
 * fails, publish and requireWritable throw from then on. Snapshot.add merges a card into a new
 * Snapshot, rebuilding both tags, and returns it inside a Change, which callers pass back to
 * publish.
 */
package mekanism.cloudworks.common.special;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import mekanism.api.qio.resource.QIOResourceDescriptor;
import mekanism.common.Mekanism;

import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.nbt.NBTTagString;
import net.minecraftforge.common.util.Constants;

/**
 * Canonical owner-space store for special-node definitions and typed infinite-resource collections.
 */
public final class CloudworksSpecialNodeStore {
    /**
     * Both files must carry exactly this schema value; any other value is rejected as invalid.
     */
    public static final int SCHEMA_VERSION = 1;
    public static final String NODE_FILE = "special_nodes.dat";
    public static final String RESOURCE_FILE = "infinite_resources.dat";

    /**
     * Absolute and normalized so that quarantine can compare a file's parent against it with
     * equals.
     */
    private final Path directory;
    private final Function<Path, NBTTagCompound> reader;
    /**
     * Null until the first load; afterwards it holds either the loaded snapshot or the last
     * published one.
     */
    private Snapshot snapshot;
    /**
     * Set only when moving a damaged file fails, and never cleared in this class, so the block
     * lasts for the life of this store.
     */
    private boolean recoveryBlocked;

    public CloudworksSpecialNodeStore(Path directory, Function<Path, NBTTagCompound> reader) {
        this.directory = Objects.requireNonNull(directory).toAbsolutePath().normalize();
        this.reader = Objects.requireNonNull(reader);
    }

    public Snapshot load() {
        // Later calls return the cached snapshot without rereading the files, even if they have
        // changed on disk.
        if (snapshot == null) {
            Path nodes = directory.resolve(NODE_FILE);
            Path resources = directory.resolve(RESOURCE_FILE);
            NBTTagCompound nodeTag = loadFile(nodes, CloudworksSpecialNodeStore::validateNodes);
            Map<QIOResourceDescriptor, Entry> entries = new LinkedHashMap<>();
            // Resources are parsed inside the validator so that a parse failure quarantines the
            // resource file; entries are filled only after a parse succeeds completely.
            NBTTagCompound resourceTag = loadFile(resources, tag -> entries.putAll(parseResources(tag, resources)));
            // Guard that keeps entries empty whenever the returned resource tag reports
            // func_82582_d, as after a missing or quarantined file.
            if (resourceTag.func_82582_d()) {
                entries.clear();
            }
            snapshot = new Snapshot(nodeTag, resourceTag, entries);
        }
        return snapshot;
    }

    /**
     * Replaces the cached snapshot unless a failed recovery has blocked writes.
     */
    public void publish(Snapshot value) {
        // The writable check runs first, so a blocked store keeps its previous snapshot.
        requireWritable();
        snapshot = Objects.requireNonNull(value);
    }

    /** Fails closed after a damaged file could not be preserved and blocks every later owner write. */
    public void requireWritable() {
        if (recoveryBlocked) {
            throw new IllegalStateException("cloudworks.error.storage");
        }
    }

    private NBTTagCompound loadFile(Path file, Consumer<NBTTagCompound> validator) {
        // A missing file gives a fresh compound without calling the reader or the validator and is
        // not quarantined.
        if (!Files.exists(file)) {
            return new NBTTagCompound();
        }
        try {
            NBTTagCompound tag = reader.apply(file);
            validator.accept(tag);
            return tag;
        } catch (RuntimeException invalid) {
            quarantine(file, invalid);
            return new NBTTagCompound();
        }
    }

    private void quarantine(Path file, RuntimeException failure) {
        Path backup = null;
        try {
            // Only the two known file names directly inside this store's directory may be moved;
            // any other path counts as a failed recovery and blocks writes.
            if (!file.getParent().equals(directory) || (!file.getFileName().toString().equals(NODE_FILE)
                  && !file.getFileName().toString().equals(RESOURCE_FILE))) {
                throw new IOException("Refusing recovery outside the special-node files");
            }
            // The backup name is the file name plus ".corrupt-" and the local time in
            // yyyyMMddHHmmss form; if that name is taken, "-1", "-2" and so on are appended until
            // a free name is found.
            String suffix = ".corrupt-" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
            backup = file.resolveSibling(file.getFileName() + suffix);
            int index = 1;
            while (Files.exists(backup)) {
                backup = file.resolveSibling(file.getFileName() + suffix + "-" + index++);
            }
            Files.move(file, backup);
        } catch (IOException recoveryFailure) {
            // The recovery error is attached to the original failure, so the single log line below
            // carries both.
            failure.addSuppressed(recoveryFailure);
            recoveryBlocked = true;
        }
        // The owner shown is the name of the directory's parent; the backup path is logged, or a
        // blocked-writes note if the move failed.
        if (Mekanism.logger != null) {
            Mekanism.logger.warn("Cloudworks special-node recovery for owner {}: {} -> {}",
                  directory.getParent().getFileName(), file, recoveryBlocked ? "backup failed; writes blocked" : backup, failure);
        }
    }

    /**
     * Parses tags already in memory. An empty resources tag yields a snapshot with no resources,
     * and the nodes tag is then validated only if non-empty. Otherwise both tags are validated
     * strictly, and because no source file is passed, an unresolved descriptor fails instead of
     * being skipped.
     */
    public static Snapshot parse(NBTTagCompound nodes, NBTTagCompound resources) {
        if (resources.func_82582_d()) {
            if (!nodes.func_82582_d()) {
                validateNodes(nodes);
            }
            return new Snapshot(nodes, new NBTTagCompound(), Collections.emptyMap());
        }
        validateNodes(nodes);
        return new Snapshot(nodes, resources, parseResources(resources, null));
    }

    private static Map<QIOResourceDescriptor, Entry> parseResources(NBTTagCompound resources, Path sourceFile) {
        // The schema is checked before the id and type comparisons; any mismatch in schema, id or
        // the "SOURCE" type rejects the whole file.
        require(resources, "schema", Constants.NBT.TAG_INT);
        if (resources.func_74762_e("schema") != SCHEMA_VERSION
              || !CloudworksSpecialNodeArchetypes.INFINITE_RESOURCES.toString().equals(resources.func_74779_i("id"))
              || !"SOURCE".equals(resources.func_74779_i("type"))) {
            throw invalid();
        }
        require(resources, "id", Constants.NBT.TAG_STRING);
        require(resources, "displayName", Constants.NBT.TAG_STRING);
        require(resources, "icon", Constants.NBT.TAG_COMPOUND);
        require(resources, "data", Constants.NBT.TAG_COMPOUND);
        require(resources, "resources", Constants.NBT.TAG_COMPOUND);
        // resourceTypes must be a list whose elements, if there are any, are strings; it fixes
        // which groups may appear.
        NBTTagList types = list(resources, "resourceTypes", Constants.NBT.TAG_STRING);
        NBTTagCompound groups = resources.func_74775_l("resources");
        Map<QIOResourceDescriptor, Entry> entries = new LinkedHashMap<>();
        Set<String> seenTypes = new LinkedHashSet<>();
        for (int i = 0; i < types.func_74745_c(); i++) {
            String type = types.func_150307_f(i);
            // Each listed type must be non-empty, listed only once, and have a compound group of
            // the same name.
            if (type.isEmpty() || !seenTypes.add(type) || !groups.func_150297_b(type, Constants.NBT.TAG_COMPOUND)) {
                throw invalid();
            }
            NBTTagCompound group = groups.func_74775_l(type);
            for (String key : group.func_150296_c()) {
                // Every key in a group must hold a compound with resourceId, descriptor and data;
                // the key itself is not used beyond this lookup.
                require(group, key, Constants.NBT.TAG_COMPOUND);
                NBTTagCompound tag = group.func_74775_l(key);
                require(tag, "resourceId", Constants.NBT.TAG_STRING);
                require(tag, "descriptor", Constants.NBT.TAG_COMPOUND);
                require(tag, "data", Constants.NBT.TAG_COMPOUND);
                QIOResourceDescriptor descriptor = QIOResourceDescriptor.read(tag.func_74775_l("descriptor"));
                if (!descriptor.isResolved()) {
                    // An unresolved descriptor read from a file is logged and skipped, so it is
                    // missing from the snapshot and from any tag that add rebuilds later; without
                    // a source file it is an error.
                    if (sourceFile == null) {
                        throw invalid();
                    }
                    if (Mekanism.logger != null) {
                        Mekanism.logger.warn("Skipping unavailable Cloudworks infinite resource {}:{} for owner {} in {}",
                              type, tag.func_74779_i("resourceId"), sourceFile.getParent().getParent().getFileName(), sourceFile);
                    }
                    // The owner is logged as the name of the grandparent of the file, which is the
                    // directory's parent, matching the quarantine log.
                    continue;
                }
                Entry entry = new Entry(type, tag.func_74779_i("resourceId"), descriptor, tag.func_74775_l("data"));
                // Descriptors must be unique across all groups; a second entry with the same
                // descriptor, even under another type, rejects the file.
                if (entries.put(descriptor, entry) != null) {
                    throw invalid();
                }
            }
        }
        // Group names must match the listed types exactly, so a group that is not listed in
        // resourceTypes is rejected.
        if (!seenTypes.equals(groups.func_150296_c())) {
            throw invalid();
        }
        return entries;
    }

    /**
     * Requires schema 1, a list of compound definitions with all five fields, non-empty unique
     * ids, types of SOURCE or SINK only, and an infinite-resources definition of type SOURCE.
     * Because of that last rule, an empty list is rejected.
     */
    private static void validateNodes(NBTTagCompound nodes) {
        require(nodes, "schema", Constants.NBT.TAG_INT);
        if (nodes.func_74762_e("schema") != SCHEMA_VERSION) {
            throw invalid();
        }
        NBTTagList definitions = list(nodes, "nodes", Constants.NBT.TAG_COMPOUND);
        Set<String> ids = new LinkedHashSet<>();
        boolean sourcePresent = false;
        for (int i = 0; i < definitions.func_74745_c(); i++) {
            NBTTagCompound definition = definitions.func_150305_b(i);
            require(definition, "id", Constants.NBT.TAG_STRING);
            require(definition, "displayName", Constants.NBT.TAG_STRING);
            require(definition, "icon", Constants.NBT.TAG_COMPOUND);
            require(definition, "type", Constants.NBT.TAG_STRING);
            require(definition, "data", Constants.NBT.TAG_COMPOUND);
            String id = definition.func_74779_i("id");
            String type = definition.func_74779_i("type");
            if (id.isEmpty() || !ids.add(id) || (!"SOURCE".equals(type) && !"SINK".equals(type))) {
                throw invalid();
            }
            if (CloudworksSpecialNodeArchetypes.INFINITE_RESOURCES.toString().equals(id)) {
                if (!"SOURCE".equals(type)) {
                    throw invalid();
                }
                sourcePresent = true;
            }
        }
        if (!sourcePresent) {
            throw invalid();
        }
    }

    private static void require(NBTTagCompound tag, String name, int type) {
        if (!tag.func_150297_b(name, type)) {
            throw invalid();
        }
    }

    /**
     * An empty list is accepted whatever element type it reports; only non-empty lists must match
     * the requested type.
     */
    private static NBTTagList list(NBTTagCompound tag, String name, int type) {
        require(tag, name, Constants.NBT.TAG_LIST);
        NBTTagList list = (NBTTagList) tag.func_74781_a(name);
        if (list.func_74745_c() > 0 && list.func_150303_d() != type) {
            throw invalid();
        }
        return list;
    }

    private static IllegalArgumentException invalid() {
        return new IllegalArgumentException("Invalid special-node data file");
    }

    /**
     * Holds every field both validators require. add uses it as the first node definition, which
     * satisfies validateNodes' infinite-resources SOURCE rule, and as the base of a new resource
     * root.
     */
    private static NBTTagCompound header() {
        NBTTagCompound tag = new NBTTagCompound();
        tag.func_74778_a("id", CloudworksSpecialNodeArchetypes.INFINITE_RESOURCES.toString());
        tag.func_74778_a("displayName", "cloudworks.special.infinite_resources");
        tag.func_74782_a("icon", new ItemStack(Items.field_151121_aF).func_77955_b(new NBTTagCompound()));
        tag.func_74778_a("type", "SOURCE");
        tag.func_74782_a("data", new NBTTagCompound());
        return tag;
    }

    /**
     * ADDED means a new descriptor, INCREASED means existing rules were improved by a merge, and
     * DUPLICATE means nothing changed and the same snapshot is returned.
     */
    public enum AddResult {
        ADDED,
        INCREASED,
        DUPLICATE
    }

    public static final class Change {
        public final AddResult result;
        public final Snapshot next;

        private Change(AddResult result, Snapshot next) {
            this.result = result;
            this.next = next;
        }
    }

    /**
     * Immutable from outside: tags are copied on the way in and on every read, and resources is an
     * unmodifiable copy; available is true only when at least one resource is present.
     */
    public static final class Snapshot {
        public final boolean available;
        public final Map<QIOResourceDescriptor, Entry> resources;
        private final NBTTagCompound nodes;
        private final NBTTagCompound resourceTag;

        private Snapshot(NBTTagCompound nodes, NBTTagCompound resourceTag, Map<QIOResourceDescriptor, Entry> resources) {
            this.nodes = nodes.func_74737_b();
            this.resourceTag = resourceTag.func_74737_b();
            this.resources = Collections.unmodifiableMap(new LinkedHashMap<>(resources));
            this.available = !resources.isEmpty();
        }

        public static Snapshot empty() {
            return new Snapshot(new NBTTagCompound(), new NBTTagCompound(), Collections.emptyMap());
        }

        public NBTTagCompound nodesTag() {
            return nodes.func_74737_b();
        }

        public NBTTagCompound resourcesTag() {
            return resourceTag.func_74737_b();
        }

        /**
         * Never changes this snapshot. It copies the entries, merges the card under its
         * descriptor, rebuilds the node and resource tags to match, and wraps the new snapshot
         * with the outcome.
         */
        public Change add(CloudworksInfiniteResourceCardData card) {
            Map<QIOResourceDescriptor, Entry> next = new LinkedHashMap<>(resources);
            Entry existing = next.get(card.descriptor);
            NBTTagCompound data = card.data();
            AddResult result = AddResult.ADDED;
            if (existing != null) {
                // For a descriptor that already exists, the card goes ahead only if its rules
                // improve on the stored ones.
                CloudworksInfiniteResourceRules rules = CloudworksInfiniteResourceRules.parse(data);
                if (!CloudworksInfiniteResourceRules.improves(existing.rules, rules)) {
                    return new Change(AddResult.DUPLICATE, this);
                }
                // The merged data is the better of the two rule sets applied onto the existing
                // data, and the existing type and resourceId are kept.
                data = CloudworksInfiniteResourceRules.best(existing.rules, rules).applyTo(existing.data());
                result = AddResult.INCREASED;
            }
            next.put(card.descriptor, new Entry(existing == null ? card.type : existing.type,
                  existing == null ? card.resourceId : existing.resourceId, card.descriptor, data));
            NBTTagCompound nodeTag = nodes.func_74737_b();
            // A node tag that reports func_82582_d is seeded with the schema and the header
            // definition, so the result passes validateNodes.
            if (nodeTag.func_82582_d()) {
                nodeTag.func_74768_a("schema", SCHEMA_VERSION);
                NBTTagList definitions = new NBTTagList();
                definitions.func_74742_a(CloudworksSpecialNodeStore.header());
                nodeTag.func_74782_a("nodes", definitions);
            }
            // Any other fields of an existing resource root are kept; resourceTypes and resources
            // are always replaced by lists rebuilt from the entries.
            NBTTagCompound root = resourceTag.func_82582_d() ? CloudworksSpecialNodeStore.header() : resourceTag.func_74737_b();
            root.func_74768_a("schema", SCHEMA_VERSION);
            NBTTagList types = new NBTTagList();
            NBTTagCompound groups = new NBTTagCompound();
            // Groups and the type list follow the entries' insertion order, and each type is
            // listed when it is first seen.
            for (Entry entry : next.values()) {
                if (!groups.func_74764_b(entry.type)) {
                    groups.func_74782_a(entry.type, new NBTTagCompound());
                    types.func_74742_a(new NBTTagString(entry.type));
                }
                NBTTagCompound group = groups.func_74775_l(entry.type);
                // Entries of one type that share a resourceId get distinct keys: a second
                // "minecraft:stone" is stored as "minecraft:stone#1" and a third as
                // "minecraft:stone#2". Parsing reads the resourceId field, not the key.
                String key = entry.resourceId;
                for (int variant = 0; group.func_74764_b(key); key = entry.resourceId + "#" + ++variant) {
                }
                NBTTagCompound value = new NBTTagCompound();
                value.func_74778_a("resourceId", entry.resourceId);
                value.func_74782_a("descriptor", entry.descriptor.write());
                value.func_74782_a("data", entry.data());
                group.func_74782_a(key, value);
            }
            root.func_74782_a("resourceTypes", types);
            root.func_74782_a("resources", groups);
            return new Change(result, new Snapshot(nodeTag, root, next));
        }
    }

    /**
     * Copies its data on the way in and out, and parses its rules once when it is built.
     */
    public static final class Entry {
        public final String type;
        public final String resourceId;
        public final QIOResourceDescriptor descriptor;
        public final CloudworksInfiniteResourceRules rules;
        private final NBTTagCompound data;

        private Entry(String type, String id, QIOResourceDescriptor descriptor, NBTTagCompound data) {
            this.type = type;
            this.resourceId = id;
            this.descriptor = descriptor;
            this.data = data.func_74737_b();
            this.rules = CloudworksInfiniteResourceRules.parse(data);
        }

        public NBTTagCompound data() {
            return data.func_74737_b();
        }

        public long outputAmount(long room) {
            // Caps the configured output by the free room: room 64 with an outputAmount of 1000
            // gives 64.
            return Math.min(room, rules.outputAmount);
        }
    }
}
