// Stand-in for Forge 1.12.2's net.minecraftforge.client.model.ModelLoader (outside code, served by no registry): only what the mod calls.
package net.minecraftforge.client.model;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.ItemMeshDefinition;
import net.minecraft.client.renderer.block.model.ModelResourceLocation;
import net.minecraft.item.Item;

/** Remembers the model bindings the mod gives; nothing is rendered. */
public final class ModelLoader {
    private static final Map<Item, Map<Integer, ModelResourceLocation>> CUSTOM_MODELS = new LinkedHashMap<>();
    private static final Map<Item, ItemMeshDefinition> MESH_DEFINITIONS = new LinkedHashMap<>();

    private ModelLoader() {
    }

    public static synchronized void setCustomModelResourceLocation(Item item, int metadata, ModelResourceLocation model) {
        CUSTOM_MODELS.computeIfAbsent(item, i -> new LinkedHashMap<>()).put(metadata, model);
    }

    public static synchronized void setCustomMeshDefinition(Item item, ItemMeshDefinition meshDefinition) {
        MESH_DEFINITIONS.put(item, meshDefinition);
    }

    /** The model bound to the item and metadata, or null. */
    public static synchronized ModelResourceLocation getCustomModel(Item item, int metadata) {
        Map<Integer, ModelResourceLocation> byMeta = CUSTOM_MODELS.get(item);
        return byMeta == null ? null : byMeta.get(metadata);
    }

    /** The mesh definition bound to the item, or null. */
    public static synchronized ItemMeshDefinition getMeshDefinition(Item item) {
        return MESH_DEFINITIONS.get(item);
    }

    public static synchronized Map<Item, Map<Integer, ModelResourceLocation>> getCustomModels() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(CUSTOM_MODELS));
    }
}
