/*
 * Bundles GUI state into nested value classes: an overview of totals, energy, lines, team and
 * effect levels; a graph of nodes and links for one line; a machine cache; a paged list of
 * choices; three warehouse resource lists; and a recycle list. Constructors copy incoming lists
 * into unmodifiable lists, so later changes to a caller's list do not show through. apply merges a
 * partial update section by section, keeping the current section wherever the update's is null. A
 * few fields stay mutable after construction: Overview's Nether usage count, Graph's configuration
 * draft and custom upgrades, and the contents of Line's marker list.
 */
package mekanism.cloudworks.common.network.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import mekanism.api.qio.resource.QIOResourceDescriptor;
import mekanism.cloudworks.common.card.CloudworksCardEffects;
import mekanism.cloudworks.common.network.data.node.Node;
import mekanism.cloudworks.common.service.CloudworksOutputMultiplier;
import mekanism.common.content.qio.QIOResourceEntry;

import net.minecraft.item.ItemStack;

public final class CloudworksGuiData {

    /**
     * Uses each section's own EMPTY and an empty recycle list rather than null, so applying an
     * update that leaves a section null to this value still yields a non-null section.
     */
    public static final CloudworksGuiData EMPTY = new CloudworksGuiData(Overview.EMPTY, Graph.EMPTY, MachineCache.EMPTY, Choices.EMPTY, Warehouses.EMPTY, Collections.emptyList());

    public final Overview overview;
    public final Graph graph;
    public final MachineCache machineCache;
    public final Choices choices;
    public final Warehouses warehouses;
    /**
     * May be null, because the constructor passes null through; apply treats a null here as
     * keeping the current recycle list.
     */
    public final List<QIOResourceEntry> recycle;

    public CloudworksGuiData(Overview overview, Graph graph, MachineCache machineCache, Choices choices, Warehouses warehouses, List<QIOResourceEntry> recycle) {
        this.overview = overview;
        this.graph = graph;
        this.machineCache = machineCache;
        this.choices = choices;
        this.warehouses = warehouses;
        this.recycle = recycle == null ? null : Lists.immutable(recycle);
    }

    /**
     * Builds a new instance and leaves this one unchanged. Example: if the update carries only a
     * graph and its other five sections are null, the result has the update's graph plus this
     * instance's overview, machine cache, choices, warehouses and recycle list. A section can only
     * be replaced this way, never cleared to null.
     */
    public CloudworksGuiData apply(CloudworksGuiData update) {
        return new CloudworksGuiData(
              update.overview == null ? overview : update.overview,
              update.graph == null ? graph : update.graph,
              update.machineCache == null ? machineCache : update.machineCache,
              update.choices == null ? choices : update.choices,
              update.warehouses == null ? warehouses : update.warehouses,
              update.recycle == null ? recycle : update.recycle
        );
    }

    private static final class Lists {

        /**
         * Copies before wrapping, so the result is a snapshot of the list at call time; a null
         * argument makes the ArrayList copy throw NullPointerException, so every list passed here
         * must be non-null.
         */
        private static <T> List<T> immutable(List<T> values) {
            return Collections.unmodifiableList(new ArrayList<>(values));
        }
    }

    public static final class Overview {

        /**
         * Built through the short constructor, so the remaining fields take that constructor's
         * defaults; workRate and clockTick are 1 here rather than 0.
         */
        public static final Overview EMPTY = new Overview(0, 0, 0, 0, 1, 0L, 0D, 0D, false, 0D, 0D, false, false, 0, 0, 1, Collections.emptyList());
        public final int offset;
        public final int total;
        public final int unlocked;
        public final int maximum;
        public final int workRate;
        public final int outputMultiplierUnits;
        public final long revision;
        public final double energy;
        public final double maxEnergy;
        public final double receivingEnergy;
        public final double sendingEnergy;
        public final double receivingCapacity;
        public final double sendingCapacity;
        public final boolean unlimited;
        public final boolean receivingToCloud;
        public final boolean cloudToSending;
        public final int speedUpgradePool;
        public final int energyUpgradePool;
        public final int clockTick;
        public final int maxMachineNodes;
        /**
         * Not a constructor parameter and not final: it starts at 0 and is set only through
         * withNetherSourceUsage, which is why each with-method copies it onto the new instance.
         */
        public int netherHeatSourcesUsed;
        public final int machineNodeLimit;
        public final long maxMachinesPerNode;
        public final boolean offlineUnlocked;
        public final boolean offlineProcessingEnabled;
        public final boolean recycleToTransfer;
        public final List<SpecialResource> infiniteResources;
        public final List<Line> lines;
        public final Team team;
        public final List<CustomUpgrade> customUpgrades;
        public final List<EffectLevel> effectLevels;

        /**
         * Fills the remaining fields with fixed defaults: 64 machine nodes, offline not unlocked,
         * offline processing enabled, a node limit of 4096, 1024 machines per node, recycling to
         * transfer on, 1000 output multiplier units, the empty team and empty resource, upgrade
         * and effect lists. Both capacities become Double.MAX_VALUE when unlimited is true and
         * maxEnergy otherwise.
         */
        public Overview(int offset, int total, int unlocked, int maximum, int workRate, long revision, double energy, double maxEnergy, boolean unlimited, double receivingEnergy, double sendingEnergy, boolean receivingToCloud, boolean cloudToSending, int speedUpgradePool, int energyUpgradePool, int clockTick, List<Line> lines) {
            this(offset, total, unlocked, maximum, workRate, revision, energy, maxEnergy, unlimited, receivingEnergy, sendingEnergy, receivingToCloud, cloudToSending, speedUpgradePool,
                  energyUpgradePool, clockTick, lines, 64, false, unlimited ? Double.MAX_VALUE : maxEnergy, unlimited ? Double.MAX_VALUE : maxEnergy, true, 4096, 1024, true, Collections.emptyList(),
                  1000, Team.EMPTY, Collections.emptyList(), Collections.emptyList());
        }

        public Overview(int offset, int total, int unlocked, int maximum, int workRate, long revision, double energy, double maxEnergy, boolean unlimited, double receivingEnergy, double sendingEnergy, boolean receivingToCloud, boolean cloudToSending, int speedUpgradePool, int energyUpgradePool, int clockTick, List<Line> lines, int maxMachineNodes, boolean offlineUnlocked, double receivingCapacity, double sendingCapacity, boolean offlineProcessingEnabled, int machineNodeLimit, long maxMachinesPerNode, boolean recycleToTransfer, List<SpecialResource> infiniteResources, int outputMultiplierUnits, Team team, List<CustomUpgrade> customUpgrades, List<EffectLevel> effectLevels) {
            this.offset = offset;
            this.total = total;
            this.unlocked = unlocked;
            this.maximum = maximum;
            this.workRate = workRate;
            // Stores what CloudworksOutputMultiplier.validate returns, not the raw argument.
            this.outputMultiplierUnits = CloudworksOutputMultiplier.validate(outputMultiplierUnits);
            this.revision = revision;
            this.energy = energy;
            this.maxEnergy = maxEnergy;
            this.unlimited = unlimited;
            this.receivingEnergy = receivingEnergy;
            this.sendingEnergy = sendingEnergy;
            this.receivingToCloud = receivingToCloud;
            this.cloudToSending = cloudToSending;
            this.speedUpgradePool = speedUpgradePool;
            this.energyUpgradePool = energyUpgradePool;
            this.clockTick = clockTick;
            this.maxMachineNodes = maxMachineNodes;
            this.offlineUnlocked = offlineUnlocked;
            this.receivingCapacity = receivingCapacity;
            this.sendingCapacity = sendingCapacity;
            this.offlineProcessingEnabled = offlineProcessingEnabled;
            this.machineNodeLimit = machineNodeLimit;
            this.maxMachinesPerNode = maxMachinesPerNode;
            this.recycleToTransfer = recycleToTransfer;
            // lines and infiniteResources must be non-null since they go straight to the copying
            // helper; by contrast a null customUpgrades stays null, a null effectLevels becomes an
            // empty list and a null team becomes Team.EMPTY.
            this.lines = Lists.immutable(lines);
            this.infiniteResources = Lists.immutable(infiniteResources);
            this.team = team == null ? Team.EMPTY : team;
            this.customUpgrades = customUpgrades == null ? null : Lists.immutable(customUpgrades);
            this.effectLevels = effectLevels == null ? Collections.emptyList() : Lists.immutable(effectLevels);
        }

        /**
         * Rebuilds the overview with every other field carried over; the trailing
         * withNetherSourceUsage call is needed because the constructor leaves the Nether count at
         * 0, so without it the copy would lose the current value. withCustomUpgrades and
         * withEffectLevels follow the same pattern.
         */
        public Overview withTeam(Team value) {
            return new Overview(offset, total, unlocked, maximum, workRate, revision, energy, maxEnergy, unlimited, receivingEnergy, sendingEnergy, receivingToCloud, cloudToSending, speedUpgradePool,
                  energyUpgradePool, clockTick, lines, maxMachineNodes, offlineUnlocked, receivingCapacity, sendingCapacity, offlineProcessingEnabled, machineNodeLimit, maxMachinesPerNode,
                  recycleToTransfer, infiniteResources, outputMultiplierUnits, value, customUpgrades, effectLevels).withNetherSourceUsage(netherHeatSourcesUsed);
        }

        public Overview withCustomUpgrades(List<CustomUpgrade> entries) {
            return new Overview(offset, total, unlocked, maximum, workRate, revision, energy, maxEnergy, unlimited, receivingEnergy, sendingEnergy, receivingToCloud, cloudToSending, speedUpgradePool,
                  energyUpgradePool, clockTick, lines, maxMachineNodes, offlineUnlocked, receivingCapacity, sendingCapacity, offlineProcessingEnabled, machineNodeLimit, maxMachinesPerNode,
                  recycleToTransfer, infiniteResources, outputMultiplierUnits, team, entries, effectLevels).withNetherSourceUsage(netherHeatSourcesUsed);
        }

        /**
         * Replacing the effect levels also changes what netherHeatSourceLimit returns for the new
         * copy.
         */
        public Overview withEffectLevels(List<EffectLevel> entries) {
            return new Overview(offset, total, unlocked, maximum, workRate, revision, energy, maxEnergy, unlimited, receivingEnergy, sendingEnergy, receivingToCloud, cloudToSending, speedUpgradePool,
                  energyUpgradePool, clockTick, lines, maxMachineNodes, offlineUnlocked, receivingCapacity, sendingCapacity, offlineProcessingEnabled, machineNodeLimit, maxMachinesPerNode,
                  recycleToTransfer, infiniteResources, outputMultiplierUnits, team, customUpgrades, entries).withNetherSourceUsage(netherHeatSourcesUsed);
        }

        /** Sets the Nether heat source usage in place and returns this overview. */
        public Overview withNetherSourceUsage(int usedOutsideLine) {
            // Negative counts are rejected before any assignment, so a failed call leaves the
            // current value in place.
            if (usedOutsideLine < 0) {
                throw new IllegalArgumentException("Invalid nether source usage");
            }
            netherHeatSourcesUsed = usedOutsideLine;
            return this;
        }

        /**
         * Scans effectLevels in order and returns the level of the first entry whose id equals the
         * string form of the Nether card effect's id, so later duplicates are ignored. With no
         * match, including an empty list, the limit is 0. Example: entries (other id, 5) then
         * (Nether id, 3) give 3.
         */
        public long netherHeatSourceLimit() {
            for (EffectLevel effect : effectLevels) {
                if (CloudworksCardEffects.NETHER.id().toString().equals(effect.id)) {
                    return effect.level;
                }
            }
            return 0L;
        }
    }

    public static final class Team {
        /**
         * Has a null id and owner, an empty name and the four-argument constructor's defaults.
         */
        public static final Team EMPTY = new Team(null, "", null, Collections.emptyList());

        public final UUID id;
        public final String name;
        public final UUID owner;
        public final List<Member> members;
        public final String ftbBinding;
        public final boolean ftbAvailable;
        public final String joinMode;
        public final int color;
        public final List<TeamRequest> requests;

        /**
         * Defaults to an empty binding string, binding not available, APPROVAL join mode, the
         * fixed default color and no requests.
         */
        public Team(UUID id, String name, UUID owner, List<Member> members) {
            this(id, name, owner, members, "", false, "APPROVAL", 0xFF4F7FFF, Collections.emptyList());
        }

        public Team(UUID id, String name, UUID owner, List<Member> members, String ftbBinding, boolean ftbAvailable) {
            this(id, name, owner, members, ftbBinding, ftbAvailable, "APPROVAL", 0xFF4F7FFF, Collections.emptyList());
        }

        /**
         * A null name becomes empty and a null join mode becomes APPROVAL, but members and
         * requests must be non-null because they are copied; id, owner and binding are kept as
         * given, null included.
         */
        public Team(UUID id, String name, UUID owner, List<Member> members, String ftbBinding, boolean ftbAvailable, String joinMode, int color, List<TeamRequest> requests) {
            this.id = id;
            this.name = name == null ? "" : name;
            this.owner = owner;
            this.members = Lists.immutable(members);
            this.ftbBinding = ftbBinding;
            this.ftbAvailable = ftbAvailable;
            this.joinMode = joinMode == null ? "APPROVAL" : joinMode;
            this.color = color;
            this.requests = Lists.immutable(requests);
        }
    }

    public static final class TeamRequest {
        public final UUID id;
        public final String name;

        public TeamRequest(UUID id, String name) {
            // The id is required, while the name may be null.
            this.id = Objects.requireNonNull(id);
            this.name = name;
        }
    }

    public static final class Member {
        public final UUID id;
        public final String name;
        public final boolean online;
        public final boolean allowed;

        public Member(UUID id, String name, boolean online) {
            // Defaults allowed to true.
            this(id, name, online, true);
        }

        public Member(UUID id, String name, boolean online, boolean allowed) {
            this.id = Objects.requireNonNull(id);
            // A null or empty name falls back to the id's string form, so the stored name is never
            // null or empty.
            this.name = name == null || name.isEmpty() ? id.toString() : name;
            this.online = online;
            this.allowed = allowed;
        }
    }

    public static final class SpecialResource {
        public final QIOResourceDescriptor descriptor;
        public final boolean unlimitedPlacement;
        public final long nodeLimit;
        public final long usedOutsideLine;
        public final long outputAmount;

        public SpecialResource(QIOResourceDescriptor descriptor, boolean unlimitedPlacement, long nodeLimit, long usedOutsideLine, long outputAmount) {
            this.descriptor = Objects.requireNonNull(descriptor);
            // Runs after the null check, so a descriptor must be non-null and resolved, nodeLimit
            // and outputAmount at least 1 and usedOutsideLine at least 0. Example: nodeLimit 0 or
            // outputAmount 0 throws, while usedOutsideLine 0 is accepted.
            if (!descriptor.isResolved() || nodeLimit <= 0 || usedOutsideLine < 0 || outputAmount <= 0) {
                throw new IllegalArgumentException("Invalid special resource permission");
            }
            this.unlimitedPlacement = unlimitedPlacement;
            this.nodeLimit = nodeLimit;
            this.usedOutsideLine = usedOutsideLine;
            this.outputAmount = outputAmount;
        }
    }

    public static final class Line {

        public final UUID id;
        public final String name;
        public final boolean available;
        public final boolean enabled;
        public final boolean receivingFlow;
        public final boolean sendingFlow;
        public final boolean runWhileOwnerOffline;
        public final int nodeCount;
        public final double energy;
        public final double maxEnergy;
        public final ItemStack icon;
        /**
         * Filled by neither constructor; it starts empty, and since only the reference is final
         * its contents can be added after construction.
         */
        public final List<QIOResourceDescriptor> markers = new ArrayList<>();

        public Line(UUID id, String name, boolean available, boolean enabled, int nodeCount, double energy, double maxEnergy, boolean receivingFlow, boolean sendingFlow, ItemStack icon) {
            // Delegates with runWhileOwnerOffline set to false; note that the flow flags come
            // after the energy values in the argument order.
            this(id, name, available, enabled, nodeCount, energy, maxEnergy, receivingFlow, sendingFlow, icon, false);
        }

        public Line(UUID id, String name, boolean available, boolean enabled, int nodeCount, double energy, double maxEnergy, boolean receivingFlow, boolean sendingFlow, ItemStack icon, boolean runWhileOwnerOffline) {
            this.id = id;
            this.name = name;
            this.available = available;
            this.enabled = enabled;
            this.nodeCount = nodeCount;
            this.energy = energy;
            this.maxEnergy = maxEnergy;
            this.receivingFlow = receivingFlow;
            this.sendingFlow = sendingFlow;
            this.runWhileOwnerOffline = runWhileOwnerOffline;
            // The icon must be non-null, because a method is called on it here.
            this.icon = icon.func_77946_l();
        }
    }

    public static final class Graph {
        /**
         * Has a null id and an empty name; like any graph, its configuration starts null and its
         * custom upgrades empty.
         */
        public static final Graph EMPTY = new Graph(null, "", false, false, 0D, 0D, 0, 0, Collections.emptyList(), Collections.emptyList());

        public final UUID id;
        public final String name;
        public final boolean enabled;
        public final boolean explicitRouting;
        public final double energy;
        public final double maxEnergy;
        public final int speed;
        public final int energyUpgrades;
        public final List<Node> nodes;
        public final List<Link> links;
        /**
         * Not set by the constructor, so it stays null until assigned after construction.
         */
        public CloudworksLineDraft configuration;
        public List<CustomUpgrade> customUpgrades = Collections.emptyList();

        public Graph(UUID id, String name, boolean enabled, boolean explicitRouting, double energy, double maxEnergy, int speed, int energyUpgrades, List<Node> nodes, List<Link> links) {
            this.id = id;
            this.name = name;
            this.enabled = enabled;
            this.explicitRouting = explicitRouting;
            this.energy = energy;
            this.maxEnergy = maxEnergy;
            this.speed = speed;
            this.energyUpgrades = energyUpgrades;
            this.nodes = Lists.immutable(nodes);
            this.links = Lists.immutable(links);
        }
    }

    /** One execution branch state projected to the client. */
    public static final class ExecutionBranch {

        public final String id;
        public final String state;
        public final int progress;
        public final int duration;

        public ExecutionBranch(String id, String state, int progress, int duration) {
            // Rejects a null or over-128-character id or state and requires 0 <= progress <
            // duration with duration at least 1. Example: duration 20 accepts progress 0 through
            // 19, while progress 20 or duration 0 throws.
            if (id == null || id.length() > 128 || state == null || state.length() > 128 || progress < 0 || duration < 1 || progress >= duration) {
                throw new IllegalArgumentException("Invalid execution branch projection");
            }
            this.id = id;
            this.state = state;
            this.progress = progress;
            this.duration = duration;
        }
    }

    public static final class Port {
        public final String id;
        public final String codec;
        public final boolean output;

        public Port(String id, String codec, boolean output) {
            this.id = id;
            this.codec = codec;
            this.output = output;
        }
    }

    public static final class ResourceSummary {
        public final String name;
        public final long amount;
        public final QIOResourceDescriptor descriptor;

        public ResourceSummary(String name, long amount, QIOResourceDescriptor descriptor) {
            this.name = name;
            this.amount = amount;
            this.descriptor = descriptor;
        }
    }

    public static final class Link {
        public final UUID id;
        public final UUID sourceNode;
        public final UUID targetNode;
        public final String sourcePort;
        public final String targetPort;
        public final List<String> filterNames;
        public final boolean enabled;
        public final int priority;
        public final double ratio;

        /**
         * The parameters run source node, source port, target node, target port, which differs
         * from the field declaration order; filterNames must be non-null because it is copied.
         */
        public Link(UUID id, UUID sourceNode, String sourcePort, UUID targetNode, String targetPort, boolean enabled, int priority, double ratio, List<String> filterNames) {
            this.id = id;
            this.sourceNode = sourceNode;
            this.sourcePort = sourcePort;
            this.targetNode = targetNode;
            this.targetPort = targetPort;
            this.enabled = enabled;
            this.priority = priority;
            this.ratio = ratio;
            this.filterNames = Lists.immutable(filterNames);
        }
    }

    public static final class MachineCache {
        public static final MachineCache EMPTY = new MachineCache(-2, Collections.emptyList(), Collections.emptyList());

        public final int selectedType;
        public final List<Machine> types;
        public final List<Machine> variants;

        /**
         * types and variants must be non-null; each is copied to its own unmodifiable list.
         */
        public MachineCache(int selectedType, List<Machine> types, List<Machine> variants) {
            this.selectedType = selectedType;
            this.types = Lists.immutable(types);
            this.variants = Lists.immutable(variants);
        }
    }

    public static final class Machine {

        public final ItemStack stack;
        public final long count;
        public final long claimed;
        public final long available;
        public final List<Claim> claims;
        public final String categoryId;

        public Machine(ItemStack stack, long count, long claimed, long available, List<Claim> claims) {
            // Uses cloudworks:other as the category.
            this(stack, count, claimed, available, claims, "cloudworks:other");
        }

        public Machine(ItemStack stack, long count, long claimed, long available, List<Claim> claims, String categoryId) {
            // The stack must be non-null since a method is called on it; a null or empty
            // categoryId also falls back to cloudworks:other, so the stored category is never null
            // or empty.
            this.stack = stack.func_77946_l();
            this.count = count;
            this.claimed = claimed;
            this.available = available;
            this.claims = Lists.immutable(claims);
            this.categoryId = categoryId == null || categoryId.isEmpty() ? "cloudworks:other" : categoryId;
        }
    }

    public static final class Claim {

        public final UUID line;
        public final String name;
        public final long count;

        public Claim(UUID line, String name, long count) {
            this.line = line;
            this.name = name;
            this.count = count;
        }
    }

    public static final class CustomUpgrade {

        public final String id;
        public final long count;

        public CustomUpgrade(String id, long count) {
            this.id = id;
            this.count = count;
        }
    }

    public static final class EffectLevel {
        public final String id;
        public final long level;

        public EffectLevel(String id, long level) {
            this.id = id;
            this.level = level;
        }
    }

    public static final class Choices {
        /**
         * Starts at offset and total 0 with empty lists and a null context, so context can be null
         * on a Choices value.
         */
        public static final Choices EMPTY = new Choices(0, 0, Collections.emptyList(), Collections.emptyList(), null);

        public final int offset;
        public final int total;
        public final List<String> names;
        public final List<QIOResourceDescriptor> resources;
        public final UUID context;

        /**
         * names and resources must be non-null; each is copied separately.
         */
        public Choices(int offset, int total, List<String> names, List<QIOResourceDescriptor> resources, UUID context) {
            this.offset = offset;
            this.total = total;
            this.names = Lists.immutable(names);
            this.resources = Lists.immutable(resources);
            this.context = context;
        }
    }

    public static final class Warehouses {
        public static final Warehouses EMPTY = new Warehouses(Collections.emptyList(), Collections.emptyList(), Collections.emptyList());

        public final List<QIOResourceEntry> receiving;
        public final List<QIOResourceEntry> transfer;
        public final List<QIOResourceEntry> sending;

        /**
         * All three lists must be non-null and are each copied.
         */
        public Warehouses(List<QIOResourceEntry> receiving, List<QIOResourceEntry> transfer, List<QIOResourceEntry> sending) {
            this.receiving = Lists.immutable(receiving);
            this.transfer = Lists.immutable(transfer);
            this.sending = Lists.immutable(sending);
        }
    }
}
