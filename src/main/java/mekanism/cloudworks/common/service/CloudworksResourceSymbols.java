/*
 * Interns resolved QIO resource descriptors as dense int ids, in the order they are first seen,
 * and keeps per-id codec and family strings in parallel lists. Ids are only ever appended, so the
 * incremental ingredient-matching cache can scan just the new tail. It also caches frozen recipe
 * views by string key, stamped with the registry and recipe versions. All state is guarded by this
 * object's monitor.
 */
package mekanism.cloudworks.common.service;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;

import mekanism.api.qio.resource.QIOResourceDescriptor;
import mekanism.cloudworks.api.machine.CloudworksMachineAdapter;
import mekanism.cloudworks.common.recipe.CloudworksFrozenRecipeView;
import mekanism.cloudworks.common.recipe.SpecialMachineAdapter;
import mekanism.cloudworks.common.registry.CloudworksRegistries;
import mekanism.common.recipe.RecipeHandler;

public final class CloudworksResourceSymbols {

    private final Map<String, Integer> ids = new HashMap<>();
    private final List<QIOResourceDescriptor> descriptors = new ArrayList<>();
    private final List<String> codecs = new ArrayList<>();
    private final List<String> families = new ArrayList<>();
    private final Map<String, FrozenCacheEntry> freezeCache = new HashMap<>();
    /**
     * Keyed by identity of the source object, so equal-but-distinct sources get separate caches.
     */
    private final Map<Object, Map<Integer, IngredientMatches>> ingredientMatches = new IdentityHashMap<>();
    private long generation;
    private long freezeHits;
    private long freezeMisses;

    /**
     * Ids already scanned keep the verdict of whichever predicate ran first for this source and
     * ingredient, so callers must pass an unchanging predicate for each pair. Example: after 5
     * ids, a call scans 0 to 4; if 2 ids are added, the next call tests only 5 and 6.
     */
    public synchronized int[] matchingResources(Object source, int ingredient,
          Predicate<QIOResourceDescriptor> predicate) {
        IngredientMatches matches = ingredientMatches.computeIfAbsent(source, ignored -> new HashMap<>())
              .computeIfAbsent(ingredient, ignored -> new IngredientMatches());
        for (int id = matches.scanned; id < descriptors.size(); id++) {
            if (predicate.test(descriptors.get(id))) {
                matches.accepted.add(id);
            }
        }
        matches.scanned = descriptors.size();
        return matches.accepted.toIntArray();
    }

    private static final class IngredientMatches {

        int scanned;
        final IntArrayList accepted = new IntArrayList();
    }

    /**
     * Identity of a descriptor is its string form, so two descriptors with equal toString share
     * one id.
     */
    private static String key(QIOResourceDescriptor descriptor) {
        return descriptor.toString();
    }

    /**
     * Example: on an empty table the first descriptor gets id 0, and size and generation become 1.
     * Asking again returns 0 without bumping generation.
     */
    public synchronized int id(QIOResourceDescriptor descriptor) {
        Objects.requireNonNull(descriptor, "descriptor");
        if (!descriptor.isResolved()) {
            throw new IllegalArgumentException("Unresolved detached resource");
        }
        String key = key(descriptor);
        Integer existing = ids.get(key);
        if (existing != null) {
            return existing;
        }
        // The id equals the list index, which keeps descriptors, codecs and families aligned by
        // position.
        int id = descriptors.size();
        descriptors.add(descriptor);
        codecs.add(descriptor.getCodecId().toString());
        families.add(descriptor.getFamily());
        ids.put(key, id);
        generation++;
        return id;
    }

    /**
     * An id not handed out by id() fails with the list's IndexOutOfBoundsException.
     */
    public synchronized QIOResourceDescriptor descriptor(int id) {
        return descriptors.get(id);
    }

    public synchronized int size() {
        return descriptors.size();
    }

    public synchronized long generation() {
        return generation;
    }

    /**
     * Returns a snapshot copy, so later interning does not show up in the returned list.
     */
    public synchronized List<QIOResourceDescriptor> descriptors() {
        return Collections.unmodifiableList(new ArrayList<>(descriptors));
    }

    public synchronized List<String> codecs() {
        return Collections.unmodifiableList(new ArrayList<>(codecs));
    }

    public synchronized List<String> families() {
        return Collections.unmodifiableList(new ArrayList<>(families));
    }

    /**
     * Both versions are read before the view is built, so a change during the build leaves the
     * entry stamped stale and it is rebuilt next call.
     */
    public Optional<CloudworksFrozenRecipeView> cachedFreeze(String key, CloudworksMachineAdapter adapter) {
        long registry = CloudworksRegistries.version();
        int recipes = RecipeHandler.getGlobalRecipeVersion();
        synchronized (this) {
            FrozenCacheEntry entry = freezeCache.get(key);
            if (entry != null && entry.registryVersion == registry && entry.recipeVersion == recipes) {
                freezeHits++;
                return Optional.of(entry.view);
            }
        }
        // Built outside the lock so adapter work does not block other callers. Two concurrent
        // misses may both build, and the last put wins.
        Optional<CloudworksFrozenRecipeView> frozen = CloudworksNativeContracts.view(adapter);
        synchronized (this) {
            // Empty results are not cached, so they are retried on every call but still counted as
            // misses.
            if (frozen.isPresent()) {
                freezeCache.put(key, new FrozenCacheEntry(registry, recipes, frozen.get()));
            }
            freezeMisses++;
        }
        return frozen;
    }

    /**
     * Same versioned caching as cachedFreeze, but builds through the special-adapter path. It
     * shares one key space with cachedFreeze.
     */
    public Optional<CloudworksFrozenRecipeView> cachedFreezeSpecial(String key, SpecialMachineAdapter adapter) {
        long registry = CloudworksRegistries.version();
        int recipes = RecipeHandler.getGlobalRecipeVersion();
        synchronized (this) {
            FrozenCacheEntry entry = freezeCache.get(key);
            if (entry != null && entry.registryVersion == registry && entry.recipeVersion == recipes) {
                freezeHits++;
                return Optional.of(entry.view);
            }
        }
        Optional<CloudworksFrozenRecipeView> frozen = CloudworksNativeContracts.special(adapter);
        synchronized (this) {
            if (frozen.isPresent()) {
                freezeCache.put(key, new FrozenCacheEntry(registry, recipes, frozen.get()));
            }
            freezeMisses++;
        }
        return frozen;
    }

    public synchronized long freezeHits() {
        return freezeHits;
    }

    public synchronized long freezeMisses() {
        return freezeMisses;
    }

    private static final class FrozenCacheEntry {

        final long registryVersion;
        final int recipeVersion;
        final CloudworksFrozenRecipeView view;

        FrozenCacheEntry(long registryVersion, int recipeVersion, CloudworksFrozenRecipeView view) {
            this.registryVersion = registryVersion;
            this.recipeVersion = recipeVersion;
            this.view = view;
        }
    }
}
