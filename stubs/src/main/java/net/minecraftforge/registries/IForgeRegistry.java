// Stand-in for Forge 1.12.2's net.minecraftforge.registries.IForgeRegistry (outside code, served by no registry): only what the mod calls.
package net.minecraftforge.registries;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.util.ResourceLocation;

/**
 * Forge's interface declares more methods than these, such as getDefaultKey.
 */
public interface IForgeRegistry<V extends IForgeRegistryEntry<V>> extends Iterable<V> {
    Class<V> getRegistrySuperType();

    void register(V value);

    @SuppressWarnings("unchecked")
    void registerAll(V... values);

    boolean containsKey(ResourceLocation key);

    boolean containsValue(V value);

    @Nullable
    V getValue(ResourceLocation key);

    @Nullable
    ResourceLocation getKey(V value);

    Set<ResourceLocation> getKeys();

    List<V> getValues();

    Collection<V> getValuesCollection();

    Set<Map.Entry<ResourceLocation, V>> getEntries();
}
