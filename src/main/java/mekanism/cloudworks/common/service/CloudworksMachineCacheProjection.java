/*
 * Turns the machine cache and the production lines into GUI status data. occupation counts claimed
 * units per cache type index and variant tag in three passes: exact machine claims first, then
 * auxiliary nodes, then pooled claims spread over the capacity still free. build uses those
 * counts, adds per-line totals for each type, and returns one row per type, plus variant rows for
 * the selected type only. Sums use Math.addExact, so an overflowing count throws
 * ArithmeticException.
 */
package mekanism.cloudworks.common.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mekanism.cloudworks.api.machine.CloudworksMachineCategory;
import mekanism.cloudworks.common.data.CloudworksAuxiliaryNodeData;
import mekanism.cloudworks.common.data.CloudworksMachineCache;
import mekanism.cloudworks.common.data.MachineNodeData;
import mekanism.cloudworks.common.data.ProductionLineData;
import mekanism.cloudworks.common.network.data.CloudworksGuiData;
import mekanism.cloudworks.common.registry.CloudworksAuxiliaryNodeRegistry;
import mekanism.cloudworks.common.registry.CloudworksRegistries;

import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;

/**
 * Status projection for the server-wide machine cache: per-type and per-variant claim counts for the GUI.
 */
public final class CloudworksMachineCacheProjection {

    /**
     * Only static methods are offered, so the class is never instantiated.
     */
    private CloudworksMachineCacheProjection() {
    }

    /** Counts committed line claims by cache type index and variant tag. */
    public static Map<Integer, Map<NBTTagCompound, Long>> occupation(CloudworksMachineCache cache, List<ProductionLineData> lines) {
        // Each type index maps to its variant tags and counts, and a type appears only once
        // something touches it.
        Map<Integer, Map<NBTTagCompound, Long>> occupied = new LinkedHashMap<>();
        List<CloudworksMachineCache.Entry> entries = cache.entries();
        for (ProductionLineData line : lines) {
            for (MachineNodeData node : line.machines()) {
                // Pooled claims are skipped here so that the third pass sees every exact claim
                // before it hands out leftover capacity.
                if (node.pooledClaim()) {
                    continue;
                }
                ItemStack machine = node.machine();
                int index = cache.typeIndex(machine);
                // A negative index means the item is not in the cache, so the node counts toward
                // nothing.
                if (index < 0) {
                    continue;
                }
                CloudworksMachineCache.Variant variant =
                    CloudworksMachineCache.findVariant(entries.get(index), machine);
                // If no variant matches the stack, the claim is dropped rather than counted
                // against the type.
                if (variant != null) {
                    occupied.computeIfAbsent(index, ignored -> new LinkedHashMap<>())
                        .merge(variant.tag(), node.machineCount(), Math::addExact);
                }
            }
        }
        for (ProductionLineData line : lines) {
            // Each auxiliary node claims exactly one unit of its type.
            for (CloudworksAuxiliaryNodeData node : line.auxiliaries()) {
                int index = cache.typeIndex(node.type());
                if (index < 0) {
                    continue;
                }
                CloudworksMachineCache.Entry entry = entries.get(index);
                CloudworksMachineCache.Variant variant = CloudworksMachineCache.findVariant(entry, node.type());
                if (variant != null) {
                    occupied.computeIfAbsent(index, ignored -> new LinkedHashMap<>())
                        .merge(variant.tag(), 1L, Math::addExact);
                }
            }
        }
        // Pooled claims do not record which variants they use. Apply them in variant order after the
        // exact claims, taking only what is still free in each matching variant.
        for (ProductionLineData line : lines) {
            for (MachineNodeData node : line.machines()) {
                if (!node.pooledClaim()) {
                    continue;
                }
                int index = cache.typeIndex(node.machine());
                if (index < 0) {
                    continue;
                }
                // The type map is created even when the pooled claim ends up taking nothing.
                Map<NBTTagCompound, Long> byTag = occupied.computeIfAbsent(index, ignored -> new LinkedHashMap<>());
                long remaining = node.machineCount();
                for (CloudworksMachineCache.Variant variant : entries.get(index).variants()) {
                    NBTTagCompound tag = variant.tag();
                    ItemStack identity = entries.get(index).template();
                    // This rebuilds the variant's identity from the template. An empty tag becomes
                    // null, so an untagged variant compares like a plain stack.
                    identity.func_77982_d(tag.func_150296_c().isEmpty() ? null : tag);
                    // Only variants whose identity key equals the pooled node's machine can absorb
                    // its claim.
                    if (!CloudworksRegistries.identityKey(identity).equals(CloudworksRegistries.identityKey(node.machine()))) {
                        continue;
                    }
                    long used = byTag.getOrDefault(tag, 0L);
                    // Take the smaller of what is still needed and what is free. For example, with
                    // count 5, used 3 and remaining 4, take is 2 and the other 2 move on to the
                    // next matching variant. Demand left after the last variant is not recorded.
                    long take = Math.min(remaining, Math.max(0L, variant.count() - used));
                    if (take > 0L) {
                        byTag.put(tag, Math.addExact(used, take));
                    }
                    remaining -= take;
                    if (remaining == 0L) {
                        break;
                    }
                }
            }
        }
        return occupied;
    }

    public static CloudworksGuiData.MachineCache build(CloudworksMachineCache cache, List<ProductionLineData> lines, int selectedType) {
        // -1 means no type is selected, and anything lower returns the empty projection.
        if (selectedType < -1) {
            return CloudworksGuiData.MachineCache.EMPTY;
        }
        List<CloudworksMachineCache.Entry> entries = cache.entries();
        Map<Integer, Map<NBTTagCompound, Long>> occupied = occupation(cache, lines);
        List<List<CloudworksGuiData.Claim>> claims = new ArrayList<>(entries.size());
        for (int type = 0; type < entries.size(); type++) {
            claims.add(new ArrayList<>());
        }

        for (ProductionLineData line : lines) {
            // Unlike occupation, these per-line totals count every node whose type resolves,
            // pooled or exact, with no variant lookup.
            long[] totals = new long[entries.size()];
            for (MachineNodeData node : line.machines()) {
                int type = cache.typeIndex(node.machine());
                if (type >= 0) {
                    totals[type] = Math.addExact(totals[type], node.machineCount());
                }
            }
            for (CloudworksAuxiliaryNodeData node : line.auxiliaries()) {
                int type = cache.typeIndex(node.type());
                if (type >= 0) {
                    totals[type] = Math.addExact(totals[type], 1L);
                }
            }
            for (int type = 0; type < entries.size(); type++) {
                // Lines with no units of a type are not listed among that type's claims.
                if (totals[type] > 0L) {
                    claims.get(type).add(new CloudworksGuiData.Claim(line.lineId(), line.name(), totals[type]));
                }
            }
        }

        List<CloudworksGuiData.Machine> types = new ArrayList<>(entries.size());
        List<CloudworksGuiData.Machine> variants = new ArrayList<>();
        for (int type = 0; type < entries.size(); type++) {
            CloudworksMachineCache.Entry entry = entries.get(type);
            // Items known to the auxiliary registry are shown as SUPPORT, and all others take the
            // category from CloudworksRegistries.
            CloudworksMachineCategory category = CloudworksAuxiliaryNodeRegistry.byItem(entry.template()) != null
                ? CloudworksMachineCategory.SUPPORT : CloudworksRegistries.category(entry.template());
            Map<NBTTagCompound, Long> byTag = occupied.getOrDefault(type, Collections.emptyMap());
            long claimed = 0L;
            // The type's claimed total is the sum of its per-variant occupation counts.
            for (long count : byTag.values()) {
                claimed = Math.addExact(claimed, count);
            }
            // Free capacity is clamped at zero, so over-claiming shows as zero free rather than a
            // negative number.
            types.add(new CloudworksGuiData.Machine(entry.template(), entry.count(), claimed,
                Math.max(0L, entry.count() - claimed), claims.get(type), category.id()));

            // Only the selected type produces variant rows. With -1, no index matches and the
            // variant list stays empty.
            if (type == selectedType) {
                for (CloudworksMachineCache.Variant variant : entry.variants()) {
                    NBTTagCompound tag = variant.tag();
                    ItemStack machine = entry.template();
                    machine.func_77982_d(tag.func_150296_c().isEmpty() ? null : tag);
                    // A variant with no recorded occupation counts as zero used.
                    long used = byTag.getOrDefault(tag, 0L);
                    variants.add(new CloudworksGuiData.Machine(machine, variant.count(), used,
                        Math.max(0L, variant.count() - used), Collections.emptyList(), category.id()));
                }
            }
        }
        return new CloudworksGuiData.MachineCache(selectedType, types, variants);
    }

}
