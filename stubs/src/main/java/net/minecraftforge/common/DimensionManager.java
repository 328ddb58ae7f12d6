// Stand-in for Forge 1.12.2's net.minecraftforge.common.DimensionManager (outside code, served by no registry): only what the mod calls.
package net.minecraftforge.common;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.DimensionType;

/** Dimension ids and their types: the vanilla three (0, -1, 1) plus what the host registers. */
public final class DimensionManager {
    private static final Map<Integer, DimensionType> DIMENSIONS = new LinkedHashMap<>();

    static {
        for (DimensionType type : DimensionType.values()) {
            switch (type.name()) {
                case "OVERWORLD" -> DIMENSIONS.put(0, type);
                case "NETHER" -> DIMENSIONS.put(-1, type);
                case "THE_END" -> DIMENSIONS.put(1, type);
                default -> {
                }
            }
        }
    }

    private DimensionManager() {
    }

    /**
     * Forge first looks the type up by its id and throws on an invalid one; this stub skips that
     * check and stores any type given, null included.
     */
    public static synchronized void registerDimension(int id, DimensionType type) {
        if (DIMENSIONS.containsKey(id)) {
            throw new IllegalArgumentException("Failed to register dimension for id " + id + ", One is already registered");
        }
        DIMENSIONS.put(id, type);
    }

    public static synchronized void unregisterDimension(int id) {
        if (DIMENSIONS.remove(id) == null) {
            throw new IllegalArgumentException("Failed to unregister dimension for id " + id + "; No provider registered");
        }
    }

    public static synchronized boolean isDimensionRegistered(int dim) {
        return DIMENSIONS.containsKey(dim);
    }

    public static synchronized DimensionType getProviderType(int dim) {
        DimensionType type = DIMENSIONS.get(dim);
        if (type == null) {
            throw new IllegalArgumentException("Could not get provider type for dimension " + dim + ", does not exist");
        }
        return type;
    }

    public static synchronized Integer[] getStaticDimensionIDs() {
        return DIMENSIONS.keySet().toArray(new Integer[0]);
    }
}
