/*
 * Records a blueprint placed onto a production line and waiting to be built: the pending and line
 * ids, the anchor, the source blueprint, and a private copy of the draft as placed. exportDraft
 * turns a live line draft back into blueprint form by restoring each machine waiting on this
 * pending id to its placed settings. write and read round-trip the record through NBT, with
 * empty() marking the absent case. read checks the placed draft against the blueprint before
 * rebuilding the object.
 */
package mekanism.cloudworks.common.blueprint;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import mekanism.cloudworks.common.network.CloudworksLineDraftCodec;
import mekanism.cloudworks.common.network.data.CloudworksLineDraft;
import mekanism.cloudworks.common.registry.CloudworksRegistries;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraftforge.common.util.Constants;

public final class CloudworksPendingBlueprint {

    public final UUID id, line;
    public final int anchorX, anchorY;
    public final CloudworksBlueprint blueprint;
    /**
     * Kept as its own copy and handed out only as copies, so callers cannot change what
     * exportDraft and nodes() rely on.
     */
    private final CloudworksLineDraft placed;

    public CloudworksPendingBlueprint(UUID id, UUID line, int x, int y, CloudworksBlueprint blueprint,
          CloudworksLineDraft placed) {
        this.id = id;
        this.line = line;
        anchorX = x;
        anchorY = y;
        this.blueprint = blueprint;
        this.placed = CloudworksLineDraftCodec.copy(placed);
    }

    public CloudworksLineDraft placed() {
        return CloudworksLineDraftCodec.copy(placed);
    }

    /**
     * Works on a copy of current, leaving the caller's draft untouched. Only machines whose
     * waiting field equals this id are changed: their settings come from the placed machine with
     * the same machine id, and their waiting, waitingMechanism, missing and required fields are
     * reset. A waiting machine with no placed counterpart makes the whole export invalid.
     */
    public CloudworksLineDraft exportDraft(CloudworksLineDraft current) {
        CloudworksLineDraft result = CloudworksLineDraftCodec.copy(current);
        Map<UUID, CloudworksLineDraft.Machine> desired = new HashMap<>();
        placed.machines.forEach(placedMachine -> desired.put(placedMachine.id, placedMachine));
        for (CloudworksLineDraft.Machine machine : result.machines) {
            if (!id.equals(machine.waiting)) {
                continue;
            }
            CloudworksLineDraft.Machine original = desired.get(machine.id);
            if (original == null) {
                throw CloudworksBlueprint.invalid();
            }
            machine.count = original.count;
            machine.active = original.active;
            machine.recipeType = original.recipeType;
            machine.oreRules.clear();
            machine.oreRules.addAll(original.oreRules);
            machine.fusionInjectionRate = original.fusionInjectionRate;
            machine.assignedCustom.clear();
            machine.assignedCustom.putAll(original.assignedCustom);
            machine.waiting = null;
            machine.waitingMechanism = "";
            machine.missing = 0L;
            machine.required = 0L;
        }
        return result;
    }

    /**
     * Collects the ids of every placed machine and channel into one shared set.
     */
    public Set<UUID> nodes() {
        Set<UUID> nodes = new HashSet<>();
        placed.machines.forEach(m -> nodes.add(m.id));
        placed.channels.forEach(c -> nodes.add(c.id));
        return nodes;
    }

    public NBTTagCompound write() {
        NBTTagCompound tag = new NBTTagCompound();
        // The "present" flag lets one tag shape either say there is no pending blueprint, as
        // empty() does, or carry the full record.
        tag.func_74757_a("present", true);
        tag.func_74778_a("id", id.toString());
        tag.func_74778_a("lineId", line.toString());
        tag.func_74768_a("anchorX", anchorX);
        tag.func_74768_a("anchorY", anchorY);
        tag.func_74782_a("blueprint", blueprint.write());
        // The codec schema version is stored beside the encoded bytes so read() can decode them
        // with the matching schema.
        tag.func_74768_a("placedVersion", CloudworksLineDraftCodec.SCHEMA_VERSION);
        tag.func_74773_a("placed", CloudworksLineDraftCodec.encode(placed));
        return tag;
    }

    public static NBTTagCompound empty() {
        NBTTagCompound tag = new NBTTagCompound();
        tag.func_74757_a("present", false);
        return tag;
    }

    public static CloudworksPendingBlueprint read(NBTTagCompound tag) {
        // A missing or wrongly typed flag is invalid, while a false flag means there is no pending
        // blueprint and returns null.
        if (!tag.func_150297_b("present", Constants.NBT.TAG_BYTE)) {
            throw CloudworksBlueprint.invalid();
        }
        if (!tag.func_74767_n("present")) {
            return null;
        }
        if (!tag.func_150297_b("id", Constants.NBT.TAG_STRING) || !tag.func_150297_b("lineId", Constants.NBT.TAG_STRING)
              || !tag.func_150297_b("anchorX", Constants.NBT.TAG_INT) || !tag.func_150297_b("anchorY", Constants.NBT.TAG_INT)
              || !tag.func_150297_b("blueprint", Constants.NBT.TAG_COMPOUND)
              || !tag.func_150297_b("placed", Constants.NBT.TAG_BYTE_ARRAY)) {
            throw CloudworksBlueprint.invalid();
        }
        CloudworksBlueprint blueprint = CloudworksBlueprint.read(tag.func_74775_l("blueprint"));
        // placedVersion may be absent, in which case decoding uses version 1, but when present it
        // must be an int.
        if (tag.func_74764_b("placedVersion") && !tag.func_150297_b("placedVersion", Constants.NBT.TAG_INT)) {
            throw CloudworksBlueprint.invalid();
        }
        CloudworksLineDraft placed = CloudworksLineDraftCodec.decodeBlueprint(tag.func_74770_j("placed"),
              tag.func_150297_b("placedVersion", Constants.NBT.TAG_INT)
                    ? tag.func_74762_e("placedVersion") : 1);
        UUID line = UUID.fromString(tag.func_74779_i("lineId"));
        // The placed draft must belong to the recorded line and have as many machines and channels
        // as the blueprint's draft, because the checks below pair them by index.
        if (!line.equals(placed.line) || placed.machines.size() != blueprint.draft().machines.size()
              || placed.channels.size() != blueprint.draft().channels.size()) {
            throw CloudworksBlueprint.invalid();
        }
        // Runs blueprint validation on the placed draft by wrapping it with the blueprint's
        // exporter name, UUID and export time.
        new CloudworksBlueprint(blueprint.exporterName, blueprint.exporterUUID,
              blueprint.exportTime, placed).validate();
        CloudworksLineDraft original = blueprint.draft();
        // Each placed machine must keep the blueprint machine's type identity key, count, recipe
        // type, ore rules, fusion injection rate and custom assignments, and must not be waiting;
        // machine ids are not compared.
        for (int index = 0; index < placed.machines.size(); index++) {
            CloudworksLineDraft.Machine originalMachine = original.machines.get(index), placedMachine =
                  placed.machines.get(index);
            if (!CloudworksRegistries.identityKey(originalMachine.type).equals(CloudworksRegistries.identityKey(placedMachine.type))
                  || originalMachine.count != placedMachine.count
                  || !originalMachine.recipeType.equals(placedMachine.recipeType)
                  || !originalMachine.oreRules.equals(placedMachine.oreRules)
                  || originalMachine.fusionInjectionRate != placedMachine.fusionInjectionRate
                  || !originalMachine.assignedCustom.equals(placedMachine.assignedCustom)
                  || placedMachine.waiting != null) {
                throw CloudworksBlueprint.invalid();
            }
        }
        // Channels follow the same rule: equal mode, archetype, active flag and config, not
        // waiting, and the same resources in the same order with equal descriptors and amounts.
        for (int index = 0; index < placed.channels.size(); index++) {
            CloudworksLineDraft.Channel originalChannel = original.channels.get(index),
                  placedChannel = placed.channels.get(index);
            if (originalChannel.mode != placedChannel.mode
                  || !Objects.equals(originalChannel.archetypeId, placedChannel.archetypeId)
                  || originalChannel.active != placedChannel.active || placedChannel.waiting != null
                  || !originalChannel.config.equals(placedChannel.config)
                  || originalChannel.resources.size() != placedChannel.resources.size()) {
                throw CloudworksBlueprint.invalid();
            }
            for (int resource = 0; resource < originalChannel.resources.size(); resource++) {
                CloudworksLineDraft.Resource source = originalChannel.resources.get(resource),
                      target = placedChannel.resources.get(resource);
                if (!source.descriptor.equals(target.descriptor) || source.amount != target.amount) {
                    throw CloudworksBlueprint.invalid();
                }
            }
        }
        return new CloudworksPendingBlueprint(UUID.fromString(tag.func_74779_i("id")), line,
              tag.func_74762_e("anchorX"), tag.func_74762_e("anchorY"), blueprint, placed);
    }
}
