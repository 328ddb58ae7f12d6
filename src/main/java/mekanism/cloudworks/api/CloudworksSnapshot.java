/*
 * Read-only result for one owner: energy and capacity for the whole, receiving and sending sides,
 * work rate, clock tick, the query that produced it, a total count, and row lists of lines, nodes,
 * resources and named effects. Only owner and query are checked for null, and the nested row types
 * check little beyond that. The row objects are shared with the caller, while Node's item stack
 * gets its own copies.
 */
package mekanism.cloudworks.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import mekanism.api.qio.resource.QIOResourceDescriptor;

import net.minecraft.item.ItemStack;

/** Immutable versioned result. Lists, effects and ItemStacks are copied. */
public final class CloudworksSnapshot {

    public static final class Resource {

        public final QIOResourceDescriptor descriptor;
        public final long amount;
        public final long reserved;

        /**
         * The descriptor is required; amount and reserved are stored as given.
         */
        public Resource(QIOResourceDescriptor descriptor, long amount, long reserved) {
            this.descriptor = Objects.requireNonNull(descriptor);
            this.amount = amount;
            this.reserved = reserved;
        }
    }

    public static final class Line {

        public final UUID id;
        public final String name;
        public final boolean enabled;
        public final boolean offline;
        public final double energy;
        public final double capacity;
        public final int machines;
        public final int channels;

        /**
         * Every value is stored as given, including a null id or name.
         */
        public Line(UUID id, String name, boolean enabled, boolean offline, double energy, double capacity, int machines, int channels) {
            this.id = id;
            this.name = name;
            this.enabled = enabled;
            this.offline = offline;
            this.energy = energy;
            this.capacity = capacity;
            this.machines = machines;
            this.channels = channels;
        }
    }

    public static final class Node {

        public final UUID id;
        public final String kind;
        public final String state;
        public final boolean enabled;
        public final long machineCount;
        public final int x;
        public final int y;
        /**
         * Private so the stack is reachable only through machine(), which returns a fresh copy.
         */
        private final ItemStack machine;

        public Node(UUID id, String kind, String state, boolean enabled, long machineCount, int x, int y, ItemStack machine) {
            this.id = id;
            this.kind = kind;
            this.state = state;
            this.enabled = enabled;
            this.machineCount = machineCount;
            this.x = x;
            this.y = y;
            // Copying here means a null machine throws and later edits to the caller's stack do
            // not reach the snapshot.
            this.machine = machine.func_77946_l();
        }

        public ItemStack machine() {
            // Each call returns a new copy, so changing it leaves the snapshot's stack as it was.
            return machine.func_77946_l();
        }
    }

    public final UUID owner;
    public final long revision;
    public final long sampledAtMillis;
    public final boolean enabled;
    public final boolean offlineUnlocked;
    public final double energy;
    public final double capacity;
    public final double receivingEnergy;
    public final double receivingCapacity;
    public final double sendingEnergy;
    public final double sendingCapacity;
    public final int workRate;
    public final int clockTick;
    public final CloudworksQuery query;
    public final long total;
    public final List<Line> lines;
    public final List<Node> nodes;
    public final List<Resource> resources;
    public final Map<String, Long> effects;

    public CloudworksSnapshot(UUID owner, long revision, long sampledAtMillis, boolean enabled, boolean offlineUnlocked,
          double energy, double capacity, double receivingEnergy, double receivingCapacity, double sendingEnergy, double sendingCapacity,
          int workRate, int clockTick, CloudworksQuery query, long total, List<Line> lines, List<Node> nodes, List<Resource> resources,
          Map<String, Long> effects) {
        this.owner = Objects.requireNonNull(owner);
        this.revision = revision;
        this.sampledAtMillis = sampledAtMillis;
        this.enabled = enabled;
        this.offlineUnlocked = offlineUnlocked;
        this.energy = energy;
        this.capacity = capacity;
        this.receivingEnergy = receivingEnergy;
        this.receivingCapacity = receivingCapacity;
        this.sendingEnergy = sendingEnergy;
        this.sendingCapacity = sendingCapacity;
        this.workRate = workRate;
        this.clockTick = clockTick;
        this.query = Objects.requireNonNull(query);
        this.total = total;
        this.lines = immutable(lines);
        this.nodes = immutable(nodes);
        this.resources = immutable(resources);
        // The LinkedHashMap keeps the caller's iteration order; a null map throws
        // NullPointerException.
        this.effects = Collections.unmodifiableMap(new LinkedHashMap<>(effects));
    }

    /**
     * The copy is shallow: the list is new and unmodifiable but its elements are shared, and a
     * null list throws NullPointerException.
     */
    private static <T> List<T> immutable(List<T> values) {
        return Collections.unmodifiableList(new ArrayList<>(values));
    }
}
