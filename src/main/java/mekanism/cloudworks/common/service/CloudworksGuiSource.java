/*
 * Holds one read-only snapshot of a team's Cloudworks state, from which GUI code builds its views
 * off the main thread. All constructors chain into one private constructor, which wraps the line
 * maps and clamps the clock tick. Per line, a runtime line snapshot takes precedence over the
 * stored line tag when reading lines, channels and overviews. Most readers decode a new object
 * from the stored NBT on each call. The two usage counters scan the channels of every line except
 * one.
 */
package mekanism.cloudworks.common.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import mekanism.api.qio.resource.QIOResourceDescriptor;
import mekanism.cloudworks.common.data.CloudworksData;
import mekanism.cloudworks.common.data.CloudworksMachineCache;
import mekanism.cloudworks.common.data.CloudworksRecycleBin;
import mekanism.cloudworks.common.data.ProductionLineData;
import mekanism.cloudworks.common.network.data.CloudworksGuiData;
import mekanism.cloudworks.common.registry.CloudworksRegistries;
import mekanism.cloudworks.common.runtime.CloudworksRuntimeLineSnapshot;
import mekanism.cloudworks.common.special.CloudworksSpecialNodeArchetypes;
import mekanism.cloudworks.common.special.CloudworksSpecialNodeStore;

import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;

/**
 * Immutable data source for Cloudworks GUI projections.
 */
public final class CloudworksGuiSource {

    /**
     * Holds the result of copyForRuntime taken at construction; cloud() gives callers a further
     * copyForRuntime result rather than this field.
     */
    private final CloudworksData cloud;
    /**
     * Stored line tags keyed by line id, used only when no runtime snapshot exists for that id.
     */
    private final Map<UUID, NBTTagCompound> lines;
    /**
     * Live line snapshots; an entry here takes precedence over the tag in lines for the same id.
     */
    private final Map<UUID, CloudworksRuntimeLineSnapshot> runtimeLines;
    private final NBTTagCompound machines;
    private final NBTTagCompound recycle;
    private final CloudworksSpecialNodeStore.Snapshot specialNodes;
    private final long revision;
    private final int clockTick;
    public final CloudworksGuiData.Team team;

    /**
     * The team defaults to CloudworksGuiData.Team.EMPTY and the runtime line map defaults to an
     * empty map.
     */
    CloudworksGuiSource(
            CloudworksData cloud,
            Map<UUID, NBTTagCompound> lines,
            NBTTagCompound machines,
            NBTTagCompound recycle,
            long revision,
            int clockTick,
            CloudworksSpecialNodeStore.Snapshot specialNodes
    ) {
        this(cloud, lines, machines, recycle, revision, clockTick, specialNodes,
                CloudworksGuiData.Team.EMPTY);
    }

    private CloudworksGuiSource(
            CloudworksData cloud,
            Map<UUID, NBTTagCompound> lines,
            NBTTagCompound machines,
            NBTTagCompound recycle,
            long revision,
            int clockTick,
            CloudworksSpecialNodeStore.Snapshot specialNodes,
            CloudworksGuiData.Team team
    ) {
        this(cloud, lines, machines, recycle, revision, clockTick, specialNodes, team,
                Collections.emptyMap());
    }

    CloudworksGuiSource(
            CloudworksData cloud,
            Map<UUID, NBTTagCompound> lines,
            NBTTagCompound machines,
            NBTTagCompound recycle,
            long revision,
            int clockTick,
            CloudworksSpecialNodeStore.Snapshot specialNodes,
            Map<UUID, CloudworksRuntimeLineSnapshot> runtimeLines
    ) {
        this(cloud, lines, machines, recycle, revision, clockTick,
                specialNodes, CloudworksGuiData.Team.EMPTY, runtimeLines);
    }

    private CloudworksGuiSource(
            CloudworksData cloud,
            Map<UUID, NBTTagCompound> lines,
            NBTTagCompound machines,
            NBTTagCompound recycle,
            long revision,
            int clockTick,
            CloudworksSpecialNodeStore.Snapshot specialNodes,
            CloudworksGuiData.Team team,
            Map<UUID, CloudworksRuntimeLineSnapshot> runtimeLines
    ) {
        this.cloud = Objects.requireNonNull(cloud).copyForRuntime();
        // Both maps are rebuilt into new LinkedHashMaps, which keep their order, and wrapped, so
        // later changes to the caller's maps do not reach this snapshot; the tag and snapshot
        // objects inside them are the same objects the caller holds.
        this.lines = Collections.unmodifiableMap(new LinkedHashMap<>(lines));
        this.runtimeLines = Collections.unmodifiableMap(new LinkedHashMap<>(runtimeLines));
        this.machines = Objects.requireNonNull(machines);
        this.recycle = Objects.requireNonNull(recycle);
        this.specialNodes = Objects.requireNonNull(specialNodes);
        this.revision = revision;
        // Clamps the tick into 1..24000: 0 becomes 1, 30000 becomes 24000, and 500 stays 500.
        this.clockTick = Math.max(1, Math.min(24_000, clockTick));
        this.team = team;
    }

    /**
     * Returns a new source that differs only in team; it goes back through the full constructor,
     * so the maps are wrapped again and copyForRuntime runs again.
     */
    public CloudworksGuiSource withTeam(CloudworksGuiData.Team team) {
        return new CloudworksGuiSource(this.cloud, this.lines, this.machines, this.recycle,
                this.revision, this.clockTick, this.specialNodes, team, this.runtimeLines);
    }

    /**
     * Uses an empty special node snapshot and, through the chain, an empty team and no runtime
     * lines.
     */
    CloudworksGuiSource(
            CloudworksData cloud,
            Map<UUID, NBTTagCompound> lines,
            NBTTagCompound machines,
            NBTTagCompound recycle,
            long revision,
            int clockTick
    ) {
        this(cloud, lines, machines, recycle, revision, clockTick,
                CloudworksSpecialNodeStore.Snapshot.empty());
    }

    public long revision() {
        return this.revision;
    }

    /**
     * Counts channels, one per channel, whose archetype string CloudworksNodeEnvironment.source
     * accepts, across every line except excludedLine. For example, other lines with 2 and 1 such
     * channels give 3. A null excludedLine excludes nothing, because id.equals(null) is false.
     */
    public int netherSourceUsage(UUID excludedLine) {
        int count = 0;
        // Walks the line ids of cloud, not the keys of the maps; an id with no data yields an
        // empty channel list and adds nothing.
        for (UUID id : this.cloud.lineIds()) {
            if (id.equals(excludedLine)) {
                continue;
            }
            NBTTagList channels = channels(id);
            for (int i = 0; i < channels.func_74745_c(); i++) {
                if (CloudworksNodeEnvironment.source(channels.func_150305_b(i).func_74779_i("archetype"))) {
                    count++;
                }
            }
        }
        return count;
    }

    public int clockTick() { return this.clockTick; }

    /** Returns a copy so callers cannot mutate this snapshot's Cloudworks state. */
    public CloudworksData cloud(boolean warehouses) {
        CloudworksData copy = this.cloud.copyForRuntime();
        // When warehouses is false, the staging inventories are reset on the returned copy only.
        if (!warehouses) {
            copy.resetStagingInventories();
        }
        return copy;
    }

    public ProductionLineData line(UUID id) {
        CloudworksRuntimeLineSnapshot snapshot = this.runtimeLines.get(id);
        if (snapshot != null) {
            // A runtime snapshot is written out and decoded into a new ProductionLineData on each
            // call.
            return ProductionLineData.read(snapshot.write());
        }
        NBTTagCompound tag = this.lines.get(id);
        // Returns null when the id is in neither map.
        return tag == null ? null : ProductionLineData.read(tag.func_74737_b());
    }

    /**
     * Follows the order of cloud's line ids and skips ids that line() resolves to null, so the
     * result can be shorter than the id list.
     */
    public List<ProductionLineData> lines() {
        List<ProductionLineData> result = new java.util.ArrayList<>(this.lines.size());
        for (UUID id : this.cloud.lineIds()) {
            ProductionLineData line = line(id);
            if (line != null) {
                result.add(line);
            }
        }
        return result;
    }

    public CloudworksMachineCache machines() {
        return CloudworksMachineCache.read(this.machines.func_74737_b());
    }

    public CloudworksRecycleBin recycle() {
        return CloudworksRecycleBin.read(this.recycle.func_74737_b());
    }

    public CloudworksSpecialNodeStore.Snapshot specialNodes() {
        return this.specialNodes;
    }

    /**
     * Counts, for each descriptor, how many resource entries in INFINITE_RESOURCES channels list
     * it, across every line except excludedLine. For example, if two other lines each list
     * descriptor D once, D maps to 2. The map keeps first-seen order.
     */
    public Map<QIOResourceDescriptor, Long> specialResourceUsage(UUID excludedLine) {
        Map<QIOResourceDescriptor, Long> counts = new LinkedHashMap<>();
        for (UUID id : this.cloud.lineIds()) {
            if (id.equals(excludedLine)) {
                continue;
            }
            NBTTagList channels = channels(id);
            for (int i = 0; i < channels.func_74745_c(); i++) {
                NBTTagCompound channel = channels.func_150305_b(i);
                if (CloudworksSpecialNodeArchetypes.INFINITE_RESOURCES.toString().equals(channel.func_74779_i("archetype"))) {
                    NBTTagList resources = channel.func_150295_c("resources", 10);
                    for (int j = 0; j < resources.func_74745_c(); j++) {
                        QIOResourceDescriptor descriptor = QIOResourceDescriptor.read(
                                resources.func_150305_b(j).func_74775_l("descriptor"));
                        // addExact throws ArithmeticException rather than wrapping if a count
                        // overflows a long.
                        counts.merge(descriptor, 1L, Math::addExact);
                    }
                }
            }
        }
        return counts;
    }

    public CloudworksGuiData.Line overview(UUID id) {
        CloudworksRuntimeLineSnapshot snapshot = this.runtimeLines.get(id);
        // For a runtime line the tag comes from the snapshot's overview; for a stored line it is
        // the stored tag itself.
        NBTTagCompound tag = snapshot == null ? this.lines.get(id) : snapshot.overview();
        if (tag == null) {
            // An unknown id gives a placeholder line with an empty name, zero counts and energy,
            // and false where a found line passes true.
            return new CloudworksGuiData.Line(id, "", false, false, 0, 0D, 0D, false, false, ItemStack.field_190927_a);
        }
        NBTTagList nodes = tag.func_150295_c("machines", 10);
        // The icon comes from the first machine node's machine compound via its identity key; a
        // line with no machine nodes uses ItemStack.field_190927_a.
        ItemStack icon = nodes.func_74745_c() == 0 ? ItemStack.field_190927_a : CloudworksRegistries.identityKey(new ItemStack(
                nodes.func_150305_b(0).func_74775_l("machine").func_74737_b())).displayStack();
        CloudworksGuiData.Line line = new CloudworksGuiData.Line(id, tag.func_74779_i("name"),
                true, tag.func_74767_n("enabled"), snapshot == null ? nodes.func_74745_c()
                : tag.func_74762_e("runtimeMachineCount"), tag.func_74769_h("energy"),
                tag.func_74769_h("maxEnergy"), tag.func_74767_n("energyFlowReceivingToLine"),
                tag.func_74767_n("energyFlowLineToSending"), icon, tag.func_74767_n("runWhileOwnerOffline"));
        List<String> encoded = new java.util.ArrayList<>();
        NBTTagList markers = tag.func_150295_c("dynamicResourceDisplayList", 8);
        for (int i = 0; i < markers.func_74745_c(); i++) {
            encoded.add(markers.func_150307_f(i));
        }
        // The marker strings go through CloudworksLineConfiguration.markers, which drops entries
        // it cannot parse, unresolved descriptors and duplicates, and caps the result.
        line.markers.addAll(mekanism.cloudworks.common.service.CloudworksLineConfiguration.markers(encoded));
        return line;
    }

    private NBTTagList channels(UUID id) {
        CloudworksRuntimeLineSnapshot snapshot = this.runtimeLines.get(id);
        if (snapshot != null) {
            return snapshot.configuredChannels();
        }
        NBTTagCompound tag = this.lines.get(id);
        // An unknown id gives a new empty list, so the counting loops above run zero times for it.
        return tag == null ? new NBTTagList() : tag.func_150295_c("channels", 10);
    }
}
