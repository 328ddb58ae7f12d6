/*
 * Defines the built-in structure axes as one immutable list and exposes each entry as a named
 * constant. Every entry pairs a structure fallback with a non-empty vanilla structure name, so
 * each build() passes the structure checks; a failing entry would throw during class
 * initialization. Four entries share "Temple" and carry biome sets, while the rest have no biome
 * constraint. Spawn loads appear on three axes: witch_hut has one witch entry, ocean_monument has
 * guardians in groups of 2 to 4, and nether_fortress has five weighted entries, such as blaze at
 * weight 10 in groups of 2 to 3. Stronghold is the only axis with three chest tables.
 */
package mekanism.cloudworks.api.environment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.minecraft.init.Biomes;
import net.minecraft.util.ResourceLocation;

/** Built-in structure axes, each tied to a vanilla structure. */
public final class StructureAxes {

    /** Canonical built-in vanilla structures. */
    public static final List<EnvironmentAxis> ALL = Collections.unmodifiableList(Arrays.asList(
            EnvironmentAxis.Builder.axis("village")
                    .fallback(EnvironmentFallback.structure()).structureName("Village")
                    .chestTables("minecraft:chests/village_blacksmith")
                    .build(),
            // The "Temple" structure entries are told apart by their biome constraints.
            EnvironmentAxis.Builder.axis("desert_temple")
                    .fallback(EnvironmentFallback.structure()).structureName("Temple")
                    .structureBiomes(Biomes.field_76769_d, Biomes.field_76786_s)
                    .chestTables("minecraft:chests/desert_pyramid")
                    .build(),
            EnvironmentAxis.Builder.axis("jungle_temple")
                    .fallback(EnvironmentFallback.structure()).structureName("Temple")
                    .structureBiomes(Biomes.field_76782_w, Biomes.field_76792_x)
                    .chestTables("minecraft:chests/jungle_temple")
                    .build(),
            EnvironmentAxis.Builder.axis("witch_hut")
                    .fallback(EnvironmentFallback.structure()).structureName("Temple")
                    .structureBiomes(Biomes.field_76780_h)
                    .spawnLoad("minecraft:witch", 1, 1, 1)
                    .build(),
            EnvironmentAxis.Builder.axis("igloo")
                    .fallback(EnvironmentFallback.structure()).structureName("Temple")
                    .structureBiomes(Biomes.field_76774_n, Biomes.field_150584_S)
                    .chestTables("minecraft:chests/igloo_chest")
                    .build(),
            EnvironmentAxis.Builder.axis("stronghold")
                    .fallback(EnvironmentFallback.structure()).structureName("Stronghold")
                    .chestTables("minecraft:chests/stronghold_corridor",
                            "minecraft:chests/stronghold_crossing",
                            "minecraft:chests/stronghold_library")
                    .build(),
            EnvironmentAxis.Builder.axis("ocean_monument")
                    .fallback(EnvironmentFallback.structure()).structureName("Monument")
                    .spawnLoad("minecraft:guardian", 1, 2, 4)
                    .build(),
            EnvironmentAxis.Builder.axis("woodland_mansion")
                    .fallback(EnvironmentFallback.structure()).structureName("Mansion")
                    .chestTables("minecraft:chests/woodland_mansion")
                    .build(),
            EnvironmentAxis.Builder.axis("end_city")
                    .fallback(EnvironmentFallback.structure()).structureName("EndCity")
                    .chestTables("minecraft:chests/end_city_treasure")
                    .build(),
            EnvironmentAxis.Builder.axis("nether_fortress")
                    .fallback(EnvironmentFallback.structure()).structureName("Fortress")
                    .chestTables("minecraft:chests/nether_bridge")
                    .spawnLoad("minecraft:blaze", 10, 2, 3)
                    .spawnLoad("minecraft:zombie_pigman", 5, 4, 4)
                    .spawnLoad("minecraft:wither_skeleton", 8, 5, 5)
                    .spawnLoad("minecraft:skeleton", 2, 5, 5)
                    .spawnLoad("minecraft:magma_cube", 3, 4, 4)
                    .build(),
            EnvironmentAxis.Builder.axis("mineshaft")
                    .fallback(EnvironmentFallback.structure()).structureName("Mineshaft")
                    .chestTables("minecraft:chests/abandoned_mineshaft")
                    .build()
    ));

    /**
     * Each constant reads ALL by position, so inserting or reordering an entry in the list above
     * silently shifts these bindings. ALL is ready because static fields initialize in textual
     * order and it is declared first.
     */
    public static final EnvironmentAxis VILLAGE = ALL.get(0);
    public static final EnvironmentAxis DESERT_TEMPLE = ALL.get(1);
    public static final EnvironmentAxis JUNGLE_TEMPLE = ALL.get(2);
    public static final EnvironmentAxis WITCH_HUT = ALL.get(3);
    public static final EnvironmentAxis IGLOO = ALL.get(4);
    public static final EnvironmentAxis STRONGHOLD = ALL.get(5);
    public static final EnvironmentAxis OCEAN_MONUMENT = ALL.get(6);
    public static final EnvironmentAxis WOODLAND_MANSION = ALL.get(7);
    public static final EnvironmentAxis END_CITY = ALL.get(8);
    public static final EnvironmentAxis NETHER_FORTRESS = ALL.get(9);
    public static final EnvironmentAxis MINESHAFT = ALL.get(10);

    private StructureAxes() {
    }

    /**
     * Searches only the structure axes, linearly, and returns the first match or null.
     */
    public static EnvironmentAxis byId(ResourceLocation id) {
        for (EnvironmentAxis axis : ALL) {
            if (axis.id().equals(id)) {
                return axis;
            }
        }
        return null;
    }
}
