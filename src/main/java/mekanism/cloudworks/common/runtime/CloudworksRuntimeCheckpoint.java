/*
 * Projects a live player runtime's stores into persistent Cloudworks data, and records the version
 * counters it saw so the next capture rewrites only what changed. capture walks the program's
 * lines, physical machine nodes, channels, auxiliaries and links, reconciles inventories and
 * applies per-node runtime deltas onto cached templates; the constructor then snapshots all
 * counters and drains the runtime's module events. Each checkpoint keeps a private cloud copy,
 * which the next capture copies from when given this checkpoint as previous. Before acceptOnce
 * succeeds, mergeIngress can fold later external warehouse events into the published data;
 * publishModuleEvents works only after acceptance.
 */
package mekanism.cloudworks.common.runtime;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import mekanism.api.qio.resource.QIOResourceDescriptor;
import mekanism.cloudworks.api.transfer.CloudworksWarehouseCaps;
import mekanism.cloudworks.common.data.CloudworksAuxiliaryNodeData;
import mekanism.cloudworks.common.data.CloudworksChannelNode;
import mekanism.cloudworks.common.data.CloudworksData;
import mekanism.cloudworks.common.data.CloudworksExecutionState;
import mekanism.cloudworks.common.data.CloudworksInventory;
import mekanism.cloudworks.common.data.CloudworksOperation;
import mekanism.cloudworks.common.data.CloudworksProcessingBatches;
import mekanism.cloudworks.common.data.CloudworksResourceCredit;
import mekanism.cloudworks.common.data.CloudworksResourceStack;
import mekanism.cloudworks.common.data.CloudworksWarehouseDelta;
import mekanism.cloudworks.common.data.MachineNodeData;
import mekanism.cloudworks.common.data.ProductionLineData;
import mekanism.cloudworks.common.data.ProductionLineLink;
import mekanism.cloudworks.common.service.CloudworksDetachedState;
import mekanism.cloudworks.common.service.CloudworksModuleEvents;
import mekanism.cloudworks.common.service.CloudworksResourceSymbols;

import net.minecraft.nbt.NBTTagCompound;

public final class CloudworksRuntimeCheckpoint {
    /**
     * Published projection, returned by cloud() and coreTag(); mergeIngress mutates it in place.
     */
    private final CloudworksData cloud;
    /**
     * Private copy taken at construction, before any ingress merge, so the next capture starts
     * from pure runtime state rather than from merged ingress.
     */
    private final CloudworksData runtimeCloud;
    private final List<UUID> lineIds;
    private final CloudworksWarehouseDelta delta;
    private final List<CloudworksRuntimeLineSnapshot> lineSnapshots;
    private final long runtimeRevision;
    /**
     * Runtime sequence already reflected in this projection; ingress events must continue from
     * appliedSequence + 1.
     */
    private final long appliedSequence;
    /**
     * Highest ingress sequence folded in so far, starting at appliedSequence, so a repeated merge
     * call skips events it already applied.
     */
    private long mergedSequence;
    /**
     * Per-index version counters from this capture; the next capture compares them against live
     * counters to decide which nodes and channels to rewrite.
     */
    private final CloudworksRuntimeVersionSnapshot machineVersions, inputVersions, outputVersions, templateVersions,
                    operationVersions, channelVersions, thermalVersions;
    /**
     * Exact values at capture; lineChanged compares them with != against live values, so any
     * difference at all marks the line changed.
     */
    private final double[] lineEnergy, lineCapacity, linkRemainders;
    /**
     * Versions of the three warehouse inventories; capture reconciles a warehouse only when its
     * live version differs from these.
     */
    private final long receivingVersion, transferVersion, sendingVersion;
    private final int projectedNodes;
    /**
     * Set once, by acceptOnce; it blocks further ingress merges and unlocks event publishing.
     */
    private final AtomicBoolean accepted = new AtomicBoolean();
    private final List<CloudworksModuleEvents.Event> moduleEvents;

    /**
     * Snapshots are captured after capture has finished projecting, so the recorded counters match
     * the state just written out.
     */
    private CloudworksRuntimeCheckpoint(CloudworksData cloud, List<UUID> lineIds, List<CloudworksRuntimeLineSnapshot> lineSnapshots,
                    CloudworksPlayerRuntime runtime, int projectedNodes, CloudworksWarehouseDelta delta,
                    CloudworksRuntimeCheckpoint previous) {
        CloudworksRuntimeProgram program = runtime.program();
        // Draining moves the runtime's pending events into this checkpoint, so they are dispatched
        // only through publishModuleEvents.
        moduleEvents = java.util.Collections.unmodifiableList(runtime.drainModuleEvents());
        receivingVersion = runtime.resources().version(program.receiving);
        transferVersion = runtime.resources().version(program.transfer);
        sendingVersion = runtime.resources().version(program.sending);
        this.cloud = cloud;
        this.delta = delta;
        this.runtimeCloud = cloud.copyForRuntime();
        this.projectedNodes = projectedNodes;
        // Defensive copies wrapped read-only, so callers cannot alter the captured line lists.
        this.lineIds = java.util.Collections.unmodifiableList(new ArrayList<>(lineIds));
        this.lineSnapshots = java.util.Collections.unmodifiableList(new ArrayList<>(lineSnapshots));
        runtimeRevision = runtime.revision();
        appliedSequence = runtime.appliedSequence();
        mergedSequence = appliedSequence;
        int machines = runtime.machines().size();
        // Passing the previous snapshot lets capture reuse its storage or values; the first
        // checkpoint passes null.
        machineVersions = CloudworksRuntimeVersionSnapshot.capture(machines, runtime.machines()::version,
                        previous == null ? null : previous.machineVersions);
        thermalVersions = CloudworksRuntimeVersionSnapshot.capture(machines, runtime.thermal()::version,
                        previous == null ? null : previous.thermalVersions);
        inputVersions = CloudworksRuntimeVersionSnapshot.capture(machines,
                        i -> runtime.resources().version(runtime.machines().input(i)),
                        previous == null ? null : previous.inputVersions);
        outputVersions = CloudworksRuntimeVersionSnapshot.capture(machines,
                        i -> runtime.resources().version(runtime.machines().output(i)),
                        previous == null ? null : previous.outputVersions);
        // Machines with a negative configuration have no template inventory and record 0;
        // nodeChanged and capture skip the template comparison for them, so this 0 is never
        // compared.
        templateVersions = CloudworksRuntimeVersionSnapshot.capture(machines,
                        i -> runtime.machines().configuration(i) < 0 ? 0 : runtime.resources().version(
                                        runtime.machines().configuration(i)),
                        previous == null ? null : previous.templateVersions);
        operationVersions = CloudworksRuntimeVersionSnapshot.capture(machines, runtime.operations()::version,
                        previous == null ? null : previous.operationVersions);
        channelVersions = CloudworksRuntimeVersionSnapshot.capture(runtime.channels().size(),
                        i -> runtime.resources().version(runtime.channels().inventory(i)),
                        previous == null ? null : previous.channelVersions);
        // Copies energy and capacity per line by index, matching the indices lineChanged reads.
        lineEnergy = new double[runtime.energy().lineCount()];
        lineCapacity = new double[lineEnergy.length];
        for (int i = 0; i < lineEnergy.length; i++) {
            lineEnergy[i] = runtime.energy().lineEnergy(i);
            lineCapacity[i] = runtime.energy().lineCapacity(i);
        }
        linkRemainders = new double[runtime.links().size()];
        for (int i = 0; i < linkRemainders.length; i++) linkRemainders[i] = runtime.links().remainder(i);
    }

    public CloudworksData cloud() {
        return cloud;
    }

    public java.util.List<UUID> lineIds() {
        return lineIds;
    }

    /**
     * Serialises the published projection at call time, so it includes any ingress merged since
     * capture.
     */
    public NBTTagCompound coreTag() {
        return cloud.writeCore();
    }

    public CloudworksWarehouseDelta changes() {
        return delta;
    }

    /**
     * Each call writes fresh tags from the snapshots; the returned list is read-only.
     */
    public java.util.List<NBTTagCompound> lineTags() {
        List<NBTTagCompound> tags = new ArrayList<>(lineSnapshots.size());
        for (CloudworksRuntimeLineSnapshot line : lineSnapshots) tags.add(line.write());
        return java.util.Collections.unmodifiableList(tags);
    }

    public List<CloudworksRuntimeLineSnapshot> lineSnapshots() {
        return lineSnapshots;
    }

    public long runtimeRevision() {
        return runtimeRevision;
    }

    /**
     * Atomic compare-and-set: only the first caller gets true, which lets concurrent publishers
     * agree on a single winner.
     */
    public boolean acceptOnce() {
        return accepted.compareAndSet(false, true);
    }

    public boolean accepted() {
        return accepted.get();
    }

    /** Only valid once this checkpoint has been accepted. */
    public void publishModuleEvents() {
        if (!accepted.get()) throw new IllegalStateException("Cannot dispatch an unaccepted checkpoint");
        // Enqueues the events drained at construction; calling twice after acceptance enqueues
        // them twice.
        CloudworksModuleEvents.enqueue(moduleEvents);
    }

    public long appliedSequence() {
        return appliedSequence;
    }

    public int projectedNodes() {
        return projectedNodes;
    }

    /**
     * Serialises the delta, which contains the warehouse changes from capture plus any resource
     * ingress merged later.
     */
    public NBTTagCompound warehouseDelta() {
        return delta.write();
    }

    /** Applies warehouse resource and energy ingress that follows the applied sequence onto this projection. */
    public void mergeIngress(List<CloudworksExternalEvent> events, CloudworksResourceSymbols dictionary) {
        // Merging after acceptance would change data that has already been handed off.
        if (accepted.get()) throw new IllegalStateException("Runtime checkpoint was already published");
        // Events must form an unbroken run starting right after appliedSequence. Example: applied
        // 10; a list of 11, 12 merges both and sets mergedSequence to 12; a later list of 11, 12,
        // 13 skips 11 and 12 and merges 13; a list starting at 12 throws.
        long expected = appliedSequence;
        for (CloudworksExternalEvent event : events) {
            if (event.sequence() != ++expected) throw new IllegalArgumentException("Runtime ingress checkpoint gap");
            // Already-merged events are skipped only after the gap check, so a resent list must
            // still begin at appliedSequence + 1.
            if (event.sequence() <= mergedSequence) continue;
            switch (event.kind()) {
                case RECEIVING_RESOURCE -> {
                    // Insert must take the whole amount; a partial fit throws, but events merged
                    // earlier in this call stay applied, and mergedSequence stays at the last one
                    // that succeeded.
                    if (cloud.receiving().insert(dictionary.descriptor(event.resource()), event.amount()) != event.amount()) {
                        throw new IllegalStateException("Runtime receiving ingress does not fit");
                    }
                    // The delta records the resulting total for the resource, not the increment.
                    delta.set("receiving", dictionary.descriptor(event.resource()),
                                    cloud.receiving().amount(dictionary.descriptor(event.resource())));
                }
                case SENDING_RESOURCE -> {
                    // Extraction must remove the full amount; taking less than the amount means
                    // sending lacks the stock, and the call throws.
                    if (cloud.sending().extract(dictionary.descriptor(event.resource()), event.amount()) != event.amount()) {
                        throw new IllegalStateException("Runtime sending ingress underflow");
                    }
                    delta.set("sending", dictionary.descriptor(event.resource()),
                                    cloud.sending().amount(dictionary.descriptor(event.resource())));
                }
                case RECEIVING_ENERGY -> {
                    // The new receiving energy must be finite and no more than capacity. Example:
                    // 90 stored, capacity 100, event 15 gives 105 and throws; event 10 gives 100
                    // and is accepted.
                    double receive = cloud.receivingEnergy() + event.energy();
                    if (!Double.isFinite(receive) || receive > cloud.receivingEnergyCapacity()) {
                        throw new IllegalStateException("Runtime receiving energy ingress does not fit");
                    }
                    cloud.setWarehouseEnergy(receive, cloud.sendingEnergy());
                }
                case SENDING_ENERGY -> {
                    // Sending energy may fall to exactly zero but not below.
                    double send = cloud.sendingEnergy() - event.energy();
                    if (send < 0) throw new IllegalStateException("Runtime sending energy ingress underflow");
                    cloud.setWarehouseEnergy(cloud.receivingEnergy(), send);
                }
                // Each handled kind ends here by advancing mergedSequence, so only fully applied
                // events are counted as merged.
                default -> throw new IllegalArgumentException("Unknown Runtime ingress kind");
            }
            mergedSequence = event.sequence();
        }
    }

    /**
     * With no previous checkpoint, this rebuilds everything from the templates' cloud data;
     * otherwise it starts from a copy of previous.runtimeCloud and rewrites only parts whose
     * version counters moved.
     */
    static CloudworksRuntimeCheckpoint capture(CloudworksPlayerRuntime runtime, CloudworksRuntimeColdData templates,
                    CloudworksDetachedState.Capture dictionary, CloudworksRuntimeCheckpoint previous) {
        CloudworksData cloud = previous == null ? templates.cloud() : previous.runtimeCloud.copyForRuntime();
        List<ProductionLineData> lines = new ArrayList<>();
        List<CloudworksRuntimeLineSnapshot> lineSnapshots = new ArrayList<>();
        CloudworksWarehouseDelta delta = new CloudworksWarehouseDelta();
        CloudworksRuntimeProgram program = runtime.program();
        CloudworksRuntimeResourceStore stock = runtime.resources();
        CloudworksRuntimeEnergyStore energy = runtime.energy();
        // Cost remainder keys begin with a node UUID followed by '|'; entries are grouped by that
        // UUID and keep their full key. Keys with no separator, a separator at position 0, or an
        // unparsable prefix are skipped.
        java.util.Map<UUID, java.util.Map<String, Double>> moduleCostsByNode = new java.util.HashMap<>();
        for (java.util.Map.Entry<String, Double> entry : runtime.costRemainders().entrySet()) {
            int separator = entry.getKey().indexOf('|');
            if (separator <= 0) continue;
            try {
                UUID node = UUID.fromString(entry.getKey().substring(0, separator));
                moduleCostsByNode
                                .computeIfAbsent(node, ignored -> new java.util.LinkedHashMap<>())
                                .put(entry.getKey(), entry.getValue());
            } catch (IllegalArgumentException ignored) {
            }
        }
        // Warehouse inventories are reconciled only when their version moved; their changes are
        // also written to the delta under the warehouse name.
        if (previous == null || previous.receivingVersion != stock.version(program.receiving)) {
            reconcile(cloud.receiving(), stock, program.receiving, dictionary, previous, delta, "receiving");
        }
        if (previous == null || previous.transferVersion != stock.version(program.transfer)) {
            reconcile(cloud.transfer(), stock, program.transfer, dictionary, previous, delta, "transfer");
        }
        if (previous == null || previous.sendingVersion != stock.version(program.sending)) {
            reconcile(cloud.sending(), stock, program.sending, dictionary, previous, delta, "sending");
        }
        // Energy and cursors are copied on every capture, whatever the version counters say.
        cloud.setEnergy(energy.cloudEnergy(), energy.cloudCapacity(), energy.unlimited());
        cloud.setWarehouseEnergy(energy.receivingEnergy(), energy.sendingEnergy());
        cloud.setReceivingCursor(runtime.intakeCursor());
        cloud.setTransferCursor(runtime.intakeCursor());
        // Cursor entries go into the delta only when they differ from the previous private copy,
        // or on the first capture.
        if (previous == null || previous.runtimeCloud.receivingCursor() != cloud.receivingCursor())
            delta.cursor("receiving", cloud.receivingCursor());
        if (previous == null || previous.runtimeCloud.transferCursor() != cloud.transferCursor())
            delta.cursor("transfer", cloud.transferCursor());
        CloudworksRuntimeMachineStore machines = runtime.machines();
        CloudworksRuntimeOperationStore operations = runtime.operations();
        int projectedNodes = 0;
        // Remembers which lines were rebuilt, so the snapshot loop after the link pass emits
        // exactly those lines, in program order.
        boolean[] changedLines = new boolean[program.machineStart.length];
        for (int line = 0; line < program.machineStart.length; line++) {
            changedLines[line] = previous == null || previous.lineChanged(runtime, line);
            if (!changedLines[line]) continue;
            ProductionLineData template = templates.cachedLine(line);
            template.setEnergy(energy.lineEnergy(line), energy.lineCapacity(line));
            // Machine nodes are addressed by physical block: a block runs from node up to
            // physicalEnd[node], with node as the main slot and the rest as selected branches.
            // Example: block [4, 7) holds main slot 4 and branches 5 and 6, and the next block
            // starts at 7.
            int node = program.machineStart[line];
            int localIndex = 0;
            for (MachineNodeData machineTemplate : template.machines()) {
                // Unchanged blocks are skipped, but localIndex still advances so cacheMachine
                // indices keep matching template.machines().
                if (previous != null && !previous.physicalNodeChanged(runtime, node)) {
                    node = program.physicalEnd[node];
                    localIndex++;
                    continue;
                }
                boolean inputChanged = previous == null || previous.inputVersions.get(node) != stock.version(
                                machines.input(node));
                boolean outputChanged = previous == null || previous.outputVersions.get(node) != stock.version(
                                machines.output(node));
                boolean templateChanged = machines.configuration(node) >= 0 && (previous == null
                                || previous.templateVersions.get(node) != stock.version(machines.configuration(node)));
                boolean operationChanged = previous == null || previous.operationVersions.get(node) != operations.version(
                                node);
                // Selection is reset before reading, because operation() reads whatever batch is
                // currently selected for the node.
                operations.resetSelection(node);
                // An unchanged operation keeps the template's existing one; a changed operation is
                // rebuilt if present, and left null if absent.
                CloudworksOperation promise = operationChanged ? null : machineTemplate.operation();
                if (operationChanged && operations.present(node)) promise = operation(operations, node, dictionary);
                java.util.Map<String, CloudworksExecutionState> branches = new java.util.LinkedHashMap<>();
                // Branch slots after the main slot each become an execution state, keyed by the
                // program's branch name for that slot.
                for (int selected = node + 1; selected < program.physicalEnd[node]; selected++) {
                    operations.resetSelection(selected);
                    CloudworksOperation selectedOperation = operations.present(selected)
                                    ? operation(operations, selected, dictionary)
                                    : null;
                    branches.put(program.branchNames[selected], new CloudworksExecutionState(
                                    machines.progress(selected),
                                    machines.duration(selected),
                                    CloudworksRuntimeProgram.state(machines.state(selected)),
                                    machines.outputSequence(selected),
                                    selectedOperation,
                                    runtime.thermal().snapshot(selected),
                                    remainders(runtime, selected, dictionary)));
                }
                java.util.Map<String, CloudworksExecutionState> processing = new java.util.LinkedHashMap<>();
                for (int physical = node; physical < program.physicalEnd[node]; physical++) {
                    List<CloudworksRuntimeBatch> batches = operations.batches(physical);
                    // Batch 0 is skipped; only additional batches are written, keyed by branch
                    // name and batch sequence, with each batch selected before its operation is
                    // built.
                    for (int index = 1; index < batches.size(); index++) {
                        CloudworksRuntimeBatch batch = batches.get(index);
                        operations.select(physical, batch);
                        processing.put(CloudworksProcessingBatches.key(program.branchNames[physical], batch.sequence),
                                        new CloudworksExecutionState(
                                                        batch.progress,
                                                        batch.duration,
                                                        CloudworksRuntimeProgram.state(batch.state),
                                                        batch.sequence,
                                                        operation(operations, physical, dictionary),
                                                        null,
                                                        java.util.Collections.emptyMap()));
                    }
                    // Restores the default selection so later reads of this slot do not see the
                    // last batch selected.
                    operations.resetSelection(physical);
                }
                machineTemplate.setGenerationRemainders(remainders(runtime, node, dictionary));
                java.util.Map<String, CloudworksResourceCredit> credits = new java.util.LinkedHashMap<>();
                for (int physical = node; physical < program.physicalEnd[node]; physical++) {
                    // Only slots with a credit process and a positive credit are recorded; the
                    // negated comparison also skips NaN credits.
                    if (program.creditProcesses[physical] == null || !(machines.processCredit(physical) > 0)) continue;
                    credits.put(program.creditKeys[physical], new CloudworksResourceCredit(
                                    program.resourceDescriptors.get(program.creditProcesses[physical].creditResource),
                                    machines.processCredit(physical)));
                }
                machineTemplate.setProcessCredits(credits);
                machineTemplate.setModuleCostRemainders(moduleCostsByNode.getOrDefault(machineTemplate.nodeId(),
                                java.util.Collections.emptyMap()));
                // Inventories that did not change are passed as null, so the template keeps its
                // existing stacks for them.
                machineTemplate.applyRuntimeDelta(
                                inputChanged ? stacks(stock, machines.input(node), dictionary) : null,
                                outputChanged ? stacks(stock, machines.output(node), dictionary) : null,
                                templateChanged ? stacks(stock, machines.configuration(node), dictionary) : null,
                                promise,
                                branches,
                                processing,
                                machines.progress(node),
                                machines.duration(node),
                                CloudworksRuntimeProgram.state(machines.state(node)));
                machineTemplate.setThermalState(runtime.thermal().snapshot(node));
                machineTemplate.setOutputSequence(machines.outputSequence(node));
                // The change flags are passed along with the machine, so the template cache can
                // tell which parts were rewritten.
                templates.cacheMachine(line, localIndex++, machineTemplate, inputChanged, outputChanged, operationChanged,
                                templateChanged);
                projectedNodes++;
                node = program.physicalEnd[node];
            }
            int channel = program.channelStart[line];
            int localChannel = 0;
            // Channel indices advance for every channel template, changed or not, to stay aligned
            // with the runtime's channel order.
            for (CloudworksChannelNode channelTemplate : template.channels()) {
                if (previous == null || previous.channelVersions.get(channel) != stock.version(runtime.channels()
                                .inventory(channel))) {
                    // A null delta and warehouse name mean no type-cap check and no delta entries
                    // for channel buffers.
                    reconcile(channelTemplate.buffer(), stock, runtime.channels()
                                    .inventory(channel), dictionary, previous, null, null);
                    templates.cacheChannel(line, localChannel, channelTemplate);
                }
                channel++;
                localChannel++;
            }
            for (CloudworksAuxiliaryNodeData auxiliary : template.auxiliaries()) {
                Integer inventory = program.auxiliaryInventories.get(auxiliary.nodeId());
                // Auxiliary inputs have no version check here; every auxiliary with a mapped
                // inventory is reconciled whenever its line is rebuilt.
                if (inventory != null) reconcile(auxiliary.input(), stock, inventory, dictionary, previous, null, null);
                auxiliary.setCostRemainders(moduleCostsByNode.getOrDefault(auxiliary.nodeId(),
                                java.util.Collections.emptyMap()));
            }
            lines.add(template);
        }
        java.util.Map<UUID, ProductionLineLink> byId = new java.util.HashMap<>();
        // Only links on rebuilt lines are indexed, so remainders of links on unchanged lines are
        // not written here.
        for (ProductionLineData line : lines) for (ProductionLineLink link : line.links()) byId.put(link.linkId(), link);
        UUID[] linkIds = runtime.linkIds();
        for (int i = 0; i < runtime.links().size(); i++) {
            ProductionLineLink link = byId.get(linkIds[i]);
            // A remainder is written only when it differs from the previous checkpoint, or when
            // there is none.
            if (link != null && (previous == null || previous.linkRemainders[i] != runtime.links().remainder(i)))
                link.setRatioRemainder(runtime.links().remainder(i));
        }
        List<UUID> changedLineIds = new ArrayList<>(lines.size());
        for (int line = 0; line < program.machineStart.length; line++) {
            if (!changedLines[line]) continue;
            ProductionLineData changed = templates.cachedLine(line);
            changedLineIds.add(changed.lineId());
            lineSnapshots.add(templates.snapshot(line, changed));
        }
        // Version counters are snapshotted only after all projection work above, so they reflect
        // this capture's results.
        return new CloudworksRuntimeCheckpoint(cloud, changedLineIds, lineSnapshots, runtime, projectedNodes, delta,
                        previous);
    }

    /**
     * Builds an operation from whichever batch is currently selected for the node, together with
     * the node's allocations converted to resource stacks.
     */
    private static CloudworksOperation operation(
                    CloudworksRuntimeOperationStore operations,
                    int node,
                    CloudworksDetachedState.Capture dictionary) {
        CloudworksRuntimeBatch batch = operations.current(node);
        return new CloudworksOperation(batch.id, operations.operations(node),
                        operations.duration(node), stacks(operations.inputs(node),
                                        dictionary),
                        stacks(operations.outputs(node), dictionary),
                        stacks(operations.chanceOutputs(
                                        node), dictionary),
                        operations.extraEnergyPerTick(node), operations.completionPrepared(node),
                        operations.recipeId(node))
                                        .withModulePower(operations.modulePower(node))
                                        .withLifecycleId(operations.lifecycleId(node))
                                        .withParallelism(batch.parallelUnits,
                                                        batch.sequence)
                                        .withEnvironmentAxis(
                                                        batch.requiredEnvironmentAxis);
    }

    /**
     * A node counts as changed if any of its recorded counters differ from the live ones; the
     * template counter is compared only when the node has a configuration inventory.
     */
    private boolean nodeChanged(CloudworksPlayerRuntime runtime, int index) {
        CloudworksRuntimeMachineStore machines = runtime.machines();
        return machineVersions.get(index) != machines.version(index)
                        || thermalVersions.get(index) != runtime.thermal().version(
                                        index)
                        || inputVersions.get(index) != runtime.resources()
                                        .version(machines.input(index))
                        || outputVersions.get(index) != runtime.resources()
                                        .version(machines.output(index))
                        || machines.configuration(index) >= 0 && templateVersions
                                        .get(index) != runtime
                                                        .resources().version(machines.configuration(
                                                                        index))
                        || operationVersions.get(index) != runtime.operations()
                                        .version(index);
    }

    /**
     * Checks the main slot and every branch slot of the block, so a change in any branch forces
     * the whole block to be rebuilt.
     */
    private boolean physicalNodeChanged(CloudworksPlayerRuntime runtime, int node) {
        for (int index = node; index < runtime.program()
                        .physicalEnd[node]; index++) if (nodeChanged(runtime, index)) return true;
        return false;
    }

    /**
     * Collects only positive generation remainders, keyed by descriptor in the program's resource
     * order for that node.
     */
    private static java.util.Map<QIOResourceDescriptor, Double> remainders(
                    CloudworksPlayerRuntime runtime,
                    int node,
                    CloudworksDetachedState.Capture dictionary) {
        java.util.Map<QIOResourceDescriptor, Double> result = new java.util.LinkedHashMap<>();
        int[] resources = runtime.program().generationResources[node];
        for (int index = 0; index < resources.length; index++) {
            double value = runtime.machines().generationRemainder(node, index);
            if (value > 0) result.put(dictionary.descriptor(resources[index]), value);
        }
        return result;
    }

    /**
     * Energy, capacity, every machine slot, channel and link in the line's ranges are checked, and
     * the first difference found returns true.
     */
    private boolean lineChanged(CloudworksPlayerRuntime runtime, int line) {
        if (lineEnergy[line] != runtime.energy().lineEnergy(line)
                        || lineCapacity[line] != runtime.energy().lineCapacity(line)) {
            return true;
        }
        CloudworksRuntimeProgram program = runtime.program();
        for (int node = program.machineStart[line]; node < program.machineEnd[line]; node++) {
            if (nodeChanged(runtime, node)) {
                return true;
            }
        }
        for (int channel = program.channelStart[line]; channel < program.channelEnd[line]; channel++) {
            if (channelVersions.get(channel) != runtime.resources()
                            .version(runtime.channels().inventory(channel))) {
                return true;
            }
        }
        for (int link = program.linkStart[line]; link < program.linkEnd[line]; link++) {
            if (linkRemainders[link] != runtime.links().remainder(link)) return true;
        }
        return false;
    }

    /**
     * Replaces each changed entry by extracting the old amount and inserting the new one. Example:
     * old 5, new 8 extracts 5, inserts 8 and records 8 in the delta. With no previous checkpoint,
     * the drained entries are taken as the full contents, and anything else is removed.
     */
    private static void reconcile(
                    CloudworksInventory destination,
                    CloudworksRuntimeResourceStore stock,
                    int inventory,
                    CloudworksDetachedState.Capture dictionary,
                    CloudworksRuntimeCheckpoint previous,
                    CloudworksWarehouseDelta delta,
                    String warehouse) {
        // The seen-descriptor set exists only on a baseline capture; incremental captures apply
        // just the drained changes.
        java.util.Set<QIOResourceDescriptor> known = previous == null ? new java.util.HashSet<>() : null;
        int[] changed = stock.drainChanges(inventory);
        for (int entry : changed) {
            int resource = stock.resource(entry);
            long amount = stock.amountAt(entry);
            QIOResourceDescriptor descriptor = dictionary.descriptor(resource);
            if (known != null) known.add(descriptor);
            long old = destination.amount(descriptor);
            if (old == amount) continue;
            // Only increases into a named warehouse are checked against the family's type cap;
            // buffers and decreases skip the check.
            if (amount > old && warehouse != null && amount > CloudworksWarehouseCaps.capOf(
                            descriptor.getFamily(),
                            dictionary.view().warehouseItemTypeCap)) {
                throw new IllegalStateException("Runtime warehouse projection overflow");
            }
            if (old > 0 && destination.extract(descriptor, old) != old)
                throw new IllegalStateException("Runtime warehouse projection underflow");
            if (amount > 0) {
                // A reserved entry with a positive amount cannot be projected and throws.
                if (stock.reservedAt(entry) > 0) throw new IllegalStateException("Reserved Runtime warehouse resource");
                // Insertion ignores the type cap because the cap was already checked above for
                // warehouses.
                if (destination.insertIgnoringTypeCap(descriptor, amount) != amount)
                    throw new IllegalStateException("Runtime warehouse projection capacity exceeded");
            }
            if (delta != null && amount != old) delta.set(warehouse, descriptor, amount);
        }
        if (known != null) {
            // Baseline cleanup: descriptors in the destination that the stock did not report are
            // emptied, and their zero amount is recorded in the delta.
            for (QIOResourceDescriptor removed : destination.snapshot().keySet()) {
                if (known.contains(removed)) continue;
                long old = destination.amount(removed);
                if (destination.extract(removed, old) != old) throw new IllegalStateException(
                                "Runtime warehouse baseline residue");
                if (delta != null) delta.set(warehouse, removed, 0L);
            }
        }
    }

    /**
     * Walks the inventory's entries from first() through next() until the index turns negative,
     * skipping zero amounts and carrying reservations onto the stacks.
     */
    private static List<CloudworksResourceStack> stacks(
                    CloudworksRuntimeResourceStore stock,
                    int inventory,
                    CloudworksDetachedState.Capture dictionary) {
        List<CloudworksResourceStack> result = new ArrayList<>();
        for (int entry = stock.first(inventory); entry >= 0; entry = stock.next(entry)) {
            if (stock.amountAt(entry) == 0) continue;
            CloudworksResourceStack stack = new CloudworksResourceStack(dictionary.descriptor(stock.resource(entry)),
                            stock.amountAt(entry));
            if (stock.reservedAt(entry) > 0) stack.reserve(stock.reservedAt(entry));
            result.add(stack);
        }
        return result;
    }

    /**
     * Reads the allocation's parallel id and amount arrays by index and keeps only positive
     * amounts.
     */
    private static List<CloudworksResourceStack> stacks(
                    CloudworksRuntimeRecipe.Allocation allocation,
                    CloudworksDetachedState.Capture dictionary) {
        List<CloudworksResourceStack> result = new ArrayList<>();
        for (int index = 0; index < allocation.ids.length; index++)
            if (allocation.amounts[index] > 0) result
                            .add(new CloudworksResourceStack(dictionary.descriptor(allocation.ids[index]),
                                            allocation.amounts[index]));
        return result;
    }
}
