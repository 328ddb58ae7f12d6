// Stand-in for Forge 1.12.2's net.minecraftforge.registries.ForgeRegistry (outside code, served by no registry): only what the mod calls.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.util.ResourceLocation;

/**
 * A registry keyed by registry name, in registration order. One per entry type ({@link #of}).
 * {@link #addListener} lets the game stand-ins mirror entries into their own lookups.
 */
public class ForgeRegistry<V extends IForgeRegistryEntry<V>> implements IForgeRegistry<V> {
    private static final Map<Class<?>, ForgeRegistry<?>> REGISTRIES = new LinkedHashMap<>();

    private final Class<V> superType;
    private final Map<ResourceLocation, V> entries = new LinkedHashMap<>();
    private final Map<V, ResourceLocation> keys = new LinkedHashMap<>();
    private final List<Consumer<V>> listeners = new ArrayList<>();

    private ForgeRegistry(Class<V> superType) {
        this.superType = superType;
    }

    /** The registry for the entry type, made on first use. */
    @SuppressWarnings("unchecked")
    public static synchronized <V extends IForgeRegistryEntry<V>> ForgeRegistry<V> of(Class<V> type) {
        // Any type gets an empty registry on its first request; Forge builds its registries
        // through its registry manager, and a type nobody created gets none.
        return (ForgeRegistry<V>) REGISTRIES.computeIfAbsent(type, t -> new ForgeRegistry<>(type));
    }

    /** Every registry made so far, in creation order. */
    public static synchronized Collection<ForgeRegistry<?>> all() {
        return new ArrayList<>(REGISTRIES.values());
    }

    /** Called with each entry registered from now on (and replayed for those already in). */
    public synchronized void addListener(Consumer<V> listener) {
        listeners.add(listener);
        for (V value : entries.values()) {
            listener.accept(value);
        }
    }

    @Override
    public Class<V> getRegistrySuperType() {
        return superType;
    }

    @Override
    public synchronized void register(V value) {
        if (value == null) {
            throw new NullPointerException("Can't add null-object to the registry");
        }
        ResourceLocation key = value.getRegistryName();
        if (key == null) {
            throw new NullPointerException("Can't use a null-name for the registry, object " + value);
        }
        V old = entries.get(key);
        if (old == value) {
            return;
        }
        if (old != null) {
            throw new IllegalArgumentException("The name " + key + " has been registered twice, for " + old + " and " + value);
        }
        if (keys.containsKey(value)) {
            throw new IllegalArgumentException("The object " + value + " has been registered twice, using the names "
                  + keys.get(value) + " and " + key);
        }
        entries.put(key, value);
        keys.put(value, key);
        for (Consumer<V> listener : listeners) {
            listener.accept(value);
        }
    }

    @Override
    @SafeVarargs
    public final void registerAll(V... values) {
        for (V value : values) {
            register(value);
        }
    }

    @Override
    public synchronized boolean containsKey(ResourceLocation key) {
        return entries.containsKey(key);
    }

    @Override
    public synchronized boolean containsValue(V value) {
        return keys.containsKey(value);
    }

    @Override
    @Nullable
    public synchronized V getValue(ResourceLocation key) {
        // An unknown key gives null here; Forge's registry gives its default value instead, such
        // as air for blocks, when one is set.
        return entries.get(key);
    }

    @Override
    @Nullable
    public synchronized ResourceLocation getKey(V value) {
        return keys.get(value);
    }

    @Override
    public synchronized Set<ResourceLocation> getKeys() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(entries.keySet()));
    }

    @Override
    public synchronized List<V> getValues() {
        return Collections.unmodifiableList(new ArrayList<>(entries.values()));
    }

    @Override
    public Collection<V> getValuesCollection() {
        return getValues();
    }

    @Override
    public synchronized Set<Map.Entry<ResourceLocation, V>> getEntries() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(new LinkedHashMap<>(entries).entrySet()));
    }

    @Override
    public Iterator<V> iterator() {
        return getValues().iterator();
    }
}
