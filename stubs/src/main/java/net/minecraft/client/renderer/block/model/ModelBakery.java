// Stand-in for Minecraft 1.12.2's net.minecraft.client.renderer.block.model.ModelBakery (outside code, served by no
// registry): only what the mod calls. Remembers, per item, the model variants registered for baking.
package net.minecraft.client.renderer.block.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.item.Item;
import net.minecraft.util.ResourceLocation;

public class ModelBakery {

    private static final Map<Item, Set<ResourceLocation>> ITEM_VARIANTS = new IdentityHashMap<>();

    /** registerItemVariants */
    public static synchronized void registerItemVariants(Item item, ResourceLocation... names) {
        Set<ResourceLocation> variants = ITEM_VARIANTS.computeIfAbsent(item, k -> new LinkedHashSet<>());
        Collections.addAll(variants, names);
    }

    /** Stand-in only: the variants registered for an item, in registration order. */
    public static synchronized List<ResourceLocation> getItemVariants(Item item) {
        Set<ResourceLocation> variants = ITEM_VARIANTS.get(item);
        return variants == null ? Collections.emptyList() : new ArrayList<>(variants);
    }
}
