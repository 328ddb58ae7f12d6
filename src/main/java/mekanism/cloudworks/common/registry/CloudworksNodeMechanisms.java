/*
 * Turns the recipe hooks of installed upgrade modules into per-machine execution variants and
 * checks whether a machine in a line draft may switch to a new variant. freeze() runs on a
 * non-worker thread. For every machine key, mode and upgrade id it captures a Fragment: one
 * module's contribution, backed by a derived adapter that has been registered and admitted. It
 * then publishes all fragments at once as an immutable snapshot. resolve() and preview() combine
 * fragments through compose() into a Variant, which carries slots, adapters, profile, generator,
 * thermal plan and PARALLEL branches. Two caches hold these variants and are cleared on every
 * freeze. A worker thread can only read variants that were already cached.
 */
package mekanism.cloudworks.common.registry;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import mekanism.cloudworks.api.environment.CloudworksGenerationContext;
import mekanism.cloudworks.api.environment.CloudworksGenerationPlan;
import mekanism.cloudworks.api.machine.CloudworksEnergyGenerator;
import mekanism.cloudworks.api.machine.CloudworksMachineAdapter;
import mekanism.cloudworks.api.machine.CloudworksMachineRegistration;
import mekanism.cloudworks.api.machine.CloudworksThermalPlan;
import mekanism.cloudworks.api.machine.MachineExecutionProfile;
import mekanism.cloudworks.api.machine.MachineSlotLayout;
import mekanism.cloudworks.api.module.MachineModuleHandle;
import mekanism.cloudworks.api.module.MachineModuleSource;
import mekanism.cloudworks.api.module.MachineModuleType;
import mekanism.cloudworks.api.recipe.CloudworksRecipeSpec;
import mekanism.cloudworks.api.recipe.RecipeContribution;
import mekanism.cloudworks.api.recipe.RecipeFreezeContext;
import mekanism.cloudworks.common.data.CloudworksExecutionState;
import mekanism.cloudworks.common.data.CloudworksResourceStack;
import mekanism.cloudworks.common.data.CloudworksThermalState;
import mekanism.cloudworks.common.data.MachineNodeData;
import mekanism.cloudworks.common.network.data.CloudworksLineDraft;
import mekanism.cloudworks.common.recipe.CloudworksAsyncRecipeAdmission;
import mekanism.cloudworks.common.recipe.CloudworksFrozenRecipeView;
import mekanism.cloudworks.common.recipe.CloudworksFusionNodeContracts;
import mekanism.cloudworks.common.recipe.MachineRecipeTypeEntry;
import mekanism.cloudworks.common.service.CloudworksNativeContracts;
import mekanism.cloudworks.common.upgrade.CloudworksMachineModuleRegistry;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.ResourceLocation;

public final class CloudworksNodeMechanisms {

    /**
     * Largest number of ids split() accepts in one shape string.
     */
    public static final int BRANCH_LIMIT = 64;

    /**
     * Upper bound for a shape string: 64 ids of at most 128 characters each, plus one separator
     * per id, so 64 * 129 = 8256 characters. split() rejects anything longer before it splits.
     */
    public static final int MAX_SHAPE_CHARS = 64 * (128 + 1);

    /**
     * Frozen snapshot, nested as machine key, then mode ("" is the automatic mode), then module
     * id. freeze() swaps in a whole new map, and the field is volatile so readers see either the
     * old snapshot or the new one. The inner maps are unmodifiable.
     */
    private static volatile Map<MachineKey, Map<String, Map<ResourceLocation, Fragment>>> fragments = Collections.emptyMap();

    /**
     * Variants built from frozen fragments only, keyed by machine key, mode and joined shape
     * string. Cleared on every freeze and reset.
     */
    private static final Map<MachineKey, Map<String, Map<String, Variant>>> composed = new ConcurrentHashMap<>();

    /**
     * Results of the general resolve path, keyed by a string built from stack, mode, machine count
     * and sorted installed map. Optional.empty() records that no variant applies, so a null result
     * is cached as well.
     */
    private static final Map<String, Optional<Variant>> installedVariants = new ConcurrentHashMap<>();

    /**
     * Incremented by each freeze() and resetForTests(); version() lets callers notice that earlier
     * variants are stale.
     */
    private static volatile long generation;

    private CloudworksNodeMechanisms() {
    }

    public static long version() {
        return generation;
    }

    /**
     * Checkpoints the adapter and admission registries before building anything. Any failure
     * restores both checkpoints and rethrows, which undoes every derived registration made during
     * this run. Only after every machine has frozen does the method replace the snapshot, clear
     * both caches, bump the generation and notify the registries. It is synchronized so that two
     * freezes cannot interleave their registrations and checkpoints.
     */
    public static synchronized void freeze() {
        if (CloudworksNativeContracts.isWorker()) {
            throw new IllegalStateException("Mechanisms cannot freeze on workers");
        }
        Object adapters = CloudworksMachineAdapters.checkpoint();
        Object admission = CloudworksAsyncRecipeAdmission.checkpoint();
        Map<MachineKey, Map<String, Map<ResourceLocation, Fragment>>> next = new LinkedHashMap<>();
        try {
            for (Map.Entry<MachineKey, MachineExecutionProfile> machine : CloudworksRegistries.profileSnapshot().entrySet()) {
                Set<String> modes = new LinkedHashSet<>();
                // The automatic mode "" always comes first, and the LinkedHashSet keeps
                // recipe-type ids in registry order. A recipe type whose id is "" collapses into
                // the automatic mode.
                modes.add("");
                for (MachineRecipeTypeEntry mode : CloudworksRegistries.recipeTypes(machine.getKey())) {
                    modes.add(mode.typeId());
                }
                Map<String, Map<ResourceLocation, Fragment>> byMode = new LinkedHashMap<>();
                for (String mode : modes) {
                    Map<ResourceLocation, Fragment> byUpgrade = new LinkedHashMap<>();
                    // Only ids that have a custom limit in the upgrade policy are frozen. An
                    // unregistered id fails the whole freeze instead of being skipped.
                    for (ResourceLocation id : machine.getValue().upgradePolicy().customLimits().keySet()) {
                        MachineModuleType type = CloudworksMachineModuleRegistry.type(id);
                        if (type == null) {
                            throw new IllegalArgumentException("Unregistered machine upgrade type: " + id);
                        }
                        // An id whose limit is zero gets no fragment, so definition() returns null
                        // for it in this mode.
                        if (machine.getValue().upgradePolicy().maxCustom(id) == 0) {
                            continue;
                        }
                        try {
                            Fragment fragment = freeze(machine.getKey(), mode, machine.getValue(), type);
                            // A null result means the module has no recipe hook or contributed
                            // nothing; no entry is stored for it.
                            if (fragment == null) {
                                continue;
                            }
                            // A contribution that needs more modules than the machine accepts
                            // could never become active, so it fails the freeze.
                            if (fragment.definition.required() > machine.getValue().upgradePolicy().maxCustom(id)) {
                                throw new IllegalArgumentException("Module activation exceeds machine acceptance: " + id);
                            }
                            // Trial composition of the single fragment, with its result discarded.
                            // Conflicts inside one contribution, such as mixed execution families
                            // without a thermal plan, then surface here instead of at resolve
                            // time.
                            compose(machine.getKey(), mode, Collections.singletonList(fragment));
                            byUpgrade.put(id, fragment);
                        } catch (RuntimeException | LinkageError failure) {
                            throw new IllegalArgumentException("Cannot freeze mechanism " + id + " for "
                                  + machine.getKey().displayStack() + " mode " + mode, failure);
                        }
                    }
                    byMode.put(mode, Collections.unmodifiableMap(byUpgrade));
                }
                next.put(machine.getKey(), Collections.unmodifiableMap(byMode));
            }
        } catch (RuntimeException | LinkageError failure) {
            CloudworksMachineAdapters.restore(adapters);
            CloudworksAsyncRecipeAdmission.restore(admission);
            throw failure;
        }
        // Published only after full success; until this line, readers keep seeing the previous
        // snapshot.
        fragments = Collections.unmodifiableMap(next);
        composed.clear();
        installedVariants.clear();
        ++generation;
        CloudworksRegistries.adapterRegistered();
    }

    /**
     * Default freeze for one machine holding one unit of the module. These are the counts the
     * frozen snapshot is built with.
     */
    private static Fragment freeze(MachineKey key, String mode, MachineExecutionProfile profile, MachineModuleType type) {
        return freeze(key, mode, profile, type, 1L, Collections.singletonMap(type.id(), 1L));
    }

    /**
     * Collects the public recipe definitions of the mode's base adapters, then asks the module for
     * a contribution against a registration and slot layout. The recipes the module returns are
     * wrapped in a new derived adapter, which is registered and admitted. Returns null when the
     * module has no recipe hook or returns no contribution. On a registration or validation
     * failure, the derived adapter is forgotten before the exception propagates.
     */
    private static Fragment freeze(MachineKey key, String mode, MachineExecutionProfile profile,
          MachineModuleType type, long machines, Map<ResourceLocation, Long> installed) {
        if (!type.hasRecipeHook()) {
            return null;
        }
        MachineSlotLayout baseSlots = CloudworksRegistries.slots(key, mode);
        List<CloudworksRecipeSpec> definitions = new ArrayList<>();
        for (CloudworksMachineAdapter adapter : adapters(key, mode)) {
            // Every base adapter must already have a captured recipe view; otherwise the module
            // would see an incomplete recipe list.
            CloudworksFrozenRecipeView view = CloudworksAsyncRecipeAdmission.capture(adapter).orElseThrow(() ->
                  new IllegalArgumentException("Base recipes cannot freeze for " + type.id()));
            for (CloudworksFrozenRecipeView.Entry recipe : view.entries()) {
                if (recipe.definition() == null) {
                    throw new IllegalArgumentException("Missing public recipe contract");
                }
                definitions.add(recipe.definition());
            }
        }
        MachineExecutionProfile effective = profile;
        CloudworksMachineRegistration registration = new CloudworksMachineRegistration(key.displayStack(),
              effective, CloudworksRegistries.identityPolicy(key.displayStack()), baseSlots, mode);
        RecipeContribution declaration = definition(key, mode, type.id());
        // definition() reads the currently published snapshot, which during freeze() is the
        // previous one. PER_NODE modules count per node; others are split across machines.
        // Example: 10 installed over 4 machines with a limit of 3 gives 10 / 4 = 2, then min(3, 2)
        // = 2. With PER_NODE the units are 1, giving min(3, 10) = 3. With the default of one
        // machine the units are 1 either way.
        long units = declaration != null && declaration.installation() == RecipeContribution.Installation.PER_NODE ? 1L : Math.max(1L, machines);
        int effectiveCount = (int) Math.min(profile.upgradePolicy().maxCustom(type.id()),
              installed.getOrDefault(type.id(), 0L) / units);
        // The total installed count is clamped to int range, while effectiveCount is the per-unit
        // figure computed above.
        MachineModuleHandle handle = new MachineModuleHandle<>(type,
              (int) Math.min(Integer.MAX_VALUE, installed.getOrDefault(type.id(), 0L)), effectiveCount,
              MachineModuleSource.UPGRADE, null, null, key.displayStack(), machines, "",
              installed, new CloudworksGenerationContext(0, 1, 0, false));
        RecipeContribution contribution = type.module().onRecipes(handle,
              new RecipeFreezeContext(registration, Collections.unmodifiableList(definitions), baseSlots));
        if (contribution == null) {
            return null;
        }
        // Ports the module adds are merged with the base ports. A port with the same id but a
        // different role, codec or connection flags throws a conflict.
        MachineSlotLayout slots = merge(baseSlots, contribution.ports());
        // A thermal contribution adds the ports defined by CloudworksThermalPlan to the merged
        // layout.
        if (contribution.thermal() != null) {
            slots = CloudworksThermalPlan.ports(slots).frozenCopy();
        }
        if (contribution.profile() != null) {
            // The module's profile takes over the upgrade policies of the base profile. The
            // registration is rebuilt so that it carries the new profile and the merged slots.
            effective = contribution.profile().inheritUpgradePolicies(profile);
            registration = new CloudworksMachineRegistration(key.displayStack(), effective,
                  CloudworksRegistries.identityPolicy(key.displayStack()), slots, mode);
        }
        List<CloudworksRecipeSpec> transformed = contribution.recipes();
        // A null list, or a null entry in it, is rejected before anything is registered.
        if (transformed == null || transformed.contains(null)) {
            throw new IllegalArgumentException("Invalid mechanism recipes");
        }
        // The list is copied, so later changes to the module's list cannot alter what the derived
        // adapter serves.
        List<CloudworksRecipeSpec> frozen = Collections.unmodifiableList(new ArrayList<>(transformed));
        // The derived adapter ignores its argument and always returns this one frozen list.
        CloudworksMachineAdapter derived = ignored -> frozen;
        // Registered before admission; the catch below undoes both through forget() if admission
        // or validation throws.
        CloudworksMachineAdapters.registerDerived(derived, registration);
        try {
            CloudworksAsyncRecipeAdmission.admitDerived(derived, registration);
            CloudworksApiRegistration.validate(slots, derived);
        } catch (RuntimeException | LinkageError failure) {
            forget(derived);
            throw failure;
        }
        // The fragment keeps the effective profile, which is the module's own profile when it
        // supplied one and the machine's profile otherwise.
        return new Fragment(type.id(), contribution, derived, effective);
    }

    /** Drops one derived adapter's registration and admission; it was never added under a key. */
    private static void forget(CloudworksMachineAdapter derived) {
        CloudworksMachineAdapters.forgetDerived(derived);
        CloudworksAsyncRecipeAdmission.forgetDerived(derived);
    }

    /**
     * Automatic mode uses every automatic adapter of the key. A named mode uses only that recipe
     * type's adapter, or none if the type is unknown.
     */
    private static List<CloudworksMachineAdapter> adapters(MachineKey key, String mode) {
        if (mode.isEmpty()) {
            return CloudworksMachineAdapters.getAutomatic(key);
        }
        MachineRecipeTypeEntry selected = CloudworksRegistries.recipeType(key, mode);
        return selected == null ? Collections.emptyList() : Collections.singletonList(selected.adapter());
    }

    /**
     * Returns null when nothing is installed. A single module installed once on a single machine
     * takes the frozen path through resolveDeclared(). Any other combination is refrozen with its
     * real counts and cached under a string key. An uncached combination on a worker thread
     * throws. A missing profile returns null without caching anything.
     */
    public static Variant resolve(MachineKey key, String mode, long machines, Map<ResourceLocation, Long> installed) {
        if (installed.isEmpty()) {
            return null;
        }
        if (machines == 1L && installed.size() == 1 && installed.values().iterator().next() == 1L) {
            return resolveDeclared(key, mode, machines, installed);
        }
        // The TreeMap sorts the installed entries, so insertion order does not change the key.
        // Example: mode "smelt", 3 machines and installed {b:y=1, a:x=2} end in "|smelt|3|{a:x=2,
        // b:y=1}". The prefix is the string form of what func_77955_b returns for a new
        // NBTTagCompound.
        String cacheKey = key.displayStack().func_77955_b(new NBTTagCompound()).toString()
              + "|" + mode + "|" + machines + "|" + new TreeMap<>(installed);
        Optional<Variant> cached = installedVariants.get(cacheKey);
        if (cached != null) {
            // An empty Optional is a cached "no variant" result and yields null.
            return cached.orElse(null);
        }
        if (CloudworksNativeContracts.isWorker()) {
            throw new IllegalStateException("Machine module recipe variant was not frozen before worker dispatch");
        }
        List<Fragment> selected = new ArrayList<>();
        MachineExecutionProfile profile = CloudworksRegistries.profile(key);
        if (profile == null) {
            return null;
        }
        Set<String> groups = new HashSet<>();
        List<ResourceLocation> ids = new ArrayList<>(installed.keySet());
        // Ids are sorted by their string form, so the joined variant id is strictly increasing,
        // which is the order split() requires.
        ids.sort(Comparator.comparing(ResourceLocation::toString));
        Variant result;
        try {
            for (ResourceLocation id : ids) {
                MachineModuleType type = CloudworksMachineModuleRegistry.type(id);
                // Unregistered ids, non-positive counts and ids the machine does not accept are
                // skipped, not rejected.
                if (type == null || installed.get(id) <= 0L || profile.upgradePolicy().maxCustom(id) <= 0) {
                    continue;
                }
                RecipeContribution declared = definition(key, mode, id);
                // When a frozen declaration exists, it screens the id cheaply first: an exclusive
                // group used twice is a conflict, and an inactive module is skipped before any
                // refreeze. Ids without a frozen declaration go straight to refreeze.
                if (declared != null) {
                    if (!declared.exclusiveGroup().isEmpty() && !groups.add(declared.exclusiveGroup())) {
                        throw conflict();
                    }
                    if (!declared.active(installed.get(id), machines)) {
                        continue;
                    }
                }
                // Refreezes with the real machine count and installed map, so the module sees actual
                // counts rather than the one-machine default of freeze(). An unused fragment's
                // derived adapter is forgotten at once.
                Fragment fragment = freeze(key, mode, profile, type, machines, installed);
                // Activity is checked again against the refrozen contribution, since it may differ
                // from the frozen declaration.
                if (fragment != null && fragment.definition.active(installed.get(id), machines)) {
                    selected.add(fragment);
                } else if (fragment != null) {
                    forget(fragment.adapter);
                }
            }
            result = selected.isEmpty() ? null : compose(key, mode, selected);
        } catch (RuntimeException | LinkageError failure) {
            // A failed combination is not cached and is retried, so drop only what this call
            // registered (other threads may be registering meanwhile).
            selected.forEach(fragment -> forget(fragment.adapter));
            throw failure;
        }
        // A concurrent caller resolving the same key may also store its result here; the later put
        // wins.
        installedVariants.put(cacheKey, Optional.ofNullable(result));
        return result;
    }

    /**
     * Uses only frozen fragments and never refreezes. Ids that lack a fragment, have a
     * non-positive count or have a zero limit are skipped. Two installed ids sharing an exclusive
     * group throw a conflict. Active ids are sorted and handed to the shape cache.
     */
    private static Variant resolveDeclared(MachineKey key, String mode, long machines, Map<ResourceLocation, Long> installed) {
        List<ResourceLocation> active = new ArrayList<>();
        Map<String, ResourceLocation> exclusive = new HashMap<>();
        MachineExecutionProfile profile = CloudworksRegistries.profile(key);
        for (Map.Entry<ResourceLocation, Long> entry : installed.entrySet()) {
            MachineModuleType type = CloudworksMachineModuleRegistry.type(entry.getKey());
            Fragment fragment = frozenFragment(key, mode, entry.getKey());
            if (entry.getValue() <= 0L || type == null || fragment == null || profile == null
                  || profile.upgradePolicy().maxCustom(type.id()) <= 0) {
                continue;
            }
            RecipeContribution definition = fragment.definition;
            String group = definition.exclusiveGroup();
            // put() returns the id already stored for the group, so a non-null result means a
            // second module in that group.
            if (!group.isEmpty() && exclusive.put(group, type.id()) != null) {
                throw conflict();
            }
            if (definition.active(entry.getValue(), machines)) {
                active.add(type.id());
            }
        }
        active.sort(Comparator.comparing(ResourceLocation::toString));
        // Returns null when nothing is active; otherwise resolves through the shared cache keyed
        // by shape.
        return active.isEmpty() ? null : resolve(key, mode, active);
    }

    /**
     * Composes the given active ids once per key, mode and shape, then serves the cached variant.
     * If the mapping function throws, for example because an id has no frozen fragment,
     * ConcurrentHashMap records no entry, so the same shape is attempted again next time.
     */
    private static Variant resolve(MachineKey key, String mode, List<ResourceLocation> active) {
        String shape = join(active);
        return composed.computeIfAbsent(key, ignored -> new ConcurrentHashMap<>())
          .computeIfAbsent(mode, ignored -> new ConcurrentHashMap<>()).computeIfAbsent(shape, ignored -> {
            List<Fragment> selected = new ArrayList<>();
            for (ResourceLocation id : active) {
                Fragment fragment = fragments.getOrDefault(key, Collections.emptyMap())
                      .getOrDefault(mode, Collections.emptyMap()).get(id);
                if (fragment == null) {
                    throw new IllegalArgumentException("cloudworks.error.node_mechanism_unavailable");
                }
                selected.add(fragment);
            }
            return compose(key, mode, selected);
        });
    }

    /**
     * Returns null when the key, the mode or the id is missing at any level of the snapshot.
     */
    private static Fragment frozenFragment(MachineKey key, String mode, ResourceLocation id) {
        return fragments.getOrDefault(key, Collections.emptyMap()).getOrDefault(mode, Collections.emptyMap()).get(id);
    }

    public static RecipeContribution definition(MachineKey key, String mode, ResourceLocation id) {
        Fragment fragment = frozenFragment(key, mode, id);
        return fragment == null ? null : fragment.definition;
    }

    /**
     * Searches every machine and mode, in snapshot order, and returns the first fragment with this
     * id. Contributions for the same id under other machines are not consulted.
     */
    public static RecipeContribution definition(ResourceLocation id) {
        for (Map<String, Map<ResourceLocation, Fragment>> byMode : fragments.values()) {
            for (Map<ResourceLocation, Fragment> byId : byMode.values()) {
                Fragment fragment = byId.get(id);
                if (fragment != null) {
                    return fragment.definition;
                }
            }
        }
        return null;
    }

    /**
     * Starts from the registry defaults for the key and mode, then applies the fragments in order.
     * A PARALLEL fragment becomes its own Branch and does not touch the main adapters, profile,
     * generator or thermal plan. Among the other fragments, at most one may REPLACE the base
     * adapters, and at most one each may change profile, generation or thermal plan. The rest
     * append their adapters. Ports from all fragments are merged. The main line and every branch
     * must then pass validateFamily.
     */
    private static Variant compose(MachineKey key, String mode, List<Fragment> selected) {
        MachineSlotLayout slots = CloudworksRegistries.slots(key, mode);
        MachineExecutionProfile profile = CloudworksRegistries.profile(key);
        // Only the automatic mode has a registry generator. A named mode takes its thermal plan
        // from its recipe type's adapter, or none if the type is unknown.
        CloudworksEnergyGenerator generator = mode.isEmpty() ? CloudworksRegistries.energyGenerator(key) : null;
        MachineRecipeTypeEntry selectedMode = mode.isEmpty() ? null : CloudworksRegistries.recipeType(key, mode);
        CloudworksThermalPlan thermal = mode.isEmpty() ? CloudworksRegistries.thermal(key) : selectedMode == null
          ? null : selectedMode.adapter().thermalPlan();
        List<CloudworksMachineAdapter> base = adapters(key, mode);
        List<CloudworksMachineAdapter> added = new ArrayList<>();
        List<Branch> branches = new ArrayList<>();
        boolean replaced = false;
        boolean generationChanged = false;
        boolean thermalChanged = false;
        boolean profileChanged = false;
        List<ResourceLocation> ids = new ArrayList<>();
        Set<String> groups = new HashSet<>();
        for (Fragment fragment : selected) {
            RecipeContribution definition = fragment.definition;
            if (!definition.exclusiveGroup().isEmpty() && !groups.add(definition.exclusiveGroup())) {
                throw conflict();
            }
            ids.add(fragment.id);
            slots = merge(slots, definition.ports());
            if (definition.mode() == RecipeContribution.RecipeMode.PARALLEL) {
                // A branch that transforms generation without overriding it, in automatic mode,
                // transforms the machine's registry generator. Otherwise the transformer starts
                // from a zero plan.
                CloudworksEnergyGenerator branchGenerator = definition.overridesGenerator()
                  ? definition.generator() : null;
                if (!definition.overridesGenerator() && definition.generationTransformer() != null && mode.isEmpty()) {
                    branchGenerator = CloudworksRegistries.energyGenerator(key);
                }
                branches.add(new Branch(fragment.id.toString(), fragment.profile,
                  Collections.singletonList(fragment.adapter),
                  wrap(branchGenerator, definition.generationTransformer()),
                  definition.thermal()));
                continue;
            }
            if (definition.mode() == RecipeContribution.RecipeMode.REPLACE) {
                if (replaced) {
                    throw conflict();
                }
                replaced = true;
                // The REPLACE fragment's adapter becomes the whole base list; the base adapters of
                // the mode are dropped.
                base = Collections.singletonList(fragment.adapter);
            } else {
                added.add(fragment.adapter);
            }
            if (definition.profile() != null) {
                if (profileChanged) {
                    throw conflict();
                }
                profile = fragment.profile;
                profileChanged = true;
            }
            if (definition.overridesGenerator() || definition.generationTransformer() != null) {
                if (generationChanged) {
                    throw conflict();
                }
                // Override and transformer may be combined: the override replaces the generator
                // first, then the transformer wraps the result.
                generator = wrap(definition.overridesGenerator() ? definition.generator() : generator,
                  definition.generationTransformer());
                generationChanged = true;
            }
            if (definition.overridesThermal()) {
                if (thermalChanged) {
                    throw conflict();
                }
                thermal = definition.thermal();
                thermalChanged = true;
            }
        }
        // Added fragment adapters come before the base adapters in the variant's adapter list.
        added.addAll(base);
        // The main thermal plan and each branch's plan count as one contract each; more than one
        // in total is a conflict.
        int thermalContracts = thermal == null ? 0 : 1;
        for (Branch branch : branches) {
            if (branch.thermal != null) {
                ++thermalContracts;
            }
            validateFamily(branch.adapters, branch.generator, branch.thermal);
        }
        if (thermalContracts > 1) {
            throw conflict();
        }
        // Any thermal contract adds the thermal ports. If an override removed the main plan and no
        // branch has one, every HEAT port is stripped.
        if (thermalContracts > 0) {
            slots = CloudworksThermalPlan.ports(slots).frozenCopy();
        } else if (thermalChanged) {
            slots = withoutThermalPorts(slots);
        }
        validateFamily(added, generator, thermal);
        // The variant id is the fragment ids joined with "+" in the order given, which is the
        // shape that preview() parses back.
        return new Variant(join(ids), slots, added, profile, generator, thermal, branches);
    }

    /**
     * Without a transformer the generator is returned unchanged. Otherwise the result freezes the
     * inner generator, or uses a constant 0 plan when there is none, then applies the transformer.
     * A null plan from the transformer throws a NullPointerException with a message.
     */
    private static CloudworksEnergyGenerator wrap(CloudworksEnergyGenerator generator,
          RecipeContribution.GenerationTransformer transformer) {
        if (transformer == null) {
            return generator;
        }
        return (machine, operations, environment) -> Objects.requireNonNull(transformer.transform(generator == null
          ? CloudworksGenerationPlan.constant(0D) : generator.freeze(machine, operations, environment),
          machine, operations, environment), "Null transformed generation plan");
    }

    /**
     * Sorts each frozen recipe into families: energy per operation above 0 counts as fuel; exactly
     * 0 with a negative decay counts as processing; a decay of 0 or more counts as decay. A
     * generator also counts as fuel. Without a thermal plan, any two families together throw.
     * Example: recipes (5, -1) and (0, -1) give fuel plus processing, which throws unless thermal
     * is set. Every adapter must already have a frozen view.
     */
    private static void validateFamily(List<CloudworksMachineAdapter> adapters,
          CloudworksEnergyGenerator generator, CloudworksThermalPlan thermal) {
        boolean fuel = generator != null;
        boolean processing = false;
        boolean decay = false;
        for (CloudworksMachineAdapter adapter : adapters) {
            for (CloudworksFrozenRecipeView.Entry recipe : CloudworksAsyncRecipeAdmission.peek(adapter)
              .orElseThrow(() -> new IllegalArgumentException("Unfrozen mechanism contract")).entries()) {
                fuel |= recipe.energyPerOperation() > 0D;
                processing |= recipe.energyPerOperation() == 0D && recipe.decayAmount() < 0L;
                decay |= recipe.decayAmount() >= 0L;
            }
        }
        if (thermal == null && (fuel && processing || decay && (fuel || processing))) {
            throw new IllegalArgumentException("Mixed execution families require independent PARALLEL branches");
        }
    }

    /**
     * Fusion controllers get slots from their own contract. A waiting machine that names a
     * mechanism uses that stored shape through preview(). Other machines resolve from their count
     * and assignments, and fall back to the registry slots when no variant applies.
     */
    public static MachineSlotLayout slots(CloudworksLineDraft.Machine machine) {
        if (CloudworksFusionNodeContracts.isController(machine.type)) {
            return CloudworksFusionNodeContracts.slots(machine.fusionInjectionRate);
        }
        MachineKey key = CloudworksRegistries.identityKey(machine.type);
        if (machine.waiting != null && !machine.waitingMechanism.isEmpty()) {
            return preview(key, machine.recipeType, machine.waitingMechanism).slots;
        }
        Variant variant = resolve(key, machine.recipeType, machine.count, assignments(machine));
        return variant == null ? CloudworksRegistries.slots(key, machine.recipeType) : variant.slots;
    }

    /**
     * Converts the draft's string ids to ResourceLocation, keeping the draft's order.
     */
    private static Map<ResourceLocation, Long> assignments(CloudworksLineDraft.Machine machine) {
        Map<ResourceLocation, Long> result = new LinkedHashMap<>();
        machine.assignedCustom.forEach((id, count) -> result.put(new ResourceLocation(id), count));
        return result;
    }

    /**
     * Returns "" when no variant applies, which matches a node that has no mechanism.
     */
    public static String activeId(CloudworksLineDraft.Machine machine) {
        Variant variant = resolve(CloudworksRegistries.identityKey(machine.type), machine.recipeType, machine.count,
          assignments(machine));
        return variant == null ? "" : variant.id;
    }

    /**
     * The shape string is checked by split(). An empty shape is rejected. Resolution uses frozen
     * fragments only, so an id that was never frozen for this key and mode throws.
     */
    public static Variant preview(MachineKey key, String mode, String id) {
        List<ResourceLocation> active = new ArrayList<>();
        for (String value : split(id)) {
            active.add(new ResourceLocation(value));
        }
        if (active.isEmpty()) {
            throw new IllegalArgumentException("cloudworks.error.node_mechanism_unavailable");
        }
        return resolve(key, mode, active);
    }

    /**
     * Rejects a null or overlong shape, more than BRANCH_LIMIT ids, ids longer than 128
     * characters, ids that fail the pattern, and ids that are not strictly increasing. Example:
     * "a:x+b:y" passes. "b:y+a:x" fails because "b:y".compareTo("a:x") > 0, and "a:x+a:x" fails on
     * the equal pair. The first id is compared with "", which is always smaller.
     */
    public static List<String> split(String shape) {
        if (shape == null || shape.length() > MAX_SHAPE_CHARS) {
            throw conflict();
        }
        if (shape.isEmpty()) {
            return Collections.emptyList();
        }
        // A limit of -1 keeps empty pieces, so a trailing or doubled "+" produces "", which fails
        // the pattern.
        List<String> ids = Arrays.asList(shape.split("\\+", -1));
        if (ids.size() > BRANCH_LIMIT) {
            throw conflict();
        }
        String previous = "";
        for (String id : ids) {
            if (id.length() > 128 || !id.matches("[a-z0-9_.-]+:[a-z0-9_./-]+") || previous.compareTo(id) >= 0) {
                throw conflict();
            }
            previous = id;
        }
        return ids;
    }

    private static String join(List<ResourceLocation> ids) {
        List<String> values = new ArrayList<>();
        ids.forEach(id -> values.add(id.toString()));
        return String.join("+", values);
    }

    /**
     * Name-based UUID (version 3, from UUID.nameUUIDFromBytes) of "node|branch", so the same node
     * and branch always give the same id.
     */
    public static UUID branchId(UUID node, String branch) {
        return UUID.nameUUIDFromBytes((node + "|" + branch).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Copies the base ports, then adds each extra port. An existing id must agree on role, codec,
     * multiple connections and recipe filtering; otherwise it is a conflict. When they agree, the
     * larger capacity wins. Example: base 8 and extra 16 give 16; base 8 and extra 4 keep 8. A
     * null base or extra counts as empty, and the result is a frozen copy.
     */
    public static MachineSlotLayout merge(MachineSlotLayout base, MachineSlotLayout extra) {
        MachineSlotLayout result = new MachineSlotLayout();
        if (base != null) {
            for (MachineSlotLayout.Slot slot : base.slots()) {
                add(result, slot);
            }
        }
        if (extra != null) {
            for (MachineSlotLayout.Slot slot : extra.slots()) {
                MachineSlotLayout.Slot existing = result.find(slot.id());
                if (existing == null) {
                    add(result, slot);
                } else if (existing.role() != slot.role()
                  || !existing.codecId().equals(slot.codecId())
                  || existing.multipleConnections() != slot.multipleConnections()
                  || existing.recipeFilteredInput() != slot.recipeFilteredInput()) {
                    throw conflict();
                } else if (slot.capacity() > existing.capacity()) {
                    result = replaceCapacity(result, existing, slot.capacity());
                }
            }
        }
        return result.frozenCopy();
    }

    /**
     * Rebuilds the layout in the same order, changing only the capacity of the matching id.
     */
    private static MachineSlotLayout replaceCapacity(MachineSlotLayout source,
          MachineSlotLayout.Slot replaced, int capacity) {
        MachineSlotLayout result = new MachineSlotLayout();
        for (MachineSlotLayout.Slot slot : source.slots()) {
            if (slot.id().equals(replaced.id())) {
                result.add(slot.id(), slot.codecId(), slot.role(), capacity, slot.multipleConnections(),
                  slot.recipeFilteredInput());
            } else {
                add(result, slot);
            }
        }
        return result;
    }

    /**
     * Keeps every port whose codec is not HEAT and returns a frozen copy.
     */
    private static MachineSlotLayout withoutThermalPorts(MachineSlotLayout slots) {
        MachineSlotLayout result = new MachineSlotLayout();
        for (MachineSlotLayout.Slot slot : slots.slots()) {
            if (!slot.codecId().equals(CloudworksThermalPlan.HEAT)) {
                add(result, slot);
            }
        }
        return result.frozenCopy();
    }

    /**
     * A node without operations uses its current slots. While operations run, registry base ports
     * and current ports are combined by id. Base ports come first, and ports only present in the
     * current layout are appended. A matching id must share role and codec; the larger capacity
     * replaces the entry, and on equal capacity the base port stays. Connection flags are not
     * compared here.
     */
    public static MachineSlotLayout executionSlots(MachineNodeData node) {
        MachineSlotLayout effective = node.capabilities().slots();
        if (!node.hasOperations()) {
            return effective;
        }
        Map<String, MachineSlotLayout.Slot> ports = new LinkedHashMap<>();
        MachineSlotLayout base = CloudworksRegistries.slots(node.machine());
        if (base != null) {
            for (MachineSlotLayout.Slot port : base.slots()) {
                ports.put(port.id(), port);
            }
        }
        if (effective != null) {
            for (MachineSlotLayout.Slot port : effective.slots()) {
                MachineSlotLayout.Slot existing = ports.get(port.id());
                if (existing != null && (existing.role() != port.role() || !existing.codecId().equals(port.codecId()))) {
                    throw conflict();
                }
                if (existing == null || port.capacity() > existing.capacity()) {
                    ports.put(port.id(), port);
                }
            }
        }
        MachineSlotLayout result = new MachineSlotLayout();
        ports.values().forEach(port -> add(result, port));
        return result.frozenCopy();
    }

    /**
     * Capacity is ignored: a port counts as kept when the same id survives with the same role and
     * codec.
     */
    public static boolean samePort(MachineSlotLayout.Slot before, MachineSlotLayout after) {
        MachineSlotLayout.Slot retained = after == null ? null : after.find(before.id());
        return retained != null && retained.role() == before.role() && retained.codecId().equals(before.codecId());
    }

    public static void validateChange(MachineNodeData before, CloudworksLineDraft.Machine after) {
        validateChange(before, after, Collections.emptyList());
    }

    /**
     * The next layout is computed first, so a draft whose slots conflict throws even for new or
     * waiting nodes. If the mechanism changes, the node must be idle, and no thermal state that is
     * being dropped may be hot. This covers the main state when the plan changes and any branch
     * not kept with the same id and the same plan. Every port that neither the next nor the native
     * layout keeps must have no wire and no buffered matching resource.
     */
    public static void validateChange(MachineNodeData before, CloudworksLineDraft.Machine after,
          List<CloudworksLineDraft.Wire> wires) {
        MachineSlotLayout next = slots(after);
        if (before == null || before.waitingBlueprint() != null) {
            return;
        }
        String nextId = activeId(after);
        if (!before.capabilities().mechanism().equals(nextId)) {
            if (before.hasOperations()) {
                throw new IllegalArgumentException("cloudworks.error.node_mechanism_busy");
            }
            Variant target = nextId.isEmpty() ? null : preview(CloudworksRegistries.identityKey(after.type),
              after.recipeType, nextId);
            // Without a target variant, the thermal plan falls back to the registry default for
            // the draft's mode: the machine's plan in automatic mode, or the recipe type adapter's
            // plan.
            CloudworksThermalPlan nextThermal = target == null
              ? (after.recipeType.isEmpty()
              ? CloudworksRegistries.thermal(CloudworksRegistries.identityKey(after.type))
              : CloudworksRegistries.recipeType(CloudworksRegistries.identityKey(after.type),
              after.recipeType) == null ? null
              : CloudworksRegistries.recipeType(CloudworksRegistries.identityKey(after.type),
              after.recipeType).adapter().thermalPlan()) : target.thermal;
            // Plans are compared by reference, so any different plan object counts as a change.
            if (before.capabilities().thermal() != nextThermal
              && hot(before.thermalState(), before.capabilities().thermal(), before.machineCount())) {
                throw new IllegalArgumentException("cloudworks.error.node_mechanism_hot");
            }
            for (Branch branch : before.capabilities().branches()) {
                CloudworksExecutionState state = before.executionBranches().get(branch.id);
                // A branch is kept only when the target has the same branch id with the same
                // thermal plan object.
                boolean retained = target != null && target.branches.stream().anyMatch(candidate ->
                  candidate.id.equals(branch.id) && candidate.thermal == branch.thermal);
                if (!retained && state != null && hot(state.thermal, branch.thermal, before.machineCount())) {
                    throw new IllegalArgumentException("cloudworks.error.node_mechanism_hot");
                }
            }
        }
        MachineSlotLayout previous = before.capabilities().slots();
        if (previous == null) {
            return;
        }
        MachineSlotLayout nativeSlots = CloudworksRegistries.slots(before.machine());
        for (MachineSlotLayout.Slot slot : previous.slots()) {
            if (samePort(slot, next) || samePort(slot, nativeSlots)) {
                continue;
            }
            for (CloudworksLineDraft.Wire wire : wires) {
                if (before.nodeId().equals(wire.source) && slot.id().equals(wire.sourcePort)
                  || before.nodeId().equals(wire.target) && slot.id().equals(wire.targetPort)) {
                    throw new IllegalArgumentException("cloudworks.error.node_mechanism_connected");
                }
            }
            // Output ports are checked against outputs, configuration ports against templates, and
            // every other role against inputs.
            List<CloudworksResourceStack> contents = slot.role() == MachineSlotLayout.PortRole.OUTPUT
              ? before.outputs() : slot.role() == MachineSlotLayout.PortRole.CONFIGURATION
              ? before.templates() : before.inputs();
            for (CloudworksResourceStack resource : contents) {
                if (resource.amount() > 0L && slot.codecId().equals(resource.descriptor().getCodecId())) {
                    throw new IllegalArgumentException("cloudworks.error.node_mechanism_buffered");
                }
            }
        }
    }

    /**
     * Hot means heat above 300 times the capacity, remaining fuel ticks, burning, or, when a plan
     * is given, plasma above 300 times plasma capacity times the machine count. Example: capacity
     * 2 is hot only when heat exceeds 600.000001. A null state is never hot.
     */
    private static boolean hot(CloudworksThermalState state, CloudworksThermalPlan plan, long machines) {
        return state != null && (state.heat > 300D * state.capacity + 1e-6D || state.fuelTicks > 0D
          || state.burning || plan != null && state.plasma > 300D * plan.plasmaCapacity * machines + 1e-6D);
    }

    /**
     * Returns rather than throws, so callers write "throw conflict()" and the compiler sees the
     * branch end.
     */
    private static IllegalArgumentException conflict() {
        return new IllegalArgumentException("cloudworks.error.node_mechanism_conflict");
    }

    /**
     * Copies every field of the slot unchanged into the layout.
     */
    private static void add(MachineSlotLayout result, MachineSlotLayout.Slot slot) {
        result.add(slot.id(), slot.codecId(), slot.role(), slot.capacity(), slot.multipleConnections(),
          slot.recipeFilteredInput());
    }

    /**
     * Lists only the adapters of the published snapshot; adapters refrozen by resolve() are not
     * included.
     */
    public static List<CloudworksMachineAdapter> frozenAdapters() {
        List<CloudworksMachineAdapter> result = new ArrayList<>();
        for (Map<String, Map<ResourceLocation, Fragment>> modes : fragments.values()) {
            for (Map<ResourceLocation, Fragment> modules : modes.values()) {
                for (Fragment fragment : modules.values()) {
                    result.add(fragment.adapter);
                }
            }
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * Replaces all of the node's custom upgrades with the draft's assignments.
     */
    public static void applyAssignments(CloudworksLineDraft.Machine source, MachineNodeData target) {
        target.customUpgrades().setAll(assignments(source));
    }

    /**
     * Clears the snapshot and both caches and bumps the generation, like a freeze that produced
     * nothing.
     */
    public static synchronized void resetForTests() {
        fragments = Collections.emptyMap();
        composed.clear();
        installedVariants.clear();
        ++generation;
    }

    /**
     * One module's frozen contribution for a single machine key and mode, with its derived adapter
     * and effective profile.
     */
    private static final class Fragment {
        final ResourceLocation id;
        final RecipeContribution definition;
        final CloudworksMachineAdapter adapter;
        final MachineExecutionProfile profile;

        Fragment(ResourceLocation id, RecipeContribution definition, CloudworksMachineAdapter adapter,
              MachineExecutionProfile profile) {
            this.id = id;
            this.definition = definition;
            this.adapter = adapter;
            this.profile = profile;
        }
    }

    /**
     * Independent execution line created by one PARALLEL contribution. Its id is the module id
     * string, which branchId() and validateChange() use to match branches.
     */
    public static final class Branch {
        public final String id;
        public final MachineExecutionProfile profile;
        public final List<CloudworksMachineAdapter> adapters;
        public final CloudworksEnergyGenerator generator;
        public final CloudworksThermalPlan thermal;

        Branch(String id, MachineExecutionProfile profile, List<CloudworksMachineAdapter> adapters,
              CloudworksEnergyGenerator generator, CloudworksThermalPlan thermal) {
            this.id = id;
            this.profile = profile;
            this.adapters = Collections.unmodifiableList(new ArrayList<>(adapters));
            this.generator = generator;
            this.thermal = thermal;
        }
    }

    /**
     * Composed result for one machine, mode and module set. Its id is the joined shape that
     * preview() and split() accept, and its lists are copied into unmodifiable lists.
     */
    public static final class Variant {
        public final String id;
        public final MachineSlotLayout slots;
        public final List<CloudworksMachineAdapter> adapters;
        public final MachineExecutionProfile profile;
        public final CloudworksEnergyGenerator generator;
        public final CloudworksThermalPlan thermal;
        public final List<Branch> branches;

        private Variant(String id, MachineSlotLayout slots, List<CloudworksMachineAdapter> adapters,
              MachineExecutionProfile profile, CloudworksEnergyGenerator generator, CloudworksThermalPlan thermal,
              List<Branch> branches) {
            this.id = id;
            this.slots = slots;
            this.adapters = Collections.unmodifiableList(new ArrayList<>(adapters));
            this.profile = profile;
            this.generator = generator;
            this.thermal = thermal;
            this.branches = Collections.unmodifiableList(new ArrayList<>(branches));
        }
    }
}
