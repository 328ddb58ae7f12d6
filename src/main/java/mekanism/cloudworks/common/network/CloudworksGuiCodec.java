/*
 * Converts the cloud GUI snapshot into six separate byte arrays and back, one per section:
 * overview, graph, machine cache, choices, warehouses and recycle list. encode writes each section
 * into its own Netty buffer through the private write helpers and copies out the bytes; decode
 * wraps each non-null array, parses it with the matching read helpers and rejects leftover bytes.
 * Every read helper must therefore consume fields in exactly the order and widths its write helper
 * produced them. Lists carry a count prefix through writeList/readList, optional values a boolean
 * flag, and UUIDs two longs; decoding checks counts, energies, ratios and enumerated strings as it
 * goes and throws IllegalArgumentException on the first violation.
 */
package mekanism.cloudworks.common.network;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

import mekanism.cloudworks.common.data.CloudworksThermalState;
import mekanism.cloudworks.common.network.data.CloudworksGuiData;
import mekanism.cloudworks.common.network.data.CloudworksLineDraft;
import mekanism.cloudworks.common.network.data.node.AuxiliaryNode;
import mekanism.cloudworks.common.network.data.node.ChannelNode;
import mekanism.cloudworks.common.network.data.node.MachineNode;
import mekanism.cloudworks.common.network.data.node.Node;
import mekanism.cloudworks.common.service.CloudworksOutputMultiplier;
import mekanism.common.PacketHandler;
import mekanism.common.content.qio.QIOResourceEntry;

import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.PacketBuffer;

/**
 * Holds only static helpers; the private constructor below keeps it from being instantiated.
 */
public final class CloudworksGuiCodec {
    /**
     * Both encode and decode walk section indexes 0 to SECTION_COUNT - 1 through a switch, so a
     * new section needs a case on each side as well as a larger count here.
     */
    public static final int SECTION_COUNT = 6;
    /**
     * 2 * 1024 * 1024 = 2,097,152 bytes; encode refuses any section whose encoded size exceeds
     * MAX_BYTES - 1024 = 2,096,128 bytes.
     */
    public static final int MAX_BYTES = 2 * 1024 * 1024;
    /**
     * writeList rejects any list longer than this, and many readList calls use it as their cap,
     * while some reads use much smaller caps such as 32 lines or 64 choices.
     */
    private static final int MAX_ENTRIES = 65_536;

    private CloudworksGuiCodec() {
    }

    /**
     * Builds one array per section in index order; an exception from any section aborts the whole
     * call, so callers get either all six arrays or none.
     */
    public static byte[][] encode(CloudworksGuiData data) {
        byte[][] result = new byte[SECTION_COUNT][];
        for (int section = 0; section < SECTION_COUNT; section++) {
            // A fresh buffer per section keeps each array self-contained, which lets decode parse
            // and verify sections independently.
            PacketBuffer buffer = new PacketBuffer(Unpooled.buffer());
            try {
                switch (section) {
                    case 0 -> writeOverview(buffer, data.overview);
                    case 1 -> writeGraph(buffer, data.graph);
                    case 2 -> {
                        // selectedType is written as a raw int and decode reads it back without a
                        // range check.
                        buffer.writeInt(data.machineCache.selectedType);
                        writeList(buffer, data.machineCache.types, CloudworksGuiCodec::writeMachine);
                        writeList(buffer, data.machineCache.variants, CloudworksGuiCodec::writeMachine);
                    }
                    case 3 -> {
                        buffer.writeInt(data.choices.offset);
                        buffer.writeInt(data.choices.total);
                        // Names go out with func_180714_a; decode reads them with
                        // func_150789_c(512) and accepts at most 64 names and 64 resources.
                        writeList(buffer, data.choices.names, PacketBuffer::func_180714_a);
                        writeList(buffer, data.choices.resources, CloudworksLineDraftCodec::resource);
                        // The flag tells decode whether a UUID follows, so a null context survives
                        // the round trip as null.
                        buffer.writeBoolean(data.choices.context != null);
                        if (data.choices.context != null) {
                            uuid(buffer, data.choices.context);
                        }
                    }
                    case 4 -> {
                        writeList(buffer, data.warehouses.receiving, (out, entry) -> entry.write(out));
                        writeList(buffer, data.warehouses.transfer, (out, entry) -> entry.write(out));
                        writeList(buffer, data.warehouses.sending, (out, entry) -> entry.write(out));
                    }
                    case 5 -> writeList(buffer, data.recycle, (out, entry) -> entry.write(out));
                }
                // The check runs after the section is fully written; for example a section of
                // 2,096,129 readable bytes is rejected, one of 2,096,128 is kept.
                if (buffer.readableBytes() > MAX_BYTES - 1024) {
                    throw new IllegalArgumentException("Cloud GUI section too large");
                }
                // readBytes copies the readable bytes into the new array and advances the reader
                // index past them.
                result[section] = new byte[buffer.readableBytes()];
                buffer.readBytes(result[section]);
            } finally {
                buffer.release();
            }
        }
        return result;
    }

    /**
     * Reads indexes 0 through 5 of sections, so the array must have at least SECTION_COUNT
     * entries; each present section is parsed and checked to end exactly at its last byte.
     */
    public static CloudworksGuiData decode(byte[][] sections) {
        CloudworksGuiData.Overview overview = null;
        CloudworksGuiData.Graph graph = null;
        CloudworksGuiData.MachineCache machines = null;
        CloudworksGuiData.Choices choices = null;
        CloudworksGuiData.Warehouses warehouses = null;
        List<QIOResourceEntry> recycle = null;
        for (int section = 0; section < SECTION_COUNT; section++) {
            // A null array leaves that part null in the returned data, so a sender may supply only
            // the sections that changed.
            if (sections[section] == null) {
                continue;
            }
            // Wrapping reuses the given array without copying, so the caller should not modify it
            // while decoding runs.
            PacketBuffer buffer = new PacketBuffer(Unpooled.wrappedBuffer(sections[section]));
            try {
                switch (section) {
                    case 0 -> overview = readOverview(buffer);
                    case 1 -> graph = readGraph(buffer);
                    // Java evaluates constructor arguments left to right, so selectedType, types
                    // and variants are read in the order encode wrote them.
                    case 2 -> machines = new CloudworksGuiData.MachineCache(
                            buffer.readInt(),
                            readList(buffer, MAX_ENTRIES, CloudworksGuiCodec::readMachine),
                            readList(buffer, MAX_ENTRIES, CloudworksGuiCodec::readMachine));
                    // offset and total must be nonnegative; the context UUID is read only when its
                    // flag is true, otherwise it is null.
                    case 3 -> choices = new CloudworksGuiData.Choices(
                            nonnegative(buffer.readInt()),
                            nonnegative(buffer.readInt()),
                            readList(buffer, 64, in -> in.func_150789_c(512)),
                            readList(buffer, 64, CloudworksLineDraftCodec::resource),
                            buffer.readBoolean() ? uuid(buffer) : null
                    );
                    case 4 -> warehouses = new CloudworksGuiData.Warehouses(
                            readResources(buffer),
                            readResources(buffer),
                            readResources(buffer)
                    );
                    case 5 -> recycle = readResources(buffer);
                }
                // Any unread byte means reader and writer disagree on layout, so the section is
                // rejected instead of silently truncated.
                if (buffer.isReadable()) {
                    throw new IllegalArgumentException("Trailing cloud GUI data");
                }
            } finally {
                buffer.release();
            }
        }
        // Sections that were absent stay null in the resulting object.
        return new CloudworksGuiData(
                overview,
                graph,
                machines,
                choices,
                warehouses,
                recycle
        );
    }

    /**
     * Field order here is the wire layout that readOverview follows step by step; moving, adding
     * or removing a write requires the same change there.
     */
    private static void writeOverview(PacketBuffer buffer, CloudworksGuiData.Overview value) {
        buffer.writeInt(value.offset);
        buffer.writeInt(value.total);
        buffer.writeInt(value.unlocked);
        buffer.writeInt(value.maximum);
        buffer.writeInt(value.workRate);
        buffer.writeInt(value.outputMultiplierUnits);
        buffer.writeLong(value.revision);
        buffer.writeDouble(value.energy);
        buffer.writeDouble(value.maxEnergy);
        buffer.writeBoolean(value.unlimited);
        buffer.writeDouble(value.receivingEnergy);
        buffer.writeDouble(value.sendingEnergy);
        buffer.writeDouble(value.receivingCapacity);
        buffer.writeDouble(value.sendingCapacity);
        buffer.writeBoolean(value.offlineProcessingEnabled);
        buffer.writeBoolean(value.receivingToCloud);
        buffer.writeBoolean(value.cloudToSending);
        buffer.writeInt(value.speedUpgradePool);
        buffer.writeInt(value.energyUpgradePool);
        buffer.writeInt(value.clockTick);
        buffer.writeInt(value.maxMachineNodes);
        buffer.writeInt(value.machineNodeLimit);
        buffer.writeLong(value.maxMachinesPerNode);
        buffer.writeBoolean(value.recycleToTransfer);
        buffer.writeBoolean(value.offlineUnlocked);
        buffer.writeInt(value.netherHeatSourcesUsed);
        // Each special resource is a descriptor followed by a boolean and three longs, read back
        // in that order into SpecialResource.
        writeList(buffer, value.infiniteResources, (out, resource) -> {
            CloudworksLineDraftCodec.resource(out, resource.descriptor);
            out.writeBoolean(resource.unlimitedPlacement);
            out.writeLong(resource.nodeLimit);
            out.writeLong(resource.usedOutsideLine);
            out.writeLong(resource.outputAmount);
        });
        // Each line ends with its own nested marker list, so the markers of one line sit between
        // that line and the next one on the wire.
        writeList(buffer, value.lines, (out, line) -> {
            uuid(out, line.id);
            out.func_180714_a(line.name);
            out.writeBoolean(line.available);
            out.writeBoolean(line.enabled);
            out.writeInt(line.nodeCount);
            out.writeDouble(line.energy);
            out.writeDouble(line.maxEnergy);
            out.writeBoolean(line.receivingFlow);
            out.writeBoolean(line.sendingFlow);
            writeStack(out, line.icon);
            out.writeBoolean(line.runWhileOwnerOffline);
            writeList(out, line.markers, CloudworksLineDraftCodec::resource);
        });
        // Only the team identity block (id, name, owner, members) is optional; the flag is false
        // when the team has no id.
        buffer.writeBoolean(value.team.id != null);
        if (value.team.id != null) {
            uuid(buffer, value.team.id);
            buffer.func_180714_a(value.team.name);
            buffer.writeBoolean(value.team.owner != null);
            if (value.team.owner != null) {
                uuid(buffer, value.team.owner);
            }
            writeList(buffer, value.team.members, (out, member) -> {
                uuid(out, member.id);
                out.func_180714_a(member.name);
                out.writeBoolean(member.online);
                out.writeBoolean(member.allowed);
            });
        }
        // Binding, availability, join mode, color and requests are written whether or not a team
        // id exists, so readOverview always reads them.
        buffer.func_180714_a(value.team.ftbBinding);
        buffer.writeBoolean(value.team.ftbAvailable);
        buffer.func_180714_a(value.team.joinMode);
        buffer.writeInt(value.team.color);
        writeList(buffer, value.team.requests, (out, request) -> {
            uuid(out, request.id);
            out.func_180714_a(request.name);
        });
        // The flag keeps a null customUpgrades distinct from an empty list, since decode restores
        // null when the flag is false.
        buffer.writeBoolean(value.customUpgrades != null);
        if (value.customUpgrades != null) {
            writeList(buffer, value.customUpgrades, CloudworksGuiCodec::writeCustomUpgrade);
        }
        writeList(buffer, value.effectLevels, (out, entry) -> {
            out.func_180714_a(entry.id);
            out.writeLong(entry.level);
        });
    }

    /**
     * Reads fields in writeOverview's order and validates each as it arrives, so the first bad
     * value stops the parse; the cross-field directory check runs only after everything has been
     * read.
     */
    private static CloudworksGuiData.Overview readOverview(PacketBuffer buffer) {
        int offset = nonnegative(buffer.readInt());
        int total = nonnegative(buffer.readInt());
        int unlocked = nonnegative(buffer.readInt());
        int maximum = nonnegative(buffer.readInt());
        int rate = nonnegative(buffer.readInt());
        // The raw int goes through CloudworksOutputMultiplier.validate and its return value is
        // what the overview keeps.
        int outputMultiplier = CloudworksOutputMultiplier.validate(buffer.readInt());
        long revision = nonnegative(buffer.readLong());
        // energy() rejects NaN, infinities and negatives.
        double energy = energy(buffer.readDouble());
        double capacity = buffer.readDouble();
        boolean unlimited = buffer.readBoolean();
        // Capacity is checked only after the unlimited flag is read: NaN and negatives always
        // fail, and an infinite capacity is allowed only when unlimited is true.
        if (Double.isNaN(capacity) || capacity < 0 || !unlimited && !Double.isFinite(capacity)) {
            throw new IllegalArgumentException("Invalid cloud capacity");
        }
        double receiving = energy(buffer.readDouble());
        double sending = energy(buffer.readDouble());
        double receivingCap = energy(buffer.readDouble());
        double sendingCap = energy(buffer.readDouble());
        boolean offlineEnabled = buffer.readBoolean();
        boolean receivingToCloud = buffer.readBoolean();
        boolean cloudToSending = buffer.readBoolean();
        int speed = nonnegative(buffer.readInt());
        int upgrades = nonnegative(buffer.readInt());
        // The clock value must lie in 1 to 24000 inclusive; 0 or 24001 throws.
        int clockTick = buffer.readInt();
        if (clockTick < 1 || clockTick > 24000) {
            throw new IllegalArgumentException("Invalid cloud clock");
        }
        int maxNodes = nonnegative(buffer.readInt());
        // nonnegative already excludes negatives, so this leaves maxNodes at 1 or more.
        if (maxNodes < 1) {
            throw new IllegalArgumentException("Invalid cloud status");
        }
        int nodeLimit = nonnegative(buffer.readInt());
        long machinesPerNode = nonnegative(buffer.readLong());
        // Both per-node limits must be at least 1; zero in either throws.
        if (nodeLimit < 1 || machinesPerNode < 1) {
            throw new IllegalArgumentException("Invalid machine limits");
        }
        boolean recycleToTransfer = buffer.readBoolean();
        boolean offlineUnlocked = buffer.readBoolean();
        int netherHeatSourcesUsed = nonnegative(buffer.readInt());
        List<CloudworksGuiData.SpecialResource> infiniteResources = readList(
                buffer,
                MAX_ENTRIES,
                in -> new CloudworksGuiData.SpecialResource(
                        CloudworksLineDraftCodec.resource(in),
                        in.readBoolean(),
                        in.readLong(),
                        in.readLong(),
                        in.readLong()
                )
        );
        // A directory page carries at most 32 lines, each with at most 25 markers, which are
        // appended after construction because the constructor does not take them.
        List<CloudworksGuiData.Line> lines = readList(buffer, 32, in -> {
            CloudworksGuiData.Line line = new CloudworksGuiData.Line(
                    uuid(in),
                    in.func_150789_c(64),
                    in.readBoolean(),
                    in.readBoolean(),
                    nonnegative(in.readInt()),
                    energy(in.readDouble()),
                    energy(in.readDouble()),
                    in.readBoolean(),
                    in.readBoolean(),
                    readStack(in),
                    in.readBoolean()
            );
            line.markers.addAll(readList(in, 25, CloudworksLineDraftCodec::resource));
            return line;
        });
        // EMPTY is the fallback when no team id was sent; its id, name, owner and members are
        // carried into the rebuilt team below.
        CloudworksGuiData.Team team = CloudworksGuiData.Team.EMPTY;
        if (buffer.readBoolean()) {
            java.util.UUID id = uuid(buffer);
            String name = buffer.func_150789_c(128);
            java.util.UUID owner = buffer.readBoolean() ? uuid(buffer) : null;
            List<CloudworksGuiData.Member> members = readList(
                    buffer,
                    MAX_ENTRIES,
                    in -> new CloudworksGuiData.Member(uuid(in), in.func_150789_c(128), in.readBoolean(), in.readBoolean())
            );
            team = new CloudworksGuiData.Team(id, name, owner, members);
        }
        String binding = buffer.func_150789_c(128);
        boolean ftbAvailable = buffer.readBoolean();
        String joinMode = buffer.func_150789_c(32);
        // Only these three exact strings are accepted, compared case-sensitively.
        if (!"AUTO_JOIN".equals(joinMode) && !"APPROVAL".equals(joinMode) && !"DISABLED".equals(joinMode)) {
            throw new IllegalArgumentException("Invalid team join mode");
        }
        int color = buffer.readInt();
        List<CloudworksGuiData.TeamRequest> requests = readList(
                buffer,
                MAX_ENTRIES,
                in -> new CloudworksGuiData.TeamRequest(uuid(in), in.func_150789_c(64))
        );
        // The team is rebuilt so that the always-present binding, join mode, color and requests
        // join the optional identity part.
        team = new CloudworksGuiData.Team(
                team.id,
                team.name,
                team.owner,
                team.members,
                binding,
                ftbAvailable,
                joinMode,
                color,
                requests
        );
        // The cap scales with the bytes left, e.g. 120 readable bytes allow at most 10 entries, so
        // a huge declared count fails before any list is allocated.
        List<CloudworksGuiData.CustomUpgrade> customUpgrades = buffer.readBoolean()
                ? readList(buffer, buffer.readableBytes() / 12, CloudworksGuiCodec::readCustomUpgrade)
                : null;
        // Each effect id must construct as a ResourceLocation; any exception from that is rethrown
        // as IllegalArgumentException, and the level must be nonnegative.
        List<CloudworksGuiData.EffectLevel> effectLevels = readList(buffer, buffer.readableBytes() / 12, in -> {
            String effectId = in.func_150789_c(256);
            try {
                new net.minecraft.util.ResourceLocation(effectId);
            } catch (Exception invalid) {
                throw new IllegalArgumentException("Invalid cloud effect id");
            }
            return new CloudworksGuiData.EffectLevel(effectId, nonnegative(in.readLong()));
        });
        // With offset 30 and total 40, at most 10 lines may follow; unlocked may not exceed
        // maximum and the work rate must be at least 1.
        if (offset > total || lines.size() > total - offset || unlocked > maximum || rate < 1) {
            throw new IllegalArgumentException("Invalid cloud directory");
        }
        // The nether heat source count is not a constructor argument, so it is attached through
        // withNetherSourceUsage on the built overview.
        return new CloudworksGuiData.Overview(
                offset,
                total,
                unlocked,
                maximum,
                rate,
                revision,
                energy,
                capacity,
                unlimited,
                receiving,
                sending,
                receivingToCloud,
                cloudToSending,
                speed,
                upgrades,
                clockTick,
                lines,
                maxNodes,
                offlineUnlocked,
                receivingCap,
                sendingCap,
                offlineEnabled,
                nodeLimit,
                machinesPerNode,
                recycleToTransfer,
                infiniteResources,
                outputMultiplier,
                team,
                customUpgrades,
                effectLevels
        ).withNetherSourceUsage(netherHeatSourcesUsed);
    }

    /**
     * A null graph id writes only a false flag, and readGraph then returns Graph.EMPTY without
     * reading further.
     */
    private static void writeGraph(PacketBuffer buffer, CloudworksGuiData.Graph graph) {
        buffer.writeBoolean(graph.id != null);
        if (graph.id == null) {
            return;
        }
        uuid(buffer, graph.id);
        buffer.func_180714_a(graph.name);
        buffer.writeBoolean(graph.enabled);
        buffer.writeBoolean(graph.explicitRouting);
        buffer.writeDouble(graph.energy);
        buffer.writeDouble(graph.maxEnergy);
        buffer.writeInt(graph.speed);
        buffer.writeInt(graph.energyUpgrades);
        // The configuration draft is optional and delegated to CloudworksLineDraftCodec, which
        // must read back exactly what its write produced.
        buffer.writeBoolean(graph.configuration != null);
        if (graph.configuration != null) {
            CloudworksLineDraftCodec.write(buffer, graph.configuration);
        }
        writeList(buffer, graph.nodes, CloudworksGuiCodec::writeNode);
        // Each link writes two endpoint UUIDs with their port strings, then enabled, priority,
        // ratio and a list of filter names.
        writeList(buffer, graph.links, (out, link) -> {
            uuid(out, link.id);
            uuid(out, link.sourceNode);
            out.func_180714_a(link.sourcePort);
            uuid(out, link.targetNode);
            out.func_180714_a(link.targetPort);
            out.writeBoolean(link.enabled);
            out.writeInt(link.priority);
            out.writeDouble(link.ratio);
            writeList(out, link.filterNames, PacketBuffer::func_180714_a);
        });
        writeList(buffer, graph.customUpgrades, CloudworksGuiCodec::writeCustomUpgrade);
    }

    /**
     * Reads the layout writeGraph produced; configuration and customUpgrades are set as fields
     * after construction because the constructor does not take them.
     */
    private static CloudworksGuiData.Graph readGraph(PacketBuffer buffer) {
        if (!buffer.readBoolean()) {
            return CloudworksGuiData.Graph.EMPTY;
        }
        java.util.UUID id = uuid(buffer);
        String name = buffer.func_150789_c(64);
        boolean enabled = buffer.readBoolean();
        boolean routing = buffer.readBoolean();
        // Energy values must be finite and nonnegative; speed and upgrade counts must be
        // nonnegative.
        double energy = energy(buffer.readDouble());
        double maxEnergy = energy(buffer.readDouble());
        int speed = nonnegative(buffer.readInt());
        int upgrades = nonnegative(buffer.readInt());
        CloudworksLineDraft configuration = buffer.readBoolean() ? CloudworksLineDraftCodec.read(buffer) : null;
        // Node and link caps come from the bytes left when each read starts, e.g. 6,400 readable
        // bytes allow at most 200 nodes or 100 links.
        List<Node> nodes = readList(buffer, buffer.readableBytes() / 32, CloudworksGuiCodec::readNode);
        // Link priority is taken as any int, while the ratio must be finite and within 0 to 1
        // inclusive.
        List<CloudworksGuiData.Link> links = readList(buffer, buffer.readableBytes() / 64, in -> new CloudworksGuiData.Link(
                uuid(in),
                uuid(in),
                in.func_150789_c(128),
                uuid(in),
                in.func_150789_c(128),
                in.readBoolean(),
                in.readInt(),
                ratio(in.readDouble()),
                readList(in, MAX_ENTRIES, entry -> entry.func_150789_c(512))
        ));
        CloudworksGuiData.Graph graph = new CloudworksGuiData.Graph(
                id,
                name,
                enabled,
                routing,
                energy,
                maxEnergy,
                speed,
                upgrades,
                nodes,
                links
        );
        // configuration is null when the flag read earlier was false.
        graph.configuration = configuration;
        // Custom upgrades are the last field of the graph section, so decode's trailing-byte check
        // runs right after them.
        graph.customUpgrades = readList(buffer, buffer.readableBytes() / 12, CloudworksGuiCodec::readCustomUpgrade);
        return graph;
    }

    /**
     * Writes a common header and lists for every node, then a kind-specific tail; readNode depends
     * on this split to find the tail.
     */
    private static void writeNode(PacketBuffer buffer, Node node) {
        // The kind travels as its enum ordinal in one byte, so both sides must share the same
        // Node.Kind order.
        buffer.writeByte(node.kind().ordinal());
        uuid(buffer, node.id);
        buffer.func_180714_a(node.state);
        buffer.writeInt(node.x);
        buffer.writeInt(node.z);
        buffer.writeBoolean(node.active);
        writeSummaries(buffer, node.input);
        writeSummaries(buffer, node.output);
        writeSummaries(buffer, node.templates);
        writeList(buffer, node.ports, (out, port) -> {
            out.func_180714_a(port.id);
            out.func_180714_a(port.codec);
            out.writeBoolean(port.output);
        });
        // Thermal state is eight doubles plus a burning flag, present only when the flag is true.
        buffer.writeBoolean(node.thermal != null);
        if (node.thermal != null) {
            buffer.writeDouble(node.thermal.heat);
            buffer.writeDouble(node.thermal.capacity);
            buffer.writeDouble(node.thermal.plasma);
            buffer.writeDouble(node.thermal.fuelTicks);
            buffer.writeDouble(node.thermal.credit);
            buffer.writeDouble(node.thermal.produced);
            buffer.writeDouble(node.thermal.consumed);
            buffer.writeDouble(node.thermal.loss);
            buffer.writeBoolean(node.thermal.burning);
        }
        writeList(buffer, node.branches, (out, branch) -> {
            out.func_180714_a(branch.id);
            out.func_180714_a(branch.state);
            out.writeInt(branch.progress);
            out.writeInt(branch.duration);
        });
        // The tail is one string for every kind, then three ints for machines, nothing more for
        // auxiliary nodes, and one int for channels.
        if (node instanceof MachineNode machine) {
            buffer.func_180714_a(machine.machineIdentity);
            buffer.writeInt(machine.count);
            buffer.writeInt(machine.progress);
            buffer.writeInt(machine.duration);
        } else if (node instanceof AuxiliaryNode auxiliary) {
            buffer.func_180714_a(auxiliary.auxiliaryItem);
        } else {
            // Any node that is neither machine nor auxiliary is treated as a channel; a node of
            // another type would throw ClassCastException here.
            ChannelNode channel = (ChannelNode) node;
            buffer.func_180714_a(channel.archetypeId);
            buffer.writeInt(channel.areaHits);
        }
    }

    /**
     * Reads the common header for every kind before looking at the kind, because writeNode writes
     * those fields for all nodes.
     */
    private static Node readNode(PacketBuffer buffer) {
        // An ordinal outside the enum's range makes this index throw
        // ArrayIndexOutOfBoundsException rather than IllegalArgumentException.
        Node.Kind kind = Node.Kind.values()[buffer.readByte()];
        java.util.UUID id = uuid(buffer);
        String state = buffer.func_150789_c(128);
        int x = buffer.readInt();
        int z = buffer.readInt();
        boolean active = buffer.readBoolean();
        List<CloudworksGuiData.ResourceSummary> input = readSummaries(buffer);
        List<CloudworksGuiData.ResourceSummary> output = readSummaries(buffer);
        List<CloudworksGuiData.ResourceSummary> templates = readSummaries(buffer);
        // Ports are capped at a third of the remaining bytes, e.g. 300 bytes allow at most 100
        // ports.
        List<CloudworksGuiData.Port> ports = readList(
                buffer,
                buffer.readableBytes() / 3,
                in -> new CloudworksGuiData.Port(
                        in.func_150789_c(128),
                        in.func_150789_c(256),
                        in.readBoolean()
                )
        );
        // Thermal doubles are read without finiteness or sign checks, unlike the energy fields
        // elsewhere.
        CloudworksThermalState thermal = buffer.readBoolean()
                ? new CloudworksThermalState(
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readBoolean()
        )
                : null;
        // Branches are capped at an eighth of the remaining bytes; branch progress and duration
        // ints are not range-checked.
        List<CloudworksGuiData.ExecutionBranch> branches = readList(
                buffer,
                buffer.readableBytes() / 8,
                in -> new CloudworksGuiData.ExecutionBranch(
                        in.func_150789_c(128),
                        in.func_150789_c(128),
                        in.readInt(),
                        in.readInt()
                )
        );
        // This string is machineIdentity, auxiliaryItem or archetypeId depending on kind, read
        // once before the switch because every kind writes it at this position.
        String identity = buffer.func_150789_c(128);
        return switch (kind) {
            // The three nonnegative ints are read in the order writeNode wrote count, progress and
            // duration.
            case MACHINE -> new MachineNode(
                    id,
                    state,
                    identity,
                    x,
                    z,
                    nonnegative(buffer.readInt()),
                    nonnegative(buffer.readInt()),
                    nonnegative(buffer.readInt()),
                    active,
                    input,
                    output,
                    templates,
                    ports,
                    thermal,
                    branches
            );
            // Auxiliary nodes keep only input and ports; output, templates, thermal and branches
            // were still read above so the stream position stays aligned.
            case AUXILIARY -> new AuxiliaryNode(
                    id,
                    state,
                    identity,
                    x,
                    z,
                    active,
                    input,
                    ports
            );
            // Every kind other than MACHINE and AUXILIARY reads the channel tail of one
            // nonnegative int.
            default -> new ChannelNode(
                    id,
                    state,
                    identity,
                    x,
                    z,
                    active,
                    input,
                    nonnegative(buffer.readInt())
            );
        };
    }

    /**
     * Each custom upgrade is an id string followed by a long count.
     */
    private static void writeCustomUpgrade(PacketBuffer buffer, CloudworksGuiData.CustomUpgrade entry) {
        buffer.func_180714_a(entry.id);
        buffer.writeLong(entry.count);
    }

    private static CloudworksGuiData.CustomUpgrade readCustomUpgrade(PacketBuffer buffer) {
        String id = buffer.func_150789_c(128);
        // The id is constructed as a ResourceLocation only to check it; any exception from that
        // constructor propagates unchanged.
        new net.minecraft.util.ResourceLocation(id);
        return new CloudworksGuiData.CustomUpgrade(id, nonnegative(buffer.readLong()));
    }

    /**
     * Public so other code can write machine entries in the same layout readMachine expects.
     */
    public static void writeMachine(PacketBuffer buffer, CloudworksGuiData.Machine machine) {
        writeStack(buffer, machine.stack);
        buffer.writeLong(machine.count);
        buffer.writeLong(machine.claimed);
        buffer.writeLong(machine.available);
        buffer.func_180714_a(machine.categoryId);
        writeList(buffer, machine.claims, (out, claim) -> {
            uuid(out, claim.line);
            out.func_180714_a(claim.name);
            out.writeLong(claim.count);
        });
    }

    /**
     * categoryId is read before the claims list because writeMachine wrote it first, even though
     * the constructor takes it last.
     */
    public static CloudworksGuiData.Machine readMachine(PacketBuffer buffer) {
        ItemStack stack = readStack(buffer);
        // count, claimed and available must each be nonnegative, but no relation between them is
        // checked.
        long count = nonnegative(buffer.readLong());
        long claimed = nonnegative(buffer.readLong());
        long available = nonnegative(buffer.readLong());
        String categoryId = buffer.func_150789_c(128);
        return new CloudworksGuiData.Machine(
                stack,
                count,
                claimed,
                available,
                readList(buffer, MAX_ENTRIES, in -> new CloudworksGuiData.Claim(
                        uuid(in),
                        in.func_150789_c(64),
                        nonnegative(in.readLong())
                )),
                categoryId
        );
    }

    /**
     * Each summary is a name, an amount and a resource descriptor, in the order readSummaries
     * expects.
     */
    private static void writeSummaries(PacketBuffer buffer, List<CloudworksGuiData.ResourceSummary> summaries) {
        writeList(buffer, summaries, (out, value) -> {
            out.func_180714_a(value.name);
            out.writeLong(value.amount);
            CloudworksLineDraftCodec.resource(out, value.descriptor);
        });
    }

    /**
     * Amounts must be nonnegative and the list may hold up to MAX_ENTRIES summaries.
     */
    private static List<CloudworksGuiData.ResourceSummary> readSummaries(PacketBuffer buffer) {
        return readList(buffer, MAX_ENTRIES, in -> new CloudworksGuiData.ResourceSummary(
                in.func_150789_c(512),
                nonnegative(in.readLong()),
                CloudworksLineDraftCodec.resource(in)
        ));
    }

    /**
     * A null result from QIOResourceEntry.read is treated as malformed input, so decoded lists
     * never contain null entries.
     */
    private static List<QIOResourceEntry> readResources(PacketBuffer buffer) {
        return readList(buffer, MAX_ENTRIES, in -> {
            QIOResourceEntry entry = QIOResourceEntry.read(in);
            if (entry == null) {
                throw new IllegalArgumentException("Invalid QIO resource template");
            }
            return entry;
        });
    }

    /**
     * The size check runs before the count prefix is written, so an oversized list leaves nothing
     * partial from this call in the buffer.
     */
    private static <T> void writeList(PacketBuffer buffer, List<T> values, BiConsumer<PacketBuffer, T> writer) {
        if (values.size() > MAX_ENTRIES) {
            throw new IllegalArgumentException("Cloud GUI list too large");
        }
        buffer.func_150787_b(values.size());
        for (T value : values) {
            writer.accept(buffer, value);
        }
    }

    /**
     * The declared size is checked against the caller's maximum before the ArrayList is sized, so
     * a hostile count cannot force a huge allocation.
     */
    private static <T> List<T> readList(PacketBuffer buffer, int maximum, Function<PacketBuffer, T> reader) {
        int size = buffer.func_150792_a();
        if (size < 0 || size > maximum) {
            throw new IllegalArgumentException("Invalid cloud GUI list size");
        }
        List<T> result = new ArrayList<>(size);
        for (int index = 0; index < size; index++) {
            result.add(reader.apply(buffer));
        }
        return result;
    }

    /**
     * The stack is serialized as an NBT compound through PacketHandler.writeNBT.
     */
    public static void writeStack(io.netty.buffer.ByteBuf buffer, ItemStack stack) {
        PacketHandler.writeNBT(buffer, stack.func_77955_b(new NBTTagCompound()));
    }

    /**
     * A missing compound is rejected; otherwise the stack is rebuilt from the tag.
     */
    public static ItemStack readStack(io.netty.buffer.ByteBuf buffer) {
        NBTTagCompound tag = PacketHandler.readNBT(buffer);
        if (tag == null) {
            throw new IllegalArgumentException("Missing item template");
        }
        return new ItemStack(tag);
    }

    /**
     * A UUID takes 16 bytes: the most significant long first, then the least significant.
     */
    public static void uuid(io.netty.buffer.ByteBuf buffer, java.util.UUID id) {
        buffer.writeLong(id.getMostSignificantBits());
        buffer.writeLong(id.getLeastSignificantBits());
    }

    public static java.util.UUID uuid(io.netty.buffer.ByteBuf buffer) {
        // Arguments are evaluated left to right, so the first long read becomes the most
        // significant bits, matching the writer.
        return new java.util.UUID(buffer.readLong(), buffer.readLong());
    }

    /**
     * Zero passes; only values below zero throw.
     */
    private static int nonnegative(int value) {
        if (value < 0) {
            throw new IllegalArgumentException("Negative GUI count");
        }
        return value;
    }

    /**
     * Long counterpart of the int check, used for revision, machine counts and upgrade levels.
     */
    private static long nonnegative(long value) {
        if (value < 0) {
            throw new IllegalArgumentException("Negative GUI count");
        }
        return value;
    }

    /**
     * Accepts zero and any finite positive value; NaN, either infinity and negatives throw.
     */
    private static double energy(double value) {
        if (!Double.isFinite(value) || value < 0) {
            throw new IllegalArgumentException("Invalid GUI energy");
        }
        return value;
    }

    /**
     * Bounds are inclusive, so 0 and 1 pass while 1.0001 or NaN throw.
     */
    private static double ratio(double value) {
        if (!Double.isFinite(value) || value < 0 || value > 1) {
            throw new IllegalArgumentException("Invalid GUI ratio");
        }
        return value;
    }
}
