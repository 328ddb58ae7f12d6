/*
 * Collects validated loot additions that either target an entity or an environment axis, then
 * freezes them into read-only lookup maps that roll extra drops. Callers register injections
 * (directly or through freezeAndDrain, which passes register as the sink to CloudworksAPI), and
 * registration is refused once frozen. freeze groups the pending list by target kind and id and
 * publishes the result through two volatile maps, which appendEntityDrops and appendAxisDrops read
 * without locking. Before freezing, both maps are empty, so the append methods add nothing.
 */
package mekanism.cloudworks.common.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

import mekanism.cloudworks.api.CloudworksAPI;
import mekanism.cloudworks.api.environment.CloudworksLootInjection;
import mekanism.cloudworks.api.environment.EnvironmentAxisRegistry;

import net.minecraft.entity.EntityList;
import net.minecraft.item.Item;
import net.minecraft.util.ResourceLocation;

/**
 * Registry of supported loot additions.
 *
 * <p>Injections target either an entity ({@code Target.ENTITY}) or an
 * environment axis. Unknown targets and unknown items fail at registration.
 */
public final class CloudworksLootInjections {
    /**
     * Shared immutable empty map used before the first freeze and after resetForTests, so lookups
     * return null and append adds nothing.
     */
    private static final Map<ResourceLocation, List<CloudworksLootInjection>> EMPTY = Collections.emptyMap();
    /**
     * Volatile so the unsynchronized append readers see the maps published by freeze; each map is
     * replaced whole and never changed in place.
     */
    private static volatile Map<ResourceLocation, List<CloudworksLootInjection>> byEntity = EMPTY;
    private static volatile Map<ResourceLocation, List<CloudworksLootInjection>> byAxis = EMPTY;
    /**
     * Guarded by the class lock and filled only while not frozen; freeze empties it.
     */
    private static final List<CloudworksLootInjection> pending = new ArrayList<>();
    private static boolean frozen;

    private CloudworksLootInjections() {
    }

    /**
     * Validates before adding, so pending only ever holds injections whose target and item passed;
     * any non-ENTITY target is checked against EnvironmentAxisRegistry. A null injection throws
     * before anything is added. Duplicates are not filtered, so registering the same injection
     * twice rolls it twice.
     */
    static synchronized void register(CloudworksLootInjection injection) {
        if (frozen) {
            throw new IllegalStateException("CloudWorks loot injections are frozen");
        }
        Objects.requireNonNull(injection);
        if (injection.target() == CloudworksLootInjection.Target.ENTITY) {
            if (!EntityList.func_180125_b(injection.targetId())) {
                throw new IllegalStateException("Loot injection targets an unknown entity: " + injection.targetId());
            }
        } else if (EnvironmentAxisRegistry.byId(injection.targetId()) == null) {
            throw new IllegalStateException("Loot injection targets an unknown axis: " + injection.targetId());
        }
        if (Item.field_150901_e.func_82594_a(injection.item()) == null) {
            throw new IllegalStateException("Loot injection drops an unregistered item: " + injection.item());
        }
        pending.add(injection);
    }

    /**
     * Drains external provider contributions into the pending set and freezes
     * the registry. Idempotent.
     *
     * <p>The drain is transactional: if a contributor throws (or registers an
     * invalid injection), the pending list is rolled back to its pre-drain
     * state, the freeze is not reached and the failure is rethrown.
     */
    public static synchronized void freezeAndDrain() {
        if (frozen) {
            return;
        }
        // Injections registered directly before the drain survive a failure; only drained ones are
        // removed. Example: 3 pending, a contributor adds 2 and then throws, so the list is
        // trimmed back to 3.
        int checkpoint = pending.size();
        try {
            CloudworksAPI.freezeAndDrainLootInjections(CloudworksLootInjections::register);
            // Reached only after every contribution succeeded, so a failed drain leaves the
            // registry open for a retry.
            freeze();
        } catch (RuntimeException failure) {
            while (pending.size() > checkpoint) {
                pending.remove(pending.size() - 1);
            }
            throw failure;
        }
    }

    /**
     * Groups by target kind, then by target id, keeping registration order through LinkedHashMap
     * and list appends. frozen is set last, after both maps are published.
     */
    static synchronized void freeze() {
        if (frozen) {
            return;
        }
        Map<ResourceLocation, List<CloudworksLootInjection>> byEntityMap = new LinkedHashMap<>();
        Map<ResourceLocation, List<CloudworksLootInjection>> byAxisMap = new LinkedHashMap<>();
        for (CloudworksLootInjection injection : pending) {
            Map<ResourceLocation, List<CloudworksLootInjection>> target = injection.target() == CloudworksLootInjection.Target.ENTITY ? byEntityMap : byAxisMap;
            target.computeIfAbsent(injection.targetId(), ignored -> new ArrayList<>()).add(injection);
        }
        byEntity = frozen(byEntityMap);
        byAxis = frozen(byAxisMap);
        pending.clear();
        frozen = true;
    }

    /**
     * Each list is copied into an unmodifiable list, so the working maps built in freeze cannot
     * reach readers.
     */
    private static Map<ResourceLocation, List<CloudworksLootInjection>> frozen(Map<ResourceLocation, List<CloudworksLootInjection>> source) {
        Map<ResourceLocation, List<CloudworksLootInjection>> copy = new LinkedHashMap<>();
        for (Map.Entry<ResourceLocation, List<CloudworksLootInjection>> entry : source.entrySet()) {
            copy.put(entry.getKey(), Collections.unmodifiableList(new ArrayList<>(entry.getValue())));
        }
        return Collections.unmodifiableMap(copy);
    }

    /** Appends the entity kind's injection rolls. */
    public static void appendEntityDrops(ResourceLocation entity, List<CloudworksLootTables.LootDrop> out, Random random) {
        append(byEntity.get(entity), out, random);
    }

    /** Appends an axis's injection rolls. */
    public static void appendAxisDrops(ResourceLocation axisId, List<CloudworksLootTables.LootDrop> out, Random random) {
        append(byAxis.get(axisId), out, random);
    }

    /**
     * Every injection costs one nextDouble draw, plus one nextInt when its range is wider than a
     * single value. Example: chance 0.25 and a draw of 0.3 skips it; min 1, max 3 gives 1 +
     * nextInt(3), so 1 to 3. When min >= max, min is used, and a count of 0 adds nothing.
     */
    private static void append(List<CloudworksLootInjection> injections, List<CloudworksLootTables.LootDrop> out, Random random) {
        if (injections == null) {
            return;
        }
        for (CloudworksLootInjection injection : injections) {
            if (random.nextDouble() >= injection.chance()) {
                continue;
            }
            int count = injection.minCount() >= injection.maxCount() ? injection.minCount()
                    : injection.minCount() + random.nextInt((int) ((long) injection.maxCount() - injection.minCount() + 1));
            if (count > 0) {
                out.add(CloudworksLootTables.drop(injection.item(), injection.meta(), count));
            }
        }
    }

    /**
     * Restores the pre-freeze state so register works again; the table cache in
     * CloudworksLootTables is reset separately.
     */
    public static synchronized void resetForTests() {
        pending.clear();
        byEntity = EMPTY;
        byAxis = EMPTY;
        frozen = false;
    }
}
