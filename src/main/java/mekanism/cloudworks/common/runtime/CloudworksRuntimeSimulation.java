/*
 * Advances a factory model held in a runtime's resource, machine, channel, link, operation and
 * energy stores by one tick per call to tick(). Resources enter input channels, travel along links
 * in fixed phases into machine inventories, and are planned into recipe batches whose energy
 * demand is summed per power line. The energy balancer then settles loads against line, cloud and
 * generation energy, and the same pass advances, completes or cancels batches. Generators, decay
 * machines, credit-driven power processes and thermal plans each follow their own path inside
 * planning or afterwards. The cursor and clock persist between ticks, and the thermal system calls
 * back into thermalRecipe, drawThermalPower, generationLimit and convertGeneration.
 */
package mekanism.cloudworks.common.runtime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mekanism.api.qio.resource.QIOResourceDescriptor;
import mekanism.cloudworks.api.environment.CloudworksGenerationContext;
import mekanism.cloudworks.api.environment.CloudworksGenerationPlan;
import mekanism.cloudworks.api.machine.MachineOutput;
import mekanism.cloudworks.api.module.MachineModuleSource;
import mekanism.cloudworks.api.recipe.RecipeCandidateContext;
import mekanism.cloudworks.api.recipe.RecipeCandidateDecision;
import mekanism.cloudworks.api.work.PostWorkContext;
import mekanism.cloudworks.api.work.WorkCommittedContext;
import mekanism.cloudworks.api.work.WorkContribution;
import mekanism.cloudworks.api.work.WorkStartedContext;
import mekanism.cloudworks.common.service.CloudworksEnergyBalancer;
import mekanism.cloudworks.common.service.CloudworksModuleBinding;
import mekanism.cloudworks.common.service.CloudworksModuleEvents;
import mekanism.cloudworks.common.service.CloudworksOutputMultiplier;
import mekanism.cloudworks.common.service.CloudworksQuantities;
import mekanism.cloudworks.common.upgrade.CloudworksUpgradeEffects;

final class CloudworksRuntimeSimulation {

    private final CloudworksRuntimeProgram program;

    private final CloudworksPlayerRuntime runtime;

    private final CloudworksRuntimeResourceStore stock;

    private final CloudworksRuntimeMachineStore machines;

    private final CloudworksRuntimeChannelStore channels;

    private final CloudworksRuntimeLinkStore links;

    private final CloudworksRuntimeOperationStore operations;

    private final CloudworksRuntimeEnergyStore energy;

    /**
     * Energy demand per power line for the current tick, indexed by machines.line(node); the line
     * count is the length of program.machineStart. plan() rebuilds it from zero, and canPay and
     * the balancer read it.
     */
    private final double[] loads;

    /**
     * Generation per power line for the current tick, filled by generators and thermal-plan nodes
     * during plan() and passed to the balancer and thermal.consumeAndGenerate.
     */
    private final double[] generation;

    /**
     * Scratch copy of each line's stored energy, passed to the balancer in settleAndAdvance so the
     * store is only written once the settlement is known.
     */
    private final double[] pools;

    /**
     * Scratch copy of each line's energy capacity, filled beside pools before each settlement.
     */
    private final double[] capacities;

    /**
     * Converted generation per node in the current tick, indexed by node rather than by line, and
     * cleared at the start of plan().
     */
    private final double[] generated;

    /**
     * Shared scratch total of pending output per codec. Each fit check clears it, adds outputs
     * through addOutput, and then compares it with capacity, so two checks must not run
     * interleaved. fuelOutputsFit relies on worstOutputsFit having filled it just before.
     */
    private final long[] outputByCodec;

    /**
     * Outputs already promised by batches in the same physical machine group, per codec, so
     * planned work cannot claim output room another batch will need.
     */
    private final CloudworksRuntimePromises promises;

    /**
     * Per-node memory of idle states, filtered candidate lists, simple output shapes and last good
     * batch sizes, used to skip repeat work when nothing changed.
     */
    private final CloudworksRuntimePlanningCache planningCache;

    /**
     * Per-codec sum of the fractional generation remainders still owed to the output buffer,
     * rebuilt on each generationLimit call.
     */
    private final double[] generationCredits;

    /**
     * Whole units of each generation resource computed by convertGeneration, held until the fit
     * check passes; indexed by generation output position.
     */
    private final long[] generationAmounts = new long[64];

    /**
     * Fractional part left for each generation output after convertGeneration, written back to the
     * machine store only after the output fit check succeeds.
     */
    private final double[] nextGenerationRemainders = new double[64];

    /**
     * Line index from which intake starts; it moves forward by one each tick so lines take turns
     * getting first pick of the shared source stock.
     */
    private int cursor;

    /**
     * Position in the day cycle, used by generation plans, sunlight checks and rotation of
     * planning order inside machine groups.
     */
    private int clock;

    private final CloudworksRuntimeThermalSystem thermal;

    /**
     * Per-line powered flags from the latest settlement, handed to the thermal system.
     */
    private final boolean[] thermalPowered;

    /**
     * Working copy of the runtime's fractional cost carry-overs for this tick. Planned batches add
     * their remainders here so later nodes see them; they reach runtime.costRemainders() only when
     * a batch actually starts.
     */
    private final Map<String,Double> planningRemainders = new LinkedHashMap<>();

    /**
     * Sampled native secondary-input demand per node, recipe and next sequence, cleared each
     * plan() so every batch-size trial in one tick uses the same budget.
     */
    private final Map<String,long[]> secondaryBudgets = new HashMap<>();

    /**
     * Precomputed power headroom for one line, used to estimate power affordability quickly during
     * batch size searches.
     */
    private final CloudworksRuntimePowerBudget powerBudget = new CloudworksRuntimePowerBudget();

    CloudworksRuntimeSimulation(
            CloudworksPlayerRuntime runtime,
            CloudworksRuntimeProgram program
    ) {
        this.runtime = runtime;
        this.program = program;
        stock = runtime.resources();
        machines = runtime.machines();
        channels = runtime.channels();
        links = runtime.links();
        operations = runtime.operations();
        energy = runtime.energy();
        // Line-indexed arrays are sized from the program's line table, while generated and the
        // planning cache are sized by node count and the codec arrays by program.codecCount.
        loads = new double[program.machineStart.length];
        generation = new double[loads.length];
        pools = new double[loads.length];
        capacities = new double[loads.length];
        generated = new double[machines.size()];
        outputByCodec = new long[program.codecCount];
        promises = new CloudworksRuntimePromises(program.codecCount);
        planningCache = new CloudworksRuntimePlanningCache(machines.size());
        generationCredits = new double[program.codecCount];
        cursor = program.initialCursor;
        clock = program.initialClock;
        // The thermal system receives this simulation so it can call back for thermal recipes,
        // power draws, generation limits and conversion.
        thermal = new CloudworksRuntimeThermalSystem(runtime, program, this);
        thermalPowered = new boolean[loads.length];
    }

    int cursor() {
        return cursor;
    }

    int clock() {
        return clock;
    }

    /**
     * Overwrites the clock with an externally supplied tick; the next tick() still increments from
     * this value.
     */
    void syncClock(int clockTick) {
        clock = clockTick;
    }

    /**
     * Inputs are routed before planning so plans see fresh stock, and energy is routed before
     * planning so canPay reads current line energy. Settlement needs the complete loads and
     * generation arrays, so it follows plan(). Machine outputs are routed after advancing so
     * results completed this tick move on in the same tick, and outflow runs last to empty output
     * channels.
     */
    void tick() {
        intake();
        route(CloudworksRuntimeLinkStore.CHANNEL_INPUT);
        route(CloudworksRuntimeLinkStore.CHANNEL_TO_MACHINE);
        route(CloudworksRuntimeLinkStore.AUXILIARY_INPUT);
        routeEnergy();
        plan();
        settleAndAdvance();
        advancePowerProcesses();
        route(CloudworksRuntimeLinkStore.MACHINE_TO_MACHINE);
        route(CloudworksRuntimeLinkStore.MACHINE_TO_CHANNEL);
        route(CloudworksRuntimeLinkStore.CHANNEL_OUTPUT);
        outflow();
        // The clock wraps from 24000 back to 1, so after the first wrap it does not return to 0.
        clock = clock >= 24000 ? 1 : clock + 1;
    }

    /**
     * Tops up each enabled, connected input channel to the amounts listed in its manifest, drawing
     * from the transfer inventory or the receiving inventory. Lines are visited starting at the
     * cursor and wrapping around; with no lines nothing happens and the cursor is left as it was.
     */
    private void intake() {
        int count = program.machineStart.length;
        if (count == 0) {
            return;
        }
        int start = cursor;
        for (int offset = 0; offset < count; offset++) {
            int line = (start + offset) % count;
            for (
                    int channel = program.channelStart[line]; channel < program.channelEnd[line];
                    channel++
            ) {
                if (
                        !channels.enabled(channel)
                                || !channels.input(channel)
                                || !channels.connected(channel)
                ) {
                    continue;
                }
                if (channels.special(channel)) {
                    specialSource(channel);
                    continue;
                }
                int inventory = channels.inventory(channel);
                int source = channels.transfer(channel) ? program.transfer : program.receiving;
                // Manifest entries hold target amounts. For example, a target of 64 with 40
                // already held gives missing 24; with channel capacity 100 and 90 held, room is
                // 10, so at most 10 moves, further capped by what the source has available.
                for (int entry = stock.first(channels.manifest(channel)); entry >= 0; entry = stock.next(entry)) {
                    int resource = stock.resource(entry);
                    long missing = stock.amountAt(entry) - stock.amount(inventory, resource);
                    if (missing <= 0L) {
                        continue;
                    }
                    // Room can go negative when the channel is over capacity; the min then stays
                    // non-positive and the amount check skips the move.
                    long room = channels.capacity(channel) - stock.total(inventory);
                    long amount = Math.min(missing, Math.min(room, stock.available(source, resource)));
                    if (amount > 0L) {
                        stock.move(source, inventory, resource, amount);
                    }
                }
            }
        }
        // The cursor moves by one line per tick regardless of how much each line received.
        cursor = (start + 1) % count;
    }

    /**
     * Fills a special channel up to its manifest targets by adding stock directly instead of
     * moving it from another inventory. Room is shared across the manifest, so earlier entries
     * fill first; for example, room 10 with two entries each missing 8 gives the first 8 and the
     * second 2.
     */
    private void specialSource(int channel) {
        int inventory = channels.inventory(channel);
        long room = Math.max(0L, channels.capacity(channel) - stock.total(inventory));
        if (room <= 0L) {
            return;
        }
        int manifest = channels.manifest(channel);
        for (int entry = stock.first(manifest); entry >= 0 && room > 0L; entry = stock.next(entry)) {
            int resource = stock.resource(entry);
            long amount = Math.min(room, Math.max(0L, stock.amountAt(entry) - stock.amount(inventory, resource)));
            if (amount > 0L) {
                stock.add(inventory, resource, amount);
                room -= amount;
            }
        }
    }

    /**
     * Moves stock along every link of one phase, in link index order, so earlier links take first
     * from a shared source. The phase fixes whether each end is a machine, a channel or an
     * auxiliary inventory; inactive machines and disabled channels at either end skip the link.
     */
    private void route(byte phase) {
        for (int link = 0; link < links.size(); link++) {
            if (links.phase(link) != phase) {
                continue;
            }
            int source = links.source(link);
            int target = links.target(link);
            boolean sourceMachine = phase == CloudworksRuntimeLinkStore.MACHINE_TO_MACHINE || phase == CloudworksRuntimeLinkStore.MACHINE_TO_CHANNEL;
            boolean targetMachine = phase == CloudworksRuntimeLinkStore.MACHINE_TO_MACHINE || phase == CloudworksRuntimeLinkStore.CHANNEL_TO_MACHINE;
            boolean targetAuxiliary = phase == CloudworksRuntimeLinkStore.AUXILIARY_INPUT;
            int sourceInventory;
            // A machine source gives from its output inventory; a channel source gives from its
            // own inventory.
            if (sourceMachine) {
                if (!machines.active(source)) {
                    continue;
                }
                sourceInventory = machines.output(source);
            } else {
                if (!channels.enabled(source)) {
                    continue;
                }
                sourceInventory = channels.inventory(source);
            }
            int targetInventory;
            if (targetMachine) {
                if (!machines.active(target)) {
                    continue;
                }
                // A machine target port is either a configuration port, which feeds the
                // configuration inventory, or an ordinary port, which feeds the input inventory.
                CloudworksRuntimeProgram.MachineType type = program.types[machines.machineType(target)];
                targetInventory = type.configuration[links.targetPort(link)]
                        ? machines.configuration(target) : machines.input(target);
            } else if (targetAuxiliary) {
                // For auxiliary input links the link's target already names an inventory rather
                // than a channel or machine.
                targetInventory = target;
            } else {
                if (!channels.enabled(target)) {
                    continue;
                }
                targetInventory = channels.inventory(target);
            }
            for (int entry = stock.first(sourceInventory); entry >= 0; entry = stock.next(entry)) {
                long available = stock.availableAt(entry);
                if (available <= 0L) {
                    continue;
                }
                int resource = stock.resource(entry);
                if (!links.accepts(link, resource)) {
                    continue;
                }
                // From a machine, the resource must be accepted by the source port; from a
                // channel, the source port number must equal the resource's codec.
                if (sourceMachine) {
                    CloudworksRuntimeProgram.MachineType type = program.types[machines.machineType(source)];
                    if (!type.accepted[links.sourcePort(link)][resource]) {
                        continue;
                    }
                } else if (links.sourcePort(link) != program.resourceCodec[resource]) {
                    continue;
                }
                long room;
                if (targetMachine) {
                    CloudworksRuntimeProgram.MachineType type = program.types[machines.machineType(target)];
                    int port = links.targetPort(link);
                    if (!type.accepted[port][resource]) {
                        continue;
                    }
                    // Machine targets also check port acceptance, then use inputRoom so capacity,
                    // single-kind rules and prepaid credit are respected.
                    room = inputRoom(target, port, resource);
                } else if (targetAuxiliary) {
                    if (links.targetPort(link) != program.resourceCodec[resource]) {
                        continue;
                    }
                    // An auxiliary inventory without a configured capacity is treated as having
                    // room up to Long.MAX_VALUE minus what it holds.
                    room = program.auxiliaryCapacities.getOrDefault(targetInventory, Long.MAX_VALUE)
                            - stock.total(targetInventory);
                } else {
                    if (links.targetPort(link) != program.resourceCodec[resource]) {
                        continue;
                    }
                    room = channels.capacity(target) - stock.total(targetInventory);
                }
                if (room <= 0L) {
                    continue;
                }
                // The link's allowance limits the available amount that may pass, and the target's
                // room limits it further.
                long moved = Math.min(room, links.allowance(link, available));
                if (moved > 0L) {
                    stock.move(sourceInventory, targetInventory, resource, moved);
                }
            }
        }
    }

    /**
     * Computes how much more of a resource a machine port can take. Capacities scale by machine
     * count times the node's buffer multiplier, saturating through multiplyLimit, and the result
     * is the smaller of the per-codec room and the per-port room, never below zero.
     */
    private long inputRoom(int node, int port, int resource) {
        CloudworksRuntimeProgram.MachineType type = program.types[machines.machineType(node)];
        boolean configuration = type.configuration[port];
        int inventory = configuration ? machines.configuration(node) : machines.input(node);
        int codec = program.resourceCodec[resource];
        // Port totals are kept as stock groups numbered after the codec groups, so codecCount +
        // port addresses this port's total.
        long portHeld = stock.groupTotal(inventory, program.codecCount + port);
        CloudworksRuntimeRecipe creditProcess = program.creditProcesses[node];
        // Unspent prepaid credit for the node's credit process counts as already held when its
        // credit resource shares this codec; a credit of 2.3 is counted as 3 units, rounded up.
        long prepaid = creditProcess != null && creditProcess.prepaidFuelUnits > 0L
                && program.resourceCodec[creditProcess.creditResource] == codec
                ? (long)Math.ceil(machines.processCredit(node)) : 0L;
        portHeld = Math.addExact(portHeld, prepaid);
        // A configuration port that already holds something but none of this resource takes
        // nothing, so it keeps one kind at a time.
        if (configuration && portHeld > 0L && stock.amount(inventory, resource) == 0L) {
            return 0L;
        }
        // Decay machines also hold a single kind: if anything else is in the input, this resource
        // gets no room.
        if (program.decayTypes[machines.machineType(node)]
                && stock.total(inventory) > 0L && stock.amount(inventory, resource) == 0L) {
            return 0L;
        }
        long capacity = CloudworksQuantities.multiplyLimit(
                configuration ? type.configurationCapacity[codec] : type.inputCapacity[codec],
                machines.machineCount(node) * program.nodeBufferMultiplier[node]
        );
        long codecRoom = capacity - codecTotal(inventory, codec) - prepaid;
        long portRoom = CloudworksQuantities.multiplyLimit(
                type.portCapacity[port],
                machines.machineCount(node) * program.nodeBufferMultiplier[node]
        ) - portHeld;
        // Example: codec capacity 1000 with 700 held and no credit gives 300; port capacity 500
        // with 450 held gives 50; the result is 50.
        return Math.max(0L, Math.min(codecRoom, portRoom));
    }

    /**
     * Turns convertible input items into the node's infuse-codec resource using the program's
     * conversion target and unit tables. The infuse buffer may hold only one infuse type, so if
     * two types are already present nothing converts, and items targeting a different type are
     * skipped.
     */
    private void convertInfuse(int node) {
        if (program.infuseCodec < 0) {
            return;
        }
        CloudworksRuntimeProgram.MachineType type = program.types[machines.machineType(node)];
        long capacity = CloudworksQuantities.multiplyLimit(
                type.inputCapacity[program.infuseCodec],
                machines.machineCount(node) * program.nodeBufferMultiplier[node]
        );
        if (capacity <= 0L) {
            return;
        }
        int inventory = machines.input(node);
        int currentType = -1;
        long held = 0L;
        // First pass finds the single infuse type held and its total; a second distinct type ends
        // the method.
        for (int entry = stock.first(inventory); entry >= 0; entry = stock.next(entry)) {
            if (stock.amountAt(entry) > 0L
                    && program.resourceCodec[stock.resource(entry)] == program.infuseCodec) {
                int resource = stock.resource(entry);
                if (currentType >= 0 && currentType != resource) {
                    return;
                }
                currentType = resource;
                held = Math.addExact(held, stock.amountAt(entry));
            }
        }
        // Each item gives conversionUnits of its target. For example, capacity 1000, held 880 and
        // 40 units per item allow 3 items, producing 120 and filling the buffer exactly; partial
        // items are not converted.
        for (int entry = stock.first(inventory); entry >= 0 && held < capacity; entry = stock.next(entry)) {
            int resource = stock.resource(entry);
            int target = program.conversionTarget[resource];
            if (target < 0 || currentType >= 0 && currentType != target) {
                continue;
            }
            int units = program.conversionUnits[resource];
            long count = Math.min(stock.availableAt(entry), (capacity - held) / units);
            if (count <= 0L) {
                continue;
            }
            long produced = Math.multiplyExact(count, units);
            stock.add(inventory, target, produced);
            stock.take(inventory, resource, count);
            currentType = target;
            held += produced;
        }
    }

    /**
     * Builds this tick's loads and generation and plans new batches. Thermal production runs first
     * with the current clock. The first pass re-adds the load of existing batches whose
     * environment is still ready; the second pass visits every node for state, generation and new
     * batches; thermal consumption runs last with the finished generation totals.
     */
    private void plan() {
        planningRemainders.clear();
        secondaryBudgets.clear();
        // Remainders start from the committed runtime values each tick, so remainders of batches
        // that never started are dropped.
        planningRemainders.putAll(runtime.costRemainders());
        Arrays.fill(loads, 0.0);
        Arrays.fill(generation, 0.0);
        Arrays.fill(generated, 0.0);
        thermal.produce(clock);
        for (int node = 0; node < machines.size(); node++) {
            operations.resetSelection(node);
            for (CloudworksRuntimeBatch batch : operations.batches(node)) {
                // Only batches planned during this tick carry the reservedEarly flag into
                // settleAndAdvance.
                batch.reservedEarly = false;
            }

            // Thermal, generator and decay nodes add their own load in the second pass, so their
            // existing batches are not counted here.
            if (
                    !machines.active(node)
                            || !program.environmentReady[node]
                            || program.thermalPlans[node] != null
                            || program.generator[node]
                            || program.decayTypes[machines.machineType(node)]
            ) {
                continue;
            }
            for (CloudworksRuntimeBatch batch : operations.batches(node)) {
                if (!batchEnvironmentReady(node, batch)) {
                    continue;
                }
                operations.select(node, batch);
                addRecipeLoad(node, 1);
            }
            operations.resetSelection(node);
        }
        // Inside a physical group the visiting order rotates with the clock so members take turns
        // claiming shared output room and promises. For a group starting at node 4 with 3 members
        // and clock 5, scanned node 4 maps to 4 + (0 + 5) mod 3 = 6.
        for (int scanned = 0; scanned < machines.size(); scanned++) {
            int root = program.physicalRoot[scanned];
            int countInGroup = program.physicalEnd[root] - root;
            int node = countInGroup == 1 ? scanned
                    : root + Math.floorMod(scanned - root + clock, countInGroup);
            if (!machines.active(node)) {
                machines.setState(node, CloudworksRuntimeMachineStore.OFF);
                continue;
            }
            int line = machines.line(node);
            int type = machines.machineType(node);
            if (!program.environmentReady[node]) {
                machines.setState(node, CloudworksRuntimeMachineStore.WAITING_ENVIRONMENT);
                continue;
            }
            // When the planning cache reports that stock and operations are as they were when this
            // node last went idle, the remembered state stands and planning is skipped.
            if (planningCache.unchanged(node, program, machines, operations, stock)) {
                continue;
            }
            // A credit process is chosen before the continuous check so a newly possible power or
            // prepaid process takes the node away from batch planning; advancePowerProcesses then
            // runs it.
            selectCreditProcess(node, program.recipes[type]);
            if (continuousProcessing(node)) {
                continue;
            }
            if (program.thermalPlans[node] != null) {
                loads[line] = finiteSum(loads[line], program.machineLoad[node]);
                // Thermal-plan nodes contribute their base load and ambient generation, with
                // ambient capped by the room left for generated resources.
                double ambient = Math.min(generationLimit(node), program.generationPlans[node].generation(clock));
                if (ambient > 0.0) {
                    generation[line] = finiteSum(generation[line], convertGeneration(node, ambient));
                }
                continue;
            }
            // Conversion runs before decay, generation and recipe planning so those steps see the
            // converted infuse resource.
            convertInfuse(node);

            if (program.decayTypes[type]) {
                loads[line] = finiteSum(loads[line], program.machineLoad[node]);
                decay(node, type);
                continue;
            }

            if (program.generator[node]) {
                loads[line] = finiteSum(loads[line], program.machineLoad[node]);
                // Raw energy from fuel and ambient sources is converted into resources and
                // electricity; only the electricity share is added to the line's generation.
                double raw = burnFuel(node);
                generated[node] = convertGeneration(node, raw);
                generation[line] = finiteSum(generation[line], generated[node]);
                machines.setState(
                        node,
                        raw > 0.0 ? CloudworksRuntimeMachineStore.GENERATING : generatorWaitingState(node)
                );
                continue;
            }

            if (!program.executable[node]) {
                machines.setState(node, CloudworksRuntimeMachineStore.NO_RECIPE);
                continue;
            }
            // Maximum parallel units come from machine count, threads and work rate; units already
            // occupied by running batches reduce what is free.
            int maximum = CloudworksQuantities.operationLimit(
                    machines.machineCount(node),
                    program.threads[node],
                    program.workRate
            );
            int free = Math.max(0, maximum - operations.occupied(node));
            if (free == 0) {
                continue;
            }
            if (!program.supported[node]) {
                machines.setState(node, CloudworksRuntimeMachineStore.UNSUPPORTED_RECIPE);
                continue;
            }
            CloudworksRuntimeRecipe[] recipes = program.recipes[type];
            if (recipes.length == 0) {
                machines.setState(node, CloudworksRuntimeMachineStore.NO_RECIPE);
                continue;
            }

            boolean planned = false;
            boolean outputBlocked = false;
            boolean validSunlight = false;
            boolean configured = false;
            boolean incompleteInputs = false;
            boolean insufficientInputs = false;
            boolean powerBlocked = false;
            CloudworksRuntimeRecipe[] candidates = candidates(node, recipes);
            if (candidates.length == 0) {
                // With no candidates, the node waits for its environment if some recipe failed the
                // environment check, otherwise no recipe matches.
                machines.setState(node, Arrays.stream(recipes)
                        .anyMatch(candidate -> !environmentMatches(node, candidate))
                        ? CloudworksRuntimeMachineStore.WAITING_ENVIRONMENT : CloudworksRuntimeMachineStore.NO_MATCHING_RECIPE);
                continue;
            }
            // Without modules, the starting candidate rotates with the output sequence so recipes
            // take turns; with modules the priority order from candidates() is kept and the first
            // candidate is tried first.
            int first = program.modules[node].isEmpty()
                    ? (int)Math.floorMod(machines.outputSequence(node), candidates.length) : 0;
            for (int offset = 0; offset < candidates.length && free > 0; offset++) {
                CloudworksRuntimeRecipe recipe = candidates[(first + offset) % candidates.length];
                // Prepaid-fuel and per-input-energy recipes are not planned as batches; burnFuel
                // and advancePowerProcesses handle them.
                if (recipe.prepaidFuelUnits > 0L || recipe.energyPerInput > 0.0) {
                    continue;
                }
                if (recipe.sunlightRequired
                        && CloudworksGenerationPlan.sunlightBlocked(
                                clock,
                                program.environmentContexts[node]
                        )) {
                    continue;
                }
                validSunlight = true;
                if (!recipe.configured(stock, machines.configuration(node))) {
                    continue;
                }
                configured = true;
                operations.select(node, null);
                int baseDuration = recipe.duration > 0 ? recipe.duration : program.baseTicks[node];
                // A first module estimate uses all free units to get duration and rate, which
                // bound the batch size search.
                ModuleWork work = moduleWork(node, recipe, free, baseDuration);
                int duration = CloudworksUpgradeEffects.ticks(
                        baseDuration,
                        program.timeMultiplier[node] * work.time,
                        program.configuredUpgrades[node]
                );
                // Rate is operations per parallel unit, at least the recipe's operations per
                // cycle; configuredRate can raise it for upgraded zero-or-negative durations.
                int rate = Math.max(
                        recipe.operationsPerCycle,
                        configuredRate(
                                program.configuredUpgrades[node],
                                duration,
                                program.machineLoad[node],
                                program.recipeEnergy[node]
                        )
                );
                int count = maximumBatch(
                        node,
                        recipe,
                        (int)Math.min(Integer.MAX_VALUE, (long)free * rate),
                        rate,
                        work
                );
                // Module contributions depend on the batch size, and the allowed size depends on
                // the contributions, so the two are recomputed until the size stops changing. For
                // example 40 may shrink to 30, and if 30 is confirmed the loop ends; more than 32
                // rounds throws.
                int attempt = 0;
                while (count > 0
                        && (program.hasPreWork[node] || !recipe.simpleBatch())) {
                    if (attempt++ >= 32) {
                        throw new IllegalArgumentException("Module batch contribution does not converge");
                    }
                    work = moduleWork(node, recipe, count, baseDuration);
                    duration = CloudworksUpgradeEffects.ticks(
                            baseDuration,
                            program.timeMultiplier[node] * work.time,
                            program.configuredUpgrades[node]
                    );
                    rate = Math.max(
                            recipe.operationsPerCycle,
                            configuredRate(
                                    program.configuredUpgrades[node],
                                    duration,
                                    program.machineLoad[node],
                                    program.recipeEnergy[node]
                            )
                    );
                    int refined = maximumBatch(
                            node,
                            recipe,
                            (int)Math.min((long)count, (long)free * rate),
                            rate,
                            work
                    );
                    if (refined == count) {
                        break;
                    }
                    count = refined;
                }
                // When nothing fits, single-operation tests record why, so the node's final state
                // can name input, output or power as the blocker.
                if (count == 0) {
                    byte inputState = recipeInputState(node, recipe);
                    insufficientInputs |= inputState == 14;
                    incompleteInputs |= inputState == 16;
                    if (allocateInputs(node, recipe, 1) != null) {
                        outputBlocked |= !planningOutputsFit(node, recipe, 1, work.chance);
                        powerBlocked |= !canPay(
                                node,
                                processingLoad(node, 1, 1, recipe.extraEnergyPerTick, work.energy)
                        );
                    }
                    continue;
                }
                // Outputs are rolled with the seed of the next sequence, so the same seed is used
                // here and in any fit check that ran for this count.
                CloudworksRuntimeRecipe.Allocation allocation = allocateInputs(node, recipe, count);
                CloudworksRuntimeRecipe.Allocation outputs =
                        recipe.outputs(count, program.outputMultiplierUnits, outputSeed(node), work.chance);
                if (!outputsFitForPlan(node, recipe, outputs)) {
                    outputBlocked = true;
                    continue;
                }

                // Parallel units are count divided by rate, rounded up: 7 operations at rate 3
                // occupy 3 units.
                int units = (int)(((long)count + rate - 1L) / rate);
                long sequence = operations.nextSequence(node, machines.outputSequence(node));
                operations.plan(
                        node, count, Math.max(1, duration), allocation,
                        outputs, recipe.extraEnergyPerTick, recipe.recipeId
                );
                operations.setModulePower(node, work.energy);
                operations.setParallelism(node, units, sequence);
                operations.current(node).requiredEnvironmentAxis = recipe.requiredEnvironmentAxis;
                operations.setLifecycleId(
                        node,
                        CloudworksOutputMultiplier.mix(program.nodeOutputSeeds[node] ^ sequence + 1L)
                );
                // Secondary credits, module cost reservations and remainders are recorded on the
                // batch before it starts; settleAndAdvance later commits or releases them
                // depending on power.
                commitSecondaryCredits(node, recipe, count, work.remainders);
                reserveModuleCosts(node, work.costs);
                if (!work.remainders.isEmpty()) {
                    operations.current(node).pendingModuleWork().remainders = work.remainders;
                }
                // Remainders go into planningRemainders at once so later nodes and batches in this
                // tick build on them.
                planningRemainders.putAll(work.remainders);
                // Inputs are reserved now, and reservedEarly lets settleAndAdvance cancel this
                // reservation if the line is not powered.
                operations.start(node, machines.input(node), stock);
                operations.current(node).reservedEarly = true;
                addRecipeLoad(node, rate);
                free -= units;
                planned = true;
            }
            operations.resetSelection(node);
            // An idle state is chosen only when nothing was planned and no batch is running, in
            // precedence order: output, sunlight, template, power, empty input, insufficient,
            // missing, then no match. The state is cached so unchanged nodes skip planning next
            // tick.
            if (!planned && operations.batchCount(node) == 0) {
                byte state = outputBlocked
                        ? CloudworksRuntimeMachineStore.WAITING_OUTPUT
                        : (!validSunlight ? CloudworksRuntimeMachineStore.WAITING_SUNLIGHT
                        : (!configured ? CloudworksRuntimeMachineStore.WAITING_TEMPLATE
                        : (powerBlocked ? CloudworksRuntimeMachineStore.WAITING_POWER
                        : stock.total(machines.input(node)) == 0L ? CloudworksRuntimeMachineStore.WAITING_INPUT
                        : insufficientInputs ? CloudworksRuntimeMachineStore.INSUFFICIENT_INPUT
                        : incompleteInputs ? CloudworksRuntimeMachineStore.MISSING_INPUT
                        : CloudworksRuntimeMachineStore.NO_MATCHING_RECIPE)));
                machines.setState(node, state);
                planningCache.remember(node, state, program, machines, stock);
            }
        }
        // Thermal consumption runs after all nodes so it sees the complete generation per line.
        thermal.consumeAndGenerate(generation);
    }

    /**
     * Finds the largest operation count up to maximum whose inputs, outputs and power all fit.
     * Simple recipes are first capped by independent input limits and may use a closed-form output
     * bound; otherwise the full maximum is tried directly, then a hint-guided search, and finally
     * a plain binary search that assumes fitting is monotone in the count.
     */
    private int maximumBatch(
            int node,
            CloudworksRuntimeRecipe recipe,
            int maximum,
            int rate,
            ModuleWork work
    ) {
        boolean hintedSearch = canUseBatchHint(node, recipe);
        if (recipe.simpleBatch()) {
            maximum = recipe.independentInputLimit(stock, machines.input(node), maximum);
            if (maximum <= 0) {
                return 0;
            }
            // The closed-form output bound is used only when no pre-work or post-work modules can
            // change outputs and the output multiplier cannot alter amounts.
            if (!program.hasPreWork[node]
                    && program.postWorkModules[node].isEmpty()
                    && (program.outputMultiplierUnits == 1000
                            || !recipe.affectedByOutputMultiplier())) {
                int bounded = simpleOutputLimit(node, recipe, maximum);
                if (bounded >= 0) {
                    maximum = bounded;
                    if (maximum == 0) {
                        return 0;
                    }
                    int units = (int)(((long)maximum + rate - 1L) / rate);
                    if (canPay(node, processingLoad(
                            node, units, maximum, recipe.extraEnergyPerTick, work.energy
                    ))) {
                        if (hintedSearch) {
                            planningCache.rememberBatchHint(node, recipe, maximum);
                        }
                        return maximum;
                    }
                    // When the full bound is unaffordable, the power budget gives a candidate
                    // count from the per-unit base load and per-operation extra load, which the
                    // verified search then checks exactly.
                    preparePowerSearch(node);
                    double fullUnits = (double)machines.machineCount(node)
                            * program.threads[node] * program.workRate;
                    double basePerUnit = fullUnits <= 0.0
                            ? 0.0 : program.machineLoad[node] / fullUnits;
                    double extraPerOperation = recipe.extraEnergyPerTick
                            * program.energyMultiplier[node];
                    int candidate = powerBudget.maximumBatchCandidate(
                            maximum, rate, basePerUnit, extraPerOperation, work.energy
                    );
                    int result = CloudworksRuntimeBatchSearch.maximumVerifiedCandidate(
                            maximum,
                            hintedSearch ? planningCache.batchHint(node, recipe) : 0,
                            candidate,
                            trialCount -> {
                                int unitsForCount = (int)(((long)trialCount + rate - 1L) / rate);
                                return canPay(node, processingLoad(
                                        node, unitsForCount, trialCount,
                                        recipe.extraEnergyPerTick, work.energy
                                ));
                            }
                    );
                    if (hintedSearch) {
                        planningCache.rememberBatchHint(node, recipe, result);
                    }
                    return result;
                }
            }
            int units = (int)(((long)maximum + rate - 1L) / rate);
            if (planningOutputsFit(node, recipe, maximum, work.chance)
                    && canPay(node, processingLoad(
                            node, units, maximum, recipe.extraEnergyPerTick, work.energy
                    ))) {
                if (hintedSearch) {
                    planningCache.rememberBatchHint(node, recipe, maximum);
                }
                return maximum;
            }
        }
        // The hinted search starts from the last good size for this recipe and uses the cheap
        // power estimate before confirming with the exact canPay.
        if (hintedSearch) {
            preparePowerSearch(node);
            int result = CloudworksRuntimeBatchSearch.maximumVerified(
                    maximum,
                    planningCache.batchHint(node, recipe),
                    trialCount -> {
                        int units = (int)(((long)trialCount + rate - 1L) / rate);
                        return (recipe.simpleBatch()
                                ? recipe.canAllocate(stock, machines.input(node), trialCount)
                                : allocateInputs(node, recipe, trialCount) != null)
                                && planningOutputsFit(node, recipe, trialCount, work.chance)
                                && canPayEstimated(node, processingLoad(
                                        node, units, trialCount, recipe.extraEnergyPerTick, work.energy
                                ));
                    },
                    trialCount -> {
                        int units = (int)(((long)trialCount + rate - 1L) / rate);
                        return (recipe.simpleBatch()
                                ? recipe.canAllocate(stock, machines.input(node), trialCount)
                                : allocateInputs(node, recipe, trialCount) != null)
                                && planningOutputsFit(node, recipe, trialCount, work.chance)
                                && canPay(node, processingLoad(
                                        node, units, trialCount, recipe.extraEnergyPerTick, work.energy
                                ));
                    }
            );
            planningCache.rememberBatchHint(node, recipe, result);
            return result;
        }
        int low = 0;
        int high = maximum;
        while (low < high) {
            // The midpoint rounds up so the loop always shrinks: with low 3 and high 4 it tests 4,
            // and failure sets high to 3.
            int count = low + (int)(((long)high - low + 1L) / 2L);
            int units = (int)(((long)count + rate - 1L) / rate);
            if ((recipe.simpleBatch() ? recipe.canAllocate(stock, machines.input(node), count)
                    : allocateInputs(node, recipe, count) != null)
                    && planningOutputsFit(node, recipe, count, work.chance)
                    && canPay(node, processingLoad(node, units, count, recipe.extraEnergyPerTick, work.energy))) {
                low = count;
            } else {
                high = count - 1;
            }
        }
        return low;
    }

    /**
     * Batch size hints are kept only when the result depends on stock alone, with no modules,
     * secondary inputs, chance or choice outputs, or a multiplier that changes amounts.
     */
    private boolean canUseBatchHint(int node, CloudworksRuntimeRecipe recipe) {
        return !program.hasPreWork[node]
                && program.postWorkModules[node].isEmpty()
                && !recipe.secondaryGasInputs
                && recipe.nativeSecondaryMode == 0
                && recipe.chanceIds.length == 0
                && recipe.choiceIds.length == 0
                && (program.outputMultiplierUnits == 1000
                        || !recipe.affectedByOutputMultiplier());
    }

    /**
     * Bounds the count by output room using a cached per-operation output shape. Returns -1 when
     * no shape is available so the caller uses general checks, and 0 when promises cannot be
     * prepared or already overflow the room.
     */
    private int simpleOutputLimit(
            int node,
            CloudworksRuntimeRecipe recipe,
            int maximum
    ) {
        CloudworksRuntimePlanningCache.OutputShape shape = planningCache.simpleOutputs(
                recipe, program.resourceCodec, program.codecCount
        );
        if (shape == null) {
            return -1;
        }
        int root = program.physicalRoot[node];
        if (!promises.prepare(root, program.physicalEnd[root], operations, program.resourceCodec)) {
            return 0;
        }
        CloudworksRuntimeProgram.MachineType type = program.types[machines.machineType(node)];
        long promisedTotal = 0L;
        try {
            // Every codec's promised amount must fit into its remaining room before any new
            // operation is allowed; an overflowing sum also gives 0.
            for (int codec = 0; codec < program.codecCount; codec++) {
                long capacity = CloudworksQuantities.multiplyLimit(
                        type.outputCapacity[codec],
                        machines.machineCount(node) * program.nodeBufferMultiplier[node]
                );
                long room = capacity - codecTotal(machines.output(node), codec);
                long promised = promises.amount(codec);
                if (promised > room) {
                    return 0;
                }
                promisedTotal = Math.addExact(promisedTotal, promised);
            }
        } catch (ArithmeticException overflow) {
            return 0;
        }
        for (int output = 0; output < shape.codecs.length; output++) {
            int codec = shape.codecs[output];
            long capacity = CloudworksQuantities.multiplyLimit(
                    type.outputCapacity[codec],
                    machines.machineCount(node) * program.nodeBufferMultiplier[node]
            );
            // Example: capacity 640, 100 held and 60 promised leave 480; at 50 per operation that
            // allows 9 operations.
            long room = capacity - codecTotal(machines.output(node), codec) - promises.amount(codec);
            maximum = (int)Math.min(maximum, room / shape.amounts[output]);
        }
        // A final bound keeps the buffer's grand total within Long.MAX_VALUE, dividing the
        // remaining room after promises by the total produced per operation.
        long room = Long.MAX_VALUE - stock.total(machines.output(node));
        if (promisedTotal > room) {
            return 0;
        }
        if (shape.totalPerOperation > 0L) {
            maximum = (int)Math.min(maximum, (room - promisedTotal) / shape.totalPerOperation);
        }
        return maximum;
    }

    /**
     * Checks whether count operations' outputs fit: recipes affected by a non-neutral multiplier
     * use worst-case amounts, chance or choice recipes roll actual outputs with the next seed, and
     * plain recipes multiply fixed amounts. Overflow counts as not fitting.
     */
    private boolean planningOutputsFit(
            int node,
            CloudworksRuntimeRecipe recipe,
            int count,
            double chance
    ) {
        if (program.outputMultiplierUnits != 1000
                && recipe.affectedByOutputMultiplier()) {
            return worstOutputsFit(node, recipe, count, program.outputMultiplierUnits, chance);
        }
        if (recipe.chanceIds.length != 0 || recipe.choiceIds.length != 0) {
            try {
                return outputsFitForPlan(
                        node,
                        recipe,
                        recipe.outputs(
                                count, program.outputMultiplierUnits, outputSeed(node), chance
                        )
                );
            } catch (ArithmeticException overflow) {
                return false;
            }
        }
        Arrays.fill(outputByCodec, 0L);
        int output = 0;
        try {
            for (; output < recipe.outputIds.length; output++) {
                addOutput(
                        recipe.outputIds[output],
                        Math.multiplyExact(recipe.outputAmounts[output], (long)count)
                );
            }
        } catch (ArithmeticException overflow) {
            return false;
        }
        return promisedOutputsFit(node);
    }

    /**
     * Base load is shared evenly across all potential parallel units, then per-operation extra
     * energy is added and the module power factor applied. Example: load 100 over 2 machines, 1
     * thread and work rate 1 is 50 per unit; 1 unit with 4 operations at extra 5 gives (50 + 20) ×
     * 1 = 70.
     */
    private double processingLoad(
            int node,
            int units,
            int count,
            double extra,
            double modulePower
    ) {
        double fullUnits = (double)machines.machineCount(node)
                * program.threads[node] * program.workRate;
        double base = fullUnits <= 0.0 ? 0.0 : program.machineLoad[node] / fullUnits;
        return (base * units + extra * program.energyMultiplier[node] * count) * modulePower;
    }

    /**
     * Keys for fractional secondary-input carry-overs combine the node's cost key, branch name,
     * recipe id and ingredient index.
     */
    private String secondaryKey(int node, CloudworksRuntimeRecipe recipe, int ingredient) {
        return program.costNodeKeys[node] + "|secondary:"
                + program.branchNames[node]
                + ":" + recipe.recipeId + ":" + ingredient;
    }

    /**
     * Returns the carried fraction for each ingredient from planningRemainders, or all zeros when
     * the recipe has no secondary gas inputs.
     */
    private double[] secondaryCredits(int node, CloudworksRuntimeRecipe recipe) {
        double[] credits = new double[recipe.demands.length];
        if (recipe.secondaryGasInputs) {
            for (int ingredient = 0; ingredient < credits.length; ingredient++) {
                credits[ingredient] = planningRemainders.getOrDefault(
                        secondaryKey(node, recipe, ingredient), 0.0D
                );
            }
        }
        return credits;
    }

    /**
     * Reserves nothing; only computes whether and how count operations can draw their inputs.
     * Native secondary recipes get a per-tick demand scaled by a budget; secondary gas recipes
     * apply the node's multiplier and carried credits; others use the recipe's plain allocation.
     */
    private CloudworksRuntimeRecipe.Allocation allocateInputs(
            int node,
            CloudworksRuntimeRecipe recipe,
            int count
    ) {
        if (recipe.nativeSecondaryMode > 0) {
            // The budget is keyed by the next output sequence, so repeated trials for the same
            // future batch reuse one sample within a tick.
            String key = node + "|" + recipe.recipeId + "|"
                    + operations.nextSequence(node, machines.outputSequence(node));
            long[] demand = secondaryBudgets.computeIfAbsent(
                    key,
                    ignored -> {
                        long[] quantities = recipe.demands.clone();
                        int baseTicks = recipe.duration > 0
                                ? recipe.duration : program.baseTicks[node];
                        int ticks = Math.max(1, CloudworksUpgradeEffects.ticks(
                                baseTicks,
                                program.timeMultiplier[node],
                                program.configuredUpgrades[node]
                        ));
                        // Mode 2 samples the budget from the multiplier relative to the time
                        // multiplier; other modes round base ticks times the multiplier, with a
                        // minimum of 1.
                        long budget = recipe.nativeSecondaryMode == 2
                                ? CloudworksNativeSecondaryBudget.sample(
                                        program.secondaryInputMultiplier[node]
                                                / program.timeMultiplier[node],
                                        ticks,
                                        outputSeed(node)
                                )
                                : Math.max(
                                        1L,
                                        Math.round(baseTicks
                                                * program.secondaryInputMultiplier[node])
                                );
                        for (int ingredient = 0; ingredient < quantities.length; ingredient++) {
                            if (recipe.secondaryInputs[ingredient]) {
                                // Secondary demand is turned into a per-tick amount of at least 1
                                // and multiplied by the budget: demand 200 over 100 base ticks
                                // gives 2 per tick, and a budget of 100 gives 200.
                                quantities[ingredient] = Math.multiplyExact(
                                        Math.max(1L, quantities[ingredient] / (long)baseTicks),
                                        budget
                                );
                            }
                        }
                        return quantities;
                    });
            return recipe.allocateNativeSecondary(stock, machines.input(node), count, demand);
        }
        return recipe.secondaryGasInputs
                ? recipe.allocateSecondary(
                        stock,
                        machines.input(node),
                        count,
                        program.secondaryInputMultiplier[node],
                        secondaryCredits(node, recipe)
                )
                : recipe.allocate(stock, machines.input(node), count);
    }

    /**
     * Records the fraction left after paying whole units for secondary gas inputs. Example: demand
     * 1, count 3 and multiplier 0.5 require 1.5; with credit 0.2, spent is ceil(1.3) = 2 and the
     * new remainder is 0.7, kept below 1.
     */
    private void commitSecondaryCredits(
            int node,
            CloudworksRuntimeRecipe recipe,
            int count,
            Map<String,Double> remainders
    ) {
        if (!recipe.secondaryGasInputs || recipe.nativeSecondaryMode > 0) {
            return;
        }
        double[] credits = secondaryCredits(node, recipe);
        for (int ingredient = 0; ingredient < credits.length; ingredient++) {
            if (!recipe.secondaryInputs[ingredient]) {
                continue;
            }
            double required = (double)recipe.demands[ingredient]
                    * count * program.secondaryInputMultiplier[node];
            // The tiny epsilon keeps floating noise such as 1.0000000001 from being charged as an
            // extra whole unit.
            double spent = Math.max(
                    0.0D, Math.ceil(required - credits[ingredient] - 1.0E-10D)
            );
            remainders.put(
                    secondaryKey(node, recipe, ingredient),
                    Math.max(0.0D, Math.min(Math.nextDown(1.0D),
                            credits[ingredient] + spent - required
                    ))
            );
        }
    }

    /**
     * Each line's shortfall is its load, plus the extra for this node's line, minus its stored
     * energy and generation; shortfalls are summed and must be covered by cloud energy. Unlimited
     * energy always passes, and a non-finite sum fails.
     */
    private boolean canPay(int node, double additional) {
        if (energy.unlimited()) {
            return true;
        }
        double deficit = 0.0;
        for (int line = 0; line < loads.length; line++) {
            double load = loads[line] + (line == machines.line(node) ? additional : 0.0);
            deficit += Math.max(
                    0.0, load - energy.lineEnergy(line) - generation[line]
            );
        }
        return Double.isFinite(deficit) && deficit <= energy.cloudEnergy();
    }

    private void preparePowerSearch(int node) {
        powerBudget.prepare(machines.line(node), loads, generation, energy);
    }

    /**
     * The power budget answers only for the line it was prepared for; other lines fall back to the
     * exact check.
     */
    private boolean canPayEstimated(int node, double additional) {
        if (!powerBudget.targets(machines.line(node))) {
            return canPay(node, additional);
        }
        return powerBudget.canPay(additional);
    }

    /**
     * Runs a thermal recipe immediately for the thermal system, returning the count done. It
     * searches for the largest count whose inputs allocate and whose worst-case outputs fit, then
     * takes inputs, adds outputs and advances the output sequence, with no batch or progress
     * involved.
     */
    int thermalRecipe(int node, CloudworksRuntimeRecipe recipe, int maximum) {
        if (!environmentMatches(node, recipe)
                || recipe.sunlightRequired
                        && CloudworksGenerationPlan.sunlightBlocked(clock, program.environmentContexts[node])
                || !recipe.configured(stock, machines.configuration(node))) {
            return 0;
        }
        int low = 0;
        int high = maximum;
        while (low < high) {
            int middle = low + (int)(((long)high - low + 1L) / 2L);
            if (recipe.allocate(stock, machines.input(node), middle) != null
                    && worstOutputsFit(node, recipe, middle,
                            program.outputMultiplierUnits)) {
                low = middle;
            } else {
                high = middle - 1;
            }
        }
        if (low <= 0) {
            return 0;
        }
        CloudworksRuntimeRecipe.Allocation input = recipe.allocate(stock, machines.input(node), low);
        CloudworksRuntimeRecipe.Allocation output =
                recipe.outputs(low, program.outputMultiplierUnits, outputSeed(node));
        for (int index = 0; index < input.ids.length; index++) {
            stock.take(machines.input(node), input.ids[index], input.amounts[index]);
        }
        for (int index = 0; index < output.ids.length; index++) {
            stock.add(machines.output(node), output.ids[index], output.amounts[index]);
        }
        machines.advanceOutputSequence(node);
        return low;
    }

    boolean drawThermalPower(int line, double amount) {
        if (!Double.isFinite(amount) || amount < 0.0) {
            throw new IllegalArgumentException("Invalid ignition energy");
        }
        if (energy.unlimited()) {
            return true;
        }
        if (energy.lineEnergy(line) + energy.cloudEnergy() < amount) {
            return false;
        }
        double fromLine = Math.min(amount, energy.lineEnergy(line));
        energy.setLineEnergy(line, energy.lineEnergy(line) - fromLine);
        energy.setCloud(
                energy.cloudEnergy() - (amount - fromLine),
                energy.cloudCapacity(),
                false
        );
        return true;
    }

    /**
     * Adds the selected batch's processing load to its line, using the units, operations, extra
     * energy and module power stored on the batch.
     */
    private void addRecipeLoad(int node, int rate) {
        CloudworksRuntimeBatch batch = operations.current(node);
        loads[machines.line(node)] = finiteSum(loads[machines.line(node)], processingLoad(
                node, batch.parallelUnits, batch.operations,
                batch.extraEnergyPerTick, batch.modulePower
        ));
    }

    /**
     * Combines pre-work module contributions into time, energy and chance multipliers plus
     * resource costs. A contribution without costs always applies; one with costs applies only if
     * every cost, together with the recipe's own demand and costs accepted from earlier modules,
     * is available, otherwise the contribution is skipped entirely.
     */
    private ModuleWork moduleWork(
            int node,
            CloudworksRuntimeRecipe recipe,
            int count,
            int duration
    ) {
        ModuleWork result = new ModuleWork(
                program.hasPreWork[node],
                recipe.secondaryGasInputs
                        && recipe.nativeSecondaryMode <= 0
        );
        result.chance = program.secondaryChanceMultiplier[node];
        if (!program.hasPreWork[node]) {
            return result;
        }
        for (CloudworksModuleBinding binding : program.modules[node]) {
            if (!binding.callbacks.preWork) {
                continue;
            }
            // Auxiliary-sourced modules pay from the auxiliary inventory mapped to their node id,
            // or -1 when unmapped; others pay from the machine's input.
            int inventory = binding.handle.getSource() == MachineModuleSource.AUXILIARY_NODE
                    ? program.auxiliaryInventories.getOrDefault(
                            binding.handle.getSourceNodeId(), -1
                    ) : machines.input(node);
            QIOResourceDescriptor coolant = binding.costResource;
            // For auxiliary sources the resource offered to the module is the first one with
            // available stock there, or null when it is empty.
            if (binding.handle.getSource() == MachineModuleSource.AUXILIARY_NODE) {
                coolant = null;
                for (int entry = stock.first(inventory); entry >= 0; entry = stock.next(entry)) {
                    if (stock.availableAt(entry) > 0L) {
                        coolant = descriptor(stock.resource(entry));
                        break;
                    }
                }
            }
            // Without a configured base power, the module sees the base load per parallel unit,
            // dividing by at least 1.
            double power = binding.basePower > 0.0 ? binding.basePower
                    : program.machineLoad[node] / Math.max(
                            1.0,
                            machines.machineCount(node) * program.threads[node] * program.workRate
                    );
            WorkContribution contribution = binding.pre(
                    recipe.recipeId, count, duration, power, coolant, clock
            );
            if (contribution.costs().isEmpty()) {
                result.time *= contribution.durationMultiplier();
                result.energy *= contribution.energyPerTickMultiplier();
                result.chance *= contribution.secondaryChanceMultiplier();
                continue;
            }
            Map<Long,Long> sourceCosts = new LinkedHashMap<>();
            Map<String,Double> remainders = new LinkedHashMap<>();
            for (WorkContribution.ResourceCost cost : contribution.costs()) {
                int resource = resourceId(cost.resource());
                if (resource < 0) {
                    throw new IllegalArgumentException("Unknown module cost resource");
                }
                // Per-operation costs scale with count; other costs scale with duration and
                // machine count. For example 0.25 per tick over 20 ticks on 3 machines is 15
                // units.
                double units = cost.amount()
                        * (cost.unit() == WorkContribution.ResourceCost.Unit.PER_OPERATION
                                ? count : (double)Math.max(1, duration) * machines.machineCount(node));
                if (!Double.isFinite(units) || units >= Long.MAX_VALUE) {
                    throw new IllegalArgumentException("Module cost overflow");
                }
                String remainderKey = binding.handle.getSourceNodeId() + "|"
                        + binding.handle.getData().id() + "|" + cost.resource().write().toString();
                // Carry-over comes first from an earlier module in this same work, then from the
                // tick's planning remainders, so fractions accumulate across calls.
                double cumulative = units + result.remainders.getOrDefault(
                        remainderKey, planningRemainders.getOrDefault(remainderKey, 0.0D)
                );
                // The epsilon lets 2.9999999999 count as 3 whole units; the rest stays as a
                // non-negative remainder.
                long whole = (long)Math.floor(cumulative + 1.0E-10D);
                remainders.put(remainderKey, Math.max(0.0D, cumulative - whole));
                sourceCosts.merge(costKey(inventory, resource), whole, Math::addExact);
            }
            boolean payable = true;
            CloudworksRuntimeRecipe.Allocation recipeInput = allocateInputs(node, recipe, count);
            for (Map.Entry<Long,Long> cost : sourceCosts.entrySet()) {
                long demanded = 0L;
                // When a cost draws from the node's own input, the recipe's allocation of the same
                // resource is added so both are checked against the available stock together.
                if ((int)(cost.getKey() >>> 32) == machines.input(node) && recipeInput != null) {
                    for (int i = 0; i < recipeInput.ids.length; i++) {
                        if (recipeInput.ids[i] == (int)(long)cost.getKey()) {
                            demanded += recipeInput.amounts[i];
                        }
                    }
                }
                if (stock.available((int)(cost.getKey() >>> 32), (int)(long)cost.getKey())
                        < Math.addExact(demanded, Math.addExact(
                                result.costs.getOrDefault(cost.getKey(), 0L), cost.getValue()
                        ))) {
                    payable = false;
                }
            }
            if (!payable) {
                continue;
            }
            result.time *= contribution.durationMultiplier();
            result.energy *= contribution.energyPerTickMultiplier();
            result.chance *= contribution.secondaryChanceMultiplier();
            result.remainders.putAll(remainders);
            for (Map.Entry<Long,Long> cost : sourceCosts.entrySet()) {
                result.costs.merge(cost.getKey(), cost.getValue(), Math::addExact);
            }
        }
        if (!Double.isFinite(result.time) || !Double.isFinite(result.energy)
                || !Double.isFinite(result.chance)) {
            throw new IllegalArgumentException("Combined module effect overflow");
        }
        return result;
    }

    /**
     * Packs an inventory id into the high 32 bits and a resource id into the low 32 bits;
     * inventory 3 and resource 5 give 0x0000000300000005. Callers unpack with >>> 32 and an int
     * cast.
     */
    private static long costKey(int inventory, int resource) {
        return ((long)inventory << 32) | (resource & 0xffffffffL);
    }

    /**
     * Reserves every module cost against stock and records the map on the pending batch work.
     * moduleWork already checked availability, so a failed reservation means stock changed and is
     * reported by exception.
     */
    private void reserveModuleCosts(int node, Map<Long,Long> costs) {
        if (costs.isEmpty()) {
            return;
        }
        for (Map.Entry<Long,Long> cost : costs.entrySet()) {
            if (!stock.reserve((int)(cost.getKey() >>> 32), (int)(long)cost.getKey(), cost.getValue())) {
                throw new IllegalStateException("Module cost reservation failed");
            }
        }
        operations.current(node).pendingModuleWork().costs = costs;
    }

    /**
     * Settles the pending module work of the selected batch once: on start it consumes
     * reservations and commits remainders to the runtime, otherwise it releases reservations and
     * drops the remainders. The pending record is cleared first so a second call does nothing.
     */
    private void finishModuleCosts(int node, boolean started) {
        CloudworksRuntimeBatch batch = operations.current(node);
        if (batch == null || batch.pendingModuleWork == null) {
            return;
        }
        CloudworksRuntimeBatch.PendingModuleWork pending = batch.pendingModuleWork;
        batch.pendingModuleWork = null;
        Map<Long,Long> costs = pending.costs;
        Map<String,Double> remainders = pending.remainders;
        if (started && remainders != null) {
            runtime.costRemainders().putAll(remainders);
        }
        if (costs == null) {
            return;
        }
        for (Map.Entry<Long,Long> cost : costs.entrySet()) {
            int inventory = (int)(cost.getKey() >>> 32);
            int resource = (int)(long)cost.getKey();
            if (started) {
                stock.consumeReserved(inventory, resource, cost.getValue());
            } else {
                stock.release(inventory, resource, cost.getValue());
            }
        }
    }

    /**
     * Mutable aggregation result for the pre-recipe hook invocation.
     */
    private static final class ModuleWork {

        double time = 1.0D;

        double energy = 1.0D;

        double chance = 1.0D;

        final Map<Long,Long> costs;

        final Map<String,Double> remainders;

        /**
         * Costs are collected only when modules have callbacks. Remainders get a writable map when
         * callbacks or non-native secondary credits may write to it, and otherwise share the empty
         * map, which rejects writes.
         */
        ModuleWork(boolean callbacks, boolean secondaryCredits) {
            this.costs = callbacks ? new LinkedHashMap<>() : Collections.emptyMap();
            this.remainders = !callbacks && !secondaryCredits
                    ? Collections.emptyMap() : new LinkedHashMap<>();
        }
    }

    /**
     * Returns the recipes the node may try, in priority order. Nodes with neither candidate
     * modules nor conditional types use all recipes; nodes without candidate modules reuse a
     * cached filtered list. Otherwise recipes failing the environment are dropped, configured ones
     * are passed through candidate modules for acceptance and priority, and one recipe per
     * selection group is kept.
     */
    private CloudworksRuntimeRecipe[] candidates(int node, CloudworksRuntimeRecipe[] recipes) {
        if (!program.hasRecipeCandidate[node] && !program.conditionalCandidates[machines.machineType(node)]) {
            return recipes;
        }
        if (!program.hasRecipeCandidate[node]) {
            CloudworksRuntimeRecipe[] cached = planningCache.candidates(
                    node, recipes, program.environmentContexts[node]
            );
            if (cached != null) {
                return cached;
            }
        }
        // The configuration inventory is turned into descriptor amounts so modules can inspect it;
        // a negative configuration id gives an empty map.
        Map<QIOResourceDescriptor,Long> configuration = new LinkedHashMap<>();
        if (machines.configuration(node) >= 0) {
            for (int entry = stock.first(machines.configuration(node));
                    entry >= 0; entry = stock.next(entry)) {
                configuration.put(
                        descriptor(stock.resource(entry)), stock.amountAt(entry)
                );
            }
        }
        Map<CloudworksRuntimeRecipe,Long> priorities = new IdentityHashMap<>();
        List<CloudworksRuntimeRecipe> selected = new ArrayList<>();
        for (int index = 0; index < recipes.length; index++) {
            CloudworksRuntimeRecipe recipe = recipes[index];
            if (!environmentMatches(node, recipe)) {
                continue;
            }
            long priority = recipe.selectionPriority;
            boolean accepted = true;
            if (program.hasRecipeCandidate[node]
                    && recipe.definition != null
                    && recipe.configured(stock, machines.configuration(node))) {
                RecipeCandidateContext context = new RecipeCandidateContext(
                        recipe.definition,
                        index,
                        configuration,
                        environment(node)
                );
                for (CloudworksModuleBinding binding : program.modules[node]) {
                    if (!binding.callbacks.candidate) {
                        continue;
                    }
                    RecipeCandidateDecision decision = binding.candidate(context);
                    // Every candidate module must accept the recipe, and their priorities add to
                    // the recipe's own, with overflow throwing.
                    accepted &= decision.accepted();
                    priority = Math.addExact(priority, decision.priority());
                }
            }
            if (accepted) {
                selected.add(recipe);
                priorities.put(recipe, priority);
            }
        }
        // Sorting is descending by priority and stable, so equal priorities keep the program's
        // recipe order.
        selected.sort(
                Comparator.comparingLong(
                        (CloudworksRuntimeRecipe recipe) -> priorities.get(recipe)
                ).reversed()
        );
        Set<String> groups = new HashSet<>();
        // Within a named selection group only the first, highest-priority recipe survives; an
        // empty group name means no grouping.
        selected.removeIf(
                recipe -> !recipe.selectionGroup.isEmpty() && !groups.add(recipe.selectionGroup)
        );
        CloudworksRuntimeRecipe[] result = selected.toArray(CloudworksRuntimeRecipe[]::new);
        if (!program.hasRecipeCandidate[node]) {
            planningCache.candidates(node, recipes, program.environmentContexts[node], result);
        }
        return result;
    }

    /**
     * Recipes without a required environment axis always match; others need the node's context to
     * have that axis.
     */
    private boolean environmentMatches(int node, CloudworksRuntimeRecipe recipe) {
        return recipe.requiredEnvironmentAxis == null
                || program.environmentContexts[node].hasEnvironment(
                        recipe.requiredEnvironmentAxis
                );
    }

    private boolean batchEnvironmentReady(int node, CloudworksRuntimeBatch batch) {
        return program.environmentReady[node]
                && (batch.requiredEnvironmentAxis == null || program.environmentContexts[node]
                        .hasEnvironment(batch.requiredEnvironmentAxis));
    }

    /**
     * Upgraded recipes with zero or negative duration that draw energy run 1 - duration operations
     * per unit per tick: duration -4 gives 5. All other cases give 1, and the result is capped at
     * Integer.MAX_VALUE.
     */
    static int configuredRate(
            boolean configured,
            int duration,
            double machineLoad,
            boolean recipeEnergy
    ) {
        return configured && duration <= 0 && (machineLoad > 0.0 || recipeEnergy)
                ? (int)Math.min(Integer.MAX_VALUE, 1L - duration) : 1;
    }

    /**
     * Classifies inputs by whether each ingredient has any matching resource available: all
     * present gives insufficient input, some present gives missing input, none gives no matching
     * recipe. A recipe with no ingredients counts as all present.
     */
    private byte recipeInputState(int node, CloudworksRuntimeRecipe recipe) {
        boolean any = false;
        boolean all = true;
        for (int[] matches : recipe.matches) {
            boolean present = false;
            for (int resource : matches) {
                if (stock.available(machines.input(node), resource) > 0L) {
                    present = true;
                    break;
                }
            }
            any |= present;
            all &= present;
        }
        return all ? CloudworksRuntimeMachineStore.INSUFFICIENT_INPUT
                : any ? CloudworksRuntimeMachineStore.MISSING_INPUT : CloudworksRuntimeMachineStore.NO_MATCHING_RECIPE;
    }

    /**
     * Only the first decay recipe with a positive amount and the first of its primary resources
     * with stock are processed each tick. Progress counts up to duration - 1 and then removes
     * decayAmount times machine count times work rate; with duration 20, nineteen ticks count and
     * the twentieth removes.
     */
    private void decay(int node, int type) {
        int input = machines.input(node);
        for (CloudworksRuntimeRecipe recipe : program.recipes[type]) {
            if (recipe.decayAmount <= 0L) {
                continue;
            }
            for (int resource : recipe.matches[0]) {
                long available = stock.available(input, resource);
                if (available <= 0L) {
                    continue;
                }
                int ticks = Math.max(1, recipe.duration);
                int progress = Math.min(machines.progress(node), ticks - 1);
                if (progress >= ticks - 1) {
                    long quota = CloudworksQuantities.multiplyLimit(
                            recipe.decayAmount,
                            CloudworksQuantities.multiplyLimit(
                                    machines.machineCount(node), program.workRate
                            )
                    );
                    stock.take(input, resource, Math.min(available, quota));
                    progress = 0;
                } else {
                    progress++;
                }
                machines.setProgress(node, progress, ticks);
                machines.setState(node, CloudworksRuntimeMachineStore.DECAYING);
                return;
            }
        }
        // When no decay resource is available the node waits for input if empty, or reports decay
        // blocked if it holds something else.
        machines.setState(node, stock.total(input) == 0L
                ? CloudworksRuntimeMachineStore.WAITING_INPUT : CloudworksRuntimeMachineStore.DECAY_BLOCKED);
    }

    /**
     * Explains why a generator produced nothing, checking in order: unsupported plan, inactive
     * time, no output room, heat fuel, fuel recipes, then the plan's source type.
     */
    private byte generatorWaitingState(int node) {
        if (program.generationPlans[node].source()
                == CloudworksGenerationPlan.Source.UNSUPPORTED) {
            return CloudworksRuntimeMachineStore.UNSUPPORTED_RECIPE;
        }
        if (!program.generationPlans[node].active(clock)) {
            return CloudworksRuntimeMachineStore.WAITING_TIME;
        }
        if (generationLimit(node) <= 0.0) {
            return CloudworksRuntimeMachineStore.WAITING_OUTPUT;
        }
        int type = machines.machineType(node);
        if (program.heat[type] != null) {
            return CloudworksRuntimeMachineStore.WAITING_HEAT;
        }
        if (program.fuels[type].length > 0) {
            if (stock.total(machines.input(node)) == 0L) {
                return CloudworksRuntimeMachineStore.WAITING_FUEL;
            }
            // For each fuel in order, a fuel that could burn but whose worst-case outputs do not
            // fit means waiting for output; any matching resource present means too little fuel.
            // If no fuel matches, no matching fuel is reported.
            for (CloudworksRuntimeRecipe fuel : program.fuels[type]) {
                if (fuel.allocate(stock, machines.input(node), 1) != null
                        && !worstOutputsFit(node, fuel, 1)) {
                    return CloudworksRuntimeMachineStore.WAITING_OUTPUT;
                }
                for (int[] ingredient : fuel.matches) {
                    for (int resource : ingredient) {
                        if (stock.available(machines.input(node), resource) > 0L) {
                            return CloudworksRuntimeMachineStore.INSUFFICIENT_FUEL;
                        }
                    }
                }
            }
            return CloudworksRuntimeMachineStore.NO_MATCHING_FUEL;
        }
        CloudworksGenerationPlan plan = program.generationPlans[node];
        return switch (plan.source()) {
            case SOLAR -> plan.peak() > 0.0 ? CloudworksRuntimeMachineStore.WAITING_SUNLIGHT : CloudworksRuntimeMachineStore.NO_GENERATION;
            case WIND -> CloudworksRuntimeMachineStore.WAITING_WIND;
            case HEAT -> CloudworksRuntimeMachineStore.WAITING_HEAT;
            case UNSUPPORTED -> CloudworksRuntimeMachineStore.UNSUPPORTED_RECIPE;
            default -> CloudworksRuntimeMachineStore.NO_GENERATION;
        };
    }

    /**
     * Returns the raw energy produced this tick: ambient generation within the limit, plus heat or
     * fuel burning. Fuels are tried in order, each using up to the remaining parallel units and
     * bounded by the energy the output buffer can still absorb; inputs are taken and fuel outputs
     * added immediately.
     */
    private double burnFuel(int node) {
        int type = machines.machineType(node);
        int input = machines.input(node);
        double limit = generationLimit(node);
        if (limit <= 0.0) {
            return 0.0;
        }
        double result = Math.min(limit, program.generationPlans[node].generation(clock));
        long units = CloudworksQuantities.multiplyLimit(
                CloudworksQuantities.multiplyLimit(
                        machines.machineCount(node), program.threads[node]
                ),
                program.workRate
        );
        CloudworksRuntimeHeatFuel heat = program.heat[type];
        if (heat != null) {
            return finiteSum(result, burnHeat(
                    node, heat, units, Math.max(0.0, limit - result)
            ));
        }
        int remainingUnits = (int)Math.min(Integer.MAX_VALUE, units);
        CloudworksRuntimeRecipe activeCredit = selectCreditProcess(node, program.fuels[type]);
        for (CloudworksRuntimeRecipe fuel : program.fuels[type]) {
            if (remainingUnits <= 0) {
                break;
            }
            if (!environmentMatches(node, fuel)
                    || fuel.sunlightRequired
                            && CloudworksGenerationPlan.sunlightBlocked(
                                    clock, program.environmentContexts[node]
                            ) || !fuel.configured(stock, machines.configuration(node))) {
                continue;
            }
            // Prepaid fuels run only when they are the active credit process and are bounded by
            // existing credit plus whole inputs. Example: credit 0.5, 4 units per input and count
            // 6 need ceil(5.5 / 4) = 2 inputs, leaving credit 0.5 + 8 - 6 = 2.5.
            if (fuel.prepaidFuelUnits > 0L) {
                if (fuel != activeCredit) {
                    continue;
                }
                int count = (int)Math.min(
                        remainingUnits,
                        Math.max(0.0, Math.floor((limit - result) / fuel.fuelEnergy))
                );
                double credit = machines.processCredit(node);
                long available = primaryAvailable(node, fuel);
                count = (int)Math.min(
                        count,
                        Math.min(
                                Integer.MAX_VALUE,
                                credit + (double)available * fuel.prepaidFuelUnits
                        )
                );
                int low = 0;
                int high = count;
                while (low < high) {
                    int middle = low + (int)(((long)high - low + 1L) / 2L);
                    if (fuel.allocatePrepaid(stock, input, middle, credit) != null) {
                        low = middle;
                    } else {
                        high = middle - 1;
                    }
                }
                count = low;
                if (count <= 0) {
                    continue;
                }
                long physical = (long)Math.ceil(Math.max(0.0, count - credit) / fuel.prepaidFuelUnits);
                CloudworksRuntimeRecipe.Allocation consumed =
                        fuel.allocatePrepaid(stock, input, count, credit);
                for (int index = 0; index < consumed.ids.length; index++) {
                    stock.take(input, consumed.ids[index], consumed.amounts[index]);
                }
                machines.processCredit(
                        node,
                        credit + (double)physical * fuel.prepaidFuelUnits - count
                );
                result = finiteSum(result, count * fuel.fuelEnergy);
                remainingUnits -= count;
                continue;
            }
            int count = remainingUnits;
            if (Double.isFinite(limit)) {
                count = (int)Math.min(count,
                        Math.max(0.0, Math.floor((limit - result) / fuel.fuelEnergy)));
            }
            // With a single ingredient the count is capped directly by available stock; the binary
            // search runs only for multi-ingredient fuels or when outputs do not fit at that cap.
            if (fuel.demands.length == 1) {
                long available = 0L;
                for (int resource : fuel.matches[0]) {
                    available = CloudworksQuantities.addLimit(
                            available, stock.available(input, resource)
                    );
                }
                count = (int)Math.min(count, available / fuel.demands[0]);
            }
            if (count > 0 && (fuel.demands.length != 1
                    || !fuelOutputsFit(node, fuel, count, result))) {
                int low = 0;
                int high = count;
                while (low < high) {
                    int middle = low + (int)(((long)high - low + 1L) / 2L);
                    if (fuel.allocate(stock, input, middle) != null
                            && fuelOutputsFit(node, fuel, middle, result)) {
                        low = middle;
                    } else {
                        high = middle - 1;
                    }
                }
                count = low;
            }
            if (count <= 0) {
                continue;
            }
            double generation = fuel.fuelEnergy * count;
            if (!Double.isFinite(generation)) {
                throw new IllegalStateException("Runtime generation overflow");
            }
            CloudworksRuntimeRecipe.Allocation consumed = fuel.allocate(stock, input, count);
            // Fuel outputs are rolled with multiplier units 1000, the value the code also uses
            // when the node multiplier is not applied.
            CloudworksRuntimeRecipe.Allocation output =
                    fuel.outputs(count, 1000, outputSeed(node));
            for (int index = 0; index < consumed.ids.length; index++) {
                stock.take(input, consumed.ids[index], consumed.amounts[index]);
            }
            for (int index = 0; index < output.ids.length; index++) {
                stock.add(machines.output(node), output.ids[index], output.amounts[index]);
            }
            machines.advanceOutputSequence(node);
            remainingUnits -= count;
            result = finiteSum(result, generation);
        }
        return result;
    }

    /**
     * Converts heat fuels in the input into the heat.lava resource, then burns that resource to
     * generate energy. The machine count is capped so incremental generation stays within the
     * limit.
     */
    private double burnHeat(
            int node,
            CloudworksRuntimeHeatFuel heat,
            long machinesCount,
            double limit
    ) {
        if (heat.incrementalGeneration > 0.0
                && Double.isFinite(limit)) {
            machinesCount = Math.min(
                    machinesCount,
                    (long)Math.max(0.0, Math.floor(limit / heat.incrementalGeneration))
            );
        }
        int input = machines.input(node);
        int output = machines.output(node);
        int fluidCodec = program.resourceCodec[heat.lava];
        CloudworksRuntimeProgram.MachineType type = program.types[machines.machineType(node)];
        long capacity = CloudworksQuantities.multiplyLimit(
                type.inputCapacity[fluidCodec],
                machines.machineCount(node) * program.nodeBufferMultiplier[node]
        );
        for (CloudworksRuntimeHeatFuel.Fuel fuel : heat.fuels) {
            if (fuel.units <= 0) {
                continue;
            }
            // Each fuel converts only as much as fits into the fluid codec's input room, and, when
            // it leaves a container, as many containers as fit the output room.
            long room = Math.max(0L, capacity - codecTotal(input, fluidCodec));
            long consumed = Math.min(
                    stock.available(input, fuel.resource),
                    room / fuel.units
            );
            if (fuel.container >= 0) {
                int codec = program.resourceCodec[fuel.container];
                long outputRoom = CloudworksQuantities.multiplyLimit(
                        type.outputCapacity[codec],
                        machines.machineCount(node) * program.nodeBufferMultiplier[node]
                ) - codecTotal(output, codec);
                consumed = Math.min(consumed, Math.max(0L, outputRoom) / fuel.containerCount);
            }
            if (consumed <= 0L) {
                continue;
            }
            long produced = Math.multiplyExact(consumed, (long)fuel.units);
            stock.take(input, fuel.resource, consumed);
            stock.add(input, heat.lava, produced);
            if (fuel.container >= 0) {
                stock.add(
                        output,
                        fuel.container,
                        Math.multiplyExact(consumed, fuel.containerCount)
                );
            }
        }
        // The cap is recomputed because containers added to the output may have shrunk the
        // generation limit.
        if (heat.incrementalGeneration > 0.0) {
            machinesCount = Math.min(
                    machinesCount,
                    (long)Math.max(
                            0.0,
                            Math.floor(Math.min(limit, generationLimit(node))
                                    / heat.incrementalGeneration)
                    )
            );
        }
        // Burning is limited by machines and by whole rate amounts of stored resource: rate 10
        // with 35 stored and 5 machines burns 3 and takes 30.
        long burning = Math.min(
                machinesCount,
                stock.available(input, heat.lava) / heat.rate
        );
        double generated = heat.incrementalGeneration * burning;
        if (!Double.isFinite(generated)) {
            throw new IllegalStateException("Runtime heat generation overflow");
        }
        stock.take(input, heat.lava, Math.multiplyExact(burning, heat.rate));
        return generated;
    }

    /**
     * Runs credit-based processes for nodes without batches. Prepaid processes with no fuel energy
     * go to advancePrepaidOutputs; processes with per-input energy convert input to output
     * continuously, paying energy from the line and cloud and keeping fractional progress as
     * process credit.
     */
    private void advancePowerProcesses() {
        for (int node = 0; node < machines.size(); node++) {
            if (operations.batchCount(node) > 0) {
                continue;
            }
            CloudworksRuntimeRecipe recipe = selectCreditProcess(
                    node, program.recipes[machines.machineType(node)]
            );
            if (recipe == null || !machines.active(node)) {
                continue;
            }
            if (recipe.prepaidFuelUnits > 0L && recipe.fuelEnergy == 0.0) {
                if (continuousProcessing(node)) {
                    advancePrepaidOutputs(node, recipe);
                }
                continue;
            }
            if (recipe.energyPerInput <= 0.0) {
                continue;
            }
            if (!program.environmentReady[node] || !environmentMatches(node, recipe)) {
                machines.setState(node, CloudworksRuntimeMachineStore.WAITING_ENVIRONMENT);
                continue;
            }
            int input = machines.input(node);
            int output = machines.output(node);
            int line = machines.line(node);
            double credit = machines.processCredit(node);
            // Process credit counts input units consumed toward the next output; its fractional
            // part is an input already paid for, so it is subtracted from available inputs.
            double fraction = credit - Math.floor(credit);
            int inputResource = recipe.matches[0][0];
            int outputResource = recipe.outputIds[0];
            long capacity = CloudworksQuantities.multiplyLimit(
                    program.types[machines.machineType(node)]
                            .outputCapacity[program.resourceCodec[outputResource]],
                    machines.machineCount(node) * program.nodeBufferMultiplier[node]
            );
            long room = Math.max(0L,
                    capacity - codecTotal(output, program.resourceCodec[outputResource]));
            long outputBatch = recipe.outputAmounts[0];
            double available = stock.available(input, inputResource) / recipe.demands[0] - fraction;
            double processable = Math.min(
                    available,
                    (double)(room / outputBatch) * recipe.unitsPerOutput - credit
            );
            double power = energy.unlimited()
                    ? Double.MAX_VALUE : energy.lineEnergy(line) + energy.cloudEnergy();
            if (recipe.extraEnergyPerTick > 0.0) {
                power = Math.min(
                        power, recipe.extraEnergyPerTick * machines.machineCount(node)
                                * program.threads[node] * program.workRate
                );
            }
            // Processing is limited by inputs, output room, available energy and an optional
            // per-tick energy cap for all parallel units.
            double processed = Math.max(
                    0.0, Math.min(processable, power / recipe.energyPerInput)
            );
            if (processed > 0.0) {
                double next = credit + processed;
                // Example: credit 1.6 and processed 1.7 give next 3.3, consuming floor(3.3) -
                // floor(1.6) = 2 inputs; with 3 units per output, 1 output is produced and credit
                // becomes 0.3.
                long consumed = (long)Math.floor(next) - (long)Math.floor(credit);
                long produced = (long)Math.floor(next / recipe.unitsPerOutput);
                // Energy was checked just before, so a failed draw means the energy state changed
                // and is reported by exception.
                if (!drawThermalPower(line, processed * recipe.energyPerInput)) {
                    throw new IllegalStateException("Power conversion payment changed");
                }
                stock.take(input, inputResource, Math.multiplyExact(consumed, (long)recipe.demands[0]));
                if (produced > 0L) {
                    stock.add(output, outputResource, Math.multiplyExact(produced, outputBatch));
                }
                machines.processCredit(node, next - (double)produced * recipe.unitsPerOutput);
                machines.setState(node, CloudworksRuntimeMachineStore.RUNNING);
            } else {
                machines.setState(node, room < outputBatch ? CloudworksRuntimeMachineStore.WAITING_OUTPUT
                        : available <= 0.0 ? CloudworksRuntimeMachineStore.WAITING_INPUT
                        : CloudworksRuntimeMachineStore.WAITING_POWER);
            }
            // Progress shows how far the credit has come toward the next output, scaled to units
            // per output.
            int duration = (int)Math.min(Integer.MAX_VALUE, recipe.unitsPerOutput);
            int progress = (int)Math.min(duration - 1.0,
                    Math.floor(machines.processCredit(node) / recipe.unitsPerOutput * duration));
            machines.setProgress(node, progress, duration);
        }
    }

    /**
     * Keeps the current credit process while it has credit or progress; only an idle node may
     * switch. It then takes the first candidate that uses per-input energy or prepaid units,
     * matches the environment and has at least one full primary demand available, storing the
     * choice and its key in the program.
     */
    private CloudworksRuntimeRecipe selectCreditProcess(
            int node,
            CloudworksRuntimeRecipe[] candidates
    ) {
        CloudworksRuntimeRecipe current = program.creditProcesses[node];
        if (current == null || machines.processCredit(node) > 0.0
                || machines.progress(node) > 0) {
            return current;
        }
        for (CloudworksRuntimeRecipe candidate : candidates) {
            if ((!(candidate.energyPerInput <= 0.0) || candidate.prepaidFuelUnits > 0L)
                    && environmentMatches(node, candidate)
                    && primaryAvailable(node, candidate) != 0L) {
                program.creditProcesses[node] = candidate;
                program.creditKeys[node] = program.creditPrefixes[node]
                        + candidate.recipeId;
                return candidate;
            }
        }
        return current;
    }

    /**
     * Sums all resources matching the primary ingredient, saturating on overflow, and returns how
     * many whole primary demands that covers.
     */
    private long primaryAvailable(int node, CloudworksRuntimeRecipe recipe) {
        long available = 0L;
        for (int resource : recipe.matches[0]) {
            available = CloudworksQuantities.addLimit(
                    available, stock.available(machines.input(node), resource)
            );
        }
        return available / recipe.demands[0];
    }

    /**
     * A power process counts as continuous whenever selected. A prepaid process with no fuel
     * energy counts only when no batch runs and it has credit, progress, or primary input plus a
     * valid configuration.
     */
    private boolean continuousProcessing(int node) {
        CloudworksRuntimeRecipe recipe = program.creditProcesses[node];
        if (recipe == null) {
            return false;
        }
        if (recipe.energyPerInput > 0.0) {
            return true;
        }
        return operations.batchCount(node) == 0
                && recipe.prepaidFuelUnits > 0L
                && recipe.fuelEnergy == 0.0
                && (machines.processCredit(node) > 0.0
                        || machines.progress(node) > 0
                        || (primaryAvailable(node, recipe) > 0L
                                && recipe.configured(stock, machines.configuration(node))));
    }

    /**
     * Runs one tick of a prepaid process. The batch size comes from a binary search bounded by
     * parallel units and credit plus available inputs; inputs are charged up front into credit,
     * progress counts to the duration, and on completion outputs are added and the used credit is
     * removed.
     */
    private void advancePrepaidOutputs(int node, CloudworksRuntimeRecipe recipe) {
        if (!recipe.configured(stock, machines.configuration(node))) {
            machines.setState(node, CloudworksRuntimeMachineStore.WAITING_TEMPLATE);
            return;
        }
        if (!program.environmentReady[node] || !environmentMatches(node, recipe)) {
            machines.setState(node, CloudworksRuntimeMachineStore.WAITING_ENVIRONMENT);
            return;
        }
        double credit = machines.processCredit(node);
        long available = primaryAvailable(node, recipe);
        long units = CloudworksQuantities.multiplyLimit(
                CloudworksQuantities.multiplyLimit(
                        machines.machineCount(node), program.threads[node]
                ),
                recipe.operationsPerCycle
        );
        int low = 0;
        int high = (int)Math.min(
                Integer.MAX_VALUE,
                Math.min(
                        (double)units * program.workRate,
                        credit + (double)available * recipe.prepaidFuelUnits
                )
        );
        // The single-operation output test only decides whether an empty search reports waiting
        // for output or waiting for input.
        boolean blocked = !worstOutputsFit(node, recipe, 1);
        while (low < high) {
            int middle = low + (int)(((long)high - low + 1L) / 2L);
            if (recipe.allocatePrepaid(stock, machines.input(node), middle, credit) != null
                    && worstOutputsFit(node, recipe, middle)) {
                low = middle;
            } else {
                high = middle - 1;
            }
        }
        if (low == 0) {
            machines.setState(node, blocked
                    ? CloudworksRuntimeMachineStore.WAITING_OUTPUT : CloudworksRuntimeMachineStore.WAITING_INPUT);
            return;
        }
        // Inputs for the whole cycle are taken on the first tick: with 4 units per input, credit 0
        // and 6 operations, 2 inputs are taken and credit becomes 8. Later ticks of the same cycle
        // find enough credit and take none.
        long prepaid = (long)Math.ceil(Math.max(0.0, low - credit) / recipe.prepaidFuelUnits);
        long primary = Math.multiplyExact(prepaid, (long)recipe.demands[0]);
        for (int resource : recipe.matches[0]) {
            long take = Math.min(primary, stock.available(machines.input(node), resource));
            stock.take(machines.input(node), resource, take);
            primary -= take;
        }
        credit += (double)prepaid * recipe.prepaidFuelUnits;
        machines.processCredit(node, credit);
        int baseDuration = recipe.duration > 0 ? recipe.duration : program.baseTicks[node];
        ModuleWork work = moduleWork(node, recipe, low, baseDuration);
        int duration = CloudworksUpgradeEffects.ticks(
                baseDuration,
                program.timeMultiplier[node] * work.time,
                program.configuredUpgrades[node]
        );
        if (machines.progress(node) < duration - 1) {
            machines.setProgress(node, machines.progress(node) + 1, duration);
            machines.setState(node, CloudworksRuntimeMachineStore.RUNNING);
            return;
        }
        CloudworksRuntimeRecipe.Allocation input = recipe.allocatePrepaid(
                stock, machines.input(node), low, credit
        );
        CloudworksRuntimeRecipe.Allocation output =
                recipe.outputs(low, 1000, outputSeed(node));
        // Charges are computed against the already-raised credit, so they are normally zero here;
        // 6 operations from credit 8 leave 2.
        long charges = (long)Math.ceil(Math.max(0.0, low - credit) / recipe.prepaidFuelUnits);
        for (int index = 0; index < input.ids.length; index++) {
            stock.take(machines.input(node), input.ids[index], input.amounts[index]);
        }
        for (int index = 0; index < output.ids.length; index++) {
            stock.add(machines.output(node), output.ids[index], output.amounts[index]);
        }
        machines.processCredit(node, credit + (double)charges * recipe.prepaidFuelUnits - low);
        machines.advanceOutputSequence(node);
        machines.setProgress(node, 0, duration);
        machines.setState(node, CloudworksRuntimeMachineStore.RUNNING);
    }

    /**
     * Returns the most raw energy this node may generate before its generated resources overflow
     * the output buffer. Unsupported or inactive plans give 0, and nodes that generate no
     * resources give infinity.
     */
    double generationLimit(int node) {
        if (program.generationPlans[node].source()
                == CloudworksGenerationPlan.Source.UNSUPPORTED) {
            return 0.0;
        }
        if (!program.generationPlans[node].active(clock)) {
            return 0.0;
        }
        int[] resources = program.generationResources[node];
        double[] rates = program.generationRates[node];
        if (resources.length == 0) {
            return Double.POSITIVE_INFINITY;
        }
        double result = Double.POSITIVE_INFINITY;
        CloudworksRuntimeProgram.MachineType type = program.types[machines.machineType(node)];
        long units = CloudworksQuantities.multiplyLimit(
                machines.machineCount(node),
                program.nodeBufferMultiplier[node]
        );
        double[] byCodec = program.generationCodecRates[node];
        Arrays.fill(generationCredits, 0.0);
        double credits = 0.0;
        for (int output = 0; output < resources.length; output++) {
            if (rates[output] > 0.0) {
                double value = machines.generationRemainder(node, output);
                generationCredits[program.resourceCodec[resources[output]]] += value;
                credits += value;
            }
        }
        for (int codec = 0; codec < byCodec.length; codec++) {
            if (byCodec[codec] > 0.0) {
                long room = Math.max(0L,
                        CloudworksQuantities.multiplyLimit(type.outputCapacity[codec], units)
                                - codecTotal(machines.output(node), codec));
                // Pending fractional remainders are deducted from the room: room 100, remainders
                // 0.5 and 0.25 units per energy allow (100 - 0.5) / 0.25 = 398 energy.
                result = Math.min(result,
                        Math.max(0.0, room - generationCredits[codec]) / byCodec[codec]);
            }
        }
        // A second bound keeps the whole output buffer, remainders included, within
        // Long.MAX_VALUE.
        double totalRate = program.generationTotalRates[node];
        if (totalRate > 0.0) {
            result = Math.min(
                    result,
                    Math.max(0.0, Long.MAX_VALUE - stock.total(machines.output(node)) - credits)
                            / totalRate
            );
        }
        return Math.max(0.0, result);
    }

    /**
     * Turns raw energy into whole generated resource units, keeping fractions per output, and
     * returns the electricity share of the raw energy. All amounts are checked before anything is
     * added; callers are expected to have limited raw energy with generationLimit, and a misfit
     * throws.
     */
    double convertGeneration(int node, double rawEnergy) {
        if (!Double.isFinite(rawEnergy) || rawEnergy < 0.0) {
            throw new IllegalArgumentException("Invalid raw generation");
        }
        if (rawEnergy == 0.0) {
            return 0.0;
        }
        int[] resources = program.generationResources[node];
        if (resources.length == 0) {
            return rawEnergy * program.generationPlans[node].electricityFraction();
        }
        Arrays.fill(outputByCodec, 0L);
        for (int output = 0; output < resources.length; output++) {
            double rate = program.generationRates[node][output];
            // Example: raw 10 at 0.35 units per energy plus remainder 0.6 gives 4.1, so 4 units
            // are added and 0.1 is kept.
            double quantity = rawEnergy * rate + machines.generationRemainder(node, output);
            if (!Double.isFinite(quantity) || quantity >= Long.MAX_VALUE) {
                throw new IllegalStateException("Generation resource overflow");
            }
            long whole = (long)Math.floor(quantity);
            generationAmounts[output] = whole;
            nextGenerationRemainders[output] = quantity - whole;
            addOutput(resources[output], whole);
        }
        if (resources.length > 0 && !codecOutputsFit(node)) {
            throw new IllegalStateException("Generation output backpressure violated");
        }
        for (int output = 0; output < resources.length; output++) {
            if (generationAmounts[output] > 0L) {
                stock.add(machines.output(node), resources[output], generationAmounts[output]);
            }
            machines.generationRemainder(node, output, nextGenerationRemainders[output]);
        }
        return rawEnergy * program.generationPlans[node].electricityFraction();
    }

    private boolean worstOutputsFit(int node, CloudworksRuntimeRecipe recipe, int count) {
        return worstOutputsFit(
                node, recipe, count, 1000,
                program.secondaryChanceMultiplier[node]
        );
    }

    private boolean worstOutputsFit(
            int node,
            CloudworksRuntimeRecipe recipe,
            int count,
            int multiplierUnits
    ) {
        return worstOutputsFit(
                node, recipe, count, multiplierUnits,
                program.secondaryChanceMultiplier[node]
        );
    }

    /**
     * Checks outputs in the worst case: multiplied amounts at their maximum, every possible chance
     * output counted at its rounded-up rate unless completion discards chances, and the first
     * choice output at its maximum. Promised outputs of the physical group are then added; any
     * overflow means not fitting.
     */
    private boolean worstOutputsFit(
            int node,
            CloudworksRuntimeRecipe recipe,
            int count,
            int multiplierUnits,
            double chanceMultiplier
    ) {
        Arrays.fill(outputByCodec, 0L);
        int index = 0;
        try {
            for (; index < recipe.outputIds.length; index++) {
                addOutput(
                        recipe.outputIds[index],
                        CloudworksOutputMultiplier.maximum(
                                recipe.outputAmounts[index],
                                recipe.scalableOutputs[index] ? multiplierUnits : 1000,
                                count
                        )
                );
            }
            int secondaryUnits = recipe.scalableSecondary
                    ? multiplierUnits : 1000;
            if (!program.completionDiscardsChance[node]) {
                for (int chanceIndex = 0; chanceIndex < recipe.chanceIds.length; chanceIndex++) {
                    if (recipe.chances[chanceIndex] > 0.0) {
                        // Each possible chance output counts once per operation when its scaled
                        // chance rounds up to 1; a chance of 0.3 at 1000 units gives one per
                        // operation.
                        addOutput(
                                recipe.chanceIds[chanceIndex],
                                Math.multiplyExact(
                                        recipe.chanceAmounts[chanceIndex],
                                        Math.multiplyExact(
                                                (long)Math.ceil(
                                                        Math.min(
                                                                1.0,
                                                                recipe.chances[chanceIndex]
                                                                        * chanceMultiplier
                                                        ) * secondaryUnits / 1000.0
                                                ),
                                                (long)count
                                        )
                                )
                        );
                    }
                }
            }
            if (recipe.choiceIds.length > 0) {
                addOutput(
                        recipe.choiceIds[0],
                        CloudworksOutputMultiplier.maximum(
                                recipe.choiceAmount, secondaryUnits, count
                        )
                );
            }
        } catch (ArithmeticException overflow) {
            return false;
        }
        return promisedOutputsFit(node);
    }

    /**
     * Checks that the worst-case fuel outputs and the generated resources for the given
     * fuel count fit into the node's output buffer.
     */
    private boolean fuelOutputsFit(
            int node,
            CloudworksRuntimeRecipe recipe,
            int count,
            double ambient
    ) {
        if (!worstOutputsFit(node, recipe, count)) {
            return false;
        }
        double raw = ambient + recipe.fuelEnergy * count;
        if (!Double.isFinite(raw)) {
            return false;
        }
        // Generated resources for ambient plus fuel energy are added on top of the worst-case fuel
        // outputs and promises already in outputByCodec, so all are checked together.
        try {
            for (int output = 0; output < program.generationResources[node].length; output++) {
                double value = raw * program.generationRates[node][output]
                        + machines.generationRemainder(node, output);
                if (!Double.isFinite(value) || value >= Long.MAX_VALUE) {
                    return false;
                }
                addOutput(program.generationResources[node][output], (long)Math.floor(value));
            }
        } catch (ArithmeticException overflow) {
            return false;
        }
        return codecOutputsFit(node);
    }

    /**
     * The seed mixes the node's seed with the next output sequence, so fit checks and actual
     * outputs for the same batch roll the same results.
     */
    private long outputSeed(int node) {
        return CloudworksOutputMultiplier.mix(
                program.nodeOutputSeeds[node] ^ operations.nextSequence(
                        node, machines.outputSequence(node)
                )
        );
    }

    private boolean outputsFit(int node, CloudworksRuntimeRecipe.Allocation output) {
        Arrays.fill(outputByCodec, 0L);
        int index = 0;
        try {
            for (; index < output.ids.length; index++) {
                addOutput(output.ids[index], output.amounts[index]);
            }
        } catch (ArithmeticException overflow) {
            return false;
        }
        return codecOutputsFit(node);
    }

    /**
     * Accumulates an amount into its codec total; overflow throws ArithmeticException, which the
     * fit checks catch as not fitting.
     */
    private void addOutput(int resource, long amount) {
        int codec = program.resourceCodec[resource];
        outputByCodec[codec] = Math.addExact(outputByCodec[codec], amount);
    }

    /**
     * Adds outputs promised by running batches in the node's physical group to the pending totals
     * before checking capacity.
     */
    private boolean promisedOutputsFit(int node) {
        int root = program.physicalRoot[node];
        return promises.addTo(
                outputByCodec, root, program.physicalEnd[root], operations, program.resourceCodec
        ) && codecOutputsFit(node);
    }

    /**
     * Each codec's pending amount must fit its scaled capacity minus what is held, and the
     * combined pending amount must not push the buffer's total past Long.MAX_VALUE.
     */
    private boolean codecOutputsFit(int node) {
        CloudworksRuntimeProgram.MachineType type = program.types[machines.machineType(node)];
        long total = 0L;
        for (int codec = 0; codec < outputByCodec.length; codec++) {
            long capacity = CloudworksQuantities.multiplyLimit(
                    type.outputCapacity[codec],
                    machines.machineCount(node) * program.nodeBufferMultiplier[node]
            );
            if (outputByCodec[codec] > capacity - codecTotal(machines.output(node), codec)) {
                return false;
            }
            if (outputByCodec[codec] > Long.MAX_VALUE - total) {
                return false;
            }
            total += outputByCodec[codec];
        }
        return total <= Long.MAX_VALUE - stock.total(machines.output(node));
    }

    /**
     * When completion discards chance outputs, outputs that are only chance results are left out
     * of the fit check; an id that is also a primary output is kept.
     */
    private boolean outputsFitForPlan(
            int node,
            CloudworksRuntimeRecipe recipe,
            CloudworksRuntimeRecipe.Allocation outputs
    ) {
        if (!program.completionDiscardsChance[node]) {
            return outputsFit(node, outputs) && promisedOutputsFit(node);
        }
        Set<Integer> primary = new HashSet<>();
        for (int id : recipe.outputIds) {
            primary.add(id);
        }
        int count = 0;
        for (int index = 0; index < outputs.ids.length; index++) {
            if (!contains(recipe.chanceIds, outputs.ids[index])
                    || primary.contains(outputs.ids[index])) {
                count++;
            }
        }
        int[] ids = new int[count];
        long[] amounts = new long[count];
        int write = 0;
        for (int index = 0; index < outputs.ids.length; index++) {
            if (!contains(recipe.chanceIds, outputs.ids[index])
                    || primary.contains(outputs.ids[index])) {
                ids[write] = outputs.ids[index];
                amounts[write++] = outputs.amounts[index];
            }
        }
        return outputsFit(node, new CloudworksRuntimeRecipe.Allocation(ids, amounts))
                && promisedOutputsFit(node);
    }

    private static boolean contains(int[] values, int value) {
        for (int candidate : values) {
            if (candidate == value) {
                return true;
            }
        }
        return false;
    }

    private long codecTotal(int inventory, int codec) {
        return stock.groupTotal(inventory, codec);
    }

    /**
     * Settles energy for all lines and advances every active non-generator batch. Unpowered
     * batches give back module costs and early reservations; powered batches start, claim their
     * output sequence, fire start events, gain progress and complete when progress reaches
     * duration - 1 and their outputs fit.
     */
    private void settleAndAdvance() {
        for (int line = 0; line < pools.length; line++) {
            pools[line] = energy.lineEnergy(line);
            capacities[line] = energy.lineCapacity(line);
        }
        // The balancer receives the tick's loads and generation and decides which lines are
        // powered, along with the new cloud and line energy.
        CloudworksEnergyBalancer.Settlement settlement = CloudworksEnergyBalancer.calculate(
                energy.cloudEnergy(), energy.cloudCapacity(), energy.unlimited(),
                pools, capacities, loads, generation
        );
        energy.setCloud(
                settlement.cloudEnergy(), energy.cloudCapacity(), energy.unlimited()
        );
        for (int line = 0; line < pools.length; line++) {
            energy.setLineEnergy(line, settlement.lineEnergy(line));
        }
        for (int line = 0; line < thermalPowered.length; line++) {
            thermalPowered[line] = settlement.powered(line);
        }
        thermal.powered(thermalPowered);
        for (int node = 0; node < machines.size(); node++) {
            if (!machines.active(node) || program.generator[node]) {
                continue;
            }
            List<CloudworksRuntimeBatch> batches = operations.batches(node);
            int index = 0;
            while (index < batches.size()) {
                CloudworksRuntimeBatch batch = batches.get(index);
                operations.select(node, batch);
                if (!batchEnvironmentReady(node, batch)) {
                    machines.setState(node, CloudworksRuntimeMachineStore.WAITING_ENVIRONMENT);
                    index++;
                    continue;
                }
                if (!settlement.powered(machines.line(node))) {
                    machines.setState(node, CloudworksRuntimeMachineStore.WAITING_POWER);
                    finishModuleCosts(node, false);
                    if (batch.reservedEarly) {
                        operations.cancel(node, machines.input(node), stock);
                    } else if (!operations.started(node)) {
                        operations.clear(node);
                    }
                    index++;
                    continue;
                }
                // A batch begins this tick if it was planned this tick or had not yet started;
                // only then is its sequence claimed and start events sent.
                boolean beginning = batch.reservedEarly || !operations.started(node);
                if (!operations.started(node)) {
                    operations.start(node, machines.input(node), stock);
                }
                if (beginning) {
                    // Batches without a stored sequence advance the output sequence; others claim
                    // the sequence after their own so seeds used at planning stay consistent.
                    if (batch.sequence < 0L) {
                        machines.advanceOutputSequence(node);
                    } else {
                        machines.claimOutputSequence(
                                node, Math.addExact(batch.sequence, 1L)
                        );
                    }
                }
                finishModuleCosts(node, true);
                batch.reservedEarly = false;
                if (beginning && program.hasWorkStarted[node]) {
                    for (CloudworksModuleBinding binding : program.modules[node]) {
                        if (binding.callbacks.started) {
                            runtime.moduleEvent(new CloudworksModuleEvents.Event(
                                    binding,
                                    new WorkStartedContext(
                                            operations.recipeId(node),
                                            operations.lifecycleId(node),
                                            operations.operations(node),
                                            operations.duration(node),
                                            machines.machineCount(node),
                                            environment(node)
                                    )
                            ));
                        }
                    }
                }
                int duration = operations.duration(node);
                if (machines.progress(node) >= duration - 1) {
                    // Post-work modules rewrite the outputs only once per batch; the prepared flag
                    // stops a batch that waits for output room from being transformed again.
                    if (!operations.completionPrepared(node)) {
                        if (!program.postWorkModules[node].isEmpty()) {
                            operations.replaceOutputs(
                                    node,
                                    applyModuleOutputs(
                                            node,
                                            operations.outputs(node)
                                    )
                            );
                        }
                        operations.prepareCompletion(node);
                    }
                    // If outputs do not fit, progress is held at its last step and the batch
                    // waits, retrying completion next tick.
                    if (outputsFit(node, operations.outputs(node))) {
                        List<MachineOutput> committed = program.hasWorkCommitted[node]
                                ? outputList(operations.outputs(node)) : Collections.emptyList();
                        String recipeId = operations.recipeId(node);
                        int count = operations.operations(node);
                        long operationId = operations.lifecycleId(node);
                        operations.complete(node, machines.input(node), machines.output(node),
                                stock);
                        if (program.hasWorkCommitted[node]) {
                            for (CloudworksModuleBinding binding : program.modules[node]) {
                                if (binding.callbacks.committed) {
                                    runtime.moduleEvent(new CloudworksModuleEvents.Event(
                                            binding,
                                            new WorkCommittedContext(
                                                    recipeId, operationId,
                                                    count, committed
                                            )
                                    ));
                                }
                            }
                        }
                        machines.setProgress(node, 0, duration);
                        machines.setState(node, CloudworksRuntimeMachineStore.READY);
                    } else {
                        machines.setProgress(node, duration - 1, duration);
                        machines.setState(node, CloudworksRuntimeMachineStore.WAITING_OUTPUT);
                    }
                } else {
                    machines.setProgress(node, machines.progress(node) + 1, duration);
                    machines.setState(node, CloudworksRuntimeMachineStore.RUNNING);
                }
                index++;
            }
            operations.resetSelection(node);
            // The node's shown state is the first batch's state unless any batch has state 2,
            // which takes precedence.
            if (!batches.isEmpty()) {
                byte state = batches.get(0).state;
                for (CloudworksRuntimeBatch batch : batches) {
                    if (batch.state == 2) {
                        state = batch.state;
                    }
                }
                machines.setAggregateState(node, state);
            }
        }
    }

    /**
     * Gives post-work modules the planned outputs plus a snapshot of what the output inventory
     * holds, keyed by descriptor; resources without descriptors are left out.
     */
    private CloudworksRuntimeRecipe.Allocation applyModuleOutputs(
            int node,
            CloudworksRuntimeRecipe.Allocation allocation
    ) {
        List<MachineOutput> planned = outputList(allocation);
        Map<QIOResourceDescriptor,Long> stored = new LinkedHashMap<>();
        int inventory = machines.output(node);
        for (int entry = stock.first(inventory); entry >= 0; entry = stock.next(entry)) {
            QIOResourceDescriptor descriptor = descriptor(stock.resource(entry));
            if (descriptor != null) {
                stored.put(descriptor, stock.amountAt(entry));
            }
        }
        return transformModuleOutputs(node, planned, stored);
    }

    /**
     * Converts an allocation into module-facing outputs with an empty port name, dropping ids that
     * have no descriptor.
     */
    private List<MachineOutput> outputList(CloudworksRuntimeRecipe.Allocation allocation) {
        List<MachineOutput> planned = new ArrayList<>();
        for (int index = 0; index < allocation.ids.length; index++) {
            QIOResourceDescriptor descriptor = descriptor(allocation.ids[index]);
            if (descriptor != null) {
                planned.add(new MachineOutput(
                        descriptor, allocation.amounts[index], "", allocation.chance[index]
                ));
            }
        }
        return planned;
    }

    /**
     * Passes outputs through each post-work module in order, each receiving the previous result.
     * Every returned output must name a known resource with a matching non-input,
     * non-configuration port; results are merged by resource, with amounts added exactly and the
     * chance flag set if any part was a chance output.
     */
    private CloudworksRuntimeRecipe.Allocation transformModuleOutputs(
            int node,
            List<MachineOutput> planned,
            Map<QIOResourceDescriptor,Long> stored
    ) {
        CloudworksRuntimeProgram.MachineType type = program.types[machines.machineType(node)];
        PostWorkContext context = new PostWorkContext(
                operations.recipeId(node),
                operations.lifecycleId(node),
                operations.operations(node),
                program.completionMachineCounts[node],
                program.completionUpgrades[node],
                stored,
                program.postWorkCapacities[node],
                environment(node)
        );
        List<MachineOutput> transformed = planned;
        for (CloudworksModuleBinding binding : program.postWorkModules[node]) {
            transformed = binding.post(context, transformed);
        }
        Map<Integer, Long> merged = new LinkedHashMap<>();
        Map<Integer, Boolean> mergedChance = new LinkedHashMap<>();
        for (MachineOutput output : transformed) {
            if (output == null) {
                throw new IllegalArgumentException("Module returned null output");
            }
            int resource = resourceId(output.descriptor());
            if (resource < 0) {
                throw new IllegalArgumentException(
                        "Module returned undeclared resource; declare outputResources()");
            }
            boolean validPort = false;
            // An empty port name matches any output port of the right codec; a named port must
            // also match by name.
            for (int port = 0; port < type.portNames.length; port++) {
                if (!type.input[port] && !type.configuration[port]
                        && program.resourceCodec[resource] == type.portCodec[port]
                        && (output.port().isEmpty()
                        || output.port().equals(type.portNames[port]))) {
                    validPort = true;
                }
            }
            if (!validPort) {
                throw new IllegalArgumentException("Module output has no matching declared output port");
            }
            merged.merge(resource, output.amount(), Math::addExact);
            mergedChance.merge(resource, output.chanceOutput(), (left, right) -> left || right);
        }
        int[] ids = new int[merged.size()];
        long[] amounts = new long[merged.size()];
        boolean[] chance = new boolean[merged.size()];
        int index = 0;
        for (Map.Entry<Integer,Long> entry : merged.entrySet()) {
            ids[index] = entry.getKey();
            amounts[index++] = entry.getValue();
        }
        for (int i = 0; i < ids.length; i++) {
            chance[i] = mergedChance.getOrDefault(ids[i], false);
        }
        return new CloudworksRuntimeRecipe.Allocation(ids, amounts, chance);
    }

    /**
     * Out-of-range resource ids, including negatives, map to null rather than throwing.
     */
    private QIOResourceDescriptor descriptor(int resource) {
        return resource >= 0 && resource < program.resourceDescriptors.size()
                ? program.resourceDescriptors.get(resource) : null;
    }

    /**
     * Copies the node's environment context with the current clock so modules see the live time.
     */
    private CloudworksGenerationContext environment(int node) {
        CloudworksGenerationContext base = program.environmentContexts[node];
        return new CloudworksGenerationContext(
                base.simulatedHeight(), clock, base.lavaHeatCards(), base.environmentTypes()
        );
    }

    /**
     * Looks the descriptor up by position in the program's list; unknown descriptors give -1,
     * which callers turn into exceptions.
     */
    private int resourceId(QIOResourceDescriptor descriptor) {
        return program.resourceDescriptors.indexOf(descriptor);
    }

    /**
     * Moves relay energy in a fixed order: receiving to cloud, receiving to enabled lines in index
     * order, cloud to sending, and enabled lines to sending. Example: receiving 500 with cloud at
     * 800 of 1000 moves 200 to the cloud and leaves 300 for the lines. Cloud moves are skipped
     * when energy is unlimited.
     */
    private void routeEnergy() {
        double cloud = energy.cloudEnergy();
        double receive = energy.receivingEnergy();
        double send = energy.sendingEnergy();
        if (program.receivingToCloud && !energy.unlimited()) {
            double moved = Math.min(receive, energy.cloudCapacity() - cloud);
            receive -= moved;
            cloud += moved;
        }
        if (program.receivingToLines) {
            for (int line = 0; line < loads.length && receive > 0.0; line++) {
                if (!program.receivingToLine[line]) {
                    continue;
                }
                double moved = Math.min(
                        receive,
                        energy.lineCapacity(line) - energy.lineEnergy(line)
                );
                energy.setLineEnergy(line, energy.lineEnergy(line) + moved);
                receive -= moved;
            }
        }
        if (program.cloudToSending && !energy.unlimited()) {
            double moved = Math.min(cloud, energy.sendingCapacity() - send);
            cloud -= moved;
            send += moved;
        }
        if (program.linesToSending) {
            for (int line = 0; line < loads.length && send < energy.sendingCapacity(); line++) {
                if (!program.lineToSending[line]) {
                    continue;
                }
                double moved = Math.min(
                        energy.lineEnergy(line),
                        energy.sendingCapacity() - send
                );
                energy.setLineEnergy(line, energy.lineEnergy(line) - moved);
                send += moved;
            }
        }
        energy.setCloud(cloud, energy.cloudCapacity(), energy.unlimited());
        energy.setRelays(
                receive, send,
                energy.receivingCapacity(), energy.sendingCapacity()
        );
    }

    /**
     * Empties enabled output channels into the transfer or sending inventory, limited by the
     * destination's total capacity and the per-resource cap; a negative room moves nothing.
     */
    private void outflow() {
        for (int channel = 0; channel < channels.size(); channel++) {
            if (!channels.enabled(channel) || channels.input(channel)) {
                continue;
            }
            int destination = channels.transfer(channel) ? program.transfer : program.sending;
            long capacity = channels.transfer(channel)
                    ? program.transferCapacity : program.sendingCapacity;
            int inventory = channels.inventory(channel);
            for (int entry = stock.first(inventory); entry >= 0; entry = stock.next(entry)) {
                int resource = stock.resource(entry);
                long room = Math.min(
                        capacity - stock.total(destination),
                        program.resourceCap[resource] - stock.amount(destination, resource)
                );
                long moved = Math.min(stock.availableAt(entry), Math.max(0L, room));
                if (moved > 0L) {
                    stock.move(inventory, destination, resource, moved);
                }
            }
        }
    }

    /**
     * Adds energy amounts and throws if the sum is infinite or NaN, so overflowed loads or
     * generation never reach the balancer.
     */
    private static double finiteSum(double first, double second) {
        double sum = first + second;
        if (!Double.isFinite(sum)) {
            throw new IllegalStateException("Runtime energy overflow");
        }
        return sum;
    }
}
