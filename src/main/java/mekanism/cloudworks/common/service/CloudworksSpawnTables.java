/*
 * Builds one weighted spawn table per environment axis and uses it to pick entities and roll loot.
 * The tables are kept as a snapshot in an AtomicReference, filled by freeze or lazily on the first
 * lookup. Axes registered after that snapshot are not seen until freeze runs again. A biome axis
 * with a fallback biome takes that biome's monster spawn list, and every other axis uses its own
 * spawn loads. Entity loot rolls the picked entity's table and then adds injected entity and axis
 * drops. Chest loot rolls each of the axis's chest tables and adds axis drops to each one.
 */
package mekanism.cloudworks.common.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

import mekanism.cloudworks.api.environment.EnvironmentAxis;
import mekanism.cloudworks.api.environment.EnvironmentAxis.SpawnLoad;
import mekanism.cloudworks.api.environment.EnvironmentAxisRegistry;
import mekanism.cloudworks.common.service.CloudworksLootTables.LootDrop;

import net.minecraft.entity.EntityList;
import net.minecraft.entity.EnumCreatureType;
import net.minecraft.util.ResourceLocation;
import net.minecraft.world.biome.Biome;

public final class CloudworksSpawnTables {
    public static final class FrozenSpawnTable {
        private final ResourceLocation axisId;
        private final List<SpawnLoad> entries;
        /**
         * The total is summed once as a long at construction.
         */
        private final long totalWeight;

        private FrozenSpawnTable(ResourceLocation axisId, List<SpawnLoad> entries) {
            this.axisId = axisId;
            // The list is copied so later changes to the caller's list do not alter the frozen
            // table.
            this.entries = Collections.unmodifiableList(new ArrayList<>(entries));
            long total = 0;
            for (SpawnLoad load : this.entries) total += load.weight();
            totalWeight = total;
        }

        public ResourceLocation axisId() {
            return axisId;
        }

        public List<SpawnLoad> entries() {
            return entries;
        }

        public long totalWeight() {
            return totalWeight;
        }

        public String pick(Random random) {
            // This returns null for an empty table or a non-positive total weight.
            if (totalWeight <= 0 || entries.isEmpty()) return null;
            // Example with weights 3 and 1 (total 4): nextDouble 0.6 gives cursor 2, and 2 - 3 < 0
            // picks the first entry. A value of 0.8 gives cursor 3, which becomes 0 and then -1,
            // picking the second entry.
            long cursor = (long) (random.nextDouble() * totalWeight);
            for (SpawnLoad load : entries) {
                cursor -= load.weight();
                if (cursor < 0) return load.entity();
            }
            // This fallback is used only when the loop ends with the cursor still non-negative.
            return entries.get(entries.size() - 1).entity();
        }
    }

    /**
     * The reference is null until the first freeze, and resetForTests sets it back to null.
     */
    private static final AtomicReference<Map<ResourceLocation, FrozenSpawnTable>> FROZEN = new AtomicReference<>();

    private CloudworksSpawnTables() {
    }

    public static synchronized void freeze() {
        // LinkedHashMap keeps the registry's order. If two axes share an id, the later one
        // replaces the earlier one.
        Map<ResourceLocation, FrozenSpawnTable> tables = new LinkedHashMap<>();
        for (EnvironmentAxis axis : EnvironmentAxisRegistry.all()) {
            tables.put(axis.id(), freezeAxis(axis));
        }
        // The map is published whole in one set, so readers see either the old snapshot or the
        // complete new one.
        FROZEN.set(Collections.unmodifiableMap(tables));
    }

    private static FrozenSpawnTable freezeAxis(EnvironmentAxis axis) {
        List<SpawnLoad> entries = new ArrayList<>();
        if (axis.kind() == EnvironmentAxis.Kind.BIOME && axis.fallback() != null && axis.fallback().biome() != null) {
            for (Biome.SpawnListEntry entry : axis.fallback().biome().func_76747_a(EnumCreatureType.MONSTER)) {
                ResourceLocation key = EntityList.func_191306_a(entry.field_76300_b);
                String name = fullEntityName(key == null ? null : key.toString());
                // Spawn entries without a registry key are skipped.
                if (name == null) continue;
                entries.add(new SpawnLoad(name, entry.field_76292_a, entry.field_76301_c, entry.field_76299_d));
            }
        } else {
            entries.addAll(axis.spawnLoads());
        }
        return new FrozenSpawnTable(axis.id(), entries);
    }

    private static String fullEntityName(String name) {
        if (name == null || name.isEmpty()) return null;
        // Names without a namespace get the vanilla one; namespaced names are kept as they are.
        return name.indexOf(':') >= 0 ? name : "minecraft:" + name;
    }

    public static FrozenSpawnTable tableFor(ResourceLocation axisId) {
        Map<ResourceLocation, FrozenSpawnTable> tables = FROZEN.get();
        // The first lookup freezes lazily. Concurrent first lookups may each call freeze, which is
        // synchronized, so they run one after another.
        if (tables == null) {
            freeze();
            tables = FROZEN.get();
        }
        // This is null for an unknown axis id.
        return tables.get(axisId);
    }

    public static String pickEntity(ResourceLocation axisId, Random random) {
        FrozenSpawnTable table = tableFor(axisId);
        return table == null ? null : table.pick(random);
    }

    public static List<LootDrop> rollEntityLoot(ResourceLocation axisId, Random random) {
        String entity = pickEntity(axisId, random);
        if (entity == null) return Collections.emptyList();
        // The roll is copied into a new list before the injections append to it.
        List<LootDrop> drops = new ArrayList<>(CloudworksLootTables.entityTable(entity).roll(random));
        // Entity injections are appended before axis injections.
        CloudworksLootInjections.appendEntityDrops(new ResourceLocation(entity), drops, random);
        CloudworksLootInjections.appendAxisDrops(axisId, drops, random);
        return drops;
    }

    public static List<LootDrop> rollChestLoot(ResourceLocation axisId, Random random) {
        EnvironmentAxis axis = EnvironmentAxisRegistry.byId(axisId);
        if (axis == null || axis.chestTables().isEmpty()) return Collections.emptyList();
        List<LootDrop> drops = new ArrayList<>();
        // Axis injections are appended once per chest table, so an axis with two chest tables adds
        // its axis drops twice.
        for (int i = 0; i < axis.chestTables().size(); i++) {
            List<LootDrop> tableDrops = CloudworksLootTables.table(axis.chestTables().get(i)).roll(random);
            CloudworksLootInjections.appendAxisDrops(axisId, tableDrops, random);
            drops.addAll(tableDrops);
        }
        return drops;
    }

    public static synchronized void resetForTests() {
        // Clearing the snapshot makes the next lookup rebuild it from the registry.
        FROZEN.set(null);
    }
}
