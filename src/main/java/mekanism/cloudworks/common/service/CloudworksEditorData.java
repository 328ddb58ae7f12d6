/*
 * Serializes a production line into one NBT compound for the editor: line-level settings, one node
 * entry per machine and one entry per link. Each node carries its position, state, progress,
 * capped input and output summaries, and a port list taken from the registry's slot layout. Link
 * entries reuse the link's own serialized form, but filter descriptors are swapped for display
 * names. `resourceName` is shared by the node summaries and the link filters, and it is public for
 * other callers.
 */
package mekanism.cloudworks.common.service;

import java.util.List;

import mekanism.api.gas.GasStack;
import mekanism.api.qio.resource.QIOResourceCodecs;
import mekanism.api.qio.resource.QIOResourceDescriptor;
import mekanism.cloudworks.common.data.CloudworksResourceStack;
import mekanism.cloudworks.common.data.MachineNodeData;
import mekanism.cloudworks.common.data.ProductionLineData;
import mekanism.cloudworks.common.data.ProductionLineLink;
import mekanism.cloudworks.api.CloudworksInfuseResourceCodec;
import mekanism.cloudworks.common.registry.CloudworksRegistries;
import mekanism.cloudworks.api.machine.MachineSlotLayout;
import mekanism.common.InfuseStorage;

import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.nbt.NBTTagString;
import net.minecraftforge.fluids.FluidStack;

/** Builds NBT graph data describing a production line for the editor. */
public final class CloudworksEditorData {
    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private CloudworksEditorData() {
    }

    /**
     * Builds the whole graph in one pass, writing machines into "nodes" and links into "links" in
     * the order the line returns them.
     */
    public static NBTTagCompound graph(ProductionLineData line) {
        NBTTagCompound result = new NBTTagCompound();
        // A null line yields an empty compound with no keys, so readers must handle missing fields
        // rather than expect an exception.
        if (line == null) {
            return result;
        }
        result.func_74778_a("id", line.lineId().toString());
        result.func_74757_a("enabled", line.enabled());
        result.func_74757_a("explicitRouting", line.explicitRouting());
        result.func_74780_a("energy", line.energy());
        result.func_74780_a("maxEnergy", line.maxEnergy());
        result.func_74768_a("speed", line.speedUpgrades());
        result.func_74768_a("energyUpgrades", line.energyUpgrades());

        NBTTagList nodes = new NBTTagList();
        NBTTagList links = new NBTTagList();
        for (MachineNodeData node : line.machines()) {
            NBTTagCompound tag = new NBTTagCompound();
            tag.func_74778_a("id", node.nodeId().toString());
            tag.func_74778_a("kind", "machine");
            tag.func_74778_a("name", node.machine().func_82833_r());
            // The icon is the display stack of the machine's registry identity key, written as a
            // nested compound.
            ItemStack icon = CloudworksRegistries.identityKey(node.machine()).displayStack();
            tag.func_74782_a("icon", icon.func_77955_b(new NBTTagCompound()));
            tag.func_74768_a("x", node.x());
            tag.func_74768_a("z", node.z());
            tag.func_74757_a("active", node.active());
            tag.func_74778_a("state", node.state());
            // The count is stored as an int, so larger machine counts saturate; for example
            // 5,000,000,000 is written as 2147483647.
            tag.func_74768_a("count", (int) Math.min(Integer.MAX_VALUE, node.machineCount()));
            tag.func_74768_a("progress", node.progress());
            tag.func_74768_a("duration", node.totalTicks());
            tag.func_74782_a("input", summary(node.inputs()));
            tag.func_74782_a("output", summary(node.outputs()));
            NBTTagList ports = new NBTTagList();
            MachineSlotLayout layout = CloudworksRegistries.slots(node.machine());
            // A machine with no registered slot layout still gets a "ports" entry, just an empty
            // list.
            if (layout != null) {
                for (MachineSlotLayout.Slot slot : layout.slots()) {
                    // Only slots with the OUTPUT role are flagged as outputs; every other role is
                    // written with output false.
                    ports.func_74742_a(port(slot.id(), slot.codecId().toString(), slot.role() == MachineSlotLayout.PortRole.OUTPUT));
                }
            }
            tag.func_74782_a("ports", ports);
            nodes.func_74742_a(tag);
        }
        for (ProductionLineLink link : line.links()) {
            NBTTagCompound tag = link.write();
            // The raw filter data from the link's own serialization is dropped and replaced by
            // "filterNames", which keeps the filter order but holds display text only.
            tag.func_82580_o("resourceFilters");
            NBTTagList names = new NBTTagList();
            for (QIOResourceDescriptor filter : link.resourceFilters()) {
                names.func_74742_a(new NBTTagString(resourceName(filter)));
            }
            tag.func_74782_a("filterNames", names);
            links.func_74742_a(tag);
        }
        result.func_74782_a("nodes", nodes);
        result.func_74782_a("links", links);
        return result;
    }

    /**
     * Converts a resource list into name and amount entries, keeping at most the first 12
     * resources in list order.
     */
    private static NBTTagList summary(List<CloudworksResourceStack> resources) {
        NBTTagList tags = new NBTTagList();
        for (CloudworksResourceStack resource : resources) {
            if (tags.func_74745_c() == 12) {
                break;
            }
            NBTTagCompound tag = new NBTTagCompound();
            tag.func_74778_a("name", resourceName(resource.descriptor()));
            tag.func_74772_a("amount", resource.amount());
            tags.func_74742_a(tag);
        }
        return tags;
    }

    /**
     * Tries the codecs in a fixed order (infuse, item, gas, fluid) and returns the first name that
     * resolves, so a descriptor readable by several codecs is named by the earliest one. An infuse
     * needs a non-null type and an item must be non-empty to count. If no codec resolves, the
     * codec id string is returned as the name.
     */
    public static String resourceName(QIOResourceDescriptor resource) {
        InfuseStorage infuse = resource.resolve(CloudworksInfuseResourceCodec.INSTANCE);
        if (infuse != null && infuse.getType() != null) {
            return infuse.getType().getLocalizedName();
        }
        ItemStack item = resource.resolve(QIOResourceCodecs.ITEM_STACK);
        if (item != null && !item.func_190926_b()) {
            return item.func_82833_r();
        }
        GasStack gas = resource.resolve(QIOResourceCodecs.GAS_STACK);
        if (gas != null) {
            return gas.getGas().getLocalizedName();
        }
        FluidStack fluid = resource.resolve(QIOResourceCodecs.FLUID_STACK);
        return fluid != null ? fluid.getLocalizedName() : resource.getCodecId().toString();
    }

    /**
     * Builds one port entry whose codec is passed as a string, already converted by the caller.
     */
    private static NBTTagCompound port(String id, String codec, boolean output) {
        NBTTagCompound tag = new NBTTagCompound();
        tag.func_74778_a("id", id);
        tag.func_74778_a("codec", codec);
        tag.func_74757_a("output", output);
        return tag;
    }
}
