/*
 * Serializes a line draft (limits, markers, machines, auxiliary nodes, channels and links) into a
 * PacketBuffer and reads it back, checking values as it goes and throwing IllegalArgumentException
 * on anything out of range. write emits only the current layout. readDraft takes a set of flags
 * that switch optional fields on or off, so decodeBlueprint can parse the layouts of older schema
 * versions. encode and decode move drafts to and from byte arrays: encode caps the output size,
 * and decodeDraft rejects bytes left over after a draft. copy builds a draft with new per-element
 * objects and collections.
 */
package mekanism.cloudworks.common.network;

import io.netty.buffer.Unpooled;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import mekanism.api.qio.resource.QIOResourceDescriptor;
import mekanism.cloudworks.common.data.CloudworksChannelNode;
import mekanism.cloudworks.common.data.CloudworksOreRule;
import mekanism.cloudworks.common.network.data.CloudworksLineDraft;
import mekanism.cloudworks.common.recipe.MachineRecipeTypeEntry;
import mekanism.cloudworks.common.registry.CloudworksNodeMechanisms;
import mekanism.cloudworks.common.special.CloudworksSpecialNodeArchetypes;
import mekanism.common.PacketHandler;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.PacketBuffer;
import net.minecraft.util.ResourceLocation;

/**
 * Validating codec for the complete line draft model.
 */
public final class CloudworksLineDraftCodec {

    /**
     * The layout that decodeBlueprint hands to decode; every lower version it accepts goes through
     * decodeDraft with its own flag set.
     */
    public static final int SCHEMA_VERSION = 13;

    /**
     * Has only static methods, so it is never instantiated.
     */
    private CloudworksLineDraftCodec() {
    }

    /** Thrown for blueprint schema versions this codec cannot read. */
    public static final class UnsupportedBlueprintVersionException extends IllegalArgumentException {
        /**
         * Uses one fixed message key whatever the version was, so callers see the same text for
         * every unsupported version.
         */
        public UnsupportedBlueprintVersionException() {
            super("cloudworks.error.blueprint_invalid");
        }
    }

    /**
     * Field order here must match readDraft with the flags that read and decode pass. write always
     * emits the buffer multiplier, ore rule tag, custom assignments, mechanism hint, auxiliaries,
     * archetype and config flag, which are exactly the optional parts those flags enable. The two
     * size checks throw after earlier fields are already in the buffer, so a failed call leaves a
     * partial draft behind.
     */
    public static void write(PacketBuffer buffer, CloudworksLineDraft draft) {
        CloudworksGuiCodec.uuid(buffer, draft.line);
        buffer.func_180714_a(draft.name);
        buffer.writeBoolean(draft.enabled);
        buffer.writeBoolean(draft.runWhileOwnerOffline);
        buffer.writeBoolean(draft.receivingFlow);
        buffer.writeBoolean(draft.sendingFlow);
        buffer.writeBoolean(draft.explicitRouting);
        buffer.writeInt(draft.speed);
        buffer.writeInt(draft.energy);
        buffer.writeInt(draft.maxSpeed);
        buffer.writeInt(draft.maxEnergy);
        buffer.writeInt(draft.maxNodes);
        buffer.writeLong(draft.maxMachinesPerNode);
        buffer.writeInt(draft.nodeBufferMultiplier);
        // Each list is written as its size and then its elements, which is the shape count expects
        // on the read side.
        buffer.func_150787_b(draft.markers.size());
        for (QIOResourceDescriptor marker : draft.markers) {
            resource(buffer, marker);
        }
        buffer.func_150787_b(draft.machines.size());
        for (CloudworksLineDraft.Machine machine : draft.machines) {
            CloudworksGuiCodec.uuid(buffer, machine.id);
            CloudworksGuiCodec.writeStack(buffer, machine.type);
            buffer.writeInt(machine.x);
            buffer.writeInt(machine.y);
            buffer.writeLong(machine.count);
            buffer.writeBoolean(machine.active);
            optionalUuid(buffer, machine.waiting);
            buffer.writeLong(machine.required);
            buffer.writeLong(machine.missing);
            buffer.func_180714_a(machine.recipeType);
            // This tag is the one the reader parses only when ore rule config is enabled.
            PacketHandler.writeNBT(buffer, oreRuleTag(machine));
            buffer.func_150787_b(machine.assignedCustom.size());
            for (Map.Entry<String, Long> entry : machine.assignedCustom.entrySet()) {
                // The 128 limit matches the length readDraft allows for an assignment id, so a
                // longer key would make the encoded draft unreadable.
                if (entry.getKey() == null || entry.getKey().length() > 128) {
                    throw new IllegalArgumentException("Invalid custom upgrade assignment id");
                }
                buffer.func_180714_a(entry.getKey());
                buffer.writeLong(entry.getValue());
            }
            buffer.func_180714_a(machine.waitingMechanism);
        }
        buffer.func_150787_b(draft.auxiliaries.size());
        for (CloudworksLineDraft.Auxiliary auxiliary : draft.auxiliaries) {
            CloudworksGuiCodec.uuid(buffer, auxiliary.id);
            CloudworksGuiCodec.writeStack(buffer, auxiliary.type);
            buffer.writeInt(auxiliary.x);
            buffer.writeInt(auxiliary.y);
            buffer.writeInt(auxiliary.range);
            buffer.writeBoolean(auxiliary.active);
            buffer.func_150787_b(auxiliary.targets.size());
            for (UUID target : auxiliary.targets) {
                CloudworksGuiCodec.uuid(buffer, target);
            }
            buffer.func_150787_b(auxiliary.resources.size());
            for (CloudworksLineDraft.Resource resource : auxiliary.resources) {
                resource(buffer, resource.descriptor);
                buffer.writeLong(resource.amount);
            }
        }
        buffer.func_150787_b(draft.channels.size());
        for (CloudworksLineDraft.Channel channel : draft.channels) {
            CloudworksGuiCodec.uuid(buffer, channel.id);
            buffer.func_179249_a(channel.mode);
            // A null archetype is written as an empty string, and the reader treats empty as no
            // special node.
            buffer.func_180714_a(channel.archetypeId == null ? "" : channel.archetypeId);
            buffer.writeInt(channel.x);
            buffer.writeInt(channel.y);
            buffer.writeBoolean(channel.active);
            optionalUuid(buffer, channel.waiting);
            buffer.func_150787_b(channel.resources.size());
            for (CloudworksLineDraft.Resource resource : channel.resources) {
                resource(buffer, resource.descriptor);
                buffer.writeLong(resource.amount);
            }
            // Only a non-empty config is sent. The reader reads the NBT only after this flag comes
            // back true. config is dereferenced here, so it must not be null.
            boolean hasConfig = !channel.config.func_150296_c().isEmpty();
            buffer.writeBoolean(hasConfig);
            if (hasConfig) {
                // This is the same string-length limit the reader applies, so any config that
                // passes here also passes there.
                if (channel.config.toString().length() > 8192) {
                    throw new IllegalArgumentException("Special node configuration too large");
                }
                PacketHandler.writeNBT(buffer, channel.config);
            }
        }
        buffer.func_150787_b(draft.links.size());
        for (CloudworksLineDraft.Wire wire : draft.links) {
            CloudworksGuiCodec.uuid(buffer, wire.id);
            CloudworksGuiCodec.uuid(buffer, wire.source);
            buffer.func_180714_a(wire.sourcePort);
            CloudworksGuiCodec.uuid(buffer, wire.target);
            buffer.func_180714_a(wire.targetPort);
            buffer.writeBoolean(wire.enabled);
            buffer.writeInt(wire.priority);
            buffer.writeDouble(wire.ratio);
            buffer.func_150787_b(wire.filters.size());
            for (QIOResourceDescriptor filter : wire.filters) {
                resource(buffer, filter);
            }
        }
    }

    /**
     * Reads the current layout with the same flags as decode. Unlike decode it does not check for
     * trailing bytes, so the caller's buffer may still hold data after the draft.
     */
    public static CloudworksLineDraft read(PacketBuffer buffer) {
        return readDraft(buffer, true, true, false, false, true, true, true, true, true, false);
    }

    /**
     * Each include flag says whether an optional field is present in the stream. Some are stored:
     * recipe types, ore rules, custom upgrades, mechanism hints, auxiliaries, archetypes and
     * config. Others are read and discarded: node upgrades take two ints and TE augments take a
     * list of strings. legacyResourceDimensions inserts one extra int after a machine's active
     * flag and after an auxiliary's coordinates, and that int is skipped.
     */
    private static CloudworksLineDraft readDraft(PacketBuffer buffer, boolean includeMachineRecipeTypes,
          boolean includeSpecialNodes, boolean includeNodeUpgrades, boolean includeTeAugments,
          boolean includeCustomUpgrades, boolean includeChannelConfig, boolean includeMechanismHints,
          boolean includeAuxiliaryNodes, boolean includeOreRuleConfig, boolean legacyResourceDimensions) {
        CloudworksLineDraft draft = new CloudworksLineDraft();
        draft.line = CloudworksGuiCodec.uuid(buffer);
        draft.name = buffer.func_150789_c(64);
        draft.enabled = buffer.readBoolean();
        draft.runWhileOwnerOffline = buffer.readBoolean();
        draft.receivingFlow = buffer.readBoolean();
        draft.sendingFlow = buffer.readBoolean();
        draft.explicitRouting = buffer.readBoolean();
        draft.speed = buffer.readInt();
        draft.energy = buffer.readInt();
        draft.maxSpeed = buffer.readInt();
        draft.maxEnergy = buffer.readInt();
        draft.maxNodes = buffer.readInt();
        draft.maxMachinesPerNode = buffer.readLong();
        // When the flag is off, the multiplier keeps whatever value a new draft starts with, and
        // it must still pass the check below.
        if (includeMachineRecipeTypes) {
            draft.nodeBufferMultiplier = buffer.readInt();
        }
        // Both limits must be at least 1, so a zero or negative limit rejects the whole draft.
        if (draft.maxNodes < 1 || draft.maxMachinesPerNode < 1) {
            throw new IllegalArgumentException("Invalid machine limits");
        }
        if (draft.nodeBufferMultiplier < 1) {
            throw new IllegalArgumentException("Invalid node buffer multiplier");
        }
        for (int i = count(buffer, CloudworksLineDraft.MAX_MARKERS); i > 0; i--) {
            draft.markers.add(resource(buffer));
        }
        // The machine count is capped by the readable bytes divided by a minimum per-machine size,
        // so a huge claimed count fails at once instead of looping on an empty buffer. For
        // example, 290 bytes left at 29 per machine allows at most 10. The legacy size is 4
        // larger, one int, for the skipped field.
        int minimumMachineBytes = legacyResourceDimensions ? 33 : 29;
        for (int i = count(buffer, buffer.readableBytes() / minimumMachineBytes); i > 0; i--) {
            // Java evaluates constructor arguments left to right, so the id, stack, x, y and count
            // are read in the order write emitted them.
            CloudworksLineDraft.Machine machine = new CloudworksLineDraft.Machine(CloudworksGuiCodec.uuid(buffer),
                  CloudworksGuiCodec.readStack(buffer), coordinate(buffer), coordinate(buffer), buffer.readLong());
            machine.active = buffer.readBoolean();
            if (legacyResourceDimensions) {
                buffer.readInt();
            }
            machine.waiting = optionalUuid(buffer);
            machine.required = buffer.readLong();
            machine.missing = buffer.readLong();
            if (includeMachineRecipeTypes) {
                machine.recipeType = buffer.func_150789_c(128);
                if (includeOreRuleConfig) {
                    // Rules are read as a list of type 10, the compound tag id. A present
                    // fusionInjectionRate must be type 3, the int tag id.
                    NBTTagCompound nbt = PacketHandler.readNBT(buffer);
                    machine.oreRules.addAll(CloudworksOreRule.readList(nbt.func_150295_c("rules", 10)));
                    if (nbt.func_74764_b("fusionInjectionRate")) {
                        if (!nbt.func_150297_b("fusionInjectionRate", 3)) {
                            throw new IllegalArgumentException("Invalid fusion injection type");
                        }
                        machine.fusionInjectionRate = nbt.func_74762_e("fusionInjectionRate");
                        // The rate must be non-negative and even. 6 passes, while 5 fails because
                        // 5 & 1 is 1.
                        if (machine.fusionInjectionRate < 0 || (machine.fusionInjectionRate & 1) != 0) {
                            throw new IllegalArgumentException("cloudworks.error.fusion_injection_invalid");
                        }
                    }
                }
                // An empty recipe type is allowed; any other value must be a known id.
                if (!machine.recipeType.isEmpty() && !MachineRecipeTypeEntry.validId(machine.recipeType)) {
                    throw new IllegalArgumentException("Invalid machine recipe type");
                }
            }
            if (includeNodeUpgrades) {
                buffer.readInt();
                buffer.readInt();
            }
            if (includeCustomUpgrades) {
                // Assignments are capped at the readable bytes divided by 12, so 120 bytes left
                // allows at most 10.
                for (int assignments = count(buffer, buffer.readableBytes() / 12);
                     assignments > 0; assignments--) {
                    String upgrade = buffer.func_150789_c(128);
                    // The id must be lowercase namespace:path made of the listed characters, and
                    // it must also build a ResourceLocation. Any exception from that constructor
                    // becomes the same rejection.
                    if (!upgrade.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
                        throw new IllegalArgumentException("Invalid custom upgrade assignment id");
                    }
                    try {
                        new ResourceLocation(upgrade);
                    } catch (Exception invalid) {
                        throw new IllegalArgumentException("Invalid custom upgrade assignment id");
                    }
                    long amount = buffer.readLong();
                    // Zero or negative amounts and a repeated id are both rejected, so each
                    // upgrade appears once with a positive amount.
                    if (amount <= 0 || machine.assignedCustom.containsKey(upgrade)) {
                        throw new IllegalArgumentException("Invalid custom upgrade assignment");
                    }
                    machine.assignedCustom.put(upgrade, amount);
                }
            }
            if (includeTeAugments) {
                // Up to 64 strings are consumed only to move past them; nothing is kept.
                for (int augments = count(buffer, 64); augments > 0; augments--) {
                    buffer.func_150789_c(128);
                }
            }
            if (includeMechanismHints) {
                // The return value of split is not used. A non-empty hint is allowed only on a
                // machine that has a waiting id.
                machine.waitingMechanism = buffer.func_150789_c(8256);
                CloudworksNodeMechanisms.split(machine.waitingMechanism);
                if (!machine.waitingMechanism.isEmpty() && machine.waiting == null) {
                    throw new IllegalArgumentException("Invalid waiting mechanism preview");
                }
            }
            // A machine is either placed (count above 0, no waiting id) or waiting (count 0 with a
            // waiting id); negative counts are rejected, as is a type stack that fails the check.
            if (machine.count < 0 || (machine.count == 0 && machine.waiting == null) || (machine.count > 0 && machine.waiting != null) || machine.type.func_190926_b()) {
                throw new IllegalArgumentException("Invalid machine");
            }
            // A waiting id must go with required above 0, and no waiting id with required 0.
            // missing must stay between 0 and required. So waiting, required 4, missing 1 passes,
            // but waiting with required 0 fails.
            if (machine.required < 0 || machine.missing < 0 || machine.missing > machine.required ||
                  (machine.waiting != null) != (machine.required > 0)) {
                throw new IllegalArgumentException("Invalid waiting machine");
            }
            draft.machines.add(machine);
        }
        if (includeAuxiliaryNodes) {
            // Same byte-based cap as for machines, with a minimum of 44 bytes per auxiliary, or 48
            // in the legacy layout.
            int minimumAuxiliaryBytes = legacyResourceDimensions ? 48 : 44;
            for (int i = count(buffer, buffer.readableBytes() / minimumAuxiliaryBytes); i > 0; i--) {
                CloudworksLineDraft.Auxiliary auxiliary = new CloudworksLineDraft.Auxiliary(CloudworksGuiCodec.uuid(buffer),
                      CloudworksGuiCodec.readStack(buffer), coordinate(buffer), coordinate(buffer));
                if (legacyResourceDimensions) {
                    buffer.readInt();
                }
                auxiliary.range = buffer.readInt();
                auxiliary.active = buffer.readBoolean();
                // Range must lie between 0 and 1,000,000 inclusive.
                if (auxiliary.range < 0 || auxiliary.range > 1_000_000) {
                    throw new IllegalArgumentException("Invalid auxiliary range");
                }
                // Targets and resources are each limited to 4096, and every resource amount must
                // be positive.
                for (int targets = count(buffer, 4096); targets > 0; targets--) {
                    auxiliary.targets.add(CloudworksGuiCodec.uuid(buffer));
                }
                for (int resources = count(buffer, 4096); resources > 0;
                      resources--) {
                    CloudworksLineDraft.Resource resource = new CloudworksLineDraft.Resource(resource(buffer), buffer.readLong());
                    if (resource.amount <= 0) {
                        throw new IllegalArgumentException("Invalid auxiliary resource");
                    }
                    auxiliary.resources.add(resource);
                }
                draft.auxiliaries.add(auxiliary);
            }
        }
        // Channels are capped at the readable bytes divided by 27, so a claimed count the data
        // could not hold is rejected.
        for (int i = count(buffer, buffer.readableBytes() / 27); i > 0; i--) {
            UUID id = CloudworksGuiCodec.uuid(buffer);
            int modeOrdinal = buffer.func_150792_a();
            // The ordinal is bounds-checked before it indexes Mode.values(), so a bad value throws
            // IllegalArgumentException rather than an array index error.
            if (modeOrdinal < 0 || modeOrdinal >= CloudworksChannelNode.Mode.values().length) {
                throw new IllegalArgumentException("Invalid channel");
            }
            // When special nodes are not in the layout, no string is read and the channel gets an
            // empty archetype.
            String archetype = includeSpecialNodes ? buffer.func_150789_c(128) : "";
            if (!archetype.isEmpty() && !CloudworksSpecialNodeArchetypes.known(archetype)) {
                throw new IllegalArgumentException("Unknown special node");
            }
            CloudworksLineDraft.Channel channel = new CloudworksLineDraft.Channel(id,
                  CloudworksChannelNode.Mode.values()[modeOrdinal], archetype, coordinate(buffer), coordinate(buffer));
            channel.active = buffer.readBoolean();
            channel.waiting = optionalUuid(buffer);
            // Each resource uses at least 8 bytes for its amount, so that is the divisor for the
            // cap. Zero or negative amounts are rejected.
            for (int resources = count(buffer, buffer.readableBytes() / 8); resources > 0; resources--) {
                CloudworksLineDraft.Resource resource = new CloudworksLineDraft.Resource(resource(buffer), buffer.readLong());
                if (resource.amount <= 0) {
                    throw new IllegalArgumentException("Invalid resource amount");
                }
                channel.resources.add(resource);
            }
            // Without the channel config flag no presence boolean is in the stream, and the
            // channel keeps its starting config.
            if (includeChannelConfig && buffer.readBoolean()) {
                NBTTagCompound config = PacketHandler.readNBT(buffer);
                // A null tag and an oversized one are both rejected, using the limit write
                // applies.
                if (config == null || config.toString().length() > 8192) {
                    throw new IllegalArgumentException("Invalid special node configuration");
                }
                channel.config = config;
            }
            draft.channels.add(channel);
        }
        // Links are capped at the readable bytes divided by 64.
        for (int i = count(buffer, buffer.readableBytes() / 64); i > 0; i--) {
            CloudworksLineDraft.Wire wire = new CloudworksLineDraft.Wire(CloudworksGuiCodec.uuid(buffer),
                  CloudworksGuiCodec.uuid(buffer), buffer.func_150789_c(128), CloudworksGuiCodec.uuid(buffer),
                  buffer.func_150789_c(128));
            wire.enabled = buffer.readBoolean();
            wire.priority = buffer.readInt();
            wire.ratio = buffer.readDouble();
            // The ratio must be a finite value between 0 and 1; NaN and infinities fail the
            // isFinite test.
            if (!Double.isFinite(wire.ratio) || wire.ratio < 0 || wire.ratio > 1) {
                throw new IllegalArgumentException("Invalid ratio");
            }
            // The set uses the descriptors' equals and hashCode, so two equal filters on one link
            // reject the draft.
            Set<QIOResourceDescriptor> unique = new HashSet<>();
            // The cap is the readable byte count itself, on the basis that every filter takes at
            // least one byte.
            for (int filters = count(buffer, buffer.readableBytes()); filters > 0; filters--) {
                QIOResourceDescriptor filter = resource(buffer);
                if (!unique.add(filter)) {
                    throw new IllegalArgumentException("Duplicate link filter");
                }
                wire.filters.add(filter);
            }
            draft.links.add(wire);
        }
        return draft;
    }

    /**
     * A descriptor travels as the NBT it writes, which the reading overload parses back.
     */
    public static void resource(PacketBuffer buffer, QIOResourceDescriptor descriptor) {
        PacketHandler.writeNBT(buffer, descriptor.write());
    }

    public static QIOResourceDescriptor resource(PacketBuffer buffer) {
        // Both a descriptor that cannot be read and one that is not resolved are rejected, so
        // every descriptor in a decoded draft is resolved.
        QIOResourceDescriptor descriptor = QIOResourceDescriptor.read(PacketHandler.readNBT(buffer));
        if (descriptor == null || !descriptor.isResolved()) {
            throw new IllegalArgumentException("Invalid resource");
        }
        return descriptor;
    }

    /**
     * Rejects negative or too-large lengths before any loop runs. With max 64, a value of 65
     * throws.
     */
    public static int count(PacketBuffer buffer, int max) {
        int value = buffer.func_150792_a();
        if (value < 0 || value > max) {
            throw new IllegalArgumentException("Invalid list size");
        }
        return value;
    }

    private static int coordinate(PacketBuffer buffer) {
        int value = buffer.readInt();
        // Widening to long before abs matters: Math.abs(Integer.MIN_VALUE) on an int stays
        // negative and would pass the check.
        if (Math.abs((long) value) > 1_000_000L) {
            throw new IllegalArgumentException("Invalid coordinate");
        }
        return value;
    }

    /**
     * A presence boolean comes first, and the UUID follows only when it is true.
     */
    private static void optionalUuid(PacketBuffer buffer, UUID id) {
        buffer.writeBoolean(id != null);
        if (id != null) {
            CloudworksGuiCodec.uuid(buffer, id);
        }
    }

    private static UUID optionalUuid(PacketBuffer buffer) {
        return buffer.readBoolean() ? CloudworksGuiCodec.uuid(buffer) : null;
    }

    /**
     * Writes into a heap buffer, checks the size, then copies out the readable bytes. The cap is
     * below the input limit decodeBlueprint applies, so encoded drafts stay within it. finally
     * releases the buffer even when write or the size check throws.
     */
    public static byte[] encode(CloudworksLineDraft draft) {
        PacketBuffer buffer = new PacketBuffer(Unpooled.buffer());
        try {
            write(buffer, draft);
            if (buffer.readableBytes() > 2096128) {
                throw new IllegalArgumentException("cloudworks.error.editor_size");
            }
            byte[] bytes = new byte[buffer.readableBytes()];
            buffer.readBytes(bytes);
            return bytes;
        } finally {
            buffer.release();
        }
    }

    public static CloudworksLineDraft decode(byte[] bytes) {
        // Current layout; unlike read, trailing bytes make it fail.
        return decode(bytes, true);
    }

    private static CloudworksLineDraft decode(byte[] bytes, boolean includeMachineRecipeTypes) {
        // Only the recipe-type flag varies; the others are fixed to the current layout.
        return decodeDraft(bytes, includeMachineRecipeTypes, true, false, false, true, true, true, true, true, false);
    }

    /**
     * Reads a draft stored with the given blueprint schema version, using the field layout of that version.
     */
    public static CloudworksLineDraft decodeBlueprint(byte[] bytes, int schemaVersion) {
        // The byte array size is checked before anything is parsed.
        if (bytes.length > 2097152) {
            throw new IllegalArgumentException("Invalid draft size");
        }
        // Version 1 has none of the optional fields. Versions not listed here, such as 2, fall
        // through to the exception.
        if (schemaVersion == 1) {
            return decodeDraft(bytes, false, false, false, false, false, false, false, false, false, true);
        }
        if (schemaVersion == 3) {
            return decodeDraft(bytes, true, true, false, false, false, false, false, false, false, true);
        }
        // Versions 4 and 6 use the same flags, and 5 differs only by its TE augment list.
        if (schemaVersion == 4) {
            return decodeDraft(bytes, true, true, true, false, false, false, false, false, false, true);
        }
        if (schemaVersion == 5) {
            return decodeDraft(bytes, true, true, true, true, false, false, false, false, false, true);
        }
        if (schemaVersion == 6) {
            return decodeDraft(bytes, true, true, true, false, false, false, false, false, false, true);
        }
        if (schemaVersion == 7) {
            return decodeDraft(bytes, true, true, true, false, true, false, false, false, false, true);
        }
        if (schemaVersion == 8) {
            return decodeDraft(bytes, true, true, true, false, true, true, false, false, false, true);
        }
        // Versions 9 and 10 share a layout. Version 11 drops node upgrades and adds auxiliary
        // nodes, and 12 adds ore rule config.
        if (schemaVersion == 9 || schemaVersion == 10) {
            return decodeDraft(bytes, true, true, true, false, true, true, true, false, false, true);
        }
        if (schemaVersion == 11) {
            return decodeDraft(bytes, true, true, false, false, true, true, true, true, false, true);
        }
        if (schemaVersion == 12) {
            return decodeDraft(bytes, true, true, false, false, true, true, true, true, true, true);
        }
        // Only the current version reads without the legacy extra ints.
        if (schemaVersion == CloudworksLineDraftCodec.SCHEMA_VERSION) {
            return decode(bytes);
        }
        throw new UnsupportedBlueprintVersionException();
    }

    private static CloudworksLineDraft decodeDraft(byte[] bytes, boolean includeMachineRecipeTypes,
          boolean includeSpecialNodes, boolean includeNodeUpgrades, boolean includeTeAugments,
          boolean includeCustomUpgrades, boolean includeChannelConfig, boolean includeMechanismHints,
          boolean includeAuxiliaryNodes, boolean includeOreRuleConfig, boolean legacyResourceDimensions) {
        // Wraps the array without allocating a new backing store for the bytes.
        PacketBuffer buffer = new PacketBuffer(Unpooled.wrappedBuffer(bytes));
        try {
            CloudworksLineDraft draft = readDraft(buffer, includeMachineRecipeTypes, includeSpecialNodes,
                  includeNodeUpgrades, includeTeAugments, includeCustomUpgrades, includeChannelConfig,
                  includeMechanismHints, includeAuxiliaryNodes, includeOreRuleConfig, legacyResourceDimensions);
            // Any byte left after a complete draft rejects the input, so data with an extra tail
            // is not accepted.
            if (buffer.isReadable()) {
                throw new IllegalArgumentException("Trailing draft data");
            }
            return draft;
        } finally {
            buffer.release();
        }
    }

    /**
     * Each machine, auxiliary, channel, resource and wire is a new object with its own
     * collections. The elements inside them, such as descriptors, stacks, UUIDs and ore rules, are
     * the same instances as in the source. The channel config is taken from func_74737_b on the
     * source tag. Editing a copied list leaves the source's lists as they were.
     */
    public static CloudworksLineDraft copy(CloudworksLineDraft source) {
        CloudworksLineDraft result = new CloudworksLineDraft();
        result.line = source.line;
        result.name = source.name;
        result.enabled = source.enabled;
        result.receivingFlow = source.receivingFlow;
        result.sendingFlow = source.sendingFlow;
        result.explicitRouting = source.explicitRouting;
        result.runWhileOwnerOffline = source.runWhileOwnerOffline;
        result.speed = source.speed;
        result.energy = source.energy;
        result.maxSpeed = source.maxSpeed;
        result.maxEnergy = source.maxEnergy;
        result.maxNodes = source.maxNodes;
        result.maxMachinesPerNode = source.maxMachinesPerNode;
        result.nodeBufferMultiplier = source.nodeBufferMultiplier;
        result.markers.addAll(source.markers);
        for (CloudworksLineDraft.Machine m : source.machines) {
            CloudworksLineDraft.Machine next = new CloudworksLineDraft.Machine(m.id, m.type, m.x, m.y, m.count);
            next.active = m.active;
            next.recipeType = m.recipeType;
            next.oreRules.addAll(m.oreRules);
            next.fusionInjectionRate = m.fusionInjectionRate;
            next.assignedCustom.putAll(m.assignedCustom);
            next.waiting = m.waiting;
            next.waitingMechanism = m.waitingMechanism;
            next.required = m.required;
            next.missing = m.missing;
            result.machines.add(next);
        }
        for (CloudworksLineDraft.Auxiliary auxiliary : source.auxiliaries) {
            CloudworksLineDraft.Auxiliary next = new CloudworksLineDraft.Auxiliary(auxiliary.id, auxiliary.type,
                  auxiliary.x, auxiliary.y);
            next.range = auxiliary.range;
            next.active = auxiliary.active;
            next.targets.addAll(auxiliary.targets);
            for (CloudworksLineDraft.Resource resource : auxiliary.resources) {
                next.resources.add(new CloudworksLineDraft.Resource(resource.descriptor, resource.amount));
            }
            result.auxiliaries.add(next);
        }
        for (CloudworksLineDraft.Channel c : source.channels) {
            CloudworksLineDraft.Channel next = new CloudworksLineDraft.Channel(c.id, c.mode, c.archetypeId, c.x, c.y);
            next.active = c.active;
            next.waiting = c.waiting;
            next.config = c.config.func_74737_b();
            for (CloudworksLineDraft.Resource r : c.resources) {
                next.resources.add(new CloudworksLineDraft.Resource(r.descriptor, r.amount));
            }
            result.channels.add(next);
        }
        for (CloudworksLineDraft.Wire w : source.links) {
            CloudworksLineDraft.Wire next = new CloudworksLineDraft.Wire(w.id, w.source, w.sourcePort, w.target,
                  w.targetPort);
            next.enabled = w.enabled;
            next.priority = w.priority;
            next.ratio = w.ratio;
            next.filters.addAll(w.filters);
            result.links.add(next);
        }
        return result;
    }

    /**
     * Always includes fusionInjectionRate as an int, so the reader's key and type checks find it.
     * The reader then requires the value to be non-negative and even.
     */
    private static NBTTagCompound oreRuleTag(CloudworksLineDraft.Machine machine) {
        NBTTagCompound tag = new NBTTagCompound();
        tag.func_74782_a("rules", CloudworksOreRule.writeList(machine.oreRules));
        tag.func_74768_a("fusionInjectionRate", machine.fusionInjectionRate);
        return tag;
    }
}
