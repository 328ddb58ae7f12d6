/*
 * Holds the saved and runtime state of one machine node at an (x, z) position: the machine stack
 * and how many machines it stands for, resource lists for inputs, outputs and configuration
 * templates with per-stack reservations, the current operation with its progress, and extra
 * execution branches, processing batches, process credits, thermal state and fractional
 * remainders. read checks every field of a stored tag and write produces a full tag, while
 * writeRuntimeDelta and RuntimeProjection.writeOnto overwrite only the runtime fields of a tag
 * that was written earlier. An operation goes through beginOperation, which reserves its inputs,
 * and then completeOperation, which consumes them and merges its outputs, or cancelOperation,
 * which releases them. MachineCapabilities are resolved on demand from registries and cached. They
 * are dropped or rebuilt when the recipe type, ore rules, injection rate, upgrades, machine count
 * or waiting mechanism changes.
 */
package mekanism.cloudworks.common.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import mekanism.api.gas.GasStack;
import mekanism.api.qio.resource.QIOResourceCodecs;
import mekanism.api.qio.resource.QIOResourceDescriptor;
import mekanism.cloudworks.api.machine.MachineExecutionProfile;
import mekanism.cloudworks.api.machine.MachineSlotLayout;
import mekanism.cloudworks.api.module.MachineModuleType;
import mekanism.cloudworks.common.recipe.MachineRecipeTypeEntry;
import mekanism.cloudworks.common.registry.CloudworksNodeMechanisms;
import mekanism.cloudworks.common.registry.CloudworksRegistries;
import mekanism.cloudworks.common.registry.MachineKey;
import mekanism.cloudworks.common.service.CloudworksNativeContracts;
import mekanism.cloudworks.common.upgrade.CloudworksMachineModuleRegistry;
import mekanism.common.recipe.inputs.ItemStackInput;

import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraftforge.common.util.Constants;

public final class MachineNodeData {
    /**
     * read accepts schemas 4, 5, 6 and this value, and every write stamps this value.
     */
    public static final int SCHEMA_VERSION = 7;
    private final UUID nodeId;
    /**
     * Input stacks may carry reservations held for running operations. Lookups and consumption use
     * each stack's available amount, and stacks whose amount reaches zero are removed.
     */
    private final List<CloudworksResourceStack> inputs = new ArrayList<>();
    private final List<CloudworksResourceStack> outputs = new ArrayList<>();
    /**
     * Configuration templates must never carry a reservation: both read and applyRuntimeDelta
     * reject a template with a non-zero reserved amount.
     */
    private final List<CloudworksResourceStack> templates = new ArrayList<>();
    private ItemStack machine = ItemStack.field_190927_a;
    /**
     * read only accepts zero while a waiting blueprint is set, and any positive value only when
     * none is set.
     */
    private long machineCount;
    private boolean pooledClaim;
    private UUID waitingBlueprint;
    private long waitingCount;
    /**
     * Cleared to empty whenever the waiting blueprint is set to null. A non-empty value makes
     * resolveCapabilities use a preview mechanism.
     */
    private String waitingMechanism = "";
    private UUID transferId;
    private UUID sourceId;
    private CloudworksOperation operation;
    /**
     * Recipe lookups cached per source object by identity. The cache is not persisted, and
     * changing the recipe type or fusion injection rate drops all of it.
     */
    private transient java.util.IdentityHashMap<Object, RecipeHit> recipeHits;
    /**
     * Lazily resolved by capabilities(). It is set to null, or rebuilt in place, when a setter
     * changes an input that resolveCapabilities depends on.
     */
    private transient MachineCapabilities capabilities;
    /**
     * Copy of the raw machine tag from the last read. write emits it in place of the live stack,
     * so a machine that could not be rebuilt is still saved unchanged.
     */
    private net.minecraft.nbt.NBTTagCompound frozenMachine;
    private int x;
    private int z;
    private boolean active;
    private int progress;
    /**
     * Kept at least 1 by read and setProgress, and equal to the operation's duration whenever an
     * operation is present.
     */
    private int totalTicks = 1;
    private String state = "OFF";
    private String recipeType = "";
    /**
     * Each map and list below is held as an unmodifiable copy and is replaced as a whole by its
     * setter, never changed in place. This is what lets the copy constructor and RuntimeProjection
     * share them by reference.
     */
    private List<CloudworksOreRule> oreRules = Collections.emptyList();
    /**
     * Must be even and non-negative; see setFusionInjectionRate.
     */
    private int fusionInjectionRate = 2;
    private Map<String, CloudworksResourceCredit> processCredits = Collections.emptyMap();
    private CloudworksUpgradeSet customUpgrades = new CloudworksUpgradeSet();
    private long outputSequence;
    private CloudworksThermalState thermalState;
    private Map<String, CloudworksExecutionState> executionBranches = Collections.emptyMap();
    private Map<String, CloudworksExecutionState> processingBatches = Collections.emptyMap();
    private Map<QIOResourceDescriptor, Double> generationRemainders = Collections.emptyMap();
    private Map<String, Double> moduleCostRemainders = Collections.emptyMap();

    public Map<String, Double> moduleCostRemainders() { return moduleCostRemainders; }

    /**
     * Rejects the whole map if any value is null, non-finite or outside [0, 1). For example, 0.75
     * is accepted and 1.0 is rejected. Keys are not checked, and the map is copied in order and
     * then frozen.
     */
    public void setModuleCostRemainders(Map<String, Double> values) {
        for (Double value : values.values()) if (value == null || !Double.isFinite(value) || value < 0D || value >= 1D) throw new IllegalArgumentException("Invalid module cost remainder");
        moduleCostRemainders = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    /**
     * Stores a copy of the stack with its size forced to 1. The number of machines is tracked
     * separately in machineCount, which starts at 1.
     */
    public MachineNodeData(UUID nodeId, ItemStack machine, int x, int z) {
        this.nodeId = nodeId;
        this.machine = machine.func_77946_l();
        this.machine.func_190920_e(1);
        this.machineCount = 1L;
        this.x = x;
        this.z = z;
    }

    /**
     * Shallow copy for runtime use. Scalar fields and the immutable maps are shared, and only the
     * upgrade set is copied. The inputs, outputs and templates lists start empty, and the
     * operation and recipe cache are not carried over, so callers such as copyRuntimeState fill
     * those themselves.
     */
    private MachineNodeData(MachineNodeData source) {
        nodeId = source.nodeId;
        machine = source.machine;
        machineCount = source.machineCount;
        pooledClaim = source.pooledClaim;
        waitingBlueprint = source.waitingBlueprint;
        waitingCount = source.waitingCount;
        waitingMechanism = source.waitingMechanism;
        transferId = source.transferId;
        sourceId = source.sourceId;
        capabilities = source.capabilities;
        frozenMachine = source.frozenMachine;
        x = source.x;
        z = source.z;
        active = source.active;
        progress = source.progress;
        totalTicks = source.totalTicks;
        state = source.state;
        recipeType = source.recipeType;
        oreRules = source.oreRules;
        fusionInjectionRate = source.fusionInjectionRate;
        processCredits = source.processCredits;
        customUpgrades = source.customUpgrades.copy();
        outputSequence = source.outputSequence;
        thermalState = source.thermalState;
        executionBranches = source.executionBranches;
        processingBatches = source.processingBatches;
        generationRemainders = source.generationRemainders;
        moduleCostRemainders = source.moduleCostRemainders;
    }

    public MachineNodeData copyForRuntime() {
        return new MachineNodeData(this);
    }

    /**
     * Like copyForRuntime, but also copies every input, output and template stack with its
     * reserved amount via copyRuntimeStack, so changes to the copy's stacks do not reach this
     * node. The operation object itself is shared.
     */
    public MachineNodeData copyRuntimeState() {
        MachineNodeData copy = new MachineNodeData(this);
        for (CloudworksResourceStack stack : inputs) copy.inputs.add(copyRuntimeStack(stack));
        for (CloudworksResourceStack stack : outputs) copy.outputs.add(copyRuntimeStack(stack));
        for (CloudworksResourceStack stack : templates) copy.templates.add(copyRuntimeStack(stack));
        copy.operation = operation;
        return copy;
    }

    /**
     * The stacks from first are deep-copied through a write/read round trip. Each stack from
     * second is then added to the first result entry with an equal descriptor, or appended as a
     * new unreserved stack. For example, first [A:3] and second [A:2, B:1] give [A:5, B:1].
     */
    private static List<CloudworksResourceStack> merge(List<CloudworksResourceStack> first, List<CloudworksResourceStack> second) {
        List<CloudworksResourceStack> result = new ArrayList<>();
        for (CloudworksResourceStack stack : first) result.add(CloudworksResourceStack.read(stack.write()));
        for (CloudworksResourceStack stack : second) {
            CloudworksResourceStack match = null;
            for (CloudworksResourceStack existing : result) if (existing.descriptor().equals(stack.descriptor())) { match = existing; break; }
            if (match == null) result.add(new CloudworksResourceStack(stack.descriptor(), stack.amount())); else match.add(stack.amount());
        }
        return result;
    }

    /**
     * Builds a node from a stored tag and throws IllegalArgumentException on any missing, mistyped
     * or inconsistent field. The order matters: machineCount is applied before branches and
     * thermal state are loaded, so setMachineCount only assigns the value and does no rescaling.
     */
    public static MachineNodeData read(NBTTagCompound tag) {
        // Tag type 8 is a string and 10 is a compound. These fields are required in every
        // supported schema.
        CloudworksDataChecks.fields(tag, 8, "nodeId", "state");
        CloudworksDataChecks.fields(tag, 10, "machine");
        CloudworksDataChecks.fields(tag, Constants.NBT.TAG_LONG, "machineCount");
        CloudworksDataChecks.fields(tag, Constants.NBT.TAG_INT, "x", "z", "progress", "totalTicks");
        CloudworksDataChecks.fields(tag, Constants.NBT.TAG_BYTE, "active");
        CloudworksDataChecks.field(tag, "schema", Constants.NBT.TAG_INT);
        if (tag.func_74762_e("schema") != 4 && tag.func_74762_e("schema") != 5 && tag.func_74762_e("schema") != 6 && tag.func_74762_e("schema") != SCHEMA_VERSION) throw new IllegalArgumentException("Unsupported cloudworks node schema");
        // On a worker, the node is built with the template constructor from whatever
        // CloudworksNativeContracts.machine returns for the machine tag, so it shares that
        // template's stack and cached capabilities. Otherwise, the stack is rebuilt from the tag.
        MachineNodeData node = CloudworksNativeContracts.isWorker() ? new MachineNodeData(mekanism.cloudworks.common.service.CloudworksNativeContracts.machine(tag.func_74775_l("machine")), UUID.fromString(tag.func_74779_i("nodeId")), tag.func_74762_e("x"), tag.func_74762_e("z")) : new MachineNodeData(UUID.fromString(tag.func_74779_i("nodeId")), new ItemStack(tag.func_74775_l("machine")), tag.func_74762_e("x"), tag.func_74762_e("z"));
        // Held back until the waiting blueprint has been parsed, because whether the count is
        // valid depends on it.
        long machineCount = tag.func_74763_f("machineCount");
        if (tag.func_74764_b("waitingBlueprint")) {
            CloudworksDataChecks.field(tag, "waitingBlueprint", 8); node.waitingBlueprint = UUID.fromString(tag.func_74779_i("waitingBlueprint"));
            // Type 4 is a long. A waiting blueprint must come with a positive count.
            CloudworksDataChecks.field(tag, "waitingCount", 4); node.waitingCount = tag.func_74763_f("waitingCount");
            if (node.waitingCount <= 0) throw new IllegalArgumentException("Invalid blueprint count");
        }
        if (tag.func_74764_b("waitingMechanism")) {
            CloudworksDataChecks.field(tag, "waitingMechanism", 8); node.setWaitingMechanism(tag.func_74779_i("waitingMechanism"));
            if (node.waitingBlueprint == null) throw new IllegalArgumentException("Mechanism preview without waiting blueprint");
        }
        // The count must be non-negative, and it must be zero exactly when a waiting blueprint is
        // present. For example, 0 with no blueprint is rejected, 3 with a blueprint is rejected,
        // and 0 with a blueprint is accepted.
        if (machineCount < 0 || machineCount == 0 != (node.waitingBlueprint != null)) throw new IllegalArgumentException("Invalid machine count");
        node.setMachineCount(machineCount);
        // The type is checked only when the key is present. A missing key reads as false.
        if (tag.func_74764_b("pooledClaim")) CloudworksDataChecks.field(tag, "pooledClaim", 1);
        node.pooledClaim = tag.func_74767_n("pooledClaim");
        if (tag.func_74764_b("transferId")) {
            CloudworksDataChecks.field(tag, "transferId", 8); node.transferId = UUID.fromString(tag.func_74779_i("transferId"));
        }
        if (tag.func_74764_b("sourceId")) {
            CloudworksDataChecks.field(tag, "sourceId", 8); node.sourceId = UUID.fromString(tag.func_74779_i("sourceId"));
        }
        node.active = tag.func_74767_n("active");
        node.progress = tag.func_74762_e("progress");
        node.totalTicks = tag.func_74762_e("totalTicks");
        // Requires 1 <= totalTicks and 0 <= progress <= totalTicks. For example, progress 5 of
        // totalTicks 4 is rejected.
        if (node.totalTicks < 1 || node.progress < 0 || node.progress > node.totalTicks) throw new IllegalArgumentException("Invalid node progress");
        node.state = tag.func_74779_i("state");
        node.customUpgrades = CloudworksUpgradeSet.read(tag, "customUpgrades");
        if (tag.func_74764_b("oreRules")) node.setOreRules(CloudworksOreRule.readList(CloudworksDataChecks.list(tag, "oreRules", Constants.NBT.TAG_COMPOUND)));
        if (tag.func_74764_b("fusionInjectionRate")) { CloudworksDataChecks.field(tag, "fusionInjectionRate", Constants.NBT.TAG_INT); node.setFusionInjectionRate(tag.func_74762_e("fusionInjectionRate")); }
        if (tag.func_74764_b("outputSequence")) { CloudworksDataChecks.field(tag, "outputSequence", Constants.NBT.TAG_LONG); node.setOutputSequence(tag.func_74763_f("outputSequence")); }
        if (tag.func_74764_b("recipeType")) { CloudworksDataChecks.field(tag, "recipeType", Constants.NBT.TAG_STRING); node.setRecipeType(tag.func_74779_i("recipeType")); }
        if (tag.func_74764_b("thermalState")) { CloudworksDataChecks.field(tag, "thermalState", Constants.NBT.TAG_COMPOUND); node.thermalState = CloudworksThermalState.read(tag.func_74775_l("thermalState")); }
        // Every read keeps a copy of the stored machine tag, whatever the stack rebuilt from it
        // turned out to be.
        node.frozenMachine = tag.func_74775_l("machine").func_74737_b();
        readResources(CloudworksDataChecks.list(tag, "inputs", Constants.NBT.TAG_COMPOUND), node.inputs);
        readResources(CloudworksDataChecks.list(tag, "outputs", Constants.NBT.TAG_COMPOUND), node.outputs);
        if (tag.func_74764_b("templates")) {
            readResources(CloudworksDataChecks.list(tag, "templates", Constants.NBT.TAG_COMPOUND), node.templates);
            // Only checked after loading, so a template with a reservation fails the whole read.
            for (CloudworksResourceStack template : node.templates) if (template.reserved() != 0) throw new IllegalArgumentException("Reserved configuration template");
        }
        if (tag.func_74764_b("operation")) {
            CloudworksDataChecks.field(tag, "operation", 10);
            node.operation = CloudworksOperation.read(tag.func_74775_l("operation"));
            // A stored operation must agree with the node's timing. Progress must lie within its
            // duration, and totalTicks must equal that duration.
            if (node.progress < 0 || node.progress > node.operation.duration()) throw new IllegalArgumentException("Invalid operation progress");
            if (node.totalTicks != node.operation.duration()) throw new IllegalArgumentException("Operation duration mismatch");
        }
        if (tag.func_74764_b("executionBranches")) {
            CloudworksDataChecks.field(tag, "executionBranches", 10);
            net.minecraft.nbt.NBTTagCompound branches = tag.func_74775_l("executionBranches");
            // Checked before any entry is parsed; setExecutionBranches enforces the same limit of
            // 64 again.
            if (branches.func_150296_c().size() > 64) throw new IllegalArgumentException("Too many execution branches");
            Map<String, CloudworksExecutionState> states = new LinkedHashMap<>();
            for (String id : branches.func_150296_c()) {
                CloudworksDataChecks.field(branches, id, 10);
                states.put(id, CloudworksExecutionState.read(branches.func_74775_l(id)));
            }
            node.setExecutionBranches(states);
        }
        if (tag.func_74764_b("processingBatches")) {
            CloudworksDataChecks.field(tag, "processingBatches", 10);
            net.minecraft.nbt.NBTTagCompound stored = tag.func_74775_l("processingBatches");
            Map<String, CloudworksExecutionState> states = new LinkedHashMap<>();
            // Each entry must be a compound. The id and contents rules are enforced by
            // setProcessingBatches.
            for (String id : stored.func_150296_c()) { CloudworksDataChecks.field(stored, id, 10); states.put(id, CloudworksExecutionState.read(stored.func_74775_l(id))); }
            node.setProcessingBatches(states);
        }
        node.generationRemainders = CloudworksExecutionState.readRemainders(tag);
        if (tag.func_74764_b("processCredits")) {
            CloudworksDataChecks.field(tag, "processCredits", 10);
            Map<String, CloudworksResourceCredit> credits = new LinkedHashMap<>();
            net.minecraft.nbt.NBTTagCompound stored = tag.func_74775_l("processCredits");
            // Entries are parsed without a per-entry type check. Key and value rules come from
            // setProcessCredits.
            for (String id : stored.func_150296_c()) credits.put(id, CloudworksResourceCredit.read(stored.func_74775_l(id)));
            node.setProcessCredits(credits);
        }
        Map<String, Double> moduleCosts = new LinkedHashMap<>();
        net.minecraft.nbt.NBTTagCompound storedCosts = tag.func_74775_l("moduleCostRemainders");
        // Each stored value passes through setModuleCostRemainders, so a value outside [0, 1)
        // makes the whole read fail.
        for (String key : storedCosts.func_150296_c()) moduleCosts.put(key, storedCosts.func_74769_h(key));
        node.setModuleCostRemainders(moduleCosts);
        return node;
    }

    private static NBTTagList writeResources(List<CloudworksResourceStack> resources) {
        NBTTagList list = new NBTTagList();
        for (CloudworksResourceStack resource : resources) list.func_74742_a(resource.write());
        return list;
    }

    /**
     * Replaces the target's contents rather than appending to them.
     */
    private static void readResources(NBTTagList list, List<CloudworksResourceStack> target) {
        target.clear();
        for (int i = 0; i < list.func_74745_c(); i++) target.add(CloudworksResourceStack.read(list.func_150305_b(i)));
    }

    public UUID nodeId() {
        return nodeId;
    }

    public int x() {
        return x;
    }

    public int z() {
        return z;
    }

    public void setPosition(int x, int z) {
        this.x = x;
        this.z = z;
    }

    /**
     * Returns a copy, so callers cannot change the stored stack through it.
     */
    public ItemStack machine() {
        return machine.func_77946_l();
    }

    /**
     * True only when the live stack is empty and the frozen tag has a string id whose namespace,
     * the text before the first ':', is non-empty and is neither "minecraft" nor "cloudworks". For
     * example, "othermod:press" gives true, while "minecraft:furnace" and ":press" give false.
     */
    public boolean frozenByMissingMod() {
        if (!machine.func_190926_b() || frozenMachine == null || !frozenMachine.func_150297_b("id", Constants.NBT.TAG_STRING)) return false;
        String id = frozenMachine.func_74779_i("id");
        int separator = id.indexOf(':');
        if (separator <= 0) return false;
        String namespace = id.substring(0, separator);
        return !"minecraft".equals(namespace) && !"cloudworks".equals(namespace);
    }

    /**
     * Returns a copy of the stored tag only for a machine frozen this way, and null otherwise.
     */
    public NBTTagCompound frozenMachineTag() {
        return frozenByMissingMod() ? frozenMachine.func_74737_b() : null;
    }

    /**
     * A frozen machine always gets the shared missing-mod capabilities. On a worker, a cached
     * value that still matches the upgrades, machine count and waiting mechanism is returned as
     * is, and its own version is kept. Elsewhere, the registry version must also be unchanged. A
     * rebuild on a worker reuses the cached key and identity string. Otherwise, the key comes from
     * the machine stack and the identity is the key's display stack serialized to a string.
     */
    public MachineCapabilities capabilities() {
        if (frozenByMissingMod()) return MachineCapabilities.missingMod();
        boolean worker = CloudworksNativeContracts.isWorker();
        if (worker && capabilities != null && capabilities.matches(customUpgrades, machineCount, waitingMechanism)) return capabilities;
        long version = worker && capabilities != null ? capabilities.version : CloudworksRegistries.version();
        if (capabilities == null || capabilities.version != version || !capabilities.matches(customUpgrades, machineCount, waitingMechanism)) {
            if (worker && capabilities != null) capabilities = resolveCapabilities(version, capabilities.key, capabilities.identityString);
            else { MachineKey key = CloudworksRegistries.identityKey(machine); capabilities = resolveCapabilities(version, key, key.displayStack().serializeNBT().toString()); }
        }
        return capabilities;
    }

    /**
     * An empty recipe type selects the key's automatic adapters. A named type uses only that
     * entry's adapter, or none if the entry or its adapter is missing. Installed module counts
     * feed the mechanism lookup, and structural is set if any installed module type has a recipe
     * hook. A preview mechanism replaces the resolved one while a blueprint and waiting mechanism
     * are set. Oredictionificator and fusion controller machines then replace the adapter list.
     */
    private MachineCapabilities resolveCapabilities(long version, MachineKey key, String identity) {
        MachineRecipeTypeEntry selected = recipeType.isEmpty() ? null : CloudworksRegistries.recipeType(key, recipeType);
        List<mekanism.cloudworks.api.machine.CloudworksMachineAdapter> adapters = recipeType.isEmpty() ? mekanism.cloudworks.common.registry.CloudworksMachineAdapters.getAutomatic(key) : selected == null || selected.adapter() == null ? java.util.Collections.emptyList() : java.util.Collections.singletonList(selected.adapter());
        Map<net.minecraft.util.ResourceLocation, Long> installed = new LinkedHashMap<>();
        boolean structural = false;
        for (net.minecraft.util.ResourceLocation id : customUpgrades.ids()) { installed.put(id, customUpgrades.count(id)); MachineModuleType<?> moduleType = CloudworksMachineModuleRegistry.type(id); structural |= moduleType != null && moduleType.hasRecipeHook(); }
        mekanism.cloudworks.common.registry.CloudworksNodeMechanisms.Variant mechanism = CloudworksNodeMechanisms.resolve(key, recipeType, machineCount, installed);
        boolean preview = waitingBlueprint != null && !waitingMechanism.isEmpty();
        if (preview) mechanism = CloudworksNodeMechanisms.preview(key, recipeType, waitingMechanism);
        if (mekanism.cloudworks.common.recipe.CloudworksOredictionificator.isMachine(machine)) adapters = java.util.Collections.singletonList(mekanism.cloudworks.common.recipe.CloudworksOredictionificator.adapter(
            identity, CloudworksRegistries.profile(key), CloudworksRegistries.slots(key, recipeType), machine, oreRules));
        mekanism.cloudworks.common.recipe.CloudworksFusionNodeContracts.Variant fusion = mekanism.cloudworks.common.recipe.CloudworksFusionNodeContracts.isController(machine)
            ? mekanism.cloudworks.common.recipe.CloudworksFusionNodeContracts.resolve(identity, machine, recipeType, fusionInjectionRate) : null;
        if (fusion != null) adapters = java.util.Collections.singletonList(fusion.adapter);
        // Precedence for each part: a mechanism variant supplies profile, adapters, generator,
        // slots and thermal plan; otherwise registry values are used. Fusion overrides slots and
        // thermal plan. A preview exposes no adapters. The generator is only looked up with no
        // mechanism and an empty recipe type. The machine count is recorded as -1 unless a
        // recipe-hook module or a preview is involved, so in every other case a change of machine
        // count alone does not force a rebuild.
        return new MachineCapabilities(version, key, mechanism == null ? CloudworksRegistries.profile(key) : mechanism.profile,
            preview ? java.util.Collections.emptyList() : mechanism == null ? adapters : mechanism.adapters,
            mechanism == null ? (recipeType.isEmpty() ? CloudworksRegistries.energyGenerator(key) : null) : mechanism.generator,
            fusion != null ? fusion.slots : mechanism == null ? CloudworksRegistries.slots(key, recipeType) : mechanism.slots,
            fusion != null ? fusion.thermal : mechanism == null ? (recipeType.isEmpty() ? CloudworksRegistries.thermal(key) : selected == null ? null : selected.adapter().thermalPlan()) : mechanism.thermal,
            recipeType, identity, customUpgrades, !structural && !preview ? -1 : machineCount,
            mechanism == null ? "" : mechanism.id, waitingMechanism,
            mechanism == null ? Collections.<mekanism.cloudworks.common.registry.CloudworksNodeMechanisms.Branch>emptyList() : mechanism.branches,
            (oreRules.isEmpty() ? "" : "|oreRules=" + CloudworksOreRule.writeList(oreRules))
                + (fusion == null ? "" : "|fusionInjection=" + fusionInjectionRate));
    }

    public String recipeType() {
        return recipeType;
    }

    public List<CloudworksOreRule> oreRules() {
        return oreRules;
    }

    public int fusionInjectionRate() {
        return fusionInjectionRate;
    }

    /**
     * Accepts only even, non-negative rates, for example 0 or 4 but not 3 or -2. A real change
     * drops both the capability cache and the recipe cache.
     */
    public void setFusionInjectionRate(int rate) {
        if (rate < 0 || (rate & 1) != 0) throw new IllegalArgumentException("cloudworks.error.fusion_injection_invalid");
        if (fusionInjectionRate != rate) { fusionInjectionRate = rate; capabilities = null; recipeHits = null; }
    }

    public Map<String, CloudworksResourceCredit> processCredits() {
        return processCredits;
    }

    /**
     * Each key must be non-null and at most 512 characters, and each value must be non-null. One
     * bad entry rejects the whole map.
     */
    public void setProcessCredits(Map<String, CloudworksResourceCredit> values) {
        values.forEach((key, value) -> { if (key == null || key.length() > 512 || value == null) throw new IllegalArgumentException("Invalid processing credit key"); });
        processCredits = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    /**
     * Stores a copy made by a write/read round trip. Capabilities are dropped only if the copy
     * differs from the current rules, since ore rules are part of the adapter and the
     * configuration key.
     */
    public void setOreRules(List<CloudworksOreRule> rules) {
        List<CloudworksOreRule> copy = CloudworksOreRule.readList(CloudworksOreRule.writeList(rules));
        if (!oreRules.equals(copy)) { oreRules = copy; capabilities = null; }
    }

    public CloudworksUpgradeSet customUpgrades() {
        return customUpgrades;
    }

    /**
     * Null is rejected. Empty means automatic adapters, and any other value must pass validId. On
     * a change, cached capabilities are rebuilt at once with their existing version, key and
     * identity, so the cache entry stays present, and the recipe cache is cleared.
     */
    public void setRecipeType(String typeId) {
        if (typeId == null || !typeId.isEmpty() && !mekanism.cloudworks.common.recipe.MachineRecipeTypeEntry.validId(typeId)) throw new IllegalArgumentException("Invalid node recipe type");
        if (!recipeType.equals(typeId)) { recipeType = typeId; if (capabilities != null) capabilities = resolveCapabilities(capabilities.version, capabilities.key, capabilities.identityString); recipeHits = null; }
    }

    public long machineCount() {
        return machineCount;
    }

    /**
     * When the count changes from a positive value, the thermal state of each branch and of the
     * node is rescaled. capabilities() is read before machineCount is updated. Shrinking
     * multiplies heat, capacity and plasma by new/old. Growing scales capacity and adds 300 heat
     * per unit of added capacity. For example, going from 2 to 4 machines with capacity 100 and
     * heat 30000 gives capacity 200 and heat 60000. Going from 0 skips scaling, which avoids
     * division by zero.
     */
    public void setMachineCount(long count) {
        if (count < 0) throw new IllegalArgumentException("machine count cannot be negative");
        if (!executionBranches.isEmpty() && count != machineCount && machineCount > 0) {
            Map<String, CloudworksExecutionState> scaled = new LinkedHashMap<>(executionBranches);
            for (mekanism.cloudworks.common.registry.CloudworksNodeMechanisms.Branch branch : capabilities().branches()) {
                // Only branches that the current capabilities list, and that have both stored
                // thermal state and a thermal plan, are rescaled. Any other branch entry is kept
                // as is.
                CloudworksExecutionState value = executionBranches.get(branch.id); if (value == null || value.thermal == null || branch.thermal == null) continue;
                CloudworksThermalState old = value.thermal; double scale = count / (double) machineCount;
                double capacity = old.capacity * scale;
                double heat = count < machineCount ? old.heat * scale
                    : old.heat + 300.0 * (capacity - old.capacity);
                // Growing adds 300 times the branch plan's plasma capacity for each added machine,
                // while shrinking scales plasma in proportion.
                double plasma = count < machineCount ? old.plasma * scale
                    : old.plasma + 300.0 * branch.thermal.plasmaCapacity * (count - machineCount);
                scaled.put(branch.id, new CloudworksExecutionState(value.progress, value.duration, value.state, value.outputSequence, value.operation,
                    new CloudworksThermalState(heat, capacity, plasma, old.fuelTicks, old.credit, old.produced, old.consumed, old.loss, old.burning), value.generationRemainders));
            }
            executionBranches = Collections.unmodifiableMap(scaled);
        }
        if (thermalState != null && machineCount > 0 && count != machineCount) {
            double scale = count / (double) machineCount; double nextCapacity = thermalState.capacity * scale;
            double nextHeat = count < machineCount ? thermalState.heat * scale
                : thermalState.heat + 300.0 * (nextCapacity - thermalState.capacity);
            mekanism.cloudworks.api.machine.CloudworksThermalPlan plan = capabilities().thermal();
            double plasma = count < machineCount ? thermalState.plasma * scale
                : thermalState.plasma + (plan == null ? 0D : 300.0 * plan.plasmaCapacity * (count - machineCount));
            thermalState = new CloudworksThermalState(nextHeat, nextCapacity, plasma, thermalState.fuelTicks, thermalState.credit,
                thermalState.produced, thermalState.consumed, thermalState.loss, thermalState.burning);
        }
        machineCount = count;
    }

    /**
     * Node built from a template: it shares the template's machine stack and cached capabilities
     * and starts with a count of 1. All other fields keep their defaults until read fills them.
     */
    private MachineNodeData(MachineNodeData template, UUID id, int x, int z) {
        nodeId = id;
        machine = template.machine;
        machineCount = 1L;
        capabilities = template.capabilities;
        this.x = x;
        this.z = z;
    }

    public boolean pooledClaim() {
        return pooledClaim;
    }

    public UUID waitingBlueprint() {
        return waitingBlueprint;
    }

    /**
     * Clearing the blueprint also clears the waiting mechanism. capabilities() notices the changed
     * mechanism through matches and rebuilds.
     */
    public void setWaitingBlueprint(UUID value) {
        waitingBlueprint = value;
        if (value == null) waitingMechanism = "";
    }

    public long waitingCount() {
        return waitingCount;
    }

    public void setWaitingCount(long count) {
        waitingCount = count;
    }

    public String waitingMechanism() {
        return waitingMechanism;
    }

    /**
     * The value goes through CloudworksNodeMechanisms.split first and the result is discarded, so
     * an exception from split rejects the value before it is stored.
     */
    public void setWaitingMechanism(String value) {
        CloudworksNodeMechanisms.split(value);
        waitingMechanism = value;
    }

    public void setPooledClaim(boolean value) {
        pooledClaim = value;
    }

    public UUID transferId() {
        return transferId;
    }

    public UUID sourceId() {
        return sourceId;
    }

    public void setUploadOrigin(UUID transferId, UUID sourceId) {
        this.transferId = transferId;
        this.sourceId = sourceId;
    }

    /**
     * Returns the live list, not a copy. Changes made through it bypass the reservation checks in
     * this class.
     */
    public List<CloudworksResourceStack> inputs() {
        return inputs;
    }

    public List<CloudworksResourceStack> outputs() {
        return outputs;
    }

    public List<CloudworksResourceStack> templates() {
        return templates;
    }

    /**
     * Non-positive amounts are ignored. The amount is added to the first stack with an equal
     * descriptor, or a new unreserved stack is appended.
     */
    public void addInput(QIOResourceDescriptor descriptor, long amount) {
        if (amount <= 0) return;
        for (CloudworksResourceStack stack : inputs) {
            if (stack.descriptor().equals(descriptor)) {
                stack.add(amount);
                return;
            }
        }
        inputs.add(new CloudworksResourceStack(descriptor, amount));
    }

    public void removeOutput(CloudworksResourceStack output) {
        outputs.remove(output);
    }

    public CloudworksResourceStack firstInput(QIOResourceDescriptor descriptor) {
        for (CloudworksResourceStack stack : inputs) if (stack.descriptor().equals(descriptor)) return stack;
        return null;
    }

    /**
     * Fails before changing anything unless the available total covers the amount. It then takes
     * from matching stacks in list order and removes emptied stacks. For example, stacks A(5) and
     * A(3) consuming 6 take 5 from the first and 1 from the second.
     */
    public void consumeInput(QIOResourceDescriptor descriptor, long amount) {
        if (amount < 0 || inputAmount(descriptor) < amount) throw new IllegalArgumentException("Insufficient node input");
        long remaining = amount;
        for (CloudworksResourceStack stack : inputs) {
            if (!stack.descriptor().equals(descriptor)) continue;
            long used = Math.min(remaining, stack.available());
            stack.consume(used);
            remaining -= used;
        }
        inputs.removeIf(stack -> stack.amount() == 0);
    }

    /**
     * Sums only available amounts, so reserved units are not counted. Math.addExact throws on
     * overflow rather than wrapping.
     */
    public long inputAmount(QIOResourceDescriptor descriptor) {
        long amount = 0;
        for (CloudworksResourceStack stack : inputs) {
            if (stack.descriptor().equals(descriptor)) amount = Math.addExact(amount, stack.available());
        }
        return amount;
    }

    public CloudworksOperation operation() {
        return operation;
    }

    public void applyRuntime(List<CloudworksResourceStack> input, List<CloudworksResourceStack> output, CloudworksOperation promise, int completedTicks, int ticks, String nextState) {
        applyRuntimeDelta(input, output, promise, completedTicks, ticks, nextState);
    }

    /**
     * Leaves templates untouched by passing a null configuration.
     */
    public void applyRuntimeDelta(List<CloudworksResourceStack> input, List<CloudworksResourceStack> output, CloudworksOperation promise, int completedTicks, int ticks, String nextState) {
        applyRuntimeDelta(input, output, null, promise, completedTicks, ticks, nextState);
    }

    /**
     * Keeps the current execution branches.
     */
    public void applyRuntimeDelta(List<CloudworksResourceStack> input, List<CloudworksResourceStack> output,
        List<CloudworksResourceStack> configuration, CloudworksOperation promise,
        int completedTicks, int ticks, String nextState) {
        applyRuntimeDelta(input, output, configuration, promise, executionBranches, completedTicks, ticks, nextState);
    }

    /**
     * Keeps the current processing batches.
     */
    public void applyRuntimeDelta(List<CloudworksResourceStack> input, List<CloudworksResourceStack> output,
        List<CloudworksResourceStack> configuration, CloudworksOperation promise,
        Map<String, CloudworksExecutionState> branches, int completedTicks, int ticks, String nextState) {
        applyRuntimeDelta(input, output, configuration, promise, branches, processingBatches, completedTicks, ticks, nextState);
    }

    /**
     * Replaces the node's runtime state in one call. A null input, output or configuration list
     * keeps the current one. Tick counts are checked first, and the promise's duration must equal
     * ticks.
     */
    public void applyRuntimeDelta(List<CloudworksResourceStack> input, List<CloudworksResourceStack> output,
        List<CloudworksResourceStack> configuration, CloudworksOperation promise,
        Map<String, CloudworksExecutionState> branches, Map<String, CloudworksExecutionState> batches,
        int completedTicks, int ticks, String nextState) {
        if (completedTicks < 0 || ticks < 1 || completedTicks > ticks || (promise != null && promise.duration() != ticks))
            throw new IllegalArgumentException("Invalid Runtime machine projection");
        // The reservation check runs when inputs are replaced, the operation changes, or branches
        // or batches exist before or after the call. Reserved totals per descriptor must then
        // equal the summed inputs of the promise and of every branch and batch operation. For
        // example, A reserved 4 against a promise needing A:3 and a branch needing A:1 passes. An
        // A reservation of 2 with no operation fails.
        if (input != null || promise != operation || !executionBranches.isEmpty() || !branches.isEmpty()
            || !processingBatches.isEmpty() || !batches.isEmpty()) {
            Map<QIOResourceDescriptor, Long> reserved = new java.util.HashMap<>();
            for (CloudworksResourceStack stack : input == null ? inputs : input)
                if (stack.reserved() > 0) reserved.merge(stack.descriptor(), stack.reserved(), Math::addExact);
            Map<QIOResourceDescriptor, Long> required = new java.util.HashMap<>();
            if (promise != null) for (CloudworksResourceStack stack : promise.inputs())
                required.merge(stack.descriptor(), stack.amount(), Math::addExact);
            for (CloudworksExecutionState branch : branches.values()) if (branch.operation != null)
                for (CloudworksResourceStack stack : branch.operation.inputs()) required.merge(stack.descriptor(), stack.amount(), Math::addExact);
            for (CloudworksExecutionState batch : batches.values()) if (batch.operation != null)
                for (CloudworksResourceStack stack : batch.operation.inputs()) required.merge(stack.descriptor(), stack.amount(), Math::addExact);
            if (!reserved.equals(required)) throw new IllegalArgumentException("Runtime reservation mismatch");
        }
        if (configuration != null) for (CloudworksResourceStack stack : configuration)
            if (stack.reserved() != 0) throw new IllegalArgumentException("Reserved configuration template");
        // If the batch map is rejected, the branch map set just before is restored, so neither map
        // changes.
        Map<String, CloudworksExecutionState> previousBranches = executionBranches;
        setExecutionBranches(branches);
        try {
            setProcessingBatches(batches);
        } catch (RuntimeException e) {
            executionBranches = previousBranches;
            throw e;
        }
        // Incoming stacks are copied with their reservations, so later changes to the caller's
        // lists do not reach this node.
        if (input != null) {
            inputs.clear();
            for (CloudworksResourceStack stack : input) inputs.add(copyRuntimeStack(stack));
        }
        if (output != null) {
            outputs.clear();
            for (CloudworksResourceStack stack : output) outputs.add(copyRuntimeStack(stack));
        }
        if (configuration != null) {
            templates.clear();
            for (CloudworksResourceStack stack : configuration) {
                templates.add(copyRuntimeStack(stack));
            }
        }
        operation = promise;
        progress = completedTicks;
        totalTicks = ticks;
        state = Objects.requireNonNull(nextState);
    }

    public NBTTagCompound writeRuntimeDelta(NBTTagCompound previous, boolean inputChanged, boolean outputChanged, boolean operationChanged) {
        return writeRuntimeDelta(previous, inputChanged, outputChanged, operationChanged, false);
    }

    /**
     * Starts from the entries of the previous tag, carried over by reference, and overwrites every
     * runtime scalar and the execution maps. Input, output and template lists and the operation
     * are rewritten only when flagged. Identity, machine, count, waiting, claim, upgrade and
     * position keys keep their previous values. With no previous tag, a full write is done
     * instead.
     */
    public NBTTagCompound writeRuntimeDelta(NBTTagCompound previous, boolean inputChanged, boolean outputChanged, boolean operationChanged, boolean templateChanged) {
        if (previous == null) return write();
        NBTTagCompound next = new NBTTagCompound();
        for (String key : previous.func_150296_c()) next.func_74782_a(key, previous.func_74781_a(key));
        next.func_74768_a("schema", SCHEMA_VERSION);
        if (oreRules.isEmpty()) next.func_82580_o("oreRules");
        else next.func_74782_a("oreRules", CloudworksOreRule.writeList(oreRules));
        next.func_74768_a("fusionInjectionRate", fusionInjectionRate); next.func_74757_a("active", active); next.func_74768_a("progress", progress); next.func_74768_a("totalTicks", totalTicks);
        next.func_74778_a("state", state); next.func_74772_a("outputSequence", outputSequence); writeExecutions(next);
        if (recipeType.isEmpty()) next.func_82580_o("recipeType"); else next.func_74778_a("recipeType", recipeType);
        if (thermalState != null) next.func_74782_a("thermalState", thermalState.write()); else next.func_82580_o("thermalState");
        if (inputChanged) next.func_74782_a("inputs", writeResources(inputs));
        if (outputChanged) next.func_74782_a("outputs", writeResources(outputs));
        if (templateChanged) {
            if (templates.isEmpty()) next.func_82580_o("templates");
            else next.func_74782_a("templates", writeResources(templates));
        }
        // The key is removed before writing, so a cleared operation does not keep its old entry.
        if (operationChanged) { next.func_82580_o("operation"); if (operation != null) next.func_74782_a("operation", operation.write()); }
        return next;
    }

    /**
     * Takes a snapshot of the runtime fields. A resource list is captured again only when flagged
     * or when there is no previous projection; otherwise the previous projection's arrays are
     * reused. The maps are shared by reference, which is enough because setters replace them
     * rather than changing them.
     */
    public RuntimeProjection runtimeProjection(RuntimeProjection previous, boolean inputChanged, boolean outputChanged,
        boolean templateChanged) {
        return new RuntimeProjection(this, previous == null || inputChanged ? RuntimeProjection.resources(inputs) : previous.inputs,
            previous == null || outputChanged ? RuntimeProjection.resources(outputs) : previous.outputs,
            previous == null || templateChanged ? RuntimeProjection.resources(templates) : previous.templates);
    }

    /**
     * Snapshot of a node's runtime fields that can be written onto a tag later without reading the
     * node again. Resource stacks are captured as descriptor, amount and reserved values, so later
     * changes to the node's stacks do not reach the snapshot.
     */
    public static final class RuntimeProjection {
        private final int progress; private final int totalTicks; private final int fusionInjectionRate; private final String state; private final String recipeType; private final boolean active; private final long outputSequence; private final List<CloudworksOreRule> oreRules;
        private final ResourceValue[] inputs; private final ResourceValue[] outputs; private final ResourceValue[] templates; private final CloudworksOperation operation; private final Map<String, CloudworksResourceCredit> processCredits;
        private final Map<String, CloudworksExecutionState> processingBatches;
        private final Map<String, CloudworksExecutionState> executionBranches; private final Map<QIOResourceDescriptor, Double> generationRemainders; private final Map<String, Double> moduleCostRemainders; private final CloudworksThermalState thermalState;

        private RuntimeProjection(MachineNodeData source, ResourceValue[] inputs, ResourceValue[] outputs, ResourceValue[] templates) {
            progress = source.progress; totalTicks = source.totalTicks; fusionInjectionRate = source.fusionInjectionRate; state = source.state; recipeType = source.recipeType; active = source.active;
            outputSequence = source.outputSequence; oreRules = source.oreRules; this.inputs = inputs; this.outputs = outputs; this.templates = templates; operation = source.operation;
            processCredits = source.processCredits; processingBatches = source.processingBatches; executionBranches = source.executionBranches;
            generationRemainders = source.generationRemainders; moduleCostRemainders = source.moduleCostRemainders; thermalState = source.thermalState;
        }

        private static ResourceValue[] resources(List<CloudworksResourceStack> values) { ResourceValue[] snapshot = new ResourceValue[values.size()]; for (int index = 0; index < snapshot.length; index++) snapshot[index] = new ResourceValue(values.get(index)); return snapshot; }

        /**
         * Mirrors writeRuntimeDelta. The difference is that inputs and outputs are always written,
         * templates are removed when empty, and the operation key is always cleared before an
         * operation is written.
         */
        public void writeOnto(NBTTagCompound tag) {
            tag.func_74768_a("schema", SCHEMA_VERSION);
            if (oreRules.isEmpty()) tag.func_82580_o("oreRules");
            else tag.func_74782_a("oreRules", CloudworksOreRule.writeList(oreRules));
            tag.func_74768_a("fusionInjectionRate", fusionInjectionRate); tag.func_74757_a("active", active); tag.func_74768_a("progress", progress);
            tag.func_74768_a("totalTicks", totalTicks); tag.func_74778_a("state", state); tag.func_74772_a("outputSequence", outputSequence); writeExecutions(tag);
            if (recipeType.isEmpty()) tag.func_82580_o("recipeType"); else tag.func_74778_a("recipeType", recipeType);
            if (thermalState == null) tag.func_82580_o("thermalState"); else tag.func_74782_a("thermalState", thermalState.write());
            tag.func_74782_a("inputs", writeResources(inputs)); tag.func_74782_a("outputs", writeResources(outputs));
            if (templates.length == 0) tag.func_82580_o("templates"); else tag.func_74782_a("templates", writeResources(templates));
            tag.func_82580_o("operation");
            if (operation != null) tag.func_74782_a("operation", operation.write());
        }

        /**
         * Same layout as the node's own writeExecutions. Each map key is removed first, so an
         * emptied map leaves no stale entry on a reused tag.
         */
        private void writeExecutions(NBTTagCompound tag) {
            tag.func_82580_o("processCredits");
            if (!processCredits.isEmpty()) { NBTTagCompound credits = new NBTTagCompound(); processCredits.forEach((key, credit) -> credits.func_74782_a(key, credit.write())); tag.func_74782_a("processCredits", credits); }
            tag.func_82580_o("processingBatches");
            if (!processingBatches.isEmpty()) { NBTTagCompound batches = new NBTTagCompound(); processingBatches.forEach((id, value) -> batches.func_74782_a(id, value.write())); tag.func_74782_a("processingBatches", batches); }
            tag.func_82580_o("executionBranches");
            if (!executionBranches.isEmpty()) { NBTTagCompound branches = new NBTTagCompound(); executionBranches.forEach((id, value) -> branches.func_74782_a(id, value.write())); tag.func_74782_a("executionBranches", branches); }
            CloudworksExecutionState.writeRemainders(tag, generationRemainders);
            NBTTagCompound storedCosts = new NBTTagCompound(); moduleCostRemainders.forEach(storedCosts::func_74780_a); tag.func_74782_a("moduleCostRemainders", storedCosts);
        }

        /**
         * Writes each entry with a per-entry schema of 1 plus descriptor, amount and reserved,
         * taken from the captured values.
         */
        private static NBTTagList writeResources(ResourceValue[] resources) { NBTTagList list = new NBTTagList(); for (ResourceValue value : resources) { NBTTagCompound entry = new NBTTagCompound(); entry.func_74768_a("schema", 1); entry.func_74782_a("descriptor", value.descriptor.write()); entry.func_74772_a("amount", value.amount); entry.func_74772_a("reserved", value.reserved); list.func_74742_a(entry); } return list; }

        private static final class ResourceValue {
            final QIOResourceDescriptor descriptor; final long amount; final long reserved;
            ResourceValue(CloudworksResourceStack value) { descriptor = value.descriptor(); amount = value.amount(); reserved = value.reserved(); }
        }
    }

    /**
     * New stack with the same descriptor and amount, reserving the same amount when the source had
     * a positive reservation.
     */
    private static CloudworksResourceStack copyRuntimeStack(CloudworksResourceStack stack) { CloudworksResourceStack copy = new CloudworksResourceStack(stack.descriptor(), stack.amount()); if (stack.reserved() > 0) copy.reserve(stack.reserved()); return copy; }

    /**
     * A hit needs the same source object by identity and an equal version. Entries stored with a
     * stock map are returned here too.
     */
    public Object cachedRecipe(Object source, int version) { RecipeHit hit = recipeHits == null ? null : recipeHits.get(source); return hit != null && hit.version == version ? hit.recipe : null; }
    /**
     * Also requires that the entry was stored with a stock map equal to the given one. Entries
     * cached without stock never match here.
     */
    public Object cachedRecipe(Object source, int version, Map<QIOResourceDescriptor, Long> stock) {
        RecipeHit hit = recipeHits == null ? null : recipeHits.get(source);
        return hit != null && hit.version == version && hit.stock != null && hit.stock.equals(stock) ? hit.recipe : null;
    }
    public void cacheRecipe(Object source, int version, Object recipe) { cacheRecipe(source, version, recipe, null); }
    /**
     * The stock map is copied, so later changes by the caller do not affect whether the entry
     * matches.
     */
    public void cacheRecipe(Object source, int version, Object recipe, Map<QIOResourceDescriptor, Long> stock) {
        if (recipeHits == null) recipeHits = new java.util.IdentityHashMap<>();
        recipeHits.put(source, new RecipeHit(version, recipe, stock == null ? null : new java.util.HashMap<>(stock)));
    }
    public void clearRecipeCache(Object source) { if (recipeHits != null) recipeHits.remove(source); }

    /**
     * Returns false, changing nothing, if an operation is already running or the available inputs
     * cannot cover it. Required amounts are totalled per descriptor first, so inputs A:2 and A:3
     * need 5 available. On success the inputs are reserved, progress resets to 0 and totalTicks
     * becomes the duration.
     */
    public boolean beginOperation(CloudworksOperation value) {
        if (operation != null) return false;
        Map<QIOResourceDescriptor, Long> required = new LinkedHashMap<>();
        for (CloudworksResourceStack stack : value.inputs()) required.merge(stack.descriptor(), stack.amount(), Math::addExact);
        for (Map.Entry<QIOResourceDescriptor, Long> entry : required.entrySet()) if (inputAmount(entry.getKey()) < entry.getValue()) return false;
        required.forEach(this::reserveInput);
        operation = value;
        progress = 0;
        totalTicks = value.duration();
        return true;
    }

    /**
     * Only the running operation's id completes it. If its reservations have fallen short, the
     * operation is abandoned and false is returned. Otherwise the reserved inputs are consumed and
     * its outputs are merged into the output list. totalTicks and state are left as they were.
     */
    public boolean completeOperation(UUID id) {
        if (operation == null || !operation.id().equals(id)) return false;
        Map<QIOResourceDescriptor, Long> required = new LinkedHashMap<>();
        for (CloudworksResourceStack stack : operation.inputs()) required.merge(stack.descriptor(), stack.amount(), Math::addExact);
        for (Map.Entry<QIOResourceDescriptor, Long> entry : required.entrySet()) if (reservedAmount(entry.getKey()) < entry.getValue()) { abandonOperation(); return false; }
        required.forEach(this::consumeReserved);
        List<CloudworksResourceStack> merged = merge(outputs, operation.outputs());
        outputs.clear(); outputs.addAll(merged);
        operation = null;
        progress = 0;
        return true;
    }

    /**
     * Refunds each process credit as whole units only, so 2.7 units return 2 and credits below 1
     * return nothing. All reservations are released while the branch and batch operations are
     * still present. Branches keep their duration, state, sequence, thermal state and remainders
     * but lose their operation and progress, and batches are dropped.
     */
    public void cancelOperation() {
        for (CloudworksResourceCredit credit : processCredits.values()) { if (credit.units >= 1D) addInput(credit.resource, (long) Math.floor(credit.units)); }
        processCredits = Collections.emptyMap();
        for (CloudworksOperation pending : allOperations()) pending.inputs().forEach(stack -> releaseReserved(stack.descriptor(), stack.amount()));
        operation = null;
        progress = 0;
        Map<String, CloudworksExecutionState> next = new LinkedHashMap<>();
        executionBranches.forEach((id, branch) -> next.put(id, new CloudworksExecutionState(
            0, branch.duration, branch.state, branch.outputSequence, null, branch.thermal, branch.generationRemainders)));
        executionBranches = Collections.unmodifiableMap(next);
        processingBatches = Collections.emptyMap();
    }

    /**
     * Releases at most what is still reserved for each input, without failing on shortfalls, and
     * then marks the node WAITING_INPUT.
     */
    private void abandonOperation() {
        operation.inputs().forEach(stack -> {
            long releasable = Math.min(stack.amount(), reservedAmount(stack.descriptor()));
            if (releasable > 0) releaseReserved(stack.descriptor(), releasable);
        });
        operation = null;
        progress = 0;
        state = "WAITING_INPUT";
    }

    /**
     * Reserves from matching stacks in list order up to each stack's available amount.
     * Reservations already made stay in place when the final shortfall check throws.
     * beginOperation checks totals first, so from there this does not throw.
     */
    private void reserveInput(QIOResourceDescriptor descriptor, long amount) {
        long remaining = amount;
        for (CloudworksResourceStack stack : inputs) {
            if (remaining == 0 || !stack.descriptor().equals(descriptor)) continue;
            long taken = Math.min(remaining, stack.available());
            if (taken > 0) { stack.reserve(taken); remaining -= taken; }
        }
        if (remaining > 0) throw new IllegalStateException("Reservation exceeds available input");
    }

    /**
     * Releasing before consuming takes the units out of both the reserved and the total amount.
     * Emptied stacks are removed before any shortfall is reported.
     */
    private void consumeReserved(QIOResourceDescriptor descriptor, long amount) {
        long remaining = amount;
        for (CloudworksResourceStack stack : inputs) {
            if (remaining == 0 || !stack.descriptor().equals(descriptor)) continue;
            long taken = Math.min(remaining, stack.reserved());
            if (taken > 0) { stack.release(taken); stack.consume(taken); remaining -= taken; }
        }
        inputs.removeIf(stack -> stack.amount() == 0);
        if (remaining > 0) throw new IllegalStateException("Consumption exceeds reservation");
    }

    /**
     * Releases up to the requested amount across matching stacks. A shortfall is ignored silently.
     */
    private void releaseReserved(QIOResourceDescriptor descriptor, long amount) {
        long remaining = amount;
        for (CloudworksResourceStack stack : inputs) {
            if (remaining == 0 || !stack.descriptor().equals(descriptor)) continue;
            long taken = Math.min(remaining, stack.reserved());
            if (taken > 0) { stack.release(taken); remaining -= taken; }
        }
    }

    public long reservedAmount(QIOResourceDescriptor descriptor) {
        long amount = 0;
        for (CloudworksResourceStack stack : inputs) if (stack.descriptor().equals(descriptor)) amount = Math.addExact(amount, stack.reserved());
        return amount;
    }

    /**
     * Resolves each input as a gas and sums available amounts of stacks that pass isGasEqual.
     * Inputs that are not gas resolve to null and are skipped.
     */
    public long inputAmountForGas(GasStack gas) {
        long amount = 0;
        for (CloudworksResourceStack stack : inputs) {
            GasStack stored = stack.descriptor().resolve(QIOResourceCodecs.GAS_STACK);
            if (stored != null && stored.isGasEqual(gas)) amount = Math.addExact(amount, stack.available());
        }
        return amount;
    }

    /**
     * Resolves each input as an item stack and counts it where
     * ItemStackInput.inputContains(stored, wanted) holds.
     */
    public long inputAmountForItem(ItemStack wanted) {
        long amount = 0;
        for (CloudworksResourceStack stack : inputs) {
            ItemStack stored = stack.descriptor().resolve(QIOResourceCodecs.ITEM_STACK);
            if (stored != null && ItemStackInput.inputContains(stored, wanted)) amount = Math.addExact(amount, stack.available());
        }
        return amount;
    }

    /**
     * Same flow as consumeInput, but it matches by item instead of by descriptor and stops as soon
     * as the amount has been taken.
     */
    public void consumeItem(ItemStack wanted, long amount) {
        if (amount < 0 || inputAmountForItem(wanted) < amount) throw new IllegalArgumentException("Insufficient item input");
        long remaining = amount;
        for (CloudworksResourceStack stack : inputs) {
            ItemStack stored = stack.descriptor().resolve(QIOResourceCodecs.ITEM_STACK);
            if (stored == null || !ItemStackInput.inputContains(stored, wanted)) continue;
            long used = Math.min(remaining, stack.available());
            stack.consume(used);
            remaining -= used;
            if (remaining == 0) break;
        }
        inputs.removeIf(stack -> stack.amount() == 0);
    }

    /**
     * Same flow as consumeItem, with gas stacks matched by isGasEqual.
     */
    public void consumeGas(GasStack gas, long amount) {
        if (amount < 0 || inputAmountForGas(gas) < amount) throw new IllegalArgumentException("Insufficient gas input");
        long remaining = amount;
        for (CloudworksResourceStack stack : inputs) {
            GasStack stored = stack.descriptor().resolve(QIOResourceCodecs.GAS_STACK);
            if (stored == null || !stored.isGasEqual(gas)) continue;
            long used = Math.min(remaining, stack.available());
            stack.consume(used);
            remaining -= used;
            if (remaining == 0) break;
        }
        inputs.removeIf(stack -> stack.amount() == 0);
    }

    /**
     * Non-positive amounts are ignored. The amount is added to the first stack with an equal
     * descriptor, or a new stack is appended.
     */
    public void addOutput(QIOResourceDescriptor descriptor, long amount) {
        if (amount <= 0) return;
        for (CloudworksResourceStack stack : outputs) {
            if (stack.descriptor().equals(descriptor)) { stack.add(amount); return; }
        }
        outputs.add(new CloudworksResourceStack(descriptor, amount));
    }

    /**
     * A node waiting for a blueprint is reported inactive whatever its stored flag says;
     * configuredActive returns the flag itself.
     */
    public boolean active() {
        return active && waitingBlueprint == null;
    }

    public boolean configuredActive() {
        return active;
    }

    public void setActive(boolean value) {
        active = value;
    }

    public int progress() {
        return progress;
    }

    public int totalTicks() {
        return totalTicks;
    }

    /**
     * Clamps progress to at least 0 and totalTicks to at least 1. For example, (-3, 0) stores
     * progress 0 and totalTicks 1.
     */
    public void setProgress(int progress, int totalTicks) {
        this.progress = Math.max(0, progress);
        this.totalTicks = Math.max(1, totalTicks);
    }

    public String state() {
        return state;
    }

    public long outputSequence() {
        return outputSequence;
    }

    public void setOutputSequence(long sequence) {
        if (sequence < 0) throw new IllegalArgumentException("Invalid output sequence");
        outputSequence = sequence;
    }

    public CloudworksThermalState thermalState() {
        return thermalState;
    }

    /**
     * Null is allowed and makes every write remove or omit the thermal state key.
     */
    public void setThermalState(CloudworksThermalState state) {
        thermalState = state;
    }

    public java.util.Map<String, CloudworksExecutionState> executionBranches() {
        return executionBranches;
    }

    public java.util.Map<String, CloudworksExecutionState> processingBatches() { return processingBatches; }

    /**
     * Each id must be non-null, at most 128 characters and start with
     * CloudworksProcessingBatches.PREFIX. Each value must have an operation, no thermal state and
     * no generation remainders. One bad entry rejects the map before anything is stored.
     */
    public void setProcessingBatches(java.util.Map<String, CloudworksExecutionState> batches) {
        batches.forEach((id, value) -> {
            if (id == null || id.length() > 128 || !id.startsWith(CloudworksProcessingBatches.PREFIX)
                || value == null || value.operation == null || value.thermal != null || !value.generationRemainders.isEmpty())
                throw new IllegalArgumentException("Invalid processing batch");
        });
        processingBatches = Collections.unmodifiableMap(new LinkedHashMap<>(batches));
    }

    /**
     * Allows at most 64 branches, and each id must match namespace:path in lower case. For
     * example, "cloudworks:heater" is accepted and "Heater" is rejected. Values must be non-null.
     */
    public void setExecutionBranches(java.util.Map<String, CloudworksExecutionState> branches) {
        if (branches.size() > 64) throw new IllegalArgumentException("Too many execution branches");
        branches.forEach((id, value) -> {
            if (id == null || id.length() > 128 || !id.matches("[a-z0-9_.-]+:[a-z0-9_./-]+") || value == null) throw new IllegalArgumentException("Invalid execution branch");
        });
        executionBranches = Collections.unmodifiableMap(new LinkedHashMap<>(branches));
    }

    public Map<QIOResourceDescriptor, Double> generationRemainders() { return generationRemainders; }

    /**
     * The stored map is whatever CloudworksExecutionState.remainders returns for the values.
     */
    public void setGenerationRemainders(Map<QIOResourceDescriptor, Double> values) {
        generationRemainders = CloudworksExecutionState.remainders(values);
    }

    /**
     * Lists the main operation first, then branch operations, then batch operations, each in its
     * map's order.
     */
    public java.util.List<mekanism.cloudworks.common.data.CloudworksOperation> allOperations() {
        java.util.List<mekanism.cloudworks.common.data.CloudworksOperation> result = new ArrayList<>();
        if (operation != null) result.add(operation);
        for (CloudworksExecutionState state : executionBranches.values()) if (state.operation != null) result.add(state.operation);
        for (CloudworksExecutionState state : processingBatches.values()) if (state.operation != null) result.add(state.operation);
        return result;
    }

    /**
     * Pending credits count as work even with no operation running. Any batch counts too, because
     * setProcessingBatches only accepts batches that have an operation.
     */
    public boolean hasOperations() {
        if (!processCredits.isEmpty()) return true;
        if (operation != null) return true;
        for (CloudworksExecutionState state : executionBranches.values()) if (state.operation != null) return true;
        if (!processingBatches.isEmpty()) return true;
        return false;
    }

    /**
     * Each map key is removed before being written only when its map is non-empty, so
     * writeRuntimeDelta drops stale entries copied from the previous tag. Module cost remainders
     * are always written, even when empty.
     */
    private void writeExecutions(NBTTagCompound tag) {
        tag.func_82580_o("processCredits");
        if (!processCredits.isEmpty()) { NBTTagCompound credits = new NBTTagCompound(); processCredits.forEach((key, credit) -> credits.func_74782_a(key, credit.write())); tag.func_74782_a("processCredits", credits); }
        tag.func_82580_o("processingBatches");
        if (!processingBatches.isEmpty()) { NBTTagCompound batches = new NBTTagCompound(); processingBatches.forEach((id, state) -> batches.func_74782_a(id, state.write())); tag.func_74782_a("processingBatches", batches); }
        tag.func_82580_o("executionBranches");
        if (!executionBranches.isEmpty()) { NBTTagCompound branches = new NBTTagCompound(); executionBranches.forEach((id, state) -> branches.func_74782_a(id, state.write())); tag.func_74782_a("executionBranches", branches); }
        CloudworksExecutionState.writeRemainders(tag, generationRemainders);
        NBTTagCompound storedCosts = new NBTTagCompound(); moduleCostRemainders.forEach(storedCosts::func_74780_a); tag.func_74782_a("moduleCostRemainders", storedCosts);
    }

    /**
     * Null is stored as "OFF", so state is never null.
     */
    public void setState(String state) {
        this.state = state == null ? "OFF" : state;
    }

    /**
     * Full tag that read accepts. Optional keys are left out when empty or null: ore rules,
     * waiting fields, transfer and source ids, recipe type, thermal state, templates and
     * operation. The frozen machine tag, when present, is written in place of the live stack.
     */
    public NBTTagCompound write() {
        NBTTagCompound tag = new NBTTagCompound();
        tag.func_74768_a("schema", SCHEMA_VERSION);
        if (!oreRules.isEmpty()) tag.func_74782_a("oreRules", CloudworksOreRule.writeList(oreRules));
        tag.func_74768_a("fusionInjectionRate", fusionInjectionRate);
        tag.func_74778_a("nodeId", nodeId.toString());
        tag.func_74782_a("machine", frozenMachine == null ? machine.func_77955_b(new NBTTagCompound()) : frozenMachine.func_74737_b());
        tag.func_74772_a("machineCount", machineCount);
        tag.func_74757_a("pooledClaim", pooledClaim);
        if (waitingBlueprint != null) {
            tag.func_74778_a("waitingBlueprint", waitingBlueprint.toString());
            tag.func_74772_a("waitingCount", waitingCount);
            if (!waitingMechanism.isEmpty()) tag.func_74778_a("waitingMechanism", waitingMechanism);
        }
        if (transferId != null) tag.func_74778_a("transferId", transferId.toString());
        if (sourceId != null) tag.func_74778_a("sourceId", sourceId.toString());
        tag.func_74768_a("x", x);
        tag.func_74768_a("z", z);
        tag.func_74757_a("active", active);
        tag.func_74768_a("progress", progress);
        tag.func_74768_a("totalTicks", totalTicks);
        tag.func_74778_a("state", state);
        tag.func_74772_a("outputSequence", outputSequence);
        writeExecutions(tag);
        if (!recipeType.isEmpty()) tag.func_74778_a("recipeType", recipeType);
        customUpgrades.write(tag, "customUpgrades");
        if (thermalState != null) tag.func_74782_a("thermalState", thermalState.write());
        tag.func_74782_a("inputs", writeResources(inputs));
        tag.func_74782_a("outputs", writeResources(outputs));
        if (!templates.isEmpty()) tag.func_74782_a("templates", writeResources(templates));
        if (operation != null) tag.func_74782_a("operation", operation.write());
        return tag;
    }

    /**
     * Resolved view of what a node can run: profile, adapters, generator, slots, thermal plan and
     * mechanism branches. It records the registry, upgrade and mechanism versions that were
     * current when it was built, which matches and capabilities() compare to decide when to
     * rebuild.
     */
    public static final class MachineCapabilities {
        /**
         * Shared result for frozen machines. It has a null key, so frozen() is true, and with no
         * adapters, generator, thermal plan or branches, executable() is false. Its key string is
         * "missing-mod".
         */
        private static final MachineCapabilities MISSING_MOD = new MachineCapabilities(Long.MIN_VALUE, null, null,
            Collections.emptyList(), null, null, null, "", "missing-mod", new CloudworksUpgradeSet(), -1L, "", "", Collections.<CloudworksNodeMechanisms.Branch>emptyList(), "");
        private final long version; private final MachineKey key; private final String keyString; private final String identityString; private final MachineExecutionProfile profile;
        private final List<mekanism.cloudworks.api.machine.CloudworksMachineAdapter> adapters; private final mekanism.cloudworks.api.machine.CloudworksEnergyGenerator generator;
        private final MachineSlotLayout slots; private final mekanism.cloudworks.api.machine.CloudworksThermalPlan thermal;
        private final CloudworksUpgradeSet upgradeSource; private final long upgradeVersion; private final long mechanismVersion; private final long mechanismMachineCount; private final String waitingMechanism; private final String mechanism; private final List<CloudworksNodeMechanisms.Branch> branches;
        static MachineCapabilities missingMod() { return MISSING_MOD; }
        public boolean frozen() { return key == null; }

        private MachineCapabilities(long version, MachineKey key, MachineExecutionProfile profile, List<mekanism.cloudworks.api.machine.CloudworksMachineAdapter> adapters,
                                    mekanism.cloudworks.api.machine.CloudworksEnergyGenerator generator,
                                    MachineSlotLayout slots, mekanism.cloudworks.api.machine.CloudworksThermalPlan thermal, String recipeType, String identityString,
                                    CloudworksUpgradeSet upgrades, long mechanismMachineCount, String mechanism, String waitingMechanism, List<CloudworksNodeMechanisms.Branch> branches, String configurationKey) {
            this.version = version;
            this.key = key;
            this.profile = profile;
            this.adapters = adapters;
            this.generator = generator;
            this.slots = slots;
            this.thermal = thermal;
            upgradeSource = upgrades;
            upgradeVersion = upgrades.version();
            mechanismVersion = CloudworksNodeMechanisms.version();
            this.mechanismMachineCount = mechanismMachineCount;
            this.waitingMechanism = waitingMechanism;
            this.mechanism = mechanism;
            this.branches = branches;
            this.identityString = identityString;
            NBTTagCompound moduleCounts = new NBTTagCompound();
            upgrades.write(moduleCounts, "modules");
            keyString = identityString + configurationKey + (recipeType.isEmpty() ? "" : "|recipe=" + recipeType)
                + (mechanism.isEmpty() ? "" : (waitingMechanism.isEmpty() ? "|mechanism=" : "|waitingMechanism=") + mechanism)
                + (mechanism.isEmpty() ? "" : "|moduleCounts=" + moduleCounts + "|machines=" + mechanismMachineCount);
        }

        /**
         * Still valid when the upgrade set is the same object at the same version, or when both
         * sets are empty at version 0, and the mechanism registry version is unchanged. A recorded
         * count of -1 matches any machine count. The waiting mechanism must also be equal.
         */
        private boolean matches(CloudworksUpgradeSet upgrades, long machines, String waiting) {
            boolean same = (upgradeSource == upgrades && upgradeVersion == upgrades.version())
                || (upgradeVersion == 0L && upgrades.version() == 0L && upgradeSource.isEmpty() && upgrades.isEmpty());
            return same && mechanismVersion == CloudworksNodeMechanisms.version()
                && (mechanismMachineCount < 0 || mechanismMachineCount == machines)
                && waitingMechanism.equals(waiting);
        }
        public MachineKey key() { return key; }
        public String keyString() { return keyString; }
        public MachineExecutionProfile profile() { return profile; }
        public List<mekanism.cloudworks.api.machine.CloudworksMachineAdapter> adapters() { return adapters; }
        public mekanism.cloudworks.api.machine.CloudworksEnergyGenerator generator() { return generator; }
        public MachineSlotLayout slots() { return slots; }
        public String mechanism() { return mechanism; }
        public java.util.List<mekanism.cloudworks.common.registry.CloudworksNodeMechanisms.Branch> branches() { return branches; }
        /**
         * Top-level adapters come first, followed by each branch's adapters in branch order. With
         * no branches, the top-level list is returned as is.
         */
        public java.util.List<mekanism.cloudworks.api.machine.CloudworksMachineAdapter> allAdapters() {
            if (branches.isEmpty()) return adapters;
            java.util.List<mekanism.cloudworks.api.machine.CloudworksMachineAdapter> result = new ArrayList<>(adapters);
            for (CloudworksNodeMechanisms.Branch branch : branches) result.addAll(branch.adapters);
            return Collections.unmodifiableList(result);
        }
        /**
         * Runnable if any one of adapters, generator, thermal plan or branches is present.
         */
        public boolean executable() { return !adapters.isEmpty() || generator != null || thermal != null || !branches.isEmpty(); }
        public mekanism.cloudworks.api.machine.CloudworksThermalPlan thermal() { return thermal; }
        /**
         * Falls back to the first branch that has a thermal plan when there is no top-level plan.
         */
        public mekanism.cloudworks.api.machine.CloudworksThermalPlan thermalPortPlan() {
            if (thermal != null) return thermal;
            for (CloudworksNodeMechanisms.Branch branch : branches) if (branch.thermal != null) return branch.thermal;
            return null;
        }
    }

    /**
     * Cached recipe result for one source object. A null stock means it was cached without a stock
     * snapshot, and the stock-checking cachedRecipe never matches such entries.
     */
    private static final class RecipeHit {
        private final int version;
        private final Object recipe;
        private final Map<QIOResourceDescriptor, Long> stock;
        private RecipeHit(int version, Object recipe, Map<QIOResourceDescriptor, Long> stock) {
            this.version = version;
            this.recipe = recipe;
            this.stock = stock;
        }
    }
}
