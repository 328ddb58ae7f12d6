/*
 * Keeps static registries where other code declares CloudWorks machines, machine mutations, and
 * extension, upgrade, node, card and loot-injection types. It also forwards runtime calls to
 * installed service objects. Declarations build up in static lists under the class lock until
 * lifecycle code under mekanism.cloudworks.common drains each list into a registrar. The
 * extension, loot-injection, upgrade and node lists each close after their drain, and
 * freezeAndDrain requires those lists to be empty before it hands over machines and mutations and
 * sets the frozen flag. Machine queries merge platform facts from MachineServices with pending
 * definitions and with mutations folded in registration order. Network queries, deposits,
 * transfers, subscriptions and card use go to the installed Services object, and each reports its
 * absence in its own way.
 */
package mekanism.cloudworks.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.function.Consumer;
import java.util.function.Predicate;

import mekanism.cloudworks.api.card.CloudworksCardResult;
import mekanism.cloudworks.api.card.CloudworksCardType;
import mekanism.cloudworks.api.environment.CloudworksLootInjection;
import mekanism.cloudworks.api.machine.CloudworksEnergyGenerator;
import mekanism.cloudworks.api.machine.CloudworksMachineAdapter;
import mekanism.cloudworks.api.machine.CloudworksMachineCategory;
import mekanism.cloudworks.api.machine.CloudworksMachineDefinition;
import mekanism.cloudworks.api.machine.CloudworksMachineInfo;
import mekanism.cloudworks.api.machine.CloudworksMachineMutation;
import mekanism.cloudworks.api.machine.CloudworksThermalPlan;
import mekanism.cloudworks.api.machine.MachineExecutionProfile;
import mekanism.cloudworks.api.machine.MachineIdentityPolicy;
import mekanism.cloudworks.api.machine.MachineSlotLayout;
import mekanism.cloudworks.api.module.MachineModuleSource;
import mekanism.cloudworks.api.module.MachineModuleType;
import mekanism.cloudworks.api.node.CloudworksAuxiliaryNodeType;
import mekanism.cloudworks.api.node.CloudworksSpecialNodeType;
import mekanism.cloudworks.api.recipe.CloudworksPumpRule;
import mekanism.cloudworks.api.recipe.CloudworksRecipeMode;
import mekanism.cloudworks.api.transfer.CloudworksDepositRequest;
import mekanism.cloudworks.api.transfer.CloudworksDepositResult;
import mekanism.cloudworks.api.transfer.CloudworksTransferRequest;
import mekanism.cloudworks.api.transfer.CloudworksTransferResult;
import mekanism.cloudworks.common.recipe.CloudworksPumpRecipes;
import mekanism.cloudworks.common.service.CloudworksModuleEvents;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumHand;
import net.minecraft.util.ResourceLocation;

/** Static entry point for the CloudWorks API. */
public final class CloudworksAPI {
    /**
     * Pump rules skip the frozen flag and every closed flag and go straight to
     * CloudworksPumpRecipes, so this class never rejects these calls at any lifecycle stage.
     */
    public static void registerPumpRule(CloudworksPumpRule rule) { CloudworksPumpRecipes.add(rule); }
    public static void removePumpRule(ResourceLocation id) { CloudworksPumpRecipes.remove(id); }
    public static void clearPumpRules() { CloudworksPumpRecipes.clear(); }
    public static List<String> pumpEnvironmentAxes() { return CloudworksPumpRecipes.axes(); }
    public static List<String> pumpRuleIds() { return CloudworksPumpRecipes.ids(); }
    /**
     * A null biome fails here with NullPointerException; otherwise the lookup uses the biome's
     * string form.
     */
    public static ResourceLocation pumpAxisForBiome(ResourceLocation biome) { return CloudworksPumpRecipes.biome(Objects.requireNonNull(biome).toString()); }

    /**
     * Machine definitions waiting for a drain. A drain empties the list before it calls the
     * registrar, and puts the entries back if the registrar throws.
     */
    private static final List<CloudworksMachineDefinition> MACHINES = new ArrayList<>();
    private static final List<CloudworksExtensionType<?>> EXTENSIONS = new ArrayList<>();
    private static final List<MachineModuleType> UPGRADES = new ArrayList<>();
    private static final List<EnvironmentBehaviorRegistration> ENVIRONMENT_BEHAVIORS = new ArrayList<>();
    /**
     * Matchers tested by isInfiniteEnergyItem in registration order, where the first true result
     * wins; no drain method ever empties this list.
     */
    private static final List<Predicate<ItemStack>> INFINITE_ENERGY_ITEMS = new ArrayList<>();
    private static final List<CloudworksSpecialNodeType> SPECIAL_NODES = new ArrayList<>();
    private static final List<CloudworksAuxiliaryNodeType> AUXILIARY_NODES = new ArrayList<>();
    private static final List<CloudworksCardType> CARDS = new ArrayList<>();
    /**
     * Order matters here because machine queries fold the mutations one after another. A later
     * PROFILE replaces an earlier one, and CLEAR_ADAPTERS resets adapters counted before it.
     */
    private static final List<CloudworksMachineMutation> MACHINE_MUTATIONS = new ArrayList<>();
    private static final List<CloudworksLootInjection> LOOT_INJECTIONS = new ArrayList<>();
    /**
     * Per-category closed flags, each set only after a successful drain of its own list.
     * Registering into a closed category throws IllegalStateException.
     */
    private static boolean extensionsClosed;
    private static boolean lootInjectionsClosed;
    private static boolean upgradesClosed;
    private static boolean specialNodesClosed;
    private static boolean auxiliaryNodesClosed;
    /**
     * Lifecycle code installs and clears these while other threads read them without the lock.
     * Readers copy the field into a local once, so a concurrent shutdown cannot null it between
     * the check and the use.
     */
    private static volatile Services services;
    private static volatile MachineServices machineServices;
    /**
     * Set only at the end of a successful freezeAndDrain. Once it is true, every registration
     * method except the pump-rule ones throws, drainCards throws, and the other drain methods
     * return without doing anything.
     */
    private static boolean frozen;
    private CloudworksAPI() {}

    /** Platform queries and validation for machine facts. */
    public interface MachineServices {
        /**
         * Answers for a stack that matches no pending definition or mutation, and supplies the
         * starting info for the first mutation on an undeclared machine.
         */
        CloudworksMachineInfo machineInfo(ItemStack stack);
        List<CloudworksMachineInfo> machineInfos();
        void applyMachineMutation(CloudworksMachineMutation mutation);
        /**
         * addMutation calls this with the machine's current merged info before storing the
         * mutation, so a throw here rejects the registration.
         */
        void validateMachineMutation(CloudworksMachineMutation mutation, CloudworksMachineInfo before);
        /**
         * pendingSlots is the registered layout, or null when validateMachineAdapter(ItemStack,
         * ...) finds the machine unregistered.
         */
        void validateMachineAdapter(ItemStack machine, CloudworksMachineAdapter adapter, MachineSlotLayout pendingSlots);
        List<MachineModuleType> upgradeTypes();
    }

    /**
     * The last matching definition wins at query time, because machineInfo keeps overwriting its
     * result while scanning MACHINES.
     */
    public static synchronized void registerMachine(CloudworksMachineDefinition definition) {
        if (frozen) throw new IllegalStateException("CloudWorks API registrations are frozen");
        MACHINES.add(Objects.requireNonNull(definition));
    }

    public static void registerMachine(ItemStack machine, MachineExecutionProfile profile,
        MachineSlotLayout slots, CloudworksMachineAdapter adapter, MachineIdentityPolicy identity) {
        // Wraps the single adapter in one recipe mode with id cloudworks:processing, so the
        // machine reports one recipe type and an adapter count of 1.
        registerMachine(new CloudworksMachineDefinition(machine, profile, slots, identity,
            java.util.Collections.singletonList(new CloudworksRecipeMode("cloudworks:processing", 0, null, adapter))));
    }

    /**
     * Reflects only the machine freeze, so this can still return true after individual categories
     * have closed.
     */
    public static synchronized boolean registrationOpen() { return !frozen; }

    /** Adds an alias mutation that resolves the machine to the target. */
    public static synchronized void registerMachineAlias(ItemStack alias, ItemStack target) {
        // At query time the alias takes the target's resolved category and is marked registered;
        // its other fields stay as they were.
        addMutation(new CloudworksMachineMutation(CloudworksMachineMutation.Kind.ALIAS, alias, target, null, null, null, null));
    }

    /** Replaces the machine's profile while keeping its existing upgrade policies. */
    public static synchronized void updateMachineProfile(ItemStack machine, MachineExecutionProfile profile) {
        addMutation(new CloudworksMachineMutation(CloudworksMachineMutation.Kind.PROFILE, machine, null, Objects.requireNonNull(profile), null, null, null));
    }

    /** Registers the machine as a copy of the target's layout, recipe types and adapters, using its own profile. */
    public static synchronized void registerMachineFrom(ItemStack machine, ItemStack target, MachineExecutionProfile profile) {
        addMutation(new CloudworksMachineMutation(CloudworksMachineMutation.Kind.TEMPLATE, machine, target, Objects.requireNonNull(profile), null, null, null));
    }

    public static synchronized void registerMachineAdapter(ItemStack machine, CloudworksMachineAdapter adapter) {
        addMutation(new CloudworksMachineMutation(CloudworksMachineMutation.Kind.ADD_ADAPTER, machine, null, null, Objects.requireNonNull(adapter), null, null));
    }

    /** Allows one custom upgrade module type on the machine, up to the given limit. */
    public static synchronized void acceptMachineUpgrade(ItemStack machine, MachineModuleType upgrade, int maxStack) {
        // Rejects any type that is outside the CUSTOM slot or does not accept the UPGRADE source.
        // maxStack is passed on as given and reaches withCustomType when the info is folded.
        Objects.requireNonNull(upgrade);
        if (upgrade.slot() != MachineModuleType.Slot.CUSTOM || !upgrade.acceptsSource(MachineModuleSource.UPGRADE)) throw new IllegalArgumentException("Only custom upgrade acceptance can be appended");
        addMutation(new CloudworksMachineMutation(CloudworksMachineMutation.Kind.ACCEPT_UPGRADE, machine, null, null, null, null, null, upgrade, maxStack));
    }

    /** Removes all adapters and recipe types from the machine. */
    public static synchronized void clearMachineAdapters(ItemStack machine) {
        addMutation(new CloudworksMachineMutation(CloudworksMachineMutation.Kind.CLEAR_ADAPTERS, machine, null, null, null, null, null));
    }

    /** Attaches an energy generator to the machine. */
    public static synchronized void registerEnergyGenerator(ItemStack machine, CloudworksEnergyGenerator generator) {
        addMutation(new CloudworksMachineMutation(CloudworksMachineMutation.Kind.GENERATOR, machine, null, null, null, Objects.requireNonNull(generator), null));
    }

    public static synchronized void registerThermalPlan(ItemStack machine, CloudworksThermalPlan thermal) {
        addMutation(new CloudworksMachineMutation(CloudworksMachineMutation.Kind.THERMAL, machine, null, null, null, null, Objects.requireNonNull(thermal)));
    }

    /**
     * Callers already hold the class lock, and the nested machineInfo call takes it again, which
     * works because Java monitors are reentrant. Validation runs only once machine services are
     * installed; before that, mutations are stored without checks.
     */
    private static void addMutation(CloudworksMachineMutation mutation) {
        if (frozen) throw new IllegalStateException("CloudWorks API registrations are frozen");
        MachineServices platform = machineServices;
        if (platform != null) platform.validateMachineMutation(mutation, machineInfo(mutation.machine()));
        MACHINE_MUTATIONS.add(mutation);
    }

    /**
     * Starts a fresh resolution chain, which is used for cycle detection.
     */
    public static CloudworksMachineInfo machineInfo(ItemStack machine) { return machineInfo(Objects.requireNonNull(machine), new ArrayList<>()); }

    /**
     * Resolves a stack by taking the last matching definition and then folding every matching
     * mutation over it in order. The first mutation on an undeclared machine starts from the
     * platform's info. ALIAS and TEMPLATE recurse into their target with the same resolving list.
     */
    private static CloudworksMachineInfo machineInfo(ItemStack machine, List<ItemStack> resolving) {
        Objects.requireNonNull(machine);
        // Example: A aliases B and B aliases A. Resolving A pushes A, its ALIAS recurses into B
        // with [A], B pushes itself giving [A, B], and its ALIAS recurses into A, which matches
        // the first entry and throws.
        for (ItemStack parent : resolving) if (sameMachine(parent, machine)) throw new IllegalStateException("Cyclic CloudWorks machine alias/template resolution: " + machine);
        // The finally block pops this entry again, so sibling lookups do not see it and a throw
        // leaves the list balanced.
        resolving.add(machine.func_77946_l());
        try {
            CloudworksMachineInfo result = null;
            // Pending declarations and mutations are read under the class lock.
            synchronized(CloudworksAPI.class) {
                // No break here: a later definition for the same stack replaces an earlier one.
                for (CloudworksMachineDefinition definition : MACHINES) if (sameMachine(definition.machine(), machine)) result = info(definition);
                for (CloudworksMachineMutation mutation : MACHINE_MUTATIONS) {
                    if (!sameMachine(mutation.machine(), machine)) continue;
                    result = applyInfoMutation(result == null ? services().machineInfo(machine) : result, mutation, resolving);
                }
            }
            // When no declaration or mutation matches, the platform answers; this throws if
            // machine services are not installed.
            return result == null ? services().machineInfo(machine) : result;
        } finally {
            resolving.remove(resolving.size() - 1);
        }
    }

    /**
     * Builds the full list in three steps. Platform infos come first. Each definition then
     * replaces the entry for its machine or is appended. Each mutation is then folded into the
     * matching entry, or into the platform's info for that machine, which is then appended. The
     * result is unmodifiable.
     */
    public static List<CloudworksMachineInfo> machineInfos() {
        MachineServices platform = services();
        List<CloudworksMachineInfo> result = new ArrayList<>(platform.machineInfos());
        synchronized(CloudworksAPI.class) {
            for (CloudworksMachineDefinition definition : MACHINES) {
                CloudworksMachineInfo info = info(definition);
                int existing = -1;
                for (int i = 0; i < result.size(); i++) if (sameMachine(result.get(i).machine(), info.machine())) { existing = i; break; }
                if (existing < 0) result.add(info); else result.set(existing, info);
            }
            for (CloudworksMachineMutation mutation : MACHINE_MUTATIONS) {
                int index = -1;
                for (int i = 0; i < result.size(); i++) if (sameMachine(result.get(i).machine(), mutation.machine())) { index = i; break; }
                CloudworksMachineInfo info = index < 0 ? platform.machineInfo(mutation.machine()) : result.get(index);
                // Each mutation starts a fresh chain holding only its own machine, so an alias or
                // template pointing back at that machine is caught as a cycle; for example, A
                // aliasing A throws on the first recursion.
                List<ItemStack> resolving = new ArrayList<>();
                resolving.add(mutation.machine().func_77946_l());
                info = applyInfoMutation(info, mutation, resolving);
                if (index < 0) result.add(info); else result.set(index, info);
            }
        }
        return Collections.unmodifiableList(result);
    }

    public static void validateMachineAdapter(ItemStack machine, CloudworksMachineAdapter adapter) {
        // A registered machine supplies its slot layout to the validation.
        CloudworksMachineInfo info = machineInfo(machine);
        // An unregistered machine passes null as the pending layout.
        MachineSlotLayout pending = info.registered() ? info.slots() : null;
        services().validateMachineAdapter(machine, adapter, pending);
    }

    public static void validateMachineAdapter(MachineSlotLayout slots, CloudworksMachineAdapter adapter) {
        // Validates against a layout alone by passing ItemStack.field_190927_a as the machine
        // together with the given layout, which must not be null.
        services().validateMachineAdapter(ItemStack.field_190927_a, adapter, Objects.requireNonNull(slots));
    }

    /**
     * Platform types come first, followed by upgrade types still waiting for their drain. After
     * freezeAndDrainMachineModules empties UPGRADES, only the platform list remains.
     */
    public static List<MachineModuleType> machineModuleTypes() {
        List<MachineModuleType> result = new ArrayList<>(services().upgradeTypes());
        synchronized(CloudworksAPI.class) { result.addAll(UPGRADES); }
        return Collections.unmodifiableList(result);
    }

    private static MachineServices services() {
        MachineServices platform = machineServices;
        if (platform == null) throw new IllegalStateException("CloudWorks machine API is not initialized");
        return platform;
    }

    /**
     * Converts a declaration into query form. Recipe types are the mode ids in declaration order,
     * the adapter count equals the number of modes, the alias target is ItemStack.field_190927_a,
     * and registered is true.
     */
    private static CloudworksMachineInfo info(CloudworksMachineDefinition definition) {
        List<String> modes = new ArrayList<>();
        for (CloudworksRecipeMode mode : definition.modes()) modes.add(mode.id());
        return new CloudworksMachineInfo(definition.machine(), ItemStack.field_190927_a, definition.profile(), definition.slots(), modes, modes.size(), true,
            definition.generator() != null, definition.thermal(), definition.resolvedCategory());
    }

    /**
     * Copies every field of old, changes only those the mutation kind touches, and rebuilds the
     * info under the mutation's own machine stack.
     */
    private static CloudworksMachineInfo applyInfoMutation(CloudworksMachineInfo old, CloudworksMachineMutation mutation, List<ItemStack> resolving) {
        ItemStack machine = mutation.machine();
        ItemStack alias = old.aliasTarget();
        MachineExecutionProfile profile = old.profile();
        MachineSlotLayout slots = old.slots();
        List<String> recipeTypes = new ArrayList<>(old.recipeTypes());
        int adapters = old.adapterCount();
        boolean registered = old.registered();
        boolean generator = old.hasEnergyGenerator();
        CloudworksThermalPlan thermal = old.thermal();
        CloudworksMachineCategory category = old.category();
        switch (mutation.kind) {
            case ALIAS -> {
                alias = mutation.target();
                category = machineInfo(mutation.target(), resolving).category();
                registered = true;
            }
            // The new profile takes over the upgrade policies of the profile it replaces, so
            // earlier ACCEPT_UPGRADE entries survive.
            case PROFILE -> profile = mutation.profile().inheritUpgradePolicies(profile);
            // Adds one custom type and its limit to the existing upgrade policy and leaves the
            // rest of the profile unchanged.
            case ACCEPT_UPGRADE -> profile = profile.withUpgradePolicy(profile.upgradePolicy().withCustomType(mutation.upgrade(), mutation.upgradeLimit()));
            case TEMPLATE -> {
                // Copies the target's resolved facts rather than its raw declaration, so mutations
                // already folded into the target carry over; the alias target is cleared.
                CloudworksMachineInfo target = machineInfo(mutation.target(), resolving);
                profile = mutation.profile().inheritUpgradePolicies(target.profile());
                slots = target.slots();
                alias = ItemStack.field_190927_a;
                recipeTypes = new ArrayList<>(target.recipeTypes());
                adapters = target.adapterCount();
                generator = target.hasEnergyGenerator();
                thermal = target.thermal();
                category = target.category();
                registered = true;
            }
            // Adds an adapter without adding a recipe type. For example, a declared machine with
            // two modes reports 3 adapters and 2 recipe types after one ADD_ADAPTER.
            case ADD_ADAPTER -> adapters++;
            case CLEAR_ADAPTERS -> { adapters = 0; recipeTypes.clear(); }
            // The category changes only when it is unset or its id starts with cloudworks:. For
            // example, a category with id othermod:smelting stays, while one with id
            // cloudworks:processing becomes GENERATION.
            case GENERATOR -> { generator = true; if (category == null || category.id().startsWith("cloudworks:")) category = CloudworksMachineCategory.GENERATION; }
            // Same rule as GENERATOR but with OTHER, so whether a later THERMAL overrides an
            // earlier GENERATOR depends on GENERATION's own id.
            case THERMAL -> { thermal = mutation.thermal(); if (category == null || category.id().startsWith("cloudworks:")) category = CloudworksMachineCategory.OTHER; }
        }
        return new CloudworksMachineInfo(machine, alias, profile, slots, recipeTypes, adapters, registered, generator, thermal, category);
    }

    /**
     * Null or empty stacks never match, not even each other; a pair must also pass both
     * func_179545_c and func_77970_a.
     */
    private static boolean sameMachine(ItemStack left, ItemStack right) {
        return left != null && right != null && !left.func_190926_b() && !right.func_190926_b()
            && ItemStack.func_179545_c(left, right) && ItemStack.func_77970_a(left, right);
    }

    /**
     * Only code under mekanism.cloudworks.common may install; a second call replaces the earlier
     * services.
     */
    public static void installMachineServices(MachineServices platform) {
        requireInternalLifecycleCaller();
        machineServices = Objects.requireNonNull(platform);
    }

    /**
     * Drains definitions to the registrar without freezing; pending mutations are removed and
     * dropped. Does nothing once frozen.
     */
    public static synchronized void applyPendingMachines(Consumer<CloudworksMachineDefinition> registrar) {
        requireInternalLifecycleCaller();
        applyPendingMachines0(registrar, ignored -> {});
    }

    public static synchronized void applyPendingMachines(Consumer<CloudworksMachineDefinition> registrar,
        Consumer<CloudworksMachineMutation> mutationRegistrar) {
        requireInternalLifecycleCaller();
        applyPendingMachines0(registrar, mutationRegistrar);
    }

    /**
     * Empties both lists before any callback runs. On failure the originals go back at the front,
     * ahead of anything registered during the callbacks, and the exception is rethrown. Items
     * accepted before the failure are restored too and will be offered again on the next drain.
     */
    private static void applyPendingMachines0(Consumer<CloudworksMachineDefinition> registrar, Consumer<CloudworksMachineMutation> mutationRegistrar) {
        if (frozen) return;
        List<CloudworksMachineDefinition> pending = new ArrayList<>(MACHINES);
        List<CloudworksMachineMutation> mutations = new ArrayList<>(MACHINE_MUTATIONS);
        MACHINES.clear();
        MACHINE_MUTATIONS.clear();
        try {
            for (CloudworksMachineDefinition declaration : pending) registrar.accept(declaration);
            for (CloudworksMachineMutation mutation : mutations) mutationRegistrar.accept(mutation);
        } catch (RuntimeException failure) {
            MACHINES.addAll(0, pending);
            MACHINE_MUTATIONS.addAll(0, mutations);
            throw failure;
        }
    }

    /**
     * Rejected once the API is frozen or the extension list has been drained.
     */
    public static synchronized void registerExtension(CloudworksExtensionType<?> type) {
        if (frozen || extensionsClosed) throw new IllegalStateException("CloudWorks extension registrations are closed");
        EXTENSIONS.add(Objects.requireNonNull(type));
    }
    /** Registers a loot injection; closed once the injections are drained or the API is frozen. */
    public static synchronized void registerLootInjection(CloudworksLootInjection injection) {
        if (frozen || lootInjectionsClosed) throw new IllegalStateException("CloudWorks loot-injection registrations are closed");
        LOOT_INJECTIONS.add(Objects.requireNonNull(injection));
    }
    /**
     * Until drained, entries here also appear in machineModuleTypes.
     */
    public static synchronized void registerMachineModule(MachineModuleType type) {
        if (frozen || upgradesClosed) throw new IllegalStateException("CloudWorks upgrade registrations are closed");
        UPGRADES.add(Objects.requireNonNull(type));
    }

    /** Registers a machine-environment behavior for the given machine item. */
    public static synchronized void registerMachineEnvironmentBehavior(ItemStack machine, MachineModuleType<?> behavior) {
        // Shares the upgrades' closed flag, so these registrations stop once machine modules are
        // drained.
        if (frozen || upgradesClosed) throw new IllegalStateException("CloudWorks API registrations are frozen");
        Objects.requireNonNull(machine);
        Objects.requireNonNull(behavior);
        if (!behavior.acceptsSource(MachineModuleSource.MACHINE_ENVIRONMENT)) throw new IllegalArgumentException("Behavior does not accept machine environment source");
        ENVIRONMENT_BEHAVIORS.add(new EnvironmentBehaviorRegistration(machine, behavior));
    }

    /**
     * Returns the behavior from the first registration whose stored stack passes both ItemStack
     * comparisons, or null. No drain method empties this list, so lookups keep working after the
     * freeze.
     */
    public static synchronized MachineModuleType<?> machineEnvironmentBehavior(ItemStack machine) {
        for (EnvironmentBehaviorRegistration registration : ENVIRONMENT_BEHAVIORS)
            if (ItemStack.func_179545_c(registration.machine, machine) && ItemStack.func_77970_a(registration.machine, machine)) return registration.behavior;
        return null;
    }

    public static synchronized void registerInfiniteEnergyItem(Predicate<ItemStack> matcher) {
        if (frozen || upgradesClosed) throw new IllegalStateException("CloudWorks API registrations are frozen");
        INFINITE_ENERGY_ITEMS.add(Objects.requireNonNull(matcher));
    }

    /**
     * Returns false for null or empty stacks. A matcher that throws a RuntimeException or
     * LinkageError counts as no match, and the scan moves on to the next one.
     */
    public static synchronized boolean isInfiniteEnergyItem(ItemStack stack) {
        if (stack == null || stack.func_190926_b()) return false;
        for (Predicate<ItemStack> matcher : INFINITE_ENERGY_ITEMS) {
            try { if (matcher.test(stack)) return true; } catch (RuntimeException | LinkageError ignored) {}
        }
        return false;
    }

    /**
     * Pairs a machine stack with its environment behavior for lookup by
     * machineEnvironmentBehavior.
     */
    private static final class EnvironmentBehaviorRegistration {
        private final ItemStack machine;
        private final MachineModuleType<?> behavior;
        private EnvironmentBehaviorRegistration(ItemStack machine, MachineModuleType<?> behavior) {
            // Stored as a single-item copy so the caller's stack can change freely.
            this.machine = machine.func_77946_l(); this.machine.func_190920_e(1); this.behavior = behavior;
        }
    }
    public static synchronized void registerSpecialNodeType(CloudworksSpecialNodeType type) {
        if (frozen || specialNodesClosed) throw new IllegalStateException("CloudWorks special-node registrations are closed");
        SPECIAL_NODES.add(Objects.requireNonNull(type));
    }
    public static synchronized void registerAuxiliaryNodeType(CloudworksAuxiliaryNodeType type) {
        if (frozen || auxiliaryNodesClosed) throw new IllegalStateException("CloudWorks auxiliary-node registrations are closed");
        AUXILIARY_NODES.add(Objects.requireNonNull(type));
    }

    /**
     * Card types have no closed flag of their own; only the freeze stops them. The list is kept
     * after drains so that rebindCards can replay it.
     */
    public static synchronized void registerCardType(CloudworksCardType type) {
        if (frozen) throw new IllegalStateException("CloudWorks API registrations are frozen");
        CARDS.add(Objects.requireNonNull(type));
    }

    /**
     * Without installed services this returns a stage that has already failed instead of throwing,
     * and null arguments are checked only after that test.
     */
    public static CompletionStage<CloudworksSnapshot> query(UUID actor, UUID network, CloudworksQuery query) {
        Services current = services;
        if (current == null) {
            CompletableFuture<CloudworksSnapshot> failed = new CompletableFuture<>();
            failed.completeExceptionally(new IllegalStateException("CloudWorks server is not running"));
            return failed;
        }
        return current.query(Objects.requireNonNull(actor), Objects.requireNonNull(network), Objects.requireNonNull(query));
    }

    /**
     * Null arguments are rejected first. Without services the result is a completed UNAVAILABLE
     * refusal, not a failed stage; transfer below behaves the same way.
     */
    public static CompletionStage<CloudworksDepositResult> deposit(UUID actor, UUID network, CloudworksDepositRequest request) {
        Objects.requireNonNull(actor); Objects.requireNonNull(network); Objects.requireNonNull(request);
        Services current = services;
        if (current == null) return CompletableFuture.completedFuture(CloudworksDepositResult.refused(CloudworksDepositResult.Status.UNAVAILABLE, "cloudworks.error.storage"));
        return current.deposit(actor, network, request);
    }

    public static CompletionStage<CloudworksTransferResult> transfer(UUID actor, UUID network, CloudworksTransferRequest request) {
        Objects.requireNonNull(actor); Objects.requireNonNull(network); Objects.requireNonNull(request);
        Services current = services;
        if (current == null) return CompletableFuture.completedFuture(CloudworksTransferResult.refused(CloudworksTransferResult.Status.UNAVAILABLE, "cloudworks.error.storage"));
        return current.transfer(actor, network, request);
    }

    /**
     * Unlike the other forwarding calls, this throws at once when no services are installed.
     */
    public static AutoCloseable subscribe(UUID actor, UUID network, Consumer<List<CloudworksEvent>> listener) {
        Services current = services;
        if (current == null) throw new IllegalStateException("CloudWorks server is not running");
        return current.subscribe(Objects.requireNonNull(actor), Objects.requireNonNull(network), Objects.requireNonNull(listener));
    }

    public static CloudworksCardResult useCard(EntityPlayer player, EnumHand hand, ResourceLocation cardType) {
        Services current = services;
        // When no services are installed this returns an UNAVAILABLE result with 0, the storage
        // error key and an empty argument array.
        if (current == null) return new CloudworksCardResult(CloudworksCardResult.Status.UNAVAILABLE, 0, "cloudworks.error.storage", new Object[0]);
        return current.useCard(Objects.requireNonNull(player), Objects.requireNonNull(hand), Objects.requireNonNull(cardType));
    }

    /**
     * An implementation that does not override deposit or transfer refuses every such request as
     * UNAVAILABLE; emit, flushEvents and close do nothing by default.
     */
    public interface Services {
        CompletionStage<CloudworksSnapshot> query(UUID actor, UUID network, CloudworksQuery query);
        AutoCloseable subscribe(UUID actor, UUID network, Consumer<List<CloudworksEvent>> listener);
        CloudworksCardResult useCard(EntityPlayer actor, EnumHand hand, ResourceLocation cardType);
        default CompletionStage<CloudworksDepositResult> deposit(UUID actor, UUID network, CloudworksDepositRequest request) {
            return CompletableFuture.completedFuture(CloudworksDepositResult.refused(CloudworksDepositResult.Status.UNAVAILABLE, "cloudworks.error.storage"));
        }
        default CompletionStage<CloudworksTransferResult> transfer(UUID actor, UUID network, CloudworksTransferRequest request) {
            return CompletableFuture.completedFuture(CloudworksTransferResult.refused(CloudworksTransferResult.Status.UNAVAILABLE, "cloudworks.error.storage"));
        }
        default void emit(CloudworksEvent event) {}
        default void flushEvents() {}
        default void close() {}
    }

    /**
     * Accepts null, which stops forwarding without calling close on the previous services.
     */
    public static void installServices(Services implementation) { requireInternalLifecycleCaller(); services = implementation; }
    /**
     * Events are dropped while no services are installed.
     */
    public static void emit(CloudworksEvent event) { Services current = services; if (current != null) current.emit(event); }
    public static void flushEvents() {
        // Module events are flushed first, even when no services are installed.
        CloudworksModuleEvents.flush();
        Services current = services;
        if (current != null) current.flushEvents();
    }
    public static void shutdownServices() {
        CloudworksModuleEvents.clear();
        // The field is cleared before close runs, so calls arriving during close already see no
        // services.
        Services current = services;
        services = null;
        if (current != null) current.close();
    }

    /**
     * Throws rather than returning when frozen. Offers every card without removing any, so later
     * calls see the same list. A failing registrar is wrapped, and the remaining cards are
     * skipped.
     */
    public static synchronized void drainCards(Consumer<CloudworksCardType> registrar) {
        requireInternalLifecycleCaller();
        if (frozen) throw new IllegalStateException("Card registrations are frozen");
        List<CloudworksCardType> pending = new ArrayList<>(CARDS);
        try { for (CloudworksCardType card : pending) registrar.accept(card); }
        catch (RuntimeException failure) { throw new IllegalStateException("Card registration failed", failure); }
    }

    /** Runs the registrar again over every declared card type without removing any. */
    public static synchronized void rebindCards(Consumer<CloudworksCardType> registrar) {
        requireInternalLifecycleCaller();
        Objects.requireNonNull(registrar);
        try { for (CloudworksCardType card : CARDS) registrar.accept(card); }
        catch (RuntimeException failure) { throw new IllegalStateException("Card service binding failed", failure); }
    }

    /**
     * This form drops pending mutations after the definitions are drained.
     */
    public static synchronized void freezeAndDrain(Consumer<CloudworksMachineDefinition> registrar) {
        requireInternalLifecycleCaller();
        freezeAndDrain0(registrar, ignored -> {}, () -> {});
    }

    public static synchronized void freezeAndDrain(Consumer<CloudworksMachineDefinition> registrar, Consumer<CloudworksMachineMutation> mutationRegistrar) {
        requireInternalLifecycleCaller();
        freezeAndDrain0(registrar, mutationRegistrar, () -> {});
    }

    public static synchronized void freezeAndDrain(Consumer<CloudworksMachineDefinition> registrar,
        Consumer<CloudworksMachineMutation> mutationRegistrar, Runnable validateBeforeFreeze) {
        requireInternalLifecycleCaller();
        freezeAndDrain0(registrar, mutationRegistrar, validateBeforeFreeze);
    }

    /**
     * The auxiliary lists must already be empty. Definitions go to registrar, then mutations go to
     * mutationRegistrar, then validateBeforeFreeze runs. A failure at any step appends everything
     * back to the pending lists and leaves the API unfrozen, so the whole sequence can be retried.
     * Only a complete pass sets frozen.
     */
    private static void freezeAndDrain0(Consumer<CloudworksMachineDefinition> registrar,
        Consumer<CloudworksMachineMutation> mutationRegistrar, Runnable validateBeforeFreeze) {
        Objects.requireNonNull(registrar); Objects.requireNonNull(mutationRegistrar); Objects.requireNonNull(validateBeforeFreeze);
        if (frozen) return;
        // Card types, environment behaviors and infinite-energy matchers are not part of this
        // check.
        if (!EXTENSIONS.isEmpty() || !UPGRADES.isEmpty() || !SPECIAL_NODES.isEmpty() || !AUXILIARY_NODES.isEmpty() || !LOOT_INJECTIONS.isEmpty()) {
            throw new IllegalStateException("CloudWorks auxiliary API declarations were not drained before machine freeze");
        }
        List<CloudworksMachineDefinition> declarations = new ArrayList<>(MACHINES);
        List<CloudworksMachineMutation> mutations = new ArrayList<>(MACHINE_MUTATIONS);
        MACHINES.clear();
        MACHINE_MUTATIONS.clear();
        try {
            for (CloudworksMachineDefinition definition : declarations) {
                try { registrar.accept(definition); }
                catch (RuntimeException failure) {
                    // Wraps the failure with the machine it concerns, formatted by describe.
                    throw new IllegalStateException("CloudWorks API machine registration failed for " + describe(definition), failure);
                }
            }
            for (CloudworksMachineMutation mutation : mutations) {
                try { mutationRegistrar.accept(mutation); }
                catch (RuntimeException failure) { throw new IllegalStateException("CloudWorks API machine customization failed for " + mutation.machine(), failure); }
            }
            validateBeforeFreeze.run();
        } catch (RuntimeException failure) {
            MACHINES.addAll(declarations); MACHINE_MUTATIONS.addAll(mutations); throw failure;
        }
        frozen = true;
    }

    /**
     * Does nothing once frozen or already drained. Extension registration closes only after every
     * type is accepted; on failure the types return to the list and it stays open.
     */
    public static synchronized void freezeAndDrainExtensions(Consumer<CloudworksExtensionType<?>> registrar) {
        Objects.requireNonNull(registrar);
        if (frozen || extensionsClosed) return;
        requireInternalLifecycleCaller();
        List<CloudworksExtensionType<?>> declarations = new ArrayList<>(EXTENSIONS);
        EXTENSIONS.clear();
        try {
            for (CloudworksExtensionType<?> type : declarations) {
                try { registrar.accept(type); } catch (RuntimeException failure) {
                    throw new IllegalStateException("CloudWorks extension registration failed for " + type.id(), failure);
                }
            }
        } catch (RuntimeException failure) { EXTENSIONS.addAll(declarations); throw failure; }
        extensionsClosed = true;
    }

    /** Hands the declared loot injections to the registrar and closes further loot-injection registration. */
    public static synchronized void freezeAndDrainLootInjections(Consumer<CloudworksLootInjection> registrar) {
        Objects.requireNonNull(registrar);
        if (frozen || lootInjectionsClosed) return;
        requireInternalLifecycleCaller();
        List<CloudworksLootInjection> declarations = new ArrayList<>(LOOT_INJECTIONS);
        LOOT_INJECTIONS.clear();
        try {
            for (CloudworksLootInjection injection : declarations) {
                try { registrar.accept(injection); } catch (RuntimeException failure) {
                    throw new IllegalStateException("CloudWorks loot injection registration failed for " + injection.describeTarget(), failure);
                }
            }
        } catch (RuntimeException failure) { LOOT_INJECTIONS.addAll(declarations); throw failure; }
        lootInjectionsClosed = true;
    }

    /**
     * Same drain-then-close pattern as extensions. Once it succeeds, UPGRADES is empty and new
     * upgrade, environment-behavior and infinite-energy registrations are rejected.
     */
    public static synchronized void freezeAndDrainMachineModules(Consumer<MachineModuleType> registrar) {
        Objects.requireNonNull(registrar);
        if (frozen || upgradesClosed) return;
        requireInternalLifecycleCaller();
        List<MachineModuleType> declarations = new ArrayList<>(UPGRADES);
        UPGRADES.clear();
        try {
            for (MachineModuleType type : declarations) {
                try { registrar.accept(type); } catch (RuntimeException failure) {
                    throw new IllegalStateException("CloudWorks upgrade type registration failed for " + type.id(), failure);
                }
            }
        } catch (RuntimeException failure) { UPGRADES.addAll(declarations); throw failure; }
        upgradesClosed = true;
    }

    /**
     * Same drain-then-close pattern; on success SPECIAL_NODES is left empty, as freezeAndDrain
     * requires.
     */
    public static synchronized void freezeAndDrainSpecialNodes(Consumer<CloudworksSpecialNodeType> registrar) {
        Objects.requireNonNull(registrar);
        if (frozen || specialNodesClosed) return;
        requireInternalLifecycleCaller();
        List<CloudworksSpecialNodeType> declarations = new ArrayList<>(SPECIAL_NODES);
        SPECIAL_NODES.clear();
        try {
            for (CloudworksSpecialNodeType type : declarations) {
                try { registrar.accept(type); } catch (RuntimeException failure) {
                    throw new IllegalStateException("CloudWorks special node registration failed for " + type.id(), failure);
                }
            }
        } catch (RuntimeException failure) { SPECIAL_NODES.addAll(declarations); throw failure; }
        specialNodesClosed = true;
    }

    /**
     * Same drain-then-close pattern; on success AUXILIARY_NODES is left empty, as freezeAndDrain
     * requires.
     */
    public static synchronized void freezeAndDrainAuxiliaryNodes(Consumer<CloudworksAuxiliaryNodeType> registrar) {
        Objects.requireNonNull(registrar);
        if (frozen || auxiliaryNodesClosed) return;
        requireInternalLifecycleCaller();
        List<CloudworksAuxiliaryNodeType> declarations = new ArrayList<>(AUXILIARY_NODES);
        AUXILIARY_NODES.clear();
        try {
            for (CloudworksAuxiliaryNodeType type : declarations) {
                try { registrar.accept(type); } catch (RuntimeException failure) {
                    throw new IllegalStateException("CloudWorks auxiliary-node registration failed for " + type.id(), failure);
                }
            }
        } catch (RuntimeException failure) { AUXILIARY_NODES.addAll(declarations); throw failure; }
        auxiliaryNodesClosed = true;
    }

    private static void requireInternalLifecycleCaller() {
        // Index 2 is the caller of the API method that invoked this check.
        StackTraceElement[] stack = new Throwable().getStackTrace();
        // A stack shorter than three frames yields an empty name, which fails the prefix test.
        String caller = stack.length > 2 ? stack[2].getClassName() : "";
        // Every public install and drain method calls this directly rather than through a helper,
        // so frame 2 is the outside caller for each of them.
        if (!caller.startsWith("mekanism.cloudworks.common.")) throw new IllegalStateException("CloudWorks API declarations are drained only by the CloudWorks lifecycle, caller: " + caller);
    }

    /**
     * Names the machine by its registry name, or by the item class's simple name when that is
     * null, then appends @ and the func_77952_i value.
     */
    private static String describe(CloudworksMachineDefinition definition) {
        String machine = definition.machine().func_77973_b().getRegistryName() == null ? definition.machine().func_77973_b().getClass().getSimpleName()
            : definition.machine().func_77973_b().getRegistryName().toString();
        return machine + "@" + definition.machine().func_77952_i();
    }

    /**
     * Clears every pending list and reopens each category, but leaves the installed services and
     * machine services in place.
     */
    static synchronized void resetForTests() {
        MACHINES.clear(); MACHINE_MUTATIONS.clear(); EXTENSIONS.clear(); UPGRADES.clear(); SPECIAL_NODES.clear(); AUXILIARY_NODES.clear(); CARDS.clear(); ENVIRONMENT_BEHAVIORS.clear(); INFINITE_ENERGY_ITEMS.clear(); LOOT_INJECTIONS.clear();
        extensionsClosed = false; lootInjectionsClosed = false; upgradesClosed = false; specialNodesClosed = false; auxiliaryNodesClosed = false; frozen = false;
    }
}
