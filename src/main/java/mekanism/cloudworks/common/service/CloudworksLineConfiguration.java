/*
 * Turns production line data into an editable CloudworksLineDraft and decodes a line's marker
 * strings into resource descriptors. The capture method reads the line's settings, machine nodes,
 * channels, auxiliary nodes and links, adding one draft entry for each. Its markers go through the
 * same filtering used by the marker decoder.
 */
package mekanism.cloudworks.common.service;

import java.util.ArrayList;
import java.util.List;

import mekanism.api.qio.resource.QIOResourceDescriptor;
import mekanism.cloudworks.common.config.CloudworksConfig;
import mekanism.cloudworks.common.data.CloudworksAuxiliaryNodeData;
import mekanism.cloudworks.common.data.CloudworksChannelNode;
import mekanism.cloudworks.common.data.MachineNodeData;
import mekanism.cloudworks.common.data.ProductionLineData;
import mekanism.cloudworks.common.data.ProductionLineLink;
import mekanism.cloudworks.common.network.data.CloudworksLineDraft;
import mekanism.cloudworks.common.registry.CloudworksRegistries;

import net.minecraft.nbt.JsonToNBT;
import net.minecraft.nbt.NBTException;
import net.minecraft.util.ResourceLocation;

public final class CloudworksLineConfiguration {

    private CloudworksLineConfiguration() {}

    public static List<QIOResourceDescriptor> markers(ProductionLineData line) {
        return markers(line.dynamicResourceDisplayList());
    }

    /**
     * Parses each string as NBT text with JsonToNBT, reads a descriptor from the result, and keeps
     * the input order. Entries that fail to parse or throw IllegalArgumentException are skipped,
     * as are null, unresolved and already present descriptors. For example, three strings where
     * the second does not parse and the third repeats the first give one marker.
     */
    public static List<QIOResourceDescriptor> markers(List<String> display) {
        List<QIOResourceDescriptor> result = new ArrayList<>();
        for (String encoded : display) {
            try {
                QIOResourceDescriptor descriptor = QIOResourceDescriptor.read(JsonToNBT.func_180713_a(encoded));
                if (descriptor != null && descriptor.isResolved() && !result.contains(descriptor)) {
                    result.add(descriptor);
                }
            } catch (NBTException | IllegalArgumentException ignored) {
            }
            // Checked after every entry, so the cap counts accepted descriptors, not inputs, and
            // no strings after the cap are read.
            if (result.size() == CloudworksLineDraft.MAX_MARKERS) {
                break;
            }
        }
        return result;
    }

    public static CloudworksLineDraft capture(ProductionLineData line) {
        CloudworksLineDraft draft = new CloudworksLineDraft();
        draft.line = line.lineId();
        draft.name = line.name();
        draft.enabled = line.enabled();
        // Takes the current config's limit, not a value stored on the line.
        draft.maxMachinesPerNode = CloudworksConfig.settings().maxMachinesPerNode;
        draft.nodeBufferMultiplier = line.nodeBufferMultiplier();
        draft.runWhileOwnerOffline = line.runWhileOwnerOffline();
        draft.explicitRouting = line.explicitRouting();
        draft.receivingFlow = line.energyFlowReceivingToLine();
        draft.sendingFlow = line.energyFlowLineToSending();
        draft.speed = line.speedUpgrades();
        draft.energy = line.energyUpgrades();
        draft.maxSpeed = line.maxSpeedUpgrades();
        draft.maxEnergy = line.maxEnergyUpgrades();
        // Uses the same filtering as above, so the draft holds at most MAX_MARKERS markers.
        draft.markers.addAll(markers(line));
        for (MachineNodeData node : line.machines()) {
            CloudworksLineDraft.Machine machine = new CloudworksLineDraft.Machine(node.nodeId(),
                    CloudworksRegistries.identityKey(node.machine()).displayStack(), node.x(), node.z(), node.machineCount());
            machine.active = node.configuredActive();
            machine.recipeType = node.recipeType();
            machine.oreRules.addAll(node.oreRules());
            machine.fusionInjectionRate = node.fusionInjectionRate();
            for (ResourceLocation id : node.customUpgrades().ids()) {
                // Each custom upgrade is recorded by the text form of its id along with its
                // assigned count.
                machine.assignedCustom(id.toString(), node.customUpgrades().count(id));
            }
            machine.waiting = node.waitingBlueprint();
            machine.waitingMechanism = node.waitingMechanism();
            machine.required = node.waitingCount();
            // Missing starts equal to required; capture does not check what is already on hand.
            machine.missing = machine.required;
            draft.machines.add(machine);
        }
        for (CloudworksChannelNode node : line.channels()) {
            CloudworksLineDraft.Channel channel = new CloudworksLineDraft.Channel(node.id(), node.mode(),
                    node.archetypeId(), node.x(), node.z());
            channel.active = node.configuredEnabled();
            channel.waiting = node.waitingBlueprint();
            channel.config = node.config().func_74737_b();
            // Resource amounts are turned into longs through longValue.
            node.resources().forEach((resource, amount) -> channel.resources.add(
                    new CloudworksLineDraft.Resource(resource, amount.longValue())));
            draft.channels.add(channel);
        }
        for (CloudworksAuxiliaryNodeData node : line.auxiliaries()) {
            CloudworksLineDraft.Auxiliary auxiliary = new CloudworksLineDraft.Auxiliary(node.nodeId(), node.type(), node.x(), node.z());
            auxiliary.active = node.active();
            auxiliary.range = node.range();
            auxiliary.targets.addAll(node.linkedTargets());
            // Auxiliary resources come from a snapshot of the node's input.
            node.input().snapshot().forEach((resource, amount) -> auxiliary.resources.add(
                    new CloudworksLineDraft.Resource(resource, amount.longValue())));
            draft.auxiliaries.add(auxiliary);
        }
        for (ProductionLineLink link : line.links()) {
            CloudworksLineDraft.Wire wire = new CloudworksLineDraft.Wire(link.linkId(),
                    link.sourceNode(), link.sourcePort(), link.targetNode(), link.targetPort());
            wire.enabled = link.enabled();
            wire.priority = link.priority();
            wire.ratio = link.ratio();
            // The resource filters of each link are added to the wire's own filter list.
            wire.filters.addAll(link.resourceFilters());
            draft.links.add(wire);
        }
        return draft;
    }
}
