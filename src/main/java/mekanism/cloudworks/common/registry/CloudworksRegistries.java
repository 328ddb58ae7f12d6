/*
 * Holds the machine registry as insertion-ordered static maps keyed by MachineKey, with one
 * identity policy per base item and metadata deciding which stack data goes into each key.
 * Registration calls check every input and conflict before writing any map, then store the recipe
 * list, thread count, profile, slot layout and optional category, and bump a version counter that
 * readers compare to spot changes. Aliases copy a target's entries under their own key and are
 * copied again in freeze, after which every mutator that calls checkMutable throws. checkpoint and
 * restore snapshot and replace all maps so tests can run against an empty registry and return to
 * the prior state.
 */
package mekanism.cloudworks.common.registry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import mekanism.cloudworks.api.machine.CloudworksEnergyGenerator;
import mekanism.cloudworks.api.machine.CloudworksMachineCategory;
import mekanism.cloudworks.api.machine.CloudworksMachineRegistration;
import mekanism.cloudworks.api.machine.CloudworksThermalPlan;
import mekanism.cloudworks.api.machine.MachineExecutionProfile;
import mekanism.cloudworks.api.machine.MachineIdentityPolicy;
import mekanism.cloudworks.api.machine.MachineSlotLayout;
import mekanism.cloudworks.common.recipe.CloudworksAsyncRecipeAdmission;
import mekanism.cloudworks.common.recipe.MachineRecipeTypeEntry;

import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;

public final class CloudworksRegistries {
    /**
     * Recipe lists stored here are unmodifiable and sorted by priority then typeId; alias keys
     * share the target's list object.
     */
    private static final Map<MachineKey, List<MachineRecipeTypeEntry>> RECIPES = new LinkedHashMap<>();
    /**
     * Mirrors profile.threads() for each key; isRegistered and threads() read this map, not
     * PROFILES.
     */
    private static final Map<MachineKey, Integer> THREADS = new LinkedHashMap<>();
    private static final Map<MachineKey, MachineExecutionProfile> PROFILES = new LinkedHashMap<>();
    private static final Map<MachineKey, MachineSlotLayout> SLOTS = new LinkedHashMap<>();
    private static final Map<MachineKey, CloudworksEnergyGenerator> GENERATORS = new LinkedHashMap<>();
    private static final Map<MachineKey, CloudworksThermalPlan> THERMAL = new LinkedHashMap<>();
    private static final Map<MachineKey, CloudworksMachineCategory> CATEGORIES = new LinkedHashMap<>();
    /**
     * Keyed by item and metadata only, so every stack of one base item resolves through the same
     * identity policy in key().
     */
    private static final Map<BaseMachineKey, MachineIdentityPolicy> POLICIES = new LinkedHashMap<>();
    /**
     * Maps an alias key to its target key; a target is never itself an alias, because
     * registerAlias refuses chains.
     */
    private static final Map<MachineKey, MachineKey> ALIASES = new LinkedHashMap<>();
    /**
     * Once true, checkMutable throws, so registration must finish before freeze is called.
     */
    private static boolean frozen;
    /**
     * Bumped on each mutation so callers can detect change by comparing values; restore sets it
     * back to the checkpoint value rather than bumping it.
     */
    private static volatile long version;
    /**
     * Set whenever SLOTS is written; layoutFingerprint recomputes only while this is true.
     */
    private static boolean layoutFingerprintDirty = true;
    private static long cachedLayoutFingerprint;

    private CloudworksRegistries() {
    }

    // Clears all registries; closing the returned handle restores the previous state.
    static synchronized AutoCloseable isolateForTests() {
        // Both checkpoints are taken before clearing, so closing the handle brings back the exact
        // prior maps, frozen flag and adapter state.
        var registry = checkpoint();
        var adapters = CloudworksMachineAdapters.checkpoint();
        var wasFrozen = frozen;
        RECIPES.clear();
        THREADS.clear();
        PROFILES.clear();
        SLOTS.clear();
        layoutFingerprintDirty = true;
        GENERATORS.clear();
        THERMAL.clear();
        CATEGORIES.clear();
        POLICIES.clear();
        ALIASES.clear();
        frozen = false;
        // Bumped so a reader comparing versions sees the cleared registry as changed.
        version++;
        CloudworksMachineAdapters.clearForTests();
        return () -> {
            synchronized (CloudworksRegistries.class) {
                restore(registry);
                frozen = wasFrozen;
                CloudworksMachineAdapters.restore(adapters);
            }
        };
    }

    public static synchronized void bootstrap() {
    }

    /**
     * Each recipe list and each map is copied, but the stored values are shared with the live
     * registry; the result is typed Object so only restore reads it.
     */
    public static synchronized Object checkpoint() {
        var recipes = new LinkedHashMap<MachineKey, List<MachineRecipeTypeEntry>>();
        RECIPES.forEach((key, value) -> recipes.put(key, new ArrayList<>(value)));
        return new Checkpoint(
                recipes,
                new LinkedHashMap<>(THREADS),
                new LinkedHashMap<>(PROFILES),
                new LinkedHashMap<>(SLOTS),
                new LinkedHashMap<>(GENERATORS),
                new LinkedHashMap<>(THERMAL),
                new LinkedHashMap<>(CATEGORIES),
                new LinkedHashMap<>(POLICIES),
                new LinkedHashMap<>(ALIASES),
                version
        );
    }

    /**
     * Leaves the frozen flag alone, since isolateForTests restores that itself; anything other
     * than a checkpoint() result fails the cast with ClassCastException.
     */
    static synchronized void restore(Object object) {
        var checkpoint = (Checkpoint) object;
        RECIPES.clear();
        checkpoint.recipes.forEach((key, value) -> RECIPES.put(key, new ArrayList<>(value)));
        THREADS.clear();
        THREADS.putAll(checkpoint.threads);
        PROFILES.clear();
        PROFILES.putAll(checkpoint.profiles);
        SLOTS.clear();
        SLOTS.putAll(checkpoint.slots);
        // SLOTS was replaced, so the cached fingerprint no longer matches.
        layoutFingerprintDirty = true;
        GENERATORS.clear();
        GENERATORS.putAll(checkpoint.generators);
        THERMAL.clear();
        THERMAL.putAll(checkpoint.thermal);
        CATEGORIES.clear();
        CATEGORIES.putAll(checkpoint.categories);
        POLICIES.clear();
        POLICIES.putAll(checkpoint.policies);
        ALIASES.clear();
        ALIASES.putAll(checkpoint.aliases);
        version = checkpoint.version;
    }

    private static final class Checkpoint {
        final Map<MachineKey, List<MachineRecipeTypeEntry>> recipes;
        final Map<MachineKey, Integer> threads;
        final Map<MachineKey, MachineExecutionProfile> profiles;
        final Map<MachineKey, MachineSlotLayout> slots;
        final Map<MachineKey, CloudworksEnergyGenerator> generators;
        final Map<MachineKey, CloudworksThermalPlan> thermal;
        final Map<MachineKey, CloudworksMachineCategory> categories;
        final Map<BaseMachineKey, MachineIdentityPolicy> policies;
        final Map<MachineKey, MachineKey> aliases;
        final long version;

        private Checkpoint(
                Map<MachineKey, List<MachineRecipeTypeEntry>> recipes,
                Map<MachineKey, Integer> threads,
                Map<MachineKey, MachineExecutionProfile> profiles,
                Map<MachineKey, MachineSlotLayout> slots,
                Map<MachineKey, CloudworksEnergyGenerator> generators,
                Map<MachineKey, CloudworksThermalPlan> thermal,
                Map<MachineKey, CloudworksMachineCategory> categories,
                Map<BaseMachineKey, MachineIdentityPolicy> policies,
                Map<MachineKey, MachineKey> aliases,
                long version
        ) {
            this.recipes = recipes;
            this.threads = threads;
            this.profiles = profiles;
            this.slots = slots;
            this.generators = generators;
            this.thermal = thermal;
            this.categories = categories;
            this.policies = policies;
            this.aliases = aliases;
            this.version = version;
        }
    }

    public static synchronized void registerMachine(ItemStack machine, int threads, MachineSlotLayout slots, List<MachineRecipeTypeEntry> recipes) {
        // Wraps the thread count in a profile with the fixed remaining arguments 0.0D and 200,
        // then falls through the overloads to the none identity policy and no category.
        registerMachine(machine, new MachineExecutionProfile(threads, 0.0D, 200), slots, recipes);
    }

    public static synchronized void registerMachine(ItemStack machine, MachineExecutionProfile profile, MachineSlotLayout slots, List<MachineRecipeTypeEntry> recipes) {
        registerMachine(machine, profile, slots, recipes, MachineIdentityPolicy.none());
    }

    public static synchronized void registerMachine(ItemStack machine, MachineExecutionProfile profile,
                                                    MachineSlotLayout slots, List<MachineRecipeTypeEntry> recipes,
                                                    MachineIdentityPolicy identityPolicy) {
        registerMachine(machine, profile, slots, recipes, identityPolicy, null);
    }

    public static synchronized void registerMachine(ItemStack machine, MachineExecutionProfile profile,
                                                    MachineSlotLayout slots, List<MachineRecipeTypeEntry> recipes,
                                                    MachineIdentityPolicy identityPolicy, CloudworksMachineCategory category) {
        // Every check up to the duplicate-type loop runs before any map is written, so a rejected
        // call leaves the registry unchanged.
        checkMutable();
        if (machine == null || machine.func_190926_b()) {
            throw new IllegalArgumentException("Empty machine");
        }
        Objects.requireNonNull(profile, "profile");
        Objects.requireNonNull(slots, "slots");
        Objects.requireNonNull(recipes, "recipes");
        Objects.requireNonNull(identityPolicy, "policy");
        for (var recipe : recipes) {
            Objects.requireNonNull(recipe, "recipe");
        }
        // Only one identity policy may exist per item and metadata, because key() looks up the
        // policy by base key alone and would otherwise resolve the same stack two ways.
        var base = BaseMachineKey.of(machine);
        var existingPolicy = POLICIES.get(base);
        if (existingPolicy != null && !existingPolicy.sameDefinition(identityPolicy)) {
            throw new IllegalArgumentException("Conflicting machine identity policy");
        }
        var key = MachineKey.of(machine, identityPolicy);
        // Registering the same key again is allowed when slots and profile match; it then only
        // adds recipe types.
        var existingSlots = SLOTS.get(key);
        if (existingSlots != null && !existingSlots.sameDefinition(slots)) {
            throw new IllegalArgumentException("Conflicting machine slot layout");
        }
        var existingProfile = PROFILES.get(key);
        if (existingProfile != null && !existingProfile.sameDefinition(profile)) {
            throw new IllegalArgumentException("Conflicting machine execution profile");
        }
        var existingCategory = CATEGORIES.get(key);
        // A null category never conflicts and never removes a category already on file.
        if (existingCategory != null && category != null && !existingCategory.sameDefinition(category)) {
            throw new IllegalArgumentException("Conflicting machine palette category");
        }
        if (category != null) {
            // Category ids are checked across all machines, so two different definitions sharing
            // one id are refused even on different keys.
            for (var declared : CATEGORIES.values()) {
                if (declared.id().equals(category.id()) && !declared.sameDefinition(category)) {
                    throw new IllegalArgumentException("Conflicting machine category translation key: " + category.id());
                }
            }
        }
        // Merges the stored list with the new entries; a typeId seen twice, within the new list or
        // across both, throws.
        var updated = new ArrayList<>(RECIPES.getOrDefault(key, Collections.emptyList()));
        updated.addAll(recipes);
        var ids = new HashSet<String>();
        for (var entry : updated) {
            if (!ids.add(entry.typeId())) {
                throw new IllegalArgumentException("Duplicate machine recipe type");
            }
        }
        // Example: stored [A priority 5] plus new [B priority 1] sorts to [B, A]; two entries with
        // equal priority order by typeId.
        updated.sort(Comparator.comparingInt(MachineRecipeTypeEntry::priority).thenComparing(MachineRecipeTypeEntry::typeId));
        POLICIES.put(base, identityPolicy);
        RECIPES.put(key, Collections.unmodifiableList(updated));
        THREADS.put(key, profile.threads());
        PROFILES.put(key, profile);
        SLOTS.put(key, slots.frozenCopy());
        layoutFingerprintDirty = true;
        if (category != null) {
            CATEGORIES.put(key, category);
        }
        version++;
        // Register each new adapter once, using the recipe's own slot layout when it has one.
        for (var entry : recipes) {
            // Adapters are compared by identity with those already bound to the key, so the same
            // adapter object in a repeated registration is not registered twice.
            if (entry.adapter() != null && CloudworksMachineAdapters.getAll(key).stream().noneMatch(adapter -> adapter == entry.adapter())) {
                CloudworksMachineAdapters.register(key, entry.adapter(), new CloudworksMachineRegistration(
                        machine, profile, identityPolicy, entry.slots() != null ? entry.slots() : slots, entry.typeId()));
            }
        }
    }

    public static synchronized void updateProfile(ItemStack machine, MachineExecutionProfile profile) {
        checkMutable();
        // The key uses the identity policy already on file, so the stack must resolve to the
        // registered key.
        var key = key(machine);
        // Alias keys are refused; an alias picks up the target's new profile when freeze copies it
        // again.
        if (!PROFILES.containsKey(key) || !aliasTarget(machine).func_190926_b()) {
            throw new IllegalArgumentException("Only a registered non-alias machine can change profile");
        }
        PROFILES.put(key, Objects.requireNonNull(profile));
        THREADS.put(key, profile.threads());
        version++;
    }

    public static synchronized void registerEnergyGenerator(ItemStack machine, CloudworksEnergyGenerator generator) {
        checkMutable();
        // The key is resolved with the identity policy on file at call time, and no registration
        // check is made, so a generator can be filed for a machine with no profile.
        GENERATORS.put(key(machine), Objects.requireNonNull(generator));
        version++;
    }

    public static synchronized List<MachineRecipeTypeEntry> recipeTypes(ItemStack machine) {
        return recipeTypes(key(machine));
    }

    public static synchronized List<MachineRecipeTypeEntry> recipeTypes(MachineKey key) {
        // Unknown keys get an empty list rather than null.
        return RECIPES.getOrDefault(key, Collections.emptyList());
    }

    /**
     * Linear scan of the machine's sorted list; returns null when no entry has this typeId.
     */
    public static synchronized MachineRecipeTypeEntry recipeType(MachineKey key, String typeId) {
        for (var entry : recipeTypes(key)) {
            if (entry.typeId().equals(typeId)) {
                return entry;
            }
        }
        return null;
    }

    public static synchronized boolean acceptsRecipeType(ItemStack machine, String typeId) {
        // A null type is never accepted, an empty type is accepted for any machine, and any other
        // type needs a registered entry that carries an adapter.
        if (typeId == null) {
            return false;
        }
        if (typeId.isEmpty()) {
            return true;
        }
        var entry = recipeType(key(machine), typeId);
        return entry != null && entry.adapter() != null;
    }

    public static synchronized int threads(ItemStack machine) {
        // Unregistered machines report 0 threads.
        return THREADS.getOrDefault(key(machine), 0);
    }

    public static synchronized MachineExecutionProfile profile(ItemStack machine) {
        return PROFILES.get(key(machine));
    }

    public static synchronized MachineSlotLayout slots(ItemStack machine) {
        return SLOTS.get(key(machine));
    }

    public static synchronized MachineSlotLayout slots(ItemStack machine, String typeId) {
        return slots(key(machine), typeId);
    }

    public static synchronized MachineSlotLayout slots(MachineKey key, String typeId) {
        // A recipe's own layout overrides the machine layout; a null or empty typeId, an unknown
        // type, or a type without its own slots falls back to SLOTS.
        if (typeId != null && !typeId.isEmpty()) {
            var recipe = recipeType(key, typeId);
            if (recipe != null && recipe.slots() != null) {
                return recipe.slots();
            }
        }
        return SLOTS.get(key);
    }

    public static synchronized CloudworksEnergyGenerator energyGenerator(ItemStack machine) {
        return GENERATORS.get(key(machine));
    }

    public static synchronized CloudworksMachineCategory category(ItemStack machine) {
        return category(key(machine));
    }

    public static synchronized CloudworksMachineCategory category(MachineKey key) {
        // Resolution order: declared category, GENERATION for a generator, OTHER for a thermal
        // plan, GENERATION if any peeked recipe of any adapter yields energy, OTHER with neither
        // recipes nor adapters, else PROCESSING. Example: one recipe type whose adapter's peeked
        // recipes all have energyPerOperation 0.0 resolves to PROCESSING.
        var declared = CATEGORIES.get(key);
        if (declared != null) {
            return declared;
        }
        if (GENERATORS.containsKey(key)) {
            return CloudworksMachineCategory.GENERATION;
        }
        if (THERMAL.containsKey(key)) {
            return CloudworksMachineCategory.OTHER;
        }
        // Any recipe that produces energy marks the machine as a generator.
        for (var adapter : CloudworksMachineAdapters.getAll(key)) {
            var recipes = CloudworksAsyncRecipeAdmission.peek(adapter);
            // Adapters whose peek result is absent are skipped, so the answer can move from
            // PROCESSING to GENERATION once peek reports their recipes.
            if (recipes.isPresent()) {
                for (var recipe : recipes.get().entries()) {
                    if (recipe.energyPerOperation() > 0.0D) {
                        return CloudworksMachineCategory.GENERATION;
                    }
                }
            }
        }
        if (RECIPES.getOrDefault(key, Collections.emptyList()).isEmpty() && CloudworksMachineAdapters.getAll(key).isEmpty()) {
            return CloudworksMachineCategory.OTHER;
        }
        return CloudworksMachineCategory.PROCESSING;
    }

    static synchronized void inheritCategory(MachineKey alias, MachineKey target) {
        // Mirrors the target's category onto the alias, removing the alias entry when the target
        // has none so the alias falls back to the derived category.
        checkMutable();
        var category = CATEGORIES.get(target);
        if (category == null) {
            CATEGORIES.remove(alias);
        } else {
            CATEGORIES.put(alias, category);
        }
        version++;
    }

    public static synchronized MachineKey identityKey(ItemStack machine) {
        return key(machine);
    }

    public static synchronized long version() {
        return version;
    }

    public static synchronized void adapterRegistered() {
        // Lets adapter registration count as a registry change for readers comparing version().
        version++;
    }

    public static synchronized MachineExecutionProfile profile(MachineKey key) {
        return PROFILES.get(key);
    }

    public static synchronized MachineSlotLayout slots(MachineKey key) {
        return SLOTS.get(key);
    }

    public static synchronized CloudworksEnergyGenerator energyGenerator(MachineKey key) {
        return GENERATORS.get(key);
    }

    public static synchronized long layoutFingerprint() {
        // The cached value stays valid until a SLOTS write sets the dirty flag.
        if (!layoutFingerprintDirty) {
            return cachedLayoutFingerprint;
        }
        // Folds each key's hash and each slot's fields with multiply-by-31 steps in SLOTS
        // insertion order, so the same layouts registered in another order give another value;
        // long overflow wraps silently. Example: an empty registry yields 1000003, and one key
        // with hash h and no slots yields 1000003 * 31 + h = 31000093 + h.
        long value = 1_000_003L;
        for (var entry : SLOTS.entrySet()) {
            value = value * 31L + entry.getKey().hashCode();
            for (var slot : entry.getValue().slots()) {
                value = value * 31L + Objects.hash(slot.id(), slot.codecId(), slot.role(),
                        slot.capacity(), slot.multipleConnections(), slot.recipeFilteredInput());
            }
        }
        cachedLayoutFingerprint = value;
        layoutFingerprintDirty = false;
        return value;
    }

    public static synchronized boolean isRegistered(ItemStack machine) {
        // Tests THREADS, which registerMachine and copyAlias fill, so aliases count as registered.
        return THREADS.containsKey(key(machine));
    }

    public static synchronized void freeze() {
        // A second call neither bumps the version nor touches adapters.
        if (frozen) {
            return;
        }
        // Refresh every alias from its target's final registration before locking.
        ALIASES.forEach(CloudworksRegistries::copyAlias);
        frozen = true;
        version++;
        CloudworksMachineAdapters.freeze();
    }

    public static synchronized void registerThermal(ItemStack machine, CloudworksThermalPlan plan) {
        checkMutable();
        var key = key(machine);
        // The machine must already have a profile; the key is resolved with the identity policy on
        // file.
        if (!PROFILES.containsKey(key)) {
            throw new IllegalArgumentException("Thermal machine is not registered");
        }
        Objects.requireNonNull(plan);
        // The new layout is computed before either map is written, so if ports throws neither
        // THERMAL nor SLOTS changes; it is built from the machine's current slots, which an
        // earlier call here will already have replaced.
        var layout = CloudworksThermalPlan.ports(SLOTS.get(key)).frozenCopy();
        THERMAL.put(key, plan);
        SLOTS.put(key, layout);
        layoutFingerprintDirty = true;
        version++;
    }

    public static synchronized CloudworksThermalPlan thermal(MachineKey key) {
        return THERMAL.get(key);
    }

    public static synchronized Map<MachineKey, CloudworksEnergyGenerator> generatorSnapshot() {
        // The map is copied before being wrapped read-only, so later registrations do not show
        // through the snapshot.
        return Collections.unmodifiableMap(new LinkedHashMap<>(GENERATORS));
    }

    public static synchronized Map<MachineKey, MachineExecutionProfile> profileSnapshot() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(PROFILES));
    }

    public static synchronized MachineIdentityPolicy identityPolicy(ItemStack machine) {
        // Unregistered base items report the none policy, matching how key() resolves them.
        return POLICIES.getOrDefault(BaseMachineKey.of(machine), MachineIdentityPolicy.none());
    }

    private static void checkMutable() {
        if (frozen) {
            throw new IllegalStateException("Cloudworks machine registries are frozen");
        }
    }

    private static MachineKey key(ItemStack machine) {
        // Falls back to the none policy, so the same stack can map to a different key before and
        // after registerMachine or registerAlias sets a policy for its base.
        return MachineKey.of(machine, POLICIES.getOrDefault(BaseMachineKey.of(machine), MachineIdentityPolicy.none()));
    }

    private static final class BaseMachineKey {
        private final Item item;
        private final int metadata;

        private BaseMachineKey(Item item, int metadata) {
            this.item = item;
            this.metadata = metadata;
        }

        static BaseMachineKey of(ItemStack machine) {
            // Built from func_77973_b and func_77960_j, the same two values MachineKey stores,
            // without the identity data a MachineKey adds.
            return new BaseMachineKey(machine.func_77973_b(), machine.func_77960_j());
        }

        @Override
        public boolean equals(Object object) {
            // Items compare by reference, matching the identityHashCode used in hashCode.
            if (!(object instanceof BaseMachineKey key) || item != key.item || metadata != key.metadata) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            return 31 * System.identityHashCode(item) + metadata;
        }
    }

    public static synchronized boolean isFrozen() {
        return frozen;
    }

    public static synchronized ItemStack aliasTarget(ItemStack alias) {
        var target = ALIASES.get(key(alias));
        // Returns ItemStack.field_190927_a when no alias is on file, otherwise a display stack
        // rebuilt from the target key.
        return target == null ? ItemStack.field_190927_a : target.displayStack();
    }

    public static synchronized void registerAlias(ItemStack alias, ItemStack target) {
        if (alias == null || alias.func_190926_b() || target == null || target.func_190926_b()) {
            throw new IllegalStateException("Alias and target must be nonempty item stacks");
        }
        var reference = alias.func_77973_b().getRegistryName() + " -> " + target.func_77973_b().getRegistryName();
        // The alias side always uses the exactNbt policy, while the target is resolved with
        // whatever policy it was registered under.
        var policy = MachineIdentityPolicy.exactNbt();
        var aliasKey = MachineKey.of(alias, policy);
        var targetKey = key(target);
        if (aliasKey.equals(targetKey)) {
            throw new IllegalStateException("Self alias: " + reference);
        }
        // Refusing a target that is itself an alias keeps every alias one step from a real
        // machine.
        if (ALIASES.containsKey(targetKey)) {
            throw new IllegalStateException("Alias chains are forbidden: " + reference);
        }
        // && binds tighter than ||, so the target needs a profile and at least one of an adapter,
        // a generator or a thermal plan.
        if (!PROFILES.containsKey(targetKey) || CloudworksMachineAdapters.getAll(targetKey).isEmpty()
                && !GENERATORS.containsKey(targetKey) && !THERMAL.containsKey(targetKey)) {
            throw new IllegalStateException("Target machine has no execution contract: " + reference);
        }
        // The same pair registered again returns quietly even after freeze, because this check
        // runs before the frozen check; a new pair after freeze throws.
        var existing = ALIASES.get(aliasKey);
        if (existing != null && existing.equals(targetKey)) {
            return;
        }
        if (frozen) {
            throw new IllegalStateException("Aliases require a restart: " + reference);
        }
        var base = BaseMachineKey.of(alias);
        var existingPolicy = POLICIES.get(base);
        // The alias key must be unused: no alias already on it, no own profile, and no policy
        // other than exactNbt on its base item.
        if (existing != null || PROFILES.containsKey(aliasKey) || existingPolicy != null && !existingPolicy.sameDefinition(policy)) {
            throw new IllegalStateException("Alias identity is already registered: " + reference);
        }
        POLICIES.put(base, policy);
        ALIASES.put(aliasKey, targetKey);
        // Fills the alias maps from the target now; freeze repeats the copy so later target
        // changes reach the alias.
        copyAlias(aliasKey, targetKey);
        version++;
    }

    private static void copyAlias(MachineKey aliasKey, MachineKey targetKey) {
        // Values are shared by reference, including the target's unmodifiable recipe list;
        // generator, thermal and category entries are copied only when the target has them,
        // leaving any earlier alias entry in place otherwise.
        RECIPES.put(aliasKey, RECIPES.get(targetKey));
        THREADS.put(aliasKey, THREADS.get(targetKey));
        PROFILES.put(aliasKey, PROFILES.get(targetKey));
        SLOTS.put(aliasKey, SLOTS.get(targetKey));
        layoutFingerprintDirty = true;
        if (GENERATORS.containsKey(targetKey)) {
            GENERATORS.put(aliasKey, GENERATORS.get(targetKey));
        }
        if (THERMAL.containsKey(targetKey)) {
            THERMAL.put(aliasKey, THERMAL.get(targetKey));
        }
        if (CATEGORIES.containsKey(targetKey)) {
            CATEGORIES.put(aliasKey, CATEGORIES.get(targetKey));
        }
        CloudworksMachineAdapters.bindAlias(aliasKey, targetKey);
    }
}
