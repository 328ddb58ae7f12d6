/*
 * Maps machine keys to ordered adapter lists and gives each adapter object its own registration id
 * and registration record, both kept in identity maps. register and replace change the lists under
 * the class lock and then notify CloudworksRegistries outside it. registerDerived assigns an id
 * and record without listing the adapter under any key. freeze blocks register, replace and
 * bindAlias. checkpoint and restore save and bring back the lists, both maps, the id counter and
 * the flag together.
 */
package mekanism.cloudworks.common.registry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import mekanism.cloudworks.api.machine.CloudworksMachineAdapter;
import mekanism.cloudworks.api.machine.CloudworksMachineRegistration;
import mekanism.cloudworks.api.machine.MachineSlotLayout;
import mekanism.cloudworks.common.recipe.MachineRecipeTypeEntry;
import mekanism.cloudworks.common.service.CloudworksNativeContracts;

import net.minecraft.item.ItemStack;

public final class CloudworksMachineAdapters {
    /**
     * List order matters: get returns the first adapter of a key's list, so the earliest-added
     * adapter is the default for that key.
     */
    private static final Map<MachineKey, List<CloudworksMachineAdapter>> ADAPTERS = new LinkedHashMap<>();
    /**
     * Keyed by object identity, so two distinct adapter objects get separate ids even if they
     * compare equal.
     */
    private static final Map<CloudworksMachineAdapter, Long> REGISTRATION_IDS = new IdentityHashMap<>();
    private static final Map<CloudworksMachineAdapter, CloudworksMachineRegistration> REGISTRATIONS =
            new IdentityHashMap<>();
    private static long nextRegistrationId;
    private static boolean frozen;

    private CloudworksMachineAdapters() { }

    public static void register(MachineKey key, CloudworksMachineAdapter adapter) {
        // The default registration uses the key's display stack, its profile, the identity policy
        // for that stack, the slot layout looked up with an empty string, and an empty final
        // field.
        register(key, adapter, new CloudworksMachineRegistration(key.displayStack(),
                CloudworksRegistries.profile(key), CloudworksRegistries.identityPolicy(key.displayStack()),
                CloudworksRegistries.slots(key, ""), ""));
    }

    public static void register(MachineKey key, CloudworksMachineAdapter adapter,
            CloudworksMachineRegistration registration) {
        synchronized (CloudworksMachineAdapters.class) {
            if (frozen) {
                throw new IllegalStateException("Cloudworks machine adapters are frozen");
            }
            // An adapter can be appended to a list more than once or under several keys. Its id
            // and registration are set only the first time it is seen, and later registration
            // arguments are ignored.
            ADAPTERS.computeIfAbsent(key, ignored -> new ArrayList<>()).add(adapter);
            if (!REGISTRATION_IDS.containsKey(adapter)) {
                // Pre-increment makes ids start at 1: from a fresh state the first adapter gets 1
                // and the next gets 2. The -1 from registrationId therefore never matches an
                // assigned id.
                REGISTRATION_IDS.put(adapter, ++nextRegistrationId);
            }
            REGISTRATIONS.putIfAbsent(adapter, registration);
        }
        // Runs after the lock is released and only after the adapter is stored.
        CloudworksRegistries.adapterRegistered();
    }

    public static synchronized CloudworksMachineRegistration registration(CloudworksMachineAdapter adapter) {
        return REGISTRATIONS.get(adapter);
    }

    public static synchronized long registrationId(CloudworksMachineAdapter adapter) {
        Long id = REGISTRATION_IDS.get(adapter);
        // Returns -1 for adapters that were never given an id or were removed by forgetDerived.
        return id == null ? -1L : id;
    }

    public static synchronized void registerDerived(CloudworksMachineAdapter adapter,
            CloudworksMachineRegistration registration) {
        if (CloudworksNativeContracts.isWorker()) {
            throw new IllegalStateException("Module recipes cannot be registered by a Runtime worker");
        }
        // Unlike register, this always takes a fresh id and overwrites any earlier registration.
        // It adds the adapter to no key's list, so get and getAll do not return it.
        REGISTRATION_IDS.put(adapter, ++nextRegistrationId);
        REGISTRATIONS.put(adapter, registration);
    }

    /** Undoes registerDerived for an adapter that is no longer used. */
    static synchronized void forgetDerived(CloudworksMachineAdapter adapter) {
        REGISTRATION_IDS.remove(adapter);
        REGISTRATIONS.remove(adapter);
    }

    static synchronized void clearForTests() {
        ADAPTERS.clear();
        REGISTRATION_IDS.clear();
        REGISTRATIONS.clear();
        // Resetting the counter makes the next id 1 again.
        nextRegistrationId = 0L;
        frozen = false;
    }

    public static CloudworksMachineAdapter get(MachineKey key) {
        List<CloudworksMachineAdapter> adapters = ADAPTERS.get(key);
        // Returns null for unknown keys and for empty lists, which replace can store.
        return adapters == null || adapters.isEmpty() ? null : adapters.get(0);
    }

    public static CloudworksMachineAdapter get(ItemStack machine) {
        return get(CloudworksRegistries.identityKey(machine));
    }

    public static List<CloudworksMachineAdapter> getAll(ItemStack machine) {
        return getAll(CloudworksRegistries.identityKey(machine));
    }

    public static List<CloudworksMachineAdapter> getAll(MachineKey key) {
        List<CloudworksMachineAdapter> adapters = ADAPTERS.get(key);
        // Returns a copy, so later changes to the key's list do not affect the caller.
        return adapters == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(adapters));
    }

    public static List<CloudworksMachineAdapter> getAutomatic(MachineKey key) {
        List<CloudworksMachineAdapter> result = new ArrayList<>();
        MachineSlotLayout base = CloudworksRegistries.slots(key);
        // An adapter is kept when no recipe mode refers to it, or when at least one mode that
        // refers to it fits the base layout. For example, a mode slot needing capacity 64 against
        // a base slot of 32 fails, but a second mode for the same adapter with no layout still
        // keeps it.
        for (CloudworksMachineAdapter adapter : getAll(key)) {
            boolean named = false;
            boolean compatible = false;
            for (MachineRecipeTypeEntry mode : CloudworksRegistries.recipeTypes(key)) {
                // Modes are matched to adapters by reference, not by equals.
                if (mode.adapter() != adapter) {
                    continue;
                }
                named = true;
                MachineSlotLayout layout = mode.slots();
                boolean fits = true;
                if (layout != null) {
                    for (MachineSlotLayout.Slot slot : layout.slots()) {
                        // With no base layout, every declared slot counts as missing, so only
                        // modes without slots can fit.
                        MachineSlotLayout.Slot existing = base == null ? null : base.find(slot.id());
                        if (existing == null || existing.role() != slot.role()
                                || !existing.codecId().equals(slot.codecId())
                                || existing.capacity() < slot.capacity()) {
                            fits = false;
                            break;
                        }
                    }
                }
                // OR-accumulates, so a single fitting mode is enough.
                compatible |= fits;
            }
            if (!named || compatible) {
                result.add(adapter);
            }
        }
        return Collections.unmodifiableList(result);
    }

    public static Map<MachineKey, List<CloudworksMachineAdapter>> snapshot() {
        Map<MachineKey, List<CloudworksMachineAdapter>> copy = new LinkedHashMap<>();
        for (Map.Entry<MachineKey, List<CloudworksMachineAdapter>> entry : ADAPTERS.entrySet()) {
            // Copies each list and the outer map, so the result does not change with later
            // registrations.
            copy.put(entry.getKey(), Collections.unmodifiableList(new ArrayList<>(entry.getValue())));
        }
        return Collections.unmodifiableMap(copy);
    }

    /**
     * Copies each adapter list and both identity maps, so later registrations leave the saved
     * state untouched. Only restore can use the returned object.
     */
    static synchronized Object checkpoint() {
        Map<MachineKey, List<CloudworksMachineAdapter>> adapters = new LinkedHashMap<>();
        ADAPTERS.forEach((key, value) -> adapters.put(key, new ArrayList<>(value)));
        return new Checkpoint(adapters, new IdentityHashMap<>(REGISTRATION_IDS),
                new IdentityHashMap<>(REGISTRATIONS), nextRegistrationId, frozen);
    }

    static synchronized void restore(Object checkpoint) {
        // Any argument not produced by checkpoint throws ClassCastException here.
        Checkpoint snapshot = (Checkpoint) checkpoint;
        ADAPTERS.clear();
        // The lists are copied again, so one checkpoint can be restored more than once.
        snapshot.adapters.forEach((key, value) -> ADAPTERS.put(key, new ArrayList<>(value)));
        REGISTRATION_IDS.clear();
        REGISTRATION_IDS.putAll(snapshot.registrationIds);
        REGISTRATIONS.clear();
        REGISTRATIONS.putAll(snapshot.registrations);
        // Ids issued after the restore continue from the saved counter value.
        nextRegistrationId = snapshot.nextRegistrationId;
        frozen = snapshot.frozen;
    }

    /**
     * Holds the copies made by checkpoint; restore only reads them.
     */
    private static final class Checkpoint {
        final Map<MachineKey, List<CloudworksMachineAdapter>> adapters;
        final IdentityHashMap<CloudworksMachineAdapter, Long> registrationIds;
        final IdentityHashMap<CloudworksMachineAdapter, CloudworksMachineRegistration> registrations;
        final long nextRegistrationId;
        final boolean frozen;

        Checkpoint(Map<MachineKey, List<CloudworksMachineAdapter>> adapters,
                IdentityHashMap<CloudworksMachineAdapter, Long> registrationIds,
                IdentityHashMap<CloudworksMachineAdapter, CloudworksMachineRegistration> registrations,
                long nextRegistrationId, boolean frozen) {
            this.adapters = adapters;
            this.registrationIds = registrationIds;
            this.registrations = registrations;
            this.nextRegistrationId = nextRegistrationId;
            this.frozen = frozen;
        }
    }

    /**
     * Does not block registerDerived, and restore can set the flag back to false.
     */
    public static synchronized void freeze() { frozen = true; }

    static synchronized void bindAlias(MachineKey alias, MachineKey target) {
        if (frozen) {
            throw new IllegalStateException("Cloudworks machine adapters are frozen");
        }
        // Copies the target's current list, so adapters added to the target later do not appear
        // under the alias. An unknown target leaves the alias as it was, and a known one replaces
        // any list already under the alias.
        List<CloudworksMachineAdapter> adapters = ADAPTERS.get(target);
        if (adapters != null) {
            ADAPTERS.put(alias, new ArrayList<>(adapters));
        }
    }
    /**
     * Replaces the whole list for a key. Adapters already seen keep their id and registration, and
     * new ones get the next id and a default registration built as in the two-argument register. A
     * null element throws partway through: earlier elements may already have ids, but the key's
     * list is not changed.
     */
    public static void replace(MachineKey key, List<CloudworksMachineAdapter> adapters) {
        synchronized (CloudworksMachineAdapters.class) {
            if (frozen) {
                throw new IllegalStateException("Cloudworks machine adapters are frozen");
            }
            List<CloudworksMachineAdapter> copy = new ArrayList<>();
            for (CloudworksMachineAdapter adapter : adapters) {
                copy.add(Objects.requireNonNull(adapter));
                if (!REGISTRATION_IDS.containsKey(adapter)) {
                    REGISTRATION_IDS.put(adapter, ++nextRegistrationId);
                }
                REGISTRATIONS.putIfAbsent(adapter, new CloudworksMachineRegistration(key.displayStack(),
                        CloudworksRegistries.profile(key), CloudworksRegistries.identityPolicy(key.displayStack()),
                        CloudworksRegistries.slots(key, ""), ""));
            }
            // Adapters that were under this key before keep their ids and registrations, even if
            // they are no longer listed anywhere.
            ADAPTERS.put(key, copy);
        }
        CloudworksRegistries.adapterRegistered();
    }
}
