/*
 * Works out how many machines of each type a line draft lacks. Availability is the cached holdings
 * minus machines and auxiliaries used by every other line, minus the draft's own machine counts.
 * apply spreads each type's deficit over the draft's waiting machines, and requirements lists the
 * total and missing count per type for a group of machines. Every sum uses addExact, so an
 * overflow throws ArithmeticException.
 */
package mekanism.cloudworks.common.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mekanism.cloudworks.common.data.CloudworksAuxiliaryNodeData;
import mekanism.cloudworks.common.data.CloudworksMachineCache;
import mekanism.cloudworks.common.data.MachineNodeData;
import mekanism.cloudworks.common.data.ProductionLineData;
import mekanism.cloudworks.common.network.data.CloudworksLineDraft;
import mekanism.cloudworks.common.registry.CloudworksRegistries;
import mekanism.cloudworks.common.registry.MachineKey;

import net.minecraft.item.ItemStack;

/** Computes blueprint machine shortages from cached holdings minus machines used by other lines. */
public final class CloudworksBlueprintShortages {
    private CloudworksBlueprintShortages() {
    }

    public static void apply(CloudworksLineDraft draft, CloudworksMachineCache cache,
                             List<ProductionLineData> lines) {
        // The draft's own machine counts are already subtracted from this availability.
        Map<MachineKey, Long> available = available(draft, cache, lines);
        Map<MachineKey, Long> demand = new HashMap<>();
        for (CloudworksLineDraft.Machine machine : draft.machines) {
            if (machine.waiting != null) {
                demand.merge(CloudworksRegistries.identityKey(machine.type), machine.required, Math::addExact);
            }
        }
        Map<MachineKey, Long> deficits = new HashMap<>();
        // Negative availability is clamped to 0, so a deficit never exceeds demand. Demand 5 with
        // 2 available gives a deficit of 3, and demand 5 with -4 available gives 5.
        demand.forEach((type, amount) -> deficits.put(type, Math.max(0L, amount
                - Math.max(0L, available.getOrDefault(type, 0L)))));
        // The deficit is handed out in draft order. Two waiting machines that require 2 and 4,
        // with a deficit of 3, get missing values of 2 and then 1. Machines that are not waiting
        // keep their old missing value.
        for (CloudworksLineDraft.Machine machine : draft.machines) {
            if (machine.waiting != null) {
                MachineKey type = CloudworksRegistries.identityKey(machine.type);
                long missing = deficits.getOrDefault(type, 0L);
                machine.missing = Math.min(machine.required, missing);
                deficits.put(type, missing - machine.missing);
            }
        }
    }

    public static List<CloudworksPlayerDataManager.BlueprintRequirement> requirements(CloudworksLineDraft group,
                                                                                     CloudworksLineDraft current,
                                                                                     CloudworksMachineCache cache,
                                                                                     List<ProductionLineData> lines) {
        // Availability excludes the current draft's line, while demand comes from the group. The
        // stack kept for each key is the last one seen, and demand keeps first-seen key order.
        Map<MachineKey, Long> available = available(current, cache, lines);
        Map<MachineKey, Long> demand = new LinkedHashMap<>();
        Map<MachineKey, ItemStack> stacks = new HashMap<>();
        for (CloudworksLineDraft.Machine machine : group.machines) {
            MachineKey type = CloudworksRegistries.identityKey(machine.type);
            stacks.put(type, machine.type);
            demand.merge(type, machine.count, Math::addExact);
        }
        List<CloudworksPlayerDataManager.BlueprintRequirement> result = new ArrayList<>();
        demand.forEach((type, count) -> result.add(new CloudworksPlayerDataManager.BlueprintRequirement(stacks.get(type),
                count, Math.max(0L, count - Math.max(0L, available.getOrDefault(type, 0L))))));
        return result;
    }

    public static Map<MachineKey, Long> holdings(CloudworksMachineCache cache) {
        Map<MachineKey, Long> available = new HashMap<>();
        for (CloudworksMachineCache.Entry entry : cache.entries()) {
            for (CloudworksMachineCache.Variant variant : entry.variants()) {
                ItemStack machine = entry.template();
                // An empty variant tag is set as null, so an untagged variant produces the same
                // key as a plain item. Counts of variants that share a key are summed.
                machine.func_77982_d(variant.tag().func_150296_c().isEmpty() ? null : variant.tag());
                available.merge(CloudworksRegistries.identityKey(machine), variant.count(), Math::addExact);
            }
        }
        return available;
    }

    private static Map<MachineKey, Long> available(CloudworksLineDraft draft, CloudworksMachineCache cache,
                                                  List<ProductionLineData> lines) {
        Map<MachineKey, Long> available = holdings(cache);
        for (ProductionLineData line : lines) {
            // The line being edited is skipped because its machines are subtracted below from the
            // draft instead.
            if (line.lineId().equals(draft.line)) {
                continue;
            }
            for (MachineNodeData node : line.machines()) {
                // Each machine node subtracts its machineCount and each auxiliary node subtracts
                // one. Results may go negative, and callers clamp them.
                available.merge(CloudworksRegistries.identityKey(node.machine()), -node.machineCount(), Math::addExact);
            }
            for (CloudworksAuxiliaryNodeData node : line.auxiliaries()) {
                available.merge(CloudworksRegistries.identityKey(node.type()), -1L, Math::addExact);
            }
        }
        for (CloudworksLineDraft.Machine machine : draft.machines) {
            MachineKey type = CloudworksRegistries.identityKey(machine.type);
            available.merge(type, -machine.count, Math::addExact);
        }
        return available;
    }
}
