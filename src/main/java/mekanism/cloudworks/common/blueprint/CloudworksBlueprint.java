/*
 * Turns an exported production-line draft into a portable blueprint and checks it. The constructor
 * strips the draft of its line identity, runtime state and limits. It can write the blueprint as a
 * byte array or an NBT compound, and read it back from either. Both readers reject input that is
 * not already in that stripped form, then run validate, which rebuilds the nodes and links as a
 * ProductionLineData and passes it to CloudworksTopologyValidator. remap turns a checked blueprint
 * back into a draft for a real line, with fresh node and link ids and positions moved to an
 * anchor.
 */
package mekanism.cloudworks.common.blueprint;

import io.netty.buffer.Unpooled;

import java.util.HashMap;
import java.util.UUID;

import mekanism.api.qio.resource.QIOResourceDescriptor;
import mekanism.cloudworks.common.config.CloudworksConfig;
import mekanism.cloudworks.common.data.CloudworksAuxiliaryNodeData;
import mekanism.cloudworks.common.data.CloudworksChannelNode;
import mekanism.cloudworks.common.data.CloudworksExtensionSet;
import mekanism.cloudworks.common.data.MachineNodeData;
import mekanism.cloudworks.common.data.ProductionLineData;
import mekanism.cloudworks.common.data.ProductionLineLink;
import mekanism.cloudworks.common.network.CloudworksGuiCodec;
import mekanism.cloudworks.common.network.CloudworksLineDraftCodec;
import mekanism.cloudworks.common.network.data.CloudworksLineDraft;
import mekanism.cloudworks.common.registry.CloudworksAuxiliaryNodeRegistry;
import mekanism.cloudworks.common.registry.CloudworksNodeMechanisms;
import mekanism.cloudworks.common.registry.CloudworksRegistries;
import mekanism.cloudworks.common.service.CloudworksTopologyValidator;
import mekanism.cloudworks.common.special.CloudworksSpecialNodeArchetype;
import mekanism.cloudworks.common.special.CloudworksSpecialNodeArchetypes;
import mekanism.cloudworks.common.upgrade.CloudworksUpgradeLimits;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.PacketBuffer;
import net.minecraft.util.ResourceLocation;

/**
 * Holds the exporter fields and a normalized draft. Only the extensions compound is reassigned
 * after construction, and only by withExtensions and read on a new instance.
 */
public final class CloudworksBlueprint {
    /**
     * Written as structureVersion by write(). read passes the stored value, or 0 when it is
     * absent, to CloudworksLineDraftCodec.decodeBlueprint.
     */
    private static final int DRAFT_SCHEMA_VERSION = 13;

    /**
     * Line id given to every stored draft. Both readers refuse a structure whose line differs from
     * it, and validate uses it as the id of the ProductionLineData it builds.
     */
    private static final java.util.UUID NO_LINE =
        new java.util.UUID(0L, 0L);

    public final String exporterName;
    public final java.util.UUID exporterUUID;
    public final long exportTime;
    /**
     * Normalized draft from the constructor. draft() and remap hand out results of
     * CloudworksLineDraftCodec.copy instead of this field.
     */
    private final CloudworksLineDraft group;
    /**
     * Stays empty unless withExtensions or read put a compound here that passes the size check.
     */
    private NBTTagCompound extensions =
        new NBTTagCompound();

    /**
     * Normalizes the draft passed through CloudworksLineDraftCodec.copy. fromBytes and read
     * require their decoded structures to match these same values, so they only accept data this
     * constructor could have produced.
     */
    public CloudworksBlueprint(final String exporterName,
        final java.util.UUID exporterUUID,
        final long exportTime,
        final CloudworksLineDraft structure) {
        this.exporterName = exporterName;
        this.exporterUUID = exporterUUID;
        this.exportTime = exportTime;
        group = CloudworksLineDraftCodec.copy(
            structure);
        // Clears the line id, live speed and energy figures, the enabled and offline-run flags,
        // and sets the node, machine and buffer limits to 1.
        group.line = NO_LINE;
        group.speed = group.energy = 0;
        group.maxSpeed = group.maxEnergy = 0;
        group.enabled = false;
        group.runWhileOwnerOffline = false;
        group.maxNodes = 1;
        group.maxMachinesPerNode = 1L;
        group.nodeBufferMultiplier = 1;
        // For a machine with a pending wait, count is set to required before required is zeroed.
        // If the two assignments were swapped, count would become 0, and validate would then
        // reject the blueprint. Example: waiting set, required 4, count 1 gives a stored count of
        // 4.
        for (final var machine : group.machines) {
            if (machine.waiting != null) {
                machine.count =
                    machine.required;
            }
            machine.waiting = null;
            machine.waitingMechanism = "";
            machine.missing =
                machine.required = 0L;
        }
        // Clears channel waits, which validate and both readers forbid. A null archetypeId becomes
        // an empty string.
        for (final var channel : group.channels) {
            channel.waiting = null;
            if (channel.archetypeId == null) {
                channel.archetypeId = "";
            }
            // Channels with an archetype have each resource amount forced to 1, so only the chosen
            // resource is kept, not a quantity.
            if (!channel.archetypeId.isEmpty()) {
                for (final var resource : channel.resources) {
                    resource.amount = 1L;
                }
            }
        }
    }

    /**
     * Callers get the result of the codec copy, not the stored draft.
     */
    public CloudworksLineDraft draft() {
        return CloudworksLineDraftCodec
            .copy(group);
    }

    /**
     * Returns a new blueprint rebuilt through the constructor, with the same exporter fields and
     * draft. This instance is left unchanged.
     */
    public CloudworksBlueprint withExtensions(
        final CloudworksExtensionSet extensions) {
        final var copy =
            new CloudworksBlueprint(
                exporterName, exporterUUID,
                exportTime, group);
        final var carrier =
            extensions.container();
        // A carrier whose string form is longer than 524288 characters is dropped without error,
        // and the copy keeps an empty extensions compound.
        if (carrier.toString().length()
            <= 524288) {
            copy.extensions = carrier;
        }
        return copy;
    }

    public NBTTagCompound
        extensionsCarrier() {
        return extensions.func_74737_b();
    }

    /**
     * Throws invalid() on the first failed rule and returns normally otherwise. Besides checking,
     * it updates a null channel archetypeId in the stored draft.
     */
    public void validate() {
        // Requires: an exporter UUID; a name that is not blank, has at most 64 characters and no
        // control characters; an export time from 0 up to one day (86,400,000 ms) after the
        // current clock; a draft name with the same text rules. Because && binds tighter than ||,
        // the last clause rejects only when machines, channels and auxiliaries are all empty.
        if (exporterUUID == null
            || exporterName == null
            || exporterName.trim().isEmpty()
            || exporterName.length() > 64
            || exporterName.chars()
                .anyMatch(character -> Character.isISOControl(
                    character))
            || exportTime < 0L
            || exportTime > System
                .currentTimeMillis()
                + 24L * 60L * 60L * 1000L
            || group.name.trim().isEmpty()
            || group.name.length() > 64
            || group.name.chars()
                .anyMatch(character -> Character.isISOControl(
                    character))
            || group.machines.isEmpty()
        && group.channels.isEmpty()
        && group.auxiliaries.isEmpty()) {
            throw invalid();
        }
        // One set is shared by machines, channels and auxiliaries, so an id may be used only once
        // across all three kinds. The link checks below then look up link endpoints in this set.
        final var ids =
            new java.util.HashSet<java.util.UUID>();
        // Shadow topology owned by the exporter. It is filled with real node objects only so that
        // CloudworksTopologyValidator can check it at the end.
        final var topology =
            new ProductionLineData(NO_LINE,
                exporterUUID);
        // Upper bound on each machine count, read from the current config rather than from the
        // draft limit, which the constructor sets to 1.
        final long maximumMachines =
            CloudworksConfig.settings()
                .maxMachinesPerNode;
        // Each machine needs a unique id, a count from 1 to the config maximum, no pending wait, a
        // registered type, and a recipe type that the type accepts. Coordinates must pass
        // coordinate().
        for (final var value : group.machines) {
            if (value.id == null
                || !ids.add(value.id)
                || value.count <= 0L
                || value.count
                    > maximumMachines
                || value.waiting != null
                || !CloudworksRegistries
                    .isRegistered(value.type)
                || !CloudworksRegistries
                    .acceptsRecipeType(
                        value.type,
                        value.recipeType)) {
                throw invalid();
            }
            coordinate(value.x);
            coordinate(value.y);
            final var node =
                new MachineNodeData(
                    value.id, value.type,
                    value.x, value.y);
            node.setMachineCount(
                value.count);
            node.setRecipeType(
                value.recipeType);
            node.setOreRules(
                value.oreRules);
            node.setFusionInjectionRate(
                value.fusionInjectionRate);
            CloudworksNodeMechanisms
                .applyAssignments(value,
                    node);
            // Each custom assignment must be positive and at most the capacity given by
            // CloudworksUpgradeLimits for that machine and the key parsed as a ResourceLocation.
            for (final var custom : value.assignedCustom
                .entrySet()) {
                if (custom.getValue() <= 0L
                    || custom.getValue()
                        > CloudworksUpgradeLimits
                            .draftCustomCapacity(
                                value,
                                new ResourceLocation(
                                    custom.getKey()))) {
                    throw invalid();
                }
            }
            topology.machines()
                .add(node);
        }
        // Channels need a unique id, no pending wait and a mode. Archetype rules apply only when
        // archetypeId is non-empty.
        for (final var value : group.channels) {
            if (value.id == null
                || !ids.add(value.id)
                || value.waiting != null
                || value.mode == null) {
                throw invalid();
            }
            if (value.archetypeId == null) {
                value.archetypeId = "";
            }
            // The archetype must exist, its source must equal the channel mode's input, and its
            // validateConfig must accept the config. Any RuntimeException from validateConfig is
            // turned into invalid().
            if (!value.archetypeId
                .isEmpty()) {
                final var archetype =
                    CloudworksSpecialNodeArchetypes
                        .get(value.archetypeId);
                if (archetype == null
                    || archetype.source()
                        != value.mode
                            .input()) {
                    throw invalid();
                }
                try {
                    archetype
                        .validateConfig(
                            value.config);
                } catch (final RuntimeException refused) {
                    throw invalid();
                }
                // An archetype that needs no resource selection must have no resources. Otherwise
                // there must be exactly one resolved descriptor with a positive amount.
                if (!archetype
                    .requiresResourceSelection()) {
                    if (!value.resources
                        .isEmpty()) {
                        throw invalid();
                    }
                } else if (value.resources
                        .size()
                    != 1
                    || value.resources
                        .get(0).descriptor
                            == null
                    || !value.resources
                        .get(0).descriptor
                            .isResolved()
                    || value.resources
                        .get(0).amount
                        <= 0L) {
                    throw invalid();
                }
            }
            coordinate(value.x);
            coordinate(value.y);
            // The channel node is built with Long.MAX_VALUE as its third argument. Its resources
            // are added one per descriptor, and a repeated descriptor is rejected.
            final var node =
                new CloudworksChannelNode(
                    value.id, value.mode,
                    Long.MAX_VALUE,
                    value.archetypeId);
            final var resources =
                new java.util.HashSet<QIOResourceDescriptor>();
            for (final var resource : value.resources) {
                if (resource.descriptor
                    == null
                    || !resource.descriptor
                        .isResolved()
                    || !resources
                        .add(
                            resource.descriptor)
                    || resource.amount
                        <= 0L) {
                    throw invalid();
                }
                node.setResource(
                    resource.descriptor,
                    resource.amount);
            }
            topology.channels()
                .add(node);
        }
        // Auxiliaries need a unique id, a type known to CloudworksAuxiliaryNodeRegistry.byItem,
        // coordinates within range, and a range from 0 to 1,000,000.
        for (final var value : group.auxiliaries) {
            if (value.id == null
                || !ids.add(value.id)
                || CloudworksAuxiliaryNodeRegistry
                    .byItem(value.type)
                    == null) {
                throw invalid();
            }
            coordinate(value.x);
            coordinate(value.y);
            if (value.range < 0
                || value.range > 1_000_000) {
                throw invalid();
            }
            final var node =
                new CloudworksAuxiliaryNodeData(
                    value.id, value.type,
                    value.x, value.y);
            node.setRange(value.range);
            node.setActive(value.active);
            node.setLinkedTargets(
                value.targets);
            final var resources =
                new java.util.HashSet<QIOResourceDescriptor>();
            // Each stored resource must be resolved, positive and not repeated. It is inserted
            // with insertIgnoringTypeCap, so the input's type cap does not reject stored contents.
            for (final var resource : value.resources) {
                if (resource.descriptor
                    == null
                    || !resource.descriptor
                        .isResolved()
                    || resource.amount
                        <= 0L
                    || !resources
                        .add(
                            resource.descriptor)) {
                    throw invalid();
                }
                node.input()
                    .insertIgnoringTypeCap(
                        resource.descriptor,
                        resource.amount);
            }
            topology.auxiliaries()
                .add(node);
        }
        // wires holds link ids. endpoints holds keys like "source|sourcePort|target|targetPort",
        // so two links joining the same port pair are rejected even if their ids differ.
        final var wires =
            new java.util.HashSet<java.util.UUID>();
        final var endpoints =
            new java.util.HashSet<String>();
        // A link needs both endpoints among the node ids collected above, both ports set, a finite
        // ratio from 0.0 to 1.0, and no repeated filters. Repeated filters are found by comparing
        // the list size with the size of a HashSet built from it.
        for (final var value : group.links) {
            if (value.id == null
                || !wires.add(value.id)
                || !ids.contains(
                    value.source)
                || !ids.contains(
                    value.target)
                || value.sourcePort == null
                || value.targetPort == null
                || !endpoints.add(
                    value.source
                        + "|"
                        + value.sourcePort
                        + "|"
                        + value.target
                        + "|"
                        + value.targetPort)
                || !Double
                    .isFinite(value.ratio)
                || value.ratio < 0.0D
                || value.ratio > 1.0D
                || new java.util.HashSet<>(
                    value.filters)
                    .size()
                    != value.filters
                        .size()) {
                throw invalid();
            }
            // Rebuilt links are always enabled, so the topology check treats every stored link as
            // active.
            final var link =
                new ProductionLineLink(
                    value.id,
                    value.source,
                    value.sourcePort,
                    value.target,
                    value.targetPort);
            link.setEnabled(true);
            link.setRatio(value.ratio);
            link.setResourceFilters(
                value.filters);
            topology.links()
                .add(link);
        }
        // Markers must stay within MAX_MARKERS, be distinct, and each be non-null and resolved.
        // The rebuilt topology must then pass CloudworksTopologyValidator.
        if (group.markers.size()
            > CloudworksLineDraft.MAX_MARKERS
            || new java.util.HashSet<>(
                group.markers)
                .size()
                != group.markers.size()
            || group.markers.stream()
                .anyMatch(resource -> resource
                    == null
                    || !resource.isResolved())
            || !CloudworksTopologyValidator
                .validate(topology)
                .valid()) {
            throw invalid();
        }
    }

    /**
     * Accepts values from -1,000,000 to 1,000,000 and throws invalid() otherwise.
     */
    public static void coordinate(
        final int value) {
        // The value is widened to long first, because Math.abs(Integer.MIN_VALUE) overflows to a
        // negative int, which would pass an int comparison.
        if (Math.abs(
            (long) value) > 1_000_000L) {
            throw invalid();
        }
    }

    /**
     * Returns the exception rather than throwing it, so call sites write throw invalid(). Every
     * rejection uses the same message key.
     */
    public static IllegalArgumentException invalid() {
        return new IllegalArgumentException(
            "cloudworks.error.blueprint_invalid");
    }

    /**
     * Writes the exporter name, UUID, export time and draft in the order fromBytes reads them. The
     * buffer is released in the finally block even when the size check throws.
     */
    public byte[] bytes() {
        final var buffer =
            new PacketBuffer(
                Unpooled.buffer());
        try {
            buffer.func_180714_a(
                exporterName);
            CloudworksGuiCodec.uuid(buffer,
                exporterUUID);
            buffer.writeLong(exportTime);
            CloudworksLineDraftCodec.write(
                buffer, group);
            // Output over 2096128 bytes is refused, which matches the input limit in fromBytes.
            if (buffer.readableBytes()
                > 2096128) {
                throw invalid();
            }
            final var bytes =
                new byte[buffer
                    .readableBytes()];
            buffer.readBytes(bytes);
            return bytes;
        } finally {
            buffer.release();
        }
    }

    /**
     * Refuses oversized input before wrapping it. It then decodes the four fields in bytes() order
     * and checks the structure.
     */
    public static CloudworksBlueprint
        fromBytes(final byte[] bytes) {
        if (bytes.length
            > 2096128) {
            throw invalid();
        }
        final var buffer =
            new PacketBuffer(
                Unpooled.wrappedBuffer(
                    bytes));
        try {
            final var name =
                buffer.func_150789_c(
                    64);
            final var exporter =
                CloudworksGuiCodec.uuid(
                    buffer);
            final long exported =
                buffer.readLong();
            final var structure =
                CloudworksLineDraftCodec
                    .read(buffer);
            // Leftover bytes are rejected, as is any structure not in the constructor's normalized
            // form. Without this, the constructor would silently normalize data that was altered
            // after export.
            if (buffer.isReadable()
                || !NO_LINE.equals(
                    structure.line)
                || structure.speed != 0
                || structure.energy != 0
                || structure.maxSpeed != 0
                || structure.maxEnergy != 0
                || structure.enabled
                || structure.runWhileOwnerOffline
                || structure.maxNodes != 1
                || structure.maxMachinesPerNode != 1L
                || structure.nodeBufferMultiplier != 1
                || structure.machines.stream()
                    .anyMatch(value -> value.waiting
                        != null)
                || structure.channels.stream()
                    .anyMatch(value -> value.waiting
                        != null)) {
                throw invalid();
            }
            // The constructor normalizes a second time, and validate then applies the full rule
            // set before the blueprint is returned.
            final var blueprint =
                new CloudworksBlueprint(
                    name, exporter, exported,
                    structure);
            blueprint.validate();
            return blueprint;
        } finally {
            buffer.release();
        }
    }

    /**
     * Stores the UUID as text and records DRAFT_SCHEMA_VERSION so that read can pick the matching
     * decoder. The structure is stored as the bytes from CloudworksLineDraftCodec.encode.
     */
    public NBTTagCompound write() {
        final var root =
            new NBTTagCompound();
        root.func_74778_a("exporterName",
            exporterName);
        root.func_74778_a("exporterUUID",
            exporterUUID.toString());
        root.func_74772_a("exportTime",
            exportTime);
        root.func_74768_a(
            "structureVersion",
            DRAFT_SCHEMA_VERSION);
        root.func_74773_a("structure",
            CloudworksLineDraftCodec
                .encode(group));
        // The extensions entry is added only when the collection taken from the extensions
        // compound has entries, so blueprints without extensions omit the key.
        if (!extensions.func_150296_c()
            .isEmpty()) {
            root.func_74782_a("extensions",
                extensions
                    .func_74737_b());
        }
        return root;
    }

    /**
     * Requires the name, UUID, time and structure entries with their expected tag types. A
     * structureVersion entry is optional, but if present it must have the expected type.
     */
    public static CloudworksBlueprint
        read(final NBTTagCompound root) {
        if (!root.func_150297_b(
            "exporterName", 8)
            || !root.func_150297_b(
                "exporterUUID", 8)
            || !root.func_150297_b(
                "exportTime", 4)
            || !root.func_150297_b(
                "structure", 7)
            || root.func_74764_b(
                "structureVersion")
            && !root.func_150297_b(
                "structureVersion", 3)) {
            throw invalid();
        }
        // A missing version decodes as version 0.
        final int structureVersion =
            root.func_150297_b(
                "structureVersion", 3)
                ? root.func_74762_e(
                    "structureVersion")
                : 0;
        final var structure =
            CloudworksLineDraftCodec
                .decodeBlueprint(
                    root.func_74770_j(
                        "structure"),
                    structureVersion);
        // Applies the same normalized-form checks as fromBytes. It also requires the UUID text to
        // round-trip through UUID.fromString and toString, case aside. For example, "1-1-1-1-1"
        // parses but prints as "00000001-0001-0001-0001-000000000001" and is rejected.
        if (!NO_LINE.equals(
            structure.line)
            || structure.speed != 0
            || structure.energy != 0
            || structure.maxSpeed != 0
            || structure.maxEnergy != 0
            || structure.enabled
            || structure.runWhileOwnerOffline
            || structure.maxNodes != 1
            || structure.maxMachinesPerNode != 1L
            || structure.nodeBufferMultiplier != 1
            || structure.machines.stream()
                .anyMatch(value -> value.waiting
                    != null)
            || structure.channels.stream()
                .anyMatch(value -> value.waiting
                    != null)
            || !java.util.UUID.fromString(
                root.func_74779_i(
                    "exporterUUID"))
                .toString()
                .equalsIgnoreCase(root
                    .func_74779_i(
                        "exporterUUID"))) {
            throw invalid();
        }
        final var blueprint =
            new CloudworksBlueprint(
                root.func_74779_i(
                    "exporterName"),
                java.util.UUID
                    .fromString(
                        root.func_74779_i(
                            "exporterUUID")),
                root.func_74763_f(
                    "exportTime"),
                structure);
        // Stored extensions over 524288 characters in string form are ignored rather than
        // rejected. This matches withExtensions.
        if (root.func_150297_b(
            "extensions", 10)) {
            final var stored =
                root.func_74775_l(
                    "extensions");
            if (stored.toString().length()
                <= 524288) {
                blueprint.extensions =
                    stored
                        .func_74737_b();
            }
        }
        // The whole blueprint is checked before it is returned, so a loaded blueprint has passed
        // validate.
        blueprint.validate();
        return blueprint;
    }

    /**
     * Reissues all opaque identities and normalizes the exported layout.
     */
    public CloudworksLineDraft remap(
        final java.util.UUID line,
        final int anchorX,
        final int anchorY) {
        // Works on a fresh draft() result, so the blueprint itself is unchanged. The minimum x and
        // y of all nodes become the origin that is moved to the anchor.
        final var copy = draft();
        final int originX = minimumX(copy);
        final int originY = minimumY(copy);
        // Maps each old node id to its replacement, so links and auxiliary targets can be rewired
        // after all nodes are renamed.
        final var ids = new HashMap<java.util.UUID, java.util.UUID>();
        for (final var machine : copy.machines) {
            final var replacement = UUID.randomUUID();
            ids.put(machine.id, replacement);
            machine.id = replacement;
            // Shift keeping relative layout. With origin x 10 and anchor 100, nodes at x 10 and 14
            // move to 100 and 104. Overflow from addExact or subtractExact throws
            // ArithmeticException, and a result outside range throws invalid().
            machine.x = Math.addExact(anchorX, Math.subtractExact(machine.x, originX));
            machine.y = Math.addExact(anchorY, Math.subtractExact(machine.y, originY));
            coordinate(machine.x);
            coordinate(machine.y);
        }
        for (final var channel : copy.channels) {
            final var replacement = UUID.randomUUID();
            ids.put(channel.id, replacement);
            channel.id = replacement;
            channel.x = Math.addExact(anchorX, Math.subtractExact(channel.x, originX));
            channel.y = Math.addExact(anchorY, Math.subtractExact(channel.y, originY));
            coordinate(channel.x);
            coordinate(channel.y);
        }
        for (final var auxiliary : copy.auxiliaries) {
            final var replacement = UUID.randomUUID();
            ids.put(auxiliary.id, replacement);
            auxiliary.id = replacement;
            auxiliary.x = Math.addExact(anchorX, Math.subtractExact(auxiliary.x, originX));
            auxiliary.y = Math.addExact(anchorY, Math.subtractExact(auxiliary.y, originY));
            coordinate(auxiliary.x);
            coordinate(auxiliary.y);
        }
        // Links run after all three node loops, so both endpoints already have entries in ids.
        // Each link also gets a new id.
        for (final var link : copy.links) {
            link.id = UUID.randomUUID();
            link.source = ids.get(link.source);
            link.target = ids.get(link.target);
        }
        // Targets that match a renamed node are rewritten. Any other target is kept as it was
        // through getOrDefault.
        for (final var auxiliary : copy.auxiliaries) {
            final var targets = new java.util.ArrayList<>(auxiliary.targets);
            auxiliary.targets.clear();
            for (final var target : targets) {
                auxiliary.targets.add(ids.getOrDefault(target, target));
            }
        }
        // The line id is set last, on the returned draft only.
        copy.line = line;
        return copy;
    }

    /**
     * Smallest x across machines, channels and auxiliaries. An empty kind contributes
     * Integer.MAX_VALUE, so it never lowers the result.
     */
    public static int minimumX(final CloudworksLineDraft group) {
        return Math.min(Math.min(group.machines.stream().mapToInt(machine -> machine.x).min().orElse(Integer.MAX_VALUE),
            group.channels.stream().mapToInt(channel -> channel.x).min().orElse(Integer.MAX_VALUE)),
            group.auxiliaries.stream().mapToInt(auxiliary -> auxiliary.x).min().orElse(Integer.MAX_VALUE));
    }

    /**
     * Same as minimumX but for y, and remap uses it as the vertical origin.
     */
    public static int minimumY(final CloudworksLineDraft group) {
        return Math.min(Math.min(group.machines.stream().mapToInt(machine -> machine.y).min().orElse(Integer.MAX_VALUE),
            group.channels.stream().mapToInt(channel -> channel.y).min().orElse(Integer.MAX_VALUE)),
            group.auxiliaries.stream().mapToInt(auxiliary -> auxiliary.y).min().orElse(Integer.MAX_VALUE));
    }
}
