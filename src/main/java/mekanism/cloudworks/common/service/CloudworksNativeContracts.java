/*
 * Captures immutable snapshots of registry-derived data on ordinary threads and serves them to
 * Runtime workers. The snapshot holds frozen recipe views per adapter, recipe entries grouped by
 * machine item, infusion conversions, machine templates and upgrade settings. worker() pins the
 * current snapshot in a thread-local, and workers read only that pinned snapshot. Non-worker
 * callers refresh first, and the refresh rebuilds only when a version fingerprint has moved. prime
 * and primeGeneration must run before workers start, because they record every descriptor a worker
 * may resolve through resource(tag). generationPlans freezes one generator plan per node and
 * branch, and each distinct failure is logged once.
 */
package mekanism.cloudworks.common.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Predicate;

import mekanism.api.infuse.InfuseObject;
import mekanism.api.infuse.InfuseRegistry;
import mekanism.api.qio.resource.QIOResourceCodecs;
import mekanism.api.qio.resource.QIOResourceDescriptor;
import mekanism.cloudworks.api.CloudworksInfuseResourceCodec;
import mekanism.cloudworks.api.environment.CloudworksGenerationContext;
import mekanism.cloudworks.api.environment.CloudworksGenerationPlan;
import mekanism.cloudworks.api.machine.CloudworksEnergyGenerator;
import mekanism.cloudworks.api.machine.CloudworksMachineAdapter;
import mekanism.cloudworks.api.machine.CloudworksMachineRegistration;
import mekanism.cloudworks.api.machine.CloudworksThermalPlan;
import mekanism.cloudworks.api.machine.MachineExecutionProfile;
import mekanism.cloudworks.api.machine.MachineIdentityPolicy;
import mekanism.cloudworks.api.machine.MachineSlotLayout;
import mekanism.cloudworks.api.module.CloudworksMachineContext;
import mekanism.cloudworks.api.module.MachineModuleType;
import mekanism.cloudworks.common.config.CloudworksConfig;
import mekanism.cloudworks.common.data.CloudworksData;
import mekanism.cloudworks.common.data.CloudworksInventory;
import mekanism.cloudworks.common.data.CloudworksResourceCredit;
import mekanism.cloudworks.common.data.CloudworksResourceStack;
import mekanism.cloudworks.common.data.MachineNodeData;
import mekanism.cloudworks.common.data.ProductionLineData;
import mekanism.cloudworks.common.recipe.CloudworksAsyncRecipeAdmission;
import mekanism.cloudworks.common.recipe.CloudworksFrozenRecipeView;
import mekanism.cloudworks.common.recipe.SpecialMachineAdapter;
import mekanism.cloudworks.common.registry.CloudworksMachineAdapters;
import mekanism.cloudworks.common.registry.CloudworksNodeMechanisms;
import mekanism.cloudworks.common.registry.CloudworksRegistries;
import mekanism.cloudworks.common.registry.MachineKey;
import mekanism.cloudworks.common.upgrade.CloudworksMachineModuleRegistry;
import mekanism.cloudworks.common.upgrade.CloudworksUpgradeEffects;
import mekanism.common.InfuseStorage;
import mekanism.common.Mekanism;
import mekanism.common.recipe.RecipeHandler;

import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;

public final class CloudworksNativeContracts {
    /**
     * True only while the thread is inside worker(); refresh, generationPlans and primeGeneration
     * throw when it is set, and snapshot() then reads PINNED instead of refreshing.
     */
    private static final ThreadLocal<Boolean> WORKER = ThreadLocal.withInitial(() -> false);
    /**
     * Snapshot fixed for this thread when worker() was entered; it may be null if nothing was
     * captured yet, in which case snapshot() throws inside the worker.
     */
    private static final ThreadLocal<Snapshot> PINNED = new ThreadLocal<>();
    /**
     * Volatile so a thread entering worker() pins the latest published snapshot; it is replaced
     * whole, and only its concurrent caches change afterwards.
     */
    private static volatile Snapshot current;
    /**
     * Holds generator class, failure class and message triples already logged, so a generator
     * failing the same way every cycle logs once until clear().
     */
    private static final Set<String> refusedGenerators = ConcurrentHashMap.newKeySet();

    private CloudworksNativeContracts() {
    }

    /**
     * Synchronized, so only one capture runs at a time and it cannot interleave with clear().
     */
    public static synchronized void refresh() {
        if (WORKER.get()) throw new IllegalStateException("Native capture requested by Runtime worker");
        long registry = CloudworksRegistries.version();
        int recipes = RecipeHandler.getGlobalRecipeVersion();
        Map<ItemStack, InfuseObject> infuseMap = InfuseRegistry.getObjectMap();
        // Cheap fingerprint of the infuse map built from its identity and size; for example, the
        // same map object growing from 4 to 5 entries raises the value by 1 and forces a rebuild.
        int infuseVersion = 31 * System.identityHashCode(infuseMap) + infuseMap.size();
        int[] upgrades = CloudworksUpgradeEffects.settings();
        // Returns early only when all four fingerprints match; Arrays.equals compares the upgrade
        // settings element by element.
        if (current != null && current.registry == registry &&
                current.recipes == recipes && current.infuseVersion == infuseVersion &&
                Arrays.equals(upgrades, current.upgradeSettings)) return;
        // Keyed by adapter identity, and computeIfAbsent makes an adapter shared by several
        // machines get captured once per refresh.
        Map<Object, Optional<CloudworksFrozenRecipeView>> views = new IdentityHashMap<>();
        Map<String, List<CloudworksFrozenRecipeView.Entry>> byMachine = new HashMap<>();
        CloudworksMachineAdapters.snapshot().forEach((machine, adapters) -> {
            List<CloudworksFrozenRecipeView.Entry> entries =
                    byMachine.computeIfAbsent(itemKey(machine.displayStack().func_77955_b(new NBTTagCompound())), ignored -> new ArrayList<>());
            for (CloudworksMachineAdapter adapter : adapters) {
                Optional<CloudworksFrozenRecipeView> view = views.computeIfAbsent(adapter, ignored -> CloudworksAsyncRecipeAdmission.capture(adapter));
                view.ifPresent(frozen -> entries.addAll(frozen.entries()));
            }
        });
        // Node-mechanism adapters are only peeked, not captured, and put overwrites any view the
        // machine loop stored for the same adapter.
        for (CloudworksMachineAdapter adapter : CloudworksNodeMechanisms.frozenAdapters()) {
            CloudworksMachineRegistration registration = CloudworksMachineAdapters.registration(adapter);
            Optional<CloudworksFrozenRecipeView> view = CloudworksAsyncRecipeAdmission.peek(adapter);
            views.put(adapter, view);
            view.ifPresent(frozen -> byMachine.computeIfAbsent(itemKey(registration.machine()
                    .func_77955_b(new NBTTagCompound())), ignored -> new ArrayList<>()).addAll(frozen.entries()));
        }
        List<Infusion> infusions = new ArrayList<>();
        Map<String, List<NativeMachine>> machines = new HashMap<>();
        for (MachineKey key : CloudworksRegistries.profileSnapshot().keySet()) {
            ItemStack stack = key.displayStack();
            // Template node with an all-zero UUID and zero counts; capabilities() is called here
            // on the capturing thread, before workers share the template through machine().
            MachineNodeData template = new MachineNodeData(new UUID(0L, 0L), stack, 0, 0);
            template.capabilities();
            machines.computeIfAbsent(itemKey(stack.func_77955_b(new NBTTagCompound())),
                    ignored -> new ArrayList<>()).add(new NativeMachine(template, key, CloudworksRegistries.identityPolicy(stack)));
        }
        // Only entries with a type and a positive stored amount become conversions, so infusion()
        // never returns a zero-amount match.
        for (Map.Entry<ItemStack, InfuseObject> entry : InfuseRegistry.getObjectMap().entrySet()) {
            InfuseObject object = entry.getValue();
            if (object != null && object.type != null && object.stored > 0) {
                infusions.add(new Infusion(entry.getKey(), object));
            }
        }
        // Versions are read again after capture; if either moved, the method throws and current
        // keeps the previous snapshot rather than one mixing old and new data.
        if (registry != CloudworksRegistries.version() || recipes != RecipeHandler.getGlobalRecipeVersion()) {
            throw new IllegalStateException("Native registry changed during capture");
        }
        // Published only at the end, so a reader of current sees either the old snapshot or the
        // complete new one.
        current = new Snapshot(registry, recipes, infuseVersion, views, infusions, byMachine, upgrades, machines);
    }

    /**
     * After this, the next non-worker snapshot() call recaptures from scratch, and a worker
     * entered before a new capture pins null and throws.
     */
    public static synchronized void clear() {
        current = null;
        refusedGenerators.clear();
    }

    /**
     * Non-worker callers always refresh first, which is a no-op when nothing changed, and then
     * read current; workers never trigger a capture.
     */
    private static Snapshot snapshot() {
        Snapshot snapshot = WORKER.get() ? PINNED.get() : current;
        if (!WORKER.get()) {
            refresh();
            snapshot = current;
        }
        if (snapshot == null) throw new IllegalStateException("Native contracts have not been captured");
        return snapshot;
    }

    /**
     * A missing key yields null and falls back to a live peek, while a key captured as
     * Optional.empty is returned as is.
     */
    public static Optional<CloudworksFrozenRecipeView> view(CloudworksMachineAdapter adapter) {
        Optional<CloudworksFrozenRecipeView> frozen = snapshot().views.get(adapter);
        return frozen != null ? frozen : CloudworksAsyncRecipeAdmission.peek(adapter);
    }

    /** A special adapter has a frozen view only when it can capture one itself. */
    public static Optional<CloudworksFrozenRecipeView> special(SpecialMachineAdapter adapter) {
        // Does not consult the snapshot, so the view is captured again on every call.
        return adapter instanceof CloudworksAsyncRecipeAdmission.FreezableView view ? view.captureFrozenView()
              : Optional.empty();
    }

    /**
     * Only item-stack descriptors can match; the first conversion that matches, in registry
     * iteration order, wins, and anything else returns null.
     */
    public static Infusion infusion(QIOResourceDescriptor resource) {
        if (!QIOResourceCodecs.ITEM_STACK_ID.equals(resource.getCodecId())) {
            return null;
        }
        for (Infusion infusion : snapshot().infusions) {
            if (infusion.matches(resource)) return infusion;
        }
        return null;
    }

    /**
     * Primes with the origin's own decoded lines.
     */
    public static void prime(CloudworksResourceSymbols symbols, CloudworksPlayerDataManager.VirtualSnapshot origin) {
        prime(symbols, origin, origin.lines());
    }

    /**
     * Records, in order: module outputs, process credits, outputs of each adapter's recipe view,
     * cloud inventory keys, descriptor tags, resources in node tags, and recipe outputs of
     * machines named by node tags. It then adds infusion outputs and finishes with one pass over
     * everything the symbol table holds.
     */
    public static void prime(CloudworksResourceSymbols symbols, CloudworksPlayerDataManager.VirtualSnapshot origin, List<ProductionLineData> decodedLines) {
        Snapshot snapshot = snapshot();
        // Identity set, so a view shared by many nodes is expanded once per call.
        Set<CloudworksFrozenRecipeView> primed = Collections.newSetFromMap(new IdentityHashMap<>());
        for (MachineModuleType<?> type : CloudworksMachineModuleRegistry.snapshot().values()) {
            for (QIOResourceDescriptor output : type.module().outputResources()) remember(symbols, output);
        }
        for (ProductionLineData line : decodedLines) {
            for (MachineNodeData node : line.machines()) {
                for (CloudworksResourceCredit credit : node.processCredits().values()) remember(symbols, credit.resource);
            }
        }
        for (ProductionLineData line : decodedLines) {
            for (MachineNodeData node : line.machines()) for (CloudworksMachineAdapter adapter : node.capabilities().allAdapters())
                CloudworksAsyncRecipeAdmission.peek(adapter).ifPresent(view -> {
                // The per-view resource list is cached in the snapshot, so later prime calls on
                // the same snapshot reuse it.
                if (primed.add(view)) for (QIOResourceDescriptor resource : snapshot.primeResources.computeIfAbsent(view,
                        CloudworksNativeContracts::primeResources)) remember(symbols, resource);
            });
        }
        CloudworksData cloud = origin.cloud();
        // Inventory keys only get symbol ids here; the final pass over symbols.descriptors()
        // records whatever the table then lists.
        for (CloudworksInventory inventory : Arrays.asList(cloud.receiving(), cloud.transfer(), cloud.sending())) inventory.snapshot().keySet().forEach(symbols::id);
        origin.visitDescriptorTags(tag -> remember(symbols, QIOResourceDescriptor.read(tag)));
        Set<String> selected = new HashSet<>();
        origin.visitNodeTags(tag -> {
            // Node's machine compound is reduced to the same "id:Damage" form used as the
            // byMachine key.
            selected.add(itemKey(tag.func_74775_l("machine")));
            for (String name : new String[]{"inputs", "outputs", "templates"}) {
                // Type 10 selects compound entries; each element's "descriptor" compound is read
                // and given an id.
                NBTTagList resources = tag.func_150295_c(name, 10);
                for (int index = 0; index < resources.func_74745_c(); index++) {
                    symbols.id(QIOResourceDescriptor.read(resources.func_150305_b(index).func_74775_l("descriptor")));
                }
            }
        });
        // Only machines actually present in node tags have their recipe output templates recorded.
        for (String machine : selected) for (CloudworksFrozenRecipeView.Entry entry :
                snapshot.byMachine.getOrDefault(machine, Collections.emptyList())) {
            entry.outputTemplate().forEach(output -> remember(symbols, output.descriptor()));
            entry.chanceOutputTemplate().forEach(output -> remember(symbols, output.descriptor()));
            entry.choiceOutputTemplate().forEach(output -> remember(symbols, output.descriptor()));
        }
        for (Infusion infusion : snapshot.infusions) remember(symbols, infusion.output);
        // Final pass, so every descriptor the symbol table knows, including ones given only an id
        // above, also gets an entry in the snapshot's resource maps.
        for (QIOResourceDescriptor resource : symbols.descriptors()) remember(symbols, resource);
    }

    /**
     * Gives the descriptor a symbol id and stores it under its serialized NBT string, so
     * resource(tag) on a worker can resolve it without touching registries.
     */
    private static void remember(CloudworksResourceSymbols symbols,
                                 QIOResourceDescriptor resource) {
        symbols.id(resource);
        Snapshot snapshot = snapshot();
        // resourceKeys is keyed by toString, so only the first remember of a descriptor serializes
        // it and fills resources.
        snapshot.resourceKeys.computeIfAbsent(resource.toString(), ignored -> {
            String serialized = resource.write().toString();
            snapshot.resources.put(serialized, resource);
            return serialized;
        });
    }

    /**
     * Deduplicates by toString while keeping first-seen order; for example, an entry whose credit
     * resource equals its output yields one element.
     */
    private static List<QIOResourceDescriptor> primeResources(CloudworksFrozenRecipeView view) {
        Map<String, QIOResourceDescriptor> resources = new LinkedHashMap<>();
        for (CloudworksFrozenRecipeView.Entry entry : view.entries()) {
            if (entry.definition() != null && entry.definition().creditResource() != null) {
                QIOResourceDescriptor resource = entry.definition().creditResource();
                resources.put(resource.toString(), resource);
            }
            entry.outputTemplate().forEach(output -> resources.put(output.descriptor().toString(), output.descriptor()));
            entry.chanceOutputTemplate().forEach(output -> resources.put(output.descriptor().toString(), output.descriptor()));
            entry.choiceOutputTemplate().forEach(output -> resources.put(output.descriptor().toString(), output.descriptor()));
        }
        return Collections.unmodifiableList(new ArrayList<>(resources.values()));
    }

    /**
     * Lookup by tag.toString(), which must equal the write().toString() that remember stored; a
     * descriptor never primed throws.
     */
    public static QIOResourceDescriptor resource(NBTTagCompound tag) {
        QIOResourceDescriptor resource = snapshot().resources.get(tag.toString());
        if (resource == null) throw new IllegalArgumentException("Resource was not pre-frozen");
        return resource;
    }

    /**
     * Machine lookup key from written item NBT, for example id "minecraft:stone" with Damage 1
     * gives "minecraft:stone:1"; the item's own tag is left out.
     */
    private static String itemKey(NBTTagCompound item) {
        return item.func_74779_i("id") + ":" + item.func_74765_d("Damage");
    }

    /**
     * Runs work with the current snapshot pinned; the previous flag and pin are restored
     * afterwards, so nested calls unwind correctly.
     */
    public static <T> T worker(Callable<T> work) throws Exception {
        boolean previous = WORKER.get();
        Snapshot previousSnapshot = PINNED.get();
        // Pinned at entry, so a refresh published while the work runs is not seen by it.
        PINNED.set(current);
        WORKER.set(true);
        try {
            return work.call();
        } finally {
            WORKER.set(previous);
            // Removes the thread-local when nothing was pinned before, so a pooled thread does not
            // keep the snapshot alive.
            if (previousSnapshot == null) PINNED.remove();
            else PINNED.set(previousSnapshot);
        }
    }

    public static Map<UUID, CloudworksGenerationPlan> generationPlans(CloudworksPlayerDataManager.VirtualSnapshot origin, CloudworksGenerationContext context) {
        return generationPlans(origin, context, origin.lines());
    }
    /**
     * Refuses workers. The environment is built once per node, then one plan is frozen for the
     * node id and one for each generator branch, keyed by branchId.
     */
    public static Map<UUID, CloudworksGenerationPlan> generationPlans(CloudworksPlayerDataManager.VirtualSnapshot origin, CloudworksGenerationContext context, List<ProductionLineData> decodedLines) {
        if (WORKER.get()) throw new IllegalStateException("Native generator called by Runtime worker");
        Map<UUID, CloudworksGenerationPlan> plans = new HashMap<>();
        // Cloud work rate is capped by config; for example, a rate of 12 with a maximum of 8 gives
        // 8.
        int workRate = Math.min(origin.cloud().workRate(), CloudworksConfig.settings().maxWorkRate);
        for (ProductionLineData line : decodedLines) for (MachineNodeData node : line.machines()) {
            if (!node.active()) continue;
            CloudworksEnergyGenerator generator = node.capabilities().generator();
            // Skips nodes with no generator anywhere before building their environment.
            if (generator == null && node.capabilities().branches().stream()
                    .noneMatch(branch -> branch.generator != null)) continue;
            CloudworksGenerationContext environment = CloudworksNodeEnvironment.generation(line, node, context);
            if (generator != null && node.active()) {
                plans.put(node.nodeId(), freezeGeneration(node, generator,
                        node.capabilities().profile(), workRate, environment));
            }
            for (CloudworksNodeMechanisms.Branch branch : node.capabilities().branches()) if (
                    branch.generator != null && node.active()) plans.put(
                    CloudworksNodeMechanisms.branchId(node.nodeId(), branch.id),
                    freezeGeneration(node, branch.generator, branch.profile, workRate, environment));
        }
        // Read-only, keyed by node id and by branch id.
        return Collections.unmodifiableMap(plans);
    }

    /**
     * Returns a checked plan, or the unsupported plan when the generator or the checks fail.
     */
    private static CloudworksGenerationPlan freezeGeneration(MachineNodeData node,
                                                             CloudworksEnergyGenerator generator,
                                                             MachineExecutionProfile profile,
                                                             int workRate,
                                                             CloudworksGenerationContext context) {
        try {
            // Units equal machineCount times threads (1 without a profile) times workRate; for
            // example, 4 machines, 2 threads and rate 8 give 64. freeze takes an int, so larger
            // values are refused.
            long units = CloudworksQuantities.multiplyLimit(CloudworksQuantities.multiplyLimit(
                    node.machineCount(), profile == null ? 1L : profile.threads()), workRate);
            if (units > Integer.MAX_VALUE) throw new IllegalArgumentException("Generator unit overflow");
            // A null plan becomes a NullPointerException and is handled below like any other
            // refusal.
            CloudworksGenerationPlan plan = Objects.requireNonNull(generator.freeze(new CloudworksMachineContext(
                            node.nodeId(), node.machine(), node.machineCount(), node.active(), node.recipeType(),
                            amounts(node.inputs()), amounts(node.outputs()), amounts(node.templates())),
                    (int) units, context));
            // Each resource output needs an OUTPUT slot with the same codec; an empty port accepts
            // any such slot, otherwise the slot id must equal it.
            for (CloudworksGenerationPlan.ResourceOutput output : plan.resourceOutputs()) {
                boolean port = false;
                for (MachineSlotLayout.Slot slot : node.capabilities().slots().slots()) port |=
                        slot.role() == MachineSlotLayout.PortRole.OUTPUT &&
                                slot.codecId().equals(output.resource().getCodecId()) &&
                                (output.port().isEmpty() || slot.id().equals(output.port()));
                if (!port) throw new IllegalArgumentException("Generation resource lacks an output port");
            }
            return plan;
        } catch (RuntimeException | LinkageError failure) {
            String key = generator.getClass().getName() + "|" + failure.getClass().getName() +
                    "|" + failure.getMessage();
            // Logs only the first occurrence of each key.
            if (refusedGenerators.add(key)) Mekanism.logger.error(
                    "Cloudworks generation contract refused for node " + node.nodeId(), failure);
            return CloudworksGenerationPlan.unsupported();
        }
    }

    /**
     * Must run before worker dispatch so resource(tag) on a worker can resolve every generation
     * output.
     */
    public static void primeGeneration(CloudworksResourceSymbols symbols,
                                       Map<UUID, CloudworksGenerationPlan> plans) {
        if (WORKER.get()) throw new IllegalStateException("Generation resources must prime before worker dispatch");
        for (CloudworksGenerationPlan plan : plans.values()) for (CloudworksGenerationPlan.ResourceOutput output
                : plan.resourceOutputs()) remember(symbols, output.resource());
    }

    public static boolean isWorker() {
        return WORKER.get();
    }

    /**
     * Sums duplicate descriptors in first-seen order; a long overflow throws ArithmeticException,
     * which freezeGeneration turns into a refusal.
     */
    private static Map<QIOResourceDescriptor, Long> amounts(List<CloudworksResourceStack> values) {
        Map<QIOResourceDescriptor, Long> result = new LinkedHashMap<>();
        for (CloudworksResourceStack value : values) result.merge(value.descriptor(), value.amount(), Math::addExact);
        return result;
    }

    /**
     * Returns a copy, so callers cannot alter the snapshot's settings.
     */
    public static int[] upgradeSettings() {
        return snapshot().upgradeSettings.clone();
    }

    /**
     * Narrows by "id:Damage", then requires the key rebuilt from the item's tag and the template's
     * policy to equal the template key. It returns the shared template node itself and throws when
     * no template matches.
     */
    public static MachineNodeData machine(NBTTagCompound item) {
        for (NativeMachine template : snapshot().machines.getOrDefault(itemKey(item), Collections.emptyList())) {
            if (template.key.equals(MachineKey.serialized(template.key, item.func_74775_l("tag"), template.policy))) {
                return template.node;
            }
        }
        throw new IllegalArgumentException("Unknown frozen Runtime machine");
    }

    /**
     * Resolves the snapshot once when created, so the predicate keeps using it after later
     * refreshes and never refreshes when applied.
     */
    public static Predicate<NBTTagCompound> thermalFuelMatcher() {
        Snapshot frozen = snapshot();
        return item -> {
            for (NativeMachine template : frozen.machines.getOrDefault(itemKey(item), Collections.emptyList())) {
                if (template.thermalFuel && template.key.equals(MachineKey.serialized(
                        template.key, item.func_74775_l("tag"), template.policy))) return true;
            }
            return false;
        };
    }

    /**
     * Decodes the node tag and checks the main thermal plan, then each branch's plan.
     */
    public static boolean moduleHeatFuel(NBTTagCompound node) {
        MachineNodeData decoded = MachineNodeData.read(node);
        if (heatFuel(decoded.capabilities().thermal())) return true;
        for (CloudworksNodeMechanisms.Branch branch : decoded.capabilities().branches()) {
            if (heatFuel(branch.thermal)) return true;
        }
        return false;
    }

    /**
     * Same decode-and-scan as the heat check, looking for a generator on the node or on any
     * branch.
     */
    private static boolean moduleGenerator(NBTTagCompound node) {
        MachineNodeData decoded = MachineNodeData.read(node);
        if (decoded.capabilities().generator() != null) return true;
        for (CloudworksNodeMechanisms.Branch branch : decoded.capabilities().branches()) {
            if (branch.generator != null) return true;
        }
        return false;
    }

    /**
     * Fuelwood and heat-generator plans count as heat fuel; null counts as none.
     */
    private static boolean heatFuel(CloudworksThermalPlan plan) {
        return plan != null && (plan.kind == CloudworksThermalPlan.Kind.FUELWOOD ||
                plan.kind == CloudworksThermalPlan.Kind.HEAT_GENERATOR);
    }

    /**
     * Converts a matching item into an infuse resource; output is the infuse type with amount 1,
     * and amount is what one item stores.
     */
    public static final class Infusion {
        private final NBTTagCompound item;
        private final NBTTagCompound itemTag;
        private final boolean subtype;
        private final boolean hasTag;
        public final QIOResourceDescriptor output;
        public final int amount;

        Infusion(ItemStack stack, InfuseObject object) {
            item = stack.func_77955_b(new NBTTagCompound());
            subtype = stack.func_77981_g();
            hasTag = stack.func_77942_o();
            itemTag = hasTag ? stack.func_77978_p().func_74737_b() : null;
            output = CloudworksInfuseResourceCodec.descriptor(new InfuseStorage(object.type, 1));
            amount = object.stored;
        }

        /**
         * Id must match; damage is compared only for items with subtypes; tag presence (type 10)
         * must match, and a present tag must be equal.
         */
        boolean matches(QIOResourceDescriptor descriptor) {
            NBTTagCompound candidate = descriptor.getPayload();
            return item.func_74779_i("id").equals(candidate.func_74779_i("id")) &&
                    (!subtype || item.func_74765_d("Damage") == candidate.func_74765_d("Damage")) &&
                    hasTag == candidate.func_150297_b("tag", 10) &&
                    (!hasTag || itemTag.equals(candidate.func_74775_l("tag")));
        }
    }

    /**
     * Captured data is read-only; the three concurrent maps are caches filled lazily by prime and
     * remember, possibly from several threads.
     */
    private static final class Snapshot {
        final long registry;
        final int recipes;
        final int infuseVersion;
        final Map<Object, Optional<CloudworksFrozenRecipeView>> views;
        final List<Infusion> infusions;
        final int[] upgradeSettings;
        final Map<String, List<CloudworksFrozenRecipeView.Entry>> byMachine;
        final Map<String, List<NativeMachine>> machines;
        /**
         * Serialized NBT string to descriptor, read by resource(tag).
         */
        final ConcurrentMap<String, QIOResourceDescriptor> resources =
                new ConcurrentHashMap<>();
        /**
         * Descriptor toString to its serialized string, used to skip repeated serialization.
         */
        final ConcurrentMap<String, String> resourceKeys =
                new ConcurrentHashMap<>();
        /**
         * Per-view resource lists built by primeResources.
         */
        final ConcurrentMap<CloudworksFrozenRecipeView, List<QIOResourceDescriptor>> primeResources =
                new ConcurrentHashMap<>();

        Snapshot(long registry, int recipes, int infuseVersion,
                 Map<Object, Optional<CloudworksFrozenRecipeView>> views, List<Infusion> infusions,
                 Map<String, List<CloudworksFrozenRecipeView.Entry>> byMachine,
                 int[] upgradeSettings, Map<String, List<NativeMachine>> machines) {
            this.registry = registry;
            this.recipes = recipes;
            this.infuseVersion = infuseVersion;
            this.views = Collections.unmodifiableMap(views);
            this.infusions = Collections.unmodifiableList(infusions);
            this.upgradeSettings = upgradeSettings;
            // Recipe entry lists are copied before wrapping, while machine lists below are only
            // wrapped.
            Map<String, List<CloudworksFrozenRecipeView.Entry>> copy = new HashMap<>();
            byMachine.forEach((key, entries) -> copy.put(key,
                    Collections.unmodifiableList(new ArrayList<>(entries))));
            this.byMachine = Collections.unmodifiableMap(copy);
            Map<String, List<NativeMachine>> machineCopy = new HashMap<>();
            machines.forEach((key, entries) -> machineCopy.put(key, Collections.unmodifiableList(entries)));
            this.machines = Collections.unmodifiableMap(machineCopy);
        }
    }

    /**
     * Shared template node for a machine key and identity policy; thermalFuel uses the same kinds
     * as heatFuel, computed once here.
     */
    private static final class NativeMachine {
        final MachineNodeData node;
        final MachineKey key;
        final MachineIdentityPolicy policy;
        final boolean thermalFuel;

        NativeMachine(MachineNodeData node, MachineKey key, MachineIdentityPolicy policy) {
            this.node = node;
            this.key = key;
            this.policy = policy;
            CloudworksThermalPlan plan = node.capabilities().thermal();
            thermalFuel = plan != null && (plan.kind == CloudworksThermalPlan.Kind.FUELWOOD ||
                    plan.kind == CloudworksThermalPlan.Kind.HEAT_GENERATOR);
        }
    }
}
