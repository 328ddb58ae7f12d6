/*
 * A mutable quantity of one resource descriptor, part of which can be reserved. available() is
 * amount minus reserved. reserve and release move units between the free and reserved parts, and
 * consume and split take only from the free part. add grows the amount with an overflow check, and
 * write/read store all three values under schema 1.
 */
package mekanism.cloudworks.common.data;

import java.util.Objects;

import mekanism.api.qio.resource.QIOResourceDescriptor;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraftforge.common.util.Constants;

public final class CloudworksResourceStack {

    private final QIOResourceDescriptor descriptor;
    private long amount;
    /**
     * The constructor starts this at 0; read() sets it only after checking 0 <= reserved <=
     * amount.
     */
    private long reserved;

    public CloudworksResourceStack(QIOResourceDescriptor descriptor, long amount) {
        this.descriptor = Objects.requireNonNull(descriptor);
        if (amount < 0) {
            throw new IllegalArgumentException("Negative resource quantity");
        }
        this.amount = amount;
    }

    /**
     * Both bounds are inclusive: a value equal to maximum passes.
     */
    private static void requireRange(long value, long maximum) {
        if (value < 0 || value > maximum) {
            throw new IllegalArgumentException("Resource quantity exceeds available amount");
        }
    }

    public static CloudworksResourceStack read(NBTTagCompound nbt) {
        CloudworksDataChecks.fields(nbt, Constants.NBT.TAG_COMPOUND, "descriptor");
        CloudworksDataChecks.fields(nbt, Constants.NBT.TAG_LONG, "amount", "reserved");
        // Field types are checked before the schema, then the descriptor is passed through
        // CloudworksDataChecks.descriptor before the stack is built.
        CloudworksDataChecks.schema(nbt, 1);
        CloudworksResourceStack stack = new CloudworksResourceStack(CloudworksDataChecks.descriptor(nbt.func_74775_l("descriptor")), nbt.func_74763_f("amount"));
        long reserved = nbt.func_74763_f("reserved");
        requireRange(reserved, stack.amount);
        stack.reserved = reserved;
        return stack;
    }

    public QIOResourceDescriptor descriptor() {
        return descriptor;
    }

    public NBTTagCompound value() {
        return descriptor.getPayload();
    }

    public long amount() {
        return amount;
    }

    public long reserved() {
        return reserved;
    }

    public long available() {
        // Example: amount 10 with 4 reserved gives 6; the max keeps the result from going below 0.
        return Math.max(0, amount - reserved);
    }

    public void reserve(long value) {
        // Only free units can be reserved: with 6 available, reserve(6) passes and leaves 0
        // available, and reserve(7) throws.
        requireRange(value, available());
        reserved += value;
    }

    public void release(long value) {
        // Releasing more than is currently reserved throws; reserve and release must pair up in
        // amounts.
        requireRange(value, reserved);
        reserved -= value;
    }

    public void consume(long value) {
        // Consumption cannot touch reserved units: amount 10, reserved 4 allows at most 6.
        requireRange(value, available());
        amount -= value;
    }

    public void add(long value) {
        if (value < 0) {
            throw new IllegalArgumentException("Negative resource quantity");
        }
        // On overflow addExact throws ArithmeticException before the assignment, so amount keeps
        // its old value.
        amount = Math.addExact(amount, value);
    }

    /**
     * The taken units leave this stack and become a new stack with the same descriptor and nothing
     * reserved; reserved units cannot be split off.
     */
    public CloudworksResourceStack split(long value) {
        requireRange(value, available());
        consume(value);
        return new CloudworksResourceStack(descriptor, value);
    }

    public NBTTagCompound write() {
        NBTTagCompound nbt = new NBTTagCompound();
        nbt.func_74768_a("schema", 1);
        nbt.func_74782_a("descriptor", descriptor.write());
        nbt.func_74772_a("amount", amount);
        nbt.func_74772_a("reserved", reserved);
        return nbt;
    }
}
