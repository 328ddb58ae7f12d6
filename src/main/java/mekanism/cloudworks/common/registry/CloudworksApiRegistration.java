/*
 * Registers machine definitions and applies, validates and describes machine customizations for
 * the Cloudworks API through one shared services instance. registerPending takes checkpoints of
 * the machine registries, adapter registry and async recipe admission, installs the instance, and
 * hands register, applyMachineMutation and (when freezing) finishBindings to the API; on any
 * RuntimeException every checkpoint is restored before rethrowing. Templates copy a source
 * machine's profile, slots, modes, adapters, generator, thermal data and category, and
 * finishBindings merges adapters again after all mutations before binding queued aliases.
 * Validation freezes adapters into recipe views and checks each entry's inputs and outputs against
 * a slot layout's port roles, codecs and capacities, and rejects machines that mix entries with
 * positive energy per operation (generation) and zero energy per operation (processing).
 */
package mekanism.cloudworks.common.registry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import mekanism.cloudworks.api.CloudworksAPI;
import mekanism.cloudworks.api.machine.CloudworksMachineAdapter;
import mekanism.cloudworks.api.machine.CloudworksMachineDefinition;
import mekanism.cloudworks.api.machine.CloudworksMachineInfo;
import mekanism.cloudworks.api.machine.CloudworksMachineMutation;
import mekanism.cloudworks.api.machine.CloudworksMachineRegistration;
import mekanism.cloudworks.api.machine.MachineExecutionProfile;
import mekanism.cloudworks.api.machine.MachineIdentityPolicy;
import mekanism.cloudworks.api.machine.MachineSlotLayout;
import mekanism.cloudworks.api.module.MachineModuleType;
import mekanism.cloudworks.api.recipe.CloudworksRecipeMode;
import mekanism.cloudworks.common.data.CloudworksResourceStack;
import mekanism.cloudworks.common.recipe.CloudworksAsyncRecipeAdmission;
import mekanism.cloudworks.common.recipe.CloudworksFrozenRecipeView;
import mekanism.cloudworks.common.recipe.CloudworksRecipeBatch;
import mekanism.cloudworks.common.recipe.MachineRecipeTypeEntry;
import mekanism.cloudworks.common.upgrade.CloudworksMachineModuleRegistry;

import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;

public final class CloudworksApiRegistration implements CloudworksAPI.MachineServices {
    /**
     * Single instance behind every static entry point; its three collections hold state for one
     * registration pass only and are emptied before and after each pass.
     */
    private static final CloudworksApiRegistration SERVICES = new CloudworksApiRegistration();

    private CloudworksApiRegistration() {
    }

    public static void installServices() {
        CloudworksAPI.installMachineServices(SERVICES);
    }

    /**
     * Reports every invalid registered machine in one exception instead of stopping at the first
     * problem.
     */
    public static void validateRegisteredContracts() {
        SERVICES.validateRegisteredContracts0();
    }

    /**
     * Freezing pass: the API drains pending work and receives finishBindings as its third
     * callback.
     */
    public static void freezeAndRegister() {
        registerPending(true);
    }

    /**
     * Non-freezing pass: pending machines are applied and finishBindings runs here once
     * applyPendingMachines returns.
     */
    public static void applyPending() {
        registerPending(false);
    }

    private static void registerPending(boolean freeze) {
        // Checkpoints are taken before anything is touched, so a failure at any later step can
        // roll all three stores back to this state.
        Object registryCheckpoint = CloudworksRegistries.checkpoint();
        Object adapterCheckpoint = CloudworksMachineAdapters.checkpoint();
        Object admissionCheckpoint = CloudworksAsyncRecipeAdmission.checkpoint();
        try {
            CloudworksAPI.installMachineServices(SERVICES);
            // Emptied again before the pass so nothing left in the shared instance can feed this
            // pass's template merge or alias binding.
            SERVICES.templates.clear();
            SERVICES.copiedAdapters.clear();
            SERVICES.aliases.clear();
            if (freeze) {
                // Method references tie the API's drain to this instance: register handles each
                // new definition, applyMachineMutation each queued mutation, and finishBindings
                // closes the pass.
                CloudworksAPI.freezeAndDrain(CloudworksApiRegistration::register, SERVICES::applyMachineMutation, SERVICES::finishBindings);
            } else {
                CloudworksAPI.applyPendingMachines(CloudworksApiRegistration::register, SERVICES::applyMachineMutation);
                SERVICES.finishBindings();
            }
        } catch (RuntimeException e) {
            CloudworksRegistries.restore(registryCheckpoint);
            CloudworksMachineAdapters.restore(adapterCheckpoint);
            CloudworksAsyncRecipeAdmission.restore(admissionCheckpoint);
            throw e;
        } finally {
            // Runs on success and on failure, so templates, copied adapters and aliases never
            // outlive the pass that created them.
            SERVICES.templates.clear();
            SERVICES.copiedAdapters.clear();
            SERVICES.aliases.clear();
        }
    }

    /**
     * Template key mapped to the identity key of its source; insertion order decides the order
     * finishBindings processes templates.
     */
    private final Map<MachineKey, MachineKey> templates = new LinkedHashMap<>();
    /**
     * ALIAS mutations are only queued here and are bound at the end of finishBindings, after every
     * template is settled.
     */
    private final List<CloudworksMachineMutation> aliases = new ArrayList<>();
    /**
     * Snapshot of the adapters each template took from its source, used to tell inherited adapters
     * apart from ones later added to the template itself.
     */
    private final Map<MachineKey, List<CloudworksMachineAdapter>> copiedAdapters = new LinkedHashMap<>();

    /**
     * Builds one recipe-type entry per mode, then registers the machine once with all entries plus
     * its optional generator and thermal data.
     */
    private static void register(CloudworksMachineDefinition definition) {
        List<MachineRecipeTypeEntry> entries = new ArrayList<>();
        for (CloudworksRecipeMode mode : definition.modes()) {
            // A mode without its own layout falls back to the definition's; for example, a mode
            // whose slots() is null is checked and stored with definition.slots().
            MachineSlotLayout modeSlots = mode.slots() == null ? definition.slots() : mode.slots();
            new CloudworksMachineRegistration(definition.machine(), definition.profile(), definition.identity(), modeSlots, mode.id());
            entries.add(MachineRecipeTypeEntry.forAdapter(mode.id(), mode.priority(), mode.adapter(), modeSlots));
        }
        // The machine keeps the definition-level slots, while each entry carries the layout chosen
        // for its mode.
        CloudworksRegistries.registerMachine(definition.machine(), definition.profile(), definition.slots(), entries, definition.identity(), definition.category());
        // Generator and thermal data are optional and are registered only when the definition
        // supplies them.
        if (definition.generator() != null) {
            CloudworksRegistries.registerEnergyGenerator(definition.machine(), definition.generator());
        }
        if (definition.thermal() != null) {
            CloudworksRegistries.registerThermal(definition.machine(), definition.thermal());
        }
    }

    @Override
    public CloudworksMachineInfo machineInfo(ItemStack machine) {
        // An unregistered stack gets a placeholder info: field_190927_a as alias target, null
        // profile and slots, no modes, zero adapters, registered false.
        if (!CloudworksRegistries.isRegistered(machine)) {
            return new CloudworksMachineInfo(machine, ItemStack.field_190927_a, null, null, Collections.emptyList(),
                                             0, false, false, null, null);
        }
        // Modes, adapters, generator, thermal data and category are looked up by identity key,
        // while profile, slots and alias target are looked up by the stack itself.
        MachineKey key = CloudworksRegistries.identityKey(machine);
        List<String> modes = new ArrayList<>();
        for (MachineRecipeTypeEntry entry : CloudworksRegistries.recipeTypes(key)) {
            modes.add(entry.typeId());
        }
        return new CloudworksMachineInfo(machine, CloudworksRegistries.aliasTarget(machine), CloudworksRegistries.profile(machine),
                                         CloudworksRegistries.slots(machine), modes,
                                         CloudworksMachineAdapters.getAll(key).size(), true,
                                         CloudworksRegistries.energyGenerator(key) != null,
                                         CloudworksRegistries.thermal(key), CloudworksRegistries.category(key));
    }

    @Override
    public List<CloudworksMachineInfo> machineInfos() {
        List<CloudworksMachineInfo> result = new ArrayList<>();
        // Only machines with an entry in the profile snapshot are listed; each key's display stack
        // is passed through machineInfo again to build its info.
        for (ItemStack machine : CloudworksRegistries.profileSnapshot().keySet().stream().map(MachineKey::displayStack)
                                                     .toArray(ItemStack[]::new)) {
            result.add(machineInfo(machine));
        }
        // The caller gets a read-only list.
        return Collections.unmodifiableList(result);
    }

    @Override
    public void applyMachineMutation(CloudworksMachineMutation mutation) {
        ItemStack machine = mutation.machine();
        switch (mutation.kind) {
            case ALIAS -> aliases.add(mutation);
            case PROFILE -> {
                requireRegisteredNonAlias(machine);
                // The new profile inherits the upgrade policies of the profile it replaces.
                CloudworksRegistries.updateProfile(machine, mutation.profile().inheritUpgradePolicies(CloudworksRegistries.profile(machine)));
            }
            case ACCEPT_UPGRADE -> {
                requireRegisteredNonAlias(machine);
                MachineExecutionProfile previous = CloudworksRegistries.profile(machine);
                // Only the upgrade policy changes: the given upgrade type is added with its limit
                // and the rest of the profile is kept.
                CloudworksRegistries.updateProfile(machine, previous.withUpgradePolicy(previous.upgradePolicy()
                                                                                      .withCustomType(mutation.upgrade(), mutation.upgradeLimit())));
            }
            case TEMPLATE -> registerTemplate(machine, mutation.target(), mutation.profile());
            case ADD_ADAPTER -> {
                requireRegisteredNonAlias(machine);
                CloudworksMachineAdapters.register(CloudworksRegistries.identityKey(machine), mutation.adapter());
            }
            case CLEAR_ADAPTERS -> {
                requireRegisteredNonAlias(machine);
                CloudworksMachineAdapters.replace(CloudworksRegistries.identityKey(machine), Collections.emptyList());
            }
            case GENERATOR -> {
                requireRegisteredNonAlias(machine);
                // Checked against live adapters and thermal data at apply time; a machine that
                // already has either is refused a generator.
                if (CloudworksMachineAdapters.getAll(machine).isEmpty() &&
                    CloudworksRegistries.thermal(CloudworksRegistries.identityKey(machine)) == null) {
                    CloudworksRegistries.registerEnergyGenerator(machine, mutation.generator());
                } else {
                    throw new IllegalArgumentException("Generator requires an empty non-thermal machine");
                }
            }
            case THERMAL -> {
                requireRegisteredNonAlias(machine);
                CloudworksRegistries.registerThermal(machine, mutation.thermal());
            }
            default -> throw new IllegalArgumentException("Unsupported machine customization: " + mutation.kind);
        }
    }

    @Override
    public void validateMachineMutation(CloudworksMachineMutation mutation, CloudworksMachineInfo current) {
        switch (mutation.kind) {
            case ALIAS -> {
                CloudworksMachineInfo target = CloudworksAPI.machineInfo(mutation.target());
                // Since && binds tighter than ||, the last clause fails the alias only when the
                // target has no adapters, no generator and no thermal data; the alias itself must
                // be unregistered and the target a registered non-alias.
                if (current.registered() || !target.registered() || !target.aliasTarget().func_190926_b() ||
                    target.adapterCount() == 0 && !target.hasEnergyGenerator() && target.thermal() == null) {
                    throw new IllegalArgumentException("Alias or target is already registered or has no execution contract");
                }
            }
            case PROFILE -> requireRegisteredNonAlias(current);
            case ACCEPT_UPGRADE -> {
                requireRegisteredNonAlias(current);
                current.profile().upgradePolicy().withCustomType(mutation.upgrade(), mutation.upgradeLimit());
            }
            case TEMPLATE -> {
                CloudworksMachineInfo target = CloudworksAPI.machineInfo(mutation.target());
                // The template source must also have a slot layout, since registerTemplate copies
                // it to the new machine.
                if (current.registered() || !target.registered() || !target.aliasTarget().func_190926_b() || target.slots() == null) {
                    throw new IllegalArgumentException("Template requires a new identity and a registered non-alias source");
                }
            }
            case ADD_ADAPTER -> {
                requireRegisteredNonAlias(current);
                // A new adapter must fit the machine's current layout and must not turn the
                // machine into a mix of generation and processing.
                validate(current.slots(), mutation.adapter());
                validateNoMixedAddition(mutation.machine(), current, mutation.adapter());
            }
            case CLEAR_ADAPTERS -> requireRegisteredNonAlias(current);
            case GENERATOR -> {
                requireRegisteredNonAlias(current);
                // Mirrors the apply-time check: a generator is refused if any adapter or thermal
                // data is present.
                if (current.adapterCount() != 0 || current.thermal() != null) {
                    throw new IllegalArgumentException("Generator requires an empty non-thermal machine");
                }
            }
            case THERMAL -> requireRegisteredNonAlias(current);
            default -> throw new IllegalArgumentException("Unsupported machine customization: " + mutation.kind);
        }
    }

    private static void requireRegisteredNonAlias(CloudworksMachineInfo info) {
        // Fails unless the machine is registered and its aliasTarget() satisfies func_190926_b().
        if (!info.registered() || !info.aliasTarget().func_190926_b()) {
            throw new IllegalArgumentException("A registered non-alias machine is required");
        }
    }

    /**
     * Classifies every entry of the current adapters and of the new adapter; an entry with energy
     * per operation above zero counts as generation, exactly zero as processing, and an existing
     * generator counts as generation from the start.
     */
    private static void validateNoMixedAddition(ItemStack machine, CloudworksMachineInfo current, CloudworksMachineAdapter addition) {
        boolean fuel = current.hasEnergyGenerator();
        boolean processing = false;
        for (CloudworksMachineAdapter adapter : CloudworksMachineAdapters.getAll(machine)) {
            CloudworksFrozenRecipeView view = CloudworksAsyncRecipeAdmission.capture(adapter)
                                                                           .orElseThrow(() -> new IllegalArgumentException("Existing machine contract cannot be frozen"));
            for (CloudworksFrozenRecipeView.Entry entry : view.entries()) {
                fuel |= entry.energyPerOperation() > 0;
                processing |= entry.energyPerOperation() == 0;
            }
        }
        CloudworksFrozenRecipeView next = CloudworksAsyncRecipeAdmission.capture(addition)
                                                                       .orElseThrow(() -> new IllegalArgumentException("New machine contract cannot be frozen"));
        for (CloudworksFrozenRecipeView.Entry entry : next.entries()) {
            fuel |= entry.energyPerOperation() > 0;
            processing |= entry.energyPerOperation() == 0;
        }
        // For example, an existing entry at 0 energy per operation plus a new entry at 20 sets
        // both flags and is rejected.
        if (fuel && processing) {
            throw new IllegalArgumentException("Mixed processing and generation contracts: " + machine);
        }
    }

    /**
     * Clones the source's registration under a new stack with exactNbt identity and inherited
     * upgrade policies, and records the pair for finishBindings.
     */
    private void registerTemplate(ItemStack machine, ItemStack target, MachineExecutionProfile profile) {
        requireRegisteredNonAlias(target);
        if (CloudworksRegistries.isRegistered(machine)) {
            throw new IllegalArgumentException("Machine already registered");
        }
        MachineExecutionProfile targetProfile = CloudworksRegistries.profile(target);
        // Copied into a new list so the template holds its own list of the source's recipe types.
        List<MachineRecipeTypeEntry> modes = new ArrayList<>(CloudworksRegistries.recipeTypes(target));
        CloudworksRegistries.registerMachine(machine, profile.inheritUpgradePolicies(targetProfile), CloudworksRegistries.slots(target), modes,
                                             MachineIdentityPolicy.exactNbt(), CloudworksRegistries.category(target));
        MachineKey key = CloudworksRegistries.identityKey(machine);
        CloudworksMachineAdapters.replace(key, CloudworksMachineAdapters.getAll(target));
        // Copy taken now so finishBindings can later recognise these adapters as inherited.
        copiedAdapters.put(key, new ArrayList<>(CloudworksMachineAdapters.getAll(target)));
        if (CloudworksRegistries.energyGenerator(target) != null) {
            CloudworksRegistries.registerEnergyGenerator(machine, CloudworksRegistries.energyGenerator(target));
        }
        if (CloudworksRegistries.thermal(CloudworksRegistries.identityKey(target)) != null) {
            CloudworksRegistries.registerThermal(machine, CloudworksRegistries.thermal(CloudworksRegistries.identityKey(target)));
        }
        CloudworksRegistries.inheritCategory(key, CloudworksRegistries.identityKey(target));
        templates.put(key, CloudworksRegistries.identityKey(target));
    }

    /**
     * For each template, starts from the source's current adapters and appends adapters found on
     * the template itself that are neither in that list nor in its inherited snapshot; adapters
     * are compared by reference.
     */
    private void finishBindings() {
        // Example: the source had A when copied and later gained B, while the template gained C;
        // the template holds A and C, the merge starts with A and B, skips A, keeps C, and stores
        // A, B, C.
        templates.forEach((key, target) -> {
            List<CloudworksMachineAdapter> adapters = new ArrayList<>(CloudworksMachineAdapters.getAll(target));
            for (CloudworksMachineAdapter adapter : CloudworksMachineAdapters.getAll(key)) {
                if (adapters.stream().noneMatch(existing -> existing == adapter) &&
                    copiedAdapters.getOrDefault(key, Collections.emptyList()).stream().noneMatch(copied -> copied == adapter)) {
                    adapters.add(adapter);
                }
            }
            CloudworksMachineAdapters.replace(key, adapters);
            // A template is rejected when it ends up with no adapters and its source has neither a
            // generator nor thermal data.
            if (adapters.isEmpty() && CloudworksRegistries.energyGenerator(target) == null && CloudworksRegistries.thermal(target) == null) {
                throw new IllegalArgumentException("Template has no execution contract: " + target.displayStack());
            }
            // Generator and thermal data are copied again from the source, so values set on it
            // after the template was made reach the template too.
            if (CloudworksRegistries.energyGenerator(target) != null) {
                CloudworksRegistries.registerEnergyGenerator(key.displayStack(), CloudworksRegistries.energyGenerator(target));
            }
            if (CloudworksRegistries.thermal(target) != null) {
                CloudworksRegistries.registerThermal(key.displayStack(), CloudworksRegistries.thermal(target));
            }
        });
        // Aliases are bound last, in the order their mutations arrived.
        for (CloudworksMachineMutation alias : aliases) {
            CloudworksRegistries.registerAlias(alias.machine(), alias.target());
        }
    }

    @Override
    public void validateMachineAdapter(ItemStack machine, CloudworksMachineAdapter adapter, MachineSlotLayout pendingSlots) {
        MachineSlotLayout slots = pendingSlots;
        if (slots == null) {
            requireRegisteredNonAlias(machine);
            slots = CloudworksRegistries.slots(machine);
        }
        validate(slots, adapter);
    }

    static void validate(MachineSlotLayout layout, CloudworksMachineAdapter adapter) {
        // An adapter that cannot be frozen into a recipe view is rejected before any port check.
        CloudworksFrozenRecipeView view = CloudworksAsyncRecipeAdmission.capture(adapter)
                                                                       .orElseThrow(() -> new IllegalArgumentException("Machine contract cannot be frozen"));
        validate(layout, view, true);
    }

    /**
     * Checks every frozen entry against the layout; inputs and configuration ports are checked
     * only when checkInputs is true, outputs always.
     */
    private static void validate(MachineSlotLayout layout, CloudworksFrozenRecipeView view, boolean checkInputs) {
        if (layout == null) {
            throw new IllegalArgumentException("Machine layout is unavailable");
        }
        for (var entry : view.entries()) {
            if (checkInputs) {
                // Totals per named input port and per input codec; addExact turns a long overflow
                // into an ArithmeticException instead of a wrapped sum.
                Map<String, Long> inputTotals = new LinkedHashMap<>();
                Map<ResourceLocation, Long> inputCodecTotals = new LinkedHashMap<>();
                for (int i = 0; i < entry.inputCount(); i++) {
                    if (entry.inputCodec(i) != null) {
                        inputCodecTotals.merge(entry.inputCodec(i), entry.inputAmount(i), Math::addExact);
                    }
                    String name = entry.inputPort(i);
                    if (!name.isEmpty()) {
                        // A named input needs an existing INPUT port holding at least that amount
                        // and, when the input has a codec, a port with the same codec.
                        MachineSlotLayout.Slot port = layout.find(name);
                        if (port == null || port.role() != MachineSlotLayout.PortRole.INPUT ||
                            port.capacity() < entry.inputAmount(i) ||
                            (entry.inputCodec(i) != null && !port.codecId().equals(entry.inputCodec(i)))) {
                            throw new IllegalArgumentException("Incompatible or undersized input port: " + name);
                        }
                        inputTotals.merge(name, entry.inputAmount(i), Math::addExact);
                    } else if (entry.inputCodec(i) != null) {
                        // An unnamed input with a codec needs enough combined capacity across all
                        // INPUT ports of that codec; an unnamed input with no codec is not
                        // checked.
                        long room = 0;
                        for (MachineSlotLayout.Slot port : layout.slots()) {
                            if (port.role() == MachineSlotLayout.PortRole.INPUT && port.codecId().equals(entry.inputCodec(i))) {
                                room += port.capacity();
                            }
                        }
                        if (room < entry.inputAmount(i)) {
                            throw new IllegalArgumentException("Missing or undersized input codec: " + entry.inputCodec(i));
                        }
                    }
                }
                // Each input passed its port alone, so the sum is checked here; two inputs of 600
                // on a port of capacity 1000 pass one by one but fail at 1200.
                for (Map.Entry<String, Long> total : inputTotals.entrySet()) {
                    if (total.getValue() > layout.find(total.getKey()).capacity()) {
                        throw new IllegalArgumentException("Combined recipe inputs exceed port capacity: " + total.getKey());
                    }
                }
                // Codec totals count both named and unnamed inputs and are compared with the
                // summed capacity of every INPUT port of that codec.
                inputCodecTotals.forEach((codec, total) -> {
                    long room = 0;
                    for (MachineSlotLayout.Slot port : layout.slots()) {
                        if (port.role() == MachineSlotLayout.PortRole.INPUT && port.codecId().equals(codec)) {
                            room = Math.addExact(room, port.capacity());
                        }
                    }
                    if (total > room) {
                        throw new IllegalArgumentException("Combined recipe inputs exceed codec capacity: " + codec);
                    }
                });
                for (int i = 0; i < entry.configurationCount(); i++) {
                    // Each configuration reference must name a CONFIGURATION port, with a matching
                    // codec when one is given.
                    MachineSlotLayout.Slot port = layout.find(entry.configurationPort(i));
                    if (port == null || port.role() != MachineSlotLayout.PortRole.CONFIGURATION ||
                        (entry.configurationCodec(i) != null && !port.codecId().equals(entry.configurationCodec(i)))) {
                        throw new IllegalArgumentException("Incompatible template port");
                    }
                }
            }
            Map<String, Long> namedOutputTotals = new LinkedHashMap<>();
            for (int i = 0; i < entry.outputTemplate().size(); i++) {
                CloudworksResourceStack output = entry.outputTemplate().get(i);
                String name = entry.outputPort(i);
                if (!name.isEmpty()) {
                    namedOutputTotals.merge(name, output.amount(), Math::addExact);
                }
                // Room is the capacity of OUTPUT ports of the output's codec; an unnamed output
                // may use any such port, a named one only the port with that id.
                long room = 0;
                for (MachineSlotLayout.Slot port : layout.slots()) {
                    if (port.role() == MachineSlotLayout.PortRole.OUTPUT && port.codecId().equals(output.descriptor().getCodecId()) &&
                        (name.isEmpty() || name.equals(port.id()))) {
                        room += port.capacity();
                    }
                }
                if (room < output.amount()) {
                    throw new IllegalArgumentException("Incompatible or undersized output port: " + name + " recipe=" + entry.recipeIdentity() +
                                                       " codec=" + output.descriptor().getCodecId() + " amount=" + output.amount() +
                                                       " capacity=" + room);
                }
            }
            // Fixed outputs are summed per codec for the whole-layout check below.
            Map<ResourceLocation, Long> outputTotals = new LinkedHashMap<>();
            for (CloudworksResourceStack output : entry.outputTemplate()) {
                outputTotals.merge(output.descriptor().getCodecId(), output.amount(), Math::addExact);
            }
            for (CloudworksRecipeBatch.ChanceOutput output : entry.chanceOutputTemplate()) {
                // Chance outputs with a chance above zero are counted at full amount, as if they
                // always appear; zero-chance outputs are ignored.
                if (output.chance() > 0) {
                    if (!output.port().isEmpty()) {
                        MachineSlotLayout.Slot port = layout.find(output.port());
                        if (port == null || port.role() != MachineSlotLayout.PortRole.OUTPUT ||
                            !port.codecId().equals(output.descriptor().getCodecId()) || port.capacity() < output.amount()) {
                            throw new IllegalArgumentException("Incompatible chance output port: " + output.port());
                        }
                        namedOutputTotals.merge(output.port(), output.amount(), Math::addExact);
                    }
                    outputTotals.merge(output.descriptor().getCodecId(), output.amount(), Math::addExact);
                }
            }
            // For example, a fixed output of 40 and a chance output of 30 aimed at one port of
            // capacity 64 give 70 and fail.
            for (Map.Entry<String, Long> total : namedOutputTotals.entrySet()) {
                if (total.getValue() > layout.find(total.getKey()).capacity()) {
                    throw new IllegalArgumentException("Combined recipe outputs exceed port capacity: " + total.getKey());
                }
            }
            // Only one choice output is produced per operation, so reserve the largest per codec
            Map<ResourceLocation, Long> choiceMaximum = new LinkedHashMap<>();
            for (CloudworksResourceStack output : entry.choiceOutputTemplate()) {
                // For example, choice outputs of 3 and 5 in the same codec reserve 5, not 8.
                choiceMaximum.merge(output.descriptor().getCodecId(), output.amount(), Math::max);
            }
            choiceMaximum.forEach((codec, amount) -> outputTotals.merge(codec, amount, Math::addExact));
            // Each codec's fixed, chance and largest choice amounts together must fit in the
            // summed capacity of its OUTPUT ports.
            outputTotals.forEach((codec, total) -> {
                long room = 0;
                for (MachineSlotLayout.Slot port : layout.slots()) {
                    if (port.role() == MachineSlotLayout.PortRole.OUTPUT && port.codecId().equals(codec)) {
                        room += port.capacity();
                    }
                }
                if (room < total) {
                    throw new IllegalArgumentException("Combined recipe outputs exceed capacity: " + codec + " recipe=" + entry.recipeIdentity() + " amount=" + total + " capacity=" + room);
                }
            });
        }
    }

    private static void requireRegisteredNonAlias(ItemStack machine) {
        // Same rule as the info-based check, but read from the live registries.
        if (!CloudworksRegistries.isRegistered(machine) || !CloudworksRegistries.aliasTarget(machine).func_190926_b()) {
            throw new IllegalArgumentException("A registered non-alias machine is required");
        }
    }

    /**
     * Checks all registered machines: automatic adapters against the machine's layout and each
     * mode's adapter against that mode's layout, skipping input checks and any adapter that cannot
     * be captured.
     */
    private void validateRegisteredContracts0() {
        List<String> invalid = new ArrayList<>();
        for (MachineKey key : CloudworksRegistries.profileSnapshot().keySet()) {
            // Only the generator and the automatic adapters feed the generation/processing mix
            // check; mode adapters are validated for layout alone.
            boolean fuel = CloudworksRegistries.energyGenerator(key) != null;
            boolean processing = false;
            for (CloudworksMachineAdapter adapter : CloudworksMachineAdapters.getAutomatic(key)) {
                Optional<CloudworksFrozenRecipeView> captured = CloudworksAsyncRecipeAdmission.capture(adapter);
                if (captured.isEmpty()) {
                    continue;
                }
                CloudworksFrozenRecipeView view = captured.get();
                try {
                    validate(CloudworksRegistries.slots(key), view, false);
                } catch (IllegalArgumentException e) {
                    // Errors are collected with the machine and mode so one exception can list
                    // every failure.
                    invalid.add(key.displayStack() + " mode=<automatic>: " + e.getMessage());
                }
                for (CloudworksFrozenRecipeView.Entry entry : view.entries()) {
                    fuel |= entry.energyPerOperation() > 0;
                    processing |= entry.energyPerOperation() == 0;
                }
            }
            for (MachineRecipeTypeEntry mode : CloudworksRegistries.recipeTypes(key)) {
                Optional<CloudworksFrozenRecipeView> captured = CloudworksAsyncRecipeAdmission.capture(mode.adapter());
                if (captured.isEmpty()) {
                    continue;
                }
                try {
                    validate(CloudworksRegistries.slots(key, mode.typeId()), captured.get(), false);
                } catch (IllegalArgumentException e) {
                    invalid.add(key.displayStack() + " mode=" + mode.typeId() + ": " + e.getMessage());
                }
            }
            if (fuel && processing) {
                invalid.add("Mixed processing and generation contracts: " + key.displayStack());
            }
        }
        if (!invalid.isEmpty()) {
            // Thrown once, with one line per problem.
            throw new IllegalArgumentException("Invalid registered machine contracts:\n" + String.join("\n", invalid));
        }
    }

    @Override
    public List<MachineModuleType> upgradeTypes() {
        // The caller gets a read-only copy of the module registry's current values.
        return Collections.unmodifiableList(new ArrayList<>(CloudworksMachineModuleRegistry.snapshot().values()));
    }
}
