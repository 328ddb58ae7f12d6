/*
 * Holds an editable layout for one line: its settings and limits, marker resources, and lists of
 * machine, auxiliary and channel nodes plus the wires between them, each a nested class with
 * public fields. Unlike the GUI snapshot classes, the lists here are plain ArrayLists that callers
 * edit in place, and Graph carries one of these as its configuration. Each machine keeps a count
 * per custom upgrade id, managed by a getter and setter pair whose setter removes an entry instead
 * of storing a non-positive value.
 */
package mekanism.cloudworks.common.network.data;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import mekanism.api.qio.resource.QIOResourceDescriptor;
import mekanism.cloudworks.common.data.CloudworksChannelNode;
import mekanism.cloudworks.common.data.CloudworksOreRule;

import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;

public final class CloudworksLineDraft {
    public static final int MAX_MARKERS = 25;
    /**
     * Used by Machine's custom-upgrade setter as the longest accepted id length.
     */
    public static final int MAX_CUSTOM_UPGRADE_ID_CHARS = 128;

    public UUID line;
    public String name = "";
    public boolean enabled;
    public boolean receivingFlow;
    public boolean sendingFlow;
    public boolean explicitRouting;
    public boolean runWhileOwnerOffline;
    public int speed;
    public int energy;
    public int maxSpeed;
    public int maxEnergy;
    /**
     * A fresh draft starts with 4096 nodes, 1024 machines per node and a node buffer multiplier of
     * 1, while speed, energy and their maximums start at 0.
     */
    public int maxNodes = 4096;
    public long maxMachinesPerNode = 1_024L;
    public int nodeBufferMultiplier = 1;

    public final List<QIOResourceDescriptor> markers = new ArrayList<>();
    public final List<Machine> machines = new ArrayList<>();
    public final List<Auxiliary> auxiliaries = new ArrayList<>();
    public final List<Channel> channels = new ArrayList<>();
    public final List<Wire> links = new ArrayList<>();

    public static final class Machine {
        public UUID id;
        public ItemStack type;
        public int x;
        public int y;
        public long count;
        public long required;
        public long missing;
        public boolean active = true;
        public String recipeType = "";
        public final List<CloudworksOreRule> oreRules = new ArrayList<>();
        public int fusionInjectionRate = 2;
        /**
         * Insertion-ordered, so iteration follows the order ids were first assigned; assigning a
         * new value to an existing id updates it in place without moving it.
         */
        public final Map<String, Long> assignedCustom = new LinkedHashMap<>();
        public UUID waiting;
        public String waitingMechanism = "";

        public Machine(UUID id, ItemStack type, int x, int y, long count) {
            this.id = id;
            // The type must be non-null, since a method is called on it.
            this.type = type.func_77946_l();
            this.x = x;
            this.y = y;
            this.count = count;
        }

        /**
         * Returns 0 for an id with no entry, including one removed by a non-positive assignment.
         */
        public long assignedCustom(String typeId) {
            Long value = assignedCustom.get(typeId);
            return value == null ? 0L : value;
        }

        public void assignedCustom(String typeId, long value) {
            // The id check runs first, so a null or too-long id throws even when the value would
            // only remove. Example: assigning 3 and then 0 to the same id stores 3, then removes
            // the entry, after which the getter returns 0.
            if (typeId == null || typeId.length() > CloudworksLineDraft.MAX_CUSTOM_UPGRADE_ID_CHARS) {
                throw new IllegalArgumentException("Invalid custom upgrade assignment id");
            }
            if (value <= 0L) {
                assignedCustom.remove(typeId);
            } else {
                assignedCustom.put(typeId, value);
            }
        }
    }

    public static final class Channel {
        public UUID id;
        public CloudworksChannelNode.Mode mode;
        public String archetypeId = "";
        public int x;
        public int y;
        public boolean active = true;
        public UUID waiting;
        /**
         * Each channel gets its own empty compound, so configs are not shared between channels.
         */
        public NBTTagCompound config = new NBTTagCompound();
        public final List<Resource> resources = new ArrayList<>();

        public Channel(UUID id, CloudworksChannelNode.Mode mode, int x, int y) {
            // Delegates with an empty archetype id.
            this(id, mode, "", x, y);
        }

        public Channel(UUID id, CloudworksChannelNode.Mode mode, String archetypeId, int x, int y) {
            this.id = id;
            this.mode = mode;
            this.archetypeId = archetypeId == null ? "" : archetypeId;
            this.x = x;
            this.y = y;
        }
    }

    public static final class Auxiliary {
        public UUID id;
        public ItemStack type;
        public int x;
        public int y;
        public int range;
        public boolean active = true;
        public final List<UUID> targets = new ArrayList<>();
        public final List<Resource> resources = new ArrayList<>();

        public Auxiliary(UUID id, ItemStack type, int x, int y) {
            this.id = id;
            // The type must be non-null, as methods are called on it before it is stored.
            this.type = type.func_77946_l();
            this.type.func_190920_e(1);
            this.x = x;
            this.y = y;
        }
    }

    public static final class Resource {
        public final QIOResourceDescriptor descriptor;
        public long amount;

        public Resource(QIOResourceDescriptor descriptor, long amount) {
            this.descriptor = descriptor;
            this.amount = amount;
        }
    }

    public static final class Wire {
        public UUID id;
        public UUID source;
        public UUID target;
        public String sourcePort;
        public String targetPort;
        /**
         * New wires start enabled at priority 0 with a ratio of 1.0 and no filters.
         */
        public boolean enabled = true;
        public int priority;
        public double ratio = 1.0D;
        public final List<QIOResourceDescriptor> filters = new ArrayList<>();

        public Wire(UUID id, UUID source, String sourcePort, UUID target, String targetPort) {
            this.id = id;
            this.source = source;
            this.sourcePort = sourcePort;
            this.target = target;
            this.targetPort = targetPort;
        }
    }
}
