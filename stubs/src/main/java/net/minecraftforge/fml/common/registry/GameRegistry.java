// Stand-in for Forge 1.12.2's net.minecraftforge.fml.common.registry.GameRegistry (outside code, served by no registry): only what the mod calls.
package net.minecraftforge.fml.common.registry;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistry;
import net.minecraftforge.registries.IForgeRegistry;
import net.minecraftforge.registries.IForgeRegistryEntry;

public final class GameRegistry {
    private static final Map<ResourceLocation, Class<? extends TileEntity>> TILE_ENTITIES = new LinkedHashMap<>();

    private GameRegistry() {
    }

    /** Keeps the id → class mapping tiles are saved and loaded under. */
    public static synchronized void registerTileEntity(Class<? extends TileEntity> tileEntityClass, ResourceLocation key) {
        Class<? extends TileEntity> old = TILE_ENTITIES.get(key);
        if (old != null && old != tileEntityClass) {
            throw new IllegalArgumentException("Tile entity id " + key + " is already registered to " + old.getName());
        }
        TILE_ENTITIES.put(key, tileEntityClass);
    }

    public static void registerTileEntity(Class<? extends TileEntity> tileEntityClass, String key) {
        registerTileEntity(tileEntityClass, new ResourceLocation(key));
    }

    /** Host hook: the tile class registered under the id, or null. */
    @Nullable
    public static synchronized Class<? extends TileEntity> getTileEntityClass(ResourceLocation key) {
        return TILE_ENTITIES.get(key);
    }

    /** Host hook: the id a tile class was registered under, or null. */
    @Nullable
    public static synchronized ResourceLocation getTileEntityKey(Class<? extends TileEntity> tileEntityClass) {
        for (Map.Entry<ResourceLocation, Class<? extends TileEntity>> entry : TILE_ENTITIES.entrySet()) {
            if (entry.getValue() == tileEntityClass) {
                return entry.getKey();
            }
        }
        return null;
    }

    public static synchronized Map<ResourceLocation, Class<? extends TileEntity>> getTileEntities() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(TILE_ENTITIES));
    }

    public static <K extends IForgeRegistryEntry<K>> IForgeRegistry<K> findRegistry(Class<K> registryType) {
        return ForgeRegistry.of(registryType);
    }

    /** Forge fills the public static final fields of such classes from the registries; the stand-in host leaves them as the class set them. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.TYPE, ElementType.FIELD})
    public @interface ObjectHolder {
        String value();
    }
}
