/*
 * Checks whether resource amounts fit into a machine node's slots of one role, compared per codec
 * id. Capacity for a codec is the sum over matching slots of slot capacity times machine count,
 * with saturating arithmetic; the requested amounts are summed per codec and each total must not
 * exceed that capacity. canOutput adds the node's current outputs to the proposed additions before
 * checking, and any overflow while summing makes the check fail instead of throwing.
 */
package mekanism.cloudworks.common.service;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mekanism.api.qio.resource.QIOResourceDescriptor;
import mekanism.cloudworks.common.data.CloudworksResourceStack;
import mekanism.cloudworks.common.data.MachineNodeData;
import mekanism.cloudworks.api.machine.MachineSlotLayout;

import net.minecraft.util.ResourceLocation;

public final class CloudworksResourceCapacity {
    private CloudworksResourceCapacity() {
    }

    public static boolean canInput(MachineNodeData node, Map<QIOResourceDescriptor, Long> amounts) {
        return fits(node, amounts, MachineSlotLayout.PortRole.INPUT);
    }

    public static boolean canOutput(MachineNodeData node, List<CloudworksResourceStack> additions) {
        Map<QIOResourceDescriptor, Long> amounts = new LinkedHashMap<>();
        try {
            for (CloudworksResourceStack stack : node.outputs()) amounts.merge(stack.descriptor(), stack.amount(), Math::addExact);
            for (CloudworksResourceStack stack : additions) amounts.merge(stack.descriptor(), stack.amount(), Math::addExact);
            return fits(node, amounts, MachineSlotLayout.PortRole.OUTPUT);
        } catch (ArithmeticException overflow) {
            return false;
        }
    }

    private static boolean fits(MachineNodeData node, Map<QIOResourceDescriptor, Long> amounts, MachineSlotLayout.PortRole role) {
        MachineSlotLayout layout = node.capabilities().slots();
        // A node without a slot layout has no limit and accepts anything.
        if (layout == null) return true;
        Map<ResourceLocation, Long> capacities = new HashMap<>();
        Map<ResourceLocation, Long> totals = new HashMap<>();
        try {
            for (MachineSlotLayout.Slot slot : layout.slots()) {
                // Example: two input slots for the same codec with capacity 1000 each and a
                // machine count of 4 give a capacity of 8000.
                if (slot.role() == role) capacities.merge(slot.codecId(), CloudworksQuantities.multiplyLimit(slot.capacity(), node.machineCount()), CloudworksQuantities::addLimit);
            }
            for (Map.Entry<QIOResourceDescriptor, Long> entry : amounts.entrySet()) {
                // Any negative amount rejects the whole request.
                if (entry.getValue() < 0) return false;
                totals.merge(entry.getKey().getCodecId(), entry.getValue(), Math::addExact);
            }
            for (Map.Entry<ResourceLocation, Long> entry : totals.entrySet()) {
                // A codec with no slot of this role has capacity 0, so only a total of 0 fits it.
                if (entry.getValue() > capacities.getOrDefault(entry.getKey(), 0L)) return false;
            }
            return true;
        } catch (ArithmeticException overflow) {
            return false;
        }
    }
}
