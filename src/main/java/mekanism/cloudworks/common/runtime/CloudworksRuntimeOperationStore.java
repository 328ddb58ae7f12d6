/*
 * Tracks, for each machine, a list of batches and which one is current. current returns the
 * explicitly selected batch while a selection is active, possibly null, and otherwise the head of
 * the list. plan appends and selects a batch; start reserves its inputs in a resource store;
 * complete consumes those reservations and adds the outputs; cancel releases them; complete and
 * cancel both end in clear, which empties the batch and marks the machine dirty so resetSelection
 * later prunes it. Two counters are kept: per-machine versions bumped through changed, and promise
 * versions counted per physical root group when planned outputs change. resize must run first and
 * discards all existing state.
 */
package mekanism.cloudworks.common.runtime;

import java.util.ArrayList;
import java.util.List;
import mekanism.cloudworks.common.runtime.CloudworksRuntimeRecipe.Allocation;

public final class CloudworksRuntimeOperationStore {
    private long version;
    private long[] versions = new long[0];
    /**
     * Indexed by root machine; bindPhysicalRoot maps several machines onto one lower-indexed root
     * so the group shares one counter.
     */
    private long[] promiseVersions = new long[0];
    private int[] physicalRoots = new int[0];
    private List<CloudworksRuntimeBatch>[] batches = new List[0];
    private CloudworksRuntimeBatch[] selected = new CloudworksRuntimeBatch[0];
    private boolean[] selecting = new boolean[0], dirty = new boolean[0];

    /**
     * Replaces every array, dropping all batches; each machine starts as its own root.
     */
    public void resize(int machines) {
        if (machines < 0) {
            throw new IllegalArgumentException("Invalid operation count");
        }
        versions = new long[machines];
        batches = new List[machines];
        promiseVersions = new long[machines];
        physicalRoots = new int[machines];
        selected = new CloudworksRuntimeBatch[machines];
        selecting = new boolean[machines];
        dirty = new boolean[machines];
        for (int machine = 0; machine < machines; machine++) {
            batches[machine] = new ArrayList<>();
            physicalRoots[machine] = machine;
        }
    }

    void bindPhysicalRoot(int machine, int root) {
        // The root may not exceed the machine, and grouping is only allowed while the machine has
        // no batches.
        if (root < 0 || root > machine || !batches[machine].isEmpty()) {
            throw new IllegalArgumentException("Invalid promise output group");
        }
        physicalRoots[machine] = root;
    }

    long promiseVersion(int root) {
        return promiseVersions[root];
    }

    private void promisesChanged(int machine) {
        promiseVersions[physicalRoots[machine]]++;
    }

    List<CloudworksRuntimeBatch> batches(int machine) {
        return batches[machine];
    }

    CloudworksRuntimeBatch current(int machine) {
        // The selecting flag separates a selection of null from no selection: after clear selects
        // null, current is null even if batches remain, until resetSelection.
        return selecting[machine] ? selected[machine] : batches[machine].isEmpty() ? null : batches[machine].get(0);
    }

    void select(int machine, CloudworksRuntimeBatch batch) {
        selecting[machine] = true;
        selected[machine] = batch;
    }

    void resetSelection(int machine) {
        if (dirty[machine]) {
            // Batches emptied by clear have null inputs and are only removed here, when the
            // machine was marked dirty.
            batches[machine].removeIf(batch -> batch.inputs == null);
            dirty[machine] = false;
        }
        selecting[machine] = false;
        selected[machine] = null;
    }

    void changed(int machine) {
        versions[machine] = ++version;
    }

    int occupied(int machine) {
        long units = 0;
        for (CloudworksRuntimeBatch batch : batches[machine]) {
            units += batch.parallelUnits;
        }
        // Summed in a long, then capped: two batches of Integer.MAX_VALUE units return
        // Integer.MAX_VALUE.
        return (int) Math.min(Integer.MAX_VALUE, units);
    }

    /**
     * One pass makes value exceed every batch sequence at or above the request, so it matches no
     * batch: with value 2 and batches 2 and 3, the result is 4.
     */
    long nextSequence(int machine, long value) {
        for (CloudworksRuntimeBatch batch : batches[machine]) {
            if (batch.sequence >= value) {
                value = Math.addExact(batch.sequence, 1);
            }
        }
        return value;
    }

    public int batchCount(int machine) {
        return batches[machine].size();
    }
    public boolean present(int machine) {
        // A batch counts as present only while its inputs are set; the accessors below return
        // defaults (0, "", 1 for module power, null) otherwise.
        return current(machine) != null && current(machine).inputs != null;
    }
    public long version() {
        return version;
    }
    public long version(int machine) {
        return versions[machine];
    }
    public boolean started(int machine) {
        return present(machine) && current(machine).started;
    }
    public boolean completionPrepared(int machine) {
        return present(machine) && current(machine).completionPrepared;
    }
    public int operations(int machine) {
        return present(machine) ? current(machine).operations : 0;
    }
    public int duration(int machine) {
        return present(machine) ? current(machine).duration : 0;
    }
    public String recipeId(int machine) {
        return present(machine) ? current(machine).recipeId : "";
    }
    public double extraEnergyPerTick(int machine) {
        return present(machine) ? current(machine).extraEnergyPerTick : 0;
    }
    public double modulePower(int machine) {
        return present(machine) ? current(machine).modulePower : 1;
    }

    public long lifecycleId(int machine) {
        return present(machine) ? current(machine).lifecycleId : 0;
    }
    /**
     * Requires a current batch; unlike the getters there is no presence check.
     */
    void setLifecycleId(int machine, long lifecycleId) {
        current(machine).lifecycleId = lifecycleId;
    }
    void setModulePower(int machine, double value) {
        if (!Double.isFinite(value) || value < 0) {
            throw new IllegalArgumentException("Invalid module power");
        }
        current(machine).modulePower = value;
        changed(machine);
    }

    void setParallelism(int machine, int parallelUnits, long sequence) {
        // Units must lie between 1 and the current batch's operation count; with no batch present
        // operations returns 0, so every call fails.
        if (parallelUnits < 1 || parallelUnits > operations(machine) || sequence < 0) {
            throw new IllegalArgumentException("Invalid parallel batch");
        }
        current(machine).parallelUnits = parallelUnits;
        current(machine).sequence = sequence;
        changed(machine);
    }

    Allocation inputs(int machine) {
        return present(machine) ? current(machine).inputs : null;
    }
    Allocation outputs(int machine) {
        return present(machine) ? current(machine).outputs : null;
    }
    Allocation chanceOutputs(int machine) {
        return present(machine) ? current(machine).chanceOutputs : null;
    }

    void plan(int machine, int operations, int duration, Allocation inputs, Allocation outputs) {
        plan(machine, operations, duration, inputs, outputs, 0);
    }
    void plan(int machine, int operations, int duration, Allocation inputs, Allocation outputs, double extraEnergyPerTick) {
        plan(machine, operations, duration, inputs, outputs, extraEnergyPerTick, "");
    }
    void plan(int machine, int operations, int duration, Allocation inputs, Allocation outputs, double extraEnergyPerTick, String recipeId) {
        // Refuses to plan over a live batch; a new batch starts unstarted, with parallelUnits
        // equal to its operation count.
        if (machine < 0 || machine >= batches.length || present(machine) || operations <= 0 || duration <= 0 || !Double.isFinite(extraEnergyPerTick) || extraEnergyPerTick < 0) {
            throw new IllegalArgumentException("Invalid runtime operation");
        }
        CloudworksRuntimeBatch batch = new CloudworksRuntimeBatch();
        batch.parallelUnits = operations;
        batch.operations = operations;
        batch.duration = duration;
        batch.inputs = inputs;
        batch.outputs = outputs;
        batch.chanceOutputs = chanceAllocation(outputs);
        batch.extraEnergyPerTick = extraEnergyPerTick;
        batch.recipeId = recipeId == null ? "" : recipeId;
        batches[machine].add(batch);
        select(machine, batch);
        changed(machine);
        // New planned outputs change the group's promises.
        promisesChanged(machine);
    }
    void restore(int machine, int operations, int duration, Allocation inputs, Allocation outputs) {
        restore(machine, operations, duration, inputs, outputs, 0);
    }
    void restore(int machine, int operations, int duration, Allocation inputs, Allocation outputs, double extraEnergyPerTick) {
        restore(machine, operations, duration, inputs, outputs, extraEnergyPerTick, false);
    }
    void restore(int machine, int operations, int duration, Allocation inputs, Allocation outputs, double extraEnergyPerTick, boolean completionPrepared) {
        restore(machine, operations, duration, inputs, outputs, extraEnergyPerTick, completionPrepared, "");
    }
    void restore(int machine, int operations, int duration, Allocation inputs, Allocation outputs, double extraEnergyPerTick, boolean completionPrepared, String recipeId) {
        restore(machine, operations, duration, inputs, outputs, chanceAllocation(outputs), extraEnergyPerTick, completionPrepared, recipeId);
    }
    /**
     * Rebuilds a batch that is already started, taking chanceOutputs as given; no resources are
     * reserved here.
     */
    void restore(int machine, int operations, int duration, Allocation inputs, Allocation outputs, Allocation chanceOutputs, double extraEnergyPerTick, boolean completionPrepared, String recipeId) {
        plan(machine, operations, duration, inputs, outputs, extraEnergyPerTick, recipeId);
        current(machine).chanceOutputs = chanceOutputs;
        current(machine).started = true;
        current(machine).completionPrepared = completionPrepared;
        changed(machine);
    }
    void prepareCompletion(int machine) {
        if (started(machine) && !completionPrepared(machine)) {
            current(machine).completionPrepared = true;
            changed(machine);
        }
    }
    void replaceOutputs(int machine, Allocation outputs) {
        if (!started(machine) || outputs == null) {
            throw new IllegalStateException("Invalid completion output replacement");
        }
        current(machine).outputs = outputs;
        current(machine).chanceOutputs = chanceAllocation(outputs);
        changed(machine);
        promisesChanged(machine);
    }
    void start(int machine, int input, CloudworksRuntimeResourceStore resources) {
        Allocation inputs = inputs(machine);
        // The first pass checks every input, so a shortfall throws before any reservation is made.
        for (int slot = 0; slot < inputs.ids.length; slot++) {
            if (resources.available(input, inputs.ids[slot]) < inputs.amounts[slot]) {
                throw new IllegalStateException("Runtime reservation no longer covered");
            }
        }
        for (int slot = 0; slot < inputs.ids.length; slot++) {
            if (!resources.reserve(input, inputs.ids[slot], inputs.amounts[slot])) {
                throw new IllegalStateException("Runtime reservation failed");
            }
        }
        current(machine).started = true;
        changed(machine);
    }
    void complete(int machine, int input, int output, CloudworksRuntimeResourceStore resources) {
        if (!started(machine)) {
            throw new IllegalStateException("Unstarted runtime operation");
        }
        Allocation inputs = inputs(machine);
        Allocation outputs = outputs(machine);
        // Every input must still be fully reserved before anything is consumed.
        for (int slot = 0; slot < inputs.ids.length; slot++) {
            if (resources.reserved(input, inputs.ids[slot]) < inputs.amounts[slot]) {
                throw new IllegalStateException("Runtime completion reservation missing");
            }
        }
        // The addExact results are discarded; the calls only make an overflowing output amount or
        // total throw ArithmeticException before any resource is changed.
        long totalOutput = 0;
        for (int slot = 0; slot < outputs.ids.length; slot++) {
            Math.addExact(resources.amount(output, outputs.ids[slot]), outputs.amounts[slot]);
            totalOutput = Math.addExact(totalOutput, outputs.amounts[slot]);
        }
        Math.addExact(resources.total(output), totalOutput);
        // Reserved inputs are consumed first, then outputs are added, and the batch is cleared.
        for (int slot = 0; slot < inputs.ids.length; slot++) {
            resources.consumeReserved(input, inputs.ids[slot], inputs.amounts[slot]);
        }
        for (int slot = 0; slot < outputs.ids.length; slot++) {
            resources.add(output, outputs.ids[slot], outputs.amounts[slot]);
        }
        clear(machine);
    }
    void clear(int machine) {
        // Nulling inputs makes present false at once; dirty schedules removal, and selecting null
        // hides the remaining batches until resetSelection.
        CloudworksRuntimeBatch batch = current(machine);
        if (batch == null) {
            return;
        }
        promisesChanged(machine);
        batch.outputs = null;
        batch.inputs = null;
        dirty[machine] = true;
        select(machine, null);
        changed(machine);
    }
    void cancel(int machine, int input, CloudworksRuntimeResourceStore resources) {
        // Only started batches hold reservations, so only they release inputs.
        if (started(machine)) {
            Allocation inputs = inputs(machine);
            for (int slot = 0; slot < inputs.ids.length; slot++) {
                resources.release(input, inputs.ids[slot], inputs.amounts[slot]);
            }
        }
        clear(machine);
    }

    /**
     * Copies the chance-flagged slots into a new allocation whose own chance flags are all false:
     * ids [a, b, c] with flags [false, true, true] give ids [b, c] with their amounts.
     */
    private static Allocation chanceAllocation(Allocation outputs) {
        if (outputs == null) {
            return null;
        }
        int count = 0;
        for (boolean chance : outputs.chance) {
            if (chance) {
                count++;
            }
        }
        int[] ids = new int[count];
        long[] amounts = new long[count];
        int index = 0;
        for (int slot = 0; slot < outputs.ids.length; slot++) if (outputs.chance[slot]) {
            ids[index] = outputs.ids[slot];
            amounts[index++] = outputs.amounts[slot];
        }
        return new Allocation(ids, amounts, new boolean[count]);
    }
}
