/*
 * Keeps one player's runtime: a set of state stores, an installed program with its simulation, and
 * a sequenced mailbox of external events. Producers call enqueue, which accepts only the next
 * sequence number; tick later applies queued events in order through applyIngress and then
 * advances the simulation. A running flag marks an active tick, so overlapping ticks fail and
 * install or resetMailbox are refused during one. The two sequence counters and revision let
 * callers see how far accepted and applied work has progressed.
 */
package mekanism.cloudworks.common.runtime;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import mekanism.cloudworks.common.service.CloudworksModuleEvents;

public final class CloudworksPlayerRuntime {

    private final UUID owner;

    private final CloudworksRuntimeMachineStore machines = new CloudworksRuntimeMachineStore();

    private final CloudworksRuntimeResourceStore resources = new CloudworksRuntimeResourceStore();

    private final CloudworksRuntimeEnergyStore energy = new CloudworksRuntimeEnergyStore();

    private final CloudworksRuntimeChannelStore channels = new CloudworksRuntimeChannelStore();

    private final CloudworksRuntimeLinkStore links = new CloudworksRuntimeLinkStore();

    private final CloudworksRuntimeOperationStore operations = new CloudworksRuntimeOperationStore();

    private final CloudworksRuntimeThermalStore thermal = new CloudworksRuntimeThermalStore();

    /**
     * Written under the monitor by enqueue but drained by tickInternal without it, which is why a
     * concurrent queue is used.
     */
    private final ConcurrentLinkedQueue<CloudworksExternalEvent> externalEvents = new ConcurrentLinkedQueue<>();

    private final AtomicBoolean running = new AtomicBoolean();

    /**
     * Handed out by reference through costRemainders(), so package callers change this map
     * directly.
     */
    private final Map<String, Double> costRemainders = new LinkedHashMap<>();

    private CloudworksRuntimeProgram program;

    private CloudworksRuntimeSimulation simulation;

    Map<String, Double> costRemainders() {
        return costRemainders;
    }

    private UUID[] linkIds = new UUID[0];

    /**
     * Highest sequence accepted into the mailbox; appliedSequence trails it until a tick drains
     * the queue.
     */
    private long acceptedSequence;

    private volatile long appliedSequence;

    private volatile long revision;

    private final List<CloudworksModuleEvents.Event> moduleEvents = new ArrayList<>();

    void moduleEvent(CloudworksModuleEvents.Event event) {
        moduleEvents.add(event);
    }

    /**
     * Returns a copy and empties the list, so each event is handed out once; install also discards
     * any pending events.
     */
    List<CloudworksModuleEvents.Event> drainModuleEvents() {
        List<CloudworksModuleEvents.Event> result = new ArrayList<>(moduleEvents);
        moduleEvents.clear();
        return result;
    }

    CloudworksPlayerRuntime(UUID owner) {
        this.owner = Objects.requireNonNull(owner);
    }

    public UUID owner() {
        return owner;
    }

    CloudworksRuntimeMachineStore machines() {
        return machines;
    }

    CloudworksRuntimeResourceStore resources() {
        return resources;
    }

    CloudworksRuntimeEnergyStore energy() {
        return energy;
    }

    CloudworksRuntimeChannelStore channels() {
        return channels;
    }

    CloudworksRuntimeLinkStore links() {
        return links;
    }

    CloudworksRuntimeOperationStore operations() {
        return operations;
    }

    CloudworksRuntimeThermalStore thermal() {
        return thermal;
    }

    public long revision() {
        return revision;
    }

    /**
     * Sums the version counters of the stores, leaving out the channel store.
     */
    long stateVersion() {
        return resources.version() + machines.version() + energy.version() + links.version() + operations.version() + thermal.version();
    }

    public synchronized long externalSequence() {
        return acceptedSequence;
    }

    public long appliedSequence() {
        return appliedSequence;
    }

    public boolean isRunning() {
        return running.get();
    }

    /**
     * Old or repeated sequences return false, and skipping one throws; with accepted 5, sequence 5
     * returns false, 6 is queued and 7 throws.
     */
    public synchronized boolean enqueue(CloudworksExternalEvent event) {
        Objects.requireNonNull(event);
        long sequence = event.sequence();
        if (sequence <= acceptedSequence) {
            return false;
        }
        if (sequence != acceptedSequence + 1) {
            throw new IllegalArgumentException("Runtime mailbox sequence gap");
        }
        externalEvents.add(event);
        acceptedSequence = sequence;
        return true;
    }

    /**
     * Drops queued events and sets both counters, so the next event accepted must carry
     * sequence+1.
     */
    synchronized void resetMailbox(long sequence) {
        if (running.get() || sequence < 0) {
            throw new IllegalStateException("Cannot reset active Runtime mailbox");
        }
        externalEvents.clear();
        appliedSequence = sequence;
        acceptedSequence = sequence;
    }

    /**
     * Validates against the installed program and throws before changing state when an amount
     * would not fit.
     */
    void applyIngress(CloudworksExternalEvent event) {
        CloudworksRuntimeProgram current = program();
        switch (event.kind()) {
            case RECEIVING_RESOURCE -> {
                if (event.resource() >= current.resourceCodec.length) {
                    throw new IllegalArgumentException("Uncompiled Runtime ingress resource");
                }
                // Free space is computed as capacity minus current, checked both for the receiving
                // total and for this resource's cap; with capacity 100 holding 90, an amount of 15
                // throws.
                if (event.amount() > current.receivingCapacity - resources.total(current.receiving)
                    || event.amount() > current.resourceCap[event.resource()]
                    - resources.amount(current.receiving, event.resource())) {
                    throw new IllegalStateException("Runtime ingress capacity exceeded");
                }
                resources.add(current.receiving, event.resource(), event.amount());
            }
            case SENDING_RESOURCE -> resources.take(current.sending, event.resource(), event.amount());
            case RECEIVING_ENERGY -> {
                // The new receiving energy must be finite and within receiving capacity; the other
                // three relay values are passed through unchanged.
                double receive = energy.receivingEnergy() + event.energy();
                if (!Double.isFinite(receive) || receive > energy.receivingCapacity()) {
                    throw new IllegalStateException("Runtime ingress energy capacity exceeded");
                }
                energy.setRelays(receive, energy.sendingEnergy(), energy.receivingCapacity(),
                    energy.sendingCapacity());
            }
            case SENDING_ENERGY -> {
                double send = energy.sendingEnergy() - event.energy();
                if (send < 0) {
                    throw new IllegalStateException("Runtime egress energy underflow");
                }
                energy.setRelays(energy.receivingEnergy(), send, energy.receivingCapacity(),
                    energy.sendingCapacity());
            }
            default -> throw new IllegalArgumentException("Unknown Runtime ingress kind");
        }
    }

    /**
     * Negative ids count as known even without a program; other ids need an installed program and
     * an index below the codec length.
     */
    boolean knowsResource(int resource) {
        return resource < 0 || program != null && resource < program.resourceCodec.length;
    }

    /**
     * Replaces program and simulation but leaves the stores as they are.
     */
    void install(CloudworksRuntimeProgram next) {
        if (running.get()) {
            throw new IllegalStateException("Cannot install running Runtime");
        }
        moduleEvents.clear();
        program = Objects.requireNonNull(next);
        simulation = new CloudworksRuntimeSimulation(this, next);
    }

    CloudworksRuntimeProgram program() {
        if (program == null) {
            throw new IllegalStateException("Runtime is not installed");
        }
        return program;
    }

    /**
     * Copies the array on the way in; linkIds() returns the stored array itself.
     */
    void setLinkIds(UUID[] ids) { linkIds = ids.clone(); }

    UUID[] linkIds() { return linkIds; }

    int intakeCursor() {
        return simulation == null ? 0 : simulation.cursor();
    }

    void tick() {
        tickInternal(0);
    }

    /**
     * Clock values must lie in 1..24000; tick() passes 0 instead, which skips the clock sync.
     */
    void tick(int clockTick) {
        if (clockTick < 1 || clockTick > 24000) {
            throw new IllegalArgumentException("Invalid cloud clock");
        }
        tickInternal(clockTick);
    }

    private void tickInternal(int clockTick) {
        if (!running.compareAndSet(false, true)) {
            throw new IllegalStateException("Concurrent Runtime tick");
        }
        try {
            // The event is polled only after apply succeeds, so if apply throws it stays at the
            // head with appliedSequence unchanged and is tried again on the next tick.
            for (CloudworksExternalEvent event; (event = externalEvents.peek()) != null; ) {
                if (event.sequence() != appliedSequence + 1) {
                    throw new IllegalStateException("Runtime applied sequence gap");
                }
                event.apply(this);
                externalEvents.poll();
                appliedSequence = event.sequence();
            }
            // Without an installed simulation a tick still drains the mailbox and advances
            // revision.
            if (simulation != null) {
                if (clockTick != 0) simulation.syncClock(clockTick);
                simulation.tick();
            }
            revision++;
        } finally {
            // Cleared even when an event or the simulation throws, so a later tick is not blocked.
            running.set(false);
        }
    }

}
