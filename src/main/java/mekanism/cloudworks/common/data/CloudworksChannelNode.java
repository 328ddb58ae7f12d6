/*
 * Describes one channel node: an id, a mode, an archetype id that marks it special when non-empty,
 * a position, an enabled flag, an optional blueprint it waits on, a size-bounded config compound,
 * a buffer inventory and a manifest mapping resource descriptors to positive amounts. read and
 * write convert to and from a schema-1 tag, and copyForRuntime builds a duplicate. The node counts
 * as enabled only while its flag is on and no blueprint is awaited. The nested Mode enum says
 * which modes take input, which are transfer modes, which pairs may link directly and how each
 * maps to a port definition.
 */
package mekanism.cloudworks.common.data;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import mekanism.api.qio.resource.QIOResourceDescriptor;
import mekanism.cloudworks.api.node.CloudworksPortDefinition;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;

public final class CloudworksChannelNode {
    /**
     * Limit on the length of the config's toString form, checked in read, setConfig and write.
     */
    public static final int MAX_CONFIG_CHARS = 8192;
    private final UUID id;
    private final Mode mode;
    /**
     * An empty string means an ordinary node; any other value of up to 128 characters makes
     * special() true.
     */
    private final String archetypeId;
    /**
     * Amounts here are always positive: setResource removes an entry on zero and rejects
     * negatives, and read rejects zero or less.
     */
    private final Map<QIOResourceDescriptor, Long> resources = new LinkedHashMap<>();
    /**
     * Not final because read and copyForRuntime replace the inventory the constructor creates.
     */
    private CloudworksInventory buffer;
    private int x;
    private int z;
    private boolean enabled = true;
    /**
     * While non-null, enabled() reports false whatever the enabled flag says.
     */
    private UUID waitingBlueprint;
    private NBTTagCompound config = new NBTTagCompound();

    /**
     * Creates an ordinary node with an empty archetype id.
     */
    public CloudworksChannelNode(UUID id, Mode mode, long capacity) {
        this(id, mode, capacity, "");
    }

    public CloudworksChannelNode(UUID id, Mode mode, long capacity, String archetypeId) {
        if (id == null || mode == null) {
            throw new IllegalArgumentException("Invalid channel");
        }
        // An empty archetype id is allowed; only null or more than 128 characters is refused.
        if (archetypeId == null || archetypeId.length() > 128) {
            throw new IllegalArgumentException("Invalid special node");
        }
        this.id = id;
        this.mode = mode;
        this.archetypeId = archetypeId;
        this.buffer = new CloudworksInventory(capacity);
    }

    /**
     * The copy first gets a fresh buffer of the same capacity, which is then replaced by
     * buffer.copy(); the resource map is a separate map with the same entries.
     */
    public CloudworksChannelNode copyForRuntime() {
        CloudworksChannelNode copy = new CloudworksChannelNode(id, mode, buffer.capacity(), archetypeId);
        copy.resources.putAll(resources);
        copy.buffer = buffer.copy();
        copy.x = x;
        copy.z = z;
        copy.enabled = enabled;
        copy.waitingBlueprint = waitingBlueprint;
        copy.config = config.func_74737_b();
        return copy;
    }

    public static CloudworksChannelNode read(NBTTagCompound tag) {
        // All required fields are checked before anything is built; the schema check comes after
        // them here.
        CloudworksDataChecks.fields(tag, 10, "buffer");
        CloudworksDataChecks.fields(tag, 8, "id", "mode");
        CloudworksDataChecks.fields(tag, 1, "enabled");
        CloudworksDataChecks.fields(tag, 3, "x", "z");
        CloudworksDataChecks.schema(tag, 1);
        CloudworksInventory buffer = CloudworksInventory.read(tag.func_74775_l("buffer"));
        CloudworksChannelNode node = new CloudworksChannelNode(UUID.fromString(tag.func_74779_i("id")),
              Mode.valueOf(tag.func_74779_i("mode")), buffer.capacity(),
              tag.func_150297_b("archetype", 8) ? tag.func_74779_i("archetype") : ""
        );
        // Keeps the stored buffer itself in place of the empty one the constructor made from its
        // capacity.
        node.buffer = buffer;
        node.enabled = tag.func_74767_n("enabled");
        // Presence is tested first, so an entry of the wrong kind fails the field check rather
        // than being skipped.
        if (tag.func_74764_b("waitingBlueprint")) {
            CloudworksDataChecks.field(tag, "waitingBlueprint", 8);
            node.waitingBlueprint = UUID.fromString(tag.func_74779_i("waitingBlueprint"));
        }
        node.x = tag.func_74762_e("x");
        node.z = tag.func_74762_e("z");
        if (tag.func_150297_b("config", 10)) {
            NBTTagCompound stored = tag.func_74775_l("config");
            // A config whose text form exceeds 8192 characters fails the whole read.
            if (stored.toString().length() > MAX_CONFIG_CHARS) {
                throw new IllegalArgumentException("Special node configuration too large");
            }
            node.config = stored.func_74737_b();
        }
        NBTTagList list = CloudworksDataChecks.list(tag, "resources", 10);
        for (int i = 0; i < list.func_74745_c(); i++) {
            NBTTagCompound entry = list.func_150305_b(i);
            CloudworksDataChecks.fields(entry, 4, "amount");
            CloudworksDataChecks.fields(entry, 10, "descriptor");
            QIOResourceDescriptor descriptor = CloudworksDataChecks.descriptor(entry.func_74775_l("descriptor"));
            long amount = entry.func_74763_f("amount");
            // Each amount must be positive and each descriptor new: two entries for one descriptor
            // throw on the second put, since put then returns the first amount.
            if (amount <= 0 || node.resources.put(descriptor, amount) != null) {
                throw new IllegalArgumentException("Invalid channel manifest");
            }
        }
        return node;
    }

    public UUID id() {
        return id;
    }

    public Mode mode() {
        return mode;
    }

    public String archetypeId() {
        return archetypeId;
    }

    public boolean special() {
        return !archetypeId.isEmpty();
    }

    /**
     * Returns the stored compound, not a copy; write checks the size again, so a config grown past
     * the limit by later edits makes write throw.
     */
    public NBTTagCompound config() {
        return config;
    }

    public void setConfig(NBTTagCompound value) {
        // Null resets to an empty compound; otherwise the value is size-checked and then stored
        // through func_74737_b.
        if (value != null && value.toString().length() > MAX_CONFIG_CHARS) {
            throw new IllegalArgumentException("Special node configuration too large");
        }
        config = value == null ? new NBTTagCompound() : value.func_74737_b();
    }

    public boolean enabled() {
        // Effective state: for example, a true flag with waitingBlueprint set gives false;
        // configuredEnabled returns the flag alone.
        return enabled && waitingBlueprint == null;
    }

    public boolean configuredEnabled() {
        return enabled;
    }

    public UUID waitingBlueprint() {
        return waitingBlueprint;
    }

    public void setWaitingBlueprint(UUID value) {
        waitingBlueprint = value;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int x() {
        return x;
    }

    public int z() {
        return z;
    }

    public void setPosition(int x, int z) {
        this.x = x;
        this.z = z;
    }

    public CloudworksInventory buffer() {
        return buffer;
    }

    /**
     * A read-only view over the live map, so later setResource calls show through it.
     */
    public Map<QIOResourceDescriptor, Long> resources() {
        return Collections.unmodifiableMap(resources);
    }

    public void setResource(QIOResourceDescriptor descriptor, long amount) {
        // The descriptor must be non-null and resolved; zero removes the entry, and a positive
        // amount replaces any earlier one.
        if (descriptor == null || !descriptor.isResolved() || amount < 0) {
            throw new IllegalArgumentException("Invalid channel resource");
        }
        if (amount == 0) {
            resources.remove(descriptor);
        } else {
            resources.put(descriptor, amount);
        }
    }

    /**
     * archetype, waitingBlueprint and config are written only when non-empty or set; the resources
     * list is always written.
     */
    public NBTTagCompound write() {
        NBTTagCompound tag = new NBTTagCompound();
        tag.func_74768_a("schema", 1);
        tag.func_74778_a("id", id.toString());
        tag.func_74778_a("mode", mode.name());
        if (!archetypeId.isEmpty()) {
            tag.func_74778_a("archetype", archetypeId);
        }
        tag.func_74757_a("enabled", enabled);
        if (waitingBlueprint != null) {
            tag.func_74778_a("waitingBlueprint", waitingBlueprint.toString());
        }
        tag.func_74768_a("x", x);
        tag.func_74768_a("z", z);
        if (!config.func_150296_c().isEmpty()) {
            if (config.toString().length() > MAX_CONFIG_CHARS) {
                throw new IllegalStateException("Special node configuration too large");
            }
            tag.func_74782_a("config", config.func_74737_b());
        }
        tag.func_74782_a("buffer", buffer.write());
        NBTTagList list = new NBTTagList();
        resources.forEach((descriptor, amount) -> {
            NBTTagCompound entry = new NBTTagCompound();
            entry.func_74782_a("descriptor", descriptor.write());
            entry.func_74772_a("amount", amount);
            list.func_74742_a(entry);
        });
        tag.func_74782_a("resources", list);
        return tag;
    }

    public enum Mode {
        RECEIVE_INPUT,
        SEND_OUTPUT,
        TRANSFER_INPUT,
        TRANSFER_OUTPUT;

        public boolean input() {
            return this == RECEIVE_INPUT || this == TRANSFER_INPUT;
        }

        public boolean transfer() {
            return this == TRANSFER_INPUT || this == TRANSFER_OUTPUT;
        }

        /**
         * Only a direct link between the two transfer modes is refused, in either direction; every
         * other pair, a mode with itself included, is allowed.
         */
        public static boolean allowsDirectLink(Mode source, Mode target) {
            return !(source == TRANSFER_INPUT && target == TRANSFER_OUTPUT) &&
                   !(source == TRANSFER_OUTPUT && target == TRANSFER_INPUT);
        }

        /**
         * SEND_OUTPUT gets output false, RECEIVE_INPUT gets input false, and both input-side modes
         * are anchors; for example, TRANSFER_OUTPUT gives output true, input true and anchor
         * false.
         */
        public CloudworksPortDefinition port(String codecId) {
            boolean output = this != SEND_OUTPUT;
            boolean input = this != RECEIVE_INPUT;
            boolean anchor = this == RECEIVE_INPUT || this == TRANSFER_INPUT;
            return CloudworksPortDefinition.channel(codecId, output, input, anchor);
        }
    }
}
