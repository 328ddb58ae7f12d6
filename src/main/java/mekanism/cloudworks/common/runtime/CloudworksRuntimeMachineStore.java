/*
 * Keeps per-machine runtime data in parallel arrays indexed by machine number; add hands out the
 * next index, and ensure grows every array together. Most setters bump one store-wide version
 * counter only when a value actually changes, and copy the new count into versions[machine], so
 * callers can spot changed machines by comparing version(machine). When an operation store is
 * bound and has a current batch for the machine, progress, duration and state reads and writes go
 * through that batch instead of the local arrays. clear resets size, version and the binding but
 * leaves array contents, so add re-initialises every field of a reused slot.
 */
package mekanism.cloudworks.common.runtime;

import java.util.Arrays;

public final class CloudworksRuntimeMachineStore {
    /**
     * Shared empty array for machines without generation outputs; configureGenerationRemainders
     * also substitutes it for any empty input.
     */
    private static final double[] NO_REMAINDERS = new double[0];
    /**
     * State codes stored as bytes in state[]; add starts a machine as READY or OFF, and
     * setActive(false) forces OFF.
     */
    public static final byte OFF = 0, READY = 1, RUNNING = 2, WAITING_INPUT = 3, WAITING_OUTPUT = 4, WAITING_POWER = 5, GENERATING = 6,
            WAITING_FUEL = 7, UNSUPPORTED_RECIPE = 8, WAITING_SUNLIGHT = 9, WAITING_WIND = 10, WAITING_HEAT = 11, NO_GENERATION = 12,
            NO_RECIPE = 13, INSUFFICIENT_INPUT = 14, NO_MATCHING_RECIPE = 15, MISSING_INPUT = 16, NO_MATCHING_FUEL = 17,
            INSUFFICIENT_FUEL = 18, WAITING_TEMPLATE = 19, DECAYING = 20, DECAY_BLOCKED = 21, WAITING_TIME = 22, WAITING_ENVIRONMENT = 23;
    /**
     * versions[i] holds the value of version at the last recorded change of machine i; all arrays
     * start at 16 slots and are grown together by ensure.
     */
    private long[] versions = new long[16];
    private int size;
    private int[] machineType = new int[16], line = new int[16], input = new int[16], output = new int[16], configuration = new int[16], progress = new int[16], duration = new int[16];
    private long[] machineCount = new long[16], outputSequence = new long[16];
    private boolean[] active = new boolean[16];
    private byte[] state = new byte[16];
    private double[][] generationRemainders = new double[16][];
    private double[] processCredit = new double[16];
    private long version;
    private CloudworksRuntimeOperationStore operations;

    void bindOperations(CloudworksRuntimeOperationStore value) {
        operations = value;
    }
    public double processCredit(int machine) {
        return processCredit[check(machine)];
    }
    public void processCredit(int machine, double value) {
        // Credit must be finite, non-negative and below Long.MAX_VALUE; NaN and infinities fail
        // isFinite.
        if (!Double.isFinite(value) || value < 0 || value >= Long.MAX_VALUE) {
            throw new IllegalArgumentException("Invalid runtime processing credit");
        }
        // Writing the same credit again leaves version(machine) unchanged.
        if (processCredit[check(machine)] != value) {
            processCredit[machine] = value;
            versions[machine] = ++version;
        }
    }

    public int size() {
        return size;
    }
    public long version() {
        return version;
    }
    public long version(int machine) {
        return versions[check(machine)];
    }

    /**
     * Negative machine counts and non-positive durations are rejected; a count of zero is accepted
     * but the machine can never start active.
     */
    public int add(int type, long machines, boolean active, int duration) {
        if (machines < 0 || duration <= 0) {
            throw new IllegalArgumentException("Invalid runtime machine");
        }
        // Capacity is ensured before size is incremented, so index is always a valid slot in every
        // array.
        ensure(size + 1);
        int index = size++;
        versions[index] = ++version;
        machineType[index] = type;
        machineCount[index] = machines;
        outputSequence[index] = 0;
        processCredit[index] = 0;
        // With zero machines the slot is inactive whatever was requested, and the state below
        // becomes OFF.
        this.active[index] = active && machines > 0;
        progress[index] = 0;
        this.duration[index] = duration;
        state[index] = this.active[index] ? READY : OFF;
        // -1 marks an unbound slot; bind and bindConfiguration reject negative values, so -1 only
        // ever means unbound.
        line[index] = input[index] = output[index] = configuration[index] = -1;
        generationRemainders[index] = NO_REMAINDERS;
        return index;
    }

    public int machineType(int machine) { return machineType[check(machine)]; }
    public long machineCount(int machine) { return machineCount[check(machine)]; }
    public long outputSequence(int machine) { return outputSequence[check(machine)]; }
    public void restoreOutputSequence(int machine, long value) {
        // Writes the sequence directly without touching the version counters.
        if (value < 0) throw new IllegalArgumentException("Invalid output sequence");
        outputSequence[check(machine)] = value;
    }
    public void advanceOutputSequence(int machine) {
        int index = check(machine);
        // addExact throws ArithmeticException instead of wrapping past Long.MAX_VALUE.
        outputSequence[index] = Math.addExact(outputSequence[index], 1);
        versions[index] = ++version;
    }
    /**
     * Only ever raises the sequence: with a stored 5, claiming 3 does nothing, while claiming 8
     * stores 8 and bumps the version.
     */
    void claimOutputSequence(int machine, long value) {
        int index = check(machine);
        if (value > outputSequence[index]) {
            outputSequence[index] = value;
            versions[index] = ++version;
        }
    }
    public boolean active(int machine) { return active[check(machine)]; }
    public int progress(int machine) {
        int index = check(machine);
        // While the operation store has a current batch for this machine, the batch's progress
        // wins and the local array is only a fallback.
        CloudworksRuntimeBatch batch = operations == null ? null : operations.current(index);
        return batch == null ? progress[index] : batch.progress;
    }
    public int duration(int machine) {
        int index = check(machine);
        CloudworksRuntimeBatch batch = operations == null ? null : operations.current(index);
        return batch == null ? duration[index] : batch.duration;
    }
    public byte state(int machine) { return state[check(machine)]; }
    public int line(int machine) { return line[check(machine)]; }
    public int input(int machine) { return input[check(machine)]; }
    public int output(int machine) { return output[check(machine)]; }
    public int configuration(int machine) { return configuration[check(machine)]; }


    void configureGenerationRemainders(int machine, double[] remainders) {
        // The clone keeps later changes to the caller's array out of the store.
        generationRemainders[check(machine)] = remainders.length == 0 ? NO_REMAINDERS : remainders.clone();
    }
    double generationRemainder(int machine, int output) {
        // Output must index the configured array; a machine with no remainders configured throws
        // for every output.
        return generationRemainders[check(machine)][output];
    }
    void generationRemainder(int machine, int output, double value) {
        // A remainder is a fractional carry, so it must lie in [0, 1).
        if (!Double.isFinite(value) || value < 0 || value >= 1) {
            throw new IllegalArgumentException("Invalid generation remainder");
        }
        if (generationRemainders[check(machine)][output] != value) {
            generationRemainders[machine][output] = value;
            versions[machine] = ++version;
        }
    }

    public void bindConfiguration(int machine, int inventory) {
        if (inventory < 0) {
            throw new IllegalArgumentException("Invalid configuration inventory");
        }
        configuration[check(machine)] = inventory;
    }

    public void bind(int machine, int line, int input, int output) {
        int index = check(machine);
        if (line < 0 || input < 0 || output < 0) {
            throw new IllegalArgumentException("Invalid runtime machine binding");
        }
        this.line[index] = line;
        this.input[index] = input;
        this.output[index] = output;
    }

    public void setProgress(int machine, int value, int duration) {
        // Progress must be strictly below duration: duration 20 allows values 0 through 19.
        if (value < 0 || duration <= 0 || value >= duration) {
            throw new IllegalArgumentException("Invalid runtime machine progress");
        }
        int index = check(machine);
        CloudworksRuntimeBatch batch = operations == null ? null : operations.current(index);
        // With a current batch the values land in the batch, operations.changed marks the
        // operation version as well, and the local arrays stay untouched.
        if (batch != null) {
            if (batch.progress != value || batch.duration != duration) {
                batch.progress = value;
                batch.duration = duration;
                operations.changed(index);
                versions[index] = ++version;
            }
            return;
        }
        // The local path bumps the version only on a real change but writes unconditionally.
        if (progress[index] != value || this.duration[index] != duration) {
            versions[index] = ++version;
        }
        progress[index] = value;
        this.duration[index] = duration;
    }

    public void setActive(int machine, boolean active) {
        int index = check(machine);
        // Also bumps when already inactive but not OFF, because the state is forced to OFF below
        // and that is a change too.
        if (this.active[index] != active || (!active && state[index] != OFF)) {
            versions[index] = ++version;
        }
        this.active[index] = active;
        if (!active) {
            state[index] = OFF;
        }
    }

    /**
     * Updates the current batch's state (marking the operation store changed) and then always the
     * machine's own state; setAggregateState alone skips the batch.
     */
    public void setState(int machine, byte state) {
        int index = check(machine);
        CloudworksRuntimeBatch batch = operations == null ? null : operations.current(index);
        if (batch != null && batch.state != state) {
            batch.state = state;
            operations.changed(index);
        }
        setAggregateState(index, state);
    }
    void setAggregateState(int machine, byte state) {
        int index = check(machine);
        if (this.state[index] != state) {
            versions[index] = ++version;
        }
        this.state[index] = state;
    }

    /**
     * Array contents are not wiped; add re-initialises each slot as it is handed out again.
     */
    public void clear() {
        size = 0;
        version = 0;
        operations = null;
    }

    private int check(int machine) {
        if (machine < 0 || machine >= size) {
            throw new IndexOutOfBoundsException("runtime machine index");
        }
        return machine;
    }

    /**
     * Doubling with max(n + 1, 2n) still grows from zero length; every array is copied to the same
     * capacity, so any index below machineType.length is valid in each.
     */
    private void ensure(int capacity) {
        if (capacity <= machineType.length) {
            return;
        }
        int newCapacity = machineType.length;
        while (newCapacity < capacity) {
            newCapacity = Math.max(newCapacity + 1, newCapacity * 2);
        }
        machineType = Arrays.copyOf(machineType, newCapacity);
        versions = Arrays.copyOf(versions, newCapacity);
        line = Arrays.copyOf(line, newCapacity);
        input = Arrays.copyOf(input, newCapacity);
        output = Arrays.copyOf(output, newCapacity);
        configuration = Arrays.copyOf(configuration, newCapacity);
        machineCount = Arrays.copyOf(machineCount, newCapacity);
        outputSequence = Arrays.copyOf(outputSequence, newCapacity);
        active = Arrays.copyOf(active, newCapacity);
        progress = Arrays.copyOf(progress, newCapacity);
        duration = Arrays.copyOf(duration, newCapacity);
        state = Arrays.copyOf(state, newCapacity);
        generationRemainders = Arrays.copyOf(generationRemainders, newCapacity);
        processCredit = Arrays.copyOf(processCredit, newCapacity);
    }
}
