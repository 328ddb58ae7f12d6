/*
 * Immutable output of a machine: a resolved resource descriptor, a positive amount, a target port
 * name and a chance flag. Each of the four one-argument methods returns a new instance through the
 * validating constructor, so amount(0) or an unresolved descriptor throws.
 */
package mekanism.cloudworks.api.machine;

import mekanism.api.qio.resource.QIOResourceDescriptor;

/** A resolved resource with its amount and target port. */
public final class MachineOutput {
    private final QIOResourceDescriptor descriptor;
    private final long amount;
    private final String port;
    private final boolean chanceOutput;

    /**
     * Outputs built this way are never chance outputs.
     */
    public MachineOutput(QIOResourceDescriptor descriptor, long amount, String port) {
        this(descriptor, amount, port, false);
    }

    public MachineOutput(QIOResourceDescriptor descriptor, long amount, String port, boolean chanceOutput) {
        // The descriptor must be non-null and report isResolved, and the amount must be at least
        // 1.
        if (descriptor == null || !descriptor.isResolved() || amount <= 0L) {
            throw new IllegalArgumentException("Invalid machine output");
        }
        this.descriptor = descriptor;
        this.amount = amount;
        // A null port is stored as an empty string, so port() never returns null.
        this.port = port == null ? "" : port;
        this.chanceOutput = chanceOutput;
    }

    public QIOResourceDescriptor descriptor() { return descriptor; }
    public long amount() { return amount; }
    public String port() { return port; }
    public boolean chanceOutput() { return chanceOutput; }
    public MachineOutput amount(long value) {
        return new MachineOutput(descriptor, value, port, chanceOutput);
    }
    public MachineOutput descriptor(QIOResourceDescriptor value) {
        return new MachineOutput(value, amount, port, chanceOutput);
    }
    public MachineOutput port(String value) {
        return new MachineOutput(descriptor, amount, value, chanceOutput);
    }

    public MachineOutput chanceOutput(boolean value) {
        return new MachineOutput(descriptor, amount, port, value);
    }
}
